/*
 * Reads MySQL column and index metadata through information_schema and SHOW INDEX, and creates or
 * alters tables with DDL built from TablesFieldForm beans, using the runner held by
 * DbToolsAdapter. Each column row is mapped into a MysqlTableField and then normalized by
 * getFieldInfo, which sets the flags, the standard type and the size fields. getColumnSQL builds
 * one full column definition, with auto_increment, default, nullability and an inline comment. The
 * same text serves CREATE TABLE, ADD COLUMN and MODIFY COLUMN, so descriptions travel inside the
 * DDL and need no separate statements.
 */
package com.lorrilio.tools.db.creater.dialect;

import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.tools.db.GdDbVar;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.bean.TablesIndexForm;
import com.lorrilio.tools.db.creater.dialect.base.DbToolsAdapter;
import com.lorrilio.tools.db.creater.dialect.bean.MysqlTableField;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySqlDbTools extends DbToolsAdapter {

	public MySqlDbTools(JdbcToolsRunner runner) {
		super(runner);
	}

	@Override
	public List<TablesFieldForm> getTableFields(String dbname, String tableId) {
		String sql = "select * from information_schema.COLUMNS where TABLE_SCHEMA='%s' and TABLE_NAME='%s' ";
		sql = String.format(sql, escapeLiteral(dbname), escapeLiteral(tableId));
		List<Map<String, Object>> list = runner.select(sql);
		List<TablesFieldForm> result = new ArrayList<>();
		for (Map<String, Object> row : list) {
			MysqlTableField f = BeanUtil.map2Bean(row, MysqlTableField.class);
			result.add(this.getFieldInfo(f));
		}
		return result;
	}

	@Override
	public List<TablesIndexForm> getTableIndexs(String dbname, String tableId) {
		// SHOW INDEX returns one row per index column, read here through the keys KEY_NAME and
		// COLUMN_NAME. Rows are grouped by index name as in the SQL Server version, but isUnique
		// is never set.
		String sql = String.format("show index from %s", tableId);
		List<Map<String, Object>> list = runner.select(sql);
		Map<String, TablesIndexForm> indexs = new HashMap<>();
		List<TablesIndexForm> result = new ArrayList<>();

		for (Map<String, Object> map : list) {

			String indexId = (String) map.get("KEY_NAME");
			// 无须处理主键索引
			if ("PRIMARY".equalsIgnoreCase(indexId)) {
				continue;
			}

			TablesIndexForm idx = indexs.get(indexId);
			if (null == idx) {
				idx = new TablesIndexForm();
				idx.setIndexId(indexId);
				indexs.put(indexId, idx);
				result.add(idx);
			}

			String field = (String) map.get("COLUMN_NAME");
			String fields = idx.getFields();
			if (StringUtil.isNull(fields)) {
				fields = field;
			} else {
				fields += "," + field;
			}
			idx.setFields(fields);
		}
		return result;
	}

	private static String escapeLiteral(String value) {
		// Doubles backslashes and single quotes, since MySQL treats a backslash inside a literal
		// as an escape. For example, a\b'c becomes a\\b''c.
		return null == value ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Table and column ids are upper-cased. Only a COLUMN_KEY of "PRI" marks a primary key, and an
	 * EXTRA of auto_increment, in any case, marks an increment column.
	 */
	private TablesFieldForm getFieldInfo(MysqlTableField fd) {
		TablesFieldForm field = new TablesFieldForm();
		field.setTableId(fd.getTableName().toUpperCase());
		field.setFieldId(fd.getColumnName().toUpperCase());
		field.setFieldName(fd.getColumnComment());

		String columnKey = fd.getColumnKey();
		if (StringUtil.isNotNull(columnKey) && columnKey.equals("PRI")) {
			field.setIsPrimary(1);
		} else {
			field.setIsPrimary(0);
		}
		String extra = fd.getExtra();
		if (StringUtil.equalsIgnoreCase(extra, "auto_increment")) {
			field.setIsIncrement(1);
		} else {
			field.setIsIncrement(0);
		}
		field.setDefaultValue(fd.getColumnDefault());
		// The type is standardized without length or scale, and the sizes are filled in by the
		// group check below.
		field.setDataType(this.getStandardDataType(fd.getDataType(), null, null));
		field.setOrderNo(fd.getOrdinalPosition());

		String isNullable = fd.getIsNullable();
		if (StringUtil.equalsIgnoreCase(isNullable, "NO")) {
			field.setIsCanNull(0);
		} else {
			field.setIsCanNull(1);
		}
		// Types in num1, dates and str1 carry no size. str2 takes the character maximum length,
		// num2 takes numeric precision and scale, and any other type throws.
		if (GdDbVar.DBDATATYPE.num1.contains(field.getDataType()) || GdDbVar.DBDATATYPE.dates.contains(field.getDataType()) || GdDbVar.DBDATATYPE.str1.contains(field.getDataType())) {
			// 不处理
		} else if (GdDbVar.DBDATATYPE.str2.contains(field.getDataType())) {
			field.setDataLength(fd.getCharacterMaximumLength());
		} else if (GdDbVar.DBDATATYPE.num2.contains(field.getDataType())) {
			field.setDataLength(fd.getNumericPrecision());
			field.setDataPrecision(fd.getNumericScale());
		} else {
			BaseException.throwException("未知数据类型[{}]", field.getDataType());
		}
		return field;
	}

	@Override
	public String getStandardDataType(String dbDataType, Integer numLength, Integer prec) {
		dbDataType = dbDataType.toUpperCase();
		if (GdDbVar.DBDATATYPE.syst.contains(dbDataType)) {
			return dbDataType.toUpperCase();
		} else if ("INTEGER".equals(dbDataType)) {
			return "INT";
		} else if ("TINYINT".equals(dbDataType)) {
			return "SMALLINT";
		} else if (GdDbVar.DBDATATYPE.num2.contains(dbDataType)) {
			return "DECIMAL";
		} else if (GdDbVar.DBDATATYPE.date.contains(dbDataType)) {
			return "DATETIME";
		} else {
			BaseException.throwException("未知数据类型[{}]", dbDataType);
		}
		return null;
	}

	@Override
	public void createNewTable(String dbname, TablesForm tf) {
		StringBuffer sb = new StringBuffer("create table ");
		sb.append(tf.getTableId()).append(" (\r\n");
		List<TablesFieldForm> pkcols = new ArrayList<>();
		for (TablesFieldForm item : tf.getFields()) {
			sb.append(this.getColumnSQL(item)).append(",");

			/*** 格式化加个换行 ***/
			sb.append("\r\n");
			if (null != item.getIsPrimary() && item.getIsPrimary() == 1) {
				pkcols.add(item);
			}
		}

		if (pkcols.isEmpty()) {
			BaseException.throwException("表{}不存在主键", tf.getTableId());
		}

		// 主键
		String pkids = "";
		for (TablesFieldForm item : pkcols) {
			pkids += item.getFieldId() + ",";
		}
		pkids = pkids.substring(0, pkids.length() - 1);
		sb.append(String.format("primary key (%s)", pkids));

		sb.append(String.format(") COMMENT='%s'", escapeLiteral(tf.getTableName())));
		// 创建表
		runner.executeSQL(sb.toString());
	}

	/**
	 * The type name is written as given. VARCHAR gets (length), DECIMAL gets (length,precision)
	 * and TIMESTAMP gets (3) for millisecond fractions.
	 */
	public String getColumnSQL(TablesFieldForm item) {
		StringBuffer sb = new StringBuffer("    ");
		sb.append(item.getFieldId()).append(" ").append(item.getDataType());
		if ("VARCHAR".equals(item.getDataType())) {
			sb.append(String.format("(%d)", item.getDataLength()));
		} else if ("DECIMAL".equals(item.getDataType())) {
			Integer dl = item.getDataLength();
			Integer dp = item.getDataPrecision();
			sb.append(String.format("(%d,%d)", dl, dp));
		} else if ("TIMESTAMP".equals(item.getDataType())) {
			sb.append("(3)");
		}

		// 自增长
		if (null != item.getIsIncrement() && item.getIsIncrement() == 1) {
			// Unlike the SQL Server clause, auto_increment is followed by the default and
			// nullability parts.
			sb.append(" auto_increment ");
		}

		// 默认值
		if (StringUtil.isNotNull(item.getDefaultValue())) {
			if (GdDbVar.DBDATATYPE.NUM_TYPE.contains(item.getDataType())) {
				sb.append(String.format(" default %s ", item.getDefaultValue()));
			} else {
				sb.append(String.format(" default '%s' ", escapeLiteral(item.getDefaultValue())));
			}
		}

		// 是否为空
		if (NumberTools.isZero(item.getIsCanNull())) {
			sb.append(" not null ");
		} else {
			sb.append(" null ");
		}

		// 注释
		String comment = this.getComment(item);
		if (StringUtil.isNotNull(comment)) {
			// Backslashes in the comment are doubled before it is placed in quotes.
			sb.append(String.format(" comment '%s' ", comment.replace("\\", "\\\\")));
		}
		return sb.toString();
	}

	@Override
	public void alterTableField(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		String sql = this.getColumnSQL(field);

		sql = String.format("ALTER TABLE %s MODIFY COLUMN %s", field.getTableId(), sql);
		this.runner.executeSQL(sql);
	}

	@Override
	public void addTableField(String tableId, TablesFieldForm field) {
		String sql = this.getColumnSQL(field);
		sql = String.format("ALTER TABLE %s ADD COLUMN %s", field.getTableId(), sql);
		this.runner.executeSQL(sql);
	}

	@Override
	public void alertTablePkFields(String tableId, List<TablesFieldForm> pkids, boolean isHaveOldPkid) {
		String fields = "";
		for (TablesFieldForm field : pkids) {
			if (StringUtil.isNull(fields)) {
				fields = field.getFieldId();
			} else {
				fields = String.format("%s,%s", fields, field.getFieldId());
			}
		}
		String sql = "";
		if (isHaveOldPkid) {
			// 删除旧主键后重新设置主键
			sql = "ALTER TABLE %s DROP PRIMARY KEY, ADD PRIMARY KEY ( %s )";
			sql = String.format(sql, tableId, fields);
		} else {
			sql = "ALTER TABLE %s ADD PRIMARY KEY ( %s )";
			sql = String.format(sql, tableId, fields);
		}
		runner.executeSQL(sql);
	}

}
