/*
 * Drives CardApi against EidCardReader objects under Robolectric. Each test starts from a reader
 * opened on a DES3 channel with RSA-1024 keys, then calls one group of card operations. The
 * results are checked against JCA or Bouncy Castle computations over the same keys. Every call
 * returns 0 on success or a nonzero code, and data comes back through holders, ChannelState
 * buffers or byte lists. The fixed helper turns big integers into fixed-width big-endian fields so
 * key parts can be compared.
 */
package cn.telvotec.mobile.opensdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ChannelState;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyAlgInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricKeyHandle;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataBuffer;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntHolder;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import stub.card.EidCardReader;
import stub.card.EidCardReader.Channel;

/** The CardApi jobs SignSession does not offer, against the stand-in eID card (RSA-1024). */
@RunWith(RobolectricTestRunner.class)
public class CardApiTest {

    /**
     * The container label as ASCII bytes. Every label-taking call gets all of these bytes, and
     * readKeyData refuses a label that is only a prefix.
     */
    private static final byte[] LABEL = EidCardReader.CONTAINER.getBytes(StandardCharsets.US_ASCII);
    private EidCardReader card;
    private CardApi api;
    private RSAPublicKey signKey;

    /**
     * Opens a new card and CardApi for each test, and both openReader and endSession must return
     * 0. signKey is the public key of the card's sign certificate, used below to verify signatures
     * and to compare exported keys.
     */
    @Before
    public void openCard() {
        card = new EidCardReader(Channel.DES3, false, 0x0101);
        signKey = (RSAPublicKey) card.getSignCertificate().getPublicKey();
        api = new CardApi();
        assertEquals(0, api.openReader(card, 0));
        assertEquals(0, api.endSession());
    }

    /**
     * Right-aligns a BigInteger's two's-complement bytes in a field of the given length. For
     * example, a 1024-bit modulus whose toByteArray is 129 bytes with a leading sign byte keeps
     * its last 128 bytes, and exponent 65537 (01 00 01) becomes 00 01 00 01.
     */
    private static byte[] fixed(BigInteger value, int length) {
        byte[] b = value.toByteArray();
        byte[] out = new byte[length];
        // n is the number of bytes kept. Copying the last n bytes to the end of out drops leading
        // sign bytes or leaves zero padding in front.
        int n = Math.min(b.length, length);
        System.arraycopy(b, b.length - n, out, length - n, n);
        return out;
    }

    @Test
    public void setsAKeyAlgorithmAndImportsAPublicKeyIntoTheKeyTable() throws Exception {
        // Eight 40-byte label slots. processBlocks fills the first slot with the container label
        // and leaves the second untouched.
        byte[][] labels = new byte[8][40];
        assertEquals(0, api.processBlocks(labels, 0));
        // trim removes characters up to space, which includes the zero bytes padding the label.
        assertEquals(EidCardReader.CONTAINER, new String(labels[0], StandardCharsets.US_ASCII).trim());
        assertArrayEquals(new byte[40], labels[1]);
        // At first, writeData reports RSA1280 as the exchange algorithm, RSA1024 as the sign
        // algorithm, and flags 1.
        KeyAlgInfo info = new KeyAlgInfo();
        assertEquals(0, api.writeData(LABEL, info, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_RSA1280, info.exchangeAlg);
        assertEquals(AsymmetricAlg.TEID_ALG_RSA1024, info.signAlg);
        assertEquals(1, info.flags);

        // runAsymmetric changes the exchange algorithm to RSA1024. After endSession, writeData
        // reads the change back while flags stay 1.
        assertEquals(0, api.runAsymmetric(LABEL, KeyType.TEID_KEY_EXCHANGE, AsymmetricAlg.TEID_ALG_RSA1024, 0));
        assertEquals(0, api.endSession());
        assertEquals(0, api.writeData(LABEL, info, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_RSA1024, info.exchangeAlg);
        assertEquals(1, info.flags);

        importsAnRsaExchangeKeyThatReadsBack();
    }

    @Test
    public void importsAPublicKeyIntoAnEmptyExchangeSlot() throws Exception {
        // The same import on a fresh card, where runAsymmetric never set the exchange algorithm.
        importsAnRsaExchangeKeyThatReadsBack();
    }

    @Test
    public void readsTheKeyOfTheWholeLabelAndKeyTypeAskedFor() throws Exception {
        ByteHolder cert = new ByteHolder();
        // a label that only begins the container's label names no container
        assertEquals(0xE0110013L, api.readKeyData(Arrays.copyOf(LABEL, 10), KeyType.TEID_SIGN, cert, 0));
        // Only the whole label together with the sign key type returns the sign certificate's DER
        // encoding.
        assertEquals(0, api.readKeyData(LABEL, KeyType.TEID_SIGN, cert, 0));
        assertArrayEquals(card.getSignCertificate().getEncoded(), cert.value);
        // the exchange slot holds no certificate
        assertEquals(0xE011000DL, api.readKeyData(LABEL, KeyType.TEID_KEY_EXCHANGE, cert, 0));
    }

    /**
     * Packs a fresh RSA-1024 public key into ChannelState, with the 128-byte modulus in
     * responseBuffer and the four-byte exponent in challenge. It imports the key with
     * keyOperationWithIv, reads it back with keyOperation, and compares the two.
     */
    private void importsAnRsaExchangeKeyThatReadsBack() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey exchange = (RSAPublicKey) generator.generateKeyPair().getPublic();
        ChannelState in = new ChannelState();
        in.asymAlg = AsymmetricAlg.TEID_ALG_RSA1024;
        System.arraycopy(fixed(exchange.getModulus(), 128), 0, in.responseBuffer, 0, 128);
        System.arraycopy(fixed(exchange.getPublicExponent(), 4), 0, in.challenge, 0, 4);
        assertEquals(0, api.keyOperationWithIv(LABEL, KeyType.TEID_KEY_EXCHANGE, in, false, null, 0));
        assertEquals(0, api.endSession());
        ChannelState out = new ChannelState();
        assertEquals(0, api.keyOperation(LABEL, KeyType.TEID_KEY_EXCHANGE, out, 0));
        assertEquals(AsymmetricAlg.TEID_ALG_RSA1024, out.asymAlg);
        // Only the first 128 bytes, the modulus width, are compared, so the rest of each buffer is
        // not checked.
        assertArrayEquals(Arrays.copyOf(in.responseBuffer, 128), Arrays.copyOf(out.responseBuffer, 128));
        assertArrayEquals(in.challenge, out.challenge);
    }

    @Test
    public void runsRawPublicAndPrivateKeyOperations() throws Exception {
        // The user PIN is verified before the private-key operations below.
        assertEquals(0, api.verifyPin(RoleType.TEID_ROLE_USER, "123456", new PinResult(), 0));
        byte[] secret = "sixteen byte key".getBytes(StandardCharsets.US_ASCII);
        byte[] wrapped = new byte[128];
        // Wraps the 16-byte secret into 128 bytes, one RSA-1024 block. transformInto then recovers
        // it at the front of its output.
        assertEquals(0, api.encryptWithOutput(LABEL, true, KeyType.TEID_SIGN, secret, wrapped, 0));
        byte[] unwrapped = new byte[128];
        assertEquals(0, api.transformInto(LABEL, false, KeyType.TEID_SIGN, wrapped, unwrapped, 0));
        assertArrayEquals(secret, Arrays.copyOf(unwrapped, secret.length));
        // type 2 padding is random, so the same secret wraps differently each time
        byte[] again = new byte[128];
        assertEquals(0, api.encryptWithOutput(LABEL, true, KeyType.TEID_SIGN, secret, again, 0));
        assertFalse(Arrays.equals(wrapped, again));

        // digestInfo is 35 bytes: a fixed 15-byte header followed by the 20-byte SHA-1 digest of
        // message. fetchInto's raw signature can therefore be verified with SHA1withRSA over the
        // message itself.
        byte[] message = "default container".getBytes(StandardCharsets.US_ASCII);
        byte[] digestInfo = new byte[35];
        System.arraycopy(new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14},
                0, digestInfo, 0, 15);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(message), 0, digestInfo, 15, 20);
        byte[] signature = new byte[128];
        assertEquals(0, api.fetchInto(digestInfo, signature, 0));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(signKey);
        verifier.update(message);
        assertTrue(verifier.verify(signature));
        byte[] recovered = new byte[128];
        // extractInto applies the public key to the signature. The first 35 bytes it recovers must
        // equal the signed digestInfo.
        assertEquals(0, api.extractInto(signature, recovered, 0));
        assertArrayEquals(digestInfo, Arrays.copyOf(recovered, 35));
    }

    @Test
    public void writesAndReadsUserDataHashesAndSendsRawCommands() throws Exception {
        // Writes 100 bytes of 0x5A to file 1. The read asks for 100 bytes through read.length and
        // gets them as a list, checked by its size and last element.
        byte[] contents = new byte[100];
        Arrays.fill(contents, (byte) 0x5A);
        assertEquals(0, api.writeUserData(UserDataFileID.TEID_USER_DATA_FILE_1, contents, 0));
        UserDataBuffer read = new UserDataBuffer();
        read.length = 100;
        assertEquals(0, api.readUserData(UserDataFileID.TEID_USER_DATA_FILE_1, read, 0));
        assertEquals(100, read.data.size());
        assertEquals(Byte.valueOf((byte) 0x5A), read.data.get(99));

        byte[] data = new byte[150];
        Arrays.fill(data, (byte) 7);
        ByteHolder digest = new ByteHolder();
        // 150 bytes hashed on the card must match SHA-256 computed locally.
        assertEquals(0, api.computeHash(HashAlg.TEID_ALG_SHA256, data, digest, 0));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest.value);

        ByteHolder response = new ByteHolder();
        ByteHolder status = new ByteHolder();
        // The five-byte command asks for 8 bytes and gets them. The second command fails on the
        // card, and that failure comes back as the nonzero return value.
        assertEquals(0, api.sendCommand(new byte[]{0, (byte) 0x84, 0, 0, 8}, response, status, 0));
        assertEquals(8, response.value.length);
        assertEquals(0xE0106A82L, api.sendCommand(new byte[]{0, (byte) 0xA4, 0, 0, 2, 0x12, 0x34}, response, status, 0));
    }

    @Test
    public void authenticatesExternallyAndExportsThePublicKey() throws Exception {
        ByteHolder challenge = new ByteHolder();
        // An 8-byte challenge from the card is encrypted with DESede in ECB mode under
        // EXTERNAL_AUTH_KEY, and writeBytes returns the result to the card.
        assertEquals(0, api.generateRandom(RandomLen.TEID_LENGTH_8, challenge, 0));
        Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] k = EidCardReader.EXTERNAL_AUTH_KEY;
        byte[] k24 = Arrays.copyOf(k, 24);
        // Positions 16-23 get the key's first 8 bytes, which gives the K1 K2 K1 layout that a
        // 24-byte DESede key needs.
        System.arraycopy(k, 0, k24, 16, 8);
        des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        assertEquals(0, api.writeBytes(des3.doFinal(challenge.value), 0));
        // Eight zero bytes do not match the expected cryptogram, so writeBytes returns a nonzero
        // code.
        assertEquals(0xE0106300L, api.writeBytes(new byte[8], 0));

        ChannelState key = new ChannelState();
        byte[] hash = new byte[20];
        // Exports the sign key together with a SHA-1 hash. The modulus lands in responseBuffer,
        // the exponent in challenge, and the hash covers the modulus followed by the exponent: 128
        // + 4 = 132 bytes.
        assertEquals(0, api.exportPublicKey(LABEL, LABEL, key, HashAlg.TEID_ALG_SHA1,
                ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH, hash, 0));
        byte[] modulus = fixed(signKey.getModulus(), 128);
        byte[] exponent = fixed(signKey.getPublicExponent(), 4);
        assertArrayEquals(modulus, Arrays.copyOf(key.responseBuffer, 128));
        assertArrayEquals(exponent, Arrays.copyOf(key.challenge, 4));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(modulus);
        assertArrayEquals(sha1.digest(exponent), hash);
    }

    @Test
    public void exportsTheSm2PublicKeyOfTheCard() throws Exception {
        // A second reader on the SM4 channel using CONTAINER_SM2_103, which needs its own CardApi
        // and open call.
        EidCardReader sm2 = new EidCardReader(Channel.SM4, true, 0x0103);
        api = new CardApi();
        assertEquals(0, api.openReader(sm2, 0));
        assertEquals(0, api.endSession());
        byte[] label = EidCardReader.CONTAINER_SM2_103.getBytes(StandardCharsets.US_ASCII);
        ChannelState key = new ChannelState();
        byte[] hash = new byte[32];
        assertEquals(0, api.exportPublicKey(label, label, key, HashAlg.TEID_ALG_SM3,
                ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH, hash, 0));
        // The certificate's public key bit string is a 65-byte point. Dropping its first byte
        // leaves 64 bytes of X then Y, which must match responseBuffer and is also what the SM3
        // hash covers.
        byte[] point = new JcaX509CertificateHolder(sm2.getSignCertificate()).getSubjectPublicKeyInfo()
                .getPublicKeyData().getBytes();
        byte[] xy = Arrays.copyOfRange(point, 1, 65);
        assertArrayEquals(xy, Arrays.copyOf(key.responseBuffer, 64));
        assertArrayEquals(MessageDigest.getInstance("SM3", new BouncyCastleProvider()).digest(xy), hash);
    }

    @Test
    public void importsUsesExportsAndReleasesASessionKey() throws Exception {
        // Imports a 16-byte SM4 key in big-endian order, and handle refers to it in the later
        // calls.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        SymmetricKeyHandle handle = new SymmetricKeyHandle();
        assertEquals(0, api.symmetricOperation(SymmetricAlg.TEID_ALG_SM4, key, null, null,
                EndianType.TEID_BIG_ENDIAN, handle, 0));
        byte[] plain = new byte[48];
        new java.util.Random(3).nextBytes(plain);
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 9);
        // CBC gets the 16-byte IV and every other mode is compared against ECB. The 48-byte input
        // is exactly three blocks, so NoPadding works.
        for (SymmetricAlgMode mode : SymmetricAlgMode.values()) {
            byte[] modeIv = mode == SymmetricAlgMode.TEID_MODE_CBC ? iv : null;
            ArrayList<Byte> encrypted = new ArrayList<Byte>();
            assertEquals(0, api.symmetricEncrypt(handle, mode, modeIv, plain, encrypted, 0));
            Cipher sm4 = Cipher.getInstance(mode == SymmetricAlgMode.TEID_MODE_CBC ? "SM4/CBC/NoPadding" : "SM4/ECB/NoPadding",
                    new BouncyCastleProvider());
            sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), modeIv == null ? null : new IvParameterSpec(modeIv));
            byte[] expected = sm4.doFinal(plain);
            byte[] cipherText = new byte[encrypted.size()];
            for (int i = 0; i < cipherText.length; i++) {
                cipherText[i] = encrypted.get(i);
            }
            assertArrayEquals(mode.name(), expected, cipherText);
            ArrayList<Byte> decrypted = new ArrayList<Byte>();
            assertEquals(0, api.symmetricDecrypt(handle, mode, modeIv, cipherText, decrypted, 0));
            // Decryption returns all 48 bytes, but only the last one is compared.
            assertEquals(plain[47], (byte) decrypted.get(47));
            assertEquals(48, decrypted.size());
        }
        ArrayList<Byte> exported = new ArrayList<Byte>();
        // Exporting through the handle gives back the 16 key bytes, ending in 'f'.
        assertEquals(0, api.readBytesInto(handle, exported, 0));
        assertEquals(16, exported.size());
        assertEquals((byte) 'f', (byte) exported.get(15));
        // Once selectFile has run on the handle, encrypting with it no longer returns 0.
        assertEquals(0, api.selectFile(handle));
        assertEquals(0xE011000AL, api.symmetricEncrypt(handle, SymmetricAlgMode.TEID_MODE_ECB, null, plain,
                new ArrayList<Byte>(), 0));
    }

    @Test
    public void readsTheBankCardNumberFromTheTagOnAByteBoundary() {
        // Only answers to APDUs with byte 1 equal to 0xB2 and byte 3 equal to 0x0C are replaced.
        // Every other answer passes through unchanged.
        EidCardReader bank = new EidCardReader(Channel.DES3, false, 0x0101) {
            @Override
            public long sendApdu(byte[] apdu, ByteHolder response, ByteHolder statusWord) {
                long result = super.sendApdu(apdu, response, statusWord);
                if (apdu[1] == (byte) 0xB2 && apdu[3] == 0x0C) {
                    // the digits 57 first stand across the bytes 05 70, before the tag 57
                    response.value = HexUtils.fromHexString("7016DF020570" + "5710" + EidCardReader.PAN + "D25122010000000F");
                }
                return result;
            }
        };
        api = new CardApi();
        assertEquals(0, api.openReader(bank, 0));
        assertEquals(0, api.endSession());
        StringResult number = new StringResult();
        // The result equals PAN alone, so the bytes after PAN in the record are left out.
        assertEquals(0, api.readCardNumber(number, 0));
        assertEquals(EidCardReader.PAN, number.data);
    }

    @Test
    public void authenticateRoleAnswersNotSupported() {
        // Returns a nonzero code for the user role, and no other outcome is tested.
        assertEquals(0xE0100002L, api.authenticateRole(RoleType.TEID_ROLE_USER, new IntHolder(), 0));
    }
}
