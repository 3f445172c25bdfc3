package com.prinolor.live.app.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES实用方法
 */
public class AES {
    private static final String KEY_ALGORITHM = "AES";
    private static final String DEFAULT_CIPHER_ALGORITHM = "AES/GCM/NoPadding";//默认的加密算法
    /**
     * GCM uses a 12-byte IV; every message is laid out as IV, then ciphertext, then the 16-byte
     * tag.
     */
    private static final int IV_LENGTH = 12;

    /**
     * AES 加密操作
     *
     * @param data 待加密内容
     * @param sKey 秘钥
     * @return 加密后的数据（IV 在前）
     */
    public static byte[] encrypt(byte[] data, String sKey) throws Exception {
        byte[] result = null;
        // A missing or wrong-length key returns null instead of throwing, so callers must check
        // for null.
        if (sKey == null) {
            System.out.print("Key为空null");
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length() != 16) {
            System.out.print("Key长度不是16位");
            return null;
        }
        SecretKeySpec keySpec = new SecretKeySpec(sKey.getBytes(), KEY_ALGORITHM);

        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        // With no IV given, the cipher makes a fresh random one on each call, read back below.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(data);
        // copyOf zero-fills up to the full length before the sealed bytes go in at offset 12; e.g.
        // 5 data bytes give 12 + 5 + 16 = 33 bytes.
        result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
        return result;
    }

    /**
     * 解密操作
     *
     * @param data 待解密内容（IV 在前）
     * @param sKey 解密密钥
     * @return 解密后的内容
     */
    public static byte[] decrypt(byte[] data, String sKey) throws Exception {
        // 判断Key是否正确
        if (sKey == null) {
            WCYLog.error("sKey为空null");
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length() != 16) {
            WCYLog.error("sKey长度不是16位");
            return null;
        }

        SecretKeySpec keySpec = new SecretKeySpec(sKey.getBytes(), KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
        // The first 12 bytes are read as the IV and the tag length is 128 bits, matching encrypt.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // doFinal throws AEADBadTagException when the key or data does not match; input shorter
        // than 12 bytes fails earlier.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
