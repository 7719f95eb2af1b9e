/*
 * Reads table structure from a live JDBC connection and parses CREATE TABLE text into the same
 * field and index forms, mapping vendor type names onto a small set of canonical types. The
 * constructor opens a connection and a JdbcToolsRunner from one DbConfig and picks a DBDialect
 * from the configured driver class. getTableFields then reads keys and columns through the
 * connection's metadata, and uses the runner for the per-dialect auto-increment lookups in DbUtil.
 * The static side needs no connection: parseCreateTableSql runs clearSqlComment, trimSql,
 * parseTableId and parseCreateFieldLine in that order, then turns each piece into a field or an
 * index. convertDataType is shared by both paths, and close releases the connection and runner.
 */
package com.lorrilio.tools.db.tools;

import com.lorrilio.framework.boot.core.components.BaseBusiness;
import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.TablesFieldForm;
import com.lorrilio.tools.db.bean.TablesForm;
import com.lorrilio.tools.db.bean.TablesIndexForm;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlTableParser extends BaseBusiness {

    /**
     * Canonical type names; convertDataType returns these unchanged, and every other branch of it
     * maps onto one of them or TIMESTAMP.
     */
    private static List<String> stdDataTypes = Arrays.asList("VARCHAR", "INT", "SMALLINT", "BIGINT", "DATETIME", "DECIMAL", "TEXT", "LONGTEXT");

    /**
     * Alias lists keyed by canonical type. Each alias appears in only one list, so the HashMap's
     * unspecified iteration order cannot change the result of convertDataType.
     */
    private static Map<String, List<String>> dtMaps = new HashMap<String, List<String>>();

    /**
     * Reserved words that checkTableField rejects as table or field IDs; lookups use the
     * upper-cased ID, so entries must stay upper case.
     */
    private static List<String> notfield = new ArrayList<String>();

    /**
     * Open JDBC connection used for metadata; set to null by close so a second close returns
     * early.
     */
    private Connection connect;

    /**
     * Chosen from the driver class name and drives every branch in getTableFields that picks
     * catalog, schema and name casing.
     */
    private DBDialect dialect;

    /**
     * Runs the DbUtil auto-increment queries; opened from the same DbConfig as the connection.
     */
    private JdbcToolsRunner runner;

    static {
        // For example, NVARCHAR2 resolves to VARCHAR and FLOAT to DECIMAL.
        dtMaps.put("VARCHAR", Arrays.asList("VARCHAR2", "NVARCHAR2", "CHAR"));
        dtMaps.put("INT", Arrays.asList("INTEGER"));
        dtMaps.put("TEXT", Arrays.asList("LONG", "CLOB", "MEDIUMTEXT"));
        dtMaps.put("SMALLINT", Arrays.asList("TINYINT"));
        dtMaps.put("DATETIME", Arrays.asList("DATE"));
        dtMaps.put("DECIMAL", Arrays.asList("FLOAT", "DOUBLE"));

        // Besides SQL keywords this includes type names and ID, so a field named ID or DATE fails
        // checkFieldId.
        notfield.add("ADD");
        notfield.add("ALL");
        notfield.add("ALLOCATE");
        notfield.add("ALTER");
        notfield.add("AND");
        notfield.add("ANY");
        notfield.add("ARE");
        notfield.add("ARRAY");
        notfield.add("AS");
        notfield.add("ASENSITIVE");
        notfield.add("ASYMMETRIC");
        notfield.add("AT");
        notfield.add("ATOMIC");
        notfield.add("AUTHORIZATION");
        notfield.add("BEGIN");
        notfield.add("BETWEEN");
        notfield.add("BIGINT");
        notfield.add("BLOB");
        notfield.add("BINARY");
        notfield.add("BOTH");
        notfield.add("BY");
        notfield.add("CALL");
        notfield.add("CALLED");
        notfield.add("CASCADED");
        notfield.add("CASE");
        notfield.add("CAST");
        notfield.add("CHAR");
        notfield.add("CHARACTER");
        notfield.add("CHECK");
        notfield.add("CLOB");
        notfield.add("CLOSE");
        notfield.add("COLLATE");
        notfield.add("COLUMN");
        notfield.add("COMMIT");
        notfield.add("CONDITION");
        notfield.add("CONNECT");
        notfield.add("CONSTRAINT");
        notfield.add("CONTINUE");
        notfield.add("CORRESPONDING");
        notfield.add("CREATE");
        notfield.add("CROSS");
        notfield.add("CUBE");
        notfield.add("CURRENT");
        notfield.add("CURRENT_DATE");
        notfield.add("CURRENT_PATH");
        notfield.add("CURRENT_ROLE");
        notfield.add("CURRENT_TIME");
        notfield.add("CURRENT_TIMESTAMP");
        notfield.add("CURRENT_USER");
        notfield.add("CURSOR");
        notfield.add("CYCLE");
        notfield.add("DATE");
        notfield.add("DAY");
        notfield.add("DEALLOCATE");
        notfield.add("DEC");
        notfield.add("DECIMAL");
        notfield.add("DECLARE");
        notfield.add("DEFAULT");
        notfield.add("DELETE");
        notfield.add("DEREF");
        notfield.add("DESCRIBE");
        notfield.add("DETERMINISTIC");
        notfield.add("DISCONNECT");
        notfield.add("DISTINCT");
        notfield.add("DO");
        notfield.add("DOUBLE");
        notfield.add("DROP");
        notfield.add("DYNAMIC");
        notfield.add("EACH");
        notfield.add("ELEMENT");
        notfield.add("ELSE");
        notfield.add("ELSIF");
        notfield.add("END");
        notfield.add("ESCAPE");
        notfield.add("EXCEPT");
        notfield.add("EXEC");
        notfield.add("EXECUTE");
        notfield.add("EXISTS");
        notfield.add("EXIT");
        notfield.add("EXTERNAL");
        notfield.add("FALSE");
        notfield.add("FETCH");
        notfield.add("FILTER");
        notfield.add("FLOAT");
        notfield.add("FOR");
        notfield.add("FOREIGN");
        notfield.add("FREE");
        notfield.add("FROM");
        notfield.add("FULL");
        notfield.add("FUNCTION");
        notfield.add("GET");
        notfield.add("GLOBAL");
        notfield.add("GRANT");
        notfield.add("GROUP");
        notfield.add("GROUPING");
        notfield.add("HANDLER");
        notfield.add("HAVING");
        notfield.add("HOLD");
        notfield.add("HOUR");
        notfield.add("ID");
        notfield.add("IDENTITY");
        notfield.add("IF");
        notfield.add("IMMEDIATE");
        notfield.add("IN");
        notfield.add("INDICATOR");
        notfield.add("INNER");
        notfield.add("INOUT");
        notfield.add("INPUT");
        notfield.add("INSENSITIVE");
        notfield.add("INSERT");
        notfield.add("INT");
        notfield.add("INTEGER");
        notfield.add("INTERSECT");
        notfield.add("INTERVAL");
        notfield.add("INTO");
        notfield.add("IS");
        notfield.add("ITERATE");
        notfield.add("JOIN");
        notfield.add("LANGUAGE");
        notfield.add("LARGE");
        notfield.add("LATERAL");
        notfield.add("LEADING");
        notfield.add("LEAVE");
        notfield.add("LEFT");
        notfield.add("LIKE");
        notfield.add("LOCAL");
        notfield.add("LOCALTIME");
        notfield.add("LOCALTIMESTAMP");
        notfield.add("LOOP");
        notfield.add("MATCH");
        notfield.add("MEMBER");
        notfield.add("MERGE");
        notfield.add("METHOD");
        notfield.add("MINUTE");
        notfield.add("MODIFIES");
        notfield.add("MODULE");
        notfield.add("MONTH");
        notfield.add("MULTISET");
        notfield.add("NATIONAL");
        notfield.add("NATURAL");
        notfield.add("NCHAR");
        notfield.add("NCLOB");
        notfield.add("NEW");
        notfield.add("NO");
        notfield.add("NONE");
        notfield.add("NOT");
        notfield.add("NULL");
        notfield.add("NUMERIC");
        notfield.add("OF");
        notfield.add("OLD");
        notfield.add("ON");
        notfield.add("ONLY");
        notfield.add("OPEN");
        notfield.add("OR");
        notfield.add("ORDER");
        notfield.add("OUT");
        notfield.add("OUTER");
        notfield.add("OUTPUT");
        notfield.add("OVER");
        notfield.add("OVERLAPS");
        notfield.add("PARAMETER");
        notfield.add("PARTITION");
        notfield.add("PRECISION");
        notfield.add("PREPARE");
        notfield.add("PRIMARY");
        notfield.add("PROCEDURE");
        notfield.add("RANGE");
        notfield.add("READS");
        notfield.add("REAL");
        notfield.add("RECURSIVE");
        notfield.add("REF");
        notfield.add("REFERENCES");
        notfield.add("REFERENCING");
        notfield.add("RELEASE");
        notfield.add("REPEAT");
        notfield.add("RESIGNAL");
        notfield.add("RESULT");
        notfield.add("RETURN");
        notfield.add("RETURNS");
        notfield.add("REVOKE");
        notfield.add("RIGHT");
        notfield.add("ROLLBACK");
        notfield.add("ROLLUP");
        notfield.add("ROW");
        notfield.add("ROWS");
        notfield.add("SAVEPOINT");
        notfield.add("SCROLL");
        notfield.add("SEARCH");
        notfield.add("SECOND");
        notfield.add("SELECT");
        notfield.add("SENSITIVE");
        notfield.add("SESSION_USE");
        notfield.add("SET");
        notfield.add("SIGNAL");
        notfield.add("SIMILAR");
        notfield.add("SMALLINT");
        notfield.add("SOME");
        notfield.add("SPECIFIC");
        notfield.add("SPECIFICTYPE");
        notfield.add("SQL");
        notfield.add("SQLEXCEPTION");
        notfield.add("SQLSTATE");
        notfield.add("SQLWARNING");
        notfield.add("START");
        notfield.add("STATIC");
        notfield.add("SUBMULTISET");
        notfield.add("SYMMETRIC");
        notfield.add("SYSTEM");
        notfield.add("SYSTEM_USER");
        notfield.add("TABLE");
        notfield.add("TABLESAMPLE");
        notfield.add("THEN");
        notfield.add("TIME");
        notfield.add("TIMESTAMP");
        notfield.add("TIMEZONE_HOUR");
        notfield.add("TIMEZONE_MINUTE");
        notfield.add("TO");
        notfield.add("TRAILING");
        notfield.add("TRANSLATION");
        notfield.add("TREAT");
        notfield.add("TRIGGER");
        notfield.add("TRUE");
        notfield.add("UNDO");
        notfield.add("UNION");
        notfield.add("UNIQUE");
        notfield.add("UNKNOWN");
        notfield.add("UNNEST");
        notfield.add("UNTIL");
        notfield.add("UPDATE");
        notfield.add("USER");
        notfield.add("USING");
        notfield.add("VALUE");
        notfield.add("VALUES");
        notfield.add("VARCHAR");
        notfield.add("VARYING");
        notfield.add("WHEN");
        notfield.add("WHENEVER");
        notfield.add("WHERE");
        notfield.add("WHILE");
        notfield.add("WINDOW");
        notfield.add("WITH");
        notfield.add("WITHIN");
        notfield.add("WITHOUT");
        notfield.add("YEAR");

    }

    /**
     * Opens everything from one DbConfig, whose device value serves both as the JDBC driver class
     * to load and as the key for DBDialect.getDBDialect.
     */
    public SqlTableParser(DbConfig dbc) {
        try {
            initConnect(dbc);
            this.runner = new JdbcToolsRunner(dbc);
            this.dialect = DBDialect.getDBDialect(dbc.getDevice());
        } catch (ClassNotFoundException | SQLException e) {
            // Releases whatever was opened before the failure, then hands the driver or connection
            // error to BaseException.throwException.
            this.close();
            BaseException.throwException("初始化失败：{}", e.getMessage());
        }
    }

    /**
     * Closes the connection, nulling it so repeated calls are no-ops, then closes the runner. A
     * SQLException from closing the connection is swallowed so the runner still gets closed.
     */
    public void close() {
        if (null == this.connect) {
            return;
        }
        try {
            this.connect.close();
            this.connect = null;
        } catch (SQLException e) {

        }
        if (null != this.runner) {
            this.runner.close();
        }
    }

    /**
     * Builds one TablesFieldForm per column of tableId, with IDs upper-cased. Primary keys are
     * read first, then auto-increment detection, then the columns, because each column row needs
     * the key list and the increment column. dbname is used as schema for the ORACLE and DM
     * dialects, as catalog otherwise; dbUser is used only for SHENTONG.
     */
    public List<TablesFieldForm> getTableFields(String dbname, String dbUser, String tableId) {
        List<TablesFieldForm> result = new ArrayList<TablesFieldForm>();
        ResultSet pkSet = null;
        ResultSet colRet = null;
        try {

            DatabaseMetaData dmd = this.connect.getMetaData();
            // Catalog, schema and name casing differ per dialect; POSTGRESQL and GAUSS lower-case
            // both catalog and table name. Any other dialect goes to BaseException.throwException.
            if ((this.dialect == DBDialect.ORACLE) || (this.dialect == DBDialect.DM)) {
                pkSet = dmd.getPrimaryKeys(null, dbname.toUpperCase(), tableId);
            } else if (this.dialect == DBDialect.SHENTONG) {
                pkSet = dmd.getPrimaryKeys(null, dbUser.toUpperCase(), tableId);
            } else if ((this.dialect == DBDialect.POSTGRESQL) || (DBDialect.GAUSS == this.dialect)) {
                pkSet = dmd.getPrimaryKeys(dbname.toLowerCase(), null, tableId.toLowerCase());
            } else if ((this.dialect == DBDialect.MYSQL) || (DBDialect.SQLSERVER == this.dialect)) {
                pkSet = dmd.getPrimaryKeys(dbname, null, tableId);
            } else {
                BaseException.throwException("不支持当前数据类型的字段解析");
            }
            // Key names are trimmed, upper-cased and de-duplicated, so a key column reported twice
            // counts once and matches the upper-cased column names below.
            List<String> pkids = new ArrayList<String>();
            while (pkSet.next()) {
                String pkid = pkSet.getString("COLUMN_NAME");
                pkid = pkid.trim().toUpperCase();
                if (pkids.contains(pkid)) {
                    continue;
                }
                pkids.add(pkid);
            }
            pkSet.close();
            String incrementFieldId = null;
            // Auto-increment detection runs only for a single-column key; with a composite key or
            // none, incrementFieldId stays null.
            if (pkids.size() == 1) {
                String fid = pkids.get(0);
                if (dialect == DBDialect.ORACLE) {
                    boolean b = DbUtil.isAutoIncFieldOracle(tableId, fid, this.runner);
                    if (b) {
                        incrementFieldId = pkids.get(0);
                    }
                } else if (dialect == DBDialect.DM) {
                    boolean b = DbUtil.isAutoIncFieldDm(dbname, tableId, fid, this.runner);
                    if (b) {
                        incrementFieldId = pkids.get(0);
                    }
                } else if (dialect == DBDialect.POSTGRESQL || DBDialect.GAUSS == dialect) {
                    boolean b = DbUtil.isAutoIncFieldPostgre(tableId, fid, this.runner);
                    if (b) {
                        incrementFieldId = pkids.get(0);
                    }
                } else if (dialect == DBDialect.SHENTONG) {
                    boolean b = DbUtil.isAutoIncFieldShenTong(dbUser, tableId, fid, this.runner);
                    if (b) {
                        incrementFieldId = pkids.get(0);
                    }
                }
            }
            if (null != incrementFieldId) {
                incrementFieldId = incrementFieldId.toUpperCase();
            }
            List<String> addcolumns = new ArrayList<String>();
            // Column lookup uses its own catalog and schema rules; DM falls into the final branch
            // here, unlike the key lookup above.
            if (this.dialect == DBDialect.ORACLE) {
                String udbn = dbname.toUpperCase();
                colRet = dmd.getColumns(this.connect.getCatalog(), udbn, tableId, "%");
            } else if ((this.dialect == DBDialect.POSTGRESQL) || (DBDialect.GAUSS == this.dialect)) {
                colRet = dmd.getColumns(dbname.toLowerCase(), null, tableId.toLowerCase(), "%");
            } else if (this.dialect == DBDialect.SHENTONG) {
                colRet = dmd.getColumns(null, dbUser.toUpperCase(), tableId, "%");
            } else {
                colRet = dmd.getColumns(dbname, null, tableId, "%");
            }

            // For these dialects the increment flag comes from the DbUtil check above; the
            // remaining dialects read the driver's IS_AUTOINCREMENT column instead.
            List<DBDialect> incdbs = Arrays.asList(DBDialect.ORACLE, DBDialect.DM, DBDialect.POSTGRESQL, DBDialect.GAUSS, DBDialect.SHENTONG);

            while (colRet.next()) {
                String columnName = colRet.getString("COLUMN_NAME");
                String columnType = colRet.getString("TYPE_NAME");
                // getInt returns 0 when the driver reports SQL NULL, so integer columns usually
                // arrive with digits 0, which convertDataType reads as no precision.
                int datasize = colRet.getInt("COLUMN_SIZE");
                int digits = colRet.getInt("DECIMAL_DIGITS");
                int nullable = colRet.getInt("NULLABLE");

                // 字段ID统一处理为大写
                columnName = columnName.trim().toUpperCase();

                // Columns are keyed by upper-cased name; a later row with the same name, in any
                // case, is dropped and the first one wins.
                if (addcolumns.contains(columnName)) {
                    continue;
                }
                addcolumns.add(columnName);
                TablesFieldForm field = new TablesFieldForm();
                field.setTableId(tableId.toUpperCase());
                field.setFieldId(columnName);
                String remarks = colRet.getString("REMARKS");
                field.setFieldName(remarks);

                if (incdbs.contains(this.dialect)) {
                    if ((null != incrementFieldId) && (incrementFieldId.equals(columnName))) {
                        field.setIsIncrement(1);
                    } else {
                        field.setIsIncrement(0);
                    }
                } else {
                    // A value of YES in any case gives 1; NO, empty or null gives 0.
                    String isIncrement = colRet.getString("IS_AUTOINCREMENT");
                    field.setIsIncrement(StringUtil.equalsIgnoreCase("YES", isIncrement) ? 1 : 0);
                }
                field.setDataLength(datasize);
                field.setDataPrecision(digits);
                // Stores the raw JDBC NULLABLE code: 0 for no nulls, 1 for nullable, 2 for
                // unknown.
                field.setIsCanNull(nullable);
                String COLUMN_DEF = colRet.getString("COLUMN_DEF");
                field.setDefaultValue(COLUMN_DEF);
                field.setIsPrimary(pkids.contains(columnName) ? 1 : 0);

                // Uses the stored length and digits, so NUMBER with size 10 and digits 0 becomes
                // BIGINT.
                String dataType = convertDataType(columnType, field.getDataLength(), field.getDataPrecision());

                field.setDataType(dataType);

                result.add(field);
            }
            colRet.close();
        } catch (SQLException e) {
            // Both result sets are closed in the finally block before the error reaches the
            // caller.
            log.error(e.getMessage(), e);
            BaseException.throwException("获取数据表结构失败：{}", e.getMessage());
        } finally {
            // 出错时也关闭结果集，已关闭的再关一次无妨
            try {
                if (null != pkSet) {
                    pkSet.close();
                }
                if (null != colRet) {
                    colRet.close();
                }
            } catch (SQLException e) {

            }
        }
        return result;
    }

    /**
     * Loads the driver class by name before asking DriverManager for the connection with the
     * config's URL, user and password.
     */
    private void initConnect(DbConfig dbc) throws ClassNotFoundException, SQLException {
        Class.forName(dbc.getDevice());
        this.connect = DriverManager.getConnection(dbc.getUrl(), dbc.getUserName(), dbc.getPass());
    }

    /**
     * Normalises a vendor type name to a canonical one; null returns null and an unknown name goes
     * to BaseException.throwException. dataLength and dataPrecision matter only for the NUMBER
     * family.
     */
    public static String convertDataType(String dataType, Integer dataLength, Integer dataPrecision) {
        if (null == dataType) {
            return dataType;
        }
        dataType = dataType.trim().toUpperCase();
        // Text from the first space onward is dropped, and then any "(": "INT UNSIGNED" gives INT.
        // Without a space, parentheses stay in the name.
        if (dataType.indexOf(" ") > 0) {
            dataType = dataType.substring(0, dataType.indexOf(" "));
            if (dataType.indexOf("(") > 0) {
                dataType = dataType.substring(0, dataType.indexOf("("));
            }
            dataType = dataType.trim();
        }
        // Canonical names return first, so DECIMAL never reaches the NUMBER branch below.
        if (stdDataTypes.contains(dataType)) {
            return dataType;
        }
        for (String t : dtMaps.keySet()) {
            List<String> ls = dtMaps.get(t);
            if (ls.contains(dataType)) {
                return t;
            }
        }
        // Catches the timestamp variants that keep a suffix, such as TIMESTAMP(6), since no space
        // was present to strip it.
        if (dataType.startsWith("TIMESTAMP")) {
            return "TIMESTAMP";
        }
        // Positive precision means DECIMAL; otherwise length chooses the width: 5 gives SMALLINT,
        // 9 gives INT, 10 gives BIGINT. A missing or zero length also gives BIGINT.
        if ("NUMBER".equals(dataType) || "NUMERIC".equals(dataType) || "DEC".equals(dataType) || "DECIMAL".equals(dataType)) {
            if ((null != dataPrecision) && (dataPrecision.intValue() > 0)) {
                return "DECIMAL";
            }
            if ((null != dataLength) && (dataLength.intValue() > 0)) {
                if (dataLength.intValue() <= 5) {
                    return "SMALLINT";
                }
                if (dataLength.intValue() <= 9) {
                    return "INT";
                }
                return "BIGINT";
            }

            return "BIGINT";
        }
        if ("INT2".equals(dataType)) {
            return "SMALLINT";
        }
        if ("INT4".equals(dataType)) {
            return "INT";
        }
        if ("INT8".equals(dataType)) {
            return "BIGINT";
        }

        // The return only satisfies the compiler after the error call.
        BaseException.throwException("不能识别数据类型：[{}]", dataType);
        return null;
    }

    /**
     * Shared validation for table and field IDs; name is the label used in each error message.
     */
    private static void checkTableField(String fieldId, String name) {
        StringUtil.checkInput(fieldId, name + "不能为空");
        fieldId = fieldId.trim();
        if (fieldId.indexOf(" ") > 0) {
            BaseException.throwException(name + "中间不能包含空格");
        }
        // Needs a leading ASCII letter and at least one more letter, digit or underscore, so a
        // one-letter ID such as "A" fails. F1 passes.
        String pattern = "[A-Za-z]+[A-Za-z0-9_]+\\w*";
        boolean isMatch = Pattern.matches(pattern, fieldId);
        if (!isMatch) {
            BaseException.throwException(name + "必须以A-Z字母开头；只能包含A-Z和0-9的数字或者‘_’");
        }
        // The pattern already needs a leading letter; this check keeps the clearer message.
        if (fieldId.startsWith("_")) {
            BaseException.throwException(name + "不允许以‘_’开头");
        }
        // The reserved-word check upper-cases the ID, so "id" is rejected like "ID".
        if (notfield.contains(fieldId.toUpperCase())) {
            BaseException.throwException("不允许建立名为[{}]的字段", fieldId);
        }
    }

    /**
     * Drops one trailing semicolon, then block comments, then line comments.
     */
    public static String clearSqlComment(String sql) {

        sql = sql.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        // Lazy match, so two comments on one line are removed separately rather than together with
        // the text between them.
        Pattern p = Pattern.compile("/\\*([\\s\\S]*?)\\*/");
        Matcher m = p.matcher(sql);
        while (m.find()) {
            String name = m.group(1);
            if (null == name) {
                continue;
            }
            // The captured body is escaped by StringUtil.replaceRegExValue before being rebuilt
            // into a pattern, so regex characters inside a comment are matched literally.
            name = StringUtil.replaceRegExValue(name);
            sql = sql.replaceFirst("/\\*" + name + "\\*/", "");
        }

        // Only when "--" appears are lines trimmed and rejoined: a line starting with "--" is
        // dropped, and "A INT, -- note" is cut to "A INT,". Otherwise line breaks and indentation
        // stay untouched.
        if (sql.indexOf("--") >= 0) {
            String[] sqls = sql.split("\n");
            StringBuffer sb = new StringBuffer();
            for (String s : sqls) {
                s = s.trim();
                if (!s.startsWith("--")) {
                    if (s.indexOf("--") > 0) {
                        s = s.substring(0, s.indexOf("--"));
                    }
                    sb.append(s).append("\n");
                }
            }
            sql = sb.toString();
        }

        return sql;
    }

    /**
     * Turns CR, LF and tab into spaces and collapses runs, so "A\t\tB" becomes "A B"; null returns
     * null.
     */
    public static String trimSql(String sql) {
        if (null == sql) {
            return sql;
        }
        sql = sql.replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
        // Each pass halves runs of spaces, so the loop repeats until no double space remains.
        for (; sql.indexOf("  ") >= 0; sql = sql.replaceAll("  ", " ")) {
        }
        return sql.trim();
    }

    /**
     * Returns null for null or empty input. After cleaning, the whole statement is upper-cased, so
     * table ID, field IDs, types and default values all come out upper case.
     */
    public static TablesForm parseCreateTableSql(String sql) {
        if (StringUtil.isNull(sql)) {
            return null;
        }
        sql = clearSqlComment(sql);
        sql = trimSql(sql).toUpperCase();
        String tableId = parseTableId(sql);
        TablesForm result = new TablesForm();
        result.setTableId(tableId);
        return parseTempTableFields(result, sql);//自定义临时表的字段
    }

    /**
     * Uses the first whole-word occurrence of the table ID in the SQL. The rest must be wrapped in
     * one pair of parentheses, so trailing table options after ")" are rejected.
     */
    private static TablesForm parseTempTableFields(TablesForm table, String sql) {
        Matcher m = Pattern.compile("(?<![A-Z0-9_])" + Pattern.quote(table.getTableId()) + "(?![A-Z0-9_])").matcher(sql.toUpperCase());
        int idx = m.find() ? m.start() : -1;
        // Everything after the table ID's first whole-word match is the body; the lookarounds keep
        // T_A from matching inside T_AB.
        String leftsql = sql.substring(idx + table.getTableId().length());
        leftsql = leftsql.trim();
        if (!leftsql.startsWith("(")) {
            BaseException.throwException("SQL语法错误：表名后必须是左括号");
        }
        if (!leftsql.endsWith(")")) {
            BaseException.throwException("SQL语法错误：必须是右括号结尾");
        }
        // Strips the outer parentheses; the inner text is split on top-level commas only.
        leftsql = leftsql.substring(1, leftsql.length() - 1);
        List<String> fieldLines = parseCreateFieldLine(leftsql);
        table.setFields(new ArrayList<>());
        table.setIndexs(new ArrayList<>());
        // Each line is tried as a field first; the field parser returns null for lines led by a
        // key or index keyword, which then go to the index parser.
        for (String line : fieldLines) {
            TablesFieldForm field = parseTempTableField(line);
            if (null != field) {
                table.getFields().add(field);
            } else {
                TablesIndexForm index = parseTempTableIndex(line);
                if (null == index) {
                    BaseException.throwException("解析[{}]语句失败", line);
                }
                table.getIndexs().add(index);
            }
        }
        return table;
    }

    /**
     * Parses a key or index clause into a TablesIndexForm. Fields hold the raw text inside the
     * first pair of parentheses, for example "A,B".
     */
    private static TablesIndexForm parseTempTableIndex(String line) {
        String temp = line.trim();
        TablesIndexForm index = new TablesIndexForm();
        // CONSTRAINT 名称 PRIMARY KEY (A)：去掉约束名，按主键解析
        if (temp.startsWith("CONSTRAINT ") && temp.indexOf(" PRIMARY KEY") > 0) {
            temp = temp.substring(temp.indexOf(" PRIMARY KEY")).trim();
        }
        // A primary key sets only the flag and fields; it keeps no index name.
        if (temp.startsWith("PRIMARY")) {
            index.setIsPrimary(1);
            String fields = temp.substring(temp.indexOf("(") + 1, temp.indexOf(")"));
            index.setFields(fields);
            return index;
        }
        // UNIQUE is removed with the word that follows it after the next step: "UNIQUE KEY UK_A
        // (A,B)" leaves "UK_A (A,B)".
        if (temp.startsWith("UNIQUE")) {
            index.setIsUnique(1);
            temp = temp.substring(temp.indexOf(" ")).trim();
        }
        // INDEX `name`(`f1`) 提出掉name;
        String tname = temp.substring(temp.indexOf(" ") + 1);
        // With no space, as in "UNIQUE (A)", indexOf returns -1 and the whole text "(A)" is kept.
        tname = tname.trim();
        String fields = tname.substring(tname.indexOf("(") + 1, tname.indexOf(")"));
        index.setFields(fields);
        // Text that starts with "(" has no name, as in "KEY (A)".
        if (tname.startsWith("(")) {
            return index;
        }
        // The name ends at the "(" when it touches it, as in IDX_A(A), or at the first space
        // otherwise.
        if (tname.indexOf(" ") < 0) {
            String name = tname.substring(0, tname.indexOf("("));
            index.setIndexName(name);
        } else {
            String name = tname.substring(0, tname.indexOf(" "));
            index.setIndexName(name);
        }
        return index;
    }

    /**
     * Parses one column clause such as "AMT DECIMAL(10,2) DEFAULT 0 NOT NULL" into ID AMT, type
     * DECIMAL, length 10, precision 2, not nullable, default "0". Returns null when the first word
     * is a key or index keyword.
     */
    private static TablesFieldForm parseTempTableField(String line) {
        String temp = line.trim();
        List<String> ks = Arrays.asList("PRIMARY", "KEY", "CONSTRAINT", "INDEX", "UNIQUE");
        // A line without a space has no ID and type pair and is rejected.
        String fieldId = temp.indexOf(" ") > 0 ? temp.substring(0, temp.indexOf(" ")) : "";
        fieldId = fieldId.trim();
        if (StringUtil.isNull(fieldId)) {
            BaseException.throwException("解析字段语法[{}]失败", line);
        }
        for (String k : ks) {
            if (k.equals(fieldId)) {
                return null;
            }
        }
        temp = temp.substring(fieldId.length()).trim();
        TablesFieldForm field = new TablesFieldForm();
        field.setFieldId(fieldId);
        String dbTypeName = temp;
        if (temp.indexOf(" ") > 0) {
            dbTypeName = temp.substring(0, temp.indexOf(" "));
        }
        temp = temp.substring(dbTypeName.length()).trim();
        dbTypeName = dbTypeName.toUpperCase().trim();
        // The text inside the parentheses is length, or length and precision: VARCHAR(20) gives
        // length 20 and no precision.
        if (dbTypeName.indexOf("(") > 0) {
            String dbType = dbTypeName.substring(0, dbTypeName.indexOf("("));
            String tp = dbTypeName.substring(dbTypeName.indexOf("(") + 1, dbTypeName.length() - 1);
            if (tp.indexOf(",") > 0) {
                String[] ss = tp.split(",");
                field.setDataLength(Integer.parseInt(ss[0]));
                field.setDataPrecision(Integer.parseInt(ss[1]));
            } else {
                field.setDataLength(Integer.parseInt(tp));
            }
            dbType = convertDataType(dbType, field.getDataLength(), field.getDataPrecision());
            field.setDataType(dbType);
        } else {
            // With no size given, convertDataType gets nulls, so a bare NUMBER becomes BIGINT.
            dbTypeName = convertDataType(dbTypeName, null, null);
            field.setDataType(dbTypeName);
        }
        // NOT NULL is recognized anywhere after the type, as in "DEFAULT 0 NOT NULL".
        if ((" " + temp + " ").indexOf(" NOT NULL ") >= 0) {
            field.setIsCanNull(0);
        } else {
            field.setIsCanNull(1);
        }
        if (StringUtil.isNull(temp)) {
            return field;
        }
        // 前后补空格，紧贴类型或在行尾的关键字也按整词找到
        temp = " " + temp + " ";

        if (temp.indexOf(" AUTO_INCREMENT") >= 0) {
            BaseException.throwException("临时表字段[{}]不允许设置为自动增长", fieldId);
        }
        if (temp.indexOf(" PRIMARY KEY ") >= 0) {
            field.setIsPrimary(1);
        }

        // Only the first word after DEFAULT is kept, quotes included, so DEFAULT 'X' stores 'X'.
        // DEFAULT NULL leaves the default unset.
        String k = " DEFAULT ";
        if (temp.indexOf(k) >= 0) {
            temp = temp.substring(temp.indexOf(k) + k.length());
            temp = temp.trim();
            if (!temp.startsWith("NULL")) {
                if (temp.indexOf(" ") > 0) {
                    temp = temp.substring(0, temp.indexOf(" "));
                    field.setDefaultValue(temp);
                } else {
                    field.setDefaultValue(temp);
                }
            }
        }

        return field;
    }

    /**
     * Expects upper-cased, single-spaced text starting with CREATE. Only TEMPORARY may come before
     * TABLE; after it IF, NOT and EXISTS are skipped, and the next word is the table ID.
     */
    public static String parseTableId(String sql) {
        String[] ks = sql.split(" ");
        String k = null;
        if (!"CREATE".equals(ks[0])) {
            BaseException.throwException("SQL语法错误：不是合法的建表语句，应该以“CREATE”开头");
        }
        boolean isStart = false;
        int pos = 1;
        while (pos < ks.length) {
            k = ks[pos];
            pos++;
            // TEMPORARY is skipped only before TABLE; after TABLE it would be taken as the table
            // name.
            if ((!isStart) && (k.equals("TEMPORARY"))) {
                continue;
            }
            if (k.equals("TABLE")) {
                isStart = true;
                continue;
            }
            if (!isStart) {
                BaseException.throwException("无法识别建表关键字[{}]", k);
            }
            if ((k.equals("IF")) || (k.equals("NOT")) || (k.equals("EXISTS"))) {
                continue;
            }
            // CREATE TABLE ... AS SELECT, or a "(" where the name should be, means no table name.
            if ((k.equals("AS")) || (k.equals("SELECT")) || (k.startsWith("("))) {
                BaseException.throwException("SQL语法错误：不是合法的建表语句，未解析出表名称");
            }
            // 表名紧贴左括号时，只取括号前的部分
            if (k.indexOf("(") > 0) {
                k = k.substring(0, k.indexOf("("));
            }

            return k.toUpperCase();
        }
        BaseException.throwException("SQL语法错误：未解析出表名称");
        return null;
    }

    /**
     * Splits a table body on commas that are outside quotes and at parenthesis depth zero. "ID
     * INT, AMT DECIMAL(10,2)" gives two pieces; the comma in "(10,2)" or in 'a,b' is kept. Pieces
     * keep their surrounding spaces.
     */
    public static List<String> parseCreateFieldLine(String sql) {
        List<String> lines = new ArrayList<String>();
        boolean isInStr = false;
        int pos = 0;
        int khcount = 0;
        char[] chs = sql.toCharArray();
        StringBuffer temp = new StringBuffer();
        while (pos < chs.length) {
            char ch = chs[pos];
            pos++;
            // Each quote flips the in-string state and is appended, so parentheses and commas
            // inside a string literal are copied through without counting.
            if (ch == '\'') {
                isInStr = !isInStr;
            }
            if (isInStr) {
                temp.append(ch);
                continue;
            }
            if (ch == '(') {
                khcount++;
            }
            if (ch == ')') {
                khcount--;
            }
            if ((khcount == 0) && (ch == ',')) {
                lines.add(temp.toString());
                temp = new StringBuffer();
                continue;
            }

            temp.append(ch);
        }
        // The text after the last comma is always added, so an empty body yields one empty piece.
        lines.add(temp.toString());

        return lines;
    }

    /**
     * Applies the shared ID rules with the field-ID label.
     */
    public static void checkFieldId(String fieldId) {
        checkTableField(fieldId, "字段ID");
    }

    /**
     * Applies the shared ID rules with the table-ID label.
     */
    public static void checkTableId(String tableId) {
        checkTableField(tableId, "表格ID");
    }

    /**
     * Runs the field-ID check on a sample that includes a non-ASCII character, which the pattern
     * does not accept.
     */
    public static void main(String[] args) {
        checkFieldId("F1F中2323_");
    }

    /**
     * Calls close when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }
}
