package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

/** SM2 helper: the SM3 digest of the identity block Z = SM3(ENTL || ID || a || b || Gx || Gy || xA || yA). */
public class Sm2Util {

    public static byte[] hash(byte[] data) {
        Sm3Digest sm3 = new Sm3Digest();
        sm3.reset();
        sm3.update(data);
        byte[] out = new byte[32];
        sm3.doFinal(out);
        return out;
    }
}
