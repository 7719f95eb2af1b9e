/*
 * Static helpers that treat a null Integer as 0 and convert strings or arbitrary objects to
 * integers.
 */
package com.lorrilio.framework.boot.utils.core;

/**
 * 数字工具
 *
 */
public class NumberTools {

    /**
     * 是否为 0，null 也视为 0
     */
    public static boolean isZero(Integer value) {
        return null == value || value.intValue() == 0;
    }

    /**
     * 是否不为 0，null 视为 0
     */
    public static boolean isNotZero(Integer value) {
        return !isZero(value);
    }

    /**
     * 字符串转整数，前后空格忽略，不是整数时抛出 NumberFormatException
     */
    public static Integer toInt(String value) {
        // A null value throws NullPointerException from trim before any parsing.
        return Integer.valueOf(value.trim());
    }

    /**
     * 转为整数：数字取整数部分，字符串按数字解析；null 或无法解析时返回默认值
     */
    public static int toInteger(Object value, int def) {
        if (value instanceof Number) {
            // intValue truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
            return ((Number) value).intValue();
        }
        if (null == value) {
            return def;
        }
        try {
            // Parsing as a double accepts decimals and exponents: "12.7" gives 12 and "1e3" gives
            // 1000.
            return Double.valueOf(value.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
