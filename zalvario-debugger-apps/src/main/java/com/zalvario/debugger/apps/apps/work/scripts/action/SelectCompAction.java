/*
 * Serves the dropdown component endpoints. Each component's script is stored in the database, read
 * through SelectCompService, and may have a local override file at
 * <installPath>/files/select/<compId>.script. The listing and info endpoints mark components that
 * have such a file with isChange=1, and getCompInfo swaps the database text for the file text.
 * Saving decodes the payload and writes the file for every running system of a data source, and
 * restoring deletes it again. A large payload can arrive in chunks keyed by guid, which are joined
 * in the session cache before the save.
 */
package com.zalvario.debugger.apps.apps.work.scripts.action;

import cn.hutool.core.net.URLDecoder;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.tools.SignTools;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.zalvario.debugger.apps.apps.debugger.util.OrgResult;
import com.zalvario.debugger.apps.apps.work.scripts.comps.SelectCompService;
import com.zalvario.debugger.apps.common.cache.comps.SessionCacheTools;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.model.page.ModuleComp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 下拉组件配置
 */
@Controller
@RequestMapping("/debugger/scripts/select/*")
public class SelectCompAction extends BaseMobileAction {

    /**
     * Supplies the database side of each component: the list, a single component, and the version
     * records for changed component ids.
     */
    @Autowired
    private SelectCompService selectCompService;

    /**
     * Holds partly assembled save payloads under the client's guid between chunked requests.
     */
    @Autowired
    private SessionCacheTools sessionCacheTools;

    /**
     * 获取组件下拉选项列表
     */
    @RequestMapping("getSelectList.htm")
    public String getSelectList() {
        // The checks run in this order: an id is given, the data source exists, and it has
        // database info with a user name. Each failure returns an error before any query is made.
        String dataSourceId = (String) getParameter("dataSourceId");
        if (StringUtil.isNull(dataSourceId)) {
            return errAjaxResult("请选择数据源");
        }
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dataSourceId);
        if (null == ds) {
            return errAjaxResult("数据源不存在");
        }
        if (null == ds.getDbInfo() || StringUtil.isNull(ds.getDbInfo().getUserName())) {
            return errAjaxResult("数据源没有设置数据库信息");
        }
        try {
            // Messages from BaseException are returned as they are; any other exception is also
            // logged with its stack trace first.
            List<ModuleComp> list = selectCompService.getModuleComps(ds);
            parseSelectCompChange(dataSourceId, list);
            setBean("list", list);
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * Uses the one system that SystemConfig associates with the data source. If there is none, the
     * list is returned without any change marks.
     */
    private void parseSelectCompChange(String dataSourceId, List<ModuleComp> list) {
        SystemInfo system = SystemConfig.getInstance().getSystemInDataSource(dataSourceId);
        if (null == system) {
            return;
        }
        String root = system.getInstallPath();
        for (ModuleComp comp : list) {
            // With install path /srv/app and compId CP-7, this checks
            // /srv/app/files/select/CP-7.script.
            String path = String.format("%s/files/select/%s.script", root, comp.getCompId());
            File f = new File(path);
            if (!f.exists()) {
                continue;
            }
            // The flag is only ever set to 1 here and is never cleared, so a component without a
            // file keeps whatever value the service gave it.
            comp.setIsChange(1);
        }
    }

    /**
     * 获取选择组件配置脚本
     */
    @RequestMapping("getSelectCompScript.htm")
    public String getSelectCompScript() {
        String compId = (String) getParameter("compId");
        String dsId = (String) getParameter("dataSourceId");
        if (StringUtil.isNull(dsId)) {
            return errAjaxResult("请选择数据源");
        }
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dsId);
        // The local file text, or null, is always returned. dbscript is set only when the service
        // finds the component, so the client may get just one side to compare.
        String localscript = this.getSelectCompScript(dsId, compId);
        ModuleComp bean = selectCompService.getModuleComp(ds, compId);
        if (null != bean) {
            setBean("dbscript", bean.getXml());
        }
        setBean("localscript", localscript);
        return mobileAjaxReturn();
    }

    /**
     * Returns null when the data source has no system, the path leaves the select folder, the file
     * is missing, or reading fails. The caller cannot tell these cases apart.
     */
    private String getSelectCompScript(String dataSourceId, String compId) {
        SystemInfo system = SystemConfig.getInstance().getSystemInDataSource(dataSourceId);
        if (null == system) {
            return null;
        }
        String path = system.getInstallPath();
        String root = String.format("%s/files/select/%s.script", path, compId);
        // Stops a compId such as "../x" from reaching a file outside files/select.
        if (!isInSelectDir(path, root)) {
            return null;
        }
        File f = new File(root);
        if (!f.exists()) {
            return null;
        }
        try {
            byte[] buffer = FileUtil.readFile(f);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes the override file in every system of the data source. Because compId is the same for
     * each system, an invalid compId is rejected on the first system before anything is deleted.
     * The result of delete is ignored, so a file that is already missing still counts as success.
     */
    @RequestMapping("restoreChangeScript.htm")
    public String restoreChangeScript() {
        String compId = (String) getParameter("compId");
        String dsId = (String) getParameter("dataSourceId");
        if (StringUtil.isNull(dsId)) {
            return errAjaxResult("请选择数据源");
        }
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dsId);
        if (null == ds) {
            return errAjaxResult("数据源无效");
        }
        for (SystemInfo system : ds.getSystems()) {
            String installPath = system.getInstallPath();
            String path = String.format("%s/files/select/%s.script", installPath, compId);
            if (!isInSelectDir(installPath, path)) {
                return errAjaxResult("组件编码无效");
            }
            File dir = new File(path);
            dir.delete();
        }
        return mobileAjaxReturn();
    }

    /**
     * 获取所有系统中可能有改动的列表
     */
    @RequestMapping("getChangeVersions.htm")
    public String getChangeVersions() {
        // Walks the systems that share the debug system's data source. A data source id is
        // recorded only after it has yielded change files. A later system with the same id is
        // therefore still scanned if the earlier one had none.
        SystemInfo debugsystem = SystemConfig.getInstance().getDebugSystem();
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(debugsystem.getDataSourceId());
        List<String> dsIds = new ArrayList<>();
        List<ModuleComp> result = new ArrayList<>();
        for (SystemInfo system : ds.getSystems()) {
            String dsId = system.getDataSourceId();
            if (dsIds.contains(dsId)) {
                continue;
            }
            List<String> ls = loadSelectChanges(system);
            if (StringUtil.isCollNull(ls)) {
                continue;
            }
            dsIds.add(dsId);
            // Removes duplicate ids while keeping their first-seen order.
            List<String> compIds = new ArrayList<>();
            for (String compId : ls) {
                if (compIds.contains(compId)) {
                    continue;
                }
                compIds.add(compId);
            }
            // A null result from the service skips this data source and leaves the results
            // gathered so far untouched.
            List<ModuleComp> comps = selectCompService.getChangeVersions(dsId, compIds);
            if (null == comps) {
                continue;
            }
            result.addAll(comps);
        }
        setBean("list", result);
        return mobileAjaxReturn();
    }

    /**
     * Returns null when the select folder does not exist. Only files named CP-*.script are taken,
     * with the extension removed, so CP-100.script becomes CP-100.
     */
    private List<String> loadSelectChanges(SystemInfo system) {
        String path = system.getInstallPath();
        path = String.format("%s/files/select", path);
        File dir = new File(path);
        if (!dir.exists()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (StringUtil.isNull(name)) {
                continue;
            }
            if (!name.startsWith("CP-") || !name.endsWith(".script")) {
                continue;
            }
            name = name.substring(0, name.lastIndexOf("."));
            result.add(name);
        }
        return result;
    }

    /**
     * 获取一个下拉组件信息
     */
    @RequestMapping("getCompInfo.htm")
    public String getCompInfo() {
        // Runs the same data-source checks as getSelectList, then replaces the component's
        // database script with the local file when one exists.
        String dataSourceId = (String) getParameter("dataSourceId");
        if (StringUtil.isNull(dataSourceId)) {
            return errAjaxResult("请选择数据源");
        }
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dataSourceId);
        if (null == ds) {
            return errAjaxResult("数据源不存在");
        }
        if (null == ds.getDbInfo() || StringUtil.isNull(ds.getDbInfo().getUserName())) {
            return errAjaxResult("数据源没有设置数据库信息");
        }
        String compId = (String) getParameter("compId");
        try {
            ModuleComp bean = selectCompService.getModuleComp(ds, compId);
            this.setLocalSelectScript(dataSourceId, bean);
            setBean("bean", bean);
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * Replaces the bean's xml with the file text and flags it as changed. A read failure logs only
     * the message and leaves the database xml in place.
     */
    private void setLocalSelectScript(String dsId, ModuleComp bean) {
        if (null == bean) {
            return;
        }
        SystemInfo system = SystemConfig.getInstance().getSystemInDataSource(dsId);
        if (null == system) {
            return;
        }
        String compId = bean.getCompId();
        String path = system.getInstallPath();
        path = String.format("%s/files/select/%s.script", path, compId);
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        try {
            byte[] buffer = FileUtil.readFile(f);
            bean.setXml(new String(buffer, StandardCharsets.UTF_8));
            bean.setIsChange(1);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    @RequestMapping("saveCompScript.htm")
    public String saveCompScript() {
        // The flag values work as follows. "0" saves a single-part payload directly. "1" starts a
        // new buffer and discards any earlier one. "2" requires an existing buffer. "9" appends
        // the last chunk, clears the cache and saves. Any other value just appends and stores. For
        // example, the chunks "\"ab\"" sent with flag 1 and "\"cd\"" sent with flag 9 are saved as
        // "abcd".
        String flag = (String) getParameter("flag");
        if (StringUtil.isNull(flag)) {
            return errAjaxResult("请传值分包标记");
        }
        String json = this.getRequest().getParameter("json");
        String guid = (String) getParameter("guid");
        try {
            // Runs before any chunk is handled, so if it fails, nothing is buffered or written,
            // and the error is reported through the catch blocks.
            OrgResult.isValidWithException();
            if ("0".equals(flag)) {
                return saveCompScript(json);
            }
            // Removes the first and last character of every chunk. A json shorter than two
            // characters, or a null one, throws here and is answered through the generic catch.
            json = json.substring(1, json.length() - 1);
            String last = sessionCacheTools.getLocal(guid);
            if ("1".equals(flag)) {
                last = null;
            } else if ("2".equals(flag)) {
                if (StringUtil.isNull(last)) {
                    return errAjaxResult("没有发现头报文");
                }
            }
            if (StringUtil.isNull(last)) {
                last = json;
            } else {
                last = last + json;
            }
            if ("9".equals(flag)) {
                sessionCacheTools.removeLocal(guid);
                return saveCompScript(last);
            }
            // The joined text is kept under the guid with an expiry of 600, so the next chunk must
            // arrive before it lapses.
            sessionCacheTools.putLocal(guid, last, 600);
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * Text containing "%" is URL-decoded first, then Base64-decoded into UTF-8 text. The counter c
     * sums the writes across the data source's systems. If no system was running, the request
     * fails.
     */
    private String saveCompScript(String json) {
        String dataSourceId = (String) getParameter("dataSourceId");
        String compId = (String) getParameter("compId");
        if (json.indexOf("%") >= 0) {
            json = URLDecoder.decode(json, StandardCharsets.UTF_8);
        }
        byte[] buffer = SignTools.decryptBASE64(json);
        json = new String(buffer, StandardCharsets.UTF_8);
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dataSourceId);
        int c = 0;
        for (SystemInfo system : ds.getSystems()) {
            c += saveCompScript(system.getSystemId(), compId, json);
        }
        if (c == 0) {
            BaseException.throwException("未发现已安装的系统，不可操作");
        }
        return mobileAjaxReturn();
    }

    /**
     * Returns 0 for a system whose run status is zero, so it is skipped, and 1 after a successful
     * write. A missing system, an invalid path or an I/O error throws BaseException.
     */
    private int saveCompScript(String systemId, String compId, String json) {
        SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
        if (null == system) {
            BaseException.throwException("系统[{}]不存在", systemId);
        }
        if (NumberTools.isZero(system.getRunStatus())) {
            return 0;
        }
        String installPath = system.getInstallPath();
        String path = String.format("%s/files/select/%s.script", installPath, compId);
        if (!isInSelectDir(installPath, path)) {
            BaseException.throwException("组件编码无效");
        }
        File f = new File(path);
        // Creates files/select on the first save for a system that does not have the folder yet.
        f.getParentFile().mkdirs();
        try {
            FileUtil.saveFile(path, json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            BaseException.throwException("保存文件失败：{}", e.getMessage());
        }
        return 1;
    }

    /**
     * Both paths are made absolute and normalized, and the target must lie strictly inside the
     * base folder. For example, <root>/files/select/../x.script normalizes to
     * <root>/files/x.script and is rejected. A path the platform cannot parse also returns false.
     */
    private boolean isInSelectDir(String installPath, String path) {
        try {
            Path base = Paths.get(String.format("%s/files/select", installPath)).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
