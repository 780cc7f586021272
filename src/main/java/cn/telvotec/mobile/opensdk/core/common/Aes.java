package cn.telvotec.mobile.opensdk.core.common;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with the JDK. encrypt wraps a key (ECB, no padding); encryptData/decrypt work on any
 * data (ECB, PKCS#5 padding); sign is a CBC-MAC (last block of AES/CBC/PKCS#5 from a zero IV).
 * Failures give null (false for verify).
 */
public class Aes {

    public static byte[] encrypt(byte[] key, byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, data);
    }

    public static byte[] encryptData(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key, data);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", key, data);
    }

    public static byte[] sign(byte[] data, byte[] key) {
        byte[] out = crypt(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", key, data);
        return out == null ? null : Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    public static boolean verify(byte[] sig, byte[] data, byte[] key) {
        byte[] mac = sign(data, key);
        return mac != null && sig != null && MessageDigest.isEqual(mac, sig);
    }

    private static byte[] crypt(int mode, String transformation, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (transformation.contains("CBC")) {
                cipher.init(mode, spec, new IvParameterSpec(new byte[16]));
            } else {
                cipher.init(mode, spec);
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
