/*
 * Constant tables describing SQL column types and database vendors, used by other classes to
 * classify columns and pick dialects. Each list under DBDATATYPE holds upper-case type names, and
 * any test against one is an exact, case-sensitive List.contains. The static blocks merge the
 * smaller lists into strs, nums and dates when the class loads. DBTYPE names vendors by string,
 * and DBTYPE_NO gives them integer codes.
 */
package com.lorrilio.tools.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GdDbVar {
	
	/*===========================================
	 数据库字段类型类目
	 ===========================================*/
	public static final class DBDATATYPE {

		/**
		 * Unlike nums, this list has no TINYINT, DEC or DOUBLE, so a column can count as numeric
		 * in one list and not the other.
		 */
		public static final List<String> NUM_TYPE = Arrays.asList("INT", "SMALLINT",
                "BIGINT","DECIMAL", "INTEGER", "NUMBER");
		
		
		/** 整型 */
		public static List<String> num1 = Arrays.asList("INT","SMALLINT",
                "BIGINT", "INTEGER","TINYINT");
		
		/** 数值型 */
		public static List<String> num2 = Arrays.asList("DECIMAL", "NUMBER", "DEC","DOUBLE");

		/** 日期型 */
		public static String TIMESTAMP = "TIMESTAMP";
		public static List<String> date = Arrays.asList("DATETIME","DATE");
		
		
		
		/** 长字符型 **/
		public static List<String> str1 = Arrays.asList("TEXT", "LONGTEXT");
		
		/** 短字符型 **/
		public static List<String> str2 = Arrays.asList("VARCHAR");
		
		
		/**
		 * Static blocks run in source order after the field initializers above them, so str1 and
		 * str2 are already set here and strs becomes TEXT, LONGTEXT, VARCHAR.
		 */
		public static List<String> strs = new ArrayList<>();
		static {
			strs.addAll(str1);
			strs.addAll(str2);
		}
		
		/**
		 * The nine entries are num1 followed by num2, so lookups here see every integer and
		 * decimal name in one list.
		 */
		public static List<String> nums = new ArrayList<>();
		static {
			nums.addAll(num1);
			nums.addAll(num2);
		}
		/**
		 * Ends up as DATETIME, DATE, TIMESTAMP; TIMESTAMP is kept as a separate String field and
		 * appended last.
		 */
		public static List<String> dates = new ArrayList<>();
		static {
			dates.addAll(date);
			dates.add(TIMESTAMP);
		}
		

		/**
		 * A fixed list of nine names drawn from the categories above, not derived from them, so
		 * adding a type elsewhere does not change it.
		 */
		public static List<String> syst = Arrays.asList("BIGINT", "DATETIME",
                "DECIMAL", "INT", "LONGTEXT", "SMALLINT", "TEXT","VARCHAR","TIMESTAMP");
		
	}
	
	/*===========================================
	 数据库类型
	 ===========================================*/
	public static final class DBTYPE {

		/****************** MYSQL ********************/
		public static final String MYSQL = "MYSQL";
		/****************** MSSQL ********************/
		public static final String MSSQL = "MSSQL";
		/****************** ORACLE ********************/
		public static final String ORACLE = "ORACLE";
		
		/** 达梦数据库 **/
		public static final String DM = "DM";

	}
	
	/**
	 * Only the first four codes have a matching string in DBTYPE; POSTGRE, GAUSS and SHENTONG
	 * exist only as numbers.
	 */
	public static final class DBTYPE_NO {

		/****************** MYSQL ********************/
		public static final  int MYSQL = 1;
		/****************** ORACLE ********************/
		public static final int ORACLE = 2;
		
		/****************** MSSQL ********************/
		public static final  int MSSQL = 3;
		
		/** 达梦数据库 **/
		public static final int DM = 4;
		public static final int POSTGRE = 5;
		public static final int GAUSS = 6;
		public static final int SHENTONG = 7;
	}
	
}
