/*
 * Builds a system's menu tree and marks which of its pages have a local script override.
 * Directories (GD_SYS_MODEL) and menus (GD_AUTH) are read from the project's basic database, while
 * pages come from the database passed in as systemdb. Overrides are JSON files under the system
 * install path's files/pages directory. pageScriptFile is the path check used by the read, save
 * and delete methods; other methods fetch page, menu or system rows by id.
 */
package com.zalvario.debugger.apps.apps.work.scripts.comps;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.ProjectBean;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.HqlHelper;
import com.zalvario.debugger.apps.model.menu.Menu;
import com.zalvario.debugger.apps.model.menu.MenuDir;
import com.zalvario.debugger.apps.model.page.ModulePage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ModulePageService extends BaseBusiness {
	
	
	/**
	 * Only top-level directories end up in the result; child directories hang off getChilds, menus
	 * off getAuths and pages off each menu's getPages. If the system has no directories, an empty
	 * list is returned before any menus or pages are loaded. The runner is closed in finally even
	 * if a query fails.
	 */
	public List<MenuDir> getMenus(DbConfig systemdb,String systemId) {
		ProjectBean pro = SystemConfig.getInstance().getProject();
		JdbcToolsRunner runner = new JdbcToolsRunner(pro.getBasicDb());
		List<MenuDir> result = new ArrayList<>();
		try {
			List<MenuDir> modules = getMenuDirs(runner, systemId);
			if(StringUtil.isCollNull(modules)) {
				return new ArrayList<MenuDir>();
			}
			List<Menu> auths = getMenus(runner, systemId);
			//将目录结构化
			Map<String, MenuDir> map = BeanUtil.list2map(modules, "modelId");
			for(MenuDir item:modules) {
				// A directory whose parent id is not among this system's directories is left out
				// of the tree, and so is anything attached under it. Because getMenuDirs orders by
				// ORDER_NO, each child list keeps that order.
				if(StringUtil.isNull(item.getParentModelId())) {
					result.add(item);
				}else {
					MenuDir bean = map.get(item.getParentModelId());
					if(null==bean) {
						continue;
					}
					List<MenuDir> childs = bean.getChilds();
					if(null==childs) {
						childs = new ArrayList<>();
						bean.setChilds(childs);
					}
					childs.add(item);
					continue;
				}
			}
			//将菜单组装进目录
			Map<String, Menu> authmap = new HashMap<>();
			for(Menu item:auths) {
				// Keyed by MK_ID, so a later row with the same MK_ID replaces the earlier one as
				// the target for pages.
				authmap.put(item.getMkId(), item);
				
				// A menu whose MODEL_ID matches no directory is dropped. The one exception is a
				// menu whose MK_ID equals the system id: it is wrapped in a level-0 directory and
				// put at the front of the result.
				MenuDir mk = map.get(item.getModelId());
				if(null==mk) {
					if(StringUtil.equals(item.getMkId(), systemId)) {
						MenuDir sm = new MenuDir();
						sm.setAuths(Arrays.asList(item));
						sm.setModelId(systemId);
						sm.setMdLevel(0);
						sm.setModelName("系统页面");
						sm.setOrderNo(0);
						sm.setSystemId(systemId);
						result.add(0,sm);
					}
					continue;
				}
				List<Menu> as = mk.getAuths();
				if(null==as) {
					as = new ArrayList<>();
					mk.setAuths(as);
				}
				as.add(item);
			}
			//将页面组装进菜单
			List<ModulePage> pages = getPages(systemdb,systemId);
			for(ModulePage item:pages) {
				// Pages whose MK_ID has no loaded menu are not attached, but they are still passed
				// to parsePageIsChange.
				Menu auth = authmap.get(item.getMkId());
				if(null==auth) {
					continue;
				}
				item.setXml(null);
				List<ModulePage> as = auth.getPages();
				if(null==as) {
					as = new ArrayList<>();
					auth.setPages(as);
				}
				as.add(item);
			}
			//解析剧本是否改变
			parsePageIsChange(systemId,pages);
		}finally {
			runner.close();
		}
		return result;
	}
	
	
	
	/**
	 * Sets isChange to 1 when <installPath>/files/pages/<pageId>.json exists and to 0 otherwise.
	 * For example, install path /opt/s with page P1 checks /opt/s/files/pages/P1.json.
	 */
	private void parsePageIsChange(String systemId,List<ModulePage> pages) {
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		String path = system.getInstallPath();
		for(ModulePage page:pages) {
			String pageId = page.getPageId();
			String filepath = String.format("%s/files/pages/%s.json",path,pageId);
			File f = new File(filepath);
			page.setIsChange(f.exists()?1:0);
		}
	}
	

	/**
	 * Returns null unless the resolved file lies inside files/pages. A pageId of "../x"
	 * canonicalizes to files/x.json, which falls outside the base and is rejected. The trailing
	 * separator stops a sibling directory such as "pages2" from passing the prefix test. A failure
	 * to canonicalize also gives null.
	 */
	private File pageScriptFile(String installPath,String pageId) {
		File dir = new File(String.format("%s/files/pages",installPath));
		File f = new File(String.format("%s/files/pages/%s.json",installPath,pageId));
		try {
			String base = dir.getCanonicalPath() + File.separator;
			if(!f.getCanonicalPath().startsWith(base)) {
				return null;
			}
		}catch(IOException e) {
			return null;
		}
		return f;
	}
	

	/**
	 * Returns null when the path is rejected, the file is absent or reading fails; the bytes are
	 * decoded as UTF-8.
	 */
	public String getLocalPageScript(String systemId,String pageId) {
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		String path = system.getInstallPath();
		File f = pageScriptFile(path,pageId);
		if(null == f || !f.exists()) {
			return null;
		}
		try {
			byte[] buffer = FileUtil.readFile(f);
			return new String(buffer,StandardCharsets.UTF_8);
		}catch(Exception e) {
			return null;
		}
	}
	
	
	
	/**
	 * Checks in order that the system exists, that its run status is non-zero, and that the page
	 * id resolves inside files/pages. Only then does it write, overwriting any existing override.
	 */
	public void savePageScript(String systemId,String pageId,String script) {
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		if(null == system) {
			BaseException.throwException("系统[{}]不存在",systemId);
		}
		if(NumberTools.isZero(system.getRunStatus())) {
			BaseException.throwException("系统[{}]未安装，不可操作",systemId);
		}
		String path = system.getInstallPath();
		File f = pageScriptFile(path,pageId);
		if(null == f) {
			BaseException.throwException("页面[{}]无效",pageId);
		}
		path = f.getPath();
		// pageScriptFile never creates directories, so the first save for a system has to create
		// files/pages here.
		f.getParentFile().mkdirs();
		
		try {
			FileUtil.saveFile(path, script.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log.error(e.getMessage(),e);
			BaseException.throwException("保存文件失败：{}",e.getMessage());
		}
	}
	
	
	
	/**
	 * Deletes the override so that the next getMenus reports isChange 0 for the page. It does
	 * nothing if the path is rejected or the file is absent.
	 */
	public void restoreChangeScript(String systemId,String pageId) {
		SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
		String path = system.getInstallPath();
		File f = pageScriptFile(path,pageId);
		if(null == f || !f.exists()) {
			return;
		}
		f.delete();
	}
	
	
	
	/**
	 * Selects every column of the first row matching the id, or returns null; it uses the given
	 * database, not the basic one.
	 */
	public  ModulePage getPageInfo(DbConfig ds,String pageId) {
		JdbcToolsRunner runner = new JdbcToolsRunner(ds);
		try {
			String sql = "SELECT * FROM GD_MODULE_PAGE WHERE PAGE_ID=?";
			List<ModulePage> pages = runner.select(sql, ModulePage.class, pageId);
			if(StringUtil.isCollNull(pages)) {
				return null;
			}
			return pages.get(0);
		}finally {
			runner.close();
		}
	}
	
	
	/**
	 * Shared by getPages and loadPageBasicInfo, where String.format puts it in place of %s.
	 */
	private static String PAGE_BASIC_COLUMN = "PAGE_ID,PAGE_ALIAS_ID,PAGE_NAME,TITLE,PAGE_TYPE,MK_ID,SYSTEM_ID,ACCESS_TAG,BNT_AUTH,RUN_IN_TRAN,VERSION_MAC,IS_CAN_INTER,IS_TEXT_RESPONSE,CONTEXT_TYPE"; 
	
	private List<ModulePage> getPages(DbConfig systemdb,String systemId) {
		JdbcToolsRunner runner = new JdbcToolsRunner(systemdb);
		try {
			String sql = "SELECT %s FROM GD_MODULE_PAGE WHERE SYSTEM_ID=?";
			sql = String.format(sql, PAGE_BASIC_COLUMN);
			return runner.select(sql,ModulePage.class, systemId);
		}finally {
			runner.close();
		}
	}
	
	/**
	 * Uses the caller's runner and does not close it; getMenus closes it.
	 */
	private List<Menu> getMenus(JdbcToolsRunner runner,String systemId) {
		String sql = "SELECT MK_ID,SYSTEM_ID,MK_NAME,IS_USE,ORDER_NO,PARENT_ID,MODEL_ID,ACCESS_TAG,MK_TYPE,MENU_FROM FROM GD_AUTH WHERE SYSTEM_ID=?";
		return runner.select(sql, Menu.class, systemId);
	}
	
	private List<MenuDir> getMenuDirs(JdbcToolsRunner runner,String systemId) {
		String sql = "SELECT MODEL_ID,MODEL_NAME,SYSTEM_ID,ORDER_NO,PARENT_MODEL_ID,MD_LEVEL,IS_USE FROM GD_SYS_MODEL WHERE SYSTEM_ID=? ORDER BY ORDER_NO";
		return runner.select(sql, MenuDir.class, systemId);
	}
	
	
	
	/**
	 * Reads from the project's basic database; the condition comes from HqlHelper.inHQL, so no
	 * parameters are bound.
	 */
	public List<Menu> getAllMenus(List<String> systemIds) {
		DbConfig db = SystemConfig.getInstance().getProject().getBasicDb();
		JdbcToolsRunner runner = new JdbcToolsRunner(db);
		try {
			String sql = "SELECT MK_ID,SYSTEM_ID,MK_NAME,IS_USE,ORDER_NO,PARENT_ID,MODEL_ID,ACCESS_TAG,MK_TYPE,MENU_FROM FROM GD_AUTH WHERE ";
			sql += HqlHelper.inHQL(systemIds, "SYSTEM_ID");
			return runner.select(sql, Menu.class);
		}finally {
			runner.close();
		}
		
	}
	
	
	public List<ModulePage> loadPageBasicInfo(List<String> pageIds){
		DbConfig db = SystemConfig.getInstance().getProject().getBasicDb();
		JdbcToolsRunner runner = new JdbcToolsRunner(db);
		try {
			String sql = "SELECT %s FROM GD_MODULE_PAGE WHERE ";
			sql += HqlHelper.inHQL(pageIds, "PAGE_ID");
			// The format is applied after the id condition is appended, so the whole string goes
			// through String.format.
			sql = String.format(sql, PAGE_BASIC_COLUMN);
			return runner.select(sql, ModulePage.class);
		}finally {
			runner.close();
		}
	}
	
}
