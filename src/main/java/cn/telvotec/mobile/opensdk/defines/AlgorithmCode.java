package cn.telvotec.mobile.opensdk.defines;

/** The card's cipher suite from tag 90 of its FCI: "00" 3DES, "01" SM4. */
public class AlgorithmCode {
    private final String code;

    public AlgorithmCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
