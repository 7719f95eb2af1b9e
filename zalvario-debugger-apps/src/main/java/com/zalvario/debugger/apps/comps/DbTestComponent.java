/*
 * Checks database connection settings, confirms which kind of database a connection points at, and
 * loads system definitions from the main database into the shared project configuration.
 * connectTest fills in a missing driver and URL on the form it is given, so the caller's DbConfig
 * is changed. The two isXxxDb checks and initBasicData each open their own JdbcToolsRunner and
 * close it in a finally block. A BaseException passes through unchanged; any other exception is
 * logged and rethrown as a BaseException with the same message.
 */
package com.zalvario.debugger.apps.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.tools.DbUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.ProjectBean;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemRunInfo;
import com.zalvario.debugger.apps.common.utils.base.impl.ServerTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DbTestComponent extends BaseBusiness {

	/**
	 * 数据库连接测试
	 * @param form
	 */
	public void connectTest(DbConfig form) {
		// The null form is rejected first, so none of the getters below runs on null.
		if (null == form) {
			BaseException.throwException("数据库参数不可为空");
		}
		if (null == form.getDbType()) {
			BaseException.throwException("请选择数据库类型");
		}
		StringUtil.checkInput(form.getUserName(), "请填写数据库登录用户");
		StringUtil.checkInput(form.getPass(), "请填写数据库登录密码");
		StringUtil.checkInput(form.getPort(), "请填写数据库端口");
		StringUtil.checkInput(form.getIp(), "请填写数据库IP地址");
		StringUtil.checkInput(form.getName(), "请填写数据库名称");
		// A driver the caller gave is kept; only a blank one is replaced with the default for the
		// chosen database type.
		if (StringUtil.isNull(form.getDevice())) {
			form.setDevice(DbUtil.getDbDriver(form.getDbType()));
		}
		DBDialect db = DbUtil.getDBDialect(form.getDbType());
		String ip = form.getIp();
		// The port has passed checkInput above, but a non-numeric value such as "abc" still makes
		// parseInt throw NumberFormatException, which is not caught here.
		Integer port = Integer.parseInt(form.getPort());
		String dbname = form.getName();
		String instName = form.getInstName();
		// If no instance name is given, the database name is used for it; for example, name
		// "orders" passes "orders" as both arguments to getDbUrl.
		if (StringUtil.isNull(instName)) {
			instName = dbname;
		}
		String url = DbUtil.getDbUrl(db, ip, port, dbname, instName);
		// A URL the caller gave stays on the form, but the test below always connects with the
		// freshly built url.
		if (StringUtil.isNull(form.getUrl())) {
			form.setUrl(url);
		}
		DbUtil.connectTest(form.getUserName(), form.getPass(), dbname, url, db);
	}
	
	/**
	 * Treats the presence of the GD_SYSTEM table as proof that this is the main database.
	 */
	public void isBasicDb(DbConfig dbform) {
		JdbcToolsRunner runner = new JdbcToolsRunner(dbform);
		try {
			boolean b = runner.checkIsHaveTable("GD_SYSTEM");
			if (!b) {
				BaseException.throwException("当前数据库不是星河主数据库，请核实");
			}
		} catch (BaseException e) {
			// Rethrown as is, so the business message is not logged or wrapped a second time.
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			BaseException.throwException(e.getMessage());
		} finally {
			runner.close();
		}
	}
	
	/**
	 * Same check as isBasicDb, using SV_CLIENT as the marker table.
	 */
	public void isServoDb(DbConfig dbform) {
		JdbcToolsRunner runner = new JdbcToolsRunner(dbform);
		try {
			boolean b = runner.checkIsHaveTable("SV_CLIENT");
			if (!b) {
				BaseException.throwException("当前数据库不是[星河智能化运维管理平台]数据库，请核实");
			}
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			BaseException.throwException(e.getMessage());
		} finally {
			runner.close();
		}
	}
	
	public void initBasicData() {
		// The project comes from the shared SystemConfig singleton; with no project loaded,
		// nothing is read.
		ProjectBean proj = SystemConfig.getInstance().getProject();
		if (null == proj) {
			return;
		}
		DbConfig dbc = proj.getBasicDb();
		JdbcToolsRunner runner = new JdbcToolsRunner(dbc);
		try {
			//1、先获取系统数据
			List<SystemInfo> systems = this.getSystems(runner);
			//2、再获取系统运行数据
			List<SystemRunInfo> runs = this.getSystemRuns(runner);
			// With no systems, the project's data source list is left as it was rather than
			// cleared.
			if (StringUtil.isCollNotNull(systems)) {
				Map<String, SystemInfo> sysmap = BeanUtil.list2map(systems, "systemId");
				//3、合并系统运行数据
				for (SystemRunInfo item : runs) {
					SystemInfo sys = sysmap.get(item.getSystemId());
					// Monitor rows whose systemId matches no loaded system are dropped.
					if (null == sys) {
						continue;
					}
					List<SystemRunInfo> ls = sys.getRuns();
					if (null == ls) {
						ls = new ArrayList<>();
						sys.setRuns(ls);
					}
					// Rows are appended in query order, so each system's runs list starts with the
					// newest GS_DATE_VERSION.
					ls.add(item);
				}
				//4、按数据源分组系统数据
				List<DataSourceInfo> dslist = new ArrayList<>();
				Map<String, DataSourceInfo> dsmap = new HashMap<>();
				// Systems come sorted by DATA_SOURCE_ID, so dslist keeps data sources in the order
				// they first appear.
				for (SystemInfo system : systems) {
					String dsid = system.getDataSourceId();
					DataSourceInfo ds = dsmap.get(dsid);
					if (null == ds) {
						ds = new DataSourceInfo();
						ds.setDataSourceId(dsid);
						ds.setSystems(new ArrayList<>());
						// Only data source "0000" gets the main database config attached here; the
						// others get no dbInfo.
						if (dsid.equals("0000")) {
							ds.setDbInfo(proj.getBasicDb()); //系统默认数据，加默认数据源
						}
						dslist.add(ds);
						dsmap.put(dsid, ds);
					}
					// Only base systems have isDebug overwritten: isBasicSystem=1 with isManager=0
					// gives isDebug 0. Other systems keep whatever value the mapping gave them.
					if (NumberTools.isNotZero(system.getIsBasicSystem())) {
						//如果是基础系统
						if (NumberTools.isNotZero(system.getIsManager())) {
							//如果 当前系统是管控系统时，此系统允许试运行
							system.setIsDebug(1);
						} else {
							//如果 当前系统不是管控系统时，此系统不允许试运行
							system.setIsDebug(0);
						}
					}
					ds.getSystems().add(system);
				}
				// Replaces the project's whole data source list with the regrouped one.
				proj.setDatasources(dslist);
			}
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			BaseException.throwException(e.getMessage());
		} finally {
			runner.close();
		}
	}
	
	private List<SystemInfo> getSystems(JdbcToolsRunner runner) {
		String sql = "select * from GD_SYSTEM order by DATA_SOURCE_ID,SHOW_ORDER desc";
		List<Map<String, Object>> list = runner.select(sql);
		List<SystemInfo> result = new ArrayList<>();
		for (Map<String, Object> item : list) {
			SystemInfo bean = BeanUtil.map2Bean(item, SystemInfo.class);
			// Each system is given a port from ServerTools.getFreePort() when it is loaded.
			bean.setPort(ServerTools.getFreePort());
			result.add(bean);
		}
		return result;
	}
	
	private List<SystemRunInfo> getSystemRuns(JdbcToolsRunner runner) {
		// Newest version first, then the latest LAST_TIME, which sets the order of each system's
		// runs list.
		String sql = "select * from GD_SYSTEM_MONITOR order by GS_DATE_VERSION desc, LAST_TIME desc";
		List<Map<String, Object>> list = runner.select(sql);
		List<SystemRunInfo> result = new ArrayList<>();
		for (Map<String, Object> item : list) {
			SystemRunInfo bean = BeanUtil.map2Bean(item, SystemRunInfo.class);
			result.add(bean);
		}
		return result;
	}
	
}
