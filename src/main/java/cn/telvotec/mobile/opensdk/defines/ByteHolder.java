package cn.telvotec.mobile.opensdk.defines;

/** Output holder for bytes, such as an APDU's response data or status word. */
public class ByteHolder {
    public byte[] value;
}
