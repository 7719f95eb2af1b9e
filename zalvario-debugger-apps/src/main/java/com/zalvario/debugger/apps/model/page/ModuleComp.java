/*
 * Plain mutable record for one component: ids, name, type, data source, update time, flags and an
 * XML body. Each field is read and written through a getter and a setter that do no checks.
 */
package com.zalvario.debugger.apps.model.page;

import java.util.Date;

public class ModuleComp {

	private String compId;
	private String compAliasId;
	private String compName;
	private Integer compType;
	private String dataSourceId;
	private Date updateTime;
	/**
	 * These Integer flags stay null until they are set, so callers must handle null.
	 */
	private Integer accessTag;
	private Integer urlType;
	private Integer isProduct;
	private String xml;
	/**
	 * Unlike the Integer flags, this is a primitive int, so it starts at 0 and can never be null.
	 */
	private int isChange;
	public String getCompId() {
		return compId;
	}
	public void setCompId(String compId) {
		this.compId = compId;
	}
	public String getCompAliasId() {
		return compAliasId;
	}
	public void setCompAliasId(String compAliasId) {
		this.compAliasId = compAliasId;
	}
	public String getCompName() {
		return compName;
	}
	public void setCompName(String compName) {
		this.compName = compName;
	}
	public Integer getCompType() {
		return compType;
	}
	public void setCompType(Integer compType) {
		this.compType = compType;
	}
	public String getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	/**
	 * Returns the stored Date object itself, so changing it also changes this bean.
	 */
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public Integer getAccessTag() {
		return accessTag;
	}
	public void setAccessTag(Integer accessTag) {
		this.accessTag = accessTag;
	}
	public Integer getUrlType() {
		return urlType;
	}
	public void setUrlType(Integer urlType) {
		this.urlType = urlType;
	}
	public Integer getIsProduct() {
		return isProduct;
	}
	public void setIsProduct(Integer isProduct) {
		this.isProduct = isProduct;
	}
	public String getXml() {
		return xml;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
	public int getIsChange() {
		return isChange;
	}
	public void setIsChange(int isChange) {
		this.isChange = isChange;
	}
	
}
