/*
 * Runs one decimal arithmetic operation on two doubles through BigDecimal and rounds the result to
 * a given scale.
 */
package com.lorrilio.framework.boot.utils.utils.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的小数运算
 *
 */
public class DoubleUtil {

    /**
     * 按十进制精确计算 a op b，结果四舍五入（HALF_UP）保留 scale 位小数。
     * op 为 "+"、"-"、"*"、"/"，其它运算符抛出 IllegalArgumentException；除数为 0 时结果为 0。
     */
    public static Double precise(double a, double b, String op, int scale) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 is exactly 0.1.
        // precise(0.1, 0.2, "+", 2) therefore gives 0.3 instead of 0.30000000000000004, and 2.345
        // rounds HALF_UP to 2.35.
        BigDecimal x = BigDecimal.valueOf(a);
        BigDecimal y = BigDecimal.valueOf(b);
        BigDecimal r;
        switch (op) {
            case "+":
                r = x.add(y);
                break;
            case "-":
                r = x.subtract(y);
                break;
            case "*":
                r = x.multiply(y);
                break;
            case "/":
                if (y.signum() == 0) {
                    return 0d;
                }
                // Division rounds during the divide itself, because a non-terminating quotient
                // such as 1/3 would otherwise throw; 2/3 at scale 2 gives 0.67.
                return x.divide(y, scale, RoundingMode.HALF_UP).doubleValue();
            default:
                throw new IllegalArgumentException("不支持的运算符：" + op);
        }
        return r.setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
