package cn.telvotec.mobile.opensdk.core.common;

/** The outcome of an HTTP call: whether it succeeded, and the reply body or the error text. */
public class TeID_RespParams {
    public boolean isOK;
    public String more;

    public void build(boolean isOK, String more) {
        this.isOK = isOK;
        this.more = more;
    }
}
