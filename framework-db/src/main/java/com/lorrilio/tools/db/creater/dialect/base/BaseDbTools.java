package com.lorrilio.tools.db.creater.dialect.base;

import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.bean.TablesIndexForm;

import java.sql.SQLException;
import java.util.List;

/**
 * Database-specific operations for inspecting and changing table structure. Most methods take
 * dbname first, and each implementation decides how to use it. DbToolsAdapter supplies shared
 * versions of getIsHaveTable and count. getStandardDataType turns a type name plus optional length
 * and scale into one type string.
 */
public interface BaseDbTools {

	/**
	 * 查看是否有该表
	 * 
	 * @param dbname
	 * @param tableId
	 * @return
	 * @throws SQLException
	 */
	public boolean getIsHaveTable(String dbname, String tableId) throws SQLException;

	/**
	 * 获取表的所有字段
	 * 
	 * @param dbname
	 * @param tableId
	 * @return
	 */
	public List<TablesFieldForm> getTableFields(String dbname, String tableId);

	/**
	 * 获取所有索引
	 * 
	 * @param dbname
	 * @param tableId
	 * @return
	 */
	public List<TablesIndexForm> getTableIndexs(String dbname, String tableId);

	/**
	 * 创建一个新表
	 * 
	 * @param dbname
	 * @param table
	 */
	public void createNewTable(String dbname, TablesForm table);

	/**
	 * 修改表字段
	 * 
	 * @param dbname
	 * @param oldField
	 * @param newField
	 */
	public void alterTableField(String dbname, TablesFieldForm oldField, TablesFieldForm newField);

	/**
	 * 给表增加字段
	 * 
	 * @param dbname
	 * @param field
	 */
	public void addTableField(String dbname, TablesFieldForm field);

	/**
	 * 更改主键字段
	 * 
	 * @param dbname
	 * @param fields
	 * @param isAdd
	 */
	public void alertTablePkFields(String dbname, List<TablesFieldForm> fields, boolean isAdd);

	/**
	 * 执行统计SQL
	 * 
	 * @param countSql
	 * @return
	 */
	public int count(String countSql);

	/**
	 * 获取标准数据类型
	 * 
	 * @param dataType
	 * @param length
	 * @param scale
	 * @return
	 */
	public String getStandardDataType(String dataType, Integer length, Integer scale);

}
