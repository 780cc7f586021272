package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 digest over the JDK's MessageDigest. */
public class Sha1Digest {
    private MessageDigest md;

    /** False when the platform has no SHA-1. */
    public boolean init() {
        try {
            md = MessageDigest.getInstance("SHA-1");
            return true;
        } catch (NoSuchAlgorithmException e) {
            md = null;
            return false;
        }
    }

    public void reset() {
        if (md == null) {
            init();
        } else {
            md.reset();
        }
    }

    public void update(byte[] data) {
        if (md == null) {
            init();
        }
        md.update(data);
    }

    /** The digest of everything updated since the last reset; null when there is no digest. */
    public byte[] doFinal() {
        return md == null ? null : md.digest();
    }

    public byte[] digest() {
        return doFinal();
    }
}
