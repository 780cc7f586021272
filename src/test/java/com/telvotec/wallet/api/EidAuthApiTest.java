/*
 * Robolectric tests of EidAuthApi against a WalletEidService that is bound in place of the wallet
 * app's eID service. setUp sets the phone maker and makes bindService for the verify action
 * connect straight to the stub, so calls run synchronously. installWallet registers the wallet
 * package with a chosen version code, its service and an intent filter, then builds the API. Tests
 * that need other wallet behaviour rebind through bind before calling installWallet. Results are
 * checked as numeric codes or as the code strings of result objects.
 */
package com.telvotec.wallet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import cn.telvotec.mobile.opensdk.engine.HuaweiEidProvider;
import cn.telvotec.mobile.opensdk.engine2.HuaweiEidService;
import cn.telvotec.service.defines.TeIDServiceResult;

import com.telvotec.wallet.aidl.CardRequest;
import com.telvotec.wallet.aidl.EidResponse;
import com.telvotec.wallet.stub.WalletEidService;

@RunWith(RobolectricTestRunner.class)
public class EidAuthApiTest {
    private static final String WALLET = "com.huawei.wallet";
    private static final String ACTION = "com.huawei.wallet.eid.service.VERIFY_EID";
    /**
     * The seven fields come back in this order: issuer org, carrier id, carrier type, COS,
     * firmware, developer and applet version. The carrier id also appears in the QR text.
     */
    private static final String[] INFO = {"org", "carrier-7", "type", "cos", "fw", "dev", "applet"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The first argument is the eID state that eidAvailable reports (1) until createEid moves it
     * to 2.
     */
    private final WalletEidService wallet = new WalletEidService(1, INFO, 100);

    @Before
    public void setUp() {
        // Lets the maker check pass; the refusal test overrides it.
        ShadowBuild.setManufacturer("HUAWEI");
        ComponentName cn = new ComponentName(WALLET, WALLET + ".EidService");
        ShadowApplication shadowApp = shadowOf(app);
        // onServiceConnected runs inside bindService, so the API sees the wallet service without
        // waiting on a callback.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
            new Intent(ACTION).setPackage(WALLET), cn, wallet);
    }

    private EidAuthApi installWallet(int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = WALLET;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = WALLET;
        ServiceInfo si = new ServiceInfo();
        si.packageName = WALLET;
        si.name = WALLET + ".EidService";
        // The service shares the package's ApplicationInfo, so the package manager ties it to the
        // installed wallet.
        si.applicationInfo = pi.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateService(si);
        // The filter lets a query for ACTION in the wallet package resolve to this service.
        shadowOf(app.getPackageManager()).addIntentFilterForService(
            new ComponentName(WALLET, si.name), new IntentFilter(ACTION));
        return new EidAuthApi(app);
    }

    @Test
    public void eidAvailableGivesTheWalletsState() {
        EidAuthApi api = installWallet(900123001);
        assertEquals(1, api.eidAvailable(false));
        assertEquals(1, api.eidAvailable(true));
    }

    @Test
    public void eidAvailableRefusesOtherMakerMissingOrOldWallet() {
        ShadowBuild.setManufacturer("Acme");
        // Another maker gives 1015. "honor" is not refused as another maker: with no wallet
        // installed it gives 1014 instead.
        assertEquals(1015, new EidAuthApi(app).eidAvailable(false));
        ShadowBuild.setManufacturer("honor");
        assertEquals(1014, new EidAuthApi(app).eidAvailable(false));
        // Version 900122999 is refused with 1008, while 900123001 passes in the other tests.
        assertEquals(1008, installWallet(900122999).eidAvailable(true));
    }

    @Test
    public void createEidOpensTheEid() {
        EidAuthApi api = installWallet(900123001);
        assertEquals(0, api.createEid());
        // createEid returns 0 and the wallet's state moves from 1 to 2.
        assertEquals(2, api.eidAvailable(false));
    }

    @Test
    public void getSignIdApplyReturnsTheSevenFields() {
        EidApplyRequest request = new EidApplyRequest();
        request.data = "app-1";
        SignIdResult result = installWallet(900123001).getSignIdApply(request);
        assertEquals("0", result.code);
        SignIdInfo info = result.signIdInfo;
        // Joining both sides with "|" checks the field order as well as the values.
        assertEquals(String.join("|", INFO), String.join("|", info.issuerOrg, info.idcarrier,
            info.carrierType, info.cosVersion, info.fwVersion, info.developer, info.appletVersion));
    }

    @Test
    public void getSignIdApplyTakesAnOldWalletsNullAnswer() {
        // queryCard returns null, as an old wallet does; the API maps that to code 1008.
        WalletEidService old = new WalletEidService(1, INFO, 100) {
            @Override
            public EidResponse queryCard(CardRequest request) {
                return null;
            }
        };
        // Replaces the binding that setUp made, so installWallet's API talks to this service.
        bind(old);
        EidApplyRequest request = new EidApplyRequest();
        request.data = "app-1";
        assertEquals("1008", installWallet(900123001).getSignIdApply(request).code);
    }

    @Test
    public void aPhoneThatCannotOpenAnEidGivesTheDeviceResult() {
        bind(new WalletEidService(1, INFO, 100) {
            @Override
            public EidResponse getCardStatus() {
                return new EidResponse(1013, "not supported", "");
            }
        });
        installWallet(900123001);
        long notSupported = TeIDServiceResult.TEID_DEVICE_NOT_SUPPORT.getIndex();
        // A wallet status of 1013 makes the createEid of both provider classes return the
        // device-not-supported index.
        assertEquals(notSupported, new HuaweiEidProvider(app, "app-1").createEid());
        assertEquals(notSupported, new HuaweiEidService(app, "app-1").createEid());
    }

    private void bind(WalletEidService service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(ACTION).setPackage(WALLET), new ComponentName(WALLET, WALLET + ".EidService"), service);
    }

    @Test
    public void acquireSignInfoJoinsTheSlicesIntoTheSignature() throws Exception {
        SignInfoRequest request = new SignInfoRequest();
        request.appId = "app-1";
        request.jsonParams = "{\"formatVersion\":\"1\",\"authData\":\"AQIDBAUG\"}";
        SignInfoResult result = installWallet(900123001).acquireSignInfo(request);
        assertEquals("0", result.code);
        // a 256-byte signature is 344 Base64 characters: four slices of 100
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(wallet.getPublicKey());
        // The wallet signs the UTF-8 bytes of the authData text itself, not the bytes it encodes.
        verifier.update("AQIDBAUG".getBytes(StandardCharsets.UTF_8));
        // The API joins the wallet's signature slices and returns the signature as hex.
        assertTrue(verifier.verify(HexFormat.of().parseHex(result.signature)));
    }

    @Test
    public void getEidQrCodeReturnsTheWalletsQrText() {
        QrCodeResult result = installWallet(900123001).getEidQrCode();
        assertEquals("0", result.code);
        // The QR text carries the carrier id from INFO and the current state, 1.
        assertEquals("eid://carrier-7?state=1", result.qrCode);
    }
}
