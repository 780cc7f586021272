package cn.telvotec.mobile.opensdk.core.common;

import java.security.NoSuchAlgorithmException;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm4Cipher;

/**
 * SM4 in ECB mode without padding over core.stdeid.common.crypto.Sm4Cipher; data must be whole
 * 16-byte blocks.
 */
public class Sm4Engine {
    private final Sm4Cipher sm4 = Sm4Cipher.getInstance();

    private Sm4Engine() {
    }

    public static Sm4Engine getInstance(String algorithm) throws NoSuchAlgorithmException {
        if (!TeID_SM4A.SM4_ECB_NOPADDING.getMeaning().equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        return new Sm4Engine();
    }

    /**
     * @param mode 1 encrypt, 0 decrypt
     */
    public void init(int mode, byte[] key) {
        if (mode == 1) {
            sm4.initEncrypt(key);
        } else {
            sm4.initDecrypt(key);
        }
    }

    /**
     * @return null when the data is not whole 16-byte blocks
     */
    public byte[] doFinal(byte[] data) {
        return sm4.ecbCrypt(data);
    }
}
