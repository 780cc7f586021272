package cn.telvotec.mobile.opensdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDInfo;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.engine.EidPayService;
import cn.telvotec.mobile.opensdk.engine.SignAdapter;
import cn.telvotec.mobile.opensdk.engine.TeIDEngineClient;
import cn.telvotec.mobile.opensdk.engine2.EidServiceAdapter;
import cn.telvotec.mobile.opensdk.engine2.PayEidService;
import cn.telvotec.mobile.opensdk.internal.protocol.engine.EngineServiceAdapter;
import cn.telvotec.mobile.opensdk.protocol.AbilitiesHolder;
import cn.telvotec.mobile.opensdk.protocol.DataHolder;
import cn.telvotec.mobile.opensdk.protocol.EidService;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.defines.TeIDServiceResult;
import stub.carrier.CarrierEidService;

/** The adapters of both families over the carrier service stand-ins, bound as other apps. */
@RunWith(RobolectricTestRunner.class)
public class CarrierAdaptersTest {
    private static final String PKG = "com.example.eidstub";
    private static final String APP = "cn.telvotec.mobile.opensdk.host";

    /** One adapter of either family, through the calls both have; rc is the last call's code. */
    private abstract static class Drive {
        CarrierEidService eid;
        /**
         * Set by tag, info, sign and code; create returns its code directly and message sets
         * nothing.
         */
        long rc;
        abstract TeIDAbilitiesTag tag();
        abstract long create();
        abstract TeIDInfo info();
        abstract String sign(String cmd);
        abstract String code();
        abstract String message();
    }

    private static Drive auth(EidProvider p) {
        return new Drive() {
            TeIDAbilitiesTag tag() {
                TeIDAbilitiesTagResult r = new TeIDAbilitiesTagResult();
                // true is passed as the first argument of queryAbilities; the result comes back in
                // r.tag.
                rc = p.queryAbilities(true, r);
                return r.tag;
            }
            long create() { return p.createEid(); }
            TeIDInfo info() {
                TeIDInfo info = new TeIDInfo();
                rc = p.signApply(info);
                return info;
            }
            String sign(String cmd) {
                EIDResult r = new EIDResult();
                // The sign command goes out with 1 as the second argument; the signature hex comes
                // back in r.data.
                rc = p.transmit(cmd, 1, r);
                return r.data;
            }
            String code() {
                EIDResult r = new EIDResult();
                rc = p.getQRCode(r);
                return r.data;
            }
            String message() { return p.getMessage(); }
        };
    }

    /** Tags of this family are read back through the auth family's enum, by index. */
    private static Drive sign(EidService s) {
        return new Drive() {
            TeIDAbilitiesTag tag() {
                AbilitiesHolder h = new AbilitiesHolder();
                rc = s.checkAvailable(h);
                // Maps the sign family's abilities to the auth enum through the shared index, and
                // gives null when nothing was filled in.
                return h.abilities == null ? null : TeIDAbilitiesTag.getEnum(h.abilities.getIndex());
            }
            long create() { return s.createEid(); }
            TeIDInfo info() {
                // This family fills the openapi TeIDInfo class, which the Drive API returns as the
                // auth TeIDInfo.
                cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo info =
                        new cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo();
                rc = s.fetchEidInfo(info);
                return info;
            }
            String sign(String cmd) {
                DataHolder h = new DataHolder();
                rc = s.transmitSignData(cmd, h);
                return h.data;
            }
            String code() {
                DataHolder h = new DataHolder();
                rc = s.fetchQrCode(h);
                return h.data;
            }
            String message() { return s.getMessage(); }
        };
    }

    /**
     * Registers the stand-in as the component and binds it as the SDK does. The stand-in is seen
     * through a plain binder, as from another process, so calls go through the AIDL proxies.
     */
    private static IBinder bind(String cls, IBinder standIn) {
        Application app = RuntimeEnvironment.getApplication();
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return standIn.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(PKG, cls), new ComponentName(PKG, cls), remote);
        // Makes bindService call onServiceConnected before it returns, so bound[0] is already set
        // on the next lines.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent().setClassName(PKG, cls), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) { bound[0] = service; }
            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        return bound[0];
    }

    /** Every adapter of both families, each over a stand-in of its own. */
    private static List<Drive> adapters(boolean withEid) {
        CarrierEidService[] e = new CarrierEidService[6];
        for (int i = 0; i < e.length; i++) {
            e[i] = new CarrierEidService("Issuer" + i, withEid);
        }
        String pay = "cn.telvotec.service.pay.IeIDServiceEngine";
        String sign = "cn.telvotec.service.IeIDServiceEngine";
        List<Drive> all = Arrays.asList(
                auth(new EidPayService(cn.telvotec.service.pay.IeIDSignEngine.Stub.asInterface(
                        bind(pay, new CarrierEidService.Pay(e[0]))), APP)),
                auth(new SignAdapter(cn.telvotec.service.IeIDSignEngine.Stub.asInterface(
                        bind(sign, new CarrierEidService.Sign(e[1]))), APP)),
                sign(new PayEidService(cn.telvotec.service.pay.IeIDSignEngine.Stub.asInterface(
                        bind(pay, new CarrierEidService.Pay(e[2]))), APP)),
                sign(new EidServiceAdapter(cn.telvotec.service.IeIDSignEngine.Stub.asInterface(
                        bind(sign, new CarrierEidService.Sign(e[3]))), APP)),
                sign(new EngineServiceAdapter(IeIDEngine.Stub.asInterface(
                        bind("cn.telvotec.service.TeIDEngine", new CarrierEidService.Engine(e[4]))), APP)),
                auth(new TeIDEngineClient(RuntimeEnvironment.getApplication(), IeIDEngine.Stub.asInterface(
                        bind("cn.telvotec.service.TeIDEngine", new CarrierEidService.Engine(e[5]))), APP)));
        for (int i = 0; i < e.length; i++) {
            all.get(i).eid = e[i];
        }
        return all;
    }

    @Test
    public void reportsTheAbilitiesTagAndCreatesTheEid() {
        for (Drive d : adapters(false)) {
            assertEquals(TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL, d.tag());
            assertEquals(0, d.rc);
            assertEquals(0, d.create());
            assertEquals(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID, d.tag());
        }
    }

    @Test
    public void readsTheInfoSignsAndFetchesTheCode() throws Exception {
        // n is increased inside the issuer assertion, so the command for adapter 0 becomes
        // sign-command-1.
        int n = 0;
        for (Drive d : adapters(true)) {
            TeIDInfo info = d.info();
            assertEquals(0, d.rc);
            assertEquals(16, info.getIdcarrier().length());
            assertEquals(d.eid.getIdcarrier(), info.getIdcarrier());
            assertEquals("Issuer" + n++, info.getIssuerOrg());
            assertEquals("1.0", info.getAppletVersion());

            String cmd = "sign-command-" + n;
            String signed = d.sign(cmd);
            assertEquals(0, d.rc);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(d.eid.getPublicKey());
            verifier.update(cmd.getBytes(StandardCharsets.UTF_8));
            // The adapters return the signature as hex, which is turned back into DER bytes for
            // verification.
            assertTrue(verifier.verify(ByteConverter.hexToBytes(signed)));

            d.tag(); // as the facades do before asking for the code: the service learns the caller
            assertEquals(info.getIssuerOrg() + "-" + info.getIdcarrier() + "-" + APP + "-1", d.code());
            assertEquals(0, d.rc);
        }
    }

    @Test
    public void anErrorReplyReachesTheCallerAsCodeAndMessage() {
        for (Drive d : adapters(false)) {
            assertNull(d.sign("cmd"));
            assertEquals(TeIDServiceResult.TEID_EID_AUTH_FAILED.getIndex(), d.rc);
            assertTrue(d.message(), d.message().contains("eID未开通，无法签名"));
        }
    }
}
