package com.lorrilio.faas.run.debugger;

import com.lorrilio.faas.basic.api.user.bean.User;
import com.lorrilio.faas.core.common.cache.comps.DevUserSessionTools;
import com.lorrilio.faas.run.upgrade.base.BaseUpgradeAction;
import com.lorrilio.faas.script.comps.debug.GdScriptDebugger;
import com.lorrilio.framework.boot.utils.utils.StringUtil;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 平台 2.x 替身（stand-in）：代替平台的调试命令接口；命令由调试器推送给调试控制台
 */
@Controller
@RequestMapping("/gdpaas/debugger/*")
public class DebuggerCommandAction extends BaseUpgradeAction {

    private final GdScriptDebugger gdScriptDebugger;
    private final DevUserSessionTools devUserSessionTools;

    public DebuggerCommandAction(GdScriptDebugger gdScriptDebugger, DevUserSessionTools devUserSessionTools) {
        this.gdScriptDebugger = gdScriptDebugger;
        this.devUserSessionTools = devUserSessionTools;
    }

    @RequestMapping("command.htm")
    public String command() {
        if (!checkIsCanAccess()) {
            return null;
        }
        if (StringUtil.isNull((String) getParameter("command"))) {
            return errAjaxResult("请传值调试命令");
        }
        // 带开发用户 Cookie 时只推给该用户，否则推给所有调试页面
        User user = devUserSessionTools.getUser(getRequest());
        try {
            int count = null == user ? gdScriptDebugger.command(null, null, getParameterMap(false))
                    : gdScriptDebugger.command(user.getUserId(), user.getWsTokenId(), getParameterMap(false));
            setBean("count", count);
            return mobileAjaxReturn();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

}
