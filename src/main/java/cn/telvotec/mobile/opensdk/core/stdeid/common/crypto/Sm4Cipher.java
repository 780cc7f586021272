/*
 * Implements the SM4 block cipher over 16-byte blocks with a 16-byte key, in CBC and ECB modes. A
 * caller gets an instance from getInstance and then calls initEncrypt or initDecrypt. Either one
 * expands the key into the 32 round keys held in roundKeys, and initDecrypt also reverses their
 * order. cbcCrypt and ecbCrypt then pass each block through cryptBlock with those keys, so the
 * direction stays fixed until the next init call. Words are carried in longs, and only their low
 * 32 bits are meaningful.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

/**
 * SM4分组密码算法实现
 * 注意加密和解密在不同模式下不能混着来
 */
public class Sm4Cipher {
    /**
     * cbcCrypt compares mode only with encryptMode, so any other value, including the initial -1,
     * takes the decryption path.
     */
    private final int decryptMode = 0;
    private final int encryptMode = 1;
    /**
     * Each init call replaces this array; ecbCrypt checks no mode, so the order of these keys
     * alone decides whether it encrypts or decrypts.
     */
    private long[] roundKeys;

    /**
     * SM4算法S盒
     */
    private byte[][] sbox = new byte[][]{
            {(byte) (0xd6), (byte) (0x90), (byte) (0xe9), (byte) (0xfe), (byte) (0xcc), (byte) (0xe1), (byte) (0x3d), (byte) (0xb7), (byte) (0x16), (byte) (0xb6), (byte) (0x14), (byte) (0xc2), (byte) (0x28), (byte) (0xfb), (byte) (0x2c), (byte) (0x05)},
            {(byte) (0x2b), (byte) (0x67), (byte) (0x9a), (byte) (0x76), (byte) (0x2a), (byte) (0xbe), (byte) (0x04), (byte) (0xc3), (byte) (0xaa), (byte) (0x44), (byte) (0x13), (byte) (0x26), (byte) (0x49), (byte) (0x86), (byte) (0x06), (byte) (0x99)},
            {(byte) (0x9c), (byte) (0x42), (byte) (0x50), (byte) (0xf4), (byte) (0x91), (byte) (0xef), (byte) (0x98), (byte) (0x7a), (byte) (0x33), (byte) (0x54), (byte) (0x0b), (byte) (0x43), (byte) (0xed), (byte) (0xcf), (byte) (0xac), (byte) (0x62)},
            {(byte) (0xe4), (byte) (0xb3), (byte) (0x1c), (byte) (0xa9), (byte) (0xc9), (byte) (0x08), (byte) (0xe8), (byte) (0x95), (byte) (0x80), (byte) (0xdf), (byte) (0x94), (byte) (0xfa), (byte) (0x75), (byte) (0x8f), (byte) (0x3f), (byte) (0xa6)},
            {(byte) (0x47), (byte) (0x07), (byte) (0xa7), (byte) (0xfc), (byte) (0xf3), (byte) (0x73), (byte) (0x17), (byte) (0xba), (byte) (0x83), (byte) (0x59), (byte) (0x3c), (byte) (0x19), (byte) (0xe6), (byte) (0x85), (byte) (0x4f), (byte) (0xa8)},
            {(byte) (0x68), (byte) (0x6b), (byte) (0x81), (byte) (0xb2), (byte) (0x71), (byte) (0x64), (byte) (0xda), (byte) (0x8b), (byte) (0xf8), (byte) (0xeb), (byte) (0x0f), (byte) (0x4b), (byte) (0x70), (byte) (0x56), (byte) (0x9d), (byte) (0x35)},
            {(byte) (0x1e), (byte) (0x24), (byte) (0x0e), (byte) (0x5e), (byte) (0x63), (byte) (0x58), (byte) (0xd1), (byte) (0xa2), (byte) (0x25), (byte) (0x22), (byte) (0x7c), (byte) (0x3b), (byte) (0x01), (byte) (0x21), (byte) (0x78), (byte) (0x87)},
            {(byte) (0xd4), (byte) (0x00), (byte) (0x46), (byte) (0x57), (byte) (0x9f), (byte) (0xd3), (byte) (0x27), (byte) (0x52), (byte) (0x4c), (byte) (0x36), (byte) (0x02), (byte) (0xe7), (byte) (0xa0), (byte) (0xc4), (byte) (0xc8), (byte) (0x9e)},
            {(byte) (0xea), (byte) (0xbf), (byte) (0x8a), (byte) (0xd2), (byte) (0x40), (byte) (0xc7), (byte) (0x38), (byte) (0xb5), (byte) (0xa3), (byte) (0xf7), (byte) (0xf2), (byte) (0xce), (byte) (0xf9), (byte) (0x61), (byte) (0x15), (byte) (0xa1)},
            {(byte) (0xe0), (byte) (0xae), (byte) (0x5d), (byte) (0xa4), (byte) (0x9b), (byte) (0x34), (byte) (0x1a), (byte) (0x55), (byte) (0xad), (byte) (0x93), (byte) (0x32), (byte) (0x30), (byte) (0xf5), (byte) (0x8c), (byte) (0xb1), (byte) (0xe3)},
            {(byte) (0x1d), (byte) (0xf6), (byte) (0xe2), (byte) (0x2e), (byte) (0x82), (byte) (0x66), (byte) (0xca), (byte) (0x60), (byte) (0xc0), (byte) (0x29), (byte) (0x23), (byte) (0xab), (byte) (0x0d), (byte) (0x53), (byte) (0x4e), (byte) (0x6f)},
            {(byte) (0xd5), (byte) (0xdb), (byte) (0x37), (byte) (0x45), (byte) (0xde), (byte) (0xfd), (byte) (0x8e), (byte) (0x2f), (byte) (0x03), (byte) (0xff), (byte) (0x6a), (byte) (0x72), (byte) (0x6d), (byte) (0x6c), (byte) (0x5b), (byte) (0x51)},
            {(byte) (0x8d), (byte) (0x1b), (byte) (0xaf), (byte) (0x92), (byte) (0xbb), (byte) (0xdd), (byte) (0xbc), (byte) (0x7f), (byte) (0x11), (byte) (0xd9), (byte) (0x5c), (byte) (0x41), (byte) (0x1f), (byte) (0x10), (byte) (0x5a), (byte) (0xd8)},
            {(byte) (0x0a), (byte) (0xc1), (byte) (0x31), (byte) (0x88), (byte) (0xa5), (byte) (0xcd), (byte) (0x7b), (byte) (0xbd), (byte) (0x2d), (byte) (0x74), (byte) (0xd0), (byte) (0x12), (byte) (0xb8), (byte) (0xe5), (byte) (0xb4), (byte) (0xb0)},
            {(byte) (0x89), (byte) (0x69), (byte) (0x97), (byte) (0x4a), (byte) (0x0c), (byte) (0x96), (byte) (0x77), (byte) (0x7e), (byte) (0x65), (byte) (0xb9), (byte) (0xf1), (byte) (0x09), (byte) (0xc5), (byte) (0x6e), (byte) (0xc6), (byte) (0x84)},
            {(byte) (0x18), (byte) (0xf0), (byte) (0x7d), (byte) (0xec), (byte) (0x3a), (byte) (0xdc), (byte) (0x4d), (byte) (0x20), (byte) (0x79), (byte) (0xee), (byte) (0x5f), (byte) (0x3e), (byte) (0xd7), (byte) (0xcb), (byte) (0x39), (byte) (0x48)},
    };

    /**
     * 系统参数中间量FK
     */
    private final long[] familyKeys = new long[]{0xa3b1bac6L, 0x56aa3350L, 0x677d9197L, 0xb27022dcL};

    /**
     * 中间量CK
     */
    private final long[] constantKeys = new long[]{0x00070e15L, 0x1c232a31L, 0x383f464dL, 0x545b6269L,
            0x70777e85L, 0x8c939aa1L, 0xa8afb6bdL, 0xc4cbd2d9L,
            0xe0e7eef5L, 0xfc030a11L, 0x181f262dL, 0x343b4249L,
            0x50575e65L, 0x6c737a81L, 0x888f969dL, 0xa4abb2b9L,
            0xc0c7ced5L, 0xdce3eaf1L, 0xf8ff060dL, 0x141b2229L,
            0x30373e45L, 0x4c535a61L, 0x686f767dL, 0x848b9299L,
            0xa0a7aeb5L, 0xbcc3cad1L, 0xd8dfe6edL, 0xf4fb0209L,
            0x10171e25L, 0x2c333a41L, 0x484f565dL, 0x646b7279L};


    /**
     * getInstance is the only way in; the array made here is replaced by expandKey when
     * initEncrypt or initDecrypt runs.
     */
    private Sm4Cipher() {
        roundKeys = new long[32];

    }

    public static Sm4Cipher getInstance() {
        return new Sm4Cipher();
    }

    /**
     * Set by initEncrypt and initDecrypt and read only by cbcCrypt.
     */
    private int mode = -1;

    /**
     * Reads four bytes big-endian into the low 32 bits, so 01 02 03 04 gives 0x01020304; fewer
     * than four bytes from start throws ArrayIndexOutOfBoundsException.
     */
    private long readWord(byte[] data, int start) {
        long x;
        x = data[start];
        x &= 0xff;
        x <<= 24;

        x &= 0xff000000;
        // Shifting a byte sign-extends values of 0x80 and up, so each mask keeps just the intended
        // eight bits; a byte 0x80 here contributes 0x00800000.
        x |= (data[start + 1] << 16) & 0x00ff0000;
        x |= (data[start + 2] << 8) & 0x0000ff00;
        x |= data[start + 3] & 0xff;
        return x;
    }

    /**
     * Big-endian inverse of readWord; it drops every bit above 32, which clears the excess that
     * rotateLeft and the XORs built on it can leave.
     */
    private byte[] wordToBytes(long value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >> 24) & 0xff);
        bytes[1] = (byte) ((value >> 16) & 0xFF);
        bytes[2] = (byte) ((value >> 8) & 0xFF);
        bytes[3] = (byte) (value & 0xFF);
        return bytes;
    }

    /**
     * 取低32位后左移
     */
    private long shiftLeft32(long value, int shift) {
        return (value & 0xFFFFFFFFl) << shift;
    }

    /**
     * 32位循环左移
     */
    private long rotateLeft(long value, int shift) {
        // The result can carry bits above 32: for 0x80000001 and shift 1, shiftLeft32 gives
        // 0x100000002, the right shift gives 1, and the OR is 0x100000003, whose low 32 bits
        // 0x00000003 are the rotation. Later steps only XOR words or split them with wordToBytes,
        // so the excess never reaches output bytes.
        return shiftLeft32(value, shift) | value >> (32 - shift);
    }

    /**
     * 获取S盒值
     */
    private byte substituteByte(byte value) {
        // Masking first maps negative bytes into 0..255; the high nibble picks the row and the low
        // nibble the column, so 0x3A reads row 3, column 10.
        int i = value & 0xFF;
        int k1 = i / 16;
        int k2 = i % 16;
        return sbox[k1][k2];
    }

    /**
     * 密钥扩展中的合成置换T'
     */
    private long keyTransform(long value) {
        // Same byte substitution as linearTransform, but the key schedule mixes with rotations by
        // 13 and 23 only.
        byte[] bytes = wordToBytes(value);
        byte[] result = new byte[4];
        result[0] = substituteByte(bytes[0]);
        result[1] = substituteByte(bytes[1]);
        result[2] = substituteByte(bytes[2]);
        result[3] = substituteByte(bytes[3]);
        long out = readWord(result, 0);
        out = out ^ rotateLeft(out, 13) ^ rotateLeft(out, 23);
        return out;
    }

    /**
     * 扩展密钥
     * 1、密钥的4个字与系统参数FK异或
     * 2、与固定值CK
     * 3、最后通过合成置换T’生成
     */
    private long[] expandKey(byte[] key) {
        // key needs at least 16 bytes; only the first 16 are read, and a null key throws
        // NullPointerException.
        long[] mkValues = new long[4];
        long[] sk = new long[36];
        long[] rk = new long[32];
        mkValues[0] = readWord(key, 0);
        mkValues[1] = readWord(key, 4);
        mkValues[2] = readWord(key, 8);
        mkValues[3] = readWord(key, 12);

        sk[0] = mkValues[0] ^ familyKeys[0];
        sk[1] = mkValues[1] ^ familyKeys[1];
        sk[2] = mkValues[2] ^ familyKeys[2];
        sk[3] = mkValues[3] ^ familyKeys[3];

        // Each pass uses the four newest words sk[i]..sk[i+3] to make sk[i+4]; 36 slots hold the 4
        // seeds plus 32 outputs, and rk takes the outputs in order, so rk[0] is sk[4] and rk[31]
        // is sk[35].
        for (int i = 0; i < 32; i++) {
            long t = sk[i + 1] ^ sk[i + 2] ^ sk[i + 3] ^ constantKeys[i];
            sk[i + 4] = sk[i] ^ keyTransform(t);
            rk[i] = sk[i + 4];
        }
        return rk;
    }

    /**
     * 合成置换T（S盒替换后线性变换）
     */
    private long linearTransform(long x) {
        byte[] bytes = wordToBytes(x);
        byte[] array = new byte[4];
        array[0] = substituteByte(bytes[0]);
        array[1] = substituteByte(bytes[1]);
        array[2] = substituteByte(bytes[2]);
        array[3] = substituteByte(bytes[3]);
        long t = readWord(array, 0);
        // The same substituted word is XORed with four rotations of it, by 2, 10, 18 and 24 bits.
        return t ^ rotateLeft(t, 2) ^ rotateLeft(t, 10) ^ rotateLeft(t, 18) ^ rotateLeft(t, 24);
    }

    /**
     * 轮函数，需要32次，通过 X[i]...X[i+3]生成 X[i+4]
     */
    private long roundFunction(long x, long x1, long x2, long x3, long rki) {
        // x is the oldest word of the sliding window of four, and the returned word becomes the
        // newest.
        return x ^ linearTransform(x1 ^ x2 ^ x3 ^ rki);
    }

    /**
     * 获取经过轮变换后的值
     */
    private byte[] cryptBlock(long[] roundKeys, byte[] data) {
        // All 36 words are kept so that the window for round i is simply x[i]..x[i+3].
        long[] x = new long[36];
        x[0] = readWord(data, 0);
        x[1] = readWord(data, 4);
        x[2] = readWord(data, 8);
        x[3] = readWord(data, 12);
        for (int i = 0; i < 32; i++) {
            x[i + 4] = roundFunction(x[i], x[i + 1], x[i + 2], x[i + 3], roundKeys[i]);
        }
        // Output is the last four words in reverse order, with x[35] first and x[32] last.
        byte[] result = new byte[16];
        byte[] bytes = wordToBytes(x[35]);
        System.arraycopy(bytes, 0, result, 0, 4);

        bytes = wordToBytes(x[34]);
        System.arraycopy(bytes, 0, result, 4, 4);

        bytes = wordToBytes(x[33]);
        System.arraycopy(bytes, 0, result, 8, 4);

        bytes = wordToBytes(x[32]);
        System.arraycopy(bytes, 0, result, 12, 4);
        return result;
    }

    /**
     * 初始化解密
     */
    public void initDecrypt(byte[] keyBytes) {
        mode = decryptMode;
        roundKeys = expandKey(keyBytes);
        // Decryption runs the same rounds with the round keys reversed; swapping i and 31-i for i
        // below 16 reverses all 32, e.g. roundKeys[0] with [31] and [15] with [16].
        for (int i = 0; i < 16; i++) {
            long temp = roundKeys[i];
            roundKeys[i] = roundKeys[31 - i];
            roundKeys[31 - i] = temp;
        }
    }

    /**
     * 初始化加密
     */
    public void initEncrypt(byte[] keyBytes) {
        mode = encryptMode;
        // Encryption keeps the schedule in the order expandKey produced.
        roundKeys = expandKey(keyBytes);
    }

    /**
     * CBC加密解密
     */
    public byte[] cbcCrypt(byte[] iv, byte[] data) {
        byte[] buffer = new byte[16];
        // Invalid input returns null rather than throwing; an iv longer than 16 bytes uses only
        // its first 16.
        if (iv == null || iv.length < 16) {
            return null;
        }
        // No padding is added, so data must be whole blocks; empty data passes and yields an empty
        // array.
        if (data == null || data.length % 16 > 0){
            return null;
        }
        // buffer is the chaining value: the iv for the first block, then the previous ciphertext
        // block.
        System.arraycopy(iv, 0, buffer, 0, 16);
        int num_blocks = data.length / 16;
        byte[] result = new byte[data.length];
        //encrypt
        if (mode == encryptMode) {
            byte[] block = new byte[16];
            for (int i = 0; i < num_blocks; i++) {
                for (int j = 0; j < 16; j++) {
                    // Plaintext is XORed with the chaining value before encryption, so equal
                    // plaintext blocks encrypt differently.
                    block[j] = (byte) (data[i * 16 + j] ^ buffer[j]);
                }
                // cryptBlock returns a new array, so block is rebound on each pass and the next
                // XOR fills that array.
                block = cryptBlock(roundKeys, block);
                // The new ciphertext becomes the chaining value for the next block.
                System.arraycopy(block, 0, buffer, 0, 16);
                System.arraycopy(block, 0, result, i * 16, 16);
            }
            //decrypt
        } else {
            byte[] block = new byte[16];
            for (int i = 0; i < num_blocks; i++) {
                System.arraycopy(data, i * 16, block, 0, 16);
                // Ciphertext is decrypted first and then XORed with the previous ciphertext or the
                // iv.
                byte[] datablok = cryptBlock(roundKeys, block);
                for (int j = 0; j < 16; j++) {
                    datablok[j] ^= buffer[j];
                }
                System.arraycopy(datablok, 0, result, i * 16, 16);
                // Must follow the XOR above, which still needs the previous ciphertext; block
                // keeps the current ciphertext because cryptBlock writes into a fresh array.
                System.arraycopy(block, 0, buffer, 0, 16);
            }
        }
        return result;
    }

    /**
     * ECB加密解密
     */
    public byte[] ecbCrypt(byte[] data) {
        // Same null and whole-block rules as cbcCrypt, without an iv.
        if (data == null || data.length % 16 > 0){
            return null;
        }
        int num_blocks = data.length / 16;
        byte[] result = new byte[data.length];
        byte[] block = new byte[16];
        // Blocks are processed independently with the current round keys, so identical input
        // blocks give identical output blocks.
        for (int i = 0; i < num_blocks; i++) {
            System.arraycopy(data, i * 16, block, 0, 16);
            block = cryptBlock(roundKeys, block);
            System.arraycopy(block, 0, result, i * 16, 16);
        }
        return result;
    }
}
