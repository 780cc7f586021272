package cn.telvotec.mobile.opensdk.openapi.resp;

/** Output holder: the text a call returns. */
public class StringResult {
    public String data;
}
