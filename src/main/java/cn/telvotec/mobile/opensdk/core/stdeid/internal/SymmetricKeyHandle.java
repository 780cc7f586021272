package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** A session key held on the card: its algorithm and the id the card gave it. */
public class SymmetricKeyHandle {
    public SymmetricAlg alg;
    public long keyId;
}
