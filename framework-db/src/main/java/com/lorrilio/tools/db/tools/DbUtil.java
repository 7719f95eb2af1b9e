/*
 * Static helpers that translate between DBDialect values, GdDbVar.DBTYPE_NO integer codes, JDBC
 * URLs, driver class names and Hibernate dialect class names for MySQL, Oracle, SQL Server,
 * PostgreSQL, Gauss, DM and ShenTong. The URL builders fill in each product's default port. The
 * parsers work the other way, pulling a database name, or host and port, back out of a URL chosen
 * by its prefix. Further helpers bind a Java value to a PreparedStatement by its runtime type,
 * open and close a test connection, and ask a JdbcToolsRunner whether a column is auto-increment
 * by reading each product's catalogue tables.
 */
package com.lorrilio.tools.db.tools;

import com.lorrilio.boot.tools.sqlrunner.sql.SqlRunnerOracleTools;
import com.lorrilio.boot.tools.sqlrunner.sql.SqlRunnerPostgreTools;
import com.lorrilio.framework.boot.services.utils.datasource.DBDialect;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.GdDbVar;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DbUtil {

    /**
     * When port is null a default is substituted: 3306, 1521, 5432, 5236 or 2003. Oracle and
     * ShenTong put instName where the others put dbname, so dbname plays no part for them.
     */
    public static String getDbUrl(DBDialect dbt, String ip, Integer port, String dbname, String instName) {
        String url = "";
        if (dbt == DBDialect.MYSQL) {
            if (null == port)
                port = 3306;
            url = "jdbc:mysql://%s:%d/%s?%s";
            String parms = "useUnicode=true&allowPublicKeyRetrieval=true&characterEncoding=utf-8&failOverReadOnly=false&serverTimezone=GMT%2B8&zeroDateTimeBehavior=CONVERT_TO_NULL&useSSL=false&nullCatalogMeansCurrent=true";
            return String.format(url, ip, port, dbname, parms);
        } else if (dbt == DBDialect.ORACLE) {
            if (null == port)
                port = 1521;
            url = "jdbc:oracle:thin:@%s:%d/%s";
            // This is the service-name form. For example, host h with instName orcl gives
            // jdbc:oracle:thin:@h:1521/orcl.
            return String.format(url, ip, port, instName);
        } else if (dbt == DBDialect.POSTGRESQL || dbt == DBDialect.GAUSS) {
            if (null == port)
                port = 5432;
            url = "jdbc:postgresql://%s:%d/%s";
            return String.format(url, ip, port, dbname);
        } else if (dbt == DBDialect.DM) {
            if (null == port)
                port = 5236;
            url = "jdbc:dm://%s:%d/%s?%s";
            String parms = "keywords=XML,CONTEXT,DOMAIN,PATH,ADMIN,EXCHANGE,VERSIONS";
            return String.format(url, ip, port, dbname, parms);
        } else if (dbt == DBDialect.SHENTONG) {
            if (null == port)
                port = 2003;
            url = "jdbc:oscar://%s:%d/%s";
            return String.format(url, ip, port, instName);
        } else if (dbt == DBDialect.SQLSERVER) {
            // SQL Server treats a port of 0 like null and, unlike the other dialects, supplies no
            // default port. The host is written alone and SelectMethod=cursor is added. An
            // instance name, when given, goes in as instanceName before databaseName.
            if (null == port || 0 == port) {
                if (StringUtil.isNull(instName)) {
                    // jdbc:sqlserver://192.168.3.36;SelectMethod=cursor;databaseName=dbName"
                    url = "jdbc:sqlserver://%s;SelectMethod=cursor;databaseName=%s;encrypt=false;trustServerCertificate=true";
                    return String.format(url, ip, dbname);
                } else {
                    // jdbc:sqlserver://192.168.3.36;instanceName=MSSQLSERVER;SelectMethod=cursor;databaseName=dbName";
                    url = "jdbc:sqlserver://%s;instanceName=%s;SelectMethod=cursor;databaseName=%s;encrypt=false;trustServerCertificate=true";
                    return String.format(url, ip, instName, dbname);
                }
            } else {
                // With an explicit port the host:port pair is written and SelectMethod is left
                // out.
                if (StringUtil.isNull(instName)) {
                    // "jdbc:sqlserver://192.168.3.36:1433;databaseName=dbName;"
                    url = "jdbc:sqlserver://%s:%d;databaseName=%s;encrypt=false;trustServerCertificate=true";
                    return String.format(url, ip, port, dbname);
                } else {
                    // "jdbc:sqlserver://192.168.3.36:1433;instanceName=MSSQLSERVER;databaseName=dbName";
                    url = "jdbc:sqlserver://%s:%d;instanceName=%s;databaseName=%s;encrypt=false;trustServerCertificate=true";
                    return String.format(url, ip, port, instName, dbname);
                }
            }

        } else {
            // Unsupported dialects return null here, whereas getDbDriver and getHibernateDialect
            // throw for them.
            return null;
        }

    }

    /**
     * SQL Server URLs carry the name in a databaseName=... property. Every other URL is read as
     * ending in /name, optionally followed by a ?query.
     */
    public static String getDbNameFromUrl(String url) {
        if (StringUtil.isNull(url))
            return null;

        // jdbc:sqlserver://192.168.3.36;SelectMethod=cursor;databaseName=dbName"
        String k = "jdbc:sqlserver://";
        if (url.startsWith(k)) {
            // A SQL Server URL without any ';' has no properties, so no name can be found.
            if (url.indexOf(";") < 0) {
                return null;
            }
            // Cutting at the first ';' drops the host part, so only the properties get split. The
            // first segment starting with databaseName wins, and its text after '=' is returned.
            url = url.substring(url.indexOf(";"));
            String[] ss = url.split(";");
            for (String str : ss) {
                if (str.startsWith("databaseName")) {
                    String[] sss = str.split("=");
                    return sss[1];
                }
            }
            return null;
        }
        if (url.indexOf("?") > 0)
            url = url.substring(0, url.indexOf("?"));
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Returns host and port joined by ':'. MySQL gains :3306 when no port is given, ORACLE returns
     * what follows '@' up to the service name's '/', and POSTGRESQL gets no default port. Any other
     * prefix throws.
     */
    public static String getIpAndPortFromUrl(String url) {
        if (StringUtil.isNull(url))
            return null;

        String k = "jdbc:mysql://";
        if (url.startsWith(k)) {
            url = url.substring(k.length());
            int idx = url.indexOf("/");
            if (idx > 0) {
                url = url.substring(0, idx);
            }
            if (url.indexOf(":") > 0)
                return url;
            else
                return String.format("%s:3306", url);
        }
        k = "jdbc:oracle:thin:@";
        if (url.startsWith(k)) {
            url = url.substring(k.length());
            // For example, jdbc:oracle:thin:@h:1521/orcl gives h:1521. A URL with no '/' comes
            // back whole after the prefix.
            return url.split("/")[0];
        }
        k = "jdbc:dm://";
        if (url.startsWith(k)) {
            url = url.substring(k.length());
            if (url.indexOf("?") > 0) {
                url = url.substring(0, url.indexOf("?"));
            } 
            if(url.indexOf(":") < 0) {
                if (url.indexOf("/") < 0) {
                    url = String.format("%s:5236", url);
                }else {
                    String h = url.substring(0,url.indexOf("/"));
                    String e = url.substring(url.indexOf("/"));
                    url = String.format("%s:5236%s", h,e);
                }
            }
            url = url.replace("/", ":");
            return url;
        }
        k = "jdbc:postgresql://";
        if (url.startsWith(k)) {
            url = url.substring(k.length());
            if (url.indexOf("/") > 0) {
                return url.substring(0, url.indexOf("/"));
            } else {
                return url;
            }
        }
        k = "jdbc:sqlserver://";
        if (url.startsWith(k)) {
            url = url.substring(k.length());
            String result = null;
            // The host part runs to the first ';' and gains :1433 when it has no port. url keeps
            // the rest, so the instance lookup below searches only the properties.
            if (url.indexOf(";") > 0) {
                result = url.substring(0, url.indexOf(";"));
                url = url.substring(result.length());
                if (result.indexOf(":") < 0) {
                    result = String.format("%s:1433", result);
                }
            }

            k = "instanceName";
            // The value is read from just past the key, where + 1 skips the '=', up to the next
            // ';' or the end of the string, and then trimmed.
            if (url.indexOf(k) > 0) {
                // 取实例名，结果为 ip:port:instanceName
                String instanceName = url.substring(url.indexOf(k) + k.length() + 1);
                if(instanceName.indexOf(";")>0)
                	instanceName = instanceName.substring(0, instanceName.indexOf(";"));
                instanceName = instanceName.trim();
                instanceName = instanceName.substring(0).trim();
                result = String.format("%s:%s", result, instanceName);
            }
            return result;
        }

        BaseException.throwException("\u4e0d\u652f\u6301[{}]\u6570\u636e\u5e93\u89e3\u6790", url);
        return null;
    }

    /**
     * Prints what getIpAndPortFromUrl extracts from a SQL Server URL that has both a port and an
     * instance name.
     */
    public static void main(String[] args) {
        String url= "jdbc:sqlserver://192.168.2.234:1455;instanceName=SQL2008R2_234;SelectMethod=cursor;databaseName=sampledb;";
        System.out.print(DbUtil.getIpAndPortFromUrl(url));
    }

    /**
     * Connects by a fixed database name per dialect: mysql for MySQL, postgres for PostgreSQL and
     * Gauss, and master for SQL Server. Oracle and ShenTong connect by instName, and for DM
     * instName fills getDbUrl's database-name slot. Other dialects give null.
     */
    public static String getDefaultDbUrl(DBDialect dbt, String ip, Integer port, String instName) {
        if (dbt == DBDialect.MYSQL)
            return DbUtil.getDbUrl(dbt, ip, port, "mysql", null);
        else if (dbt == DBDialect.POSTGRESQL || dbt == DBDialect.GAUSS)
            return DbUtil.getDbUrl(dbt, ip, port, "postgres", null);
        else if (dbt == DBDialect.ORACLE || dbt == DBDialect.SHENTONG)
            return DbUtil.getDbUrl(dbt, ip, port, null, instName);
        else if (dbt == DBDialect.DM)
            return DbUtil.getDbUrl(dbt, ip, port, instName, null);
        else if (dbt == DBDialect.SQLSERVER)
            return DbUtil.getDbUrl(dbt, ip, port, "master", instName);
        else
            return null;
    }

    /**
     * 获取驱动类
     * 
     * @param dbt
     * @return
     */
    public static String getDbDriver(DBDialect dbt) {
        // Gauss shares the PostgreSQL driver class, just as getDbUrl gives it the postgresql
        // scheme.
        if (dbt == DBDialect.MYSQL) {
            return "com.mysql.cj.jdbc.Driver";
        } else if (dbt == DBDialect.ORACLE) {
            return "oracle.jdbc.OracleDriver";
        } else if (dbt == DBDialect.SHENTONG) {
            return "com.oscar.Driver";
        } else if (dbt == DBDialect.POSTGRESQL || dbt == DBDialect.GAUSS) {
            return "org.postgresql.Driver";
        } else if (dbt == DBDialect.SQLSERVER) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (dbt == DBDialect.DM) {
            return "dm.jdbc.driver.DmDriver";
        } else {
            BaseException.throwException("\u652f\u6301\u6570\u636e\u5e93\u7c7b\u578b\uff1a{}", dbt);
            return null;
        }
    }

    /**
     * 获取驱动类
     * 
     * @param dbType
     * @return
     */
    public static String getDbDriver(int dbType) {
        // Maps the GdDbVar code to a dialect and delegates. An unknown code therefore throws here
        // and never reaches the DBDialect overload.
        if (dbType == GdDbVar.DBTYPE_NO.MYSQL)
            return DbUtil.getDbDriver(DBDialect.MYSQL);
        else if (dbType == GdDbVar.DBTYPE_NO.ORACLE)
            return DbUtil.getDbDriver(DBDialect.ORACLE);
        else if (dbType == GdDbVar.DBTYPE_NO.MSSQL)
            return DbUtil.getDbDriver(DBDialect.SQLSERVER);
        else if (dbType == GdDbVar.DBTYPE_NO.DM)
            return DbUtil.getDbDriver(DBDialect.DM);
        else if (dbType == GdDbVar.DBTYPE_NO.SHENTONG)
            return DbUtil.getDbDriver(DBDialect.SHENTONG);
        else if (dbType == GdDbVar.DBTYPE_NO.POSTGRE)
            return DbUtil.getDbDriver(DBDialect.POSTGRESQL);
        else if (dbType == GdDbVar.DBTYPE_NO.GAUSS)
            return DbUtil.getDbDriver(DBDialect.GAUSS);
        else {
            BaseException.throwException("\u652f\u6301\u6570\u636e\u5e93\u7c7b\u578b\uff1a{}", dbType);
            return null;
        }
    }

    /**
     * Uses the same code-to-dialect mapping as getDbDriver(int) and then delegates to the
     * DBDialect overload.
     */
    public static String getHibernateDialect(int dbType) {
        if (dbType == GdDbVar.DBTYPE_NO.MYSQL)
            return DbUtil.getHibernateDialect(DBDialect.MYSQL);
        else if (dbType == GdDbVar.DBTYPE_NO.ORACLE)
            return DbUtil.getHibernateDialect(DBDialect.ORACLE);
        else if (dbType == GdDbVar.DBTYPE_NO.MSSQL)
            return DbUtil.getHibernateDialect(DBDialect.SQLSERVER);
        else if (dbType == GdDbVar.DBTYPE_NO.POSTGRE)
            return DbUtil.getHibernateDialect(DBDialect.POSTGRESQL);
        else if (dbType == GdDbVar.DBTYPE_NO.GAUSS)
            return DbUtil.getHibernateDialect(DBDialect.GAUSS);
        else if (dbType == GdDbVar.DBTYPE_NO.SHENTONG)
            return DbUtil.getHibernateDialect(DBDialect.SHENTONG);
        else if (dbType == GdDbVar.DBTYPE_NO.DM)
            return DbUtil.getHibernateDialect(DBDialect.DM);
        else {
            BaseException.throwException("\u652f\u6301\u6570\u636e\u5e93\u7c7b\u578b\uff1a{}", dbType);
            return null;
        }
    }

    /**
     * 获取hibernate方言
     * 
     * @param dbt
     * @return
     */
    public static String getHibernateDialect(DBDialect dbt) {
        // Unlike the driver lookup, Gauss gets a dialect class separate from PostgreSQL. MySQL
        // maps to a class in the framework's own package, while the others are named under
        // org.hibernate.dialect.
        if (dbt == DBDialect.MYSQL) {
            return "com.lorrilio.framework.boot.services.utils.datasource.dialect.MySQLDialect";
        } else if (dbt == DBDialect.ORACLE) {
            return "org.hibernate.dialect.Oracle10gDialect";
        } else if (dbt == DBDialect.DM) {
            return "org.hibernate.dialect.DmOracleDialect";
        } else if (dbt == DBDialect.SHENTONG) {
            return "org.hibernate.dialect.ShenTongDialect";
        } else if (dbt == DBDialect.POSTGRESQL) {
            return "org.hibernate.dialect.PostgreSQL10Dialect";
        } else if (dbt == DBDialect.GAUSS) {
            return "org.hibernate.dialect.OpenGaussDialect";
        } else if (dbt == DBDialect.SQLSERVER) {
            return "org.hibernate.dialect.SQLServer2008Dialect";
        } else {
            BaseException.throwException("\u652f\u6301\u6570\u636e\u5e93\u7c7b\u578b\uff1a{}", dbt);
            return null;
        }
    }

    /**
     * 获取数据库type
     * 
     * @param dbType
     * @return
     */
    public static DBDialect getDBDialect(int dbType) {
        // This is the inverse of getDbType for the seven supported codes. Any other code throws.
        if (GdDbVar.DBTYPE_NO.MYSQL == dbType) {
            return DBDialect.MYSQL;
        } else if (GdDbVar.DBTYPE_NO.ORACLE == dbType) {
            return DBDialect.ORACLE;
        } else if (GdDbVar.DBTYPE_NO.MSSQL == dbType) {
            return DBDialect.SQLSERVER;
        } else if (GdDbVar.DBTYPE_NO.POSTGRE == dbType) {
            return DBDialect.POSTGRESQL;
        } else if (GdDbVar.DBTYPE_NO.GAUSS == dbType) {
            return DBDialect.GAUSS;
        } else if (GdDbVar.DBTYPE_NO.DM == dbType) {
            return DBDialect.DM;
        } else if (GdDbVar.DBTYPE_NO.SHENTONG == dbType) {
            return DBDialect.SHENTONG;
        } else {
            BaseException.throwException("\u672a\u77e5\u6570\u636e\u5e93\u7c7b\u578b[{}]", dbType);
            return null;
        }
    }

    /**
     * An unsupported dialect yields 0 instead of throwing the way getDBDialect does.
     */
    public static int getDbType(DBDialect dbt) {
        if (dbt == DBDialect.MYSQL)
            return GdDbVar.DBTYPE_NO.MYSQL;
        else if (dbt == DBDialect.ORACLE)
            return GdDbVar.DBTYPE_NO.ORACLE;
        else if (dbt == DBDialect.SQLSERVER)
            return GdDbVar.DBTYPE_NO.MSSQL;
        else if (dbt == DBDialect.DM)
            return GdDbVar.DBTYPE_NO.DM;
        else if (dbt == DBDialect.SHENTONG)
            return GdDbVar.DBTYPE_NO.SHENTONG;
        else if (dbt == DBDialect.POSTGRESQL)
            return GdDbVar.DBTYPE_NO.POSTGRE;
        else if (dbt == DBDialect.GAUSS)
            return GdDbVar.DBTYPE_NO.GAUSS;
        else
            return 0;
    }

    /**
     * 设置参数
     * 
     * @param statement
     * @param idx
     * @param v
     * @throws SQLException
     */
    public static void setSqlParam(PreparedStatement statement, int idx, Object v) throws SQLException {
        // null is bound with the generic Types.NULL rather than a column-specific type.
        if (null == v) {
            statement.setNull(idx, Types.NULL);
        } else if (v instanceof String) {
            statement.setString(idx, (String) v);
        } else if (v instanceof Double) {
            statement.setDouble(idx, (Double) v);
        } else if (v instanceof Date) {
            Date d = (Date) v;
            statement.setTimestamp(idx, new Timestamp(d.getTime()));
        } else if (v instanceof Short) {
            statement.setShort(idx, (Short) v);
        } else if (v instanceof Long) {
            statement.setLong(idx, (Long) v);
        } else if (v instanceof Float) {
            statement.setFloat(idx, (Float) v);
        } else if (v instanceof Integer) {
            statement.setInt(idx, (Integer) v);
        } else if (v instanceof BigDecimal) {
            statement.setBigDecimal(idx, (BigDecimal) v);
        } else {
            // Types not matched above, such as Boolean or byte[], go to setObject and rely on the
            // driver's own mapping.
            statement.setObject(idx, v);
        }
    }

    /**
     * 连接测试
     * 
     * @param userName
     * @param pass
     * @param dbName
     * @param url
     * @param dbt
     */
    public static void connectTest(String userName, String pass, String dbName, String url, DBDialect dbt) {
        String driver = DbUtil.getDbDriver(dbt);
        Connection conn = null;
        // The driver class is loaded by name before DriverManager looks up a driver for the URL. A
        // missing class or a failed login both end in the BaseException below, which carries the
        // cause's message.
        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(url, userName, pass);
        } catch (Exception e) {
            BaseException.throwException("\u8fde\u63a5\u6570\u636e\u5e93\u5931\u8d25\uff1a{}", e.getMessage());
        } finally {
            // On success the connection is only opened and closed. An error while closing is
            // swallowed, so the test outcome stays the one decided above.
            if (null != conn) {
                try {
                    conn.close();
                } catch (SQLException ee) {
                }
            }
        }
    }

    /**
     * 判断是否自动增长字段（oracle)
     * 
     * @param tableId
     * @param fieldId
     * @param runner
     * @return
     */
    public static boolean isAutoIncFieldOracle(String tableId, String fieldId, JdbcToolsRunner runner) {
        // The field counts as auto-increment when user_triggers holds an INSERT trigger on the
        // table with the name SqlRunnerOracleTools derives for it. tableId and triggerName are
        // matched as given, with no change of case.
        String triggerName = SqlRunnerOracleTools.getTriggerName(tableId, fieldId);
        String sql = "select trigger_name as NAME from user_triggers where triggering_event = 'INSERT' and table_name=? and trigger_name=?";
        List<Map<String, Object>> tglist = runner.select(sql, tableId, triggerName);
        if (null != tglist && !tglist.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 是否自动增长字段（postgre）
     * 
     * @param tableId
     * @param fieldId
     * @param runner
     * @return
     */
    public static boolean isAutoIncFieldPostgre(String tableId, String fieldId, JdbcToolsRunner runner) {
        // Only the trigger name is checked, not the table it belongs to, and any matching row in
        // pg_trigger returns true.
        String triggerName = SqlRunnerPostgreTools.getTriggerName(tableId, fieldId);
        String sql = "select 1 from pg_trigger where tgname= ?";
        List<Map<String, Object>> tglist = runner.select(sql, triggerName);
        if (null != tglist && !tglist.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 是否自动增长字段（达梦)
     * 
     * @param dbname
     * @param tableId
     * @param fieldId
     * @param runner
     * @return
     */
    public static boolean isAutoIncFieldDm(String dbname, String tableId, String fieldId, JdbcToolsRunner runner) {
        String idsql = "";
        // decode gives '1' when syscolumns.info2 equals 1 and '0' otherwise. The column is found
        // by its table's object name and its own name, both as given.
        idsql += " select decode(a.info2,1,'1','0') as IS_IDENTITY ";
        idsql += " from syscolumns a,user_objects d";
        idsql += " where a.id = d.object_id";
        idsql += " and d.object_name = ?";
        idsql += " and a.name = ?";
        List<Map<String, Object>> tglist = runner.select(idsql, tableId, fieldId);
        if (null != tglist && !tglist.isEmpty()) {
            // Only the first row is read, and it returns true only when its IS_IDENTITY text
            // parses to 1.
            Map<String, Object> idr = tglist.get(0);
            Object o = idr.get("IS_IDENTITY");
            if (null != o) {
                int i = Integer.parseInt(o.toString());
                if (i == 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * 是否自动增长（神通）
     * 
     * @param dbUser
     * @param tableId
     * @param fieldId
     * @param runner
     * @return
     */
    public static boolean isAutoIncFieldShenTong(String dbUser, String tableId, String fieldId, JdbcToolsRunner runner) {
        // All three names are upper-cased before matching, and tables are limited to those owned
        // by the user named dbUser.
        String sql = "SELECT ATTISAUTO FROM V_SYS_ATTRIBUTE WHERE ATTNAME = ? AND ATTRELID IN (SELECT OID FROM V_SYS_CLASS WHERE RELNAME = ? AND RELOWNER IN ( SELECT USESYSID FROM V_SYS_USER WHERE USENAME = ? ))";
        List<Map<String, Object>> tglist = runner.select(sql, fieldId.toUpperCase(), tableId.toUpperCase(), dbUser.toUpperCase());
        if (null != tglist && !tglist.isEmpty()) {
            Map<String, Object> idr = tglist.get(0);
            // The first row's ATTISAUTO value is returned directly as a Boolean.
            return (Boolean) idr.get("ATTISAUTO");
        }
        return false;
    }
}
