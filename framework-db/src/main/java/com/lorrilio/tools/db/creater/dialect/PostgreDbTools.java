/*
 * PostgreSQL dialect of the schema tools: it reads a table's columns, primary keys and indexes
 * from information_schema and pg_indexes, and issues DDL to create tables, add or alter columns
 * and replace primary keys. On the read side, names are upper-cased and Postgres type names are
 * mapped to standard names by getStandardDataType. On the write side, getColumnSQL turns a
 * standard type back into Postgres SQL. Every statement runs through the runner handed to the
 * DbToolsAdapter constructor. An auto-increment column is built as a sequence plus a trigger,
 * created after the table exists.
 */
package com.lorrilio.tools.db.creater.dialect;

import com.lorrilio.boot.tools.sqlrunner.sql.SqlRunnerPostgreTools;
import com.lorrilio.framework.boot.utils.core.NumberTools;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;
import com.lorrilio.tools.db.GdDbVar;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.bean.TablesIndexForm;
import com.lorrilio.tools.db.creater.dialect.base.DbToolsAdapter;
import com.lorrilio.tools.db.tools.DbUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostgreDbTools extends DbToolsAdapter {

	public PostgreDbTools(JdbcToolsRunner runner) {
		super(runner);
	}

	@Override
	public List<TablesFieldForm> getTableFields(String dbname, String tableId) {
		// Primary keys are fetched first because convertField needs them to set isPrimary, and the
		// auto-increment check needs to know whether the key has exactly one column.
		List<String> pkids = getTablePkids(dbname, tableId);

		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT ");
		sb.append("     column_name as field_Id,");
		sb.append("     udt_name as data_type,");
		sb.append("     ordinal_position as order_no,");
		sb.append("     numeric_scale as  data_precision,");
		// Character columns report their maximum length and numeric columns their precision, e.g.
		// varchar(50) gives 50, and numeric(10,2) gives 10 with data_precision 2.
		sb.append("     coalesce(character_maximum_length,numeric_precision) as data_length,");
		sb.append("     numeric_precision as num_length,");
		sb.append("     column_default as default_value,");
		// Maps information_schema's YES/NO flag to 1/0, so 0 means NOT NULL throughout this class.
		sb.append("     case when is_nullable='NO' then 0 else 1 end as is_can_null ");
		sb.append(" from information_schema.columns  ");
		sb.append(" WHERE table_name=? ");
		sb.append(" order by ordinal_position  ");

		String sql = sb.toString();

		// The table id is lower-cased because Postgres stores unquoted identifiers in lower case.
		List<Map<String, Object>> list = runner.select(sql, tableId.toLowerCase());

		// 是否自增列
		String incrementFieldId = null;
		// Auto-increment detection is only tried for a single-column primary key, so a composite
		// key never yields an increment column.
		if (pkids.size() == 1) {
			boolean b = DbUtil.isAutoIncFieldPostgre(tableId, pkids.get(0), runner);
			if (b)
				incrementFieldId = pkids.get(0);
		}

		List<TablesFieldForm> result = new ArrayList<>();
		for (Map<String, Object> row : list) {
			TablesFieldForm field = convertField(tableId, pkids, incrementFieldId, row);

			result.add(field);
		}

		return result;
	}

	private TablesFieldForm convertField(String tableId, List<String> pkids, String incrementFieldId,
			Map<String, Object> row) {
		TablesFieldForm field = BeanUtil.map2Bean(row, TablesFieldForm.class);
		// Upper-casing here makes the field id comparable with pkids and incrementFieldId, which
		// are also upper case.
		field.setFieldId(field.getFieldId().toUpperCase());
		field.setTableId(tableId.toUpperCase());// just upercase，it`s important.

		// 是否主键
		if (pkids.contains(field.getFieldId())) {
			// The contains test only matches because both sides are upper case; the raw lower-case
			// column name would never be found.
			field.setIsPrimary(1);
		} else {
			field.setIsPrimary(0);
		}

		// 是否自增列
		if (incrementFieldId != null && incrementFieldId.equals(field.getFieldId())) {
			field.setIsIncrement(1);
		} else {
			field.setIsIncrement(0);
		}

		// Length and precision are passed as null; this implementation of getStandardDataType does
		// not read them.
		field.setDataType(getStandardDataType(field.getDataType(), null, null));
		return field;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStandardDataType(String dbDataType, Integer numLength, Integer prec) {
		dbDataType = dbDataType.toUpperCase();

		// Names already in the standard set pass through unchanged; otherwise Postgres aliases are
		// mapped, e.g. "int4" becomes "INT4" and then "INT", and "numeric" becomes "DECIMAL".
		if (GdDbVar.DBDATATYPE.syst.contains(dbDataType)) {
			return dbDataType.toUpperCase();
		}

		if (dbDataType.equals("INT2"))
			return "SMALLINT";

		if (dbDataType.equals("INT4"))
			return "INT";

		if (dbDataType.equals("INT8"))
			return "BIGINT";

		if (dbDataType.equals("NUMERIC"))
			return "DECIMAL";

		if (dbDataType.equals("TIMESTAMPTZ"))
			return "TIMESTAMP";

		// 特殊类型
		BaseException.throwException("未知数据类型[{}]", dbDataType);
		return null;
	}

	private List<String> getTablePkids(String dbname, String tableId) {
		dbname = dbname.toUpperCase();
		StringBuffer sb = new StringBuffer();
		sb.append("select column_name as COLUMN_NAME ");
		sb.append("from information_schema.key_column_usage ");
		sb.append("where table_name = ? ");
		// The subquery keeps only columns of the table's PRIMARY KEY constraint, dropping
		// foreign-key and unique columns that key_column_usage also lists; ordinal_position keeps
		// composite keys in key order.
		sb.append("and constraint_name in (select c.constraint_name from information_schema.table_constraints c where c.constraint_type = 'PRIMARY KEY' and c.table_name = key_column_usage.table_name) ");
		sb.append("order by table_name,ordinal_position ");

		String sql = sb.toString();
		List<Map<String, Object>> pkidList = runner.select(sql, tableId.toLowerCase());
		List<String> pkids = new ArrayList<>();
		for (Map<String, Object> m : pkidList) {
			String fieldId = (String) m.get("COLUMN_NAME");
			pkids.add(fieldId.toUpperCase());
		}

		return pkids;
	}

	@Override
	public void createNewTable(String dbname, TablesForm table) {

		// 列
		if (null == table.getFields() || table.getFields().isEmpty()) {
			// An empty column list is rejected before any SQL is built or run.
			BaseException.throwException("表格[{}]无列", table.getTableId());
		}
		StringBuffer sb = new StringBuffer();

		sb.append("CREATE TABLE ").append(table.getTableId()).append("(");
		List<TablesFieldForm> columns = table.getFields();
		String pkids = "";
		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			// Every definition ends with a comma; the comma after the final constraint clause is
			// cut off further down.
			sb.append(getColumnSQL(column, null, false)).append(",");
			// Key columns are joined in list order, e.g. ID then CODE gives "ID,CODE".
			if (column.getIsPrimary() == 1) {
				if (StringUtil.isNull(pkids)) {
					pkids = column.getFieldId();
				} else {
					pkids = pkids + "," + column.getFieldId();
				}
			}
		}
		if (StringUtil.isNull(pkids)) {
			BaseException.throwException("表[{}]无主键", table.getTableId());
		}

		// The PK_<table> name is also what alertTablePkFields drops and what getTableIndexs skips,
		// since Postgres names the backing index after the constraint.
		String pkName = String.format("PK_%s", table.getTableId());
		sb.append(String.format("constraint %s primary KEY (%s),", pkName, pkids));
		String sql = sb.toString();
		// Replaces the trailing comma with the closing parenthesis, e.g. "CREATE TABLE T(    ID
		// int4 not null ,constraint PK_T primary KEY (ID)," ends as "...(ID))".
		sql = sql.substring(0, sql.length() - 1) + ")";

		// The table must exist before the column comments and the trigger can refer to it.
		runner.executeSQL(sql);
		// code 自增列
		TablesFieldForm incColumn = null;
		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			if (1 == column.getIsIncrement()) {
				if (null != incColumn) {
					BaseException.throwException("一个表只能有一个自增字段");
				}
				incColumn = column;
			}
			if (StringUtil.isNull(column.getFieldName()))
				continue;
			// 设置注释
			String comment = getComment(column);
			// The comment text is placed between single quotes as a string literal.
			sql = String.format("comment on column %s.%s is '%s'", table.getTableId(), column.getFieldId(), comment);
			runner.executeSQL(sql);
		}

		if (null != incColumn) {
			createIncrement(table, incColumn);
		}
	}

	/**
	 * 新建自增触发器
	 */
	private void createIncrement(TablesForm table, TablesFieldForm column) {
		// code 1.创建自增序列
		createSequence(table);

		// code 2.创建触发器
		createTrigger(table, column);
	}

	private void createTrigger(TablesForm table, TablesFieldForm column) {
		String fieldId = column.getFieldId();

		// code 1.判断TRIGGER函数是否存在。
		String funName = SqlRunnerPostgreTools.createTriggerFunName(fieldId);
		// The function name is built from the field id alone, so tables sharing that column name
		// reuse one function, and it is only created when pg_proc has none by that name.
		String sql = "select 1 from pg_proc where proname=?";
		List<Map<String, Object>> list = runner.select(sql, funName);
		if (StringUtil.isCollNull(list)) {
			// code 2.创建 TRIGGER函数。
			sql = SqlRunnerPostgreTools.createTriggerFunctionSQL(fieldId);
			runner.executeSQL(sql);
		}

		// code 3.创建触发器
		String temp = SqlRunnerPostgreTools.getCreateTriggerSQL(table.getTableId(), fieldId);
		runner.executeSQL(temp);
	}

	private void createSequence(TablesForm table) {
		// Runs before createTrigger, because createIncrement calls the two in that order.
		String sql = SqlRunnerPostgreTools.getCreateSequenceSQL(table.getTableId());
		runner.executeSQL(sql);
	}

	/**
	 * Public form for full column definitions that include default and null clauses, as used in
	 * CREATE TABLE and ADD.
	 */
	public String getColumnSQL(TablesFieldForm item) {
		return getColumnSQL(item, null, false);
	}

	private String getColumnSQL(TablesFieldForm item, TablesFieldForm dbfield, boolean isAlert) {
		StringBuffer sb = new StringBuffer("    ");
		sb.append(item.getFieldId()).append(" ");
		// In alter mode the output fits "ALTER COLUMN <name> type <type>", and the default and
		// null clauses are omitted; alterTableField handles nullability separately.
		if (isAlert) {
			sb.append(" type ");
		}
		if ("VARCHAR".equals(item.getDataType())) {
			// E.g. VARCHAR of length 50 for NAME gives "    NAME varchar(50)".
			sb.append(String.format("varchar(%d)", item.getDataLength()));

		} else if ("DATETIME".equals(item.getDataType()) || "TIMESTAMP".equals(item.getDataType())) {
			sb.append("timestamp");// postgre 中timestamp不带时区,timestamptz
									// 带中区

		} else if ("BIGINT".equals(item.getDataType())) {
			sb.append("int8");

		} else if ("SMALLINT".equals(item.getDataType())) {
			sb.append("int2");

		} else if ("INT".equals(item.getDataType())) {
			sb.append("int4");

		} else if ("DECIMAL".equals(item.getDataType())) {
			Integer dl = item.getDataLength();
			Integer dp = item.getDataPrecision();
			// DataLength is used as the total digits and DataPrecision as the scale, e.g. 10 and 2
			// give numeric(10,2).
			sb.append(String.format("numeric(%d,%d)", dl, dp));

		} else if ("LONGTEXT".equals(item.getDataType()) || "TEXT".equals(item.getDataType())) {
			sb.append("text");

		} else {
			BaseException.throwException("未知数据类型：{}", item.getDataType());
		}

		sb.append(" ");
		if (!isAlert) {
			if (StringUtil.isNotNull(item.getDefaultValue())) {
				// Defaults for numeric types are written bare and all others are quoted, e.g.
				// default 0 versus default 'A'.
				if (GdDbVar.DBDATATYPE.NUM_TYPE.contains(item.getDataType())) {
					sb.append(String.format(" default %s ", item.getDefaultValue()));
				} else {
					sb.append(String.format(" default '%s' ", item.getDefaultValue()));
				}
			}
			// Zero means not nullable, following the 0/1 convention of getTableFields.
			if (NumberTools.isZero(item.getIsCanNull())) {
				sb.append(" not null ");
			} else {
				sb.append(" null ");
			}
		}

		return sb.toString();
	}

	@Override
	public List<TablesIndexForm> getTableIndexs(String dbName, String tableId) {
		// indexdef holds the full CREATE INDEX statement, which is parsed below for uniqueness and
		// column list.
		String sql = "select indexname as index_id,indexdef as sql from pg_indexes where tablename=?";
		List<Map<String, Object>> list = runner.select(sql,tableId.toLowerCase());
		Map<String, TablesIndexForm> indexs = new HashMap<>();
		List<TablesIndexForm> result = new ArrayList<>();
		for (Map<String, Object> map : list) {
			String indexId = (String) map.get("INDEX_ID");
			if (StringUtil.isNull(indexId)) {
				continue;
			}
			indexId = indexId.toUpperCase();

			// skip 主键索引
			if (indexId.toUpperCase().startsWith("PK_")) {
				continue;
			}

			// code 1. 解析获取列集合
			String indexsql = (String) map.get("SQL");
			if (StringUtil.isNull(indexsql)) {
				continue;
			}
			// code 2. 获取索引
			TablesIndexForm idx = indexs.get(indexId);
			if (null == idx) {
				idx = new TablesIndexForm();

				indexs.put(indexId, idx);

				idx.setIndexId(indexId);
				// 是否唯一索引
				int isUnique = indexsql.toUpperCase().indexOf(" UNIQUE ");
				// A definition beginning "CREATE UNIQUE INDEX" finds " UNIQUE " at position 6, so
				// only a match after position 0 counts.
				idx.setIsUnique(isUnique > 0 ? 1 : 0);

				result.add(idx);
			}

			// Takes the text between the last '(' and the next ')', e.g. "... USING btree (code,
			// name)" gives "CODE, NAME".
			String columns = indexsql.substring(indexsql.lastIndexOf('(') + 1);
			columns = columns.substring(0, columns.indexOf(')'));

			idx.setFields(columns.toUpperCase());
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void alterTableField(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		// code 1. alter type
		String sql = getColumnSQL(field, dbfield, true);
		// Produces e.g. "ALTER TABLE T ALTER COLUMN     NAME  type varchar(100) ", changing only
		// the type.
		sql = String.format("ALTER TABLE %s ALTER COLUMN %s", field.getTableId(), sql);
		runner.executeSQL(sql);
		// code 2. alter null
		if (NumberTools.isZero(field.getIsCanNull())) {
			// Nullability is changed only when the desired state differs from the database: SET
			// NOT NULL when the field wants 0 and the column allows nulls, DROP NOT NULL in the
			// reverse case.
			if (NumberTools.isNotZero(dbfield.getIsCanNull())) {
				sql = "ALTER TABLE %s ALTER COLUMN %s SET NOT NULL";
				sql = String.format(sql, field.getTableId(), field.getFieldId());
				runner.executeSQL(sql);
			}
		} else {
			if (NumberTools.isZero(dbfield.getIsCanNull())) {
				sql = "ALTER TABLE %s ALTER COLUMN %s DROP NOT NULL";
				sql = String.format(sql, field.getTableId(), field.getFieldId());
				runner.executeSQL(sql);
			}
		}
		// code 3. alter comment
		String comment = getComment(field);
		// A null comment leaves the column comment untouched.
		if (null == comment)
			return;
		sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(), comment);
		runner.executeSQL(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTableField(String tableId, TablesFieldForm field) {
		String sql = getColumnSQL(field, null, false);
		// Adding uses the full definition, so the new column gets its default and NOT NULL clause
		// at once.
		sql = String.format("ALTER TABLE %s ADD %s", field.getTableId(), sql);
		runner.executeSQL(sql);
		// set comment
		String comment = getComment(field);
		if (null == comment)
			return;
		sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(), comment);
		runner.executeSQL(sql);
	}

	@Override
	public void alertTablePkFields(String tableId, List<TablesFieldForm> pkids, boolean isHaveOldPkid) {
		String fields = "";
		// Key columns are joined in list order, which becomes the order of the new primary key.
		for (TablesFieldForm field : pkids) {
			if (StringUtil.isNull(fields)) {
				fields = field.getFieldId();
			} else {
				fields = String.format("%s,%s", fields, field.getFieldId());
			}
		}

		String pkName = String.format("PK_%s", tableId);
		String sql = "ALTER TABLE %s DROP CONSTRAINT %s";

		// The old constraint is dropped by its PK_<table> name only when the caller says one
		// exists; a key created under another name would not be found this way.
		if (isHaveOldPkid) {
			sql = String.format(sql, tableId, pkName);
			runner.executeSQL(sql);
		}

		sql = "ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY (%s)";
		sql = String.format(sql, tableId, pkName, fields);
		runner.executeSQL(sql);

	}

}
