/*
 * A versioned batch of upgrade steps: SqlUpgrader runs the steps in sqls in list order inside one
 * transaction, then records version against unionId. The version must parse as a long.
 */
package com.lorrilio.tools.db.bean;

import java.io.Serializable;
import java.util.List;

public class SqlUpgradeGroupForm implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 分组ID **/
	private String unionId;


	/** 版本号 **/
	private String version;
	
	private List<SqlUpgradeForm> sqls;
	
	public String getUnionId() {
		return unionId;
	}
	public String getVersion() {
		return version;
	}
	
	public List<SqlUpgradeForm> getSqls() {
		return sqls;
	}
	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setSqls(List<SqlUpgradeForm> sqls) {
		this.sqls = sqls;
	}


}
