package cn.telvotec.mobile.opensdk.defines;

/** The first two bytes of tag 91 of the card's FCI, as hex. */
public class CapabilityCode {
    private final String code;

    public CapabilityCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
