/*
 * Builds the PostgreSQL DDL for auto-increment columns: a sequence per table, a trigger function
 * per field, and a trigger per table that calls the function before each insert.
 */
package com.lorrilio.boot.tools.sqlrunner.sql;

/**
 * PostgreSQL自增字段：每表一个序列seq_<表>，插入前由触发器tg_<表>_<字段>调用触发函数取值。
 * 触发函数只按字段命名、可被多个表共用，所以函数体按触发表名（TG_TABLE_NAME）找序列。
 * 名称一律小写，与未加引号的标识符在pg_proc、pg_trigger中的存储一致。
 */
public class SqlRunnerPostgreTools {

	public static String getCreateSequenceSQL(String tableId) {
		// The lower-cased table ID matches the 'seq_' || TG_TABLE_NAME lookup inside the trigger
		// function.
		return String.format("CREATE SEQUENCE seq_%s", tableId.toLowerCase());
	}

	public static String createTriggerFunName(String fieldId) {
		return String.format("fun_auto_inc_%s", fieldId.toLowerCase());
	}

	public static String createTriggerFunctionSQL(String fieldId) {
		String f = fieldId.toLowerCase();
		// Dollar quoting lets the body contain single quotes without escaping them, and
		// quote_ident keeps the schema and sequence names intact.
		String sql = "CREATE OR REPLACE FUNCTION %s() RETURNS trigger AS $$\n"
				+ "BEGIN\n"
				+ "  IF NEW.%s IS NULL THEN\n"
				+ "    NEW.%s := nextval(quote_ident(TG_TABLE_SCHEMA) || '.' || quote_ident('seq_' || TG_TABLE_NAME));\n"
				+ "  END IF;\n"
				+ "  RETURN NEW;\n"
				+ "END;\n"
				+ "$$ LANGUAGE plpgsql";
		// The lower-cased field name fills both the IS NULL test and the assignment target.
		return String.format(sql, createTriggerFunName(fieldId), f, f);
	}

	/**
	 * 触发器名，DbUtil.isAutoIncFieldPostgre按此名在pg_trigger中查找。
	 */
	public static String getTriggerName(String tableId, String fieldId) {
		// The whole name is lower-cased, so tg_T_IDX_ID and TG_t_idx_id give the same result.
		return String.format("tg_%s_%s", tableId, fieldId).toLowerCase();
	}

	public static String getCreateTriggerSQL(String tableId, String fieldId) {
		// The table ID goes in unquoted, so PostgreSQL folds it to lower case, which is the same
		// name the sequence uses.
		return String.format("CREATE TRIGGER %s BEFORE INSERT ON %s FOR EACH ROW EXECUTE PROCEDURE %s()",
				getTriggerName(tableId, fieldId), tableId, createTriggerFunName(fieldId));
	}
}
