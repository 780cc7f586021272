package cn.telvotec.mobile.opensdk.protocol;

/** Output of an EidService call: the text it returns (signed data, QR code). */
public class DataHolder {
    public String data;
}
