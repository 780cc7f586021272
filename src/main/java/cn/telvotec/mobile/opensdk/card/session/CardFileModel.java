/*
 * Decodes card file bytes, passed as an ArrayList of Byte, into plain records: a header of twelve
 * 16-bit values, a 16-bit slot mask, and key file records that name an exchange and a sign
 * algorithm and six file ids. Each parse method reads fixed offsets and joins byte pairs low byte
 * first through toShort. CardDirectory bundles one header, one mask and eight records. Input
 * shorter than a layout makes ArrayList.get throw IndexOutOfBoundsException.
 */
package cn.telvotec.mobile.opensdk.card.session;

import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;

import java.util.ArrayList;
import java.util.Arrays;

public class CardFileModel {

    public HeaderRecord header;
    public SlotMask slotMask;
    public KeyFileRecord keyRecord;
    public Counters counters;

    /**
     * Non-static with a package-private constructor, so instances need an enclosing CardFileModel,
     * as its constructor provides.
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

    public static class SlotMask {
        public short value;

        SlotMask() {
            value = 0;
        }

        public void parse(ArrayList<Byte> in) {
            // Needs at least two elements; bytes 0x03, 0x00 give 3.
            value = toShort(in.get(0), in.get(1));
        }
    }

    public static class HeaderRecord {
        public short rsa1024CertBits;
        public short rsa1024PrivateKeyBits;
        public short rsa1024PublicKeyBits;
        public short rsa2048CertBits;
        public short rsa2048PrivateKeyBits;
        public short rsa2048PublicKeyBits;
        public short sm2CertBits;
        public short sm2PrivateKeyBits;
        public short sm2PublicKeyBits;
        public short rsa1280CertBits;
        public short rsa1280PrivateKeyBits;
        public short rsa1280PublicKeyBits;

        HeaderRecord() {
            rsa1024CertBits = 0;
            rsa1024PrivateKeyBits = 0;
            rsa1024PublicKeyBits = 0;
            rsa2048CertBits = 0;
            rsa2048PrivateKeyBits = 0;
            rsa2048PublicKeyBits = 0;
            sm2CertBits = 0;
            sm2PrivateKeyBits = 0;
            sm2PublicKeyBits = 0;
            rsa1280CertBits = 0;
            rsa1280PrivateKeyBits = 0;
            rsa1280PublicKeyBits = 0;
        }

        /**
         * Consumes exactly 24 bytes as twelve pairs, low byte first; e.g. in.get(6)=0x00,
         * in.get(7)=0x08 gives rsa2048CertBits 0x0800 = 2048. A pair whose high byte is 0x80 or
         * more yields a negative short.
         */
        public void parse(ArrayList<Byte> in) {
            rsa1024CertBits = toShort(in.get(0),  in.get(1));
            rsa1024PrivateKeyBits = toShort(in.get(2),  in.get(3));
            rsa1024PublicKeyBits = toShort(in.get(4),  in.get(5));
            rsa2048CertBits = toShort(in.get(6),  in.get(7));
            rsa2048PrivateKeyBits = toShort(in.get(8),  in.get(9));
            rsa2048PublicKeyBits = toShort(in.get(10), in.get(11));
            sm2CertBits = toShort(in.get(12), in.get(13));
            sm2PrivateKeyBits = toShort(in.get(14), in.get(15));
            sm2PublicKeyBits = toShort(in.get(16), in.get(17));
            rsa1280CertBits = toShort(in.get(18), in.get(19));
            rsa1280PrivateKeyBits = toShort(in.get(20), in.get(21));
            rsa1280PublicKeyBits = toShort(in.get(22), in.get(23));
        }
    }

    public static class KeyFileRecord {
        public byte[] data;
        public AsymmetricAlg exchangeAlg;
        public AsymmetricAlg signAlg;
        public short exchangeCertFile;
        public short exchangePrivateKeyFile;
        public short exchangePublicKeyFile;
        public short signCertFile;
        public short signPrivateKeyFile;
        public short signPublicKeyFile;

        public int containerFlags;

        KeyFileRecord() {
            // The array's length fixes how many leading bytes parse copies and where the algorithm
            // codes begin.
            this.data = new byte[40];
            reset();
        }

        /**
         * Zeroes the existing data array in place instead of allocating a new one.
         */
        public void reset() {
            Arrays.fill(this.data, (byte)0);
            this.exchangeAlg = null;
            this.signAlg = null;
            this.exchangeCertFile = 0;
            this.exchangePrivateKeyFile = 0;
            this.exchangePublicKeyFile = 0;
            this.signCertFile = 0;
            this.signPrivateKeyFile = 0;
            this.signPublicKeyFile = 0;
            this.containerFlags = 0;
        }

        /**
         * Reads 60 bytes from offset: 40 raw bytes, exchange code, sign code, six shorts, two
         * skipped bytes, a 4-byte flag word. The offset parameter is a local copy, so the caller's
         * index does not move.
         */
        public void parse(ArrayList<Byte> in, int offset) {
            for (int i=0; i<this.data.length; i++) {
                this.data[i] = in.get(i+offset);
            }
            offset += this.data.length;

            // Codes 0x01, 0x02, 0x04 and 0x20 map to RSA1024, RSA2048, SM2 and RSA1280; any other
            // code, including 0, leaves the field null.
            byte alg = in.get(offset++);
            switch (alg) {
                case 0x01:
                    this.exchangeAlg = AsymmetricAlg.TEID_ALG_RSA1024;
                    break;
                case 0x02:
                    this.exchangeAlg = AsymmetricAlg.TEID_ALG_RSA2048;
                    break;
                case 0x04:
                    this.exchangeAlg = AsymmetricAlg.TEID_ALG_SM2;
                    break;
                case 0x20:
                    this.exchangeAlg = AsymmetricAlg.TEID_ALG_RSA1280;
                    break;
                default:
                    this.exchangeAlg = null;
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

            // Java evaluates arguments left to right, so each call gets the bytes at offset and
            // offset+1 in that order.
            this.exchangeCertFile = toShort(in.get(offset++), in.get(offset++));
            this.exchangePrivateKeyFile = toShort(in.get(offset++), in.get(offset++));
            this.exchangePublicKeyFile = toShort(in.get(offset++), in.get(offset++));
            this.signCertFile = toShort(in.get(offset++), in.get(offset++));
            this.signPrivateKeyFile = toShort(in.get(offset++), in.get(offset++));
            this.signPublicKeyFile = toShort(in.get(offset++), in.get(offset++));
            // two bytes are skipped, then a little-endian int follows
            offset += 2;
            // Bytes 0x01, 0x00, 0x00, 0x00 at offset produce containerFlags 1.
            this.containerFlags = toInt(in.get(offset + 3), in.get(offset + 2), in.get(offset + 1), in.get(offset));
        }
    }

    /**
     * All eight records are allocated up front, so any slot can be parsed into without a null
     * check.
     */
    public static class CardDirectory {
        public HeaderRecord header;
        public SlotMask slotMask;
        public KeyFileRecord records[];
        public long sequence;

        public CardDirectory() {
            this.header = new HeaderRecord();
            this.slotMask = new SlotMask();
            this.records = new KeyFileRecord[8];
            for (int i = 0; i < 8; ++i) {
                records[i] = new KeyFileRecord();
            }
            this.sequence = 0;
        }
    }


    public static class PrivateKeyFileId {
        public int value;
        public PrivateKeyFileId() { this.value = 0; }
    }

    public static class PublicKeyFileId {
        public int value;
        public PublicKeyFileId() { this.value = 0; }
    }

    /**
     * Unlike the two key file id classes, this one is non-static, so it needs an enclosing
     * CardFileModel.
     */
    public class CertFileId {
        public int value;
        CertFileId() {
            this.value = 0;
        }
    }

    // little-endian: in0 is the low byte
    private static short toShort(byte in0, byte in1) {
        int MASK = 0x00FF;
        // Masking with 0xFF stops sign extension of negative bytes; in0=(byte)0xFF, in1=0x01 gives
        // 0x01FF = 511.
        return (short)(((in0 & MASK) | ((in1 & MASK) << 8)));
    }

    // big-endian: in0 is the high byte
    private static int toInt(byte in0, byte in1, byte in2, byte in3) {
        int i0 = (int)(in0 & 0xFF);
        int i1 = (int)(in1 & 0xFF);
        int i2 = (int)(in2 & 0xFF);
        int i3 = (int)(in3 & 0xFF);

        // A first byte of 0x80 or more sets bit 31, so the result turns negative.
        return (i0<<24)|(i1<<16)|(i2<<8)|i3;
    }

    public CardFileModel() {
        header = new HeaderRecord();
        slotMask = new SlotMask();
        keyRecord = new KeyFileRecord();
        counters = new Counters();
    }
}
