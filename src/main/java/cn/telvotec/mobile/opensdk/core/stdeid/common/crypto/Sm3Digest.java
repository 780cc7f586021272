/*
 * Computes a 256-bit SM3 hash incrementally. reset loads the initial value, update compresses
 * every full 64-byte block and keeps leftover bytes in buffer, and doFinal pads that tail and
 * writes the result. Between calls the chaining value lives in chainState once blockCount is
 * nonzero; before that, compression starts from state. The 32-bit word arithmetic runs on longs
 * and is masked with toUint32 inside the helpers. Call reset before the first update, because the
 * constructor leaves state at zero, and again before each new message.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;

public class Sm3Digest{
    int[] tempWords = new int[8];
    /**
     * The initial value set by reset. It is read only while no block has been compressed.
     */
    int[] state = new int[8];
    // Round constant for rounds 0-15
    int constantLow = 0x79cc4519;
    // Round constant for rounds 16-63
    int constantHigh = 0x7a879d8a;
    /**
     * Holds the 0 to 63 bytes not yet compressed, and bufferLength counts them.
     */
    byte[] buffer = new byte[64];
    int bufferLength = 0;
    /**
     * The chaining value after the last block that update compressed. It is meaningful only when
     * blockCount is nonzero.
     */
    long[] chainState = new long[8];
    byte[] outputBuffer = new byte[32];
    /**
     * The number of 64-byte blocks update has compressed. It picks the starting state and feeds
     * the message length in finalizeBlock.
     */
    int blockCount = 0;

    public Sm3Digest() {
    }

    /**
     * Hashes a fixed 64-byte input (128 hex digits) and logs the digest in hex. Being one full
     * block, the input is compressed by update, and doFinal then adds a padding-only block. args
     * is not read.
     */
    public static void selfTest(String[] args) {
        Sm3Digest digest = new Sm3Digest();
        digest.reset();
        String old = "61626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364";
        byte[] b = ByteConverter.hexToBytes(old);
        digest.update(b);
        byte[] result = new byte[32];
        digest.doFinal(result);
        String str = ByteConverter.bytesToHex(result);
        Logger2.log("result:" + str);
    }

    /**
     * Keeps the low 32 bits, so a long can act as an unsigned 32-bit word.
     */
    long toUint32(long value) {
        return value & 0xFFFFFFFFL;
    }

    long toUint8(long value) {
        return value & 0xFFL;
    }

    long ff(long X, long Y, long Z) {
        return this.toUint32(X ^ Y ^ Z);
    }

    /**
     * After masking, X is never negative, so the result is X shifted right by Y mod 32. rotateLeft
     * relies on that modulus for counts above 32.
     */
    long shiftRight(long X, long Y) {
        X = this.toUint32(X);
        Y = this.toUint32(Y);
        return X >= 0L ? this.toUint32(X >> (int)(Y % 32L)) : this.toUint32((X >> (int)Y) + this.toUint32(2L << (int)(~Y)));
    }

    /**
     * Rotates the low 32 bits left by ORing a left shift with a right shift by 32 minus Y. For Y =
     * 33 the right count wraps to 0xFFFFFFFF, which mod 32 is 31, giving a rotate by 1; this is
     * why the rounds can pass counts up to 63. For Y = 32 both shifts are 0 and X returns
     * unchanged.
     */
    long rotateLeft(long X, long Y) {
        X = this.toUint32(X);
        Y = this.toUint32(Y);
        return this.toUint32(X << (int)(Y % 32L)) | this.shiftRight(X, 32L - Y);
    }

    long permuteP0(long X) {
        X = this.toUint32(X);
        return this.toUint32(X ^ this.rotateLeft(X, 9L) ^ this.rotateLeft(X, 17L));
    }

    /**
     * Used only in message expansion, while permuteP0 is applied to E every round.
     */
    long permuteP1(long X) {
        X = this.toUint32(X);
        return this.toUint32(X ^ this.rotateLeft(X, 15L) ^ this.rotateLeft(X, 23L));
    }

    /**
     * Each result bit takes the value held by at least two of the inputs. It is used in rounds 16
     * to 63.
     */
    long majority(long X, long Y, long Z) {
        X = this.toUint32(X);
        Y = this.toUint32(Y);
        Z = this.toUint32(Z);
        return X & Y | X & Z | Y & Z;
    }

    long gg(long X, long Y, long Z) {
        return this.toUint32(this.toUint32(X) ^ this.toUint32(Y) ^ this.toUint32(Z));
    }

    /**
     * Each bit comes from Y where X has a 1 and from Z where X has a 0. The outer mask drops the
     * high bits that ~X sets.
     */
    long choose(long X, long Y, long Z) {
        X = this.toUint32(X);
        return this.toUint32(X & this.toUint32(Y) | ~X & this.toUint32(Z));
    }

    /**
     * Also discards buffered bytes and the block count, so a hash in progress restarts. chainState
     * is left as is but ignored while blockCount is 0.
     */
    public void reset() {
        // SM3 initial value
        this.state[0] = 0x7380166f;
        this.state[1] = 0x4914b2b9;
        this.state[2] = 0x172442d7;
        this.state[3] = 0xda8a0600;
        this.state[4] = 0xa96f30bc;
        this.state[5] = 0x163138aa;
        this.state[6] = 0xe38dee4d;
        this.state[7] = 0xb0fb0e4e;
        this.blockCount = 0;
        System.arraycopy(new byte[64], 0, this.buffer, 0, 64);
        this.bufferLength = 0;
    }

    /**
     * A null array is ignored. Bytes are appended to buffer until 64 or more are pending. Then
     * every complete block of buffer-plus-data is compressed in order, and the rest of data
     * becomes the new buffer.
     */
    public void update(byte[] data) {
        if (data != null) {
            long[] tempState = new long[8];
            int len = data.length;
            int restBufLen = this.bufferLength + len;
            int j;
            int i;
            long[] W;
            int cnt;
            long[] W1;
            long A;
            long B;
            long C;
            long D;
            long E;
            long F;
            long G;
            long H;
            long SS1;
            if (restBufLen < 64) {
                System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
                this.bufferLength += data.length;
            } else {
                // Compress all complete 64-byte blocks, keep the remainder buffered
                int indexBlock = restBufLen / 64 * 64;
                byte[] groupBlock = new byte[indexBlock + 1];
                System.arraycopy(this.buffer, 0, groupBlock, 0, this.bufferLength);
                j = 0;
                // For example, 10 buffered bytes and 100 new ones make 110 pending. One block is
                // built from the 10 buffered bytes and the first 54 new bytes, and the last 46 new
                // bytes become the buffer.
                int start0 = indexBlock - this.bufferLength;
                System.arraycopy(data, j, groupBlock, j + this.bufferLength, start0);
                // The buffer is cleared only after its old contents were copied into groupBlock.
                System.arraycopy(new byte[64], 0, this.buffer, 0, 64);
                int start = indexBlock - this.bufferLength;
                j = restBufLen % 64;
                System.arraycopy(data, start, this.buffer, 0, j);
                this.bufferLength = j;
                // Continues from the last chaining value, or from the initial value when this is
                // the first block.
                if (this.blockCount != 0) {
                    for(i = 0; i < 8; ++i) {
                        tempState[i] = this.chainState[i];
                    }
                } else {
                    for(i = 0; i < 8; ++i) {
                        tempState[i] = this.state[i];
                    }
                }

                // i advances by 4 per word inside the body, so each pass consumes one 64-byte
                // block, and blockCount grows by one per block.
                for(i = 0; i < indexBlock; this.blockCount++) {
                    W = new long[68];
                    W1 = new long[64];

                    for(cnt = 0; cnt < 16; ++cnt) {
                        // Big-endian: the first byte of each group of four becomes the top 8 bits
                        // of the word.
                        W[cnt] = this.toUint8(groupBlock[i]) << 24 | this.toUint8(groupBlock[i + 1]) << 16 | this.toUint8(groupBlock[i + 2]) << 8 | this.toUint8(groupBlock[i + 3]);
                        i += 4;
                    }

                    // Expands the 16 message words to 68, each built with P1 and rotations of
                    // earlier words.
                    for(cnt = 16; cnt < 68; ++cnt) {
                        W[cnt] = this.toUint32(this.permuteP1(W[cnt - 16] ^ W[cnt - 9] ^ this.rotateLeft(W[cnt - 3], 15L)) ^ this.rotateLeft(W[cnt - 13], 7L) ^ W[cnt - 6]);
                    }

                    // Pairs each word with the one four places later. W1 feeds TT1, while W feeds
                    // TT2.
                    for(cnt = 0; cnt < 64; ++cnt) {
                        W1[cnt] = this.toUint32(W[cnt] ^ W[cnt + 4]);
                    }

                    A = tempState[0];
                    B = tempState[1];
                    C = tempState[2];
                    D = tempState[3];
                    E = tempState[4];
                    F = tempState[5];
                    G = tempState[6];
                    H = tempState[7];

                    long TT1;
                    // The round constant is rotated by the round number. Rounds 0 to 15 mix the
                    // registers with plain XOR.
                    for(cnt = 0; cnt < 16; ++cnt) {
                        SS1 = this.rotateLeft(this.rotateLeft(A, 12L) + E + this.rotateLeft(this.constantLow, cnt), 7L);
                        long SS2 = SS1 ^ this.rotateLeft(A, 12L);
                        TT1 = this.ff(A, B, C) + D + SS2 + W1[cnt];
                        long TT2 = this.gg(E, F, G) + H + SS1 + W[cnt];
                        D = C;
                        C = this.rotateLeft(B, 9L);
                        B = A;
                        A = TT1;
                        H = G;
                        G = this.rotateLeft(F, 19L);
                        F = E;
                        E = this.permuteP0(TT2);
                    }

                    // Rounds 16 to 63 use the other constant and switch to majority and choose.
                    // Here the rotation counts exceed 32, which rotateLeft handles by mod 32.
                    for(cnt = 16; cnt < 64; ++cnt) {
                        SS1 = this.rotateLeft(this.rotateLeft(A, 12L) + E + this.rotateLeft(this.constantHigh, cnt), 7L);
                        long SS2 = SS1 ^ this.rotateLeft(A, 12L);
                        TT1 = this.majority(A, B, C) + D + SS2 + W1[cnt];
                        long TT2 = this.choose(E, F, G) + H + SS1 + W[cnt];
                        D = C;
                        C = this.rotateLeft(B, 9L);
                        B = A;
                        A = TT1;
                        H = G;
                        G = this.rotateLeft(F, 19L);
                        F = E;
                        E = this.permuteP0(TT2);
                    }

                    // The new chaining value is the old one XORed with the working registers, and
                    // it carries into the next block.
                    tempState[0] = this.toUint32(tempState[0] ^ A);
                    tempState[1] ^= B;
                    tempState[2] ^= C;
                    tempState[3] ^= D;
                    tempState[4] ^= E;
                    tempState[5] ^= F;
                    tempState[6] ^= G;
                    tempState[7] ^= H;
                }

                // Saved so that later update and doFinal calls continue from this point.
                for(i = 0; i < 8; ++i) {
                    this.chainState[i] = tempState[i];
                }
            }

        }
    }

    public void doFinal(byte[] digest) {
        // An empty message is padded and compressed like any other. No fields change here, so
        // call reset() before hashing a new message.
        // A null or short array is swapped for a fresh one, and that array is not handed back
        // to the caller.
        if (digest == null || digest.length < 32) {
            digest = new byte[32];
        }

        // Both non-empty cases pass the buffered tail. With nothing buffered, the padding block is
        // built from null and 0.
        if (this.blockCount == 0 && this.bufferLength != 0) {
            this.finalizeBlock(this.buffer, this.bufferLength, digest);
        } else if (this.bufferLength != 0) {
            this.finalizeBlock(this.buffer, this.bufferLength, digest);
        } else {
            this.finalizeBlock(null, 0, digest);
        }
    }

    /**
     * Appends the padding to the buffered tail and compresses the resulting blocks from the
     * current chaining value. The eight state words are then written big-endian into digest. false
     * is returned only for a null buffer with a nonzero length, and doFinal ignores the result.
     */
    boolean finalizeBlock(byte[] buffer, int bufferLength, byte[] digest) {
        if (buffer == null && bufferLength != 0) {
            return false;
        } else {
            int j = this.blockCount * 64 + bufferLength;
            long[] tempState = new long[8];
            // Total message length in bits
            int numberOfFirstFill = j << 3;
            byte[] tail = new byte[8];
            int lenOfFill;
            // The padding brings the bit length to 448 mod 512, leaving 64 bits for the length.
            // Three buffered bytes and no blocks give 24 bits, 53 padding bytes and a 64-byte
            // final buffer. Sixty bytes give 480 bits and 60 padding bytes, so 128 bytes, two
            // blocks.
            if (numberOfFirstFill < 448) {
                lenOfFill = (448 - numberOfFirstFill) >> 3;
            } else if (numberOfFirstFill <= 512) {
                // One compressed block with nothing buffered lands here at exactly 512 bits,
                // giving 56 padding bytes and a 64-byte final buffer.
                lenOfFill = (512 - numberOfFirstFill + 448) >> 3;
            } else {
                // Once update has compressed blocks, only the bits past the last multiple of 512
                // matter. One block plus 3 buffered bytes is 536 bits, leaving 24, so again 53
                // padding bytes.
                long k = numberOfFirstFill % 512L;
                if (k >= 448L) {
                    lenOfFill = (int)(512L - k + 448L) >> 3;
                } else {
                    lenOfFill = (int)(448L - k) >> 3;
                }
            }

            byte[] next = new byte[lenOfFill];
            byte[] finalBuffer = new byte[bufferLength + lenOfFill + 8];
            // Padding starts with a single 1 bit, and the rest of next stays zero.
            next[0] = (byte) 0x80;
            // The bit count goes out big-endian. Since it is an int, only its low four bytes can
            // be nonzero for a non-negative count.
            tail[0] = (byte) ((numberOfFirstFill & 0xFF00000000000000L) >> 56);
            tail[1] = (byte) ((numberOfFirstFill & 0x00FF000000000000L) >> 48);
            tail[2] = (byte) ((numberOfFirstFill & 0x0000FF0000000000L) >> 40);
            tail[3] = (byte) ((numberOfFirstFill & 0x000000FF00000000L) >> 32);
            tail[4] = (byte) ((numberOfFirstFill & 0x00000000FF000000L) >> 24);
            tail[5] = (byte) ((numberOfFirstFill & 0x0000000000FF0000L) >> 16);
            tail[6] = (byte) ((numberOfFirstFill & 0x000000000000FF00L) >> 8);
            tail[7] = (byte) ((numberOfFirstFill & 0x00000000000000FFL) >> 0);
            if (bufferLength != 0) {
                System.arraycopy(buffer, 0, finalBuffer, 0, bufferLength);
            }

            System.arraycopy(next, 0, finalBuffer, bufferLength, next.length);
            System.arraycopy(tail, 0, finalBuffer, bufferLength + next.length, tail.length);
            // The loop variable reuses bufferLength, whose value is no longer needed after the
            // copies above.
            if (this.blockCount != 0) {
                for(bufferLength = 0; bufferLength < 8; ++bufferLength) {
                    tempState[bufferLength] = this.chainState[bufferLength];
                }
            } else {
                for(bufferLength = 0; bufferLength < 8; ++bufferLength) {
                    tempState[bufferLength] = this.state[bufferLength];
                }
            }

            long A;
            long B;
            long C;
            long[] w;
            long D;
            long E;
            long F;
            long G;
            long H;
            long SS1;
            int cnt;
            // offset moves 64 bytes per pass through the word loop. With a tail from doFinal,
            // finalBuffer is 64 or 128 bytes.
            for(int offset = 0; offset < finalBuffer.length; ) {
                w = new long[68];
                long[] w1 = new long[64];

                for(cnt = 0; cnt < 16; ++cnt) {
                    w[cnt] = this.toUint8(finalBuffer[offset]) << 24 | this.toUint8(finalBuffer[offset + 1]) << 16 | this.toUint8(finalBuffer[offset + 2]) << 8 | this.toUint8(finalBuffer[offset + 3]);
                    offset += 4;
                }

                for(cnt = 16; cnt < 68; ++cnt) {
                    w[cnt] = this.toUint32(this.permuteP1(w[cnt - 16] ^ w[cnt - 9] ^ this.rotateLeft(w[cnt - 3], 15L)) ^ this.rotateLeft(w[cnt - 13], 7L) ^ w[cnt - 6]);
                }

                for(cnt = 0; cnt < 64; ++cnt) {
                    w1[cnt] = w[cnt] ^ w[cnt + 4];
                }

                A = tempState[0];
                B = tempState[1];
                C = tempState[2];
                D = tempState[3];
                E = tempState[4];
                F = tempState[5];
                G = tempState[6];
                H = tempState[7];

                long TT1;
                for(cnt = 0; cnt < 16; ++cnt) {
                    SS1 = this.rotateLeft(this.rotateLeft(A, 12L) + E + this.rotateLeft(this.constantLow, cnt), 7L);
                    long SS2 = SS1 ^ this.rotateLeft(A, 12L);
                    TT1 = this.ff(A, B, C) + D + SS2 + w1[cnt];
                    long TT2 = this.gg(E, F, G) + H + SS1 + w[cnt];
                    D = C;
                    C = this.rotateLeft(B, 9L);
                    B = A;
                    A = TT1;
                    H = G;
                    G = this.rotateLeft(F, 19L);
                    F = E;
                    E = this.permuteP0(TT2);
                }

                for(cnt = 16; cnt < 64; ++cnt) {
                    SS1 = this.rotateLeft(this.rotateLeft(A, 12L) + E + this.rotateLeft(this.constantHigh, cnt), 7L);
                    long SS2 = SS1 ^ this.rotateLeft(A, 12L);
                    TT1 = this.majority(A, B, C) + D + SS2 + w1[cnt];
                    long TT2 = this.choose(E, F, G) + H + SS1 + w[cnt];
                    D = C;
                    C = this.rotateLeft(B, 9L);
                    B = A;
                    A = TT1;
                    H = G;
                    G = this.rotateLeft(F, 19L);
                    F = E;
                    E = this.permuteP0(TT2);
                }

                tempState[0] ^= A;
                tempState[1] ^= B;
                tempState[2] ^= C;
                tempState[3] ^= D;
                tempState[4] ^= E;
                tempState[5] ^= F;
                tempState[6] ^= G;
                tempState[7] ^= H;
            }

            // Each state word is cut to its low 32 bits and written big-endian, word i to bytes 4i
            // through 4i+3.
            for(bufferLength = 0; bufferLength < 32; bufferLength += 4) {
                digest[bufferLength + 0] = (byte) (((int) tempState[bufferLength / 4] & 0xFF000000) >> 24);
                digest[bufferLength + 1] = (byte) (((int) tempState[bufferLength / 4] & 0x00FF0000) >> 16);
                digest[bufferLength + 2] = (byte) (((int) tempState[bufferLength / 4] & 0x0000FF00) >> 8);
                digest[bufferLength + 3] = (byte) (((int) tempState[bufferLength / 4] & 0x000000FF) >> 0);
            }

            return true;
        }
    }
}
