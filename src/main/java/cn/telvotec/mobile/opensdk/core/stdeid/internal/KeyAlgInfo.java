package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** A key container's exchange and sign algorithms and its flags. */
public class KeyAlgInfo {
    public AsymmetricAlg exchangeAlg;
    public AsymmetricAlg signAlg;
    public int flags;
}
