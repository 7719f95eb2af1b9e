package com.lorrilio.framework.boot.webs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.lorrilio.framework.boot.forms.user.BaseUserForm;
import com.lorrilio.framework.boot.webs.action.BaseMobileAction;
import com.lorrilio.framework.boot.webs.mvc.interceptor.BaseInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 拦截器的命名空间/方法名推导与拒绝应答，Action 应答的 JSON 与回调包装
 */
public class BaseMobileActionTest {

    @Controller
    @RequestMapping(value = "/debugger/login/*")
    public static class TestAction extends BaseMobileAction {

        @RequestMapping(value = "doLogin.htm")
        public String doLogin() {
            if (null != getParameter("pass")) {
                setBean("pass", getParameter("pass"));
            }
            return mobileAjaxReturn();
        }
    }

    static class TestInterceptor extends BaseInterceptor {

        boolean canAccess;
        String namespace;
        String method;

        @Override
        protected BaseUserForm getLoginUser(HttpServletRequest req, HttpServletResponse res, Object action) {
            return null;
        }

        @Override
        protected boolean isCanAccess(HttpServletRequest request, HttpServletResponse response, String namespace, String method, BaseUserForm baseSessionForm, Object action) {
            this.namespace = namespace;
            this.method = method;
            return canAccess;
        }
    }

    private final TestInterceptor interceptor = new TestInterceptor();

    private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new TestAction()).addInterceptors(interceptor).build();

    @Test
    public void refusedRequestGetsNotLoggedInError() throws Exception {
        mvc.perform(get("/ctx/debugger/login/doLogin.htm").contextPath("/ctx").param("pass", "x"))
            .andExpect(content().contentTypeCompatibleWith("application/json"))
            .andExpect(content().json("{\"code\":1,\"message\":\"未登录或登录已失效\",\"data\":null}", true));
        assertEquals("/debugger/login", interceptor.namespace);
        assertEquals("doLogin", interceptor.method);
    }

    @Test
    public void replyIsJsonWrappedBySafeCallback() throws Exception {
        interceptor.canAccess = true;
        mvc.perform(get("/debugger/login/doLogin.htm").param("pass", "x"))
            .andExpect(content().contentTypeCompatibleWith("application/json"))
            .andExpect(content().json("{\"code\":0,\"message\":null,\"data\":{\"pass\":\"x\"}}", true));
        // 单例 Action 上一次请求的 setBean 数据不会带到下一次请求
        mvc.perform(get("/debugger/login/doLogin.htm").param("jsoncallback", "alert(1)").param("callback", "cb.done"))
            .andExpect(content().string("cb.done({\"code\":0,\"message\":null,\"data\":{}})"));
    }

}
