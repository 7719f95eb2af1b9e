/*
 * Describes one running node of a system: system id, node IP and port, run directory, two version
 * strings and the servlet context path. It is a Serializable bean with plain accessors; it neither
 * checks nor derives any value.
 */
package com.zalvario.debugger.apps.common.config.bean.items;

import java.io.Serializable;

/**
 * 系统运行信息（GD_SYSTEM_MONITOR的一条记录），随SystemInfo保存在配置文件中
 */
public class SystemRunInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps instances serialized earlier readable after compatible edits
     * to the class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 系统ID
     */
    private String systemId;
    /**
     * 运行节点IP
     */
    private String ip;
    /**
     * 运行节点端口
     */
    private Integer port;
    /**
     * 运行目录
     */
    private String path;
    /**
     * 核心包版本号
     */
    private String gsMainVersion;
    /**
     * 编译版本号
     */
    private String gsDateVersion;
    /**
     * 服务上下文路径
     */
    private String servletPath;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * port is a boxed Integer, so a record whose port was never set gives null here, not 0.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getGsMainVersion() {
        return gsMainVersion;
    }

    public void setGsMainVersion(String gsMainVersion) {
        this.gsMainVersion = gsMainVersion;
    }

    public String getGsDateVersion() {
        return gsDateVersion;
    }

    public void setGsDateVersion(String gsDateVersion) {
        this.gsDateVersion = gsDateVersion;
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }
}
