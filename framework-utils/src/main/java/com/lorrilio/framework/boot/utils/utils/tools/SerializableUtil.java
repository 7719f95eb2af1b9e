/*
 * Converts an object graph to bytes and back with standard Java serialization.
 */
package com.lorrilio.framework.boot.utils.utils.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java 对象序列化
 *
 */
public class SerializableUtil {

    /**
     * 对象序列化为字节，对象必须可序列化
     */
    public static byte[] GetSerializable(Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream before toByteArray flushes its buffered block data. An
        // object that is not serializable raises NotSerializableException.
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(value);
        }
        return out.toByteArray();
    }

    /**
     * 字节反序列化为对象
     */
    public static Object GetObject(byte[] buffer) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buffer))) {
            // The classes of the stored objects must be loadable here, otherwise
            // ClassNotFoundException is thrown; the caller casts the result.
            return ois.readObject();
        }
    }
}
