/*
 * Checks the SDK's SM3 digests, SM4 cipher, DES and 3DES helpers, DES MACs and hex and byte
 * utilities against known answers, each test running on its own. SM3 is checked twice per vector,
 * through Sm3Digest and through BlockDigest, and both must give the same 32-byte hash. The SM4 and
 * DES checks encrypt a known block, compare it with the expected ciphertext, then decrypt it back
 * to the plaintext. The MAC checks build their expected value from the raw DES and two-key
 * helpers, so each MAC is checked against the cipher steps it is made of.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrirex.sdk.util.ByteUtil;
import com.syrirex.sdk.util.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;

/** Standard vectors: GB/T 32905 (SM3), GB/T 32907 and the SM4 CBC example of draft-ribose-cfrg-sm4, FIPS 81 (DES), SP 800-67 (3DES). */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    /**
     * 128 hex digits, so 64 bytes: one whole SM3 block, after which the padding needs a block of
     * its own.
     */
    private static final String ABCD64 = "61626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364616263646162636461626364";

    /**
     * Shorthand for the test vectors; it returns null for an empty string, as
     * hexHelpersAndBitShift asserts.
     */
    private static byte[] hex(String s) {
        return HexUtils.fromHexString(s);
    }

    @Test
    public void sm3DigestsMatchTheStandard() {
        String[][] vectors = {
                {"616263", "66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0"},
                {ABCD64, "DEBE9FF92275B8A138604889C18E5A4D6FDB70E5387E5765293DCBA39C0C5732"},
                {"", "1AB21D8355CFA17F8E61194831E81A8F22BEC8C728FEFB747ED035EB5082AA2B"},
        };
        for (String[] v : vectors) {
            Sm3Digest sm3 = new Sm3Digest();
            sm3.reset();
            // The empty vector skips update, because hex("") would hand null to update rather than
            // an empty array; the digest then hashes zero bytes.
            if (!v[0].isEmpty()) {
                sm3.update(hex(v[0]));
            }
            byte[] out = new byte[32];
            sm3.doFinal(out);
            assertEquals(v[1], HexUtils.toHexString(out));

            // The same vectors again through the second digest class, so both give the same hash.
            BlockDigest block = new BlockDigest();
            block.reset();
            if (!v[0].isEmpty()) {
                block.update(hex(v[0]));
            }
            // A fresh buffer, so a stale result from the Sm3Digest pass can't make this check
            // pass.
            out = new byte[32];
            block.finish(out);
            assertEquals(v[1], HexUtils.toHexString(out));
        }
    }

    @Test
    public void sm4EcbAndCbcMatchTheStandard() {
        byte[] key = hex("0123456789ABCDEFFEDCBA9876543210");
        Sm4Cipher sm4 = Sm4Cipher.getInstance();
        sm4.initEncrypt(key);
        // The key is also the plaintext here, so a single array serves as both.
        assertEquals("681EDF34D206965E86B3E94F536E4246", HexUtils.toHexString(sm4.ecbCrypt(key)));
        // The same instance is switched to decryption before the reverse check; without
        // initDecrypt, ecbCrypt would encrypt again.
        sm4.initDecrypt(key);
        assertArrayEquals(key, sm4.ecbCrypt(hex("681EDF34D206965E86B3E94F536E4246")));

        byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
        // 32 bytes, two SM4 blocks, so the CBC chaining from the IV into the second block is
        // exercised.
        byte[] plain = hex("AAAAAAAABBBBBBBBCCCCCCCCDDDDDDDDEEEEEEEEFFFFFFFFAAAAAAAABBBBBBBB");
        String cipher = "78EBB11CC40B0A48312AAEB2040244CB4CB7016951909226979B0D15DC6A8F6D";
        sm4.initEncrypt(key);
        assertEquals(cipher, HexUtils.toHexString(sm4.cbcCrypt(iv, plain)));
        sm4.initDecrypt(key);
        assertArrayEquals(plain, sm4.cbcCrypt(iv, hex(cipher)));
        // 15 bytes is not a whole 16-byte block, and ecbCrypt answers null rather than padding.
        assertNull(sm4.ecbCrypt(new byte[15]));
    }

    @Test
    public void desTripleDesAndMacMatchTheStandard() throws Exception {
        byte[] k = hex("0123456789ABCDEF");
        // 24 bytes, three DES blocks, so NoPadding accepts it as is.
        byte[] now = "Now is the time for all ".getBytes(StandardCharsets.US_ASCII);
        String ecb = "3FA40E8A984D48156A271787AB8883F9893D51EC4B563B53";
        assertEquals(ecb, HexUtils.toHexString(DesCipher.encryptRaw(k, now, "DES", "/ECB/NoPadding")));
        assertArrayEquals(now, DesCipher.decryptRaw(k, hex(ecb), "DES", "/ECB/NoPadding"));

        // 24 bytes hold three separate 8-byte DES keys, so this is three-key 3DES.
        byte[] k3 = hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
        byte[] fox = "The qufck brown fox jump".getBytes(StandardCharsets.US_ASCII);
        String ede = "A826FD8CE53B855FCCE21C8112256FE668D5C05DD9B6B900";
        // encryptBytes and decryptBytes take the data first and the key second, the reverse of
        // encryptRaw.
        assertEquals(ede, HexUtils.toHexString(DesCipher.encryptBytes(fox, k3)));
        assertArrayEquals(fox, DesCipher.decryptBytes(hex(ede), k3));

        // two-key 3DES by DES steps equals DESede with K1 K2 K1
        byte[] k12 = hex("0123456789ABCDEF23456789ABCDEF01");
        ArrayList<Byte> out = new ArrayList<>();
        DesCipher.encryptTwoKey(ByteConverter.toByteList(k12), ByteConverter.toByteList(hex("5468652071756663")), out);
        // The 24-byte key is k12 followed by its own first 8 bytes, so DESede runs K1 K2 K1 and
        // must equal the two-key steps.
        byte[] expected = DesCipher.encryptBytes(hex("5468652071756663"), hex("0123456789ABCDEF23456789ABCDEF010123456789ABCDEF"));
        assertArrayEquals(expected, ByteConverter.toByteArray(out));

        // CBC MAC from the IV, padded with 80 00..: the FIPS 81 CBC chain of "Now is the time for all "
        // (IV 1234567890ABCDEF) ends in 683788499A7C05F6, then one padding block follows.
        ArrayList<Byte> mac = new ArrayList<>();
        // Arguments are IV, data, data length 24, key, key length 8 and the output list; key
        // length 8 selects single DES.
        DesCipher.computeMac(ByteConverter.toByteList(hex("1234567890ABCDEF")), ByteConverter.toByteList(now), 24,
                ByteConverter.toByteList(k), 8, mac);
        // The padding block 8000000000000000 XOR the last chain value 683788499A7C05F6 gives
        // E83788499A7C05F6, since 0x80 ^ 0x68 = 0xE8; one more DES encryption ends the MAC.
        byte[] last = DesCipher.encryptRaw(k, hex("E83788499A7C05F6"), "DES", "/ECB/NoPadding");
        // Eight hex digits, so the MAC kept is the first 4 bytes of the last block.
        assertEquals(HexUtils.toHexString(last).substring(0, 8), HexUtils.toHexString(ByteConverter.toByteArray(mac)));

        // retail MAC (16-byte key) of one block: "Now is " + 80 with IV ..F4 is the block "Now is t"
        mac.clear();
        // Seven bytes plus the 0x80 pad fill one block; XOR with the IV turns only the last byte,
        // 0x80 ^ 0xF4 = 0x74, so one two-key encryption of that block is the whole MAC.
        DesCipher.computeMac(ByteConverter.toByteList(hex("00000000000000F4")), ByteConverter.toByteList(hex("4E6F7720697320")), 7,
                ByteConverter.toByteList(k12), 16, mac);
        out.clear();
        DesCipher.encryptTwoKey(ByteConverter.toByteList(k12), ByteConverter.toByteList(hex("4E6F772069732074")), out);
        // Again only the first 4 bytes of the final block are kept.
        assertEquals(out.subList(0, 4), mac);
    }

    @Test
    public void desListsAndStringsDecryptToWhatWasEncrypted() {
        ArrayList<Byte> key = ByteConverter.toByteList(hex("0123456789ABCDEF"));
        // Size 7 is not a multiple of 8, yet the ciphertext must be, and decryption must give back
        // exactly the 7 bytes, so encryptList pads and decryptList removes the padding.
        for (int size : new int[]{7, 8}) {
            ArrayList<Byte> data = ByteConverter.toByteList(java.util.Arrays.copyOf(hex(ABCD64), size));
            ArrayList<Byte> encrypted = DesCipher.encryptList(key, data, "DES", "/ECB/NoPadding");
            assertEquals(0, encrypted.size() % 8);
            assertEquals(data, DesCipher.decryptList(key, encrypted, "DES", "/ECB/NoPadding"));
        }
        // A 24-character key, so the string helpers get 24 key bytes.
        String key24 = "0123456789abcdefghijklmn";
        assertEquals("hello", DesCipher.decryptString(DesCipher.encryptString("hello", key24), key24));
    }

    @Test
    public void hexHelpersAndBitShift() {
        byte[] b = {0x0A, (byte) 0xFF, (byte) 0x80};
        // Output is upper case; the next line shows that input may be lower case.
        assertEquals("0AFF80", HexUtils.toHexString(b));
        assertArrayEquals(b, HexUtils.fromHexString("0aff80"));
        assertNull(HexUtils.fromHexString(""));
        assertEquals("0AFF80", HexUtil.bytesToHex(b));
        assertEquals("0AFF80", HexUtil.bytesToHexString(b));
        // An empty array gives null, not an empty string.
        assertNull(HexUtil.bytesToHexString(new byte[0]));
        assertArrayEquals(b, HexUtil.hexToBytes("0aFF80"));
        // An odd number of digits is refused with null.
        assertNull(HexUtil.hexToBytes("ABC"));
        // Only the low byte survives: 0x1A5 gives A5.
        assertEquals("A5", HexUtil.toHex(0x1A5));
        // The byte count, 2 for four digits, is prepended as two hex digits.
        assertEquals("02ABCD", HexUtil.prependLength("ABCD"));

        // 0x13A0 << 5 keeps 0x7400; 0x0FFF8001 << 5 keeps 0xFFF00020
        assertEquals("7400", HexUtils.toHexString(ByteUtil.shiftBytes(hex("13A0"))));
        byte[] in = hex("0FFF8001");
        assertEquals("FFF00020", HexUtils.toHexString(ByteUtil.shiftBytes(in)));
        // The input array is unchanged, so shiftBytes writes its result to a new array.
        assertEquals("0FFF8001", HexUtils.toHexString(in));
    }
}
