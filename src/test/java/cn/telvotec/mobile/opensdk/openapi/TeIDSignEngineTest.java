package cn.telvotec.mobile.opensdk.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a.a.d.SimulatedSim;
import com.telvotec.wallet.stub.WalletEidService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import cn.telvotec.mobile.opensdk.command.SignCommand;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.host.HostApp;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicyList;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDSignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.SignRequiringData;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfoList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;
import stub.carrier.CarrierEidService;

/** The signing facade as a host app calls it, over the stand-in carrier apps, wallet, SIM and SPL server. */
@RunWith(RobolectricTestRunner.class)
public class TeIDSignEngineTest {
    /**
     * A relation id of 32 characters, so its bytes take up 32 of the 39-byte header that sign()
     * checks.
     */
    private static final String REL = "0123456789ABCDEF0123456789ABCDEF";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /**
     * Set by engine(); the helpers read this field, so engine() has to run before them.
     */
    private TeIDSignEngine engine;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons first, so that the singleton fetched next is bound to this test's
        // application.
        HostApp.reset();
        HostApp.servers();
    }

    private TeIDSignEngine engine() {
        return engine = TeIDSignEngine.eID_GetInstance(HostApp.app());
    }

    /**
     * Facade outputs are Base64; comparing them as upper-case hex makes the expected packets
     * readable.
     */
    private static String hex(String base64) {
        return HEX.formatHex(Base64.getDecoder().decode(base64));
    }

    /**
     * Asserts the return code rc, using the last error text as the failure message, and returns
     * the Base64 info packet.
     */
    private String getInfo(TeIDChannelSelectPolicy policy, boolean createNow, long rc) {
        StringResult out = new StringResult();
        assertEquals(engine.eID_GetLastError(), rc, engine.eID_GetInfo(new ReqParams(policy, "host", createNow, "13800138000"), out));
        return out.data;
    }

    /**
     * A sign command: version, the channel type byte, REL as text, then valueHex as a TLV.
     */
    private static String cmd(int type, String valueHex) {
        return new SignCommand().appendVersion().appendByte(type).appendText(REL).appendTlv(valueHex).build();
    }

    /** Signs cmd; the result packet must be 01 type REL 04 len value, and the value is returned. */
    private byte[] sign(String cmd, int type) {
        StringResult out = new StringResult();
        assertEquals(engine.eID_GetLastError(), 0, engine.eID_PerformSign(cmd, out));
        byte[] packet = Base64.getDecoder().decode(out.data);
        // The header is 1 version + 1 type + 32 REL + 1 tag + 4 length = 39 bytes; toHexDigits of
        // an int gives 8 hex digits, so the length field is 4 bytes.
        assertEquals("01" + HEX.toHexDigits((byte) type) + HEX.formatHex(REL.getBytes()) + "04" + HEX.toHexDigits(packet.length - 39),
                HEX.formatHex(packet, 0, 39));
        return Arrays.copyOfRange(packet, 39, packet.length);
    }

    private static void verify(String alg, PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(alg);
        verifier.initVerify(key);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void eseGetsInfoSignsAndServesCodesAndInfo() throws Exception {
        CarrierEidService device = new CarrierEidService("Dev", true);
        HostApp.installCarriers(device, new CarrierEidService("Car", false));
        engine();
        StringResult out = new StringResult();
        // Signing before any eID_GetInfo gives RC_05, and no channel has been chosen yet.
        assertEquals(TeIDResultCode.RC_05.getIndex(), engine.eID_PerformSign(cmd(4, "00"), out));
        assertNull(engine.eID_GetUsedChannel());

        assertEquals("0104" + device.getIdcarrier(), hex(getInfo(TeIDChannelSelectPolicy.CH_ESE, false, 0)));
        assertEquals(TeIDChannel.CH_ESE, engine.eID_GetUsedChannel());
        String apdu = "0011223344556677";
        // The signature covers the UTF-8 bytes of the hex text itself, not the bytes it spells.
        verify("SHA256withECDSA", device.getPublicKey(), apdu.getBytes(StandardCharsets.UTF_8), sign(cmd(4, apdu), 4));
        // A command that cmd() did not build is refused with RC_06.
        assertEquals(TeIDResultCode.RC_06.getIndex(), engine.eID_PerformSign("AQQ=", out));

        // Codes are issuer, carrier id, caller package and a counter; the app request code and the
        // digital id share that counter, so they end in 1 and 2.
        String code = "Dev-" + device.getIdcarrier() + "-" + HostApp.app().getPackageName() + "-";
        assertEquals(0, engine.eID_GeteIDAppReqCode(out));
        assertEquals(code + "1", out.data);
        assertEquals(0, engine.eID_GeteIDDigId(out));
        assertEquals(code + "2", out.data);

        TeIDInfoList infos = new TeIDInfoList();
        assertEquals(0, engine.eID_GeteIDInfo(new TeIDChannelSelectPolicyList().add(TeIDChannelSelectPolicy.CH_ESE), infos));
        assertEquals(device.getIdcarrier(), infos.infoList.get(0).getIdcarrier());
        assertEquals("Dev", infos.infoList.get(0).getIssuerOrg());
    }

    @Test
    public void eseCreatesTheEidOnlyWhenAsked() {
        CarrierEidService device = new CarrierEidService("Dev", false);
        HostApp.installCarriers(device, new CarrierEidService("Car", false));
        engine();
        // Without createNow, a carrier with no eID gives RC_02, and nothing is created.
        getInfo(TeIDChannelSelectPolicy.CH_ESE, false, TeIDResultCode.RC_02.getIndex());
        assertEquals("", device.getIdcarrier());
        // With createNow the eID is created during the call, and its new 16-character id comes
        // back in the packet.
        String packet = hex(getInfo(TeIDChannelSelectPolicy.CH_ESE, true, 0));
        assertEquals(16, device.getIdcarrier().length());
        assertEquals("0104" + device.getIdcarrier(), packet);
    }

    @Test
    public void simChannelsGetInfoAndSignOnTheSim() throws Exception {
        HostApp.installCarriers(new CarrierEidService("Dev", false), new CarrierEidService("Car", false));
        engine();
        byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
        // A one-byte length follows the four header bytes; for the 12 bytes of data it is 0C.
        String pso = "002A9E9A" + HEX.toHexDigits((byte) data.length) + HEX.formatHex(data);
        TeIDChannelSelectPolicy[] policies = {TeIDChannelSelectPolicy.CH_OMA, TeIDChannelSelectPolicy.CH_UICC, TeIDChannelSelectPolicy.CH_AUTO};
        // CH_AUTO resolves to OMA here, since the device's ESE has no eID.
        TeIDChannel[] used = {TeIDChannel.CH_OMA, TeIDChannel.CH_UICC, TeIDChannel.CH_OMA};
        for (int i = 0; i < policies.length; i++) {
            // the SIM's carrier id "MTIzNDU2" is Base64 of "123456"
            assertEquals("0103313233343536", hex(getInfo(policies[i], false, 0)));
            assertEquals(used[i], engine.eID_GetUsedChannel());
            verify("SHA1withRSA", SimulatedSim.publicKey(), data, sign(cmd(3, pso), 3));
        }

        TeIDInfoList infos = new TeIDInfoList();
        assertEquals(0, engine.eID_GeteIDInfo(new TeIDChannelSelectPolicyList()
                .add(TeIDChannelSelectPolicy.CH_ESE).add(TeIDChannelSelectPolicy.CH_OMA).add(TeIDChannelSelectPolicy.CH_UICC), infos));
        // Only one entry comes back for the three policies: the ESE carrier has no eID, and the
        // two SIM channels give a single entry.
        assertEquals(1, infos.infoList.size());
        assertEquals("MTIzNDU2", infos.infoList.get(0).getIdcarrier());
        TeIDChannelList channels = new TeIDChannelList();
        assertTrue(engine.eID_ChannelAvailable(channels));
        // UICC does not appear in the available list even though signing over it worked above.
        assertEquals(Arrays.asList(TeIDChannel.CH_OMA), channels.channels);
    }

    @Test
    public void autoTakesTheEseEidFirstAndListsIt() {
        CarrierEidService device = new CarrierEidService("Dev", true);
        HostApp.installCarriers(device, new CarrierEidService("Car", false));
        engine();
        assertEquals("0104" + device.getIdcarrier(), hex(getInfo(TeIDChannelSelectPolicy.CH_AUTO, false, 0)));
        assertEquals(TeIDChannel.CH_ESE, engine.eID_GetUsedChannel());
        TeIDChannelList channels = new TeIDChannelList();
        assertTrue(engine.eID_ChannelAvailable(channels));
        // With an ESE eID present, both ESE and OMA are listed, in that order.
        assertEquals(Arrays.asList(TeIDChannel.CH_ESE, TeIDChannel.CH_OMA), channels.channels);
    }

    @Test
    public void smsAndNfcBuildPacketsWithoutACard() {
        engine();
        StringResult out = new StringResult();
        // A ten-digit number starting with 2 fails the phone check; the error text names the
        // params field at fault.
        assertEquals(1, engine.eID_GetInfo(new ReqParams(TeIDChannelSelectPolicy.CH_SMS, "host", false, "2380013800"), out));
        assertEquals("参数错误(参数params的手机号无效)", engine.eID_GetLastError());
        // An empty serviceId is checked as well; the phone may be null for the ESE channel.
        assertEquals(1, engine.eID_GetInfo(new ReqParams(TeIDChannelSelectPolicy.CH_ESE, "", false, null), out));
        assertEquals("参数错误(参数params的serviceId无效)", engine.eID_GetLastError());

        // An SMS info packet needs no card: 0102 followed by the phone number's ASCII bytes.
        assertEquals("0102" + HEX.formatHex("13800138000".getBytes()), hex(getInfo(TeIDChannelSelectPolicy.CH_SMS, false, 0)));
        assertEquals(TeIDChannel.CH_SMS, engine.eID_GetUsedChannel());
        assertEquals(0, engine.eID_PerformSign(cmd(2, "00"), out));
        // For SMS the signed result is only 0102 and the relation id.
        assertEquals("0102" + HEX.formatHex(REL.getBytes()), hex(out.data));

        assertEquals("0101", hex(getInfo(TeIDChannelSelectPolicy.CH_NFC, false, 0)));
        assertEquals(TeIDChannel.CH_NFC, engine.eID_GetUsedChannel());
        // A raw NFC command is not signed (RC_07); the host parses it and later hands in a
        // TeIDSignResult.
        assertEquals(TeIDResultCode.RC_07.getIndex(), engine.eID_PerformSign(cmd(1, "00"), out));
        SignRequiringData toSign = new SignRequiringData();
        assertEquals(0, engine.eID_ParseSignRequiringData(cmd(1, HEX.formatHex("pay 1 yuan".getBytes())), toSign));
        assertEquals(REL, toSign.getRelationId());
        assertEquals("pay 1 yuan", toSign.getDataToSign());
        // The host's result carries the relation id, a signature of A1B2 in hex, and the serial,
        // issuer and CA serial.
        assertEquals(0, engine.eID_PerformSign(new TeIDSignResult(REL, "A1B2", "1", "SN1", "CN=CA", "SN0"), out));
        // Serial, issuer and CA serial each carry a one-byte length, and the signature follows tag
        // 04 with a four-byte length of 2, as in the header sign() checks.
        assertEquals("0101" + HEX.formatHex(REL.getBytes()) + "01" + "03" + HEX.formatHex("SN1".getBytes())
                + "05" + HEX.formatHex("CN=CA".getBytes()) + "03" + HEX.formatHex("SN0".getBytes()) + "0400000002A1B2", hex(out.data));
    }

    @Test
    public void walletSignsOnItsMakersPhonesAndReportsACancel() throws Exception {
        String[] info = {"WalletOrg", "1122334455667788", "ESE", "1.0", "1.0", "wallet", "1.0"};
        // The carrier id that the ESE packet reports is taken from the second item of the info
        // array.
        WalletEidService wallet = new WalletEidService(2, info, 64);
        HostApp.installWallet(wallet);
        engine();
        assertEquals("01041122334455667788", hex(getInfo(TeIDChannelSelectPolicy.CH_ESE, false, 0)));
        String apdu = "0011223344556677";
        verify("SHA256withRSA", wallet.getPublicKey(), apdu.getBytes(StandardCharsets.UTF_8), sign(cmd(4, apdu), 4));

        // Installing again replaces the bound service; code 1010 makes the wallet report a cancel,
        // which comes back as RC_04.
        HostApp.installWallet(new WalletEidService(1010, info, 64)); // the user cancels the check
        getInfo(TeIDChannelSelectPolicy.CH_ESE, false, TeIDResultCode.RC_04.getIndex());
    }

    @Test
    public void logSwitchAndVersion() {
        // Logger2.enabled goes to 0 when the log is switched off and back to 1 when it is switched
        // on.
        TeIDSignEngine.eID_EnableLog(false);
        assertEquals(0, Logger2.enabled);
        TeIDSignEngine.eID_EnableLog(true);
        assertEquals(1, Logger2.enabled);
        assertEquals("v3.1.15.5-alpha-2021-0223carrierLabel-1", TeIDSignEngine.eID_GetVersion());
    }
}
