/*
 * Spring MVC controller under /debugger/system/ that answers mobile ajax requests about one
 * configured system. Start and stop hand off to SystemStartComps. The data-source list, the config
 * file and the server log are read directly from SystemConfig and from the system's install path.
 * Each handler puts its result into a named bean with setBean and returns mobileAjaxReturn, or
 * returns errAjaxResult with a message. BaseException messages go back to the client without
 * logging, while any other exception is also logged with its stack trace.
 */
package com.zalvario.debugger.apps.apps.work.system.action;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.zalvario.debugger.apps.apps.work.system.comps.SystemStartComps;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value= "/debugger/system/*")
public class SystemAction extends BaseMobileAction {

	/**
	 * Performs the install and running checks behind start and stop, and runs the background
	 * start-up.
	 */
	@Autowired
	private SystemStartComps systemStartComps;
	
	@RequestMapping(value = "start.htm")
	public String start() {
		String systemId = (String) this.getParameter("systemId");
		try { 
			// The returned value is the guid of the background start-up, or the literal "success"
			// when the service was already running.
			String guid = systemStartComps.start(systemId);
			setBean("guid", guid);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}
	
	@RequestMapping(value = "stop.htm")
	public String stop() {
		String systemId = (String) this.getParameter("systemId");
		try { 
			systemStartComps.stop(systemId); 
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}
	
	@RequestMapping(value = "getDataSourceList.htm")
	public String getDataSourceList() {
		List<DataSourceInfo> ds = SystemConfig.getInstance().getDataSources();
		// No data sources gives a success response with no list bean.
		if(null == ds) {
			return mobileAjaxReturn();
		}
		// Each entry's dataSourceName is overwritten with the display name of the system found for
		// its id, or with the fixed label 未知 (unknown) when none is found, so the name is
		// recomputed on every call.
		for(DataSourceInfo d : ds) {
			SystemInfo system = SystemConfig.getInstance().getSystemInDataSource(d.getDataSourceId());
			if(null == system) {
				d.setDataSourceName("未知");
			}else {
				d.setDataSourceName(system.getDisName());
			} 
		} 
		setBean("list", ds);
		return mobileAjaxReturn();
	}
	
	@RequestMapping(value = "getConfigFile.htm")
	public String getConfigFile() {
		String systemId = (String) this.getParameter("systemId");
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		if(null == system) {
			return errAjaxResult("系统信息无效");
		}
		String root = system.getInstallPath();
		// The file is looked up at <installPath>/libs/application-conf.properties and returned as
		// UTF-8 text in the context bean.
		root += "/libs/application-conf.properties";
		try {
			byte[] buffer = FileUtil.readFile(root);
			String context = new String(buffer, StandardCharsets.UTF_8);
			this.setBean("context", context);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return this.errAjaxResult(e.getMessage());
		}
	}
 

	/**
	 * 显示服务器日志
	 * @return 
	 */
	@RequestMapping(value = "getServerLog.htm")
	public String getServerLog() {
		String systemId = (String) this.getParameter("systemId");
		String pageNum = (String) this.getParameter("pageNum");
		// pageNum is the number of lines to return and defaults to 1000; a non-numeric value makes
		// parseInt throw a NumberFormatException.
		if(StringUtil.isNull(pageNum)){
			pageNum = "1000";
		}
		int readLines = Integer.parseInt(pageNum);
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		if(null == system) {
			return errAjaxResult("系统信息无效");
		}
		String root = system.getInstallPath();
		String runJarName = "gusenrun";
		// Basic systems log to gusenbasic-<systemId>.jar.log, others to
		// gusenrun-<systemId>.jar.log, both under <installPath>/logs.
		if(NumberTools.isNotZero(system.getIsBasicSystem())) {
			runJarName = "gusenbasic";
		}
		runJarName = String.format("/logs/%s-%s.jar.log", runJarName, systemId);
		List<String> logs = readLogFile(root + runJarName, readLines);
		// When that file does not exist, logs/info.log is tried; if it is also missing, the
		// response succeeds without a logcontext bean.
		if(null == logs) {
			runJarName = "/logs/info.log";
			logs = readLogFile(root + runJarName, readLines);
			if(null == logs) {
				return this.mobileAjaxReturn();
			}
		}

		StringBuffer sb = new StringBuffer();
		// readLogFile returns the newest line first, so iterating backwards restores file order,
		// and the lines are joined with CRLF.
		for(int i = logs.size() -1; i >= 0 ; i--) {
			sb.append(logs.get(i)).append("\r\n");
		}
		setBean("logcontext", sb.toString());
		return mobileAjaxReturn();

	}

	/**
	 * 读取日志文件 文件路径全
	 * @param logfile
	 * @param readLines
	 * @return
	 */
	@SuppressWarnings("resource")
	private List<String> readLogFile(String logfile, int readLines) {
		// Returns null only when the file does not exist, and an empty list for a zero-length
		// file.
		File file = new File(logfile);
		if(!file.exists()) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		RandomAccessFile fileRead = null;
		try {
			fileRead = new RandomAccessFile(file, "r");
			// 文件长度
			long length = fileRead.length();
			if (length == 0L) {
				return result;
			}
			// Scans backwards one byte at a time; each '\n' found marks the start of the next
			// line, which readLine then reads forward. For example, for "a\nb\nc\n" with readLines
			// 2, the newlines at offsets 3 and 1 yield "c" then "b", and the loop stops at count
			// 2.
			long pos = length - 1;
			int count = 0;
			while (pos > 0) {
				pos--;
				fileRead.seek(pos);
				if (fileRead.readByte() != '\n') {
					continue;
				}

				String line = fileRead.readLine();
				// RandomAccessFile.readLine turns each byte into one char, so re-encoding as
				// ISO-8859-1 recovers the raw bytes, which are then decoded as UTF-8.
				result.add(new String(line.getBytes("ISO-8859-1"), "utf-8"));
				count++;
				if (count >= readLines) {
					break;
				}
			}

			// Reaching offset 0 means the scan covered the whole file, so the line that starts at
			// offset 0, which has no newline before it, is added as well.
			if (pos == 0) {
				fileRead.seek(pos);
				String line = fileRead.readLine();
				result.add(new String(line.getBytes("ISO-8859-1"), "utf-8"));
			}

			return result;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			// Read errors are logged and then reported through BaseException.throwException with
			// the IO message.
			BaseException.throwException("读取日志文件失败：{}", e.getMessage());
			return null;
		} finally {
			if (null != fileRead) {
				try {
					fileRead.close();
				} catch (IOException e) {

				}
			}
		}
	}
	
}
