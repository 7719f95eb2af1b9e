/*
 * Ajax handlers under /debugger/product/ that build and maintain the project configuration held by
 * the SystemConfig singleton. They cover creating the project with its basic database, attaching
 * datasource and servo databases, choosing the debug system, installing or removing run packs, and
 * setting JDK paths and ports. Each handler that changes state edits the in-memory ProjectBean or
 * SystemInfo and then calls SystemConfig.save(). Database forms must pass DbTestComponent checks
 * before they are stored. In the handlers with a try block, a BaseException becomes an error
 * result carrying its message, and any other exception is also logged.
 */
package com.zalvario.debugger.apps.apps.work.product.action;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.os.OsInfo;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.tools.NetWorkTools;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.lorrilio.tools.db.bean.DbConfig;
import com.zalvario.debugger.apps.apps.work.product.comps.LocalInstallComps;
import com.zalvario.debugger.apps.apps.work.product.comps.ServoInstallComps;
import com.zalvario.debugger.apps.apps.work.system.comps.SystemStartComps;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.ProjectBean;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.GusenTools;
import com.zalvario.debugger.apps.comps.DbTestComponent;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/***
 * 此类描述的是：产品操作处理类
 * @ClassName:      ProductAction
 */
@Controller
@RequestMapping("/debugger/product/*")
public class ProductAction extends BaseMobileAction {

	@Autowired
	private DbTestComponent dbTestComponent;

	@Autowired
	private ServoInstallComps servoInstallComps;

	@Autowired
	private LocalInstallComps localInstallComps;

	@Autowired
	private SystemStartComps systemStartComps;

	@RequestMapping("loadProductInfo.htm")
	public String loadProductInfo() {
		// Before SystemConfig is initialised, an empty ok result is returned with no bean, so the
		// client can tell that no project exists yet.
		if (!SystemConfig.getInstance().isInit()) {
			return okAjaxResult("");
		}
		ProjectBean bean = SystemConfig.getInstance().getProject();
		setBean("bean", bean);
		// Only the first local IPv4 address is reported, and serverIp is left unset when none is
		// found.
		List<String> ips = NetWorkTools.getLocalIPv4();
		if (StringUtil.isCollNotNull(ips)) {
			setBean("serverIp", ips.get(0));
		}
		return mobileAjaxReturn();
	}

	// 创建产品信息
	@RequestMapping("createProduct.htm")
	public String createProduct() {
		String envName = (String) getParameter("envName");
		DbConfig dbform = getForm(DbConfig.class);
		try {
			// 连接测试
			dbTestComponent.connectTest(dbform);
			// connectTest and isBasicDb must both pass before anything is changed. The project is
			// created through initProject on first use.
			dbTestComponent.isBasicDb(dbform);
			ProjectBean bean = SystemConfig.getInstance().getProject();
			if (null == bean) {
				SystemConfig.getInstance().initProject();
				bean = SystemConfig.getInstance().getProject();
			}
			// 创建数据源
			bean.setBasicDb(dbform);
			bean.setEnvName(envName);
			// 创建系统列
			dbTestComponent.initBasicData();
			SystemConfig.getInstance().save();
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	// 初始化系统信息
	@RequestMapping("initSystemInfo.htm")
	public String initSystemInfo() {
		try {
			dbTestComponent.initBasicData();
			SystemConfig.getInstance().save();
			ProjectBean bean = SystemConfig.getInstance().getProject();
			setBean("bean", bean);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	// 设置调试系统
	@RequestMapping("setDebugSystem.htm")
	public String setDebugSystem() {
		String systemId = (String) getParameter("systemId");
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		if (null == system) {
			// Unlike most handlers here, this one has no try block, so these exceptions leave the
			// method instead of becoming an errAjaxResult.
			BaseException.throwException("系统[{}]信息不存在请核实", systemId);
		}
		if (NumberTools.isZero(system.getIsBasicSystem())) {
			BaseException.throwException("非主数据，不可设置调试状态");
		}
		// At most one system stays flagged as debug. The previous one is cleared and its id is
		// returned as oldSystemId, so the client can update its view.
		SystemInfo debugsystem = SystemConfig.getInstance().getDebugSystem();
		if (null != debugsystem) {
			debugsystem.setIsDebug(0);
			setBean("oldSystemId", debugsystem.getSystemId());
		}
		system.setIsDebug(1);
		SystemConfig.getInstance().save();
		return mobileAjaxReturn();
	}

	/**
	 * 基础数据源 配置数据库， 业务数据源，配置数据库
	 * 
	 * @return
	 */
	@RequestMapping("saveDataSourceDbInfo.htm")
	public String saveDataSourceDbInfo() {
		DbConfig dbform = getForm(DbConfig.class);
		String dataSourceId = (String) getParameter("dataSourceId");
		try {
			// 连接测试
			dbTestComponent.connectTest(dbform);
			ProjectBean bean = SystemConfig.getInstance().getProject();
			// The connection is tested before the lookup, and dataSourceId must name a datasource
			// that already exists on the project.
			DataSourceInfo ds = bean.getDataSource(dataSourceId);
			if (null == ds) {
				BaseException.throwException("数据源[{}]无效", dataSourceId);
			}
			// 创建数据源
			ds.setDbInfo(dbform);
			SystemConfig.getInstance().save();
			setBean("dsform", dbform);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	@RequestMapping("saveServoDbInfo.htm")
	public String saveServoDbInfo() {
		DbConfig dbform = getForm(DbConfig.class);
		try {
			// 连接测试
			dbTestComponent.connectTest(dbform);
			// The servo database must pass both the connection test and isServoDb before it
			// replaces the project's servo settings.
			dbTestComponent.isServoDb(dbform);
			ProjectBean bean = SystemConfig.getInstance().getProject();
			// 创建数据源
			bean.setServoDb(dbform);
			SystemConfig.getInstance().save();
			setBean("servoform", dbform);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	/**
	 * 安装远程服务器
	 * 
	 * @return
	 */
	@RequestMapping("installRunPack.htm")
	public String installRunPack() {
		String systemId = (String) getParameter("systemId");
		String ip = (String) getParameter("ip");
		String port = (String) getParameter("port");

		try {
			if (StringUtil.isBlankOne(systemId, ip, port)) {
				return errAjaxResult("参数丢失");
			}
			// A port that is not numeric throws NumberFormatException here, which the generic
			// catch logs and returns as an error.
			int p = Integer.parseInt(port);
			SystemInfo system = servoInstallComps.installRunPack(systemId, ip, p);
			setBean("system", system);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	/**
	 * 安装本地服务
	 * 
	 * @return
	 */
	@RequestMapping("installLocalPack.htm")
	public String installLocalPack() {
		String systemId = (String) getParameter("systemId");
		String path = (String) getParameter("path");

		try {
			if (StringUtil.isBlankOne(systemId, path)) {
				return errAjaxResult("参数丢失");
			}
			SystemInfo system = localInstallComps.installLocalPack(systemId, path);
			setBean("system", system);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	/**
	 * 卸载服务
	 * 
	 * @return
	 */
	@RequestMapping("unInstall.htm")
	public String unInstall() {
		String systemId = (String) getParameter("systemId");
		try {
			SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
			if (null == system) {
				BaseException.throwException("系统[{}]信息不存在请核实", systemId);
			}
			// According to the message, runStatus 0 means not installed, so there is nothing to
			// remove.
			if (0 == system.getRunStatus()) {
				BaseException.throwException("当前服务还未安装，无需操作");
			}
			// 停止服务
			String path = system.getInstallPath();
			// With no install path, success is returned and the system record is left unchanged.
			if (StringUtil.isNull(path)) {
				return mobileAjaxReturn();
			}
			String runFile = GusenTools.getRunFileName(system);
			// The service is stopped only if it is detected as running, and that happens before
			// its directory is deleted.
			boolean b = GusenTools.isGusenStart(path, runFile);
			if(b) {
				systemStartComps.stop(systemId);
			}
			FileUtil.deleteDir(path);
			// Clearing the versions and path and setting runStatus back to 0 returns the system to
			// the state that the check above rejects for a second uninstall.
			system.setMainVersion(null);
			system.setDateVersion(null);
			system.setInstallPath(null);
			system.setRunStatus(0);
			SystemConfig.getInstance().save();
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	@RequestMapping("setJdkHome.htm")
	public String setJdkHome() {
		// 设置JDK路径
		String path = (String) getParameter("path");
		String field = (String) getParameter("field");
		try {
			if (StringUtil.isBlankOne(path, field)) {
				return errAjaxResult("参数丢失");
			}
			OsInfo os = new OsInfo();
			String exe = "";
			// The java executable path is built from the given home. For example, "C:/jdk" on
			// Windows becomes "C:\jdk\bin\java.exe", and "/opt/jdk" elsewhere becomes
			// "/opt/jdk/bin/java".
			if (os.isWindows()) {
				exe = path + "/bin/java.exe";
				exe = exe.replace('/', '\\');
			} else {
				exe = path + "/bin/java";
				exe = exe.replace('\\', '/');
			}
			File f = new File(exe);
			if (!f.exists()) {
				// On Windows the path in the error message is shown with forward slashes.
				String p = f.getPath();
				if (os.isWindows()) {
					p = p.replace('\\', '/');
				}
				BaseException.throwException("JDK目录无效，文件[{}]不存在", p);
			}
			ProjectBean p = SystemConfig.getInstance().getProject();
			// field names a ProjectBean property, which is set by reflection to the JDK home
			// directory rather than to the executable.
			BeanUtil.setFieldValue(p, field, path);
			SystemConfig.getInstance().save();
			setBean("path", path);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	@RequestMapping("loadFromInstalled.htm")
	public String loadFromInstalled() {
		String dataSourceId = (String) getParameter("dataSourceId");
		try {
			// The result is only sent back as "db". Nothing is saved here, so the client has to
			// submit it through saveDataSourceDbInfo to keep it.
			DbConfig db = localInstallComps.loadDbInfoFromInstall(dataSourceId);
			setBean("db", db);
			return mobileAjaxReturn();
		} catch (BaseException e) {
			return errAjaxResult(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return errAjaxResult(e.getMessage());
		}
	}

	@RequestMapping("changeSystemPort.htm")
	public String changeSystemPort() {
		String systemId = (String) getParameter("systemId");
		String port = (String) getParameter("port");
		// This handler has no try block and no parameter check, and the port is passed on as a
		// string.
		localInstallComps.changeSystemPort(systemId, port);
		return mobileAjaxReturn();
	}
}
