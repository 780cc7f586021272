package cn.telvotec.mobile.opensdk.authapi;

/** Which eID an authentication call should use. */
public enum TeIDTypeSelectPolicy {
    TYPE_NONE,
    TYPE_AUTO,
    TYPE_ESE,
    TYPE_SIMEID
}
