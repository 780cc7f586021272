package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/**
 * Session key algorithms. CardSession picks the IV length by ordinal (0: 16 bytes, 1: 32 bytes,
 * 2 to 4: 8 bytes), so the order is fixed; ordinal 1 is an algorithm the card does not offer.
 */
public enum SymmetricAlg {
    TEID_ALG_SM4,
    TEID_ALG_RESERVED,
    TEID_ALG_DES,
    TEID_ALG_AES128,
    TEID_ALG_AES192,
    TEID_ALG_0XFF
}
