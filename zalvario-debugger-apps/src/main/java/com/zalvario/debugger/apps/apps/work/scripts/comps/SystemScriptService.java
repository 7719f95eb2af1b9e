/*
 * Reads system script rows from GD_SYSTEM_SCRIPT in a given database and system rows from the
 * project's basic database. Each method opens its own runner and closes it in finally.
 */
package com.zalvario.debugger.apps.apps.work.scripts.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.HqlHelper;
import com.zalvario.debugger.apps.model.page.SystemScript;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SystemScriptService extends BaseBusiness {
	
	
	
	
	/**
	 * Fetches four summary columns per script type; getScriptInfo is the method that selects all
	 * columns.
	 */
	public List<SystemScript> getScriptList(DbConfig ds,String systemId){
		JdbcToolsRunner runner = new JdbcToolsRunner(ds);
		try {
			String sql = "SELECT SCRIPT_TYPE,SYSTEM_ID,IS_PRODUCT,USE_REMARK FROM GD_SYSTEM_SCRIPT WHERE SYSTEM_ID = ? ";
			return runner.select(sql,SystemScript.class,systemId);
		}finally {
			runner.close();
		}
	}
	
	
	
	
	/**
	 * Looks up by system and script type, returning the first matching row or null.
	 */
	public SystemScript getScriptInfo(DbConfig ds,String systemId,int scriptType) {
		JdbcToolsRunner runner = new JdbcToolsRunner(ds);
		try {
			String sql = "SELECT * FROM GD_SYSTEM_SCRIPT WHERE SYSTEM_ID = ? AND SCRIPT_TYPE = ? ";
			List<SystemScript> pages = runner.select(sql,SystemScript.class,systemId,scriptType);
			if(StringUtil.isCollNull(pages)) {
				return null;
			}
			return pages.get(0);
		}finally {
			runner.close();
		}
	}
	
	
	/**
	 * Queries the project's basic database rather than a passed one, using the condition from
	 * HqlHelper.inHQL with no bound parameters.
	 */
	public List<SystemInfo> getSystems(List<String> systemIds){
		DbConfig db = SystemConfig.getInstance().getProject().getBasicDb();
		JdbcToolsRunner runner = new JdbcToolsRunner(db);
		try {
			String sql = "SELECT * FROM GD_SYSTEM WHERE ";
			sql += HqlHelper.inHQL(systemIds, "SYSTEM_ID");
			return runner.select(sql, SystemInfo.class);
		}finally {
			runner.close();
		}
		
	}
	
	
}
