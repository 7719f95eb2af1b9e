/*
 * Produces HQL fragments for callers to append to a where clause. The and, like and date helpers
 * read a named field from a BaseForm and emit a condition with a named parameter only when that
 * field has a value, so the caller must bind the same parameter names. The in and not-in helpers
 * instead inline the values as escaped literals, splitting more than 1000 values into groups
 * joined by OR, or by AND for not in. Empty input yields an always-false clause for in and an
 * always-true clause for not in, so the result can always be appended.
 */
package com.zalvario.debugger.apps.common.utils;

import com.lorrilio.framework.boot.forms.form.BaseForm;
import com.lorrilio.framework.boot.utils.utils.StringUtil;
import com.lorrilio.framework.boot.utils.utils.beans.BeanUtil;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HqlHelper {

    protected static Logger log = LoggerFactory.getLogger(HqlHelper.class);

    public static String and(BaseForm form, String colname) {
        return and(form, colname, colname);
    }

    /**
     * colname is both the form field read and the parameter name, while dbname is the column
     * written into the clause; e.g. and(form, "userName", "u.name") gives " and u.name =:userName
     * " when the field is set, and an empty string otherwise.
     */
    public static String and(BaseForm form, String colname, String dbname) {
        if (null == form || StringUtil.isNull(colname)) {
            return "";
        }
        Object value = BeanUtil.getFieldValueSafe(form, colname);
        if (StringUtil.isNull(value)) {
            return "";
        }
        return String.format(" and %s =:%s ", dbname, colname);
    }

    public static String like(BaseForm form, String colname) {
        return like(form, colname, colname);
    }

    public static String like(BaseForm form, String colname, String dbname) {
        if (null == form || StringUtil.isNull(colname)) {
            return "";
        }
        Object value = BeanUtil.getFieldValueSafe(form, colname);
        if (StringUtil.isNull(value)) {
            return "";
        }
        // SQLTools.concat puts % on both sides of the value inside the query, so the parameter is
        // bound without wildcards.
        return " and " + dbname + " like SQLTools.concat('%',:" + colname + ",'%') ";
    }

    public static String date(BaseForm form, String dbname, String dateField) {
        if (null == form) {
            return "";
        }
        // The cast requires the form field to hold a String or null; any other type throws
        // ClassCastException.
        String value = (String) BeanUtil.getFieldValueSafe(form, dateField);
        if (StringUtil.isNull(value)) {
            return "";
        }
        String fmt = getDateFormatChar(value);
        return String.format(" and %s = SQLTools.toDate(:%s,'%s')", dbname, dateField, fmt);
    }

    /**
     * start and end are field names that also serve as parameter names, and either bound may be
     * absent. The end value gets ' 23:59:59' appended and is parsed with the matching time
     * pattern, so rows from the whole end day pass the <= test.
     */
    public static String date(BaseForm form, String dbname, String start, String end) {
        if (null == form) {
            return "";
        }
        //yyyy-MM-dd
        String startDateValue = (String) BeanUtil.getFieldValueSafe(form, start);
        String endDateValue = (String) BeanUtil.getFieldValueSafe(form, end);
        if (StringUtil.isNull(startDateValue) && StringUtil.isNull(endDateValue)) {
            return "";
        }
        String sql = "";
        if (StringUtil.isNotNull(startDateValue)) {
            String fmt = getDateFormatChar(startDateValue);
            sql += String.format(" and %s >= SQLTools.toDate(:%s,'%s')", dbname, start, fmt);
        }
        if (StringUtil.isNotNull(endDateValue)) {
            String fmt = getDateFormatChar(endDateValue);
            // The pattern must gain the time part because the concatenated value now carries '
            // 23:59:59'.
            fmt = fmt + " HH:mm:ss";
            sql += String.format(" and %s <= SQLTools.toDate(SQLTools.concat(:%s,' 23:59:59'),'%s')", dbname, end, fmt);
        }
        return sql;
    }

    public static String inHQL(List<String> values, String colname) {
        return inHQL(values, colname, false);
    }

    /**
     * isNum true writes each value as a plain decimal literal, and false quotes it. count tracks
     * the current group and talCount the overall position. For example, 2500 values give ( col in
     * (v1..v1000) or col in (v1001..v2000) or col in (v2001..v2500)) .
     */
    public static String inHQL(List<String> values, String colname, boolean isNum) {
        if (StringUtil.isNull(colname) || null == values || values.isEmpty()) {
            return " 1 = 2 ";
        }
        StringBuffer sql = new StringBuffer(String.format(" ( %s in (", colname));
        int count = 0;
        int talCount = 0;
        for (String value : values) {
            addInHqlValue(value, sql, count, isNum);
            talCount++;
            count++;
            // When a group has just been closed, count comes back as 0, so the next value is
            // written without a leading comma.
            count = parseInHqlOther(count, talCount, values.size(), colname, sql, false);
        }
        sql.append(")) ");
        return sql.toString();
    }

    public static String inHQL(String[] values, String colname) {
        return inHQL(values, colname, false);
    }

    public static String inHQL(String[] values, String colname, boolean isNum) {
        if (StringUtil.isNull(colname) || null == values || values.length == 0) {
            return " 1 = 2 ";
        }
        StringBuffer sql = new StringBuffer(String.format(" ( %s in (", colname));
        int count = 0;
        int talCount = 0;
        for (String value : values) {
            addInHqlValue(value, sql, count, isNum);
            talCount++;
            count++;
            count = parseInHqlOther(count, talCount, values.length, colname, sql, false);
        }
        sql.append(")) ");
        return sql.toString();
    }

    /**
     * Splits on commas without trimming, so "a, b" yields 'a' and ' b'. Only null gets the false
     * clause; an empty string splits into one empty value and produces ( col in ('')) .
     */
    public static String inHQL(String values, String colname) {
        if (null == values) {
            return " 1 = 2 ";
        }
        return inHQL(values.split(","), colname);
    }

    /**
     * Mirrors the in variant: null means no restriction, and "" produces ( col not in ('')) .
     */
    public static String notInHQL(String values, String colname) {
        if (null == values) {
            return " 1 = 1 ";
        }
        return notInHQL(values.split(","), colname);
    }

    public static String notInHQL(String[] values, String colname) {
        return notInHQL(values, colname, false);
    }

    /**
     * Groups are joined with AND, so a value must be missing from every group to match.
     */
    public static String notInHQL(String[] values, String colname, boolean isNum) {
        if (StringUtil.isNull(colname) || null == values || values.length == 0) {
            return " 1 = 1 ";
        }
        StringBuffer sql = new StringBuffer(String.format(" ( %s not in (", colname));
        int count = 0;
        int talCount = 0;
        for (String value : values) {
            addInHqlValue(value, sql, count, isNum);
            count++;
            talCount++;
            count = parseInHqlOther(count, talCount, values.length, colname, sql, true);
        }
        sql.append(")) ");
        return sql.toString();
    }

    public static String notInHQL(List<String> values, String colname) {
        return notInHQL(values, colname, false);
    }

    public static String notInHQL(List<String> values, String colname, boolean isNum) {
        if (StringUtil.isNull(colname) || null == values || values.isEmpty()) {
            return " 1 = 1 ";
        }
        StringBuffer sql = new StringBuffer(String.format(" ( %s not in (", colname));
        int count = 0;
        int talCount = 0;
        for (String value : values) {
            addInHqlValue(value, sql, count, isNum);
            count++;
            talCount++;
            count = parseInHqlOther(count, talCount, values.size(), colname, sql, true);
        }
        sql.append(")) ");
        return sql.toString();
    }

    /**
     * Opens a new group once a group holds 1000 values, unless the value just added was the last
     * one; without that check the closing "))" would follow an empty list. The returned count is
     * the one the caller continues with.
     */
    private static int parseInHqlOther(int count, int talCount, int allCount, String colname, StringBuffer sql, boolean isNotIn) {
        if (count < 1000 || (talCount == allCount)) {
            return count;
        }
        count = 0;
        String fmt = isNotIn ? ") and %s not in (" : ") or %s in (";
        sql.append(String.format(fmt, colname));
        return count;
    }

    /**
     * Doubles single quotes and backslashes so each value stays inside its quoted literal; e.g.
     * O'Brien becomes O''Brien and a\b becomes a\\b. replaceAll takes a regex and a replacement
     * string, which is why the backslashes are escaped twice.
     */
    public static String convertSqlValue(String value) {
        if (null == value) {
            return value;
        }
        value = value.replaceAll("'", "''");
        value = value.replaceAll("\\\\", "\\\\\\\\");
        return value;
    }

    private static void addInHqlValue(String value, StringBuffer sql, int count, boolean isNum) {
        // Escaping runs before the null check; null passes through unchanged and is written as the
        // bare literal null.
        value = convertSqlValue(value);
        // count 0 marks the first value in a group, which needs no comma.
        if (count > 0) {
            sql.append(",");
        }
        if (null == value) {
            sql.append("null");
        } else {
            if (isNum) {
                sql.append(toNumberLiteral(value));
            } else {
                sql.append("'").append(value).append("'");
            }
        }
    }


    /**
     * BigDecimal checks and normalises the text, e.g. " 1e3 " becomes 1000. Non-numeric text is
     * rethrown as IllegalArgumentException with the offending value in the message.
     */
    private static String toNumberLiteral(String value) {
        try {
            return new BigDecimal(value.trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid numeric value: " + value, e);
        }
    }

    /**
     * yyyy.MM.dd /  yyyy-MM-dd
     */
    public static String getDateFormatChar(String date) {
        // A dash after the first character selects yyyy-MM-dd; failing that, a dot selects
        // yyyy.MM.dd; anything else falls back to the dash pattern. Null or empty input returns
        // null, which the date helpers never pass in.
        if (StringUtil.isNull(date)) {
            return null;
        }
        if (date.indexOf("-") > 0) {
            return "yyyy-MM-dd";
        }
        if (date.indexOf(".") > 0) {
            return "yyyy.MM.dd";
        }
        return "yyyy-MM-dd";
    }

}
