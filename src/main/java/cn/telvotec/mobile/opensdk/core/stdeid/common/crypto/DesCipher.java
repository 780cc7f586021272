/*
 * Encrypts, decrypts and MACs data with DES and triple-DES (DESede) in ECB mode. The string
 * helpers build a triple-DES key from UTF-8 key text and pad with PKCS5. The byte helpers take a
 * raw triple-DES key and use no padding. Both sets rebuild the shared static key, factory and
 * cipher fields just before each init. encryptRaw and decryptRaw create their own single-use
 * cipher and return null on failure. encryptTwoKey, encryptList, decryptList and computeMac are
 * built from these two.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;

public class DesCipher {

    /**
     * Charset alias for UTF-8, used for both key text and plaintext, so a non-ASCII character adds
     * more than one byte to the key.
     */
    private static final String CHARSET_NAME = "UTF8";

    private static final String ALG_DESEDE = "DESede";
    /**
     * With no padding, data given to encryptBytes or decryptBytes must be a whole number of 8-byte
     * blocks, or doFinal throws.
     */
    private static final String ALG_DESEDE_ECB = ALG_DESEDE + "/ECB/NoPadding";
    // strings have any length, so they are padded
    private static final String ALG_DESEDE_ECB_PADDED = ALG_DESEDE + "/ECB/PKCS5Padding";
    /**
     * Key material and cipher shared by the four string and byte helpers; each call overwrites
     * them through setKeyString or setKeyBytes before initialising the cipher.
     */
    private static KeySpec keySpec;

    private static SecretKeyFactory keyFactory;
    private static Cipher cipher;
    private static byte[] keyBytes;
    private static SecretKey secretKey;
    private static byte[] lastKeyBytes;


    /**
     * DESedeKeySpec uses the first 24 key bytes and throws if fewer are given, so the key text
     * must encode to at least 24 UTF-8 bytes; any further bytes are ignored.
     */
    private static void setKeyString(String key) throws Exception {
        keyBytes = key.getBytes(CHARSET_NAME);
        keySpec = new DESedeKeySpec(keyBytes);
        keyFactory = SecretKeyFactory.getInstance(ALG_DESEDE);
        cipher = Cipher.getInstance(ALG_DESEDE_ECB_PADDED);
        secretKey = keyFactory.generateSecret(keySpec);
    }

    //加密字符串
    public static String encryptString(String data, String key) {
        // Stays null if any step throws, because every exception is caught and only printed.
        String ret = null;
        try {
            // Rebuilds the key and a PKCS5-padded cipher from the key text before init; a key that
            // is too short throws here and the method returns null.
            setKeyString(key);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] inputBytes = data.getBytes(CHARSET_NAME);
            // PKCS5 padding always adds 1 to 8 bytes, so 5 bytes of text give 8 bytes of
            // ciphertext and 8 bytes give 16.
            byte[] outputBytes = cipher.doFinal(inputBytes);
            // Encoded with ByteConverter.encodeToString, while decryptString reads its input with
            // Android Base64 in DEFAULT mode.
            ret = ByteConverter.encodeToString(outputBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    //解密字符串
    public static String decryptString(String encryptedStr, String key) {
        // Returns null on a short key, malformed Base64 or a failed padding check, because all
        // exceptions are caught and printed.
        String ret = null;
        try {
            setKeyString(key);

            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            byte[] inputBytes = Base64.decode(encryptedStr, Base64.DEFAULT);
            byte[] outputBytes = cipher.doFinal(inputBytes);

            // Builds the text with the platform default charset, not CHARSET_NAME.
            ret = new String(outputBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Same key setup as setKeyString, but from raw bytes and with the unpadded cipher; the array
     * must hold at least 24 bytes.
     */
    private static void setKeyBytes(byte[] key) throws Exception {
        lastKeyBytes = key;
        keySpec = new DESedeKeySpec(lastKeyBytes);
        keyFactory = SecretKeyFactory.getInstance(ALG_DESEDE);
        cipher = Cipher.getInstance(ALG_DESEDE_ECB);
        secretKey = keyFactory.generateSecret(keySpec);
    }

    //加密字节
    public static byte[] encryptBytes(byte[] data, byte[] key) throws Exception {
        // Unlike the string helpers, failures reach the caller as exceptions; for example 16 input
        // bytes give 16 output bytes, while 10 bytes throw.
        setKeyBytes(key);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(data);
    }

    //解密字节
    public static byte[] decryptBytes(byte[] data, byte[] key) throws Exception {
        // The output is the same length as the input, because no padding is stripped.
        setKeyBytes(key);

        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(data);
    }

    //64位和128位DES加密
    // key 加密密钥，8字节或16字节
    // data 要加密的数据
    // encryptedData  output
    public static boolean encryptTwoKey(ArrayList<Byte> key, ArrayList<Byte> data, ArrayList<Byte> encryptedData) {
        // Empty key or data returns false, and so does a key that is neither 8 nor 16 bytes;
        // neither case touches encryptedData. On success the ciphertext is appended after whatever
        // encryptedData already holds. With NoPadding the data must be a multiple of 8 bytes.
        if (key.size() != 0 && data.size() != 0) {
            String alg = "DES", mod = "/ECB/NoPadding";

            // An 8-byte key runs single DES over the data.
            if (key.size() == 8) {
                byte[] b1 = ByteConverter.toByteArray(key);
                byte[] b2 = ByteConverter.toByteArray(data);
                ArrayList<Byte> t = ByteConverter.toByteList(
                        encryptRaw(b1, b2, alg, mod)
                );
                encryptedData.addAll(t);
            } else if (key.size() == 16) {
                // A 16-byte key is split into K1 (bytes 0-7) and K2 (bytes 8-15). The data is
                // encrypted with K1, decrypted with K2, then encrypted again with K1.
                ArrayList<Byte> keyFirst = new ArrayList<>();
                for (int i = 0; i < 8; i++)
                    keyFirst.add(key.get(i));
                ArrayList<Byte> keySec = new ArrayList<>();
                for (int i = 8; i < 16; i++)
                    keySec.add(key.get(i));
                ArrayList<Byte> f = ByteConverter.toByteList(
                        encryptRaw(ByteConverter.toByteArray(keyFirst), ByteConverter.toByteArray(data), alg, mod)
                );
                ArrayList<Byte> s = ByteConverter.toByteList(
                        decryptRaw(ByteConverter.toByteArray(keySec), ByteConverter.toByteArray(f), alg, mod)
                );
                // f is cleared and refilled with K1 for the final encryption, because its
                // intermediate ciphertext has already been passed to the K2 step.
                f.clear();
                for (int i = 0; i < 8; i++)
                    f.add(key.get(i));
                encryptedData.addAll(
                        ByteConverter.toByteList(
                                encryptRaw(ByteConverter.toByteArray(f), ByteConverter.toByteArray(s), alg, mod)
                        )
                );
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a block holding one length byte, the data, 0x80, then zeros up to a multiple of 8,
     * and encrypts it with encryptRaw. For example, 5 data bytes give 5+2=7, remainder 7, so the
     * length is 7+8-7=8; 6 data bytes give exactly 8; 14 give 16.
     */
    public static ArrayList<Byte> encryptList(ArrayList<Byte> dataKey, ArrayList<Byte> sourceData, String alg, String mod) {
        // room for the length byte and the 0x80 marker, rounded up to whole 8-byte blocks
        int length_mod8 = (sourceData.size() + 2) % 8;
        int length;
        if (length_mod8 == 0) {
            length = sourceData.size() + 2;
        } else {
            length = sourceData.size() + 2 + 8 - length_mod8;
        }
        byte[] array = new byte[length];
        // length prefix, data, then 0x80 padding marker
        array[0] = (byte) sourceData.size();
        // index is pre-incremented, so data fills positions 1..size after the length byte. The
        // prefix cast keeps only the low 8 bits, so only sizes up to 255 come back unchanged
        // through decryptList.
        for (int i = 0, index = 0; i < sourceData.size(); i++)
            array[++index] = sourceData.get(i);
        array[sourceData.size() + 1] = (byte) 0x80;
        ArrayList<Byte> encryptedData = new ArrayList<>();
        byte[] array2 = new byte[dataKey.size()];
        for (int i = 0; i < dataKey.size(); i++)
            array2[i] = dataKey.get(i).byteValue();
        byte[] b2 = encryptRaw(array2, array, alg, mod);
        for (int i = 0; i < b2.length; i++)
            encryptedData.add(b2[i]);
        return encryptedData;
    }

    /**
     * Builds a fresh cipher from alg plus mod, for example "DES" + "/ECB/NoPadding", so it shares
     * no state with the static fields; any failure is printed and returned as null.
     */
    public static byte[] encryptRaw(byte[] key, byte[] data, String alg, String mod) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, alg);
            Cipher cipher = Cipher.getInstance(alg + mod);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encryptList: decrypts the blocks and returns only as many data bytes as the length
     * prefix gives, dropping the 0x80 marker and the zero fill.
     */
    public static ArrayList<Byte> decryptList(ArrayList<Byte> dataKey, ArrayList<Byte> sourceData, String alg, String mod) {
        byte[] array = ByteConverter.toByteArray(sourceData);
        ArrayList<Byte> encryptedData = new ArrayList<>();
        byte[] array2 = new byte[dataKey.size()];
        for (int i = 0; i < dataKey.size(); i++)
            array2[i] = dataKey.get(i).byteValue();
        // The ciphertext must be a whole number of blocks for NoPadding. The mask below reads the
        // prefix as unsigned, so a stored 0x80 means 128 data bytes, not -128.
        byte[] b2 = decryptRaw(array2, array, alg, mod);
        // the plaintext is the length prefix, the data, then the 0x80 padding marker
        for (int i = 0; i < (b2[0] & 0xFF); i++)
            encryptedData.add(b2[i + 1]);
        return encryptedData;
    }

    /**
     * Decrypting counterpart of encryptRaw: also a new cipher per call, and null on any failure.
     */
    public static byte[] decryptRaw(byte[] key, byte[] data, String alg, String mod) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, alg);
            Cipher cipher = Cipher.getInstance(alg + mod);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //计算MAC值
    // iv 初始向量
    // data 要计算机MAC的数据
    // len data 的数据长度
    // mac mac计算的结果
    public static void computeMac(ArrayList<Byte> iv, ArrayList<Byte> data, int len, ArrayList<Byte> macKey, int len_macKey, ArrayList<Byte> mac) {
        ArrayList<Byte> eData = new ArrayList<>();
        // An empty iv, data or macKey returns with mac unchanged; otherwise iv needs at least 8
        // bytes and len must not exceed data.size().
        if (iv.size() == 0 || data.size() == 0 || macKey.size() == 0) {
            return;
        }
        // Padding always adds 1 to 8 bytes, 0x80 then zeros: len 5 pads 3 (eLen 8), and len 8 pads
        // a full extra block (eLen 16).
        int mod_8 = len % 8, padNum = 0;
        if (mod_8 != 0)
            padNum = 8 - mod_8;
        else
            padNum = 8;
        int eLen = len + padNum;
        for (int i = 0; i < len; i++)
            eData.add(data.get(i));
        if (padNum != 0)
            eData.add((byte) 0x80);
        for (int i = 0; i < padNum - 1; i++)
            eData.add((byte) 0);
        String alg = "DES", mod = "/ECB/NoPadding";
        ArrayList<Byte> temp = new ArrayList<>();
        // The chaining value starts as the first 8 bytes of iv.
        for (int i = 0; i < 8; i++)
            temp.add(iv.get(i));
        // CBC chaining: each 8-byte block is XORed with the previous result and encrypted with
        // single DES under the first 8 bytes of macKey. Arrays.copyOf zero-fills a key shorter
        // than 8 bytes.
        for (int i = 0; i < eLen / 8; i++) {
            ArrayList<Byte> eData_i = new ArrayList<>();
            for (int j = 0; j < 8; j++) {

                eData_i.add((byte) (temp.get(j) ^ eData.get(i * 8 + j)));

            }
            byte[] b1 = java.util.Arrays.copyOf(ByteConverter.toByteArray(macKey), 8);
            byte[] b2 = ByteConverter.toByteArray(eData_i);
            temp = ByteConverter.toByteList(
                    encryptRaw(
                            b1, b2,
                            alg, mod)
            );
        }
        // The branch is chosen by len_macKey, not macKey.size(). With 16, the last result is also
        // decrypted with K2 (bytes 8-15) and encrypted again with K1 (bytes 0-7); any other value
        // keeps the single-DES result.
        if (len_macKey == 16) {
            ArrayList<Byte> keyFirst = new ArrayList<>();
            for (int i = 0; i < 8; i++)
                keyFirst.add(macKey.get(i));
            ArrayList<Byte> keySec = new ArrayList<>();
            for (int i = 8; i < 16; i++)
                keySec.add(macKey.get(i));
            temp = ByteConverter.toByteList(
                    decryptRaw(
                            ByteConverter.toByteArray(keySec),
                            ByteConverter.toByteArray(temp),
                            alg, mod
                    )
            );
            temp = ByteConverter.toByteList(
                    encryptRaw(
                            ByteConverter.toByteArray(keyFirst),
                            ByteConverter.toByteArray(temp),
                            alg, mod
                    )
            );
            for (int i = 0; i < 4; i++)
                mac.add(temp.get(i));
        } else {
            // In both branches only the leftmost 4 bytes of the final 8-byte block are appended to
            // mac.
            for (int i = 0; i < 4; i++)
                mac.add(temp.get(i));
        }
    }
}
