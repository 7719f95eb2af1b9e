/*
 * Reads and changes table structure on a ShenTong database through the JdbcToolsRunner handed to
 * the constructor. Reading runs catalog queries (user_tab_cols, user_constraints, user_indexes and
 * their column views) and turns the rows into TablesFieldForm and TablesIndexForm objects whose
 * types are mapped onto the standard type set. Writing goes the other way: getColumnSQL turns
 * forms into column definitions for CREATE TABLE and ALTER TABLE statements, followed by comment
 * on column statements. A change between VARCHAR and a text type is done as rename, add, copy and
 * drop rather than one modify.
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
import com.lorrilio.tools.db.tools.DbUtil;
import com.lorrilio.tools.db.tools.JdbcToolsRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 神通数据库管理
 *
 * &#64;column_id 字段顺序
 * &#64;table_name
 * &#64;column_Name
 * &#64;DATA_TYPE
 * &#64;Data_Default
 * &#64;Data_Length
 * &#64;Data_Precision
 * &#64;nullable
 * </pre>
 */
public class ShenTongDbTools extends DbToolsAdapter {

	public ShenTongDbTools(JdbcToolsRunner runner) {
		super(runner);
	}

	/**
	 * Primary keys are read first because they decide both the isPrimary flag and whether an
	 * auto-increment check is run at all.
	 */
	@Override
	public List<TablesFieldForm> getTableFields(String dbname, String tableId) {
		// 获取库用户名
		String dbUserName = runner.getDbc().getUserName();
		// 获取表主键ID列表
		List<String> pkids = getTablePkids(dbUserName, tableId);

		// 查询语句
		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT ");
		sb.append("     a.column_name as field_Id,");
		sb.append("     a.data_type as Data_Type,");
		// Columns come back in column_id order, so the returned list keeps the table's declared
		// column order.
		sb.append("     a.column_id as Order_No,");
		sb.append("     a.data_scale as Data_Precision,");
		sb.append("     a.data_length as Data_Length,");
		// data_scale is returned under Data_Precision and Data_Precision under num_Length;
		// convertField uses num_Length as the length of NUMERIC columns.
		sb.append("     a.Data_Precision as num_Length,");
		sb.append("     a.DATA_DEFAULT as default_Value,");
		sb.append("     case when a.nullable='Y' then 1 else 0 end as Is_Can_Null ");
		sb.append(" FROM user_tab_cols a ");
		sb.append(" WHERE 1=1 ");
		sb.append(" and a.Table_Name='%s' ");
		sb.append(" ORDER BY column_id ");

		String sql = sb.toString();
		// The table name is quoted inside a literal, so escapeLiteral doubles any single quote
		// before it is inserted.
		sql = String.format(sql, escapeLiteral(tableId));

		List<Map<String, Object>> list = runner.select(sql);

		// 查询自增字段
		String incrementFieldId = null;
		// The auto-increment check runs only for a single-column primary key; with no key or a
		// composite key every field gets isIncrement 0.
		if (pkids.size() == 1) {
			boolean b = DbUtil.isAutoIncFieldShenTong(dbUserName, tableId, pkids.get(0), runner);
			if (b) {
				incrementFieldId = pkids.get(0);
			}
		}

		List<TablesFieldForm> result = new ArrayList<TablesFieldForm>();
		for (Map<String, Object> row : list) {
			TablesFieldForm field = convertField(tableId, pkids, incrementFieldId, row);
			result.add(field);
		}

		return result;
	}

	private TablesFieldForm convertField(String tableId, List<String> pkids, String incrementFieldId,
			Map<String, Object> row) {
		// For a NUMERIC(10,2) column, dataLength is first set from data_length and is then
		// replaced by 10 from NUM_LENGTH, while dataPrecision holds the scale 2.
		TablesFieldForm field = BeanUtil.map2Bean(row, TablesFieldForm.class);
		// 数值类型的长度取自精度字段
		if ("NUMERIC".equalsIgnoreCase(field.getDataType())) {
			field.setDataLength(((Integer) row.get("NUM_LENGTH")).intValue());
		}
		// The table id is stored upper-cased whatever case the caller passed.
		field.setTableId(tableId.toUpperCase());

		if (pkids.contains(field.getFieldId())) {
			field.setIsPrimary(1);
		} else {
			field.setIsPrimary(0);
		}

		if (null != incrementFieldId && incrementFieldId.equals(field.getFieldId())) {
			field.setIsIncrement(1);
		} else {
			field.setIsIncrement(0);
		}

		// 将数据库类型标准化
		field.setDataType(this.getStandardDataType(field.getDataType(), null, null));
		// 判断是否是未知类型
		if (!GdDbVar.DBDATATYPE.syst.contains(field.getDataType())) {
			BaseException.throwException("未知数据类型[{}]", field.getDataType());
		}
		return field;
	}

	@Override
	public String getStandardDataType(String dbDataType, Integer numLength, Integer prec) {
		// 转大写
		dbDataType = dbDataType.toUpperCase();
		// 如果在标准库里面，直接返回
		if (GdDbVar.DBDATATYPE.syst.contains(dbDataType)) {
			return dbDataType.toUpperCase();
		}
		// 标准化
		if (dbDataType.equals("DATE")) {
			return "DATETIME";
		}
		if (dbDataType.equals("VARCHAR2") || dbDataType.equals("RAW")) {
			return "VARCHAR";
		}
		if (dbDataType.equals("INT2")) {
			return "SMALLINT";
		}
		if (dbDataType.equals("INT4")) {
			return "INT";
		}
		if (dbDataType.equals("INT8")) {
			return "BIGINT";
		}
		if (dbDataType.equals("NUMERIC")) {
			return "DECIMAL";
		}
		if (dbDataType.equals("CLOB")) {
			return "LONGTEXT";
		}
		if (dbDataType.equals("TIMESTAMPTZ")) {
			return "TIMESTAMP";
		}
		// Every unmapped name throws; the return below is never reached when throwException
		// throws.
		BaseException.throwException("未知数据类型[{}]", dbDataType);
		return null;
	}

	/**
	 * 根据表ID获取主键列表
	 */
	private List<String> getTablePkids(String dbUserName, String tableId) {
		// The owner is upper-cased to match the owner column, while the table name is used as
		// given.
		dbUserName = dbUserName.toUpperCase();

		// 查询语句
		StringBuffer sb = new StringBuffer();
		sb.append("select b.column_name as COLUMN_NAME ");
		sb.append("from user_constraints a, user_cons_columns b ");
		sb.append("where a.table_name = b.table_name  ");
		sb.append("and a.constraint_name = b.constraint_name ");
		sb.append("and a.owner = b.owner ");
		sb.append("and a.table_name='%s' ");
		// Only constraints of type 'P' are read, so unique constraints do not mark fields as
		// primary; a table without a primary key yields an empty list.
		sb.append("and a.constraint_type='P' ");
		sb.append("and a.owner='%s' ");
		String sql = sb.toString();
		sql = String.format(sql, escapeLiteral(tableId), escapeLiteral(dbUserName));
		List<Map<String, Object>> pkidList = runner.select(sql);

		List<String> pkids = new ArrayList<>();
		for (Map<String, Object> m : pkidList) {
			pkids.add((String) m.get("COLUMN_NAME"));
		}
		return pkids;
	}

	@Override
	public void createNewTable(String dbname, TablesForm table) {
		// A table without fields is rejected before any SQL runs.
		if (null == table.getFields() || table.getFields().isEmpty()) {
			BaseException.throwException("表格[{}]无列", table.getTableId());
		}

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(table.getTableId()).append("(");

		List<TablesFieldForm> columns = table.getFields();
		String pkids = "";

		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			// Each column definition ends with a comma, and the primary key constraint added below
			// also ends with one; the last comma is cut off before the closing parenthesis.
			sb.append(getColumnSQL(column, null, false)).append(",");
			if (column.getIsPrimary().intValue() == 1) {
				// Primary field ids are joined in field order, e.g. ID and CODE give "ID,CODE" for
				// the key clause.
				if (StringUtil.isNull(pkids)) {
					pkids = column.getFieldId();
				} else {
					pkids += ("," + column.getFieldId());
				}
			}
		}

		// Creating a table with no primary field is refused.
		if (StringUtil.isNull(pkids)) {
			BaseException.throwException("表[{}]无主键", table.getTableId());
		}

		// The key name is PK_ plus the table id, the prefix getTableIndexs skips. If it exceeds 30
		// bytes it is cut to 28 characters plus "_0"; for ASCII names that is exactly 30 bytes.
		String pkName = String.format("PK_%s", table.getTableId());
		if (pkName.getBytes().length > 30) {
			pkName = pkName.substring(0, 28);
			pkName = pkName + "_0";
		}

		sb.append(String.format("constraint %s primary KEY (%s),", pkName, pkids));

		String sql = sb.toString();
		// Replaces the trailing comma with ")", e.g. "...,constraint PK_T primary KEY (ID),"
		// becomes "...primary KEY (ID))".
		sql = sql.substring(0, sql.length() - 1) + ")";
		runner.executeSQL(sql);

		// 给表、字段添加注释
		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			// Only fields with a name get a column comment; the table is already created at this
			// point, so a failing comment leaves the table in place.
			if (StringUtil.isNull(column.getFieldName())) {
				continue;
			}
			String comment = this.getComment(column);
			sql = String.format("comment on column %s.%s is '%s'", table.getTableId(), column.getFieldId(),
					comment);
			runner.executeSQL(sql);
		}
	}

	/**
	 * Public overload for a new column: no current database field and defaults included.
	 */
	public String getColumnSQL(TablesFieldForm item) {
		return getColumnSQL(item, null, false);
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeLiteral(String value) {
		if (null == value) {
			return null;
		}
		// Doubling quotes keeps a value such as O'Brien inside one literal as 'O''Brien'; null
		// passes through as null.
		return value.replace("'", "''");
	}

	/**
	 * SQL实例：ALTER TABLE test_field3 MODIFY f11 VARCHAR(255) NOT NULL
	 */
	private String getColumnSQL(TablesFieldForm item, TablesFieldForm dbfield, boolean isAlert) {
		StringBuffer sb = new StringBuffer("    ");
		sb.append(item.getFieldId()).append(" ");

		if ("VARCHAR".equals(item.getDataType())) {
			sb.append(String.format("VARCHAR(%d)", item.getDataLength()));
		} else if ("DATETIME".equals(item.getDataType()) || "TIMESTAMP".equals(item.getDataType())) {
			sb.append("TIMESTAMP");
		} else if ("BIGINT".equals(item.getDataType())) {
			sb.append("BIGINT");
		} else if ("SMALLINT".equals(item.getDataType())) {
			sb.append("SMALLINT");
		} else if ("INT".equals(item.getDataType())) {
			sb.append("INT");
		} else if ("DECIMAL".equals(item.getDataType())) {
			Integer dl = item.getDataLength();
			Integer dp = item.getDataPrecision();
			// Length and precision fill DECIMAL(length,scale), the same pair convertField reads,
			// e.g. 10 and 2 give DECIMAL(10,2).
			sb.append(String.format("DECIMAL(%d,%d)", dl, dp));
		} else if ("LONGTEXT".equals(item.getDataType())) {
			sb.append("CLOB");
		} else if ("TEXT".equals(item.getDataType())) {
			sb.append("TEXT");
		} else {
			BaseException.throwException("未知数据类型：{}", item.getDataType());
		}

		sb.append(" ");

		if ((null != item.getIsIncrement()) && (item.getIsIncrement() == 1)) {
			sb.append(" AUTO_INCREMENT ");
		}

		if (!isAlert && StringUtil.isNotNull(item.getDefaultValue())) {
			// Numeric defaults are inserted bare, while other defaults are quoted and escaped,
			// e.g. 0 stays 0 and abc becomes 'abc'.
			if (GdDbVar.DBDATATYPE.NUM_TYPE.contains(item.getDataType())) {
				sb.append(String.format(" default %s ", item.getDefaultValue()));
			} else {
				sb.append(String.format(" default '%s' ", escapeLiteral(item.getDefaultValue())));
			}
		}
		// With a current column, nullability is written only when it changes: required over
		// nullable adds NOT NULL, nullable over required adds NULL, and no change adds nothing. A
		// new required column always gets NOT NULL.
		if (NumberTools.isZero(item.getIsCanNull())) {
			if (null != dbfield) {
				if (NumberTools.isNotZero(dbfield.getIsCanNull())) {
					sb.append(" NOT NULL ");
				}
			} else {
				sb.append(" NOT NULL ");
			}
		} else {
			if ((null != dbfield) && (NumberTools.isZero(dbfield.getIsCanNull()))) {
				sb.append(" NULL ");
			}
		}

		return sb.toString();
	}

	@Override
	public List<TablesIndexForm> getTableIndexs(String dbName, String tableId) {
		// 查询语句
		StringBuffer sb = new StringBuffer();
		sb.append(" select ");
		sb.append("   a.index_name as INDEXID,");
		// Uniqueness is turned into 1 or 0 in SQL so it can be parsed as an integer below.
		sb.append("   case when a.uniqueness='UNIQUE' then 1 else 0 end as ISUNIQUE,");
		sb.append("   b.column_name as FIELDID ");
		sb.append(" from user_indexes a ,user_ind_columns b");
		sb.append(" where a.table_name = b.table_name ");
		sb.append(" and a.index_name = b.index_name ");
		sb.append(" and a.table_name = '%s' ");
		// Rows are ordered by column position, so each index's field list is built in key order.
		sb.append(" order by b.column_position ");

		String sql = String.format(sb.toString(), escapeLiteral(tableId));
		List<Map<String, Object>> list = runner.select(sql);

		Map<String, TablesIndexForm> indexs = new HashMap<>();
		List<TablesIndexForm> result = new ArrayList<TablesIndexForm>();
		for (Map<String, Object> map : list) {
			String indexId = (String) map.get("INDEXID");
			// 跳过PK_开头的主键索引
			if (indexId.startsWith("PK_")) {
				continue;
			}
			// Rows of the same index are merged, e.g. (IDX_A, COL1) and (IDX_A, COL2) give one
			// index with fields "COL1,COL2"; the result keeps the order in which each index first
			// appears.
			TablesIndexForm idx = indexs.get(indexId);
			if (null == idx) {
				idx = new TablesIndexForm();
				indexs.put(indexId, idx);
				idx.setIndexId(indexId);
				Integer isUnique = Integer.parseInt(map.get("ISUNIQUE").toString());
				if (1 == isUnique) {
					idx.setIsUnique(1);
				} else {
					idx.setIsUnique(0);
				}
				result.add(idx);
			}
			String field = (String) map.get("FIELDID");
			String fields = idx.getFields();
			if (StringUtil.isNull(fields)) {
				fields = field;
			} else {
				fields += ("," + field);
			}
			idx.setFields(fields);
		}

		return result;
	}

	/**
	 * SQL实例：ALTER TABLE test_field3 MODIFY f11 VARCHAR(255) NOT NULL
	 */
	@Override
	public void alterTableField(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		// A VARCHAR to text-type change goes through varchar2clob, and the reverse through
		// clob2varchar; any other change is a single modify.
		if (("LONGTEXT".equals(field.getDataType()) || "TEXT".equals(field.getDataType()))
				&& "VARCHAR".equals(dbfield.getDataType())) {
			varchar2clob(tableId, field, dbfield);
		} else if ("VARCHAR".equals(field.getDataType())
				&& ("TEXT".equals(dbfield.getDataType()) || "LONGTEXT".equals(dbfield.getDataType()))) {
			clob2varchar(tableId, field, dbfield);
		} else {
			// 如果有自增，就不要改了
			if (NumberTools.isNotZero(field.getIsIncrement())) {
				return;
			}
			String sql = getColumnSQL(field, dbfield, true);
			sql = String.format("ALTER TABLE %s modify %s", field.getTableId(), sql);
			runner.executeSQL(sql);
		}

		// The comment is applied after every type-change path; a null comment from getComment
		// skips it.
		String comment = this.getComment(field);
		if (null == comment) {
			return;
		}
		String sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(),
				comment);
		runner.executeSQL(sql);
	}

	private void clob2varchar(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		// The row count decides between a plain drop and re-add, which loses nothing on an empty
		// table, and a copy through a backup column.
		int c = this.count("select count(0) from " + tableId);
		String fieldId = field.getFieldId();
		if (c == 0) {
			// 无数据直接 drop -add
			dropTableColumn(tableId, fieldId);
			addTableField(tableId, field);
		} else {
			// The old column is renamed to <field>_BAK_, e.g. NOTE becomes NOTE_BAK_, so its data
			// stays readable while the new column is added under the original name.
			String bakColumnName = String.format("%s_BAK_", fieldId);
			// 重命名 - add
			String sql = "ALTER TABLE \"%s\" rename column \"%s\" to \"%s\"";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);
			// add：先加为可空列，复制数据后再设不可为空
			Integer isCanNull = field.getIsCanNull();
			// The new column is added as nullable because existing rows hold no value in it until
			// the update copies them; the form's own setting is restored right after.
			field.setIsCanNull(1);
			addTableField(tableId, field);
			field.setIsCanNull(isCanNull);
			// update
			sql = "update %s set %s = %s";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);
			// A required column gets NOT NULL only after the copy; as no current field is passed,
			// getColumnSQL writes NOT NULL.
			if (NumberTools.isZero(isCanNull)) {
				sql = String.format("ALTER TABLE %s modify %s", field.getTableId(), getColumnSQL(field, null, true));
				runner.executeSQL(sql);
			}
			// drop
			dropTableColumn(tableId, bakColumnName);
		}
	}

	private void varchar2clob(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		int c = this.count("select count(0) from " + tableId);
		String fieldId = field.getFieldId();
		if (c == 0) {
			// 无数据直接 drop -add
			dropTableColumn(tableId, fieldId);
			addTableField(tableId, field);
		} else {
			String bakColumnName = String.format("%s_BAK_", fieldId);
			// 重命名 - add
			String sql = "ALTER TABLE \"%s\" rename column \"%s\" to \"%s\"";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);

			// add：先加为可空列，复制数据后再设不可为空
			Integer isCanNull = field.getIsCanNull();
			field.setIsCanNull(1);
			addTableField(tableId, field);
			field.setIsCanNull(isCanNull);
			// update
			sql = "update %s set %s = to_clob(%s)";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			runner.executeSQL(sql);
			if (NumberTools.isZero(isCanNull)) {
				sql = String.format("ALTER TABLE %s modify %s", field.getTableId(), getColumnSQL(field, null, true));
				runner.executeSQL(sql);
			}
			// drop
			dropTableColumn(tableId, bakColumnName);
		}
	}

	private void dropTableColumn(String tableName, String columnName) {
		// Table and column names are double-quoted here and in the rename statements, unlike the
		// unquoted names in add and modify.
		String sql = "ALTER TABLE \"%s\" DROP (\"%s\")";
		sql = String.format(sql, tableName, columnName);
		runner.executeSQL(sql);
	}

	/**
	 * SQL实例：ALTER TABLE test_field3 ADD aa VARCHAR(255) NOT NULL
	 */
	@Override
	public void addTableField(String tableId, TablesFieldForm field) {
		// New columns keep their default value, as isAlert is false.
		String sql = getColumnSQL(field, null, false);
		sql = String.format("ALTER TABLE %s ADD %s", field.getTableId(), sql);
		runner.executeSQL(sql);

		String comment = this.getComment(field);
		if (null == comment) {
			return;
		}
		sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(), comment);
		runner.executeSQL(sql);
	}

	/**
	 * 修改表主键：先删除旧主键，再添加新主键
	 */
	@Override
	public void alertTablePkFields(String tableId, List<TablesFieldForm> pkids, boolean isHaveOldPkid) {
		// Field ids are joined in list order into the key column list, e.g. ID and CODE give
		// "ID,CODE".
		String fields = "";
		for (TablesFieldForm field : pkids) {
			if (StringUtil.isNull(fields)) {
				fields = field.getFieldId();
			} else {
				fields = String.format("%s,%s", fields, field.getFieldId());
			}
		}
		String sql = "ALTER TABLE %s DROP PRIMARY KEY";
		// The old key is dropped only when the caller says one exists.
		if (isHaveOldPkid) {
			sql = String.format(sql, tableId);
			runner.executeSQL(sql);
		}
		// The constraint is named PK_<tableId>, matching the prefix getTableIndexs skips, and kept
		// within 30 bytes as in createNewTable.
		String pkName = String.format("PK_%s", tableId);
		if (pkName.getBytes().length > 30) {
			pkName = pkName.substring(0, 28);
			pkName = pkName + "_0";
		}
		sql = "ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY (%s)";
		sql = String.format(sql, tableId, pkName, fields);
		runner.executeSQL(sql);
	}

}
