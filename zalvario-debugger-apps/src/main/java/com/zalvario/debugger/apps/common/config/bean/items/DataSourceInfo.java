/*
 * Describes one data source: the id and name it is found by, its DbConfig connection settings, and
 * the systems that belong to it. ProjectBean.getDataSource finds an entry by comparing
 * dataSourceId.
 */
package com.zalvario.debugger.apps.common.config.bean.items;

import com.lorrilio.tools.db.bean.DbConfig;

import java.io.Serializable;
import java.util.List;

/**
 * 数据源信息对象
 *
 */
public class DataSourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * This is the key that ProjectBean.getDataSource compares against, so it should be unique
     * within a project's list.
     */
    private String dataSourceId;
    private String dataSourceName;
    private DbConfig dbInfo;
    /**
     * Has no initial value, so it stays null until setSystems is called, unlike SystemInfo.runs.
     */
    private List<SystemInfo> systems;

    public List<SystemInfo> getSystems() {
        return systems;
    }

    public void setSystems(List<SystemInfo> systems) {
        this.systems = systems;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public DbConfig getDbInfo() {
        return dbInfo;
    }

    public void setDbInfo(DbConfig dbInfo) {
        this.dbInfo = dbInfo;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }
}
