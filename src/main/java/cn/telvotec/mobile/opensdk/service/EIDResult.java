package cn.telvotec.mobile.opensdk.service;

/** Output of an EidProvider call: the text it returns (signed data, QR code). */
public class EIDResult {
    public String data;
}
