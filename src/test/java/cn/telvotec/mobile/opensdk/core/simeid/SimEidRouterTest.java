/*
 * Drives the SimEidRouter from getInstance through opening a channel under each TeIDChannelPolicy,
 * reading card details and sending APDUs, with SimulatedSim setting which channels the phone
 * offers. The router instance is shared, so each test relies on the @After step to close its
 * channel and reset SimulatedSim's channels. Failures are checked as SIMeIDResultCode indexes
 * together with the text from getMessage.
 */
package cn.telvotec.mobile.opensdk.core.simeid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a.a.c.a;
import com.a.a.d.SimulatedSim;

import org.eid.sim.defines.TeIDChannelPolicy;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.defines.CardDetails;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;

/** The SIM eID channel as the sign engine uses it, over the simulated phone and SIM. */
@RunWith(RobolectricTestRunner.class)
public class SimEidRouterTest {
    private final SimEidRouter router = SimEidRouter.getInstance(RuntimeEnvironment.getApplication());
    /**
     * One list is reused across calls, and each openChannel must refill it so that it holds only
     * the latest result.
     */
    private final TeIDChannelList list = new TeIDChannelList();

    @After
    public void close() {
        router.closeChannel();
        SimulatedSim.setChannels(a.CHANNEL_OMA, a.CHANNEL_UICC);
    }

    /**
     * Asserts the code and the listed channels, then closes the router so the next call in the
     * same test starts closed; passing no channels means an empty list is expected.
     */
    private void open(TeIDChannelPolicy policy, long code, TeIDChannel... listed) {
        assertEquals(code, router.openChannel(policy, list));
        assertEquals(Arrays.asList(listed), list.channels);
        router.closeChannel();
    }

    @Test
    public void opensTheChannelThePolicyAndPhoneAllow() {
        // With both channels offered, CH_AUTO is expected to pick OMA.
        open(TeIDChannelPolicy.CH_AUTO, 0, TeIDChannel.CH_OMA);
        open(TeIDChannelPolicy.CH_OMA, 0, TeIDChannel.CH_OMA);
        open(TeIDChannelPolicy.CH_UICC, 0, TeIDChannel.CH_UICC);

        // With only UICC offered, CH_AUTO falls back to UICC, and CH_OMA fails with RC_07, whose
        // meaning getMessage returns.
        SimulatedSim.setChannels(a.CHANNEL_UICC);
        open(TeIDChannelPolicy.CH_AUTO, 0, TeIDChannel.CH_UICC);
        open(TeIDChannelPolicy.CH_OMA, SIMeIDResultCode.RC_07.getIndex());
        assertEquals(SIMeIDResultCode.RC_07.getMeaning(), router.getMessage());

        SimulatedSim.setChannels(a.CHANNEL_OMA);
        open(TeIDChannelPolicy.CH_UICC, SIMeIDResultCode.RC_0B.getIndex());
        assertEquals("the phone does not support UICC", router.getMessage());

        SimulatedSim.setChannels();
        open(TeIDChannelPolicy.CH_AUTO, SIMeIDResultCode.RC_02.getIndex());
    }

    @Test
    public void readsCardDetailsFromTheEidFileAndFci() {
        CardDetails details = new CardDetails();
        // With no channel open, readCardDetails returns RC_08; this relies on the @After step
        // having closed any channel a previous test opened.
        assertEquals(SIMeIDResultCode.RC_08.getIndex(), router.readCardDetails(details));

        router.openChannel(TeIDChannelPolicy.CH_UICC, list);
        assertEquals(0, router.readCardDetails(details));
        assertEquals("300", details.issuerOrg);
        assertEquals("MTIzNDU2", details.idcarrier);
        assertEquals("0007", details.carrierType);
        assertEquals("0201", details.cosVersion.toString());
        assertEquals("0001", details.appletVersion);
        assertEquals("2021", details.fwVersion);
        assertEquals("0001", details.developer);
        assertTrue(details.isComplete());
    }

    @Test
    public void signApduReturnsTheSignatureThroughPolling() throws Exception {
        router.openChannel(TeIDChannelPolicy.CH_OMA, list);
        byte[] data = "data to sign".getBytes();
        StringResult out = new StringResult();
        // The header ends with 0C, which is 12, the byte length of the data to sign, so changing
        // the data means changing that byte. out.data receives the signature as hex.
        assertEquals(0, router.transmitApdu(ByteConverter.hexToBytes("002A9E9A0C" + ByteConverter.toHexString(data)), out));

        // The JDK checks SHA1withRSA over the raw data, so the data must be hashed somewhere on
        // the route to the signature.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(SimulatedSim.publicKey());
        verifier.update(data);
        assertTrue(verifier.verify(ByteConverter.hexToBytes(out.data)));
    }

    @Test
    public void cardErrorStatusGivesTheCosError() {
        router.openChannel(TeIDChannelPolicy.CH_OMA, list);
        // wrong P1 P2: the card refuses the sign command, so the poll finds nothing to deliver
        StringResult out = new StringResult();
        // The router returns RC_04, and its message carries the card's status word in parentheses.
        assertEquals(SIMeIDResultCode.RC_04.getIndex(), router.transmitApdu(ByteConverter.hexToBytes("002A00000101"), out));
        assertEquals("COS 错误（6985）", router.getMessage());
    }
}
