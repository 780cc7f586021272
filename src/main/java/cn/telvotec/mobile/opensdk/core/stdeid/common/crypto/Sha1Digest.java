package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

/** SHA-1 digest over the JDK's MessageDigest. */
public class Sha1Digest extends JdkDigest {
    public Sha1Digest() {
        super("SHA-1");
    }
}
