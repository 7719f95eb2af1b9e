/*
 * Reads procedure definitions and their functions from the GD_PROCEDURE and GD_PROCEDURE_SCRIPT
 * tables of a configured data source. The two list methods take a DataSourceInfo the caller has
 * already resolved and filter by its data source id. The single-function lookup and the
 * change-version query first look the id up through SystemConfig and report a missing or
 * unconfigured source. getChangeVersions joins both tables and regroups the flat rows into
 * Procedure objects, each holding its matched functions.
 */
package com.zalvario.debugger.apps.apps.work.scripts.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.utils.HqlHelper;
import com.zalvario.debugger.apps.model.proc.Procedure;
import com.zalvario.debugger.apps.model.proc.ProcedureScript;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Each method opens its own JdbcToolsRunner on the data source's db info and closes it in finally,
 * so no connection outlives a call, even when the query throws.
 */
@Component
public class ProcedureService  extends BaseBusiness {
	
	
	
	
	/**
	 * Returns every procedure row of the data source, sorted by alias id. ds is used as given with
	 * no checks, so callers must pass a resolved data source that has db info.
	 */
	public List<Procedure> getAllProcList(DataSourceInfo ds){
		JdbcToolsRunner runner = new JdbcToolsRunner(ds.getDbInfo());
		String sql = "SELECT * FROM GD_PROCEDURE WHERE DATA_SOURCE_ID = ? ORDER BY PROCEDURE_ALIAS_ID";
		try {
			return runner.select(sql,Procedure.class,ds.getDataSourceId());
		}finally {
			runner.close();
		}
	}
	
	
	/**
	 * Returns function metadata for all procedures of the data source, ordered by procedure id and
	 * then function id. FUN_SCRIPT and PROD_SCRIPT are not in the column list, so script text is
	 * not fetched here; getProcFunInfo fetches it for one function.
	 */
	public List<ProcedureScript> getAllProcFunNames(DataSourceInfo ds){
		JdbcToolsRunner runner = new JdbcToolsRunner(ds.getDbInfo());
		String dsId = ds.getDataSourceId();
		String sql = "SELECT PROCEDURE_ID,FUN_ID,FUN_NAME,IS_TRAN,IS_RETURN,IS_PRODUCT,VERSION_MAC,FUN_PARAMS FROM GD_PROCEDURE_SCRIPT WHERE PROCEDURE_ID IN (SELECT PROCEDURE_ID FROM GD_PROCEDURE WHERE DATA_SOURCE_ID = ? ) ORDER BY PROCEDURE_ID,FUN_ID";
		try {
			return runner.select(sql,ProcedureScript.class,dsId);
		}finally {
			runner.close();
		}
	}
	
	
	
	/**
	 * Loads one function of one procedure, including its FUN_SCRIPT and PROD_SCRIPT columns. An id
	 * that SystemConfig does not resolve, or a data source with no db info or an empty user name,
	 * is reported through BaseException.throwException with a message.
	 */
	public ProcedureScript getProcFunInfo(String dsId,String procId,String funId) {
		DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dsId);
		if(null == ds) {
			BaseException.throwException("数据源无效");
		}
		// An empty user name counts as an unconfigured data source, the same as missing db info.
		if(null == ds.getDbInfo() || StringUtil.isNull(ds.getDbInfo().getUserName())) {
			BaseException.throwException("数据源未设置");
		}
		JdbcToolsRunner runner = new JdbcToolsRunner(ds.getDbInfo());
		String sql = "SELECT PROCEDURE_ID,FUN_ID,FUN_NAME,IS_TRAN,IS_RETURN,IS_PRODUCT,VERSION_MAC,FUN_PARAMS,FUN_SCRIPT,PROD_SCRIPT FROM GD_PROCEDURE_SCRIPT WHERE PROCEDURE_ID =? AND FUN_ID = ?";
		try {
			List<ProcedureScript> pages = runner.select(sql,ProcedureScript.class,procId,funId);
			// When no row matches, the method returns null instead of failing; when several rows
			// match, only the first is returned.
			if(StringUtil.isCollNull(pages)) {
				return null;
			}
			return pages.get(0);
		}finally {
			runner.close();
		}
	}
	
	
	
	/**
	 * Loads the procedures of the data source together with their functions. Rows are limited by
	 * the conditions HqlHelper.inHQL builds from procIds on X.PROCEDURE_ID and from funIds on
	 * S.FUN_ID, and are ordered by alias and then function id. Only ids and names are selected,
	 * with no scripts. The same data source checks as in getProcFunInfo run first.
	 */
	public List<Procedure> getChangeVersions(String dsId,List<String> procIds,List<String> funIds){
		DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dsId);
		if(null == ds) {
			BaseException.throwException("数据源无效");
		}
		if(null == ds.getDbInfo() || StringUtil.isNull(ds.getDbInfo().getUserName())) {
			BaseException.throwException("数据源未设置");
		}
		JdbcToolsRunner runner = new JdbcToolsRunner(ds.getDbInfo());
		String sql = "SELECT  X.PROCEDURE_ID,X.PROCEDURE_ALIAS_ID,X.PROCEDURE_NAME,X.DATA_SOURCE_ID,S.FUN_ID,S.FUN_NAME FROM GD_PROCEDURE X,GD_PROCEDURE_SCRIPT S WHERE X.PROCEDURE_ID  = S.PROCEDURE_ID AND X.DATA_SOURCE_ID=? ";
		sql += " AND " + HqlHelper.inHQL(procIds, "X.PROCEDURE_ID");
		sql += " AND " + HqlHelper.inHQL(funIds, "S.FUN_ID");
		sql += " ORDER BY X.PROCEDURE_ALIAS_ID,S.FUN_ID ";
		try {
			// Each joined row holds both procedure columns and function columns, so the same row
			// list is mapped twice: once into Procedure and once into ProcedureScript.
			List<Map<String, Object>> list = runner.select(sql,dsId);
			List<Procedure> procs = runner.map2list(list,Procedure.class);
			List<ProcedureScript> scripts = runner.map2list(list, ProcedureScript.class);
			// The LinkedHashMap keeps procedures in the order they are first seen, which follows
			// the alias ordering of the query. For example, rows (P1,F1), (P1,F2) and (P2,F1) give
			// three Procedure objects, but putIfAbsent keeps only the first one for P1 and the one
			// for P2.
			Map<String, Procedure> procmap = new LinkedHashMap<>();
			for(Procedure proc:procs) {
				// Every Procedure gets a fresh empty funs list before it is offered to the map, so
				// the kept object starts empty and the next loop fills it. Duplicates that lose at
				// putIfAbsent are dropped together with their lists.
				proc.setFuns(new ArrayList<>());
				procmap.putIfAbsent(proc.getProcedureId(), proc);
			}
			//包装
			for(ProcedureScript script:scripts) {
				// Each function is attached to its procedure through its procedure id. Continuing
				// the example, P1 ends with F1 and F2, P2 ends with F1, and two procedures are
				// returned.
				Procedure proc = procmap.get(script.getProcedureId());
				if(null == proc) {
					continue;
				}
				proc.getFuns().add(script);
			}
			
			// Copies the map values into a new list in first-seen order; when no rows match, the
			// result is an empty list.
			return new ArrayList<>(procmap.values());
		}finally {
			runner.close();
		}
	}
	
}
