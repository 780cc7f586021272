package cn.telvotec.mobile.opensdk.card.session;

import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;

import java.util.ArrayList;
import java.util.Arrays;

public class CardFileModel {

    public HeaderRecord header;
    public LengthField info;
    public KeyFileRecord keyRecord;
    public Counters counters;

    /**
     * This is an inner class, not a static one, so each instance needs an enclosing CardFileModel.
     * The outer constructor supplies it.
     */
    public class Counters {
        public int tag;
        public int position;
        public int length;
        public int checksum;

        Counters() {
            tag = 0;
            position = 0;
            length = 0;
            checksum = 0;
        }
    }

    public static class LengthField {
        public short value;

        LengthField() {
            value = 0;
        }

        /**
         * Reads only the first two bytes, low byte first. Values above 0x7FFF come out negative.
         */
        public void parse(ArrayList<Byte> in) {
            value = toShort(in.get(0), in.get(1));
        }
    }

    public static class HeaderRecord {
        public short word0;
        public short word1;
        public short word2;
        public short word3;
        public short word4;
        public short word5;
        public short word6;
        public short word7;
        public short word8;
        public short word9;
        public short word10;
        public short word11;

        HeaderRecord() {
            word0 = 0;
            word1 = 0;
            word2 = 0;
            word3 = 0;
            word4 = 0;
            word5 = 0;
            word6 = 0;
            word7 = 0;
            word8 = 0;
            word9 = 0;
            word10 = 0;
            word11 = 0;
        }

        /**
         * Needs at least 24 bytes. Word n is read from indices 2n and 2n+1, low byte first.
         */
        public void parse(ArrayList<Byte> in) {
            word0  = toShort(in.get(0),  in.get(1));
            word1  = toShort(in.get(2),  in.get(3));
            word2  = toShort(in.get(4),  in.get(5));
            word3  = toShort(in.get(6),  in.get(7));
            word4  = toShort(in.get(8),  in.get(9));
            word5  = toShort(in.get(10), in.get(11));
            word6  = toShort(in.get(12), in.get(13));
            word7  = toShort(in.get(14), in.get(15));
            word8  = toShort(in.get(16), in.get(17));
            word9  = toShort(in.get(18), in.get(19));
            word10 = toShort(in.get(20), in.get(21));
            word11 = toShort(in.get(22), in.get(23));
        }
    }

    public static class KeyFileRecord {
        public byte[] data;
        public AsymmetricAlg publicKeyAlg;
        public AsymmetricAlg signAlg;
        public short param1;
        public short param2;
        public short param3;
        public short param4;
        public short param5;
        public short param6;

        public int lengthOrTag;

        KeyFileRecord() {
            // Allocated once. reset() zeroes this array in place, so its length stays 40, and
            // parse relies on that.
            this.data = new byte[40];
            reset();
        }

        public void reset() {
            Arrays.fill(this.data, (byte)0);
            this.publicKeyAlg = null;
            this.signAlg = null;
            this.param1 = 0;
            this.param2 = 0;
            this.param3 = 0;
            this.param4 = 0;
            this.param5 = 0;
            this.param6 = 0;
            this.lengthOrTag = 0;
        }

        /**
         * Consumes 60 bytes from offset: 40 data bytes, two algorithm codes, six shorts, two
         * skipped bytes and a four-byte int. The list must hold at least offset + 60 elements, or
         * get throws.
         */
        public void parse(ArrayList<Byte> in, int offset) {
            for (int i=0; i<this.data.length; i++) {
                this.data[i] = in.get(i+offset);
            }
            offset += this.data.length;

            // Any code other than 0x01, 0x02, 0x04 or 0x20 leaves the algorithm null, so callers
            // must check it.
            byte alg = in.get(offset++);
            switch (alg) {
                case 0x01:
                    this.publicKeyAlg = AsymmetricAlg.TEID_ALG_RSA1024;
                    break;
                case 0x02:
                    this.publicKeyAlg = AsymmetricAlg.TEID_ALG_RSA2048;
                    break;
                case 0x04:
                    this.publicKeyAlg = AsymmetricAlg.TEID_ALG_SM2;
                    break;
                case 0x20:
                    this.publicKeyAlg = AsymmetricAlg.TEID_ALG_RSA1280;
                    break;
                default:
                    this.publicKeyAlg = null;
                    break;
            }

            alg = in.get(offset++);
            switch (alg) {
                case 0x01:
                    this.signAlg = AsymmetricAlg.TEID_ALG_RSA1024;
                    break;
                case 0x02:
                    this.signAlg = AsymmetricAlg.TEID_ALG_RSA2048;
                    break;
                case 0x04:
                    this.signAlg = AsymmetricAlg.TEID_ALG_SM2;
                    break;
                case 0x20:
                    this.signAlg = AsymmetricAlg.TEID_ALG_RSA1280;
                    break;
                default:
                    this.signAlg = null;
                    break;
            }

            this.param1 = toShort(in.get(offset++), in.get(offset++));
            this.param2 = toShort(in.get(offset++), in.get(offset++));
            this.param3 = toShort(in.get(offset++), in.get(offset++));
            this.param4 = toShort(in.get(offset++), in.get(offset++));
            this.param5 = toShort(in.get(offset++), in.get(offset++));
            this.param6 = toShort(in.get(offset++), in.get(offset++));
            // two bytes are skipped, then a little-endian int follows
            offset += 2;
            // The arguments go in highest address first. Bytes 01 00 00 00 at offset give 1.
            this.lengthOrTag = toInt(in.get(offset + 3), in.get(offset + 2), in.get(offset + 1), in.get(offset));
        }
    }

    public static class CardDirectory {
        public HeaderRecord header;
        public LengthField info;
        public KeyFileRecord records[];
        public long sequence;

        public CardDirectory() {
            this.header = new HeaderRecord();
            this.info = new LengthField();
            // All eight records are created here, so no slot is ever null.
            this.records = new KeyFileRecord[8];
            for (int i = 0; i < 8; ++i) {
                records[i] = new KeyFileRecord();
            }
            this.sequence = 0;
        }
    }


    public static class Flags {
        public int value;
        public Flags() { this.value = 0; }
    }

    public static class Marker {
        public int value;
        public Marker() { this.value = 0; }
    }

    /**
     * Also an inner class, so it needs an enclosing CardFileModel instance.
     */
    public class Cursor {
        public int offset;
        Cursor() {
            this.offset = 0;
        }
    }

    // little-endian: in0 is the low byte
    private static short toShort(byte in0, byte in1) {
        int MASK = 0x00FF;
        // Masking stops sign extension of each byte. 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give
        // -1.
        return (short)(((in0 & MASK) | ((in1 & MASK) << 8)));
    }

    // big-endian: in0 is the high byte
    private static int toInt(byte in0, byte in1, byte in2, byte in3) {
        int i0 = (int)(in0 & 0xFF);
        int i1 = (int)(in1 & 0xFF);
        int i2 = (int)(in2 & 0xFF);
        int i3 = (int)(in3 & 0xFF);

        // 0x12, 0x34, 0x56, 0x78 give 0x12345678. A first byte of 0x80 or more gives a negative
        // int.
        return (i0<<24)|(i1<<16)|(i2<<8)|i3;
    }

    public CardFileModel() {
        header = new HeaderRecord();
        info = new LengthField();
        keyRecord = new KeyFileRecord();
        counters = new Counters();
    }
}
