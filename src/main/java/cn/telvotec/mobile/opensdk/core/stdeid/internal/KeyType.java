package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** The exchange or the sign key pair of a container. */
public enum KeyType {
    TEID_KEY_EXCHANGE,
    TEID_SIGN
}
