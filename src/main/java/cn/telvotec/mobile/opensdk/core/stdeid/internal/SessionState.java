/*
 * Holds session working storage: five 128-byte blocks, a 48-byte hash buffer, length and position
 * counters, and an asymmetric algorithm reference. The arrays are public and can be replaced, so
 * reset checks each one. It allocates a new array when one is null or the wrong size, zero-fills
 * every array and sets both counters to 0.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

import java.util.Arrays;

public class SessionState {

    /**
     * Field initializers run before this body, so reset zeroes the arrays just allocated; asymAlg
     * has no initializer and stays null.
     */
    public SessionState()
    {
        reset();
    }
    public AsymmetricAlg asymAlg;

    public byte[] blockOne = new byte[128];

    public byte[] blockTwo = new byte[128];

    public byte[] blockThree = new byte[128];

    public byte[] blockFour = new byte[128];

    public byte[] blockFive = new byte[128];

    public byte[] hashBuffer = new byte[48];

    public int length;

    public int position;

    public void reset()
    {
        if((this.blockOne==null)||(this.blockOne.length!=128))
            this.blockOne=new byte[128];
        Arrays.fill(this.blockOne, (byte) 0);

        if((this.blockTwo==null)||(this.blockTwo.length!=128))
            this.blockTwo=new byte[128];
        Arrays.fill(this.blockTwo, (byte) 0);

        if((this.blockThree==null)||(this.blockThree.length!=128))
            this.blockThree=new byte[128];
        Arrays.fill(this.blockThree, (byte) 0);

        if((this.blockFour==null)||(this.blockFour.length!=128))
            this.blockFour=new byte[128];
        Arrays.fill(this.blockFour, (byte) 0);

        if((this.blockFive==null)||(this.blockFive.length!=128))
            this.blockFive=new byte[128];
        Arrays.fill(this.blockFive, (byte) 0);

        if((this.hashBuffer==null)||(this.hashBuffer.length!=48))
            this.hashBuffer=new byte[48];
        Arrays.fill(this.hashBuffer, (byte) 0);

        this.length = 0;

        this.position = 0;
    }

}
