/*
 * Describes one system inside a data source: its ids, names, the flags that classify it, its
 * display order, its versions, its install path, port and servlet prefix, plus a run status and
 * run records that change at runtime. The flags and numbers are boxed Integer values that can be
 * null. runStatus is a primitive int that defaults to 0, and runs starts as an empty list. The
 * class only stores these values; it does not link them to one another.
 */
package com.zalvario.debugger.apps.common.config.bean.items;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统信息对象
 *
 */
public class SystemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 系统ID
     */
    private String systemId;
    /**
     * 系统名称
     */
    private String systemName;
    /**
     * 是否基础运营系统
     */
    private Integer isBasicSystem;
    /**
     * 所属数据源ID
     */
    private String dataSourceId;
    /**
     * 是否管理系统
     */
    private Integer isManager;
    /**
     * 主系统ID
     */
    private String masterSystemId;
    /**
     * 展示名称
     */
    private String disName;
    /**
     * 系统在列表上面的排列顺序
     */
    private Integer showOrder;
    /**
     * 是否可调试启动
     */
    private Integer isDebug;
    /**
     * 系统运行状态
     */
    private int runStatus;
    /**
     * 系统运行信息
     */
    private List<SystemRunInfo> runs = new ArrayList<>();
    /**
     * 主版本
     */
    private String mainVersion;
    /**
     * 日期版本
     */
    private String dateVersion;
    /**
     * 系统安装目录
     */
    private String installPath;
    /**
     * 系统运行端口
     */
    private Integer port;
    /**
     * 系统的servlet前缀
     */
    private String servletPath;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    /**
     * The flag is returned as Integer; null means it was never set, and the class gives no meaning
     * to specific values.
     */
    public Integer getIsBasicSystem() {
        return isBasicSystem;
    }

    public void setIsBasicSystem(Integer isBasicSystem) {
        this.isBasicSystem = isBasicSystem;
    }

    /**
     * This is expected to equal the dataSourceId of the DataSourceInfo whose systems list holds
     * this object, but neither class checks or keeps that in sync.
     */
    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Integer getIsManager() {
        return isManager;
    }

    public void setIsManager(Integer isManager) {
        this.isManager = isManager;
    }

    /**
     * This holds another system's id as a bare string; nothing resolves it or checks that it
     * exists.
     */
    public String getMasterSystemId() {
        return masterSystemId;
    }

    public void setMasterSystemId(String masterSystemId) {
        this.masterSystemId = masterSystemId;
    }

    public String getDisName() {
        return disName;
    }

    public void setDisName(String disName) {
        this.disName = disName;
    }

    /**
     * An unset order is null, so code that sorts by this value must handle null before unboxing
     * it.
     */
    public Integer getShowOrder() {
        return showOrder;
    }

    public void setShowOrder(Integer showOrder) {
        this.showOrder = showOrder;
    }

    /**
     * The live list is returned, not a copy, so adding to it changes this object. It is non-null
     * unless setRuns(null) was called.
     */
    public List<SystemRunInfo> getRuns() {
        return runs;
    }

    /**
     * The whole list is replaced by reference. Passing null removes the empty-list default, and
     * getRuns then returns null.
     */
    public void setRuns(List<SystemRunInfo> runs) {
        this.runs = runs;
    }

    /**
     * This is a primitive int, so a status that was never set reads as 0 and looks the same as an
     * explicit 0.
     */
    public int getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(int runStatus) {
        this.runStatus = runStatus;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getDateVersion() {
        return dateVersion;
    }

    public void setDateVersion(String dateVersion) {
        this.dateVersion = dateVersion;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    /**
     * An unset port is null, not 0.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Like the other flags, this is an Integer whose values are not defined here and which is null
     * until set.
     */
    public Integer getIsDebug() {
        return isDebug;
    }

    public void setIsDebug(Integer isDebug) {
        this.isDebug = isDebug;
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }
}
