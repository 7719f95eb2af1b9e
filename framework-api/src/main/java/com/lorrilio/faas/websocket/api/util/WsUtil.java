/*
 * Static helpers for random IDs, MD5 hex digests, blank-string checks and JSON conversion. JSON
 * goes through one shared Gson instance, which is thread-safe and so can be kept static.
 */
package com.lorrilio.faas.websocket.api.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import com.google.gson.Gson;

public class WsUtil {

    private static final Gson gson = new Gson();

    /**
     * 生成32位随机串
     */
    public static String GUID() {
        // A UUID's text form has 36 characters including four hyphens; removing them leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * MD5（UTF-8），小写十六进制
     */
    public static String getMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero and prints negative bytes as two unsigned digits, so
                // 0x0a gives "0a" and the 16-byte digest always gives 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 为null或空白串
     */
    public static boolean isNull(String str) {
        // A string of whitespace only, such as "  ", also counts as null.
        return null == str || str.trim().isEmpty();
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

}
