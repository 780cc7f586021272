package cn.telvotec.mobile.opensdk.defines;

/** Output holder for a yes/no answer. */
public class BooleanResult {
    public boolean value;
}
