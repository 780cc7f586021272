package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ISO 9797-1 MAC algorithm 3 ("retail MAC") over data that is already padded: single-DES CBC
 * with the key's left half from the IV, then the last block decrypted with the right half and
 * encrypted with the left half again. The first four bytes are the MAC.
 */
public class DesMac {

    public static void computeMac(byte[] iv, byte[] paddedData, byte[] key16, ArrayList<Byte> macOut) {
        byte[] k1 = Arrays.copyOfRange(key16, 0, 8);
        byte[] k2 = Arrays.copyOfRange(key16, 8, 16);
        byte[] chain = Arrays.copyOf(iv, 8);
        for (int off = 0; off < paddedData.length; off += 8) {
            for (int i = 0; i < 8; i++) {
                chain[i] ^= paddedData[off + i];
            }
            chain = DesCipher.encryptRaw(k1, chain, "DES", "/ECB/NoPadding");
        }
        chain = DesCipher.decryptRaw(k2, chain, "DES", "/ECB/NoPadding");
        chain = DesCipher.encryptRaw(k1, chain, "DES", "/ECB/NoPadding");
        for (int i = 0; i < 4; i++) {
            macOut.add(chain[i]);
        }
    }
}
