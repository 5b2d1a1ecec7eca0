/*
 * Decrypts Base64 AES ciphertext with a key derived from any string and returns UTF-8 text.
 * decrypt gets a 16-byte key from getKeyBytes, decodes the Base64 input, runs AES/ECB/PKCS5Padding
 * in decrypt mode and decodes the bytes as UTF-8.
 */
package com.zalrovik.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用于对加密数据进行兼容解密
 */
public class AesDecryptUtil {

    /**
     * 使用 AES ECB 模式解密字符串
     *
     * @param secretKey  密钥字符串（任意长度，会自动处理）
     * @param encryptedData  加密数据
     * @return 解密后的字符串
     * @throws Exception 解密过程中可能抛出的异常
     */
    public static String decrypt(String secretKey, String encryptedData) throws Exception {
        // Every failure, including a null key, bad Base64, a wrong key or bad padding, is rethrown
        // as a plain Exception with the prefixed message and the original as cause.
        try {
            // 1. 处理密钥兼容性
            byte[] keyBytes = getKeyBytes(secretKey);

            // 2. 创建 AES 密钥规范
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            // 3. 创建 Cipher 实例
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); // ECB 模式

            // 4. 初始化为解密模式
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            // 5. 执行解密
            byte[] encryptedBytes = Base64.decode(encryptedData, Base64.DEFAULT);
            // Input whose length is not a multiple of 16, or padding that does not match, throws
            // here.
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Exception("解密失败: " + e.getMessage(), e);
        }
    }

    /**
     * 处理密钥兼容性：将任意长度的密钥转换为 128 位（16字节）
     *
     * @param secretKey 原始密钥字符串
     * @return 16字节的密钥数组
     */
    private static byte[] getKeyBytes(String secretKey) {
        byte[] keyBytes = new byte[16]; // 128-bit AES
        byte[] keyUtf8Bytes = secretKey.getBytes(StandardCharsets.UTF_8);

        // 如果密钥长度大于16字节，截取前16字节
        if (keyUtf8Bytes.length >= 16) {
            // Truncation is by bytes, so a 3-byte UTF-8 character starting at byte index 14 keeps
            // only its first two bytes.
            System.arraycopy(keyUtf8Bytes, 0, keyBytes, 0, 16);
        } else {
            // 如果密钥长度小于16字节，用0填充
            System.arraycopy(keyUtf8Bytes, 0, keyBytes, 0, keyUtf8Bytes.length);
        }

        // A key such as "abc" becomes its 3 bytes followed by 13 zero bytes.
        return keyBytes;
    }

    /**
     * 测试解密功能
     */
    public static void testDecrypt() {
        String secretKey = "YOUR_AES_KEY";
        String encryptedData = "plBMC6DwVm5/ib/2T0iIpiYubNFTxdzitPflf6buG/8=";

        try {
            // Failures are printed rather than rethrown, so callers never see an exception.
            String decryptedData = decrypt(secretKey, encryptedData);
            System.out.println("解密结果: " + decryptedData);
        } catch (Exception e) {
            System.err.println("解密失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
