/*
 * Drives the sign engine, the auth engine and a card SignSession the way a host app would,
 * printing each return code and output instead of asserting. The two engine tests reset the host
 * app and start its servers and carrier apps first; the card test only needs a reader object. One
 * StringResult is reused across calls, so each printed out.data is whatever the latest call left
 * in it. The sign test installs the wallet last, so the same engine then routes ESE through it.
 */
package example;

import com.telvotec.wallet.stub.WalletEidService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.mobile.opensdk.authapi.GuiEnvTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.telvotec.mobile.opensdk.authapi.TeIDTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.card.SignSession;
import cn.telvotec.mobile.opensdk.command.SignCommand;
import cn.telvotec.mobile.opensdk.defines.BooleanResult;
import cn.telvotec.mobile.opensdk.host.HostApp;
import cn.telvotec.mobile.opensdk.openapi.TeIDSignEngine;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.HashDataFrom;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.SignResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicyList;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDSignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.SignRequiringData;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfoList;
import java.nio.charset.StandardCharsets;

import stub.card.EidCardReader;
import stub.carrier.CarrierEidService;

/**
 * The README example: a host app on a Robolectric phone with the stand-in carrier eID apps, SIM
 * and SPL server of stubs/, calling the SDK as an app would and printing what each call returns.
 * Run it with: mvn -B -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    private static void print(String call, Object rc, Object out) {
        // Prints "call -> rc", followed by " : out" only when out is not null.
        System.out.println(call + " -> " + rc + (out == null ? "" : " : " + out));
    }

    /** A sign command as the server would send it: version 1, channel type, relation id, TLV value. */
    private static String serverCommand(int type, String valueHex) {
        // Every command carries the same relation id, so the id parsed from one can be passed back
        // in a TeIDSignResult.
        return new SignCommand().appendVersion().appendByte(type)
                .appendText("0123456789ABCDEF0123456789ABCDEF").appendTlv(valueHex).build();
    }

    @Test
    public void signEngine() throws Exception {
        HostApp.reset();
        HostApp.servers();
        // The device maker's app has an eID; the carrier's has none.
        HostApp.installCarriers(new CarrierEidService("DeviceMaker", true), new CarrierEidService("Carrier", false));

        // Logging is turned off so the console shows only the printed results.
        TeIDSignEngine.eID_EnableLog(false);
        TeIDSignEngine engine = TeIDSignEngine.eID_GetInstance(HostApp.app());
        print("eID_GetVersion", TeIDSignEngine.eID_GetVersion(), null);

        TeIDChannelList channels = new TeIDChannelList();
        print("eID_ChannelAvailable", engine.eID_ChannelAvailable(channels), channels.channels);

        StringResult out = new StringResult();
        for (TeIDChannelSelectPolicy policy : new TeIDChannelSelectPolicy[]{TeIDChannelSelectPolicy.CH_ESE,
                TeIDChannelSelectPolicy.CH_OMA, TeIDChannelSelectPolicy.CH_UICC, TeIDChannelSelectPolicy.CH_SMS}) {
            print("eID_GetInfo(" + policy + ")", engine.eID_GetInfo(new ReqParams(policy, "host", false, "13800138000"), out), out.data);
            // Shows which channel the eID_GetInfo call above settled on for the sign that follows.
            print("eID_GetUsedChannel", engine.eID_GetUsedChannel(), null);
            // ESE: the APDU goes to the carrier app; OMA/UICC: a PSO compute signature for the SIM
            String cmd = serverCommand(policy == TeIDChannelSelectPolicy.CH_ESE ? 4 : 3, "002A9E9A0448656C6C6F");
            print("eID_PerformSign", engine.eID_PerformSign(cmd, out), out.data);
        }

        print("eID_GetInfo(CH_NFC)", engine.eID_GetInfo(new ReqParams(TeIDChannelSelectPolicy.CH_NFC, "host", false, null), out), out.data);
        SignRequiringData toSign = new SignRequiringData();
        print("eID_ParseSignRequiringData", engine.eID_ParseSignRequiringData(serverCommand(1, "48656C6C6F"), toSign),
                toSign.getRelationId() + " / " + toSign.getDataToSign());
        TeIDSignResult signed = new TeIDSignResult(toSign.getRelationId(), "A1B2C3", "1", "01", "CN=Issuer", "02");
        print("eID_PerformSign(TeIDSignResult)", engine.eID_PerformSign(signed, out), out.data);

        print("eID_GeteIDAppReqCode", engine.eID_GeteIDAppReqCode(out), out.data);
        TeIDInfoList infos = new TeIDInfoList();
        print("eID_GeteIDInfo", engine.eID_GeteIDInfo(new TeIDChannelSelectPolicyList().add(TeIDChannelSelectPolicy.CH_ESE)
                .add(TeIDChannelSelectPolicy.CH_OMA), infos), infos.infoList.size() + " eID(s)");
        // A too-short number makes the call fail, so the last error is printed instead of out.
        print("eID_GetInfo(CH_SMS, bad number)", engine.eID_GetInfo(new ReqParams(TeIDChannelSelectPolicy.CH_SMS, "host", false, "123"), out),
                engine.eID_GetLastError());

        // on a phone of the wallet's maker, ESE goes through the wallet app
        HostApp.installWallet(new WalletEidService(2, new String[]{"WalletOrg", "1122334455667788", "ESE", "1.0", "1.0", "wallet", "1.0"}, 64));
        print("eID_GetInfo(CH_ESE, wallet)", engine.eID_GetInfo(new ReqParams(TeIDChannelSelectPolicy.CH_ESE, "host", false, null), out), out.data);
        print("eID_PerformSign(wallet)", engine.eID_PerformSign(serverCommand(4, "0011223344"), out), out.data);
    }

    @Test
    public void authEngine() throws Exception {
        HostApp.reset();
        HostApp.servers();
        HostApp.installCarriers(new CarrierEidService("DeviceMaker", true), new CarrierEidService("Carrier", true));

        TeIDAuthEngine auth = TeIDAuthEngine.eID_GetInstance(HostApp.app());
        StringResult reqPacket = new StringResult();
        // The auth ReqParams is written with its full name because the import list already uses
        // the openapi.req ReqParams.
        print("eID_BuildReqPacket", auth.eID_BuildReqPacket(new cn.telvotec.mobile.opensdk.authapi.ReqParams("host", false,
                TeIDTypeSelectPolicy.TYPE_AUTO, GuiEnvTypeSelectPolicy.TYPE_TEE), reqPacket), reqPacket.data);
        // reqPacket.data goes to the server, which answers with an eID command
        StringResult authPacket = new StringResult();
        print("eID_Auth", auth.eID_Auth(serverCommand(4, "0088000002AABB"), authPacket), authPacket.data);
    }

    @Test
    public void cardSession() {
        // the app's CardReader (an NFC or USB reader): here the stand-in eID card
        SignSession session = new SignSession();
        // initWithReader comes first; the next call opens the card through this reader.
        print("initWithReader", session.initWithReader(new EidCardReader(EidCardReader.Channel.DES3, false, 0x0101)), null);
        print("getDeviceSerial (opens the card)", session.getDeviceSerial(), null);
        // The PIN is verified before the signing sequence.
        print("verifyUserPin", session.verifyUserPin("123456", new PinResult()), null);
        byte[] message = "Hello".getBytes(StandardCharsets.UTF_8);
        // the begin/update/finish "VerifyHash" calls sign on the card
        session.beginVerifyHash(TeIDSignAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL, false);
        session.updateVerifyHash(message);
        SignResult signature = new SignResult();
        print("finishVerifyResult (sign)", session.finishVerifyResult(signature), signature.alg);
        // the begin/update/finish "SignHash" calls verify it
        BooleanResult valid = new BooleanResult();
        // The signature from the first sequence and the same message bytes go in, so valid.value
        // tells whether they match.
        session.beginSignHash(signature, HashDataFrom.EXTERNAL, false);
        session.updateSignHash(message);
        print("finishVerifyHash (verify)", session.finishVerifyHash(valid), valid.value);
    }
}
