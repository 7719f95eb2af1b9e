/*
 * Handles debugger login and one-time setup. init stores the first access password. getIsInit
 * tells the client whether setup is done and whether its cookie carries a login session. doLogin
 * passes the password to SystemConfig.load and then writes the login cookie.
 */
package com.zalvario.debugger.apps.apps.index.login.action;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.interceptor.DgCookieTools;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/debugger/login/*")
public class LoginAction extends BaseMobileAction {

    /**
     * 登录
     */
    @RequestMapping(value = "doLogin.htm")
    public String doLogin() {
        String pass = (String) getParameter("pass");
        if (StringUtil.isNull(pass)) {
            return errAjaxResult("请填写访问密码");
        }

        try {
            // The cookie is written only if load returns without throwing; any exception's message
            // becomes the error reply.
            SystemConfig.getInstance().load(pass);

            DgCookieTools.writeCookie(getResponse());
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 是否初始化
     */
    @RequestMapping(value = "getIsInit.htm")
    public String getIsInit() {
        boolean b = SystemConfig.getInstance().isInit();
        setBean("isInit", b);

        // isLogin is reported only once the system is initialized; before that the client receives
        // isInit false alone.
        if (b) {
            Map<String, Object> session = DgCookieTools.getLoginSession(getRequest());
            setBean("isLogin",null != session);
        }

        return mobileAjaxReturn();
    }

    /**
     * 初始化
     */
    @RequestMapping(value = "init.htm")
    public String init() {
        String pass=(String) getParameter("pass");

        // The initialized check runs before the password check, so a second init is refused even
        // when no password is sent.
        if(SystemConfig.getInstance().isInit()){
            return errAjaxResult("当前系统已初始化，不可再次初始化");
        }

        if(StringUtil.isNull(pass)){
            return errAjaxResult("请填写访问密码");
        }

        SystemConfig.getInstance().init(pass);

        return mobileAjaxReturn();
    }


}
