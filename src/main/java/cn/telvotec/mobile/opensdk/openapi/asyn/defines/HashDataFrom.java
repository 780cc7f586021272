package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

/** Where a digest is computed: in the SDK alone, or with the card doing the hashing. */
public enum HashDataFrom {
    EXTERNAL,
    EXTERNAL_AND_CARD
}
