/*
 * Describes one index as a bean. The comma-joined fields text is the source of truth, and a cached
 * list is derived from it on demand.
 */
package com.lorrilio.tools.db.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 数据表索引；fields是逗号连接的字段列表，如"A,B"。
 */
public class TablesIndexForm {

	/** 数据表ID **/
	private String tableId;

	/** 索引ID **/
	private String indexId;

	/** 索引名称 **/
	private String indexName;

	/** 索引字段，逗号连接 **/
	private String fields;

	/** 是否唯一索引：1 是 **/
	private Integer isUnique;

	/** 是否主键：1 是 **/
	private Integer isPrimary;

	private Integer status;

	/** 由fields拆出的字段列表，setFields后重新拆分 **/
	private transient List<String> indexFields;

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
		// Drops the cached list so that the next getIndexFields splits the new text.
		this.indexFields = null;
	}

	/**
	 * 按逗号拆开的字段列表（不去空格）；返回的是本对象持有的可修改列表，调用方的修改会保留到下次setFields。
	 */
	public List<String> getIndexFields() {
		// The list is built lazily and cached; being transient keeps it out of Java serialization
		// and out of Gson output.
		if (null == indexFields) {
			indexFields = new ArrayList<>();
			// Null or empty text yields an empty list, not a list holding one empty string.
			if (null != fields && !fields.isEmpty()) {
				// "b, a" gives ["b", " a"], and split drops trailing empty parts, so "A,B," gives
				// [A, B].
				indexFields.addAll(Arrays.asList(fields.split(",")));
			}
		}
		return indexFields;
	}

	public Integer getIsUnique() {
		return isUnique;
	}

	public void setIsUnique(Integer isUnique) {
		this.isUnique = isUnique;
	}

	public Integer getIsPrimary() {
		return isPrimary;
	}

	public void setIsPrimary(Integer isPrimary) {
		this.isPrimary = isPrimary;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
