/*
 * Reads SQL Server table metadata from the sys catalog and INFORMATION_SCHEMA, and runs DDL to
 * create tables, add or alter columns and replace primary keys, using the runner held by the
 * DbToolsAdapter base. getTableFields first collects the primary-key column names, then maps each
 * column row into a TablesFieldForm, turning bit flags into 0/1 and the native type into a
 * standard one through getStandardDataType. The DDL methods build column clauses with
 * getColumnSQL. Its isAlert flag drops the identity and default parts, which ALTER COLUMN cannot
 * carry. Descriptions are stored as MS_Description extended properties by separate statements that
 * run after the table or column statement.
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
import com.lorrilio.tools.db.tools.JdbcToolsRunner;
import com.lorrilio.tools.db.tools.SqlTableParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsSqlDbTools extends DbToolsAdapter {

	public MsSqlDbTools(JdbcToolsRunner runner) {
		super(runner);
	}

	@Override
	public List<TablesFieldForm> getTableFields(String dbname, String tableId) {
		List<String> pkids = getTablePkids(tableId);
		StringBuffer sb = new StringBuffer();
		sb.append(" SELECT ");
		sb.append("     Tables.object_id as TABLE_OBJECT_ID,");
		sb.append("     Columns.column_id as COLUMN_ID,");
		sb.append("     Columns.name as FIELD_ID,");
		sb.append("     Types.name as DATA_TYPE,");
		sb.append("     Columns.column_id as ORDER_NO,");
		sb.append("     Columns.scale as DATA_PRECISION,");
		// Numeric types report a precision and string types report 0, so the length falls back to
		// max_length. For example, decimal(10,2) gives 10 and varchar(50) gives 50.
		sb.append("     case when Columns.precision>0 then ");
		sb.append("         Columns.precision ");
		sb.append("     else ");
		sb.append("         Columns.max_length ");
		sb.append("     end as DATA_LENGTH,");
		sb.append("     Columns.is_nullable as IS_CAN_NULL,");
		sb.append("     Columns.is_rowguidcol as IS_ROW_GUID_COL,");
		sb.append("     Columns.is_identity as IS_INCREMENT ");
		sb.append(" FROM ");
		sb.append("     sys.tables AS Tables,sys.columns as Columns,sys.types AS Types ");
		sb.append(" WHERE Tables.object_id = Columns.object_id ");
		sb.append(" and Columns.system_type_id = Types.system_type_id ");
		sb.append(" and is_user_defined = 0 ");
		sb.append(" and Types.name <> 'sysname' ");
		sb.append(" and Tables.name ='%s' ");
		sb.append(" ORDER BY Columns.column_id ");
		String sql = sb.toString();
		// The statement has no other % sign, so the single %s takes the escaped table name.
		sql = String.format(sql, escapeLiteral(tableId));
		List<Map<String, Object>> list = runner.select(sql);
		List<TablesFieldForm> result = new ArrayList<>();
		for (Map<String, Object> row : list) {
			TablesFieldForm field = this.convertField(tableId, pkids, row);
			// numLength mirrors dataLength, so readers of either property see the same size.
			field.setNumLength(field.getDataLength());
			result.add(field);
		}
		return result;
	}

	/**
	 * Returns the names exactly as the catalog stores them, or an empty list when the table has no
	 * primary key. convertField matches them with List.contains, which is case-sensitive.
	 */
	private List<String> getTablePkids(String tableId) {
		// 只取当前架构下该表主键约束的列，外键、唯一约束及其他架构的同名表不算
		String sql = "SELECT k.COLUMN_NAME as COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k, INFORMATION_SCHEMA.TABLE_CONSTRAINTS c"
				+ " WHERE k.CONSTRAINT_SCHEMA=c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME=c.CONSTRAINT_NAME AND c.CONSTRAINT_TYPE='PRIMARY KEY'"
				+ " AND k.TABLE_SCHEMA=SCHEMA_NAME() AND k.TABLE_NAME='%s'";
		sql = String.format(sql, escapeLiteral(tableId));
		List<Map<String, Object>> pkidList = this.runner.select(sql);
		List<String> pkids = new ArrayList<>();
		for (Map<String, Object> m : pkidList) {
			pkids.add((String) m.get("COLUMN_NAME"));
		}
		return pkids;
	}

	/**
	 * Row keys are the SELECT aliases, and BeanUtil.map2Bean maps them onto bean properties. The
	 * bit flags are rewritten as ints first, so they land in the Integer flag fields.
	 */
	private TablesFieldForm convertField(String tableId, List<String> pkids, Map<String, Object> row) {
		// 将boolean值转换为int
		changeBooleanValue(row, "IS_CAN_NULL");
		changeBooleanValue(row, "IS_INCREMENT");
		changeBooleanValue(row, "IS_ROW_GUID_COL");

		TablesFieldForm field = BeanUtil.map2Bean(row, TablesFieldForm.class);
		// Only the table id is upper-cased. The field id keeps the catalog's case, so the
		// primary-key match below compares like with like.
		field.setTableId(tableId.toUpperCase());
		if (pkids.contains(field.getFieldId())) {
			field.setIsPrimary(1);
		} else {
			field.setIsPrimary(0);
		}

		// Length and scale are passed along so that NUMERIC can be resolved into a sized type.
		field.setDataType(this.getStandardDataType(field.getDataType(), field.getDataLength(), field.getDataPrecision()));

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
		} else if ("NUMERIC".equals(dbDataType)) {
			// NUMERIC is the only branch whose result depends on length and scale, so it is handed
			// to SqlTableParser.
			return SqlTableParser.convertDataType(dbDataType, numLength, prec);
		} else if ("CHAR".equals(dbDataType)) {
			return "VARCHAR";
		} else {
			BaseException.throwException("未知数据类型[{}]", dbDataType);
		}
		return null;
	}

	/**
	 * Doubles single quotes for a T-SQL string literal, for example it's becomes it''s. A null
	 * value passes through, and String.format then prints it as "null".
	 */
	private static String escapeLiteral(String value) {
		return null == value ? null : value.replace("'", "''");
	}

	/**
	 * Missing or non-Boolean values are left as they are. A Boolean becomes 1 or 0 in place in the
	 * row map.
	 */
	private void changeBooleanValue(Map<String, Object> row, String fieldId) {
		Object o = row.get(fieldId);
		if (null == o) {
			return;
		}
		if (!(o instanceof Boolean)) {
			return;
		}
		boolean b = (boolean) o;
		row.put(fieldId, b ? 1 : 0);
	}

	@Override
	public List<TablesIndexForm> getTableIndexs(String dbname, String tableId) {
		StringBuffer sb = new StringBuffer();
		sb.append(" select ");
		sb.append("   i.name as INDEX_ID,");
		sb.append("   i.is_unique as IS_UNIQUE,");
		sb.append("   c.name as FIELD_ID, i.type as INDEX_TYPE ");
		sb.append(" from sys.tables t inner join sys.indexes i on i.object_id=t.object_id ");
		sb.append(" inner join sysindexkeys k on i.object_id=k.id and i.index_id=k.indid ");
		sb.append(" inner join syscolumns c on t.object_id=c.id and k.colid=c.colid ");
		sb.append(" where t.name = '" + escapeLiteral(tableId) + "' ");
		String sql = sb.toString();
		List<Map<String, Object>> list = runner.select(sql);
		Map<String, TablesIndexForm> indexs = new HashMap<>();
		List<TablesIndexForm> result = new ArrayList<>();

		for (Map<String, Object> map : list) {
			// 跳过聚集索引（主键）
			Integer indexType = NumberTools.toInt(map.get("INDEX_TYPE").toString());
			if (1 == indexType.intValue()) {
				continue;
			}

			String indexId = (String) map.get("INDEX_ID");
			// The first row of an index creates its form and records whether it is unique. Later
			// rows only append columns, so rows (IX_A,c1) and (IX_A,c2) give fields "c1,c2".
			TablesIndexForm idx = indexs.get(indexId);
			if (null == idx) {
				idx = new TablesIndexForm();
				indexs.put(indexId, idx);
				idx.setIndexId(indexId);

				String v = map.get("IS_UNIQUE").toString();
				// Counts as unique only when the value's text is exactly "true", which is what a
				// Boolean true prints.
				int isUnique = StringUtil.equals("true", v) ? 1 : 0;
				idx.setIsUnique(isUnique);

				result.add(idx);
			}

			String field = (String) map.get("FIELD_ID");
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

	@Override
	public void createNewTable(String dbname, TablesForm tf) {
		StringBuffer sb = new StringBuffer("create table ");
		sb.append(tf.getTableId()).append(" (\r\n");
		List<TablesFieldForm> pkcols = new ArrayList<>();
		for (TablesFieldForm item : tf.getFields()) {
			sb.append(this.getColumnSQL(item, false)).append(",");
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
		// Strips the trailing comma, so "ID,CODE," becomes "ID,CODE".
		pkids = pkids.substring(0, pkids.length() - 1);
		sb.append(String.format("constraint PK_%s primary key (%s))", tf.getTableId(), pkids));
		// 创建表
		runner.executeSQL(sb.toString());

		// 添加注释
		String comment = tf.getTableName();
		// The table description is attached under schema dbo, after the table exists.
		String sql = "EXEC sp_addextendedproperty 'MS_Description', N'%s','SCHEMA', N'dbo','TABLE', N'%s'";
		sql = String.format(sql, escapeLiteral(comment), escapeLiteral(tf.getTableId()));
		this.runner.executeSQL(sql);

		// 添加表字段注释
		for (TablesFieldForm item : tf.getFields()) {
			// Columns whose getComment result is null get no description.
			comment = this.getComment(item);
			if (null == comment) {
				continue;
			}
			// 添加注释
			sql = "EXEC sp_addextendedproperty 'MS_Description', N'%s','SCHEMA', N'dbo','TABLE', N'%s','COLUMN', N'%s'";
			sql = String.format(sql, comment, escapeLiteral(tf.getTableId()), escapeLiteral(item.getFieldId()));
			this.runner.executeSQL(sql);
		}
	}

	/**
	 * These types are written without any size suffix.
	 */
	private static final List<String> SAME_TYPE = Arrays.asList("BIGINT", "DATETIME", "INT", "SMALLINT");

	/**
	 * The public overload always builds a create-style clause, with identity and default allowed.
	 */
	public String getColumnSQL(TablesFieldForm item) {
		return this.getColumnSQL(item, false);
	}

	/**
	 * Maps a standard type to T-SQL, and any other type throws. TIMESTAMP is written as DATETIME
	 * because SQL Server's timestamp is a rowversion. For example, VARCHAR with length 50 on a
	 * not-null column gives "    NAME VARCHAR(50)  not null ".
	 */
	private String getColumnSQL(TablesFieldForm item, boolean isAlert) {
		StringBuffer sb = new StringBuffer("    ");
		sb.append(item.getFieldId()).append(" ");
		if ("VARCHAR".equals(item.getDataType())) {
			sb.append(String.format("%s(%d)", item.getDataType(), item.getDataLength()));
		} else if ("TIMESTAMP".equals(item.getDataType())) {
			sb.append("DATETIME");
		} else if ("DECIMAL".equals(item.getDataType())) {
			Integer dl = item.getDataLength();
			Integer dp = item.getDataPrecision();
			sb.append(String.format("DECIMAL(%d,%d)", dl, dp));
		} else if (SAME_TYPE.contains(item.getDataType())) {
			sb.append(item.getDataType());
		} else if ("LONGTEXT".equals(item.getDataType()) || "TEXT".equals(item.getDataType())) {
			sb.append("TEXT");
		} else {
			BaseException.throwException("未知数据类型：{}", item.getDataType());
		}
		sb.append(" ");

		// 自增长（ALTER COLUMN 不能带 identity）
		if (!isAlert && null != item.getIsIncrement() && item.getIsIncrement() == 1) {
			// The early return leaves out the default and nullability parts for identity columns.
			sb.append(" identity ");
			return sb.toString();
		}

		// Defaults go only into create and add clauses. Numeric types are unquoted, and all other
		// types are quoted and escaped.
		if (!isAlert) {
			// 默认值
			if (StringUtil.isNotNull(item.getDefaultValue())) {
				if (GdDbVar.DBDATATYPE.NUM_TYPE.contains(item.getDataType())) {
					sb.append(String.format(" default %s ", item.getDefaultValue()));
				} else {
					sb.append(String.format(" default '%s' ", escapeLiteral(item.getDefaultValue())));
				}
			}
		}

		// 是否为空
		if (NumberTools.isZero(item.getIsCanNull())) {
			sb.append(" not null ");
		} else {
			sb.append(" null ");
		}
		return sb.toString();
	}

	@Override
	public void alterTableField(String tableId, TablesFieldForm field, TablesFieldForm dbfield) {
		String sql = this.getColumnSQL(field, true);

		if (field.getIsIncrement() == 1 && dbfield.getIsIncrement() != 1) {
			BaseException.throwException("不支持字段从其他类型转为identity类型");
		}

		// The table name comes from the field, while the description statements use the tableId
		// parameter.
		sql = String.format("ALTER TABLE %s ALTER COLUMN %s", field.getTableId(), sql);
		this.runner.executeSQL(sql);
		// 更新注释
		String comment = this.getComment(field);
		if (null == comment) {
			return;
		}
		/*** 先查询是否已添加注释 ***/
		sql = "select count(0) as COUNT from ::fn_listextendedproperty('MS_Description','SCHEMA', N'dbo','TABLE', N'%s','COLUMN', N'%s')";
		sql = String.format(sql, escapeLiteral(tableId), escapeLiteral(field.getFieldId()));
		List<Map<String, Object>> rets = this.runner.select(sql);
		Map<String, Object> ret = rets.get(0);
		Object o = ret.get("COUNT");
		// A missing COUNT is treated as 0, which leads to the add path.
		Integer c = null == o ? 0 : Integer.parseInt(o.toString());
		if (c == 0) {
			// 添加注释
			sql = "EXEC sp_addextendedproperty 'MS_Description', N'%s','SCHEMA', N'dbo','TABLE', N'%s','COLUMN', N'%s'";
		} else {
			// 更新注释
			sql = "EXEC sp_updateextendedproperty 'MS_Description', N'%s','SCHEMA', N'dbo','TABLE', N'%s','COLUMN', N'%s'";
		}
		sql = String.format(sql, comment, escapeLiteral(tableId), escapeLiteral(field.getFieldId()));
		this.runner.executeSQL(sql);
	}

	@Override
	public void addTableField(String tableId, TablesFieldForm field) {
		// Uses the create-style clause, so identity and default are allowed. A brand-new column
		// has no description yet, so the add procedure is always used.
		String sql = this.getColumnSQL(field, false);
		sql = String.format("ALTER TABLE %s ADD %s", field.getTableId(), sql);
		this.runner.executeSQL(sql);

		// 更新注释
		String comment = this.getComment(field);
		if (null == comment) {
			return;
		}
		// 添加注释
		sql = "EXEC sp_addextendedproperty 'MS_Description', N'%s','SCHEMA', N'dbo','TABLE', N'%s','COLUMN', N'%s'";
		sql = String.format(sql, comment, escapeLiteral(tableId), escapeLiteral(field.getFieldId()));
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
		String sql = "ALTER TABLE %s DROP CONSTRAINT [PK_%s]";
		if (isHaveOldPkid) {
			// 删除旧主键
			sql = String.format(sql, tableId, tableId);
			runner.executeSQL(sql);
		}
		// 增加新主键
		sql = "ALTER TABLE %s ADD CONSTRAINT [PK_%s] PRIMARY KEY (%s)";
		sql = String.format(sql, tableId, tableId, fields);
		runner.executeSQL(sql);
	}

}
