/*
 * Static string helpers: emptiness and equality checks, unique codes, MD5, JSON through one shared
 * Gson, list splitting, input screening, regex escaping, and formatting of sizes, durations and
 * version numbers. Most emptiness checks go through isNull, which trims the toString of any
 * object. checkInput raises its errors through BaseException.throwException.
 */
package com.lorrilio.framework.boot.utils.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrilio.framework.boot.utils.exception.BaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具
 *
 */
public class StringUtil {
    /**
     * A Gson instance can be shared across threads, so one is kept for all calls.
     */
    private static final Gson gson = new Gson();
    private static final SecureRandom random = new SecureRandom();
    // 输入中不允许出现的内容：引号、分号、反斜杠、反引号、尖括号、SQL注释和控制字符
    private static final Pattern unsafeInput = Pattern.compile("['\";\\\\`<>]|--|/\\*|\\*/|\\p{Cntrl}");
    // 正则表达式的元字符
    private static final String regExChars = "\\^$.|?*+()[]{}";
    /**
     * GB is the largest unit, so byteToSize shows larger sizes in GB, for example 5120.00GB.
     */
    private static final String[] sizeUnits = { "B", "KB", "MB", "GB" };
    // 版本号每段开头的数字
    private static final Pattern versionPart = Pattern.compile("^\\d{1,4}");

    /**
     * 为 null，或转为字符串后去掉前后空格为空
     */
    public static boolean isNull(Object value) {
        // toString is used for any object, so one whose text is only spaces counts as null; " "
        // gives true.
        return null == value || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }

    /**
     * 为 null 或只含空白字符
     */
    public static boolean isBlank(String value) {
        return isNull(value);
    }

    /**
     * 任意一个为空时返回 true
     */
    public static boolean isBlankOne(String... values) {
        // An empty argument list gives false.
        for (String value : values) {
            if (isNull(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCollNull(Collection<?> coll) {
        return null == coll || coll.isEmpty();
    }

    public static boolean isCollNotNull(Collection<?> coll) {
        return !isCollNull(coll);
    }

    /**
     * 比较两个字符串，两者都为 null 时相等
     */
    public static boolean equals(String a, String b) {
        return null == a ? null == b : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return null == a ? null == b : a.equalsIgnoreCase(b);
    }

    /**
     * 为空（见 isNull）时返回默认值
     */
    public static Object ifNull(Object value, Object def) {
        return isNull(value) ? def : value;
    }

    /**
     * 32位小写十六进制的唯一编码（不含“-”）
     */
    public static String GUID() {
        // A random UUID without its four hyphens leaves exactly 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 纯数字的唯一编码：当前毫秒数加6位随机数
     */
    public static String numberGUID() {
        // %06d pads the random part, so 42 becomes "000042"; two calls in the same millisecond
        // differ only by that part.
        return System.currentTimeMillis() + String.format("%06d", random.nextInt(1000000));
    }

    /**
     * UTF-8 字节的 MD5，32位小写十六进制
     */
    public static String getMd5(String value) {
        if (null == value) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Formatting a byte with %02x gives its unsigned value, so -1 prints as "ff" and
                // 10 as "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 must be present on every Java platform, so this branch only guards the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    /**
     * JSON 转对象，空串或格式错误时返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            // Gson returns null for null or empty input, and a malformed document raises a
            // JsonParseException subclass caught here.
            return gson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * 以逗号分隔的字符串转列表
     */
    public static List<String> strToList(String value) {
        return strToList(value, ",");
    }

    /**
     * 按分隔符拆分为列表，每项去掉前后空格，空项忽略
     */
    public static List<String> strToList(String value, String split) {
        List<String> result = new ArrayList<>();
        if (isNull(value)) {
            return result;
        }
        // Pattern.quote makes separators such as "." or "|" split literally; "a, ,b" gives [a, b].
        for (String item : value.split(Pattern.quote(split))) {
            if (isNotNull(item)) {
                result.add(item.trim());
            }
        }
        return result;
    }

    /**
     * 第一个分隔符之前的部分，没有分隔符时返回原字符串，例如 ("D:/app", ":") 得到 "D"
     */
    public static String substringBefore(String value, String separator) {
        if (null == value || null == separator) {
            return value;
        }
        int i = value.indexOf(separator);
        return i < 0 ? value : value.substring(0, i);
    }

    /**
     * 检查输入：为空，或含有引号、分号、反斜杠、反引号、尖括号、SQL注释符（“--”、“/*”及其结束符）、控制字符时抛出 BaseException。
     * 空格和其它常见符号（如 !@#$%^&*_-+=.:）允许。
     */
    public static void checkInput(String value, String msg) {
        if (isNull(value)) {
            // throwException always throws, so the pattern check below never sees an empty value.
            BaseException.throwException(msg);
        }
        Matcher m = unsafeInput.matcher(value);
        if (m.find()) {
            // The message names the first rejected text; with msg "名称" and value "a;b" it reads
            // "名称：不能包含[;]".
            BaseException.throwException("{}：不能包含[{}]", msg, m.group());
        }
    }

    /**
     * 转义正则表达式元字符，使字符串在正则中按字面匹配
     */
    public static String replaceRegExValue(String value) {
        if (null == value) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // The backslash is itself in the list, so "a.b" becomes "a\.b" and "a\b" becomes
            // "a\\b".
            if (regExChars.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 字节数转为可读大小：小于1KB为整数字节，例如 "512B"，否则保留两位小数，例如 "1.50KB"，最大单位GB
     */
    public static String byteToSize(Long size) {
        long bytes = null == size ? 0 : size.longValue();
        double value = bytes;
        int unit = 0;
        // Dividing stops once below 1024 or at GB; 1536 gives 1.5 with unit KB.
        while (value >= 1024 && unit < sizeUnits.length - 1) {
            value = value / 1024;
            unit++;
        }
        // A null size reports "0B", and sizes under 1024 print as whole bytes.
        if (unit == 0) {
            return bytes + sizeUnits[0];
        }
        // Locale.ROOT keeps "." as the decimal point whatever the default locale.
        return String.format(Locale.ROOT, "%.2f%s", value, sizeUnits[unit]);
    }

    /**
     * 毫秒数转为可读时长：小于1秒为“N毫秒”，否则为天、小时、分、秒，为0的单位省略，例如 3723000 得到 "1小时2分3秒"
     */
    public static String toTime(long millis) {
        // Negative values also take this branch.
        if (millis < 1000) {
            return millis + "毫秒";
        }
        long seconds = millis / 1000;
        // Whole seconds are split into days, hours, minutes and seconds; 90061000 gives 1, 1, 1,
        // 1, and the leftover 500 of 1500 milliseconds is dropped.
        long[] values = { seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60 };
        String[] units = { "天", "小时", "分", "秒" };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                sb.append(values[i]).append(units[i]);
            }
        }
        // Zero units are skipped, so 60000 gives "1分".
        return sb.toString();
    }

    /**
     * 版本号转为可比较的数字：取前4段，每段取开头的数字（不超过9999），按万进位，
     * 例如 "2.0.0" 得到 2000000000000，"1.9.5" 得到 1000900050000；空值为 0
     */
    public static long getVersionNumber(String version) {
        long result = 0;
        String[] parts = isNull(version) ? new String[0] : version.trim().split("\\.");
        for (int i = 0; i < 4; i++) {
            long part = 0;
            if (i < parts.length) {
                // Only the leading digits of a segment count: "10-beta" gives 10, "rc" gives 0,
                // and "12345" gives 1234.
                Matcher m = versionPart.matcher(parts[i].trim());
                part = m.find() ? Long.parseLong(m.group()) : 0;
            }
            // Segments beyond the fourth are ignored, and missing ones count as 0; four segments
            // of at most 9999 stay well inside a long.
            result = result * 10000 + part;
        }
        return result;
    }
}
