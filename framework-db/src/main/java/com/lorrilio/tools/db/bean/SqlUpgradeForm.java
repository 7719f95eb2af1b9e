/*
 * One conditional upgrade step as consumed by SqlUpgrader: countSql is run, its count is compared
 * with countNum using the operator code countOpt, and upgradeSql runs only when that comparison
 * holds.
 */
package com.lorrilio.tools.db.bean;

import java.io.Serializable;

public class SqlUpgradeForm implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dataSourceId;


	/**
	 * Passed through SQLToolsAdapter for the current dialect before SqlUpgrader counts with it,
	 * and required whenever upgradeSql is present.
	 */
	private String countSql;

	/**
	 * Operator code read by SqlUpgrader.isCanRun: 1 through 6 select a comparison, and any other
	 * value raises an error.
	 */
	private Integer countOpt;

	private Integer countNum;

	private Integer isProduct;

	/** 分组ID **/
	private String unionId;

	/** 版本号 **/
	private String version;

	public String getDataSourceId() {
		return dataSourceId;
	}

	public String getCountSql() {
		return countSql;
	}

	public Integer getCountOpt() {
		return countOpt;
	}

	public Integer getCountNum() {
		return countNum;
	}

	public Integer getIsProduct() {
		return isProduct;
	}

	public String getUnionId() {
		return unionId;
	}

	public String getVersion() {
		return version;
	}

	public String getUpgradeSql() {
		return upgradeSql;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}

	public void setCountOpt(Integer countOpt) {
		this.countOpt = countOpt;
	}

	public void setCountNum(Integer countNum) {
		this.countNum = countNum;
	}

	public void setIsProduct(Integer isProduct) {
		this.isProduct = isProduct;
	}

	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setUpgradeSql(String upgradeSql) {
		this.upgradeSql = upgradeSql;
	}

	/**
	 * May hold several statements, which SqlFile.parseSql splits; when it is empty the whole step
	 * is skipped before countSql, countNum or countOpt are checked.
	 */
	private String upgradeSql;

}
