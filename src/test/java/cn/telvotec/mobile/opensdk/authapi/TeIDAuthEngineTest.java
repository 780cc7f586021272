/*
 * Tests the authentication engine under Robolectric. Each test resets the host app, installs its
 * own carrier, SIM-eID or wallet eID services, and then drives the engine's calls: abilities tag,
 * create, request packet, auth, status list and app request code. Request packets are compared
 * byte for byte. Auth answers are taken apart field by field, and their signature is verified
 * against the answering service's public key, so a wrong service choice fails the check.
 */
package cn.telvotec.mobile.opensdk.authapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvotec.wallet.aidl.EidResponse;
import com.telvotec.wallet.stub.WalletEidService;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.mobile.opensdk.command.SignCommand;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.host.HostApp;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import stub.carrier.CarrierEidService;

/** The authentication facade over the carrier, SIM-eID and wallet stand-ins and the SPL server. */
@RunWith(RobolectricTestRunner.class)
public class TeIDAuthEngineTest {
    /**
     * The service id placed in every ReqParams. It also appears inside the app request code
     * returned for the SIM service.
     */
    private static final String SID = "cn.telvotec.mobile.opensdk.host";
    /**
     * Exactly 32 characters, so as UTF-8 it fills bytes 2 through 33 of the auth answer.
     */
    private static final String RELATION_ID = "0123456789abcdef0123456789abcdef";
    /**
     * The hex text of a seven-byte APDU. The auth answer's signature is checked over the UTF-8
     * bytes of this hex text, not over the raw bytes.
     */
    private static final String APDU = ByteConverter.bytesToHex(new byte[]{0x00, (byte) 0x88, 0, 0, 2, 0x11, 0x22});
    /**
     * The seven wallet info fields. Index 1 is the idcarrier that the wallet's request packet must
     * carry.
     */
    private static final String[] WALLET_INFO = {"WalletOrg", "0102030405060708", "ESE", "1.0", "1.0", "wallet", "1.0"};

    /**
     * Output holders reused across calls within a test, so each assertion reads the result of the
     * call just before it.
     */
    private final TeIDAbilitiesTagResult tag = new TeIDAbilitiesTagResult();
    private final StringResult out = new StringResult();

    /**
     * Resets HostApp and starts its servers before each test. Every test then installs the
     * services it needs.
     */
    @Before
    public void setUp() throws Exception {
        HostApp.reset();
        HostApp.servers();
    }

    private static TeIDAuthEngine engine() {
        return TeIDAuthEngine.eID_GetInstance(HostApp.app());
    }

    private static ReqParams params(TeIDTypeSelectPolicy type, GuiEnvTypeSelectPolicy gui) {
        return new ReqParams(SID, false, type, gui);
    }

    /**
     * Builds the auth command: version, then the chat type as one byte, RELATION_ID as text and
     * APDU as a TLV. The chat type must match the selected service: 4 for ESE and 3 for SIM-eID
     * pass, while 2 is refused.
     */
    private static String command(int chatType) {
        return new SignCommand().appendVersion().appendByte(chatType).appendText(RELATION_ID).appendTlv(APDU).build();
    }

    /** Checks the auth answer 01 04 relationId 04 len data, data being the stand-in's signature over the APDU. */
    private static void assertAuthAnswer(String packet, PublicKey key, String alg) throws Exception {
        // Offsets traced: 0-1 hold 01 04, 2-33 the relation id, 34 the tag 04, 35-38 a four-byte
        // length, and 39 onward the signature. For example, a 72-byte signature gives a 111-byte
        // packet with length 72.
        byte[] p = Base64.getDecoder().decode(packet);
        assertArrayEquals(new byte[]{1, 4}, Arrays.copyOf(p, 2));
        assertEquals(RELATION_ID, new String(p, 2, 32, StandardCharsets.UTF_8));
        assertEquals(4, p[34]);
        // The length must cover every byte after offset 39, so nothing may trail the signature.
        assertEquals(p.length - 39, ByteConverter.bytesToInt(Arrays.copyOfRange(p, 35, 39)));
        Signature verifier = Signature.getInstance(alg);
        verifier.initVerify(key);
        verifier.update(APDU.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Arrays.copyOfRange(p, 39, p.length)));
    }

    /**
     * The expected packet is 01, then the chat type as one byte, then the idcarrier hex decoded.
     * With chat type 4 and a 16-digit idcarrier that is 1 + 1 + 8 = 10 bytes.
     */
    private static void assertRequestPacket(String packet, int chatType, String idcarrier) {
        byte[] expected = ByteConverter.hexToBytes("01" + String.format("%02X", chatType) + idcarrier);
        assertArrayEquals(expected, Base64.getDecoder().decode(packet));
    }

    @Test
    public void abilitiesTagIsTheDeviceServicesAndCreateMakesTheEid() {
        // At first the device service has no eID, so abilities report that none is available.
        // eID_Create then gives the device a 16-character idcarrier, and the next abilities call
        // reports both the digital id and the eID as available.
        CarrierEidService device = new CarrierEidService("Device", false);
        HostApp.installCarriers(device, new CarrierEidService("Carrier", true));
        ReqParams p = params(TeIDTypeSelectPolicy.TYPE_ESE, GuiEnvTypeSelectPolicy.TYPE_TEE);

        assertEquals(0, engine().eID_GetAbilitiesTag(p, tag));
        assertEquals(TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL, tag.tag);
        assertEquals(0, engine().eID_Create(p));
        assertEquals(16, device.getIdcarrier().length());
        assertEquals(0, engine().eID_GetAbilitiesTag(p, tag));
        assertEquals(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID, tag.tag);
    }

    @Test
    public void aWalletWithoutAgreementOrTooOldGives0Eand0D() throws Exception {
        // The wallet refuses getCardVersion with code 1017, which makes the abilities call return
        // 0x0E and sets RC_0E's meaning as the last error.
        HostApp.installWallet(new WalletEidService(2, WALLET_INFO, 64) {
            @Override
            public EidResponse getCardVersion() {
                return new EidResponse(1017, "privacy agreement not confirmed", "");
            }
        });
        ReqParams p = params(TeIDTypeSelectPolicy.TYPE_ESE, GuiEnvTypeSelectPolicy.TYPE_TEE);
        assertEquals(0x0E, engine().eID_GetAbilitiesTag(p, tag));
        assertEquals(TeIDResultCode.RC_0E.getMeaning(), engine().eID_GetLastError());

        // The override still answers 1017, yet after the wallet's versionCode is set to this value
        // the result is 0x0D. The version check therefore takes precedence over the card version
        // answer.
        shadowOf(HostApp.app().getPackageManager()).getInternalMutablePackageInfo(HostApp.WALLET_PKG).versionCode = 900122999;
        assertEquals(0x0D, engine().eID_GetAbilitiesTag(p, tag));
    }

    /** ESE and AUTO skip the device service without an eID and take the carrier's; SIM-eID the SIM's. */
    @Test
    public void buildsAndAuthenticatesOverEachTypePolicy() throws Exception {
        CarrierEidService carrier = new CarrierEidService("Carrier", true);
        CarrierEidService sim = new CarrierEidService("Sim", true);
        HostApp.installCarriers(new CarrierEidService("Device", false), carrier);
        HostApp.installCarrier(HostApp.SIMEID_PKG, HostApp.ENGINE_CLASS, new CarrierEidService.Engine(sim));
        TeIDAuthEngine e = engine();
        // No packet has been built yet, so no type is in use and eID_Auth returns 5.
        assertEquals(TeIDType.TYPE_NONE, e.eID_GetUsedType());
        assertEquals(5, e.eID_Auth(command(4), out));

        // Each row holds the type policy, the GUI policy, the service expected to answer, its chat
        // type, and the type reported afterwards.
        Object[][] cases = {
                {TeIDTypeSelectPolicy.TYPE_ESE, GuiEnvTypeSelectPolicy.TYPE_TEE, carrier, 4, TeIDType.TYPE_ESE},
                {TeIDTypeSelectPolicy.TYPE_SIMEID, GuiEnvTypeSelectPolicy.TYPE_REE, sim, 3, TeIDType.TYPE_SIMEID},
                {TeIDTypeSelectPolicy.TYPE_AUTO, GuiEnvTypeSelectPolicy.TYPE_REE, carrier, 4, TeIDType.TYPE_ESE}};
        for (Object[] c : cases) {
            CarrierEidService eid = (CarrierEidService) c[2];
            int chatType = (Integer) c[3];
            // Building the packet selects the service, and eID_Auth then goes to that same
            // service, so the build must come first in each round.
            assertEquals(0, e.eID_BuildReqPacket(params((TeIDTypeSelectPolicy) c[0], (GuiEnvTypeSelectPolicy) c[1]), out));
            assertRequestPacket(out.data, chatType, eid.getIdcarrier());
            assertEquals(c[4], e.eID_GetUsedType());
            assertEquals(0, e.eID_Auth(command(chatType), out));
            assertAuthAnswer(out.data, eid.getPublicKey(), "SHA256withECDSA");
        }
        // After the AUTO round the ESE carrier is selected, so a chat type 2 command gives 6.
        assertEquals(6, e.eID_Auth(command(2), out));
    }

    @Test
    public void listsEachServicesStatusAndGetsTheAppRequestCodeOfOne() {
        CarrierEidService device = new CarrierEidService("Device", true);
        CarrierEidService carrier = new CarrierEidService("Carrier", true);
        CarrierEidService sim = new CarrierEidService("Sim", true);
        HostApp.installCarriers(device, carrier);
        HostApp.installCarrier(HostApp.SIMEID_PKG, HostApp.ENGINE_CLASS, new CarrierEidService.Engine(sim));
        TeIDAuthEngine e = engine();
        ReqParams p = params(TeIDTypeSelectPolicy.TYPE_SIMEID, GuiEnvTypeSelectPolicy.TYPE_TEE);

        // All three services are listed despite the SIMEID policy in p: the two ESE entries
        // (device, then carrier), then the SIM entry.
        TeIDStatusList list = new TeIDStatusList();
        assertEquals(0, e.eID_GeteIDStatusList(p, list));
        List<TeIDStatus> all = list.statusList;
        assertEquals(3, all.size());
        String[] issuers = {"robolectric", "carrier-ese", "carrier-sim"};
        CarrierEidService[] eids = {device, carrier, sim};
        for (int i = 0; i < 3; i++) {
            assertEquals(i < 2 ? TeIDType.TYPE_ESE : TeIDType.TYPE_SIMEID, all.get(i).geteIDType());
            assertEquals(issuers[i], all.get(i).getIssuer());
            assertEquals(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID, all.get(i).geteIDAbilitiesTag());
            assertEquals(eids[i].getIdcarrier(), all.get(i).geteIDInfo().getIdcarrier());
        }

        // The code has the form Sim-idcarrier-SID-n. Asking through the status entry and then
        // through params both reach the SIM service, so n runs 1 then 2.
        assertEquals(0, e.eID_GeteIDAppReqCode(all.get(2), out));
        assertEquals("Sim-" + sim.getIdcarrier() + "-" + SID + "-1", out.data);
        assertEquals(0, e.eID_GeteIDAppReqCode(p, out));
        assertEquals("Sim-" + sim.getIdcarrier() + "-" + SID + "-2", out.data);
    }

    @Test
    public void buildsAndAuthenticatesThroughTheWallet() throws Exception {
        WalletEidService wallet = new WalletEidService(2, WALLET_INFO, 64);
        HostApp.installWallet(wallet);
        TeIDAuthEngine e = engine();

        // With only the wallet installed, ESE builds a chat type 4 packet with the wallet's
        // idcarrier, and the answer is signed with RSA instead of ECDSA.
        assertEquals(0, e.eID_BuildReqPacket(params(TeIDTypeSelectPolicy.TYPE_ESE, GuiEnvTypeSelectPolicy.TYPE_TEE), out));
        assertRequestPacket(out.data, 4, WALLET_INFO[1]);
        assertEquals(0, e.eID_Auth(command(4), out));
        assertAuthAnswer(out.data, wallet.getPublicKey(), "SHA256withRSA");
    }

    @Test
    public void versionLogSwitchAndLastError() {
        // eID_GetVersion and eID_EnableLog are static and need no engine instance.
        assertEquals("v3.1.15.5-alpha-2021-0223carrierLabel-1", TeIDAuthEngine.eID_GetVersion());
        // eID_EnableLog maps false and true to Logger2.enabled values 0 and 1.
        TeIDAuthEngine.eID_EnableLog(false);
        assertEquals(0, Logger2.enabled);
        TeIDAuthEngine.eID_EnableLog(true);
        assertEquals(1, Logger2.enabled);
        // A null params returns 1, and the last error is RC_01's meaning followed by a bracketed
        // reason naming params.
        assertEquals(1, engine().eID_BuildReqPacket(null, out));
        assertEquals(TeIDResultCode.RC_01.getMeaning() + "(参数params为空)", engine().eID_GetLastError());
    }
}
