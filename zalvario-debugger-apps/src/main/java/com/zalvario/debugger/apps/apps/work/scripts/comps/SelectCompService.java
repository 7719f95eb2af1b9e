/*
 * Reads component rows from GD_MODULE_COMPS in a data source's database, always limited to
 * URL_TYPE 2. Each method opens its own runner and closes it in finally. getChangeVersions looks
 * the data source up by id in SystemConfig, while the other two methods take it directly.
 */
package com.zalvario.debugger.apps.apps.work.scripts.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.utils.HqlHelper;
import com.zalvario.debugger.apps.model.page.ModuleComp;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SelectCompService extends BaseBusiness {
	
	
	/**
	 * Returns this data source's components, sorted by COMP_NAME.
	 */
	public List<ModuleComp> getModuleComps(DataSourceInfo ds){
		JdbcToolsRunner runner = new JdbcToolsRunner(ds.getDbInfo());
		String sql = "SELECT COMP_ID,COMP_ALIAS_ID,COMP_NAME,COMP_TYPE,DATA_SOURCE_ID,UPDATE_TIME,ACCESS_TAG,URL_TYPE,IS_PRODUCT FROM GD_MODULE_COMPS WHERE DATA_SOURCE_ID = ? AND URL_TYPE = 2 ORDER BY COMP_NAME";
		try {
			return runner.select(sql,ModuleComp.class,ds.getDataSourceId());
		}finally {
			runner.close();
		}
	}
	
	
	/**
	 * Filters only by component id and URL_TYPE, not by data source; returns the first row or
	 * null.
	 */
	public ModuleComp getModuleComp(DataSourceInfo ds,String compId) {
		JdbcToolsRunner runner = new JdbcToolsRunner(ds.getDbInfo());
		String sql = "SELECT * FROM GD_MODULE_COMPS WHERE COMP_ID = ? AND URL_TYPE = 2 ";
		try {
			List<ModuleComp> pages = runner.select(sql,ModuleComp.class,compId);
			if(StringUtil.isCollNull(pages)) {
				return null;
			}
			return pages.get(0);
		}finally {
			runner.close();
		}
	}
	
	
	/**
	 * Rejects an unknown data source, and one with no db info or no user name, before any runner
	 * is opened. Returns null rather than an empty list when no row matches.
	 */
	public List<ModuleComp> getChangeVersions(String dsId,List<String> compIds){
		DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dsId);
		if(null == ds) {
			BaseException.throwException("数据源无效");
		}
		if(null == ds.getDbInfo() || StringUtil.isNull(ds.getDbInfo().getUserName())) {
			BaseException.throwException("数据源未设置");
		}
		String sql = "SELECT COMP_ID,COMP_ALIAS_ID,COMP_NAME,COMP_TYPE,DATA_SOURCE_ID,UPDATE_TIME,ACCESS_TAG,URL_TYPE,IS_PRODUCT FROM GD_MODULE_COMPS WHERE DATA_SOURCE_ID = ? ";
		sql += " AND " + HqlHelper.inHQL(compIds, "COMP_ID");
		sql += " AND URL_TYPE = 2 ORDER BY COMP_NAME ";
		JdbcToolsRunner runner = new JdbcToolsRunner(ds.getDbInfo());
		try {
			// dsId fills the DATA_SOURCE_ID placeholder; the id condition carries no bound
			// parameters.
			List<ModuleComp> pages = runner.select(sql,ModuleComp.class,dsId);
			if(!StringUtil.isCollNull(pages)) {
				return pages;
			}
			return null;
		}finally {
			runner.close();
		}
	}
}
