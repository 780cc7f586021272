package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

/** Outcome of a PIN check: tries left, and whether the PIN is now locked. */
public class PinResult {
    public boolean isLock;
    public int retryNum;
}
