package cn.telvotec.mobile.opensdk.defines;

/** An inclusive length range, such as the PIN lengths the card accepts. */
public class LengthRange {
    public long min;
    public long max;

    public void clear() {
        min = 0;
        max = 0;
    }
}
