package cn.telvotec.mobile.opensdk.defines;

/** Output holder for a number, such as a key index or a retry count. */
public class IntHolder {
    public int value;
}
