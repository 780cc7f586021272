package cn.telvotec.mobile.opensdk.defines;

/** Tag 96 of the card's FCI, as hex. */
public class KeyFile {
    public final String code;

    public KeyFile(String code) {
        this.code = code;
    }
}
