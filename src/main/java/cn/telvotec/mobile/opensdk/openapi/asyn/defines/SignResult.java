package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

/** A signature and its algorithm. */
public class SignResult {
    public TeIDSignAlg alg;
    public byte[] data;
}
