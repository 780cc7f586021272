package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

/** Signature algorithms; the value is the decimal algorithm byte written into sign packets. */
public enum TeIDSignAlg {
    TEID_ALG_AUTO("0"),
    TEID_ALG_SHA1_WITH_RSA("1"),
    TEID_ALG_SM3_WITH_SM2("2");

    private final String value;

    TeIDSignAlg(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
