package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

/** SHA-256 digest over the JDK's MessageDigest. */
public class Sha256Digest extends JdkDigest {
    public Sha256Digest() {
        super("SHA-256");
    }
}
