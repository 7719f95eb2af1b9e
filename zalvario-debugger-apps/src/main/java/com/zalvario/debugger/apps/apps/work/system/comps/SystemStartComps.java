/*
 * Controls the lifecycle of a configured service. stop halts it, while start validates it and
 * launches a background thread that sends the start command and then follows the service's log
 * file until the log shows boot, completion or failure. Progress is written to LoglistService
 * under a guid returned to the caller, so the start request returns before start-up ends. Outcomes
 * are kept in each SystemInfo's runStatus (0 is refused as not installed, 1 is set after stopping,
 * 10 after a confirmed start) and persisted with SystemConfig.save. Failure markers come from a
 * JSON resource loaded once at construction.
 */
package com.zalvario.debugger.apps.apps.work.system.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.http.v3.HttpPost;
import com.zalvario.debugger.apps.apps.work.logs.comps.LoglistService;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.ProjectBean;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.GusenTools;
import com.zalvario.debugger.apps.common.utils.base.impl.ServerTools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemStartComps extends BaseBusiness {
	
	@Autowired
	private LoglistService loglistService;
	
	/**
	 * Substrings that mark a start-up failure in the service log; init leaves this non-null in
	 * every path.
	 */
	private List<String> startErrors ;
	
	@PostConstruct
	public void init() {
		// A missing resource and JSON that parses to null both leave an empty list, so then only
		// the GUSEN-STARTED and GUSEN-STOP markers decide the outcome.
		byte[] buffer = FileUtil.readResourceFile("/config/service-error-logs.json");
		if(null == buffer) {
			startErrors = new ArrayList<String>();
			return;
		}
		String json = new String(buffer, StandardCharsets.UTF_8);
		startErrors = StringUtil.fromJson(json, ArrayList.class);
		if(null == startErrors) {
			startErrors = new ArrayList<String>();
		}
	}

	/**
	 * 停止服务
	 * @param systemId
	 */
	public void stop(String systemId) {
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		if(null == system) {
			BaseException.throwException("系统[{}]信息不存在请核实", systemId);
		}
		// runStatus 0 is treated as not installed and rejected before any file checks.
		if(0 == system.getRunStatus()) {
			BaseException.throwException("当前服务还未安装，无需操作");
		}
		String runFile = GusenTools.getRunFileName(system);
		boolean b = GusenTools.isZalvarioInstall(system.getInstallPath(), runFile);
		if(!b) {
			BaseException.throwException("服务未安装或已被删除");
		}
		// If the service is not running it is only marked stopped; otherwise it is stopped first.
		// Both paths store runStatus 1 and save.
		b = GusenTools.isGusenStart(system.getInstallPath(), runFile);
		if(!b) {
			system.setRunStatus(1);
			SystemConfig.getInstance().save();
			return;
		}
		GusenTools.stop(system.getInstallPath(), runFile);
		system.setRunStatus(1);
		SystemConfig.getInstance().save();
		return;
	}

	public String start(String systemId) {
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		if(null == system) {
			BaseException.throwException("系统[{}]信息不存在请核实", systemId);
		}
		if(0 == system.getRunStatus()) {
			BaseException.throwException("当前服务还未安装，无法启动");
		}
		String runFile = GusenTools.getRunFileName(system);
		boolean b = GusenTools.isZalvarioInstall(system.getInstallPath(), runFile);
		if(!b) {
			BaseException.throwException("服务未安装或已被删除");
		}
		b = GusenTools.isGusenStart(system.getInstallPath(), runFile);
		// An already running service is marked 10 and the literal "success" is returned in place
		// of a guid, so no event log is created.
		if(b) {
			system.setRunStatus(10);
			SystemConfig.getInstance().save();
			return "success";
		}
		// A microservice may only start while its master basic system is running; a basic system
		// must be flagged for debugging.
		if(NumberTools.isZero(system.getIsBasicSystem())) {//说明是微服务
			SystemInfo basic = SystemConfig.getInstance().getSystem(system.getMasterSystemId());
			if(null == basic) {
				BaseException.throwException("获取主数据信息失败");
			}
			String brunFile = GusenTools.getRunFileName(basic);
			b = GusenTools.isGusenStart(basic.getInstallPath(), brunFile);
			if(!b) {
				BaseException.throwException("主数据服务[{}]未启动，不可启动微服务", basic.getSystemId());
			}
		}else {//判断是否是调试系统
			if(NumberTools.isZero(system.getIsDebug())) {
				BaseException.throwException("当前服务不是调试服务，请设为调试后才可以启动");
			}
		}
		String guid = StringUtil.GUID(); 
		
		// Start-up runs on a new plain thread, and the caller follows it through the event log
		// keyed by guid.
		new Thread(()->startup(guid, system)).start();
		return guid;
	}
	
	/**
	 * 服务在线启动支持
	 * @param guid
	 * @param system
	 */
	private void startup(String guid , SystemInfo system) {
		this.loglistService.addEventLog(guid, "开始发送启动命令...");
		String runFile = GusenTools.getRunFileName(system);

		// The steps run in order: boot marker, then completion, then status 10, debug URL
		// registration and save. Any exception ends with an error event under the guid and leaves
		// runStatus unchanged.
		try {
			GusenTools.start(system.getInstallPath(), runFile);
			this.loglistService.addEventLog(guid, "开始等待服务引导信息...");
			this.waitServiceStartLog(system.getInstallPath(), runFile);
			this.loglistService.addEventLog(guid, "服务引导成功，开始等待服务启动完成（此过程可能需要数分钟时间）...");
			this.waitServiceRunComplete(system.getInstallPath(), runFile);
			system.setRunStatus(10);
			initServiceDebugUrl(system);
			SystemConfig.getInstance().save();
			this.loglistService.completeEventLog(guid, "服务启动成功");

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			this.loglistService.errorEventLog(guid, e.getMessage());
		}
	}

	/**
	 * 启动完基础服务后，初始化微服务调试地址
	 * @param system
	 */
	private void initServiceDebugUrl(SystemInfo system) {
		if(NumberTools.isZero(system.getIsBasicSystem())) {//非基础服务不初始化
			return;
		}
		ProjectBean pro = SystemConfig.getInstance().getProject();
		String basicUrl = SystemConfig.getInstance().getDebugSystemUrl();
		basicUrl += "/gdpaas/home/putServiceDebugUrl.htm";
		for(DataSourceInfo ds : pro.getDatasources()) {
			if(StringUtil.isCollNull(ds.getSystems())) {
				continue;
			}
			for(SystemInfo sys : ds.getSystems()) {
				if(NumberTools.isNotZero(sys.getIsBasicSystem())) {//不是微服务
					continue;
				}
				if(!StringUtil.equals(sys.getMasterSystemId(), system.getSystemId())) {
					continue;
				}
				String url = "http://127.0.0.1:" + sys.getPort();
				Map<String, String> params = new HashMap<String, String>();
				params.put("url", url);
				params.put("systemId", sys.getSystemId());
				// A failed POST is logged, and the loop moves on to the next microservice.
				try {
					HttpPost.doPost(basicUrl, params);
				} catch (Exception e) {
					log.error(e.getMessage());
				} 
			}
		}
	}
	
	private void waitServiceRunComplete(String path, String jar) {
		String logfile = String.format("%s/logs/%s.log", path, jar);
		int readline = 1;
		// The deadline is 1000*60*10 = 600000 ms after entry and is checked before each poll.
		long timeout = System.currentTimeMillis() + 1000 * 60 * 10;//超时时间为10分钟
		while(true) {
			long now = System.currentTimeMillis();
			if(now > timeout) {
				BaseException.throwException("服务超过20分钟还未启动完成，请查看服务器日志进一步核实是否启动成功");
			}
			List<String> logs = ServerTools.readFileLine(logfile, readline, null);
			if(null != logs) {
				// readline grows by the number of lines each poll returns, for example from 1 to 6
				// after five lines, so the next call passes a later line value.
				readline += logs.size();
				int ret = parseServiceStartLogLine(logs);
				// A result of 0 means started. A result of 9 means failed, and the service is
				// stopped before the exception. A result of 1 keeps polling every 2 seconds.
				if(ret == 0) {
					return;
				}else if(ret == 9) {
					GusenTools.stop(path, jar);
					BaseException.throwException("服务启动失败，请查看服务日志");
				}
			}
			try {
				// An interrupt is swallowed, so the loop ends only by a result or by the deadline.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			} 
		}
	}
	
	/**
	 * 解析日志
	 * @param lines
	 * @return
	 */
	private int parseServiceStartLogLine(List<String> lines) {
		for(int i = 0 ; i < lines.size(); i++) {
			String line = lines.get(i);
			// Lines are checked in order and the first match decides; every error substring is
			// tested before the two markers on the same line.
			for(String k : startErrors) {//验证是否有启动异常信息
				if(line.indexOf(k) >= 0) {
					return 9;
				}
			}
			if(line.indexOf("GUSEN-STARTED") > 0) {//表示启动完成
				return 0;
			}
			if(line.indexOf("GUSEN-STOP") > 0) {//表示启动出错
				return 9;
			}
		}
		return 1;
	} 
	
	/**
	 * 服务启动步骤执行，确保服务可用
	 * @param path
	 * @param jar
	 */
	private void waitServiceStartLog(String path, String jar) {
		String logfile = String.format("%s/logs/%s.log", path, jar);
		this.waitGusenServiceStartStep(logfile, 0);
	}

	/**
	 * 服务启动步骤执行，确保服务可用
	 * @param logFileName
	 * @param times
	 */
	private void waitGusenServiceStartStep(String logFileName, int times) {
		// Each call sleeps 1 second before reading and times counts the calls, so at most 61 reads
		// (times 0 to 60) happen before the boot timeout.
		if(times > 60) {//如果读取超过60秒还没有启动起来
			BaseException.throwException("服务启动引导超时");
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) { 
		}
		List<String> logs = ServerTools.readFileLine(logFileName, 1, 20);
		// Boot is confirmed only when more than 10 lines came back and one of them contains
		// GrsServerConfig; otherwise the method recurses with times + 1.
		if(null != logs && logs.size() > 10) {
			for(String log : logs) {
				if(log.indexOf("GrsServerConfig") > 0) {
					return;
				}
			}
		}
		times ++;
		this.waitGusenServiceStartStep(logFileName, times);
	} 
	
}
