/*
 * Unchecked business exception whose throwException helper fills "{}" placeholders in order before
 * throwing.
 */
package com.lorrilio.framework.boot.utils.exception;

/**
 * 业务异常（非受检异常）
 *
 */
public class BaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }

    /**
     * 抛出业务异常，消息中的 {} 按顺序替换为参数，例如 ("系统[{}]不存在", "S1") 得到 "系统[S1]不存在"。
     * 多余的 {} 原样保留，多余的参数忽略。本方法总是抛出异常，不会正常返回。
     */
    public static void throwException(String msg, Object... args) {
        // With no arguments the message is used unchanged, so any "{}" in it stays literal.
        if (null == msg || null == args || args.length == 0) {
            throw new BaseException(msg);
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int i = msg.indexOf("{}", from);
            if (i < 0) {
                break;
            }
            sb.append(msg, from, i).append(arg);
            // Resume after the two characters of "{}"; for example ("a{}b{}", 1) gives "a1b{}".
            from = i + 2;
        }
        // The text after the last replaced placeholder, including any unfilled "{}", is appended
        // as is.
        sb.append(msg.substring(from));
        throw new BaseException(sb.toString());
    }
}
