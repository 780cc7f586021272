package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** ECB takes no IV, CBC one (CardSession checks by ordinal). */
public enum SymmetricAlgMode {
    TEID_MODE_ECB,
    TEID_MODE_CBC
}
