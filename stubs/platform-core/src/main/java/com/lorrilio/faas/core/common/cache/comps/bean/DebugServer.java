package com.lorrilio.faas.core.common.cache.comps.bean;

/**
 * 平台替身（stand-in）：代替平台的微服务调试地址
 */
public class DebugServer {

    private String systemId;

    /** 使用该地址的开发者 IP，* 表示所有人 */
    private String clientIp;

    /** 微服务根地址，如 http://127.0.0.1:8081 */
    private String url;

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
