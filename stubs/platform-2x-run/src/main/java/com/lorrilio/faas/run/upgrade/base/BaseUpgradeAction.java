package com.lorrilio.faas.run.upgrade.base;

import com.google.gson.GsonBuilder;
import com.lorrilio.framework.boot.core.runtime.RunTime;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.webs.stackdata.HttpStackManager;
import com.lorrilio.framework.boot.webs.utils.bean.BaseResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

/**
 * 平台 2.x 替身（stand-in）：代替平台升级与调试接口的 Action 基类（jakarta）。
 * 1.x 的同名类继承框架的 BaseMobileAction（javax），这里直接带上调试插件用到的那些成员，签名与之相同
 * （插件 jar 按 1.x 编译）。返回的字符串即响应正文：BaseResult 的 JSON {code, message, data}，
 * setBean 放入的数据存于当前请求的属性中。
 */
@ResponseBody
public class BaseUpgradeAction {

    private static final String BEANS_KEY = BaseUpgradeAction.class.getName() + ".beans";

    protected Logger log = LoggerFactory.getLogger(getClass());

    public HttpServletRequest getRequest() {
        return HttpStackManager.getRequest();
    }

    public HttpServletResponse getResponse() {
        return HttpStackManager.getResponse();
    }

    /**
     * 请求参数（String）
     */
    public Object getParameter(String name) {
        return getRequest().getParameter(name);
    }

    /**
     * 全部请求参数
     *
     * @param isArray true 时值为全部取值 String[]，false 时值为第一个取值 String
     */
    public Map<String, Object> getParameterMap(boolean isArray) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, String[]> e : getRequest().getParameterMap().entrySet()) {
            String[] values = e.getValue();
            map.put(e.getKey(), isArray ? values : (values.length == 0 ? null : values[0]));
        }
        return map;
    }

    /**
     * 放入应答数据，由 mobileAjaxReturn 作为 data 返回
     */
    public void setBean(String name, Object value) {
        @SuppressWarnings("unchecked")
        Map<String, Object> beans = (Map<String, Object>) getRequest().getAttribute(BEANS_KEY);
        if (null == beans) {
            beans = new LinkedHashMap<>();
            getRequest().setAttribute(BEANS_KEY, beans);
        }
        beans.put(name, value);
    }

    /**
     * 成功应答，data 为 setBean 放入的数据
     */
    public String mobileAjaxReturn() {
        Object beans = getRequest().getAttribute(BEANS_KEY);
        return ajaxResult(0, null, null == beans ? new LinkedHashMap<>() : beans);
    }

    /**
     * 失败应答
     */
    public String errAjaxResult(String message) {
        return ajaxResult(1, message, null);
    }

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

    private String ajaxResult(int code, String message, Object data) {
        BaseResult result = new BaseResult();
        result.setCode(code);
        result.setMessage(message);
        result.setData(data);
        // 指定正文类型，效果同 @RequestMapping(produces = ...)
        getRequest().setAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE,
                Collections.singleton(MediaType.valueOf("application/json;charset=UTF-8")));
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").serializeNulls().create().toJson(result);
    }

}
