package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** Asymmetric key algorithms of the card's key containers: 128, 160, 256 and 64 key bytes. */
public enum AsymmetricAlg {
    TEID_ALG_RSA1024,
    TEID_ALG_RSA1280,
    TEID_ALG_RSA2048,
    TEID_ALG_SM2
}
