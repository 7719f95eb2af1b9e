/*
 * Holds the settings for one environment: a name, two database configs, Redis, file service and
 * Nacos connection details, a list of data sources, a password and two JDK directory paths. Every
 * getter and setter returns or stores the field's reference directly. The one method with logic,
 * getDataSource, does a linear search of the data source list by id and returns null when nothing
 * matches.
 */
package com.zalvario.debugger.apps.common.config.bean;

import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.zalvario.debugger.apps.common.config.bean.items.DataSourceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.FileServiceInfo;
import com.zalvario.debugger.apps.common.config.bean.items.NacosInfo;
import com.zalvario.debugger.apps.common.config.bean.items.RedisInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 项目信息对象
 *
 */
public class ProjectBean implements Serializable {
    /**
     * 序列号
     */
    private static final long serialVersionUID = 1L;
    /**
     * 环境名称
     */
    private String envName;

    /**
     * 基准库
     */
    private DbConfig basicDb;

    /**
     * redis信息
     */
    private RedisInfo redis;

    /**
     * 文件服务信息
     */
    private FileServiceInfo fileservice;

    /**
     * nacos信息
     */
    private NacosInfo nacos;

    /**
     * 所有对接系统的数据库信息
     */
    private List<DataSourceInfo> datasources;

    /**
     * 密码
     */
    private String password;

    /**
     * servo的数据库信息
     */
    private DbConfig servoDb;

    /**
     * jdk8的目录
     */
    private String jdk8Home;

    /**
     * jdk17的目录
     */
    private String jdk17Home;

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public DbConfig getBasicDb() {
        return basicDb;
    }

    public void setBasicDb(DbConfig basicDb) {
        this.basicDb = basicDb;
    }

    public RedisInfo getRedis() {
        return redis;
    }

    public void setRedis(RedisInfo redis) {
        this.redis = redis;
    }

    public FileServiceInfo getFileservice() {
        return fileservice;
    }

    public void setFileservice(FileServiceInfo fileservice) {
        this.fileservice = fileservice;
    }

    public NacosInfo getNacos() {
        return nacos;
    }

    public void setNacos(NacosInfo nacos) {
        this.nacos = nacos;
    }

    public List<DataSourceInfo> getDatasources() {
        return datasources;
    }

    /**
     * The caller's list is stored by reference, so later changes to it are seen by getDataSource.
     */
    public void setDatasources(List<DataSourceInfo> datasources) {
        this.datasources = datasources;
    }

    /**
     * 根据数据源ID得到数据源对象
     *
     * @param dataSourceId 数据源ID
     * @return 数据源对象
     */
    public DataSourceInfo getDataSource(String dataSourceId) {
        // A list that was never set gives null, the same result as an id that is not found, so
        // callers cannot tell the two cases apart.
        if (null == datasources) {
            return null;
        }
        // The scan goes in list order and returns the first match, so duplicate ids hide later
        // entries; with [A(id "1"), B(id "1")], getDataSource("1") returns A.
        for (DataSourceInfo item : datasources) {
            if (StringUtil.equals(item.getDataSourceId(), dataSourceId)) {
                return item;
            }
        }
        // Reached when the list is empty or no entry's id equals the argument.
        return null;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public DbConfig getServoDb() {
        return servoDb;
    }

    public void setServoDb(DbConfig servoDb) {
        this.servoDb = servoDb;
    }

    public String getJdk8Home() {
        return jdk8Home;
    }

    public void setJdk8Home(String jdk8Home) {
        this.jdk8Home = jdk8Home;
    }

    public String getJdk17Home() {
        return jdk17Home;
    }

    public void setJdk17Home(String jdk17Home) {
        this.jdk17Home = jdk17Home;
    }
}
