/*
 * Copies values between maps and plain objects by reflection. findField resolves a loose property
 * name to a declared instance field, and write stores a value there after running it through
 * convert. map2Bean, setFieldValue and setFieldValueSafe all end in write, so they share the same
 * conversion rules and the same preference for a public setter over direct field access. getValue
 * and list2map read fields directly without calling getters. Failures surface as BaseException,
 * which the Safe variants swallow.
 */
package com.lorrilio.framework.boot.utils.utils.beans;

import com.lorrilio.framework.boot.utils.exception.BaseException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 对象属性工具。
 * 属性名匹配时忽略大小写和下划线，所以 "SYSTEM_ID"、"system_id"、"systemId" 都对应字段 systemId；
 * 字段在本类及父类中查找，写入时优先调用 setXxx 方法。
 *
 */
public class BeanUtil {

    /**
     * 数据行转为对象：键按属性名匹配，没有对应字段的键忽略。
     * 数值（Long、BigInteger、BigDecimal、Integer 等）转为字段类型（Integer/int、Long/long、Double/double、String 等），
     * Timestamp、Date、LocalDateTime 转为 Date。
     */
    public static <T> T map2Bean(Map<String, Object> map, Class<T> clazz) {
        if (null == map) {
            return null;
        }
        T bean;
        try {
            // Requires a no-argument constructor; a missing or inaccessible one raises a
            // ReflectiveOperationException, which is rethrown as BaseException.
            bean = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BaseException("创建对象[" + clazz.getName() + "]失败：" + e.getMessage());
        }
        // Keys are applied in the map's iteration order, so when two keys resolve to the same
        // field, such as "SYSTEM_ID" and "systemId", the later one wins. A write failure on any
        // key aborts the whole mapping with BaseException.
        for (Map.Entry<String, Object> item : map.entrySet()) {
            Field field = findField(clazz, item.getKey());
            if (null != field) {
                write(bean, field, item.getValue());
            }
        }
        return bean;
    }

    /**
     * 列表转为 Map，键为每个元素属性 key 的字符串值，保持列表顺序，键相同时后者覆盖前者
     */
    public static <T> Map<String, T> list2map(List<T> list, String key) {
        Map<String, T> result = new LinkedHashMap<>();
        if (null == list) {
            return result;
        }
        for (T item : list) {
            // String.valueOf turns a null property value into the key "null". An item lacking the
            // property makes getValue throw, which stops the whole conversion.
            result.put(String.valueOf(getValue(item, key)), item);
        }
        return result;
    }

    /**
     * 取属性值；bean 为 Map 时按键取值。没有该属性时抛出 BaseException
     */
    public static Object getValue(Object bean, String name) {
        // For a Map, a missing key simply yields null instead of an exception, because no field
        // lookup happens.
        if (bean instanceof Map) {
            return ((Map<?, ?>) bean).get(name);
        }
        Field field = null == bean ? null : findField(bean.getClass(), name);
        if (null == field) {
            BaseException.throwException("属性[{}]不存在", name);
        }
        try {
            // setAccessible can fail with a RuntimeException when the module does not open the
            // package; the catch below wraps that as BaseException too.
            field.setAccessible(true);
            return field.get(bean);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new BaseException("读取属性[" + name + "]失败：" + e.getMessage());
        }
    }

    /**
     * 同 getValue，但没有该属性或读取失败时返回 null
     */
    public static Object getFieldValueSafe(Object bean, String name) {
        try {
            // Only BaseException is swallowed; for a Map bean, getValue already returns null for
            // an absent key.
            return getValue(bean, name);
        } catch (BaseException e) {
            return null;
        }
    }

    /**
     * 设置属性值（按字段类型转换），没有该属性时抛出 BaseException
     */
    public static void setFieldValue(Object bean, String name, Object value) {
        Field field = null == bean ? null : findField(bean.getClass(), name);
        if (null == field) {
            BaseException.throwException("属性[{}]不存在", name);
        }
        write(bean, field, value);
    }

    /**
     * 同 setFieldValue，但失败时不做处理
     */
    public static void setFieldValueSafe(Object bean, String name, Object value) {
        try {
            setFieldValue(bean, name, value);
        } catch (BaseException e) {
            // 忽略
        }
    }

    private static Field findField(Class<?> clazz, String name) {
        if (null == name) {
            return null;
        }
        // Both sides drop underscores and compare case-insensitively: "SYSTEM_ID" becomes
        // "SYSTEMID", which equalsIgnoreCase the field name "systemId".
        String key = name.replace("_", "");
        // Walks from the concrete class up to, but not including, Object. A subclass field
        // therefore hides a superclass field with the same normalized name, and static fields are
        // skipped.
        for (Class<?> c = clazz; null != c && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.getName().replace("_", "").equalsIgnoreCase(key)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void write(Object bean, Field field, Object value) {
        Class<?> type = field.getType();
        try {
            // Conversion happens before the null check because an empty or blank String also
            // converts to null.
            value = convert(value, type);
            // Null cannot be stored in a primitive, so the field keeps its current value instead
            // of failing.
            if (null == value && type.isPrimitive()) {
                return;
            }
            String name = field.getName();
            Method setter;
            try {
                // The setter name comes from the real field name, not the incoming key. The setter
                // must be public and take exactly the field type: a field systemId of type Long
                // needs setSystemId(Long).
                setter = bean.getClass().getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), type);
            } catch (NoSuchMethodException e) {
                setter = null;
            }
            if (null != setter) {
                setter.invoke(bean, value);
            } else {
                // Fallback for a direct write; if convert left the value in an incompatible type,
                // set throws IllegalArgumentException, which is wrapped below.
                field.setAccessible(true);
                field.set(bean, value);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new BaseException("设置属性[" + field.getName() + "]失败：" + e.getMessage());
        }
    }

    private static Object convert(Object value, Class<?> type) {
        // Date is checked before isInstance, so a Date or a subclass such as java.sql.Timestamp is
        // copied by its millisecond time into a new plain Date. A LocalDateTime is read in the
        // system default zone, and any other value, including a String, is passed through
        // unchanged.
        if (type == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof LocalDateTime) {
                return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
            }
            return value;
        }
        if (null == value || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            // toPlainString avoids exponent form: a BigDecimal of 1E+3 becomes "1000" rather than
            // "1E+3".
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        Number n;
        if (value instanceof Number) {
            n = (Number) value;
        } else if (value instanceof Boolean) {
            n = ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return null;
            }
            // Only plain decimals such as "-12.50" match. Inputs like "1e5", "+3", ".5" or "true"
            // leave n null, so the original String is returned and a later write into a numeric or
            // boolean field fails.
            n = s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
        } else {
            n = null;
        }
        if (null == n) {
            return value;
        }
        if (type == Integer.class || type == int.class) {
            // Narrowing truncates and can overflow: "12.9" gives 12, and a Long of 3000000000
            // gives -1294967296.
            return n.intValue();
        }
        if (type == Long.class || type == long.class) {
            return n.longValue();
        }
        if (type == Double.class || type == double.class) {
            return n.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return n.floatValue();
        }
        if (type == Short.class || type == short.class) {
            return n.shortValue();
        }
        if (type == BigDecimal.class) {
            // Going through toString keeps the decimal text of a Double, so 0.1 becomes exactly
            // 0.1 rather than its binary expansion.
            return new BigDecimal(n.toString());
        }
        if (type == BigInteger.class) {
            // Any fraction is dropped toward zero: "12.9" gives 12 and "-12.9" gives -12.
            return new BigDecimal(n.toString()).toBigInteger();
        }
        if (type == Boolean.class || type == boolean.class) {
            // Any non-zero int value counts as true, so 2 gives true, while 0.5 gives false
            // because intValue truncates it to 0.
            return n.intValue() != 0;
        }
        // Types not listed, such as byte, char or enums, receive the value unchanged.
        return value;
    }
}
