/*
 * Holds the Nacos connection settings as four strings: the server address field, the namespace,
 * the user and the password. Each is stored and returned exactly as given. Nothing here parses
 * nacosIps or checks that the fields are consistent with each other.
 */
package com.zalvario.debugger.apps.common.config.bean.items;

import java.io.Serializable;

/**
 * nacos服务信息
 *
 */
public class NacosInfo implements Serializable {
    /**
     * nacos服务地址
     */
    private String nacosIps;
    /**
     * These three fields have no defaults and stay null until set.
     */
    private String nacosNamespace;
    private String nacosUser;
    private String nacosPass;

    public String getNacosIps() {
        return nacosIps;
    }

    public void setNacosIps(String nacosIps) {
        this.nacosIps = nacosIps;
    }

    public String getNacosNamespace() {
        return nacosNamespace;
    }

    public void setNacosNamespace(String nacosNamespace) {
        this.nacosNamespace = nacosNamespace;
    }

    public String getNacosUser() {
        return nacosUser;
    }

    public void setNacosUser(String nacosUser) {
        this.nacosUser = nacosUser;
    }

    public String getNacosPass() {
        return nacosPass;
    }

    public void setNacosPass(String nacosPass) {
        this.nacosPass = nacosPass;
    }
}
