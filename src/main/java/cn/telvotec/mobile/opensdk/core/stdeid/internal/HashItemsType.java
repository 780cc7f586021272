package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** Bit flags of the digests the card offers, as held in its root file (byte 30). */
public enum HashItemsType {
    TEID_SHA1(1),
    TEID_SHA256(2),
    TEID_SM3(4);

    private final int value;

    HashItemsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
