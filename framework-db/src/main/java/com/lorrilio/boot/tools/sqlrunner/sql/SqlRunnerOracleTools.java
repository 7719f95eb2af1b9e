/*
 * Builds the names and DDL that give an Oracle table an auto-increment column. Every generated
 * name passes through limitName, so the sequence and trigger names are upper-cased and shortened
 * by the same rule.
 */
package com.lorrilio.boot.tools.sqlrunner.sql;

/**
 * Oracle自增字段：每表一个序列SEQ_<表>，插入前由触发器TG_<表>_<字段>在字段为空时取序列值。
 * 名称一律大写（与数据字典一致），超过30字节时与主键名同样截为28字符加"_0"。
 */
public class SqlRunnerOracleTools {

	private static String getSequenceName(String tableId) {
		return limitName("SEQ_" + tableId);
	}

	/**
	 * 触发器名，DbUtil.isAutoIncFieldOracle按此名在user_triggers中查找。
	 */
	public static String getTriggerName(String tableId, String fieldId) {
		return limitName(String.format("TG_%s_%s", tableId, fieldId));
	}

	public static String getCreateSequenceSQL(String tableId) {
		return String.format("CREATE SEQUENCE %s START WITH 1 INCREMENT BY 1", getSequenceName(tableId));
	}

	/**
	 * PL/SQL块必须以"END;"结束，而JdbcToolsRunner.executeSQL会去掉结尾的分号，所以末尾加换行。
	 */
	public static String getCreateTriggerSQL(String tableId, String fieldId) {
		String sql = "CREATE OR REPLACE TRIGGER %s BEFORE INSERT ON %s FOR EACH ROW WHEN (NEW.%s IS NULL) "
				+ "BEGIN SELECT %s.NEXTVAL INTO :NEW.%s FROM DUAL; END;\n";
		// Arguments follow the five %s in order: trigger name, table, field in WHEN, sequence,
		// field in INTO.
		return String.format(sql, getTriggerName(tableId, fieldId), tableId, fieldId, getSequenceName(tableId), fieldId);
	}

	private static String limitName(String name) {
		name = name.toUpperCase();
		// Length is measured in bytes of the default charset; for example, a 33-byte ASCII name
		// keeps its first 28 characters and gains "_0", giving 30.
		if (name.getBytes().length > 30) {
			name = name.substring(0, 28) + "_0";
		}
		return name;
	}
}
