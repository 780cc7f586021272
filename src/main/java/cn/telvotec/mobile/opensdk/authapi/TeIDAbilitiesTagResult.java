package cn.telvotec.mobile.opensdk.authapi;

/** Output holder: the abilities an eID service reports. */
public class TeIDAbilitiesTagResult {
    public TeIDAbilitiesTag tag;
}
