/*
 * Tests SignSession's card operations by driving it over an EidCardReader built from a channel, a
 * flag and a file-system value, then checking return codes and the result holders each call fills.
 * Every test starts with open, which needs initWithReader and then getDeviceSerial to return 0
 * before any other call. Signing and checking go through the sign and verify helpers, which feed
 * MESSAGE in parts. Their output is checked separately with the JDK and BouncyCastle against the
 * certificate held by the card object. PIN state lives on the card object, so call order matters:
 * signing succeeds only after verifyUserPin, and failed PIN tries add up across calls.
 */
package cn.telvotec.mobile.opensdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Arrays;

import cn.telvotec.mobile.opensdk.defines.BooleanResult;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.FinancialCardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.HashAlgList;
import cn.telvotec.mobile.opensdk.defines.HashResult;
import cn.telvotec.mobile.opensdk.defines.KeyInfo;
import cn.telvotec.mobile.opensdk.defines.LengthRange;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.defines.SignAlgList;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.HashDataFrom;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.SignResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDCertInfo;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import stub.card.EidCardReader;
import stub.card.EidCardReader.Channel;

/** The card jobs of SignSession against the stand-in eID card. */
@RunWith(RobolectricTestRunner.class)
public class SignSessionTest {

    /**
     * Returns a session on which initWithReader and getDeviceSerial have both returned 0.
     * resetsLocksClosesAndDropsTheCard calls getDeviceSerial a second time to make the card usable
     * again after it reports NOT_OPEN.
     */
    static SignSession open(EidCardReader card) {
        SignSession session = new SignSession();
        assertEquals(0, session.initWithReader(card));
        assertEquals(0, session.getDeviceSerial());
        return session;
    }

    @Test
    public void opensTheCardAndChecksReadiness() {
        // The third argument comes back as CardInfo.fileSystem; with 0x0101, initWithConfig
        // reports the card ready, and the device state after open is 0.
        EidCardReader card = new EidCardReader(Channel.DES3, false, 0x0101);
        SignSession session = open(card);
        assertEquals(0, card.getDeviceState());
        BooleanResult ready = new BooleanResult();
        assertEquals(0, session.initWithConfig(ready));
        assertTrue(ready.value);

        BooleanResult unknown = new BooleanResult();
        // A file-system value of 0x0200 is expected to make initWithConfig return 0xE0110025 and
        // leave ready false.
        assertEquals(0xE0110025L, open(new EidCardReader(Channel.DES3, false, 0x0200)).initWithConfig(unknown));
        assertFalse(unknown.value);
    }

    @Test
    public void readsCardInfoKeyInfoAndTheAlgorithmsOfRsaAndSm2Cards() {
        // A DES3 card with the flag false and 0x0101 lists one RSA sign algorithm. The SM4 card
        // with the flag true and 0x0103 adds SM3 to the hash list and lists only SM3 with SM2.
        SignSession rsa = open(new EidCardReader(Channel.DES3, false, 0x0101));
        CardInfo info = new CardInfo();
        assertEquals(0, rsa.initSignKey(info));
        assertEquals(0x0101, info.fileSystem);
        assertEquals(2, info.cardVersion);
        // serialNumber holds raw ASCII bytes rather than a String, so it is decoded here before
        // the compare.
        assertEquals("TESD1234", new String(info.serialNumber, StandardCharsets.US_ASCII));
        assertArrayEquals(EidCardReader.USER_ID, info.userId);
        KeyInfo key = new KeyInfo();
        assertEquals(0, rsa.getKeyInfo(key));
        assertEquals("0201", key.versionCode.toString());
        assertEquals("00", key.algorithmCode.getCode());
        HashAlgList hashes = new HashAlgList();
        SignAlgList signs = new SignAlgList();
        assertEquals(0, rsa.getSupportedHashAlgs(hashes));
        assertEquals(Arrays.asList(HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256), hashes.algs);
        assertEquals(0, rsa.getSupportedSignAlgs(signs));
        assertEquals(Arrays.asList(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA), signs.algs);

        SignSession sm2 = open(new EidCardReader(Channel.SM4, true, 0x0103));
        // The same holders are reused, and the SM2 hash list must have exactly three entries, not
        // five, so each call must replace algs rather than append to it.
        assertEquals(0, sm2.getSupportedHashAlgs(hashes));
        assertEquals(Arrays.asList(HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256, HashAlg.TEID_ALG_SM3), hashes.algs);
        assertEquals(0, sm2.getSupportedSignAlgs(signs));
        assertEquals(Arrays.asList(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2), signs.algs);
    }

    @Test
    public void verifiesAndChangesThePinOnEachChannelUntilItLocks() {
        // Runs the whole PIN sequence on a fresh card for each Channel value, PLAIN included, so
        // every channel must give the same codes; the channel name labels the failing assert.
        for (Channel channel : Channel.values()) {
            EidCardReader card = new EidCardReader(channel, false, 0x0101);
            SignSession session = open(card);
            PinResult pin = new PinResult();
            assertEquals(channel.name(), 0, session.verifyUserPin("123456", pin));
            // A wrong PIN returns 0xE01063C5 and sets retryNum to 5.
            assertEquals(channel.name(), 0xE01063C5L, session.verifyUserPin("654321", pin));
            assertEquals(5, pin.retryNum);
            // After the change the old PIN is wrong, so the later change that passes 123456 as the
            // old PIN must fail.
            assertEquals(channel.name(), 0, session.changeUserPin("123456", "13579", pin));
            assertEquals(0, session.verifyUserPin("13579", pin));
            assertEquals(0xE01063C5L, session.changeUserPin("123456", "2468", pin));
            // Each further wrong verify is expected to lower retryNum by one, from 4 down to 1.
            for (int left = 4; left > 0; left--) {
                session.verifyUserPin("123456", pin);
                assertEquals(left, pin.retryNum);
            }
            // One more wrong try returns 0xE0106983 and sets isLock. After that, even the current
            // PIN 13579 gets the same code, and the card object reports 0 retries left.
            assertEquals(0xE0106983L, session.verifyUserPin("123456", pin));
            assertTrue(pin.isLock);
            assertEquals(0xE0106983L, session.verifyUserPin("13579", pin));
            assertEquals(0, card.getPinRetries());
        }
    }

    /**
     * Runs beginVerifyHash, two updateVerifyHash calls and finishVerifyResult, and returns the
     * filled SignResult only when finishVerifyResult returns 0, otherwise null. The begin and
     * update steps must return 0 even without a verified PIN. The message is split after 10 bytes,
     * so it must be at least 10 bytes long, because copyOfRange throws when its start is past its
     * end.
     */
    static SignResult sign(SignSession session, TeIDSignAlg alg, boolean snAsUserId, byte[] message) {
        assertEquals(0, session.beginVerifyHash(alg, HashDataFrom.EXTERNAL, snAsUserId));
        assertEquals(0, session.updateVerifyHash(Arrays.copyOf(message, 10)));
        assertEquals(0, session.updateVerifyHash(Arrays.copyOfRange(message, 10, message.length)));
        SignResult signature = new SignResult();
        long result = session.finishVerifyResult(signature);
        return result == 0 ? signature : null;
    }

    /**
     * Checks a signature through beginSignHash with the SignResult, one updateSignHash with the
     * whole message, and finishVerifyHash. A nonzero code from any step fails the test, so a
     * mismatch must show up only as a false BooleanResult.
     */
    static boolean verify(SignSession session, SignResult signature, boolean snAsUserId, byte[] message) {
        BooleanResult valid = new BooleanResult();
        assertEquals(0, session.beginSignHash(signature, HashDataFrom.EXTERNAL, snAsUserId));
        assertEquals(0, session.updateSignHash(message));
        assertEquals(0, session.finishVerifyHash(valid));
        return valid.value;
    }

    @Test
    public void resetsPinStateAndGivesThePinLengthRange() {
        SignSession session = open(new EidCardReader(Channel.SM4, false, 0x0101));
        assertEquals(0, session.verifyUserPin("123456", new PinResult()));
        assertTrue(sign(session, TeIDSignAlg.TEID_ALG_AUTO, false, MESSAGE) != null);
        assertEquals(0, session.getPinStatus());
        // the card's security state is reset: signing needs the PIN again
        assertTrue(sign(session, TeIDSignAlg.TEID_ALG_AUTO, false, MESSAGE) == null);
        LengthRange range = new LengthRange();
        // getCertInfo fills a LengthRange of 4 to 12. The three-character PIN below is under that
        // minimum and is expected to be refused with 0xE010001D.
        assertEquals(0, session.getCertInfo(range));
        assertEquals(4, range.min);
        assertEquals(12, range.max);
        assertEquals(0xE010001DL, session.verifyUserPin("123", new PinResult()));
    }

    @Test
    public void generatesCardRandomsOfEightAndSixteenBytes() {
        // The PLAIN channel accepts both lengths, and each ByteHolder's value is exactly as long
        // as the RandomLen requested.
        SignSession plain = open(new EidCardReader(Channel.PLAIN, false, 0x0101));
        ByteHolder a = new ByteHolder();
        ByteHolder b = new ByteHolder();
        assertEquals(0, plain.generateRandom(RandomLen.TEID_LENGTH_8, a));
        assertEquals(0, plain.generateRandom(RandomLen.TEID_LENGTH_16, b));
        assertEquals(8, a.value.length);
        assertEquals(16, b.value.length);
        // a second-version SM4 card answers 16-byte challenges only
        assertEquals(0xE0110052L, open(new EidCardReader(Channel.SM4, false, 0x0101))
                .generateRandom(RandomLen.TEID_LENGTH_8, a));
    }

    @Test
    public void hashesInSoftwareAndOnTheCard() throws Exception {
        SignSession session = open(new EidCardReader(Channel.DES3, true, 0x0101));
        // 150 bytes from a Random seeded with 7 are the same on every run. Splitting them at 100
        // checks that a hash fed in two updates equals the one-shot digest.
        byte[] data = new byte[150];
        new java.util.Random(7).nextBytes(data);
        for (HashAlg alg : new HashAlg[]{HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256, HashAlg.TEID_ALG_SM3}) {
            byte[] expected;
            // The expected SM3 value comes from BouncyCastle's SM3Digest with its 32-byte output;
            // SHA-1 and SHA-256 come from MessageDigest.
            if (alg == HashAlg.TEID_ALG_SM3) {
                SM3Digest sm3 = new SM3Digest();
                sm3.update(data, 0, data.length);
                expected = new byte[32];
                sm3.doFinal(expected, 0);
            } else {
                expected = MessageDigest.getInstance(alg == HashAlg.TEID_ALG_SHA1 ? "SHA-1" : "SHA-256").digest(data);
            }
            // Each HashDataFrom value must give the same digest and echo the algorithm in
            // result.alg; the assert message names the algorithm and source that failed.
            for (HashDataFrom from : HashDataFrom.values()) {
                assertEquals(0, session.beginHash(alg, from));
                assertEquals(0, session.updateHash(Arrays.copyOf(data, 100)));
                assertEquals(0, session.updateHash(Arrays.copyOfRange(data, 100, 150)));
                HashResult result = new HashResult();
                assertEquals(0, session.finishHash(result));
                assertEquals(alg, result.alg);
                assertArrayEquals(alg + " " + from, expected, result.data);
            }
        }
        // With no beginHash after the last finish, finishHash returns 0xE0140044, so a finished
        // hash cannot be finished a second time.
        assertEquals(0xE0140044L, session.finishHash(new HashResult()));
    }

    @Test
    public void readsTheSignCertificateRawAndParsed() throws Exception {
        EidCardReader card = new EidCardReader(Channel.DES3, false, 0x0101);
        SignSession session = open(card);
        // The expected values are read from the card object's own certificate; only the version,
        // the algorithm and the naming fields are fixed text.
        X509Certificate cert = card.getSignCertificate();
        ByteHolder raw = new ByteHolder();
        assertEquals(0, session.signData(raw));
        assertArrayEquals(cert.getEncoded(), raw.value);
        TeIDCertInfo info = new TeIDCertInfo();
        assertEquals(0, session.signWithCert(info));
        // The serial number is expected as uppercase hex of the BigInteger, without leading zeros,
        // since toString(16) drops them.
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), info.getSN());
        assertEquals("v3", info.getVersion());
        // Dates are expected in this pattern under Locale.CHINA, where E gives the weekday in
        // Chinese, so any other locale or pattern breaks the match.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
        assertEquals(format.format(cert.getNotBefore()), info.getNotBefore());
        assertEquals(format.format(cert.getNotAfter()), info.getNotAfter());
        assertEquals("SHA1withRSA", info.getSigAlgName());
        // 1.2.840.113549.1.1.5 is the OID for SHA-1 with RSA, which matches getSigAlgName.
        assertEquals("1.2.840.113549.1.1.5", info.getSigAlgOID());
        assertEquals("Stand-in eID CA", info.getIssuer());
        assertEquals("CA0001", info.getIssuerSN());
        assertEquals("Zhang San", info.getSubject());
    }

    /**
     * 47 ASCII bytes, so sign splits the message into parts of 10 and 37 bytes.
     */
    static final byte[] MESSAGE = "a contract to sign, long enough for two updates".getBytes(StandardCharsets.UTF_8);

    @Test
    public void signsWithRsaAndSm2() throws Exception {
        EidCardReader rsaCard = new EidCardReader(Channel.DES3, false, 0x0101);
        SignSession rsa = open(rsaCard);
        assertEquals(0, rsa.verifyUserPin("123456", new PinResult()));
        // TEID_ALG_AUTO on the RSA card resolves to SHA1 with RSA. The JDK checks the signature
        // over the full message with the certificate's key, so the session must hash the message
        // before it signs.
        SignResult signature = sign(rsa, TeIDSignAlg.TEID_ALG_AUTO, false, MESSAGE);
        assertEquals(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA, signature.alg);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(rsaCard.getSignCertificate().getPublicKey());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signature.data));

        EidCardReader sm2Card = new EidCardReader(Channel.SM4, true, 0x0103);
        SignSession sm2 = open(sm2Card);
        assertEquals(0, sm2.verifyUserPin("123456", new PinResult()));
        signature = sign(sm2, TeIDSignAlg.TEID_ALG_SM3_WITH_SM2, true, MESSAGE);
        assertEquals(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2, signature.alg);
        // with isSNUsed the SM2 user id is the certificate serial number's bytes
        X509Certificate cert = sm2Card.getSignCertificate();
        // PlainDSAEncoding expects r and s joined at fixed length rather than DER.
        SM2Signer signer = new SM2Signer(new PlainDSAEncoding());
        // toByteArray gives the two's-complement form, so a serial with its top bit set carries a
        // leading zero byte in the id.
        signer.init(false, new ParametersWithID(PublicKeyFactory.createKey(cert.getPublicKey().getEncoded()),
                cert.getSerialNumber().toByteArray()));
        signer.update(MESSAGE, 0, MESSAGE.length);
        assertTrue(signer.verifySignature(signature.data));
    }

    @Test
    public void verifiesRsaAndSm2Signatures() {
        // Covers both key types on the SM4 channel. The unchanged message must verify, and
        // flipping the low bit of byte 3 must give false rather than an error code.
        for (boolean sm2 : new boolean[]{false, true}) {
            SignSession session = open(new EidCardReader(Channel.SM4, sm2, 0x0101));
            assertEquals(0, session.verifyUserPin("123456", new PinResult()));
            SignResult signature = sign(session, TeIDSignAlg.TEID_ALG_AUTO, false, MESSAGE);
            assertTrue(verify(session, signature, false, MESSAGE));
            byte[] changed = MESSAGE.clone();
            changed[3] ^= 1;
            assertFalse(verify(session, signature, false, changed));
        }
    }

    @Test
    public void findsTheBankCardTypeAndNumber() {
        SignSession session = open(new EidCardReader(Channel.DES3, false, 0x0101));
        FinancialCardInfo info = new FinancialCardInfo();
        // initFinancialCard is expected to report an enabled debit card, and getDeviceInfoString
        // to return EidCardReader.PAN as text.
        assertEquals(0, session.initFinancialCard(info));
        assertTrue(info.getEnabled());
        assertEquals(FinancialCardInfo.CardType.TYPE_DEBIT_CARD, info.getCardType());
        StringResult number = new StringResult();
        assertEquals(0, session.getDeviceInfoString(number));
        assertEquals(EidCardReader.PAN, number.data);
        // the eID application is selected again for the next eID call
        assertEquals(0, session.initWithConfig(new BooleanResult()));
    }

    @Test
    public void resetsLocksClosesAndDropsTheCard() {
        EidCardReader card = new EidCardReader(Channel.DES3, false, 0x0101);
        SignSession session = open(card);
        // After these four calls the card object reports state 1 and initWithConfig returns
        // EidCardReader.NOT_OPEN until getDeviceSerial is called again.
        assertEquals(0, session.getCardInfo());
        assertEquals(0, session.getTerminalInfo());
        assertEquals(0, session.getDeviceInfo());
        assertEquals(0, session.getTokenInfo());
        assertEquals(1, card.getDeviceState());
        assertEquals(EidCardReader.NOT_OPEN, session.initWithConfig(new BooleanResult()));
        assertEquals(0, session.getDeviceSerial());
        BooleanResult ready = new BooleanResult();
        assertEquals(0, session.initWithConfig(ready));
        assertTrue(ready.value);
        // After getFirmwareInfo, initWithConfig returns 0xE0120015 rather than NOT_OPEN, so this
        // call leaves the session in a state unlike that of the four calls above.
        assertEquals(0, session.getFirmwareInfo());
        assertEquals(0xE0120015L, session.initWithConfig(ready));
    }
}
