/*
 * Builds the debugger user with a fixed id and name. The token is generated once when the class
 * loads and is shared by every user built.
 */
package com.zalvario.plugins.debugger.util;

import com.lorrilio.faas.basic.api.user.bean.User;

import java.util.UUID;

public class DebuggerTools {

    // 调试用户的会话令牌：每次启动随机生成，不可猜测；同一进程内不变，断点等会话数据仍归同一会话
    private static final String TOKEN_ID = UUID.randomUUID().toString();

    public static User createUser() {

        User user = new User();

        String userId = "0000";
        user.setUserId(userId);
        user.setUserName("debugger");
        user.setTokenId(TOKEN_ID);
        // This joins id and token as 0000@TOKEN_ID, matching the filter's cookie value.
        user.setWsTokenId(userId + "@" + TOKEN_ID);

        return user;
    }

}
