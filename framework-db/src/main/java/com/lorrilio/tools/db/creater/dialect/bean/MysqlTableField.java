/*
 * Plain bean for MySQL column metadata, one instance per column. Each property is a getter and
 * setter pair with no logic, and numeric properties are boxed so that null columns map cleanly.
 */
package com.lorrilio.tools.db.creater.dialect.bean;

/**
 * information_schema.COLUMNS 中的一行（MySQL），按列名映射，如 TABLE_NAME 对应 tableName。
 */
public class MysqlTableField {

	/**
	 * Owning table; together with columnName it identifies the column.
	 */
	private String tableName;

	private String columnName;

	/** 字段注释 **/
	private String columnComment;

	/** PRI 为主键 **/
	private String columnKey;

	/**
	 * Default value as text, or null when the column has none.
	 */
	private String columnDefault;

	/**
	 * Base type name without length or precision, such as varchar or decimal.
	 */
	private String dataType;

	/** 含 auto_increment 时为自增字段 **/
	private String extra;

	/** YES 或 NO **/
	private String isNullable;

	/**
	 * Maximum length for character types, and null for other types.
	 */
	private Integer characterMaximumLength;

	/**
	 * Precision and scale apply only to numeric types and are null otherwise; for example,
	 * decimal(10,2) gives 10 and 2.
	 */
	private Integer numericPrecision;

	private Integer numericScale;

	/**
	 * Position of the column in the table, counted from 1, which can be used to order the columns.
	 */
	private Integer ordinalPosition;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnComment() {
		return columnComment;
	}

	public void setColumnComment(String columnComment) {
		this.columnComment = columnComment;
	}

	public String getColumnKey() {
		return columnKey;
	}

	public void setColumnKey(String columnKey) {
		this.columnKey = columnKey;
	}

	public String getColumnDefault() {
		return columnDefault;
	}

	public void setColumnDefault(String columnDefault) {
		this.columnDefault = columnDefault;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getIsNullable() {
		return isNullable;
	}

	public void setIsNullable(String isNullable) {
		this.isNullable = isNullable;
	}

	public Integer getCharacterMaximumLength() {
		return characterMaximumLength;
	}

	public void setCharacterMaximumLength(Integer characterMaximumLength) {
		this.characterMaximumLength = characterMaximumLength;
	}

	public Integer getNumericPrecision() {
		return numericPrecision;
	}

	public void setNumericPrecision(Integer numericPrecision) {
		this.numericPrecision = numericPrecision;
	}

	public Integer getNumericScale() {
		return numericScale;
	}

	public void setNumericScale(Integer numericScale) {
		this.numericScale = numericScale;
	}

	public Integer getOrdinalPosition() {
		return ordinalPosition;
	}

	public void setOrdinalPosition(Integer ordinalPosition) {
		this.ordinalPosition = ordinalPosition;
	}
}
