/*
 * Computes HMAC-SM3 in two steps: init fixes the key, then each doFinal hashes one message with
 * it. A fresh Sm3Digest is made for every hash, so doFinal keeps no state between calls and one
 * key serves many messages. init must come first.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.security.NoSuchAlgorithmException;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm3Digest;

/**
 * HMAC (RFC 2104) over the SM3 digest: 64-byte blocks, 32-byte result.
 */
public class Sm3Mac {
    private static final int BLOCK_SIZE = 64;

    private byte[] key;

    private Sm3Mac() {
    }

    public static Sm3Mac getInstance(String algorithm) throws NoSuchAlgorithmException {
        if (!TeID_HmacA.HMAC_SM3.getMeaning().equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        return new Sm3Mac();
    }

    /**
     * Keys over 64 bytes are replaced by their 32-byte SM3 hash; shorter keys are zero-padded to
     * 64 bytes in doFinal.
     */
    public void init(byte[] key) {
        this.key = key.length > BLOCK_SIZE ? sm3(key) : key;
    }

    /**
     * The inner hash covers (key XOR 0x36 bytes || data) and the outer hash covers (key XOR 0x5c
     * bytes || inner 32-byte hash).
     */
    public byte[] doFinal(byte[] data) {
        byte[] ipad = new byte[BLOCK_SIZE + data.length];
        byte[] opad = new byte[BLOCK_SIZE + 32];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            byte k = i < key.length ? key[i] : 0;
            ipad[i] = (byte) (k ^ 0x36);
            opad[i] = (byte) (k ^ 0x5c);
        }
        System.arraycopy(data, 0, ipad, BLOCK_SIZE, data.length);
        System.arraycopy(sm3(ipad), 0, opad, BLOCK_SIZE, 32);
        return sm3(opad);
    }

    private static byte[] sm3(byte[] data) {
        Sm3Digest digest = new Sm3Digest();
        digest.reset();
        digest.update(data);
        byte[] out = new byte[32];
        digest.doFinal(out);
        return out;
    }
}
