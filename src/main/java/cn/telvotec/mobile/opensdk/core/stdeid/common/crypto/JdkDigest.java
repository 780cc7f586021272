package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A digest over the JDK's MessageDigest, named by its algorithm. */
public class JdkDigest {
    private final String algorithm;
    private MessageDigest md;

    protected JdkDigest(String algorithm) {
        this.algorithm = algorithm;
    }

    /** False when the platform lacks the algorithm. */
    public boolean init() {
        try {
            md = MessageDigest.getInstance(algorithm);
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
