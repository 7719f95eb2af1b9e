/*
 * Serves two groups of endpoints. Page endpoints work in the debug system's
 * webresources/pages/apps/<mkId> folders, where a <pageId>.backup.js file beside <pageId>.js marks
 * a changed page. getPageJavaScripts lists pages that have a backup, getPageScriptVersion returns
 * both texts, and restoreChangeScript moves the backup over the current file. Backend script
 * endpoints look up a system's database config through getSystemDataSource and query
 * SystemScriptService with it. Paths built from mkId and pageId pass through isInAppsDir before
 * any file is touched.
 */
package com.zalvario.debugger.apps.apps.work.scripts.action;

import cn.hutool.core.io.FileUtil;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.lorrilio.tools.db.bean.DbConfig;
import com.zalvario.debugger.apps.apps.work.scripts.comps.ModulePageService;
import com.zalvario.debugger.apps.apps.work.scripts.comps.SystemScriptService;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.model.menu.Menu;
import com.zalvario.debugger.apps.model.page.ModulePage;
import com.zalvario.debugger.apps.model.page.SystemScript;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 微应用代码
 */
@Controller
@RequestMapping("/debugger/scripts/systemscript/*")
public class SystemScriptAction extends BaseMobileAction {

    @Autowired
    private SystemScriptService systemScriptService;

    @Autowired
    private ModulePageService modulePageService;

    /**
     * 获取已变更的页面js列表
     */
    @RequestMapping("getPageJavaScripts.htm")
    public String getPageJavaScripts() {
        // Looks only one folder level below pages/apps, so backups nested deeper are not found.
        String path = SystemConfig.getInstance().getDebugSystem().getInstallPath();
        path = String.format("%s/webresources/pages/apps", path);
        File dir = new File(path);
        List<String> pageIds = new ArrayList<>();
        // A missing pages/apps directory means no backups, the same as an empty one.
        if (!dir.isDirectory()) {
            return mobileAjaxReturn();
        }
        for (File mkdir : dir.listFiles()) {
            if (mkdir.isDirectory()) {
                for (File file : mkdir.listFiles()) {
                    String name = file.getName();
                    if (StringUtil.isNull(name)) {
                        continue;
                    }
                    if (name.endsWith(".backup.js")) {
                        // The page id is the text before the first dot, so "P100.backup.js" gives
                        // "P100".
                        String pageId = name.substring(0, name.indexOf("."));
                        pageIds.add(pageId);
                    }
                }
            }
        }
        if (pageIds.isEmpty()) {
            return mobileAjaxReturn();
        }
        // Names are filled in through maps keyed by systemId and mkId. A page whose system or menu
        // is not found keeps those names unset. systemIds may list the same system more than once.
        List<ModulePage> pages = this.modulePageService.loadPageBasicInfo(pageIds);
        List<String> systemIds = new ArrayList<>();
        for (ModulePage page : pages) {
            systemIds.add(page.getSystemId());
        }
        List<SystemInfo> systems = systemScriptService.getSystems(systemIds);
        List<Menu> menus = modulePageService.getAllMenus(systemIds);
        Map<String, Menu> menumap = BeanUtil.list2map(menus, "mkId");
        Map<String, SystemInfo> sysmap = BeanUtil.list2map(systems, "systemId");
        for (ModulePage page : pages) {
            SystemInfo system = sysmap.get(page.getSystemId());
            if (null != system) {
                page.setSystemName(system.getSystemName());
            }
            Menu menu = menumap.get(page.getMkId());
            if (null != menu) {
                page.setMkName(menu.getMkName());
            }
        }
        setBean("list", pages);
        return mobileAjaxReturn();
    }

    @RequestMapping("getPageScriptVersion.htm")
    public String getPageScriptVersion() {
        String mkId = (String) getParameter("mkId");
        String pageId = (String) getParameter("pageId");
        String path = SystemConfig.getInstance().getDebugSystem().getInstallPath();
        String srcpath = String.format("%s/webresources/pages/apps/%s/%s.js", path, mkId, pageId);
        // With mkId M1 and pageId P100, the two paths are .../pages/apps/M1/P100.js and
        // .../pages/apps/M1/P100.backup.js.
        String bakpath = String.format("%s/webresources/pages/apps/%s/%s.backup.js", path, mkId, pageId);
        if (!isInAppsDir(path, srcpath) || !isInAppsDir(path, bakpath)) {
            return errAjaxResult("页面参数无效");
        }
        // Both files must be regular files; if either is missing, nothing is read.
        if (!new File(srcpath).isFile() || !new File(bakpath).isFile()) {
            return errAjaxResult("页面脚本文件不存在");
        }
        String srcscript = FileUtil.readString(srcpath, StandardCharsets.UTF_8);
        String bakscript = FileUtil.readString(bakpath, StandardCharsets.UTF_8);
        // The backup is sent under dbscript and the current file under localscript, matching the
        // keys SelectCompAction uses for the same comparison.
        this.setBean("localscript", srcscript);
        this.setBean("dbscript", bakscript);
        return mobileAjaxReturn();
    }

    @RequestMapping("restoreChangeScript.htm")
    public String restoreChangeScript() {
        String mkId = (String) getParameter("mkId");
        String pageId = (String) getParameter("pageId");
        String path = SystemConfig.getInstance().getDebugSystem().getInstallPath();
        String srcpath = String.format("%s/webresources/pages/apps/%s/%s.js", path, mkId, pageId);
        String bakpath = String.format("%s/webresources/pages/apps/%s/%s.backup.js", path, mkId, pageId);
        if (!isInAppsDir(path, srcpath) || !isInAppsDir(path, bakpath)) {
            return errAjaxResult("页面参数无效");
        }
        // The current file is deleted before the backup is renamed onto its name, and only when a
        // backup exists. Afterwards the .backup.js no longer exists, so the page drops out of
        // getPageJavaScripts.
        File srcfile = new File(srcpath);
        File bakfile = new File(bakpath);
        if (!bakfile.isFile()) {
            return errAjaxResult("页面备份文件不存在，无法还原");
        }
        // The result of delete is not checked; only a failed rename produces an error.
        srcfile.delete();
        if (!bakfile.renameTo(srcfile)) {
            return errAjaxResult("还原页面脚本失败");
        }
        return mobileAjaxReturn();
    }

    /**
     * 获取系统后台js代码列表
     */
    @RequestMapping("getScriptList.htm")
    public String getScriptList() {
        String systemId = (String) getParameter("systemId");
        try {
            // systemId is checked before any lookup, so a missing id never reaches SystemConfig.
            StringUtil.checkInput(systemId, "系统编码参数无效");
            DbConfig ds = getSystemDataSource(systemId);
            List<SystemScript> menus = systemScriptService.getScriptList(ds, systemId);
            setBean("list", menus);
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 获取系统后台代码脚本
     */
    @RequestMapping("getScriptInfo.htm")
    public String getScriptInfo() {
        String systemId = (String) getParameter("systemId");
        String scriptType = (String) getParameter("scriptType");
        try {
            StringUtil.checkInput(systemId, "系统编码参数无效");
            StringUtil.checkInput(scriptType, "系统编码参数无效");
            DbConfig ds = getSystemDataSource(systemId);
            // A scriptType that is not an integer raises NumberFormatException, which the generic
            // catch logs and returns as an error.
            int i = Integer.parseInt(scriptType);
            SystemScript script = systemScriptService.getScriptInfo(ds, systemId, i);
            setBean("bean", script);
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * Resolves the data source that owns the system and returns its database config. It throws
     * BaseException when the data source or its connection info is missing, and both callers turn
     * that into an error reply.
     */
    private DbConfig getSystemDataSource(String systemId) {
        DataSourceInfo ds = SystemConfig.getInstance().getDataSourceFromSystem(systemId);
        if (null == ds) {
            BaseException.throwException("数据源不存在");
        }
        if (null == ds.getDbInfo()) {
            BaseException.throwException("数据源[{}]数据库连接参数未设置", ds.getDataSourceId());
        }
        return ds.getDbInfo();
    }

    /**
     * Applies the same strict-containment test as SelectCompAction, using the pages/apps folder as
     * the base. For example, an mkId of ".." would normalize to a path outside that folder and be
     * rejected.
     */
    private boolean isInAppsDir(String installPath, String path) {
        try {
            Path base = Paths.get(String.format("%s/webresources/pages/apps", installPath)).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
