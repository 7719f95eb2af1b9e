/*
 * Serves the debugger home endpoints. They report the authorization state and version constants,
 * check and store an authorization code, and redirect the browser to the configured debug service.
 * Each handler fills response beans with setBean and ends with mobileAjaxReturn, errAjaxResult or
 * redirect from the base action. saveAuthCode reads the expiry date back from OrgResult after
 * saving, so the code must be stored before the date is formatted.
 */
package com.zalvario.debugger.apps.apps.index.home.action;

import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.tools.Format;
import com.lorrilio.framework.boot.utils.utils.tools.NetWorkTools;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.zalvario.debugger.apps.apps.debugger.util.OrgResult;
import com.zalvario.debugger.apps.common.config.SystemConfig;
import com.zalvario.debugger.apps.common.config.bean.items.SystemInfo;
import com.zalvario.debugger.apps.common.utils.GdCoreVar;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/debugger/home/*")
public class HomeAction extends BaseMobileAction {


    /**
     * 获取系统信息
     */
    @RequestMapping(value = "getSystemInfo.htm")
    public String getSystemInfo() {
        // authValid and authEndate are added only when an authorization date exists; with none,
        // the response carries just the two version values.
        Date d = OrgResult.getAuthDate();
        if (null != d) {
            setBean("authValid", OrgResult.isValid());
            setBean("authEndate", Format.format("yyyy-MM-dd", d));
        }

        setBean("mainVersion", GdCoreVar.MAIN_VERSION);
        setBean("dateVersion", GdCoreVar.DATE_VERSION);
        return mobileAjaxReturn();
    }

    /**
     * 保存授权码
     */
    @RequestMapping(value = "saveAuthCode.htm")
    public String saveAuthCode() {
        String code = (String) getParameter("code");
        try {
            // The code is checked before it is saved, so a code that fails the check never
            // replaces the stored one.
            if (!OrgResult.valid(code)) {
                return errAjaxResult("授权码无效或已过期");
            }
            OrgResult.save(code);
            Date d = OrgResult.getAuthDate();
            setBean("endate", Format.format("yyyy-MM-dd", d));
            return mobileAjaxReturn();
        } catch (BaseException e) {
            return errAjaxResult(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return errAjaxResult(e.getMessage());
        }
    }

    /**
     * 调试面板
     */
    @RequestMapping(value = "view.htm")
    public String view() {
        SystemInfo system= SystemConfig.getInstance().getDebugSystem();
        if(null==system)
            return errAjaxResult("没有可用调试服务");

        List<String> ips= NetWorkTools.getLocalIPv4();
        if(StringUtil.isCollNull(ips))
            return errAjaxResult("获取调试服务内网IP失败");

        // Only the first local IPv4 address is used, so on a host with several interfaces the
        // order of the returned list decides the target.
        String serverIp=ips.get(0);
        String port="";
        if(StringUtil.isNotNull(system.getServletPath())){
            port=system.getPort()+system.getServletPath();
        }else{
            port=system.getPort()+"";
        }

        serverIp=String.format("http://%s:%s",serverIp,port);
        return redirect(serverIp);
    }

}
