/*
 * Reads a table's columns, primary key and indexes from the user_* catalog views and renders
 * standard column definitions as DDL for this dialect, all through the runner inherited from
 * DbToolsAdapter. getTableFields loads the key columns first, looks for an auto-increment column
 * only for a one-column key, then maps each row to a TablesFieldForm with a standardized type.
 * getColumnSQL renders one column clause for table creation, column addition and column
 * modification. A change between VARCHAR and TEXT goes through a backup column so existing rows
 * keep their data.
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

public class DmDbTools extends DbToolsAdapter {

	public DmDbTools(JdbcToolsRunner runner) {
		super(runner);
	}

	/**
	 * The aliases let map2Bean fill the bean; note that data_scale lands in Data_Precision and the
	 * catalog's Data_Precision in num_Length.
	 */
	@Override
	public List<TablesFieldForm> getTableFields(String dbname, String tableId) {
		List<String> pkids = getTablePkids(dbname, tableId);

		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT ");
		sb.append("     a.column_name as field_Id,");

		sb.append("     a.data_type as Data_Type,");
		sb.append("     a.column_id as Order_No,");
		sb.append("     a.data_scale as Data_Precision,");

		sb.append("     a.data_length as Data_Length,");
		sb.append("     a.Data_Precision as num_Length,");
		sb.append("     a.DATA_DEFAULT as default_Value,");

		sb.append("     case when a.nullable='Y' then 1 else 0 end as Is_Can_Null ");
		sb.append(" FROM user_tab_cols a ");
		sb.append(" WHERE 1=1 ");
		sb.append(" and a.Table_Name='%s' ");
		sb.append(" ORDER BY column_id ");

		String sql = sb.toString();
		// The table name goes in as a quoted literal and is not upper-cased, so it must match the
		// stored name's case.
		sql = String.format(sql, escapeLiteral(tableId));

		List<Map<String, Object>> list = runner.select(sql);
		String incrementFieldId = null;
		// A composite or missing key leaves incrementFieldId null, so every field gets isIncrement
		// 0.
		if (pkids.size() == 1) {
			boolean b = DbUtil.isAutoIncFieldDm(dbname, tableId, pkids.get(0), this.runner);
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

	/**
	 * Sets isPrimary when the name is in pkids and isIncrement when it equals incrementFieldId,
	 * then normalizes the type; a type still outside the standard set raises an error.
	 */
	private TablesFieldForm convertField(String tableId, List<String> pkids, String incrementFieldId,
			Map<String, Object> row) {
		TablesFieldForm field = BeanUtil.map2Bean(row, TablesFieldForm.class);
		field.setTableId(tableId.toUpperCase());
		if (pkids.contains(field.getFieldId())) {
			field.setIsPrimary(1);
		} else {
			field.setIsPrimary(0);
		}

		if ((null != incrementFieldId) && (incrementFieldId.equals(field.getFieldId()))) {
			field.setIsIncrement(1);
		} else {
			field.setIsIncrement(0);
		}

		field.setDataType(getStandardDataType(field.getDataType(), null, null));
		if (!GdDbVar.DBDATATYPE.syst.contains(field.getDataType())) {
			BaseException.throwException("未知数据类型[{}]", field.getDataType());
		}
		return field;
	}

	/**
	 * The standard set is checked first, so a name already in it passes through upper-cased;
	 * otherwise VARCHAR2 or RAW become VARCHAR, DATE becomes DATETIME, TIMESTAMP(6) becomes
	 * TIMESTAMP, CLOB or LONG become TEXT, and anything else raises an error.
	 */
	public String getStandardDataType(String dbDataType, Integer numLength, Integer prec) {
		dbDataType = dbDataType.toUpperCase();
		if (GdDbVar.DBDATATYPE.syst.contains(dbDataType)) {
			return dbDataType.toUpperCase();
		} else if (dbDataType.equals("VARCHAR2") || dbDataType.equals("RAW")) {
			return "VARCHAR";
		} else if (dbDataType.equals("DATE")) {
			return "DATETIME";
		} else if (dbDataType.startsWith("TIMESTAMP")) {
			return "TIMESTAMP";
		} else if (dbDataType.equals("CLOB") || dbDataType.equals("LONG")) {
			return "TEXT";
		} else {
			BaseException.throwException("未知数据类型[{}]", dbDataType);
			return null;
		}
	}

	/**
	 * Takes columns of type P constraints owned by the upper-cased dbname, in the order rows
	 * return, as the query has no ORDER BY.
	 */
	private List<String> getTablePkids(String dbname, String tableId) {
		dbname = dbname.toUpperCase();
		StringBuffer sb = new StringBuffer();
		sb.append("select b.column_name as COLUMN_NAME ");

		sb.append("from user_constraints a, user_cons_columns b ");
		sb.append("where a.table_name = b.table_name  ");
		sb.append("and a.constraint_name = b.constraint_name ");
		sb.append("and a.owner = b.owner ");

		sb.append("and a.table_name='%s' ");
		sb.append("and a.constraint_type='P' ");
		sb.append("and a.owner='%s' ");

		String sql = sb.toString();
		sql = String.format(sql, escapeLiteral(tableId), escapeLiteral(dbname));

		List<Map<String, Object>> pkidList = this.runner.select(sql);
		List<String> pkids = new ArrayList<String>();
		for (Map<String, Object> m : pkidList) {
			pkids.add((String) m.get("COLUMN_NAME"));
		}
		return pkids;
	}

	public void createNewTable(String dbname, TablesForm table) {
		if ((null == table.getFields()) || (table.getFields().isEmpty())) {
			BaseException.throwException("表格[{}]无列", table.getTableId());
		}

		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(table.getTableId()).append("(");

		List<TablesFieldForm> columns = table.getFields();
		// Collects fields with isPrimary 1, comma-joined, e.g. ID then CODE gives "ID,CODE"; with
		// none, creation fails.
		String pkids = "";
		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			sb.append(getColumnSQL(column, null, false)).append(",");
			if (column.getIsPrimary().intValue() == 1) {
				if (StringUtil.isNull(pkids))
					pkids = column.getFieldId();
				else {
					pkids = pkids + "," + column.getFieldId();
				}
			}
		}

		if (StringUtil.isNull(pkids)) {
			BaseException.throwException("表[{}]无主键", table.getTableId());
		}

		// The name is PK_ plus the table id, kept to 30 bytes: a 40-character id gives 43, so the
		// first 28 characters are kept and _0 appended, giving 30.
		String pkName = String.format("PK_%s", table.getTableId());
		if (pkName.getBytes().length > 30) {
			pkName = pkName.substring(0, 28);
			pkName = pkName + "_0";
		}
		sb.append(String.format("constraint %s primary KEY (%s),", pkName, pkids));
		String sql = sb.toString();
		// Every column and the key clause end with a comma, so the last character is the key
		// clause's comma and becomes the closing parenthesis.
		sql = sql.substring(0, sql.length() - 1) + ")";

		this.runner.executeSQL(sql);

		// Comments run after CREATE TABLE because the columns must exist; fields without a
		// fieldName get none.
		for (int i = 0; i < columns.size(); i++) {
			TablesFieldForm column = columns.get(i);
			if (StringUtil.isNull(column.getFieldName())) {
				continue;
			}
			String comment = getComment(column);

			sql = String.format("comment on column %s.%s is '%s'",
					table.getTableId(), column.getFieldId(), comment);
			this.runner.executeSQL(sql);
		}
	}

	public String getColumnSQL(TablesFieldForm item) {
		return getColumnSQL(item, null, false);
	}

	/**
	 * dbfield is the column as it stands in the database, null when creating or adding; isAlert
	 * true leaves out the default clause.
	 */
	private String getColumnSQL(TablesFieldForm item, TablesFieldForm dbfield, boolean isAlert) {
		StringBuffer sb = new StringBuffer("    ");
		sb.append(item.getFieldId()).append(" ");
		if ("VARCHAR".equals(item.getDataType())) {
			sb.append(String.format("VARCHAR(%d)", item.getDataLength()));
		} else if ("DATETIME".equals(item.getDataType())) {
			sb.append("DATETIME(0)");
		} else if ("TIMESTAMP".equals(item.getDataType())) {
			sb.append("TIMESTAMP(3)");
		} else if ("BIGINT".equals(item.getDataType())) {
			sb.append("BIGINT");
		} else if ("SMALLINT".equals(item.getDataType())) {
			sb.append("SMALLINT");
		} else if ("INT".equals(item.getDataType())) {
			sb.append("INT");
		} else if ("DECIMAL".equals(item.getDataType())) {
			// dataLength is the precision and dataPrecision the scale, e.g. 10 and 2 give
			// DECIMAL(10,2).
			Integer dl = item.getDataLength();
			Integer dp = item.getDataPrecision();

			sb.append(String.format("DECIMAL(%d,%d)", dl, dp));
		} else if (("LONGTEXT".equals(item.getDataType())) || ("TEXT".equals(item.getDataType()))) {
			sb.append("TEXT");
		} else {
			BaseException.throwException("未知数据类型：{}", item.getDataType());
		}
		sb.append(" ");
		if ((null != item.getIsIncrement()) && (item.getIsIncrement().intValue() == 1)) {
			sb.append(" identity(1,1) ");
		}

		// Numeric types take the default unquoted; others go in single quotes with embedded quotes
		// doubled.
		if ((!isAlert) && (StringUtil.isNotNull(item.getDefaultValue()))) {
			if (GdDbVar.DBDATATYPE.NUM_TYPE.contains(item.getDataType()))
				sb.append(String.format(" default %s ", item.getDefaultValue()));
			else {
				sb.append(String.format(" default '%s' ", escapeLiteral(item.getDefaultValue())));
			}

		}

		// Nullability is written only as a change: without dbfield a non-null field always gets
		// NOT NULL; against a dbfield, NOT NULL appears only if the database column is nullable,
		// and NULL only if the field is nullable and the database column is not.
		if (NumberTools.isZero(item.getIsCanNull())) {
			if (null != dbfield) {
				if (NumberTools.isNotZero(dbfield.getIsCanNull())) {
					sb.append(" NOT NULL ");
				}
			} else {
				sb.append(" NOT NULL ");
			}
		} else if ((null != dbfield) && (NumberTools.isZero(dbfield.getIsCanNull()))) {
			sb.append(" NULL ");
		}

		return sb.toString();
	}

	/**
	 * Rows are ordered by column position, so each index's columns are appended in key order.
	 */
	public List<TablesIndexForm> getTableIndexs(String dbName, String tableId) {
		StringBuffer sb = new StringBuffer();
		sb.append(" select ");
		sb.append("   a.index_name as INDEXID,");
		sb.append("   case when a.uniqueness='UNIQUE' then 1 else 0 end as ISUNIQUE,");
		sb.append("   b.column_name as FIELDID ");
		sb.append(" from user_indexes a ,user_ind_columns b");
		sb.append(" where a.table_name = b.table_name ");
		sb.append(" and a.index_name = b.index_name ");
		sb.append(" and a.table_name = '%s' ");
		sb.append(" order by b.column_position ");

		String sql = String.format(sb.toString(), escapeLiteral(tableId));

		List<Map<String, Object>> list = this.runner.select(sql);

		Map<String, TablesIndexForm> indexs = new HashMap<String, TablesIndexForm>();
		List<TablesIndexForm> result = new ArrayList<TablesIndexForm>();
		for (Map<String, Object> map : list) {
			String indexId = (String) map.get("INDEXID");
			// PK_ is the prefix this class gives key constraints, so the primary key is not
			// reported as an ordinary index.
			if (indexId.startsWith("PK_")) {
				continue;
			}
			// The first row of an index creates its entry and fixes its uniqueness and place in
			// result; later rows only extend fields, e.g. NAME then CODE gives "NAME,CODE".
			TablesIndexForm idx = indexs.get(indexId);
			if (null == idx) {
				idx = new TablesIndexForm();
				indexs.put(indexId, idx);
				idx.setIndexId(indexId);
				String iv = map.get("ISUNIQUE").toString();
				Integer isUnique = Integer.parseInt(iv);
				if (1 == isUnique.intValue())
					idx.setIsUnique(1);
				else {
					idx.setIsUnique(0);
				}
				result.add(idx);
			}

			String field = (String) map.get("FIELDID");
			String fields = idx.getFields();
			if (StringUtil.isNull(fields))
				fields = field;
			else {
				fields = fields + "," + field;
			}
			idx.setFields(fields);
		}
		return result;
	}

	/**
	 * dbfield must be non-null, as its type is read at once. TEXT or LONGTEXT over VARCHAR, or the
	 * reverse, goes through a backup-column copy; otherwise a modify runs, except for an increment
	 * field, where the method returns before touching the column or its comment.
	 */
	public void alterTableField(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		if ((("LONGTEXT".equals(field.getDataType())) || ("TEXT".equals(field.getDataType())))
				&& ("VARCHAR".equals(dbfield.getDataType()))) {
			varchar2clob(tableId, field, dbfield);
		} else if (("VARCHAR".equals(field.getDataType())) && ("TEXT".equals(dbfield.getDataType()))) {
			clob2varchar(tableId, field, dbfield);
		} else {
			if (NumberTools.isNotZero(field.getIsIncrement())) {
				return;
			}
			String sql = getColumnSQL(field, dbfield, true);
			sql = String.format("ALTER TABLE %s modify %s", field.getTableId(), sql);
			this.runner.executeSQL(sql);
		}

		// A null comment leaves the column's comment as it is.
		String comment = getComment(field);
		if (null == comment) {
			return;
		}

		String sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(),
				comment);
		this.runner.executeSQL(sql);
	}

	private void clob2varchar(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		// An empty table just drops and re-adds the column. Otherwise data is kept: rename to
		// <field>_BAK_, add the new column under the old name, copy, then drop the backup; that
		// order frees the name first. The new column is added nullable and made NOT NULL after
		// the copy, since a NOT NULL column without default cannot be added to a table with rows.
		int c = count("select count(0) from " + tableId);
		String fieldId = field.getFieldId();
		if (c == 0) {
			dropTableColumn(tableId, fieldId);
			addTableField(tableId, field);
		} else {
			String bakColumnName = String.format("%s_BAK_", fieldId);
			String sql = "ALTER TABLE \"%s\" rename column \"%s\" to \"%s\"";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			this.runner.executeSQL(sql);

			// The caller's isCanNull is put back after the add, so the field object ends unchanged
			// and the saved value still decides the later NOT NULL step.
			Integer isCanNull = field.getIsCanNull();
			field.setIsCanNull(1);
			addTableField(tableId, field);
			field.setIsCanNull(isCanNull);

			sql = "update %s set %s = %s";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			this.runner.executeSQL(sql);
			if (NumberTools.isZero(isCanNull)) {
				sql = String.format("ALTER TABLE %s ALTER COLUMN %s SET NOT NULL", tableId, fieldId);
				this.runner.executeSQL(sql);
			}

			dropTableColumn(tableId, bakColumnName);
		}
	}

	/**
	 * Same steps as clob2varchar, except the copy wraps the backup column in to_clob.
	 */
	private void varchar2clob(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		int c = count("select count(0) from " + tableId);
		String fieldId = field.getFieldId();
		if (c == 0) {
			dropTableColumn(tableId, fieldId);
			addTableField(tableId, field);
		} else {
			String bakColumnName = String.format("%s_BAK_", fieldId);
			String sql = "ALTER TABLE \"%s\" rename column \"%s\" to \"%s\"";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			this.runner.executeSQL(sql);

			Integer isCanNull = field.getIsCanNull();
			field.setIsCanNull(1);
			addTableField(tableId, field);
			field.setIsCanNull(isCanNull);

			sql = "update %s set %s = to_clob(%s)";
			sql = String.format(sql, tableId, fieldId, bakColumnName);
			this.runner.executeSQL(sql);
			if (NumberTools.isZero(isCanNull)) {
				sql = String.format("ALTER TABLE %s ALTER COLUMN %s SET NOT NULL", tableId, fieldId);
				this.runner.executeSQL(sql);
			}

			dropTableColumn(tableId, bakColumnName);
		}
	}

	/**
	 * Identifiers are double-quoted, so names must match the stored case exactly.
	 */
	private void dropTableColumn(String tableName, String columnName) {
		String sql = "ALTER TABLE \"%s\" DROP (\"%s\")";
		sql = String.format(sql, tableName, columnName);
		this.runner.executeSQL(sql);
	}

	/**
	 * The column, default included, is added to field.getTableId(), while the comment uses the
	 * tableId argument; a null comment skips the second statement.
	 */
	public void addTableField(String tableId, TablesFieldForm field) {
		String sql = getColumnSQL(field, null, false);
		sql = String.format("ALTER TABLE %s ADD %s", field.getTableId(), sql);
		this.runner.executeSQL(sql);

		String comment = getComment(field);
		if (null == comment) {
			return;
		}
		sql = String.format("comment on column %s.%s is '%s'", tableId, field.getFieldId(),
				comment);

		this.runner.executeSQL(sql);
	}

	/**
	 * Key columns are comma-joined in list order; the old key is dropped only when isHaveOldPkid,
	 * and the new constraint is named PK_ plus the table id.
	 */
	public void alertTablePkFields(String tableId, List<TablesFieldForm> pkids, boolean isHaveOldPkid) {
		String fields = "";
		for (TablesFieldForm field : pkids)
			if (StringUtil.isNull(fields))
				fields = field.getFieldId();
			else {
				fields = String.format("%s,%s", fields, field.getFieldId());
			}
		String sql = "ALTER TABLE %s DROP PRIMARY KEY";
		if (isHaveOldPkid) {
			sql = String.format(sql, tableId);
			this.runner.executeSQL(sql);
		}

		sql = "ALTER TABLE %s ADD CONSTRAINT PK_%s PRIMARY KEY (%s)";
		sql = String.format(sql, tableId, tableId, fields);
		this.runner.executeSQL(sql);
	}

	/**
	 * Doubles each single quote so a value can sit inside a SQL string literal, e.g. it's becomes
	 * it''s; null stays null.
	 */
	private static String escapeLiteral(String value) {
		return (null == value) ? null : value.replace("'", "''");
	}
}
