package com.zalvario.debugger.apps.apps.work.scripts.action;

import cn.hutool.core.net.URLDecoder;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;
import com.lorrilio.framework.boot.utils.utils.tools.SignTools;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.zalvario.debugger.apps.apps.debugger.util.OrgResult;
import com.zalvario.debugger.apps.apps.work.scripts.comps.ProcedureService;
import com.zalvario.debugger.apps.common.cache.comps.SessionCacheTools;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.model.proc.Procedure;
import com.zalvario.debugger.apps.model.proc.ProcedureScript;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 存储过程
 */
@Controller
@RequestMapping("/debugger/scripts/procedure/*")
public class ProcedureAction extends BaseMobileAction {

    /**
     * Supplies database-side data: the procedure list, function names, single function details and
     * change versions.
     */
    @Autowired
    private ProcedureService procedureService;
    /**
     * Holds partially received script text between chunked saveProcScript requests, keyed by the
     * client's guid.
     */
    @Autowired
    private SessionCacheTools sessionCacheTools;

    /**
     * 根据数据源，获取后台存过法列表
     */
    @RequestMapping(value = "getProcTree.htm")
    public String getProcTree(){

        String dataSourceId = (String) getParameter("dataSourceId");
        if (StringUtil.isNull(dataSourceId)){
            return errAjaxResult("请选择数据源");
        }
        DataSourceInfo ds= SystemConfig.getInstance().getDataSource(dataSourceId);
        if (null==ds){
            return errAjaxResult("数据源不存在");
        }
        // A data source with no database info, or a blank user name in it, is rejected before any
        // database query.
        if (null == ds.getDbInfo() || StringUtil.isNull(ds.getDbInfo().getUserName())){
            return errAjaxResult("数据源没有设置数据库信息");
        }

        try {
            // Functions are loaded only when at least one procedure exists, so an empty procedure
            // list returns an empty "list" without a second query.
            List<Procedure> procs = procedureService.getAllProcList(ds);
            if (!procs.isEmpty()){
                List<ProcedureScript> funs = procedureService.getAllProcFunNames(ds);
                // Local edit flags are set on the function beans before they are attached, so the
                // tree already carries isChange.
                parseIsFunChange(dataSourceId,funs);

                // The map is keyed by procedureId, which lets each function find its parent in one
                // lookup instead of scanning the list.
                Map<String,Procedure> procmap = BeanUtil.list2map(procs,"procedureId");
                ProcedureScript fun;
                Procedure parent;
                List<ProcedureScript> ls;
                for(int i=0;i<funs.size();i++){
                    fun = funs.get(i);
                    fun.createParams();
                    parent = procmap.get(fun.getProcedureId());
                    // A function whose procedureId matches no loaded procedure is left out of the
                    // tree.
                    if (null == parent){
                        continue;
                    }
                    ls = parent.getFuns();
                    if (null == ls){
                        ls = new ArrayList<>();
                        parent.setFuns(ls);
                    }
                    ls.add(fun);
                }
            }
            setBean("list",procs);
            return mobileAjaxReturn();
        } catch (BaseException e){
            return errAjaxResult(e.getMessage());
        } catch (Exception e){
            log.error(e.getMessage(),e);
            return errAjaxResult(e.getMessage());
        }
    }

    // 本地存在修改过的脚本文件时，标记方法已变更
    private void parseIsFunChange(String dataSourceId,List<ProcedureScript> funs){
        // A null or empty function list means there is nothing to flag.
        if (null == funs || funs.isEmpty()){
            return;
        }
        // Only the single system returned for the data source is checked, so an edit saved only
        // under another system's install path is not flagged here.
        SystemInfo system = SystemConfig.getInstance().getSystemInDataSource(dataSourceId);
        if (null == system){
            return;
        }
        String path = system.getInstallPath();
        File f;

        String procedureId;
        String funId;
        for (ProcedureScript fun : funs) {
            procedureId = fun.getProcedureId();
            funId = fun.getFunId();

            // A null file means the ids resolved outside files/proc, and that function is treated
            // as unchanged.
            f = getProcScriptFile(path, procedureId, funId);
            if (null == f || !f.exists()) {
                continue;
            }
            fun.setIsChange(1);
        }
    }

    /**
     * 根据本地修改过的存储过程，找出所有改变过的存储过程
     */
    @RequestMapping(value = "getChangeVersions.htm")
    public String getChangeVersions(){

        // Walks every system attached to the debug system's data source; each distinct data source
        // is queried only once, and only after it has produced local changes.
        SystemInfo debugsystem = SystemConfig.getInstance().getDebugSystem();
        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(debugsystem.getDataSourceId());

        List<String> ls;
        List<String> procIds; // 存储过程ID
        List<String> funIds; // 存储过程中的方法名
        List<String> procFunIds;
        List<Procedure> procs;
        Procedure proc;
        String procId;
        String funId;
        String id;
        ProcedureScript fun;
        String dsId;
        List<String> dsIds = new ArrayList<>(); // 已处理过的数据源
        List<Procedure> result = new ArrayList<>(); // 存储过程
        // A data source is marked as handled only once local change files were found for it, so a
        // later system sharing that data source can still be scanned if the first one had none.
        for (SystemInfo system : ds.getSystems()) {
            dsId = system.getDataSourceId();
            if (dsIds.contains(dsId)){ // 此数据源已处理过
                continue;
            }
            ls = this.loadProcChanges(system);
            if (StringUtil.isCollNull(ls)){ // 没有找到被修改过的存储过程
                continue;
            }
            // 数据源 加入已处理过的数据源
            dsIds.add(dsId);

            procIds = new ArrayList<>();
            funIds = new ArrayList<>();
            procFunIds = new ArrayList<>();
            // Each entry is split at its first "@": "PR-A@run" gives procId "PR-A" and funId
            // "run". Duplicate entries are skipped, and the ids are gathered into distinct lists
            // for the service query.
            for (String funstr : ls) {
                if (procFunIds.contains(funstr)){
                    continue;
                }
                procFunIds.add(funstr);
                procId = funstr.substring(0,funstr.indexOf("@"));
                funId = funstr.substring(funstr.indexOf("@")+1);
                // 加入存储过程ID
                if (!procIds.contains(procId)) {
                    procIds.add(procId);
                }

                // 加入存储过程中的方法名
                if (!funIds.contains(funId)) {
                    funIds.add(funId);
                }
            }

            // The service matches on procIds and funIds separately, so it can return pairs that
            // were never edited; the loop below removes them.
            procs = procedureService.getChangeVersions(dsId,procIds,funIds);
            if (null == procs){
                continue;
            }

            for (int i = 0; i < procs.size(); i++) {
                proc = procs.get(i);
                // Iterating from the last index down lets remove(k) run without shifting elements
                // that have not been checked yet.
                for (int k=(proc.getFuns().size()-1);k>=0;k--){
                    fun = proc.getFuns().get(k);
                    id = String.format("%s@%s",fun.getProcedureId(),fun.getFunId());
                    if (!procFunIds.contains(id)){
                        proc.getFuns().remove(k);
                    }
                }
            }

            result.addAll(procs);
        }
        setBean("list",result);
        return mobileAjaxReturn();
    }



    /**
     * 获取系统被修过的存储过程
     * @param system 系统信息
     * @return ProcId@FunId 格式
     */
    private List<String> loadProcChanges(SystemInfo system){
        String path = system.getInstallPath();
        path = String.format("%s/files/proc",path);
        File dir = new File(path);
        if (!dir.exists()){
            return null;
        }
        String name;
        List<String> result = new ArrayList<>();
        for (File f : dir.listFiles()) {
            name = f.getName();
            if (StringUtil.isNull(name)){
                continue;
            }
            if (!name.startsWith("PR-") || !name.endsWith(".script")){
                continue;
            }
            name = name.substring(0,name.lastIndexOf("."));
            result.add(name);
        }
        return result;
    }

    /**
     * 获取存储过程里定义的方法的不同版本的脚本
     */
    @RequestMapping(value = "getProcFunVersion.htm")
    public String getProcFunVersion(){
        String procedureId = (String) getParameter("procedureId");
        String funId = (String) getParameter("funId");
        String dsId = (String) getParameter("dataSourceId"); // 数据源ID

        if (StringUtil.isNull(dsId)){
            return errAjaxResult("请选择数据源");
        }

        // The local script is null when the system, the file or the read is missing, and
        // "dbscript" is set only when the database holds the function, so the client can compare
        // the two versions or tell which is absent.
        String localscript = this.getProcFunChangeScript(dsId,procedureId,funId);
        ProcedureScript bean = procedureService.getProcFunInfo(dsId,procedureId,funId);
        if (null!=bean){
            setBean("dbscript",bean.getFunScript());
        }
        setBean("localscript",localscript);
        return mobileAjaxReturn();
    }
    // 获取存储过程中（更新过的）某一方法的脚本数据
    private String getProcFunChangeScript(String dataSourceId,String procedureId,String funId){
        // 数据源信息
        SystemInfo system = SystemConfig.getInstance().getSystemInDataSource(dataSourceId);
        // No system for the data source means there is no install path and so no local script.
        if (null == system){
            return null;
        }
        String path = system.getInstallPath();

        File f = getProcScriptFile(path,procedureId,funId);
        if (null == f || !f.exists()){
            return null;
        }
        byte[] buffer;
        try {
            // A read failure is reported as a null script, the same result as having no local
            // file.
            buffer = FileUtil.readFile(f);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 还原方法文件
     */
    @RequestMapping(value = "restoreChangeScript.htm")
    public String restoreChangeScript() {
        String procedureId = (String) getParameter("procedureId");
        String funId = (String) getParameter("funId");
        String dsId = (String) getParameter("dataSourceId"); // 数据源ID

        try { // 删除方法文件
            DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dsId);
            if (null==ds){
                return errAjaxResult("数据源编码无效");
            }
            String path;
            File f;
            // The file is removed from every system of the data source, unlike the readers, which
            // look only at getSystemInDataSource.
            for (SystemInfo system : ds.getSystems()) {
                path = system.getInstallPath();

                f = getProcScriptFile(path,procedureId,funId);
                if (null == f || !f.exists()){
                    continue;
                }
                // Removing the file is all a restore takes, because after that the database script
                // is the only version left.
                f.delete();
            }
            return mobileAjaxReturn();
        } catch (BaseException e){
            return errAjaxResult(e.getMessage());
        } catch (Exception e){
            log.error(e.getMessage(),e);
            return errAjaxResult(e.getMessage());
        }
    }

    // 获取数据库中设置的方法信息
    @RequestMapping(value = "getFunInfo.htm")
    public String getFunInfo(){
        String procedureId = (String) getParameter("procedureId");
        String funId = (String) getParameter("funId");
        String dsId = (String) getParameter("dataSourceId"); // 数据源ID

        if (StringUtil.isNull(dsId)){
            return errAjaxResult("请选择数据源");
        }
        // 从数据库中读取的存储过程脚本数据
        ProcedureScript bean = procedureService.getProcFunInfo(dsId,procedureId,funId);
        if (null!=bean){
            bean.createParams();
        }
        // 本地修改后的脚本数据
        this.setLocalProcScript(dsId,bean);

        setBean("bean",bean);
        return mobileAjaxReturn();
    }

    // 为对象设置本地存储过程脚本数据
    private void setLocalProcScript(String dsId, ProcedureScript bean) {
        // When a local file exists, its UTF-8 content replaces the database script in the bean and
        // isChange is set to 1; a failed read is only logged and leaves the database script in
        // place.
        if (null == bean){
            return ;
        }
        SystemInfo system = SystemConfig.getInstance().getSystemInDataSource(dsId);
        if (null == system){
            return;
        }
        String procedureId = bean.getProcedureId();
        String funId = bean.getFunId();

        // 本地更新过的脚本文件
        String path = system.getInstallPath();
        File f = getProcScriptFile(path,procedureId,funId);
        if (null == f || !f.exists()){ // 还未更新过此方法脚本
            return;
        }
        byte[] buffer;
        try {
            buffer = FileUtil.readFile(f);
            bean.setFunScript(new String(buffer,StandardCharsets.UTF_8));
            bean.setIsChange(1);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }
    /**
     * 保存或更新存储过程里的某一个方法
     */
    @RequestMapping(value = "saveProcScript.htm")
    public String saveProcScript(){
        // The flag drives a chunk protocol. "0" saves the json at once, "1" starts a new buffer,
        // "2" appends to an existing one and fails without it, and "9" appends, clears the cache
        // and saves. Any other flag appends, or starts a buffer when none exists.
        final String flag = (String) getParameter("flag");
        if (StringUtil.isNull(flag)){
            return errAjaxResult("请传值分包标记");
        }
        String json = this.getRequest().getParameter("json");

        String guid = (String) getParameter("guid"); // 缓存标记
        try {
            // The check runs before any branch, so it applies to direct saves and to every chunk.
            OrgResult.isValidWithException();

            // A direct save keeps the json whole, while chunks have their first and last
            // characters removed, the surrounding quotes, before they are joined.
            if ("0".equals(flag)){ // 直接保存
                return saveProcScript(json);
            }

            // 找出元素截取后的内容(去掉引号)
            json = json.substring(1,(json.length()-1));

            String last = sessionCacheTools.getLocal(guid);

            // A head chunk drops whatever an earlier, unfinished upload left under the same guid.
            if ("1".equals(flag)){ // 头包
                last = null;
            } else if ("2".equals(flag) && StringUtil.isNull(last)){//中间包，但未发现之前的内容
                return errAjaxResult("没有发现头报文");
            }

            if (StringUtil.isNull(last)){
                last = json;
            } else {
                last += json;
            }
            // Non-final chunks are stored back with a lifetime argument of 10*60; a gap longer
            // than that between chunks loses the buffer, and the next "2" chunk fails.
            if ("9".equals(flag)){// 尾包
                sessionCacheTools.removeLocal(guid);
                return saveProcScript(last);
            }
            // 更新到缓存
            sessionCacheTools.putLocal(guid,last,(10*60));
            return mobileAjaxReturn();
        } catch (BaseException e){
            return errAjaxResult(e.getMessage());
        } catch (Exception e){
            log.error(e.getMessage(),e);
            return errAjaxResult(e.getMessage());
        }
    }
    private String saveProcScript(String json){
        String dataSourceId = (String) getParameter("dataSourceId"); // 数据源ID
        String procedureId = (String) getParameter("procedureId");
        String funId = (String) getParameter("funId");


        // Percent-decoding runs only when a "%" is present, and it happens before Base64 decoding,
        // because the Base64 alphabet has no "%".
        if (json.indexOf("%")>=0){ // 对URL编码进行解码
            json = URLDecoder.decode(json, StandardCharsets.UTF_8);
        }

        byte[] buffer = SignTools.decryptBASE64(json); // base64解密

        json = new String(buffer,StandardCharsets.UTF_8);

        DataSourceInfo ds = SystemConfig.getInstance().getDataSource(dataSourceId);
        int c=0;
        // The return values add up to the number of running systems that were written; stopped
        // systems give 0.
        for (SystemInfo system : ds.getSystems()) {
            c+=this.saveProcScript(system.getSystemId(),procedureId,funId,json);
        }
        // When no system of the data source is running, nothing is written and the request fails
        // through the thrown exception.
        if (c==0){
            BaseException.throwException("未发现已安装的系统，不可操作");
        }
        return mobileAjaxReturn();
    }
    // 保存脚本到系统安装目录的 files/proc 下，系统未启动时不保存并返回0
    private int saveProcScript(String systemId,String procedureId,String funId,String json) {
        SystemInfo system = SystemConfig.getInstance().getSystem(systemId);
        if (null == system){
            BaseException.throwException("系统[{}]不存在",systemId);
        }
        // A run status of zero means the system is not started, and it is skipped without error.
        if (NumberTools.isZero(system.getRunStatus())){ // 未启动
            return 0;
        }
        String installPath = system.getInstallPath();
        String path = String.format("%s/files/proc/%s@%s.script",installPath,procedureId,funId);
        File f = getProcScriptFile(installPath,procedureId,funId);
        if (null == f){
            BaseException.throwException("脚本文件路径无效");
            return 0;
        }
        // Creates files/proc when it is missing, so the first save for a system does not fail.
        f.getParentFile().mkdirs();
        try {
            FileUtil.saveFile(path,json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error(e.getMessage(),e);
            BaseException.throwException("保存文件失败：{}",e.getMessage());
        }
        return 1;
    }

    // 获取 files/proc 下的方法脚本文件，路径不在该目录内时返回null
    private File getProcScriptFile(String installPath,String procedureId,String funId){
        // Both paths are made canonical and the file must lie below the directory followed by a
        // separator. With "/opt/sys", ids "P1" and "f" pass, while a procedureId of "../x"
        // resolves outside files/proc and gives null.
        File dir = new File(String.format("%s/files/proc",installPath));
        File f = new File(String.format("%s/files/proc/%s@%s.script",installPath,procedureId,funId));
        try {
            String base = dir.getCanonicalPath();
            // A failure to resolve a canonical path also returns null, so callers treat it like a
            // file outside the directory.
            if (!f.getCanonicalPath().startsWith(base + File.separator)){
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return f;
    }



}
