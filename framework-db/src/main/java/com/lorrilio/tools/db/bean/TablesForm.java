/*
 * Describes one table or view as a bean: its ID and display name plus its field and index lists.
 */
package com.lorrilio.tools.db.bean;

import java.util.List;

/**
 * 数据表：表ID、表名、字段与索引；isView为1时是视图。
 */
public class TablesForm {

	/** 数据表ID **/
	private String tableId;

	/** 数据表名称（作表注释） **/
	private String tableName;

	/**
	 * The getter returns this list itself, so a caller's changes to it affect this object.
	 */
	private List<TablesFieldForm> fields;

	/**
	 * Null until set; nothing here fills in an empty list.
	 */
	private List<TablesIndexForm> indexs;

	/** 是否视图：1 是，0 否 **/
	private Integer isView;

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<TablesFieldForm> getFields() {
		return fields;
	}

	public void setFields(List<TablesFieldForm> fields) {
		this.fields = fields;
	}

	public List<TablesIndexForm> getIndexs() {
		return indexs;
	}

	public void setIndexs(List<TablesIndexForm> indexs) {
		this.indexs = indexs;
	}

	/**
	 * An Integer rather than a boolean, so it may be null, and only 1 marks a view.
	 */
	public Integer getIsView() {
		return isView;
	}

	public void setIsView(Integer isView) {
		this.isView = isView;
	}
}
