/*
 * Runs conditional SQL upgrade scripts against the configured database. execute(form) runs a
 * single step in its own transaction and returns the affected-row total. execute(list) buckets
 * groups by unionId in first-seen order and reads each union's stored version from
 * sys_plugin_setup. Every group with a higher version then runs in its own transaction and writes
 * its version back. lastsql is shared state that lets error messages name the statement that was
 * running.
 */
package com.lorrilio.tools.db.creater;

import com.lorrilio.boot.tools.sqlrunner.sql.SqlFile;
import com.lorrilio.framework.boot.services.sql.SQLToolsAdapter;
import com.lorrilio.framework.boot.utils.exception.BaseException;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.tools.db.bean.DbConfig;
import com.lorrilio.tools.db.bean.SqlUpgradeForm;
import com.lorrilio.tools.db.bean.SqlUpgradeGroupForm;
import com.lorrilio.tools.db.creater.base.BaseDbCreater;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlUpgrader extends BaseDbCreater {

    /**
     * Holds the last statement started, as written before conversion; it is never reset, so an
     * error raised before any statement runs can report one from an earlier call, or null.
     */
    private String lastsql;


    public SqlUpgrader(DbConfig ds) {
        super(ds);
    }


    /**
     * The previous auto-commit setting is restored in finally. A BaseException is rethrown
     * unchanged after rollback, and any other exception is rewrapped with lastsql.
     */
    public int execute(SqlUpgradeForm form) {
        Boolean autoCommit = null;
        try {
            autoCommit = runner.getAutoCommit();
            runner.setAutoCommit(false);
            int c = executeSqlUpgrade(form);
            runner.commit();
            return c;
        } catch (BaseException e) {
            rollback();
            throw e;
        } catch (Exception e) {
            rollback();
            BaseException.throwException("执行语句[{}]失败：{}", lastsql, e.getMessage());
            // Needed only so the method compiles, since the throw happens inside a plain method
            // call.
            return 0;
        } finally {
            // autoCommit stays null if getAutoCommit itself failed, and then there is nothing to
            // restore.
            if (null != autoCommit) {
                try {
                    runner.setAutoCommit(autoCommit);
                } catch (SQLException e) {

                }
            }
        }
    }

    /**
     * A failing rollback is swallowed so the caller still sees the original exception.
     */
    private void rollback() {
        try {
            runner.rollback();
        } catch (SQLException e) {

        }
    }

    private int executeSqlUpgrade(SqlUpgradeForm form) {
        // An empty script skips the step before the checks below, so a step with no SQL never
        // needs a count configured.
        if (StringUtil.isNull(form.getUpgradeSql())) {
            return 0;
        }
        if (StringUtil.isNull(form.getCountSql())) {
            BaseException.throwException("升级语句配置错误：没有条件统计SQL");
        }
        if (null == form.getCountNum()) {
            BaseException.throwException("升级语句配置错误：没有统计计数筏值");
        }
        if (null == form.getCountOpt()) {
            BaseException.throwException("升级语句配置错误：没有统计筏值算术");
        }

        SQLToolsAdapter sqlTools = new SQLToolsAdapter(dialect);

        String countsql = sqlTools.convert(form.getCountSql());

        // The dialect-converted count query decides the step: with countOpt 3 and countNum 0, a
        // count of 0 runs the script, while a count of 1 returns 0 without running anything.
        int c = dbToolsService.count(countsql);
        if (!isCanRun(c, form.getCountOpt(), form.getCountNum())) {
            return 0;
        }

        List<String> sqls = SqlFile.parseSql(form.getUpgradeSql());
        // From here c switches from the condition count to the sum of affected rows reported for
        // each statement.
        c = 0;
        try {
            for (String sql : sqls) {
                sql = sql.trim();
                if (StringUtil.isNull(sql)) {
                    continue;
                }
                // Recorded before conversion, so error messages show the statement as it appears
                // in the script.
                this.lastsql = sql;
                sql = sqlTools.convert(sql);
                c += runner.executeSQL(sql);
            }
        } catch (Exception e) {
            // Any statement failure becomes a BaseException, and the enclosing transaction is
            // rolled back, including the statements that already succeeded.
            BaseException.throwException("执行语句[{}]失败：{}", lastsql, e.getMessage());
        }
        return c;
    }

    public void execute(List<SqlUpgradeGroupForm> upgrades) {
        if (null == upgrades || upgrades.isEmpty()) {
            return;
        }
        // The HashMap groups items and unionIds keeps first-seen order: [A v1, B v1, A v2] runs
        // A's v1 then v2, then B.
        Map<String, List<SqlUpgradeGroupForm>> maps = new HashMap<>();
        List<String> unionIds = new ArrayList<>();

        for (SqlUpgradeGroupForm item : upgrades) {
            List<SqlUpgradeGroupForm> ls = maps.get(item.getUnionId());
            if (null == ls) {
                ls = new ArrayList<>();
                maps.put(item.getUnionId(), ls);
                unionIds.add(item.getUnionId());
            }
            ls.add(item);
        }

        for (String unionId : unionIds) {
            List<SqlUpgradeGroupForm> ls = maps.get(unionId);
            executeSqlGroupUpgrades(unionId, ls);
        }

    }

    private void executeSqlGroupUpgrades(String unionId, List<SqlUpgradeGroupForm> list) {
        if (null == list || list.isEmpty()) {
            return;
        }
        // Read once per union, so every group in the bucket is compared with the same starting
        // value: with a stored 2, groups 3 and 4 both run.
        String version = getUpdateVersion(unionId);
        if (null == version) {
            version = "0";
        }
        // A non-numeric stored value throws NumberFormatException here, outside any transaction
        // handling.
        long dbVersion = Long.parseLong(version);
        for (SqlUpgradeGroupForm item : list) {
            executeSqlUpgrades(item, dbVersion);
        }

    }

    private String getUpdateVersion(String unionId) {
        String sql = "select VALUE from sys_plugin_setup where TARGET_ID = ?";
        // The VALUE column must come back as a String for the cast below; with no row the caller
        // treats the version as 0.
        List<Map<String, Object>> list = runner.select(sql, unionId);
        if (list.isEmpty()) {
            return null;
        }
        Map<String, Object> data = list.get(0);
        // 取结果第一列的值
        String key = null;
        // The query selects one column, so the first key of the row map is VALUE.
        for (String firstKey : data.keySet()) {
            key = firstKey;
            break;
        }
        return (String) data.get(key);
    }

    private void executeSqlUpgrades(SqlUpgradeGroupForm group, long dbVersion) {
        // A group without a version always runs and records nothing; with database version 3,
        // group "3" is skipped and group "4" runs.
        if (StringUtil.isNotNull(group.getVersion())) {
            long fsVersion = Long.parseLong(group.getVersion());
            if (fsVersion <= dbVersion) {
                return;
            }
        }

        Boolean autoCommit = null;
        // Each group commits separately, so groups committed before a failure stay applied.
        try {
            autoCommit = runner.getAutoCommit();
            runner.setAutoCommit(false);
            executeSqlUpgrades(group);
            runner.commit();
        } catch (BaseException e) {
            rollback();
            throw e;
        } catch (Exception e) {
            rollback();
            BaseException.throwException("执行语句[{}]失败：{}", lastsql, e.getMessage());
        } finally {
            if (null != autoCommit) {
                try {
                    runner.setAutoCommit(autoCommit);
                } catch (SQLException e) {

                }
            }
        }
    }

    private void executeSqlUpgrades(SqlUpgradeGroupForm sqlgroup) {
        if (null == sqlgroup || null == sqlgroup.getSqls() || sqlgroup.getSqls().isEmpty()) {
            return;
        }
        List<SqlUpgradeForm> sqls = sqlgroup.getSqls();
        for (SqlUpgradeForm sql : sqls) {
            // A step skipped by its count condition still lets the group finish and record its
            // version.
            executeSqlUpgrade(sql);
        }

        if (StringUtil.isNull(sqlgroup.getVersion())) {
            return;
        }
        // Written in the same transaction as the group's statements, so a rollback also undoes the
        // version.
        updateSqlVersion(sqlgroup.getUnionId(), sqlgroup.getVersion());
    }

    private void updateSqlVersion(String unionId, String version) {
        // Update then insert: the insert happens only when no sys_plugin_setup row exists for this
        // unionId.
        String sql = "update sys_plugin_setup set VALUE = ? where TARGET_ID = ?";
        int i = runner.executeSQL(sql, version, unionId);
        if (i == 0) {
            sql = "insert into sys_plugin_setup(TARGET_ID,VALUE) values(?,?)";
            runner.executeSQL(sql, unionId, version);
        }
    }


    /** 操作类型：1 大于，2 小于，3 等于，4 大于等于，5 小于等于，6 不等于 **/
    public static boolean isCanRun(int curNum, int opt, int countNum) {
        // For example, isCanRun(5, 4, 5) is true (5 >= 5) and isCanRun(5, 6, 5) is false.
        if (1 == opt) {
            return curNum > countNum;
        }

        if (2 == opt) {
            return curNum < countNum;
        }

        if (3 == opt) {
            return curNum == countNum;
        }

        if (4 == opt) {
            return curNum >= countNum;
        }

        if (5 == opt) {
            return curNum <= countNum;
        }

        if (6 == opt) {
            return curNum != countNum;
        }

        // An unknown code is a configuration error; the return false after it only satisfies the
        // compiler.
        BaseException.throwException("升级语句配置错误：无法识别条件判断操作类型[{}]", opt);

        return false;
    }

}
