package com.lorrilio.faas.basic.api.user.bean;

/**
 * 平台替身（stand-in）：代替平台的登录用户，只含调试插件用到的属性
 */
public class User {

    private String userId;

    private String userName;

    private String tokenId;

    /** 推送通道的会话标识 */
    private String wsTokenId;

    /** 登录来源：10 为调试开发用户 */
    private int loginFrom;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getWsTokenId() {
        return wsTokenId;
    }

    public void setWsTokenId(String wsTokenId) {
        this.wsTokenId = wsTokenId;
    }

    public void setLoginFrom(int loginFrom) {
        this.loginFrom = loginFrom;
    }

}
