/*
 * Converts an amount string into Chinese uppercase money wording. Integer digits are read from the
 * left, each nonzero digit followed by its place unit within a four-digit group, with a group unit
 * at each group's lowest place; fraction digits then take 角, 分, 毫 and 厘, or 整 is appended when
 * there is no fraction.
 */
package com.lorrilio.framework.boot.utils.utils;

/**
 * 数字转换成中文大写
 *
 */
public class NumberToChinese {
    // 0-9中文大写
    private static String[] cnNums = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
    // 位级单位中文大写
    private static String[] cnRadice = { "", "拾", "佰", "仟" };
    // 节级单位
    private static String[] cnIntUnits = { "", "万", "亿", "兆", "京", "垓" };
    // 小数部分单位
    private static String[] cnDecUnits = { "角", "分", "毫", "厘" };
    // 整数部分单位
    private static String cnIntLast = "元";

    public static String conversion(String money) {
        if (StringUtil.isNull(money)) {
            return "";
        }
        // Any value parsing to zero, such as "0.00", returns 零元 without 整.
        if (Double.parseDouble(money) == 0) {
            return cnNums[0] + cnIntLast;
        }
        String[] s = money.split("\\.");
        String integer = s[0];
        String decimal = s.length > 1 ? s[1] : "";
        String cn = "";
        int d, p, q, m0;
        // 连续0的个数
        int zeroCount = 0;
        for (int i = 0, len = integer.length(); i < len; i++) {
            d = Integer.parseInt(String.valueOf(integer.charAt(i)));
            p = integer.length() - i - 1;
            // p counts places from the right; q picks the group unit and m0 the place unit, e.g.
            // p=4 gives q=1 (万) and m0=0.
            q = p / 4;
            m0 = p % 4;
            if (d == 0) {
                zeroCount++;
            } else {
                // A run of zeros is spoken as one 零 only when a nonzero digit follows, so trailing
                // zeros vanish and "10001" becomes 壹万零壹元整.
                if (zeroCount > 0) {
                    cn = cn + cnNums[0];
                }
                zeroCount = 0;
                cn = cn + cnNums[d] + cnRadice[m0];
            }
            // Skipped when the whole group was zero, so "100000000" yields 壹亿 with no 万.
            if (m0 == 0 && zeroCount < 4) {
                cn += cnIntUnits[q];
            }
        }
        // 整数部分为 0 时读作零元，"0.58" 为零元伍角捌分
        if (cn.isEmpty()) {
            cn = cnNums[0];
        }
        cn += cnIntLast;
        if (StringUtil.isNotNull(decimal)) {
            int decLen = decimal.length();
            for (int i = 0; i < decLen; i++) {
                d = Integer.parseInt(String.valueOf(decimal.charAt(i)));
                // Zero fraction digits are dropped without 零, so "0.05" gives 零元伍分.
                if (d != 0) {
                    cn += cnNums[d] + cnDecUnits[i];
                }
            }
        } else {
            cn += '整';
        }
        return cn;
    }

    public static void main(String[] args) {
        System.out.println(conversion("1001.1223"));
        System.out.println(conversion("123456789"));
        System.out.println(conversion("10001"));
        System.out.println(conversion("100100100.12"));
    }

}
