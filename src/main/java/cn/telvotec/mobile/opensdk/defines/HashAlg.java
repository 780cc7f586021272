package cn.telvotec.mobile.opensdk.defines;

/** Digest algorithms; AUTO lets the card's offer decide. Card codes: SHA1 1, SHA256 2, SM3 3. */
public enum HashAlg {
    TEID_ALG_AUTO,
    TEID_ALG_SHA1,
    TEID_ALG_SHA256,
    TEID_ALG_SM3
}
