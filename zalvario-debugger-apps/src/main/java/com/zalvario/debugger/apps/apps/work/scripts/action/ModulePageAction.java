/*
 * Spring controller that serves a system's menu tree and the page scripts and page JavaScript
 * files of its modules. Page XML comes from the system's database, but a non-blank local copy from
 * ModulePageService takes its place. Both save endpoints accept either one upload or a chunked
 * series keyed by guid. The chunks are joined in SessionCacheTools and are URL-decoded and
 * Base64-decoded only once the series is complete. JavaScript files are checked against the
 * install path's webresources/pages/apps folder and backed up once before the first overwrite.
 * getChangeVersions lists locally changed pages by scanning each system's files/pages folder.
 */
package com.zalvario.debugger.apps.apps.work.scripts.action;

import cn.hutool.core.net.URLDecoder;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.tools.SignTools;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.lorrilio.tools.db.bean.DbConfig;
import com.zalvario.debugger.apps.apps.debugger.util.OrgResult;
import com.zalvario.debugger.apps.apps.work.scripts.comps.ModulePageService;
import com.zalvario.debugger.apps.apps.work.scripts.comps.SystemScriptService;
import com.zalvario.debugger.apps.common.cache.comps.SessionCacheTools;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.model.menu.Menu;
import com.zalvario.debugger.apps.model.menu.MenuDir;
import com.zalvario.debugger.apps.model.page.ModulePage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * <p>模块页面服务</p>
 **/
@Controller
@RequestMapping("/debugger/scripts/module-page/*")
public class ModulePageAction extends BaseMobileAction {

    @Autowired
    private ModulePageService modulePageService;
    /**
     * Holds the partly joined chunked uploads under their guid between requests.
     */
    @Autowired
    private SessionCacheTools sessionCacheTools;
    @Autowired
    private SystemScriptService systemScriptService;

    /**
     * 获取菜单树结构
     */
    @RequestMapping("getMenuTree.htm")
    public String getMenuTree(){
        // BaseException failures are returned as their message. Any other exception is also logged
        // before it is returned.
        String systemId = (String)getParameter("systemId");
        try{
            StringUtil.checkInput(systemId, "\u7cfb\u7edf\u7f16\u7801\u53c2\u6570\u65e0\u6548");
            DbConfig ds = getSystemDataSource(systemId);
            List<MenuDir> menus = modulePageService.getMenus(ds, systemId);
            setBean("list", menus);
            return mobileAjaxReturn();
        }catch(BaseException e){
            return errAjaxResult(e.getMessage());
        }catch(Exception e){
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 获取当前系统的数据源
     *
     * @param systemId 系统ID
     *
     * @return 返回数据库连接参数
     */
    private DbConfig getSystemDataSource(String systemId){
        // Turns a system id into database connection settings. A missing data source or a data
        // source without DbInfo is passed to BaseException.throwException.
        DataSourceInfo ds = SystemConfig.getInstance().getDataSourceFromSystem(systemId);
        if(null == ds){
            BaseException.throwException("\u6570\u636e\u6e90\u4e0d\u5b58\u5728");
        }
        if(null == ds.getDbInfo()){
            BaseException.throwException("\u6570\u636e\u6e90[{}]\u6570\u636e\u5e93\u8fde\u63a5\u53c2\u6570\u672a\u8bbe\u7f6e", ds.getDataSourceId());
        }
        return ds.getDbInfo();
    }

    /**
     * 获取当前页面的脚本
     *
     */
    @RequestMapping("getPageScript.htm")
    public String getPageScript(){
        String systemId = (String)getParameter("systemId");
        String pageId = (String) getParameter("pageId");
        DbConfig ds = getSystemDataSource(systemId);
        ModulePage page = modulePageService.getPageInfo(ds, pageId);
        //尝试获取本地的脚本，如果有就优先返回
        String script = modulePageService.getLocalPageScript(systemId, pageId);
        if(StringUtil.isNotNull(script)){
            if(null == page){
                return errAjaxResult("\u9875\u9762\u4e0d\u5b58\u5728");
            }
            page.setXml(script);
        }
        setBean("page", page);
        return mobileAjaxReturn();
    }

    /**
     * 保存页面脚本 -- 支持分包保存
     *
     * @return 返回操作应答
     */
    @RequestMapping("savePageScript.htm")
    public String savePageScript() {
        // Chunk protocol: flag 0 sends the whole script at once. In a chunked series, the first
        // and last characters of every chunk are cut off, and the remaining text is appended to
        // the text stored under guid. Flag 1 starts a new series, flag 2 needs an earlier chunk,
        // and flag 9 ends the series and saves it.
        String flag = (String)getParameter("flag"); //分包标记
        if(StringUtil.isNull(flag)){
            return errAjaxResult("\u8bf7\u4f20\u503c\u5206\u5305\u6807\u8bb0");
        }
        String json = getRequest().getParameter("json"); //脚本内容
        String guid = (String)getParameter("guid");
        try {
            OrgResult.isValidWithException(); //二次验证
            //一次性传值
            if("0".equals(flag)){
                return savePageScript(json);
            }
            //分段传值
            json = json.substring(1, json.length() - 1);
            // The text stored by earlier chunks, if any. Flag 1 throws it away below, so leftovers
            // from an unfinished series are never joined to a new one.
            String last = sessionCacheTools.getLocal(guid);
            if("1".equals(flag)){
                //第一包清除上次留下的残余数据
                last = null;   //开始新包，防止上一次留下的残余
            }else if("2".equals(flag) && StringUtil.isNull(last)){
                return errAjaxResult("\u6ca1\u6709\u53d1\u73b0\u5934\u62a5\u6587");
            }

            //组装新的脚本内容
            if(StringUtil.isNull(last)){
                last = json;
            }else{
                last = last + json;
            }
            // Example: a chunk "[abc]" with flag 1 stores "abc". Then "[def]" with flag 9 joins
            // the text into "abcdef", removes the guid entry and saves the joined text.
            if("9".equals(flag)){
                //最后一包，清除临时会话保存的内容
                sessionCacheTools.removeLocal(guid);
                return savePageScript(last);
            }else{
                // Every chunk except the last writes the joined text back with a lifetime of 600
                // in SessionCacheTools, so a series that stops early lapses.
                sessionCacheTools.putLocal(guid, last, 600); //暂时保存
                return mobileAjaxReturn();
            }
        } catch(BaseException e){
            return errAjaxResult(e.getMessage());
        }catch(Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * Checks that pageId is present before decoding. The text is URL-decoded if needed, then
     * Base64-decoded, and the bytes are read as UTF-8 before the service saves them as the page's
     * script.
     */
    private String savePageScript(String json){
        String pageId = (String)getParameter("pageId");
        String systemId = (String)getParameter("systemId");
        if (StringUtil.isBlankOne(pageId)) {
            return errAjaxResult("\u53c2\u6570\u4e22\u5931");
        }
        // URL-decoding runs only when a % is present. Plain Base64 text without % goes straight to
        // the Base64 decoder.
        if(json.indexOf("%") >= 0) {
            json = URLDecoder.decode(json, StandardCharsets.UTF_8);
        }
        byte[] buffer = SignTools.decryptBASE64(json);
        json = new String(buffer, StandardCharsets.UTF_8);

        modulePageService.savePageScript(systemId, pageId, json);
        return mobileAjaxReturn();
    }

    /**
     * 获取页面的本地脚本和数据库脚本，供判断是否需要恢复
     *
     */
    @RequestMapping("getPageVersion.htm")
    public String getPageVersion(){
        // Returns an error when no local script exists. Otherwise it returns the local script and
        // the database XML side by side so the two can be compared.
        String pageId = (String)getParameter("pageId");
        String systemId = (String)getParameter("systemId");
        String localscript = modulePageService.getLocalPageScript(systemId, pageId);
        if(StringUtil.isNull(localscript)){
            return errAjaxResult("\u5f53\u524d\u9875\u9762\u6ca1\u6709\u88ab\u4fee\u6539");
        }
        DbConfig ds = getSystemDataSource(systemId);
        ModulePage page = modulePageService.getPageInfo(ds, pageId);
        if(null == page){
            return errAjaxResult("\u9875\u9762\u4e0d\u5b58\u5728");
        }
        setBean("localscript", localscript);
        setBean("dbscript", page.getXml());
        return mobileAjaxReturn();
    }

    /**
     * 请求恢复修改，将数据库的版本恢复过来
     *
     * @return 操作应答
     */
    @RequestMapping("restoreChangeScript.htm")
    public String restoreChangeScript(){
        // The service works out how the restore is done. This endpoint only maps its exceptions to
        // error replies.
        String pageId = (String)getParameter("pageId");
        String systemId = (String)getParameter("systemId");
        try{
            modulePageService.restoreChangeScript(systemId, pageId);
            return mobileAjaxReturn();
        } catch(BaseException e){
            return errAjaxResult(e.getMessage());
        }catch(Exception e){
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 获取页面的脚本文件
     */
    @RequestMapping("getJavaScriptFile.htm")
    public String getJavaScriptFile(){
        // Reads installPath/webresources/pages/apps/mkId/pageId.js from the debug system's install
        // path.
        String mkId = (String)getParameter("mkId");
        String pageId = (String)getParameter("pageId");
        try{
            if (StringUtil.isBlankOne(mkId, pageId)) {
                return errAjaxResult("\u53c2\u6570\u4e22\u5931");
            }
            //获取系统的根目录
            String root = SystemConfig.getInstance().getDebugSystem().getInstallPath();
            String path = String.format("%s/webresources/pages/apps/%s/%s.js", root, mkId, pageId);
            checkScriptPath(root, path);

            File file = new File(path);
            // A missing file is not reported as an error. The reply succeeds, and its script value
            // carries a message naming the expected path.
            if(!file.exists()){
                String f = "\u811a\u672c\u6587\u4ef6\u4e0d\u5b58\u5728[webresources/pages/apps/%s/%s.js]";
                f = String.format(f, mkId, pageId);
                setBean("script", f);
                return mobileAjaxReturn();
            }
            byte[] buffer = FileUtil.readFile(file);
            String script = new String(buffer, StandardCharsets.UTF_8);
            setBean("script", script);
            return mobileAjaxReturn();
        } catch(BaseException e){
            return errAjaxResult(e.getMessage());
        }catch(Exception e){
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 保存页面JS脚本 -- 支持分包保存
     *
     * @return 返回操作应答
     */
    @RequestMapping("savePageJavaScript.htm")
    public String savePageJavaScript() {
        // Uses the same chunk protocol as savePageScript, but the joined text is written by
        // saveScript into a JavaScript file.
        String flag = (String)getParameter("flag"); //分包标记
        if(StringUtil.isNull(flag)){
            return errAjaxResult("\u8bf7\u4f20\u503c\u5206\u5305\u6807\u8bb0");
        }
        String json = getRequest().getParameter("json"); //脚本内容
        String guid = (String)getParameter("guid");
        try {
            OrgResult.isValidWithException(); //二次验证
            //一次性传值
            if("0".equals(flag)){
                return saveScript(json);
            }
            //分段传值
            json = json.substring(1, json.length() - 1);
            String last = sessionCacheTools.getLocal(guid);
            if("1".equals(flag)){
                //第一包清除上次留下的残余数据
                last = null;   //开始新包，防止上一次留下的残余
            }else if("2".equals(flag) && StringUtil.isNull(last)){
                return errAjaxResult("\u6ca1\u6709\u53d1\u73b0\u5934\u62a5\u6587");
            }

            //组装新的脚本内容
            if(StringUtil.isNull(last)){
                last = json;
            }else{
                last = last + json;
            }
            if("9".equals(flag)){
                //最后一包，清除临时会话保存的内容
                sessionCacheTools.removeLocal(guid);
                return saveScript(last);
            }else{
                sessionCacheTools.putLocal(guid, last, 600); //暂时保存
                return mobileAjaxReturn();
            }
        } catch(BaseException e){
            return errAjaxResult(e.getMessage());
        }catch(Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * Decodes the text the same way as savePageScript, then writes it to the module's page .js
     * file under the debug system's install path. Both the target path and the backup path are
     * checked before anything is written.
     */
    private String saveScript(String json) {
        String pageId = (String)getParameter("pageId");
        String mkId = (String)getParameter("mkId");
        if (StringUtil.isBlankOne(pageId, mkId)) {
            return errAjaxResult("\u53c2\u6570\u4e22\u5931");
        }
        if(json.indexOf("%") >= 0) {
            json = URLDecoder.decode(json, StandardCharsets.UTF_8);
        }
        byte[] buffer = SignTools.decryptBASE64(json);
        json = new String(buffer, StandardCharsets.UTF_8);

        // The backup is taken before the overwrite, so the first saved version of the original
        // file is kept.
        backJavaScriptFile(mkId, pageId);
        //获取系统的根目录
        String root = SystemConfig.getInstance().getDebugSystem().getInstallPath();
        String path = String.format("%s/webresources/pages/apps/%s/%s.js", root, mkId, pageId);
        checkScriptPath(root, path);
        try {
            FileUtil.saveFile(path, json.getBytes(StandardCharsets.UTF_8));
        } catch(IOException e) {
            log.error(e.getMessage(), e);
            BaseException.throwException("\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25\uff1a{}", e.getMessage());
        }
        return mobileAjaxReturn();
    }

    /**
     * 备份脚本文件
     *
     * @param mkId   模块ID
     * @param pageId 页面ID
     */
    private void backJavaScriptFile(String mkId, String pageId) {
        //获取系统的根目录
        String path = SystemConfig.getInstance().getDebugSystem().getInstallPath();
        // The backup sits next to the script as pageId.backup.js.
        String bakpath = String.format("%s/webresources/pages/apps/%s/%s.backup.js", path, mkId, pageId);
        checkScriptPath(path, bakpath);
        File file = new File(bakpath);
        // An existing backup is never replaced, so it always holds the file as it was before the
        // first save through this controller.
        if(file.exists()) {
            return;
        }
        String orgpath = String.format("%s/webresources/pages/apps/%s/%s.js", path, mkId, pageId);
        checkScriptPath(path, orgpath);
        FileUtil.copyFile(orgpath, bakpath);
    }

    /**
     * 校验脚本文件位于系统的页面脚本目录之下
     *
     * @param root 系统根目录
     * @param path 脚本文件路径
     */
    private void checkScriptPath(String root, String path) {
        // Both paths are made absolute and normalized, so any ".." segments are resolved before
        // the prefix test. With root /opt/sys and mkId "../x", the target normalizes to
        // /opt/sys/webresources/pages/x/p.js. That path is outside
        // /opt/sys/webresources/pages/apps, so the call throws. A target equal to the base folder
        // itself is also rejected.
        Path base = Paths.get(String.format("%s/webresources/pages/apps", root)).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        if(!target.startsWith(base) || target.equals(base)) {
            BaseException.throwException("\u811a\u672c\u6587\u4ef6\u8def\u5f84\u65e0\u6548");
        }
    }

    /**
     * 获取有变更的页面
     *
     * @return 返回操作应答
     */
    @RequestMapping("getChangeVersions.htm")
    public String getChangeVersions(){
        // Only the systems that share the debug system's data source are scanned for changed
        // pages.
        SystemInfo debugsystem = SystemConfig.getInstance().getDebugSystem();
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(debugsystem.getDataSourceId());

        List<String> pageIds = new ArrayList<>();
        List<String> systemIds = new ArrayList<>();
        // Systems with no files/pages folder, or with no matching files, are left out of both
        // lists.
        for(SystemInfo system : ds.getSystems()){
            List<String> ls = loadSystemChangePages(system);
            if(StringUtil.isCollNull(ls)) continue;
            systemIds.add(system.getSystemId());
            pageIds.addAll(ls);
        }

        // When nothing has changed, the reply succeeds and no list is set.
        if(StringUtil.isCollNull(pageIds)){
            return mobileAjaxReturn();
        }

        List<ModulePage> pages = modulePageService.loadPageBasicInfo(pageIds);
        List<SystemInfo> systems = systemScriptService.getSystems(systemIds);
        List<Menu> menus = modulePageService.getAllMenus(systemIds);
        // The menus and systems are indexed by mkId and systemId, so each page can have its names
        // filled in. A page whose system or menu is not found keeps its names empty.
        Map<String, Menu> menumap = BeanUtil.list2map(menus, "mkId");
        Map<String, SystemInfo> sysmap = BeanUtil.list2map(systems, "systemId");
        for(ModulePage page : pages){
            SystemInfo system = sysmap.get(page.getSystemId());
            if(null != system){
                page.setSystemName(system.getSystemName());
            }
            Menu menu = menumap.get(page.getMkId());
            if(null != menu){
                page.setMkName(menu.getMkName());
            }
        }
        setBean("list", pages);
        return mobileAjaxReturn();
    }

    /**
     * 获取当前系统的变更脚本
     *
     * @param system 系统参数
     *
     * @return 返回变更的文件列表
     */
    private List<String> loadSystemChangePages(final SystemInfo system){
        // Local page scripts are looked for in installPath/files/pages.
        String path = system.getInstallPath();
        path += "/files/pages";
        File dir = new File(path);
        if(!dir.exists()) return null;
        List<String> result = new ArrayList<>();
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if(StringUtil.isNull(name)) continue;
            // Only files named PG-*.json count. For example, PG-1001.json gives the page id
            // PG-1001 once the extension is removed.
            if(!name.startsWith("PG-") || !name.endsWith(".json")){
                continue; //不是页面脚本
            }
            //去掉文件的扩展名
            name = name.substring(0, name.lastIndexOf("."));
            result.add(name);
        }
        return result;
    }
}
