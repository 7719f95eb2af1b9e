package com.lorrilio.faas.run.upgrade.base;

import com.lorrilio.framework.boot.core.runtime.RunTime;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;

import javax.servlet.http.HttpServletResponse;

/**
 * 平台 1.x 替身（stand-in）：代替平台升级与调试接口的 Action 基类（javax）
 */
public class BaseUpgradeAction extends BaseMobileAction {

    /**
     * 这些接口只在调试模式（已配置 golden.debug.systemId）下开放；拒绝时回 403，不写内容
     */
    protected boolean checkIsCanAccess() {
        if (StringUtil.isNotNull(RunTime.getSystemId())) {
            return true;
        }
        getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

}
