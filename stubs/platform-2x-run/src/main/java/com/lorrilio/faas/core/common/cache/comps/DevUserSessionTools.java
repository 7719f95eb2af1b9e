package com.lorrilio.faas.core.common.cache.comps;

import com.lorrilio.faas.basic.api.user.bean.User;
import com.lorrilio.faas.core.common.cache.comps.base.BaseDevUserSessionTools;
import com.lorrilio.framework.boot.utils.utils.CookieTools;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * 平台 2.x 替身（stand-in）：代替平台的开发用户会话缓存（jakarta）
 */
@Component
public class DevUserSessionTools extends BaseDevUserSessionTools {

    /**
     * 按请求的 Cookie GdFaasDev 取开发用户，没有时返回 null
     */
    public User getUser(HttpServletRequest request) {
        return getUser(CookieTools.getCookie(request, COOKIE_NAME));
    }

}
