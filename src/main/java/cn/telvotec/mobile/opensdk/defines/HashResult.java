package cn.telvotec.mobile.opensdk.defines;

/** A digest and the algorithm that made it. */
public class HashResult {
    public HashAlg alg;
    public byte[] data;
}
