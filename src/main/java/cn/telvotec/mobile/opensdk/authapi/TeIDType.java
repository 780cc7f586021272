package cn.telvotec.mobile.opensdk.authapi;

/** Where an eID lives: the phone's secure element (ESE) or the SIM. */
public enum TeIDType {
    TYPE_NONE,
    TYPE_ESE,
    TYPE_SIMEID
}
