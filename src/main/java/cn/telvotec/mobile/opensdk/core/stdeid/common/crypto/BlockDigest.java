/*
 * Computes a 256-bit digest over 64-byte blocks, using the SM3 initial values, round constants and
 * round structure. reset loads the initial chaining value. update joins new bytes to the pending
 * buffer, compresses every complete block, carries the result forward in chainState and keeps the
 * remainder in buffer. finish pads that remainder with 0x80, zeros and the 64-bit big-endian bit
 * length, then compresses it from the current chaining value and writes eight big-endian words.
 * All 32-bit arithmetic runs in longs, masked where only the low 32 bits may count.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;

public class BlockDigest {

    int[] wordBuf = new int[8];

    /**
     * Initial chaining value set by reset; it is read only while blockCount is zero.
     */
    int[] state=new int[8];
    /**
     * Round constant for rounds 0 to 15, rotated left by the round number before use.
     */
    int roundConstLow =0x79cc4519;
    /**
     * Round constant for rounds 16 to 63; rotations of 32 and more wrap through leftRotate's
     * modulo 32.
     */
    int roundConstHigh=0x7a879d8a;
    /**
     * Input bytes not yet compressed; after every update fewer than 64 remain.
     */
    byte[] buffer=new byte[64];
    int bufferLength=0;
    /**
     * Chaining value after the last block compressed by update; only meaningful when blockCount is
     * non-zero.
     */
    long[] chainState=new long[8];
    byte[] outputBuf=new byte[32];
    /**
     * Count of 64-byte blocks compressed so far; finish uses it to choose chainState over state
     * and to rebuild the message length.
     */
    int blockCount=0;

    /**
     * The 64-byte message fills exactly one block in update and leaves the buffer empty, so finish
     * pads a whole extra block.
     */
    public static void main(String[] args) {
        BlockDigest digest=new BlockDigest();
        digest.reset();
        digest.update(ByteConverter.hexToBytes("61626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364"));
        byte[] bytes=new  byte[32];
        digest.finish(bytes);
        Logger2.log("result:"+ ByteConverter.bytesToHex(bytes));
    }
    long toUint32(long inputValue){
        return (inputValue& 0xFFFFFFFFL);
    }
    long toUint8(long inputValue){
        return inputValue&0xFF;
    }
    long ff(long x,long y,long z){
        return toUint32(x^y^z);
    }
    /**
     * Logical right shift of the low 32 bits with the count taken modulo 32, so a count of 32
     * returns the word unchanged rather than zero.
     */
    long shiftRight(long value,long distance){
        if(toUint32(value)>=0){
            return toUint32(toUint32(value) >> (int) (toUint32(distance) % 32));
        } else {
            return toUint32((toUint32(value) >> (int) toUint32(distance)) + toUint32(2L << (int)(~toUint32(distance))));
        }
    }
    /**
     * Rotates the low 32 bits left. For counts over 32, 32-rollLen goes negative and toUint32 then %
     * 32 turns it into the right amount. Example: 40 gives a left shift of 8 and a right shift of
     * 24.
     */
    long leftRotate(long value,long rollLen){
        long word = toUint32(value);
        long distance = toUint32(rollLen);
        // With a count of 0 the left shift is 0 and the right shift is 32 mod 32 = 0, so the OR
        // gives the word itself, as round 0 needs.
        long shifted=toUint32(word<<(int)(distance%32));
        return toUint32(shifted|shiftRight(word,32-distance));
    }
    /**
     * Applied to tt_2 to form the new e in every round.
     */
    long permuteP0(long word){
        return toUint32(toUint32(word)^leftRotate(word,9)^leftRotate(word,17));
    }
    /**
     * Used only in message expansion.
     */
    long permuteP1(long word){
        return toUint32(toUint32(word)^leftRotate(word,15)^leftRotate(word,23));
    }
    /**
     * Each output bit is the value held by at least two of x, y and z.
     */
    long majority(long x,long y,long z){
        return toUint32((toUint32(x)&toUint32(y))|(toUint32(x)&toUint32(z))|(toUint32(y)&toUint32(z)));
    }
    long gg(long x,long y,long z){
        return toUint32(toUint32(x)^toUint32(y)^toUint32(z));
    }
    /**
     * Each bit comes from y where x has a 1 and from z where x has a 0.
     */
    long choose(long x,long y,long z){
        return toUint32((toUint32(x)&toUint32(y))|((~toUint32(x))&toUint32(z)));
    }


    /**
     * Must run before the first update, since nothing else loads state; chainState is left as is,
     * and blockCount 0 makes it ignored.
     */
    public void reset(){
        state[0]=0x7380166f;
        state[1]=0x4914b2b9;
        state[2]=0x172442d7;
        state[3]=0xda8a0600;
        state[4]=0xa96f30bc;
        state[5]=0x163138aa;
        state[6]=0xe38dee4d;
        state[7]=0xb0fb0e4e;
        blockCount=0;
        System.arraycopy(new byte[64],0,buffer,0,64);

        bufferLength=0;
    }

    public void update(byte[] data){
        if(data==null){
            return;
        }

        long[] v = new long[8];
        int input_len=data.length;

        // Under 64 bytes in total: append and return without compressing.
        if((bufferLength+input_len)<64){
            System.arraycopy(data,0,buffer,bufferLength,input_len);
            bufferLength+=input_len;
            return;
        }

        // Example: 10 buffered bytes plus 130 new ones give 140, so 2 blocks are compressed; the
        // first 118 data bytes follow the 10 buffered ones, and the last 12, from offset 118,
        // become the new buffer.
        int block_size=(bufferLength+input_len)/64;

        byte[] block=new byte[block_size*64+1];
        System.arraycopy(buffer,0,block,0,bufferLength);
        int old_buf_len=bufferLength;

        System.arraycopy(data,0,block,old_buf_len,block_size*64-bufferLength);

        System.arraycopy(new byte[64],0,buffer,0,64);
        old_buf_len=block_size*64-bufferLength;
        System.arraycopy(data,old_buf_len,buffer,0,(bufferLength+input_len)%64);
        bufferLength=(bufferLength+input_len)%64;
        //block is ready
        if(blockCount!=0) {
            // Continue from the previous chaining value once any block has been compressed, else
            // start from the initial value.
            for(int i=0;i<8;i++)
                v[i]=chainState[i];
        } else{
            for(int i=0;i<8;i++)
                v[i]=state[i];
        }


        int index_gen=0;
        // Each pass compresses one 64-byte block, and its result is the chaining value for the
        // next.
        while(index_gen<block_size*64) {
            long[] w=new long[68];
            long[] w_p=new long[64];
            for(int i=0;i<16;i++){
                // Message words are read big-endian; toUint8 stops sign extension of the bytes.
                w[i]=(toUint8(block[index_gen])<< 24)|(toUint8(block[index_gen+1]) << 16)|(toUint8(block[index_gen+2])<< 8)|(toUint8(block[index_gen+3]));
                index_gen+=4;
            }
            for(int i=16;i<68;i++){
                w[i]=toUint32(permuteP1(w[i-16]^w[i-9]^leftRotate(w[i-3],15))^leftRotate(w[i-13],7)^w[i-6]);
            }
            for(int i=0;i<64;i++) {
                // Second schedule: each word XORed with the one four places ahead, which is why 68
                // words are expanded for 64 rounds.
                w_p[i]=toUint32(w[i]^w[i+4]);
            }
            long a= v[0];
            long b= v[1];
            long c= v[2];
            long d= v[3];
            long e= v[4];
            long f= v[5];
            long g= v[6];
            long h= v[7];
            long a_rot,ss_1,ss_2,tt_1,tt_2;

            // Rounds 0 to 15 use the XOR functions and the low constant.
            for(int i=0;i<16;i++){
                a_rot=leftRotate(a,12);
                ss_1=leftRotate(a_rot+e+leftRotate(roundConstLow,i),7);
                ss_2=toUint32(ss_1^a_rot);
                // tt_1 and tt_2 keep carries above bit 31, but every later use masks through
                // toUint32, leftRotate, ff, majority or permuteP0, so those bits never reach the
                // low 32.
                tt_1=ff(a,b,c)+d+ss_2+w_p[i];
                tt_2=gg(e,f,g)+h+ss_1+w[i];
                h=g;
                g=leftRotate(f,19);
                f=e;
                e=permuteP0(tt_2);
                d=c;
                c=leftRotate(b,9);
                b=a;
                a=tt_1;
            }

            // Rounds 16 to 63 use majority, choose and the high constant.
            for(int i=16;i<64;i++){
                a_rot=leftRotate(a,12);
                ss_1=leftRotate(a_rot+e+leftRotate(roundConstHigh,i),7);
                ss_2=toUint32(ss_1^a_rot);
                tt_1=majority(a,b,c)+d+ss_2+w_p[i];
                tt_2=choose(e,f,g)+h+ss_1+w[i];
                h=g;
                g=leftRotate(f,19);
                f=e;
                e=permuteP0(tt_2);
                d=c;
                c=leftRotate(b,9);
                b=a;
                a=tt_1;
            }

            // Feedback XORs the registers into the chaining value; only the low 32 bits of each
            // word are ever used afterwards.
            v[0] = toUint32(v[0] ^ a);
            v[1] = (v[1] ^ b);
            v[2] = (v[2] ^ c);
            v[3] = (v[3] ^ d);
            v[4] = (v[4] ^ e);
            v[5] = (v[5] ^ f);
            v[6] = (v[6] ^ g);
            v[7] = (v[7] ^ h);
            blockCount++;
        }
        // Saved so the next update or finish continues from this block.
        for(int i=0;i<8;i++){
            chainState[i]=v[i];
        }
    }
    /**
     * An empty message is padded and digested like any other. State is not changed, so update and
     * finish can go on after this.
     */
    public void finish(byte[] outputBuf){
        //执行最后一轮计算
        if (outputBuf == null || outputBuf.length < 32)
        {
            outputBuf = new byte[32];
        }

        // Every branch calls padAndDigest; with nothing buffered it passes null and length 0,
        // which its null check allows.
        if (blockCount == 0  &&  bufferLength != 0)
        {
            padAndDigest(buffer,bufferLength,outputBuf);
        }
        else if(bufferLength==0)
        {
            padAndDigest(null,0,outputBuf);
        }
        else
        {
            padAndDigest(buffer,bufferLength,outputBuf);
        }
    }

    boolean padAndDigest(byte[] inputData,int inputOffset,byte[] outputBuf){
        // Rejects a null tail with a non-zero length, writing nothing.
        if (inputData == null && inputOffset != 0) {
            return false;
        }
        // Total message length in bytes, rebuilt from the compressed blocks plus the tail, then
        // turned into bits.
        int input_len=blockCount*64+inputOffset;

        long[] v = new long[8];
        int index_gen=0;
        int outputOffset;
        long sum_len=((long) input_len)<<3;
        int free_size;
        // free_size brings tail bits plus padding to 448 mod 512. Examples: a 3-byte tail alone
        // gives 24 bits and 53 bytes; a 60-byte tail gives 480 bits and 60 bytes, spilling into a
        // second block.
        if (sum_len >= 448) {
            if (sum_len <= 512) {
                free_size = (int) ((448 + (512 - (sum_len))) >> 3);
            } else {
                if ((sum_len%512)>= 448) {
                    free_size = (int) ((448 + (512-(sum_len %512))) >> 3);
                } else {
                    free_size = (int)(448-((sum_len %512))) >> 3;
                }
            }
        } else {
            free_size = (int) (448 - (sum_len)) >> 3;
        }
        // Tail, padding and the 8 length bytes always total 64 or 128, so the loop below runs once
        // or twice.
        byte[] block_buf=new byte[inputOffset+free_size+8];
        byte[] block_data=new byte[free_size];
        byte[] len_part=new byte[8];
        // Padding is one 0x80 byte followed by zeros from the fresh array.
        block_data[0] = (byte) 0x80;
        // Bit length stored big-endian in the last 8 bytes.
        len_part[0] = (byte) ((sum_len >> 56) & 0xFF);
        len_part[1] = (byte) ((sum_len >> 48) & 0xFF);
        len_part[2] = (byte) ((sum_len >> 40) & 0xFF);
        len_part[3] = (byte) ((sum_len >> 32) & 0xFF);
        len_part[4] = (byte) ((sum_len >> 24) & 0xFF);
        len_part[5] = (byte) ((sum_len >> 16) & 0xFF);
        len_part[6] = (byte) ((sum_len >> 8) & 0xFF);
        len_part[7] = (byte) ((sum_len >> 0) & 0xFF);

        if(inputOffset!=0)
            System.arraycopy(inputData, 0, block_buf, 0, inputOffset);
        System.arraycopy(block_data, 0, block_buf, inputOffset, free_size);
        System.arraycopy(len_part, 0, block_buf, inputOffset+free_size, 8);

        if(blockCount!=0) {//有过update 过程
            for (int i = 0; i < 8; i++) {
                v[i] = chainState[i];
            }
        } else{//没有进行过update过程
            for(int i=0;i<8;i++)
                v[i]=state[i];
        }


        // Same compression as update, but results stay in the local v, so the object's fields are
        // not changed.
        while(index_gen<block_buf.length) {
            long[] w=new long[68];
            long[] w_p=new long[64];
            for(int i=0;i<16;i++){
                w[i]=(toUint8(block_buf[index_gen])<< 24)|(toUint8(block_buf[index_gen+1]) << 16)|(toUint8(block_buf[index_gen+2])<< 8)|(toUint8(block_buf[index_gen+3]));
                index_gen+=4;
            }
            for(int i=16;i<68;i++){
                w[i]=toUint32(permuteP1(w[i-16]^w[i-9]^leftRotate(w[i-3],15))^leftRotate(w[i-13],7)^w[i-6]);
            }
            for(int i=0;i<64;i++) {
                w_p[i]=(w[i]^w[i+4]);
            }
            long a=v[0];
            long b=v[1];
            long c=v[2];
            long d=v[3];
            long e=v[4];
            long f=v[5];
            long g=v[6];
            long h=v[7];
            long a_rot,ss_1,ss_2,tt_1,tt_2;

            for(int i=0;i<16;i++){
                a_rot=leftRotate(a,12);
                ss_1=leftRotate(a_rot+e+leftRotate(roundConstLow,i),7);
                ss_2=ss_1^a_rot;
                tt_1=ff(a,b,c)+d+ss_2+w_p[i];
                tt_2=gg(e,f,g)+h+ss_1+w[i];
                h=g;
                g=leftRotate(f,19);
                f=e;
                e=permuteP0(tt_2);
                d=c;
                c=leftRotate(b,9);
                b=a;
                a=tt_1;
            }

            for(int i=16;i<64;i++){
                a_rot=leftRotate(a,12);
                ss_1=leftRotate(a_rot+e+leftRotate(roundConstHigh,i),7);
                ss_2=ss_1^a_rot;
                tt_1=majority(a,b,c)+d+ss_2+w_p[i];
                tt_2=choose(e,f,g)+h+ss_1+w[i];
                h=g;
                g=leftRotate(f,19);
                f=e;
                e=permuteP0(tt_2);
                d=c;
                c=leftRotate(b,9);
                b=a;
                a=tt_1;
            }

            v[0] = (v[0] ^ a);
            v[1] = (v[1] ^ b);
            v[2] = (v[2] ^ c);
            v[3] = (v[3] ^ d);
            v[4] = (v[4] ^ e);
            v[5] = (v[5] ^ f);
            v[6] = (v[6] ^ g);
            v[7] = (v[7] ^ h);
        }

        // write each state word big-endian into the output
        outputOffset=0;
        for(int i=0;i<8;i++){
            // The mask keeps bits above 31 as well, but the byte cast keeps only bits 24 to 31.
            outputBuf[outputOffset] = (byte) ((v[i] & ~0xFFFFFFL) >> 24);
            outputBuf[outputOffset + 1] = (byte) ((v[i] & 0X00FF0000L) >> 16);
            outputBuf[outputOffset + 2] = (byte) ((v[i] & 0X0000FF00L) >> 8);
            outputBuf[outputOffset + 3] = (byte) ((v[i] & 0X000000FFL) >> 0);
            outputOffset += 4;
        }
        return true;
    }





}
