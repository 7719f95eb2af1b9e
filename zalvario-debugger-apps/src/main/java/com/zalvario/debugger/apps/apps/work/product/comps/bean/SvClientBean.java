/*
 * Mutable holder for an Integer port and a tranMac string, with plain getters and setters and no
 * validation.
 */
package com.zalvario.debugger.apps.apps.work.product.comps.bean;

public class SvClientBean {

    private Integer port; //端口
    private String tranMac;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getTranMac() {
        return tranMac;
    }

    public void setTranMac(String tranMac) {
        this.tranMac = tranMac;
    }
}
