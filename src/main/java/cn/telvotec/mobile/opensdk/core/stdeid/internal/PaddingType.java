package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** PKCS#1 v1.5 block types 1 (signature) and 2 (encryption). */
public enum PaddingType {
    TEID_PADDING_TYPE_1,
    TEID_PADDING_TYPE_2
}
