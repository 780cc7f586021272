package cn.telvotec.mobile.opensdk.core.stdeid.common;

public class XorUtil {

    /** Byte-wise XOR over the length of the shorter array. */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }
}
