/*
 * Checks the crypto helpers against fixed vectors and round trips: HMAC with SM3 and SHA-256, SM4
 * in ECB without padding, the CryptoFacade key, cipher and signature calls, and
 * JsonQueryFormatter. The HMAC and SM4 objects run both through their own methods and through
 * CipherDispatcher, so both routes must give the same results.
 */
package cn.telvotec.mobile.opensdk.core.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CoreCryptoTest {

    private static final byte[] JEFE = "Jefe".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] WHAT = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void hmacSignsAndVerifies() throws Exception {
        // RFC 4231 case 2 inputs; the HMAC-SM3 value as OpenSSL computes it
        String sm3 = "2E87F1D16862E6D964B50A5200BF2B10B764FAA9680A296A2405F24BEC39F882";
        String sha256 = "5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843";
        // HmacSigner takes the algorithm, the message, the expected MAC (null when signing) and
        // the key; the raw MAC is compared as uppercase hex.
        assertEquals(sm3, ByteConverter.toHex(new HmacSigner(TeID_HmacA.HMAC_SM3, WHAT, null, JEFE).sign()));
        assertEquals(sha256, ByteConverter.toHex(CipherDispatcher.sign(new HmacSigner(TeID_HmacA.HMAC_SHA256, WHAT, null, JEFE))));
        assertTrue(new HmacSigner(TeID_HmacA.HMAC_SM3, WHAT, ByteConverter.hexToBytes(sm3), JEFE).verify());
        assertTrue(CipherDispatcher.verify(new HmacSigner(TeID_HmacA.HMAC_SHA256, WHAT, ByteConverter.hexToBytes(sha256), JEFE)));
        // An SM3 verify given the SHA-256 value must return false rather than throw.
        assertFalse(new HmacSigner(TeID_HmacA.HMAC_SM3, WHAT, ByteConverter.hexToBytes(sha256), JEFE).verify());

        // A null key and an empty message must each make sign throw TeID_CryptoException. The
        // exact texts are asserted, spaces included, and the message check calls the message
        // explicit.
        SignatureBase[] bad = {new HmacSigner(TeID_HmacA.HMAC_SM3, WHAT, null, null),
                new HmacSigner(TeID_HmacA.HMAC_SHA256, new byte[0], null, JEFE)};
        String[] messages = {" Exception :  key is null or empty .", " Exception :  explicit is null or empty ."};
        for (int i = 0; i < bad.length; i++) {
            try {
                CipherDispatcher.sign(bad[i]);
                fail();
            } catch (TeID_CryptoException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }

    @Test
    public void sm4CipherRoundTripsAndMatchesTheStandard() throws Exception {
        byte[] key = ByteConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        // The key is also the plaintext, so a single block comes out. Decrypting passes null in
        // the plaintext slot and the ciphertext third.
        byte[] cipher = new Sm4Cipher(TeID_SM4A.SM4_ECB_NOPADDING, key, null, key).encrypt();
        assertEquals("681EDF34D206965E86B3E94F536E4246", ByteConverter.toHex(cipher));
        assertArrayEquals(key, CipherDispatcher.decrypt(new Sm4Cipher(TeID_SM4A.SM4_ECB_NOPADDING, null, cipher, key)));
        // 32 ASCII bytes, two whole blocks, because NOPADDING needs a multiple of 16.
        byte[] plain = "sixteen byte txtand sixteen more".getBytes(StandardCharsets.US_ASCII);
        cipher = CipherDispatcher.encrypt(new Sm4Cipher(TeID_SM4A.SM4_ECB_NOPADDING, plain, null, key));
        assertArrayEquals(plain, new Sm4Cipher(TeID_SM4A.SM4_ECB_NOPADDING, null, cipher, key).decrypt());
    }

    @Test
    public void cryptoFacadeKeysEncryptsAndSigns() {
        // buildKey appends the bitwise complement of the 8 given bytes: 0F becomes F0, 00 becomes
        // FF and A5 becomes 5A, for 16 bytes in all.
        assertEquals("0F000000000000A5F0FFFFFFFFFFFF5A", ByteConverter.toHex(CryptoFacade.buildKey("0F000000000000A5")));
        String key = "0123456789ABCDEF";
        String rawKey = "00112233445566778899AABBCCDDEEFF";
        String text = "转账 100.00";
        // encryptToHex takes the hex of the text's bytes, while decryptToString returns the text
        // itself; both sides take the same two key strings.
        String hex = CryptoFacade.encryptToHex(ByteConverter.toHex(ByteConverter.getBytes(text)), key, rawKey);
        assertTrue(ByteConverter.isHexString(hex));
        assertEquals(text, CryptoFacade.decryptToString(hex, key, rawKey));

        String sig = CryptoFacade.signToString(text, key, rawKey);
        assertTrue(CryptoFacade.verifyBytes(text, sig, key, rawKey));
        assertFalse(CryptoFacade.verifyBytes(text + ".", sig, key, rawKey));
        // Changing only the last hex digit of rawKey, FF to FE, must already make verification
        // fail.
        assertFalse(CryptoFacade.verifyBytes(text, sig, key, "00112233445566778899AABBCCDDEEFE"));
    }

    @Test
    public void jsonBecomesASortedQuery() {
        // Keys sort as b, empty, frog, namelist, zoo. empty is dropped because its value is empty.
        // The nested object becomes its own sorted query after b=, and the array items come out
        // jack before lucy although lucy is listed first.
        assertEquals("b=x=1&y=2&frog=青蛙&namelist=name=jack&name=lucy&zoo=上海动物园",
                JsonQueryFormatter.toSortedQuery("{\"zoo\":\"上海动物园\",\"frog\":\"青蛙\",\"b\":{\"y\":\"2\",\"x\":\"1\"},"
                        + "\"empty\":\"\",\"namelist\":[{\"name\":\"lucy\"},{\"name\":\"jack\"}]}"));
        // Truncated JSON and an array holding a non-object both give an empty string, while a
        // numeric value throws IllegalArgumentException.
        assertEquals("", JsonQueryFormatter.toSortedQuery("{\"a\":"));
        assertEquals("", JsonQueryFormatter.toSortedQuery("{\"a\":[\"not an object\"]}"));
        try {
            JsonQueryFormatter.toSortedQuery("{\"n\":1}");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
