/*
 * Handlers read the current request through getRequest and can bind it to a form with getForm.
 * They collect reply data with setBean and finish with mobileAjaxReturn, okAjaxResult or
 * errAjaxResult, all of which go through ajaxResult. ajaxResult serializes a BaseResult with nulls
 * kept, wraps it in a call when an accepted callback parameter is present, and tells Spring which
 * media type to write. A BaseException thrown from a handler becomes an error reply through
 * baseExceptionResult.
 */
package com.lorrilio.framework.boot.webs.action;

import com.google.gson.GsonBuilder;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.webs.stackdata.HttpStackManager;
import com.lorrilio.framework.boot.webs.utils.bean.BaseResult;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

/**
 * @Description: Action基类
 * 子类是 Spring 单例控制器，返回的字符串即响应正文（类上的 @ResponseBody 对子类生效）。
 * 应答统一为 BaseResult 的 JSON {code, message, data}：code 0 成功，非 0 失败；
 * 请求带 jsoncallback 或 callback 参数时包成 callback(json)。
 * setBean 放入的数据存于当前请求的属性中，不放在单例的字段里。
 */
@ResponseBody
public class BaseMobileAction {

    /**
     * Prefixed with the class name so the attribute does not collide with other request
     * attributes.
     */
    private static final String BEANS_KEY = BaseMobileAction.class.getName() + ".beans";

    /**
     * getClass() names the logger after the concrete subclass.
     */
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
        // Declared as Object although it holds a String or null; callers cast it.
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
            // When isArray is false, an empty value array becomes null. The HashMap does not keep
            // parameter order.
            map.put(e.getKey(), isArray ? values : (values.length == 0 ? null : values[0]));
        }
        return map;
    }

    /**
     * 按字段名把请求参数绑定到新建的表单对象上，类型不符的参数忽略
     */
    public <T> T getForm(Class<T> cls) {
        T form = BeanUtils.instantiateClass(cls);
        ServletRequestDataBinder binder = new ServletRequestDataBinder(form);
        // Binds straight to fields, so forms need no setters. Type mismatches are recorded in the
        // binder's result rather than thrown, which leaves those fields at their defaults.
        binder.initDirectFieldAccess();
        binder.bind(getRequest());
        return form;
    }

    /**
     * 放入应答数据，由 mobileAjaxReturn 作为 data 返回
     */
    public void setBean(String name, Object value) {
        @SuppressWarnings("unchecked")
        Map<String, Object> beans = (Map<String, Object>) getRequest().getAttribute(BEANS_KEY);
        // Created lazily on the first call. The LinkedHashMap keeps insertion order in the JSON,
        // and a repeated name overwrites the earlier value.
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
        // Without any setBean call, data is an empty object {} rather than null.
        return ajaxResult(0, null, null == beans ? new LinkedHashMap<>() : beans);
    }

    /**
     * 成功应答，data 为 data
     */
    public String okAjaxResult(String data) {
        // data is serialized as a JSON string, so okAjaxResult("{\"a\":1}") yields
        // "data":"{\"a\":1}", not a nested object.
        return ajaxResult(0, null, data);
    }

    /**
     * 失败应答
     */
    public String errAjaxResult(String message) {
        return ajaxResult(1, message, null);
    }

    /**
     * Action 中未捕获的业务异常，以失败应答返回其消息
     */
    @ExceptionHandler(BaseException.class)
    public String baseExceptionResult(BaseException e) {
        // Because it is declared in the base class, this handler covers BaseException and its
        // subclasses thrown from any subclass handler method.
        return errAjaxResult(e.getMessage());
    }

    /**
     * 重定向；响应已发出，返回 null（无正文）
     */
    public String redirect(String url) {
        try {
            getResponse().sendRedirect(url);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        // An IOException from sendRedirect is only logged; null is still returned.
        return null;
    }

    /**
     * BaseResult 转 JSON
     *
     * @param serializeNulls true 时保留值为 null 的字段
     */
    public String toJsonString(BaseResult result, boolean serializeNulls) {
        // A new Gson is built on each call; dates are written with this pattern in the default
        // time zone.
        GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
        if (serializeNulls) {
            builder.serializeNulls();
        }
        return builder.create().toJson(result);
    }

    private String ajaxResult(int code, String message, Object data) {
        BaseResult result = new BaseResult();
        result.setCode(code);
        result.setMessage(message);
        result.setData(data);
        // Nulls are kept, so a success reply contains "message":null.
        String msg = toJsonString(result, true);
        String callback = (String) getParameter("jsoncallback");
        // jsoncallback wins when it is present and accepted; otherwise callback is tried. With
        // ?callback=cb the reply is cb({...}) sent as application/javascript.
        if (!isSafeCallback(callback)) {
            callback = (String) getParameter("callback");
        }
        boolean wrap = isSafeCallback(callback);
        // 指定正文类型，效果同 @RequestMapping(produces = ...)
        MediaType type = MediaType.valueOf(wrap ? "application/javascript;charset=UTF-8" : "application/json;charset=UTF-8");
        // Setting this attribute limits Spring's content negotiation to the chosen type when it
        // writes the returned String.
        getRequest().setAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE, Collections.singleton(type));
        return wrap ? callback + "(" + msg + ")" : msg;
    }

    // 回调名只接受 JavaScript 标识符（可带点），与 DebugAction 相同
    private static boolean isSafeCallback(String callback) {
        // Accepts a letter, "_" or "$" as the first character, then word characters, "$" and dots:
        // "jQuery1.cb" passes, while "a(b)" and null do not.
        return null != callback && callback.matches("[A-Za-z_$][\\w$.]*");
    }

}
