/*
 * Holds one channel's working state: an 8-byte challenge, a 256-byte response buffer, an 80-byte
 * header buffer, a length counter and an asymmetric algorithm reference. reset zeroes each buffer
 * in place and reallocates a buffer only if it is null or the wrong size.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

import java.util.Arrays;

public class ChannelState {

    public AsymmetricAlg asymAlg = null;

    public byte[] challenge = new byte[8];

    public byte[] responseBuffer = new byte[256];

    public byte[] headerBuffer = new byte[80];

    public int length = 0;

    /**
     * asymAlg is left as it is here.
     */
    public  void reset()
    {
        if((this.challenge==null)||(this.challenge.length!=8))
            this.challenge=new byte[8];
        Arrays.fill(this.challenge,(byte)0);

        if ((this.responseBuffer==null)||(this.responseBuffer.length!=256))
            this.responseBuffer=new byte[256];
        Arrays.fill(this.responseBuffer,(byte)0);

        if ((this.headerBuffer==null)||(this.headerBuffer.length!=80))
            this.headerBuffer=new byte[80];
        Arrays.fill(this.headerBuffer,(byte)0);

        this.length = 0;
    }

    public ChannelState()
    {
        reset();
    }

}
