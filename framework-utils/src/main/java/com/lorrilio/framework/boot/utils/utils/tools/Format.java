/*
 * Formats and parses dates with a new SimpleDateFormat on each call, using the default time zone
 * and locale.
 */
package com.lorrilio.framework.boot.utils.utils.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 *
 */
public class Format {

    /**
     * 按格式输出日期，例如 ("yyyy-MM-dd", date)；日期为 null 时返回 null
     */
    public static String format(String pattern, Date date) {
        if (null == date) {
            return null;
        }
        // A fresh formatter is created each time because SimpleDateFormat is not thread-safe. An
        // invalid pattern throws IllegalArgumentException, which is not caught.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期，例如 ("2024-12-31", "yyyy-MM-dd")；为 null 或无法解析时返回 null
     */
    public static Date str2date(String value, String pattern) {
        if (null == value) {
            return null;
        }
        try {
            // Parsing is lenient and stops at the end of the pattern: "2024-13-01" rolls over to
            // 2025-01-01, and trailing text after a valid date is ignored.
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
