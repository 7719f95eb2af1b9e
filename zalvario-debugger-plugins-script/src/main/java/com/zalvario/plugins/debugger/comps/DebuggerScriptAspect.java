/*
 * Wraps cache-read methods of the page, procedure and UI-component services. When a file for the
 * requested id exists under the run path's files directory, its content replaces the cached data.
 * Pages map to files/pages/<pageId>.json, procedure functions to
 * files/proc/<procedureId>@<funId>.script, and components to files/select/<id>.script. Every
 * lookup goes through resolveInDir, which rejects names resolving outside their directory. The
 * page-bean advice rebuilds its result through the injected page service, so that call can itself
 * pass through the page-module advice.
 */
package com.zalvario.plugins.debugger.comps;

import com.lorrilio.faas.core.apps.modules.service.ModulePageService;
import com.lorrilio.faas.core.common.utils.GdFilePath;
import com.lorrilio.faas.core.domain.model.modules.GdModuleComps;
import com.lorrilio.faas.core.domain.model.modules.GdModulePage;
import com.lorrilio.faas.core.domain.model.modules.GdProcedure;
import com.lorrilio.faas.core.domain.model.modules.GdProcedureScript;
import com.lorrilio.faas.core.uibeans.UiSelect;
import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.framework.boot.utils.utils.files.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DebuggerScriptAspect extends BaseBusiness {

    @Autowired
    private ModulePageService modulePageService;

    @Around("execution(* com.lorrilio.faas.core.apps.modules.service.impl.ModulePageServiceImpl.getPageModuleFromCache(..))")
    public Object getPageModuleFromCache(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        // The first argument is taken as a String key. It is either a "PG-" page id or some other
        // key whose result carries the page id.
        String pageId = (String) args[0];
        // The original method always runs first, and a null result is passed back untouched.
        Object result = joinPoint.proceed();
        if (null == result) {
            return result;
        }

        //传入的不是页面编码时，从结果中取页面编码
        if (!pageId.startsWith("PG-")) {
            // For example, a key "X1" whose result has pageId "PG-7" checks files/pages/PG-7.json.
            pageId = (String) BeanUtil.getFieldValueSafe(result, "pageId");
        }


        File file = this.isModuleChange(pageId);
        if (null == file) {
            return result;
        }

        byte[] bytes = FileUtil.readFile(file);
        String xml = new String(bytes, StandardCharsets.UTF_8);
        // The file text is written into the result's xml field, changing the returned object
        // itself.
        BeanUtil.setFieldValueSafe(result,"xml",xml);

        return result;
    }


    /**
     * Returns the override file, or null when the name escapes the directory or no such file
     * exists.
     */
    private File isModuleChange(String pageId) {
        String path = GdFilePath.getRunPath();
        path = String.format("%s/files/pages", path);
        File file = this.resolveInDir(path, String.format("%s.json", pageId));
        if (null == file || !file.exists()) {
            return null;
        }
        return file;
    }

    /**
     * Compares canonical paths; the appended separator also rejects the directory itself and
     * siblings such as "pages2". For example, "../x.json" resolves to files/x.json, which is
     * outside files/pages, so null is returned. A canonicalization IOException also yields null.
     */
    private File resolveInDir(String dirPath, String fileName) {
        File dir = new File(dirPath);
        File file = new File(dir, fileName);
        try {
            String base = dir.getCanonicalPath();
            if (!file.getCanonicalPath().startsWith(base + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @Around("execution(* com.lorrilio.faas.core.apps.modules.service.impl.ModulePageServiceImpl.getGdFaasBeanFromCache(..))")
    public Object getGdFaasBeanFromCache(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        String pageId = (String) args[0];
        
        // A "PG-" id with no override file runs the original method unchanged. A non-"PG-" key
        // runs it first to learn the page id, and returns its result when there is no file.
        if(pageId.startsWith("PG-")){
            File file = this.isModuleChange(pageId);
            if (null == file) {
                return joinPoint.proceed();
            }
        }else{
            Object result = joinPoint.proceed();
            if (null == result) {
                return result;
            }
            pageId = (String) BeanUtil.getFieldValueSafe(result, "pageId");
            File file = this.isModuleChange(pageId);
            if (null == file) {
                return result;
            }
        }

        // With an override file, the original result is not used: the bean is rebuilt from the
        // page module fetched through the service, and that module already carries the file's xml.
        GdModulePage pageBean = modulePageService.getPageModuleFromCache(pageId);
        return modulePageService.convertPageObject(pageBean);
    }

    @Around("execution(* com.lorrilio.faas.core.apps.procedure.service.impl.ProcedureServiceImpl.getProcedureInfoFromCache(..))")
    public Object getProcedureInfoFromCache(ProceedingJoinPoint joinPoint) throws Throwable {
        Object result = joinPoint.proceed();
        if (null == result) {
            return result;
        }
        // Each function is checked on its own; functions without a file keep their cached script.
        GdProcedure procedure = (GdProcedure) result;

        if (null == procedure.getFuns()) {
            return result;
        }
        for (GdProcedureScript funScript : procedure.getFuns()) {
            String procedureId = funScript.getProcedureId();
            String funId = funScript.getFunId();

            File file = this.isProcChange(procedureId, funId);
            if (null == file) {
                continue;
            }
            byte[] bytes = FileUtil.readFile(file);
            String script = new String(bytes, StandardCharsets.UTF_8);
            funScript.setFunScript(script);
        }
        return result;
    }


    private File isProcChange(String procedureId, String funId) {
        String path = GdFilePath.getRunPath();
        path = String.format("%s/files/proc", path);
        File file = this.resolveInDir(path, String.format("%s@%s.script", procedureId, funId));
        if (null == file || !file.exists()) {
            return null;
        }
        return file;
    }


    @Around("execution(* com.lorrilio.faas.core.apps.uicomp.service.impl.BaseUiCompServiceImpl.getUiCompFromCache(..))")
    public Object getUiCompFromCache(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        String uiCompId = (String) args[0];
        // The file is checked before proceeding. With a file present, the original method never
        // runs and the JSON is parsed as a UiSelect.
        File file = this.isSelectChange(uiCompId);
        if (null == file) {
            return joinPoint.proceed();
        }

        byte[] bytes = FileUtil.readFile(file);
        String json = new String(bytes, StandardCharsets.UTF_8);

        return StringUtil.fromJson(json, UiSelect.class);
    }

    @Around("execution(* com.lorrilio.faas.core.apps.uicomp.service.impl.BaseUiCompServiceImpl.getModuleCompFromCache(..))")
    public Object getModuleCompFromCache(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        String uiCompId = (String) args[0];

        // Unlike getUiCompFromCache, the original method runs first here. The same files/select
        // file is then set as the xml text rather than parsed as JSON.
        Object result = joinPoint.proceed();
        if (null == result) {
            return result;
        }

        File file = this.isSelectChange(uiCompId);
        if (null == file) {
            return result;
        }
        byte[] bytes = FileUtil.readFile(file);
        String xml = new String(bytes, StandardCharsets.UTF_8);
        GdModuleComps comps = (GdModuleComps)result;
        comps.setXml(xml);

        return result;
    }

    /**
     * Returns files/select/<uiCompId>.script when it resolves inside that directory and exists,
     * otherwise null.
     */
    private File isSelectChange(String uiCompId) {
        String path = GdFilePath.getRunPath();
        path = String.format("%s/files/select", path);
        File file = this.resolveInDir(path, String.format("%s.script", uiCompId));
        if (null == file || !file.exists()) {
            return null;
        }
        return file;
    }


}
