/*
 * Serves an HTTP request that returns a script's text. After an access check it reads the scriptId
 * and isSuperScript request parameters and asks the injected DebuggerScriptService for the script.
 * The result is stored as the "script" bean of the ajax reply, and failures are turned into an
 * error reply carrying the exception message.
 */
package com.zalvario.plugins.debugger.action;

import com.lorrilio.faas.run.script.debugger.DebuggerScriptService;
import com.lorrilio.faas.run.upgrade.base.BaseUpgradeAction;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping({"/gdpaas/home/*"})
public class DebugScriptPluginAction extends BaseUpgradeAction {

    @Autowired
    private DebuggerScriptService debuggerScriptService;

    @RequestMapping({"getDebugScript.htm"})
    public String getDebugScript() {
        boolean canAccess = this.checkIsCanAccess();
        // A failed access check returns null before any parameter is read.
        if (!canAccess) {
            return null;
        }

        String scriptId = (String) this.getParameter("scriptId");
        if (StringUtil.isNull(scriptId)) {
            return this.errAjaxResult("请传值脚本编码");
        }

        String isSuperScriptParam = (String) this.getParameter("isSuperScript");
        // A missing flag defaults to "0". A non-numeric value makes parseInt throw here, outside
        // the try block below, so it does not become an error reply.
        int isSuperScript = Integer.parseInt((String) StringUtil.ifNull(isSuperScriptParam, "0"));

        try {

            String script = this.debuggerScriptService.getScript(scriptId, isSuperScript);
            this.setBean("script", script);
            return this.mobileAjaxReturn();
        } catch (BaseException e) {
            return this.errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return this.errAjaxResult(e.getMessage());
        }
    }

}
