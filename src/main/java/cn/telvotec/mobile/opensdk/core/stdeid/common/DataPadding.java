package cn.telvotec.mobile.opensdk.core.stdeid.common;

import java.util.Arrays;

/** Block padding and key expansion for the card's secure messaging. */
public class DataPadding {

    /** A two-key 3DES key K1||K2 as the three-key form K1||K2||K1. */
    public static byte[] expandKey(byte[] key16) {
        byte[] key24 = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key24, 16, 8);
        return key24;
    }

    /**
     * Pads to a multiple of {@code block}. With {@code iso}, 0x80 and then zeros are always
     * appended (ISO 9797-1 method 2); without it, zeros are appended only when the data is not
     * aligned.
     */
    public static byte[] pad(byte[] data, int block, boolean iso) {
        int len = iso ? data.length + 1 : data.length;
        byte[] out = Arrays.copyOf(data, (len + block - 1) / block * block);
        if (iso) {
            out[data.length] = (byte) 0x80;
        }
        return out;
    }
}
