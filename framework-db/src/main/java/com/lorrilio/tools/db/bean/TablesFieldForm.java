/*
 * Describes one table column: its name, type, length, precision, key and null flags, default and
 * remarks. Setters for ids, names, type and default trim their input and keep null as null. Each
 * of setDataType, setDataLength and setDataPrecision recomputes typeDisName from all three, so the
 * display name always reflects the latest of them, whatever order they are set in.
 */
package com.lorrilio.tools.db.bean;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.GdDbVar;

import java.io.Serializable;

public class TablesFieldForm implements Serializable {
	/** 数据表ID **/
	private String tableId;
	
	/** 数据表别名 **/
	private String tableAliasName;

	/** ID **/
	private String fieldId;

	/** 列名 **/
	private String fieldName;
	
	/** 列名标签 **/
	private String fieldLabel;

	/** 是否关键字 **/
	private Integer isPrimary;
	
	/** 是否自增 **/
	private Integer isIncrement;

	/** 列类型 **/
	private String dataType;
	
	/** 列长度 **/
	private Integer dataLength;
	
	/** 列精度 **/
	private Integer dataPrecision;
	
	/** 是否可为空 **/
	private Integer isCanNull;
	
	/** 默认值 **/
	private String defaultValue;
	
	/** 排序ID **/
	private Integer orderNo;

	private String fieldRemark;

	private Integer numLength;


	/** 所属对象ID **/
	private Long tableObjectId;

	/** 列ID **/
	private Long columnId;

	/** 类型显示名 **/
	private String typeDisName;

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		// The same trim-or-keep-null rule applies to fieldId, fieldName, dataType and
		// defaultValue; labels, remarks and alias are stored as given.
		this.tableId = tableId == null ? null : tableId.trim();
	}

	
	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId == null ? null : fieldId.trim();
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName == null ? null : fieldName.trim();
	}

	public Integer getIsPrimary() {
		return isPrimary;
	}

	public void setIsPrimary(Integer isPrimary) {
		this.isPrimary = isPrimary;
	}

	/**
	 * Reading this replaces a null flag with 0 and stores it, so after setIsIncrement(null) the
	 * next get returns 0, and the field is no longer null.
	 */
	public Integer getIsIncrement() {
		if(null ==isIncrement) {
			isIncrement = 0;
		}
		return isIncrement;
	}

	public void setIsIncrement(Integer isIncrement) {
		this.isIncrement = isIncrement;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType == null ? null : dataType.trim();
		// Intermediate states can be odd: setting "DECIMAL" before length and precision gives
		// "DECIMAL(null,null)", since %d prints null; later setters overwrite it.
		updateTypeDisName();
	}

	public Integer getDataLength() {
		return dataLength;
	}

	public void setDataLength(Integer dataLength) {
		this.dataLength = dataLength;
		updateTypeDisName();
	}

	public Integer getDataPrecision() {
		return dataPrecision;
	}

	public void setDataPrecision(Integer dataPrecision) {
		this.dataPrecision = dataPrecision;
		updateTypeDisName();
	}

	public Integer getIsCanNull() {
		return isCanNull;
	}

	public void setIsCanNull(Integer isCanNull) {
		this.isCanNull = isCanNull;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue == null ? null : defaultValue.trim();
	}

	public Integer getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(Integer orderNo) {
		this.orderNo = orderNo;
	}

	public String getFieldRemark() {
		return fieldRemark;
	}

	public void setFieldRemark(String fieldRemark) {
		this.fieldRemark = fieldRemark;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	public String getTableAliasName() {
		return tableAliasName;
	}

	public void setTableAliasName(String tableAliasName) {
		this.tableAliasName = tableAliasName;
	}

	public Integer getNumLength() {
		return numLength;
	}

	public void setNumLength(Integer numLength) {
		this.numLength = numLength;
	}

	public Long getTableObjectId() {
		return tableObjectId;
	}

	public void setTableObjectId(Long tableObjectId) {
		this.tableObjectId = tableObjectId;
	}

	public Long getColumnId() {
		return columnId;
	}

	public void setColumnId(Long columnId) {
		this.columnId = columnId;
	}

	public String getTypeDisName() {
		return this.typeDisName;
	}

	public void setTypeDisName(String typeDisName) {
		// Any value set here is discarded by the next call to setDataType, setDataLength or
		// setDataPrecision.
		this.typeDisName = typeDisName;
	}

	/**
	 * Builds the type label shown to users. For example, DECIMAL with length 10 and precision 2
	 * gives "DECIMAL(10,2)", and NUMBER with a precision NumberTools.isZero accepts gives
	 * "NUMBER(10)". VARCHAR with length 50 gives "VARCHAR(50)", and any other type such as INT is
	 * shown as the bare name. Matching is exact, so "varchar" falls through to the bare name.
	 */
	private void updateTypeDisName() {
		// Cleared first, so a type StringUtil.isNull rejects leaves the label null rather than
		// stale.
		typeDisName = null;
		if(StringUtil.isNull(dataType)){
			return;
		}
		if(GdDbVar.DBDATATYPE.num2.contains(dataType)){
			if(dataType.equals("NUMBER") && NumberTools.isZero(dataPrecision)){
				typeDisName = String.format("%s(%d)",dataType,dataLength);
			}else {
				typeDisName = String.format("%s(%d,%d)",dataType,dataLength,dataPrecision);
			}
			return;
		}
		if(GdDbVar.DBDATATYPE.str2.contains(dataType)){
			typeDisName = String.format("%s(%d)",dataType,dataLength);
			return;
		}
		typeDisName = dataType;
	}

}
