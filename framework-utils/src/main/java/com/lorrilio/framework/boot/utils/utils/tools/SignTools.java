/*
 * Encrypts and decrypts bytes with DES in ECB mode with PKCS5 padding, using a key taken from a
 * string, and decodes standard Base64 text. Both DES methods share the des helper.
 */
package com.lorrilio.framework.boot.utils.utils.tools;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加解密工具
 *
 */
public class SignTools {

    /**
     * DES 加密（DES/ECB/PKCS5Padding），密钥取 key 的 UTF-8 字节的前8个字节，不足8个字节时抛出 InvalidKeyException
     */
    public static byte[] DESEncrypt(byte[] data, String key) throws GeneralSecurityException {
        return des(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * DES 解密，密钥规则同 DESEncrypt；密钥不对时通常抛出 BadPaddingException
     */
    public static byte[] DESDecrypt(byte[] data, String key) throws GeneralSecurityException {
        return des(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * BASE64 解码（标准字母表）
     */
    public static byte[] decryptBASE64(String value) {
        // Rejects characters outside the standard alphabet, including line breaks, with
        // IllegalArgumentException.
        return Base64.getDecoder().decode(value);
    }

    private static byte[] des(int mode, byte[] data, String key) throws GeneralSecurityException {
        // DESKeySpec reads the first 8 bytes. In UTF-8 each Chinese character takes 3 bytes, so a
        // key of three Chinese characters is already 9 bytes and valid.
        DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        // Padding always adds 1 to 8 bytes, so both 10 bytes and 8 bytes encrypt to 16. Ciphertext
        // passed in for decryption must be a multiple of 8 bytes.
        return cipher.doFinal(data);
    }
}
