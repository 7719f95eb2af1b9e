package com.zalvario.plugins.debugger.util;

import com.lorrilio.faas.basic.api.user.bean.User;

public class DebuggerTools {


    public static User createUser() {

        User user = new User();

        String userId = "0000";
        user.setUserId(userId);
        user.setUserName("debugger");
        user.setTokenId("debugger");
        user.setWsTokenId(userId + "@" + "debugger");

        return user;
    }

}
