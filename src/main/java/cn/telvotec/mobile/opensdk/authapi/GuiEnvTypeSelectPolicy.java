package cn.telvotec.mobile.opensdk.authapi;

/** The environment of the PIN dialog: the trusted (TEE) or the rich (REE) one; the value is decimal. */
public enum GuiEnvTypeSelectPolicy {
    TYPE_AUTO("0"),
    TYPE_TEE("1"),
    TYPE_REE("2");

    private final String value;

    GuiEnvTypeSelectPolicy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
