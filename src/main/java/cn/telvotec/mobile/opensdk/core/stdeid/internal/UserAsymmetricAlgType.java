package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** The user key algorithm recorded in the card's root file (byte 29). */
public enum UserAsymmetricAlgType {
    TEID_USER_ASYM_ALG_DEFAULT(0),
    TEID_USER_ASYM_ALG_RSA(1),
    TEID_USER_ASYM_ALG_SM2(2);

    private final int value;

    UserAsymmetricAlgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
