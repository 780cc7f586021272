package cn.telvotec.mobile.opensdk.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.telvotec.wallet.stub.WalletEidService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stub.carrier.CarrierEidService;
import stub.server.StubHttpServer;

/**
 * The host app that tests and the README example play: it installs the stand-ins of stubs/ on
 * the Robolectric device as the other apps, the SIM and the servers would be there.
 */
public final class HostApp {
    /** The packages that the stand-in servers' SPL list (spl.json) names. */
    public static final String DEVICE_PKG = "com.example.eid.device";
    public static final String CARRIER_PKG = "com.example.eid.carrier";
    public static final String SIMEID_PKG = "com.example.eid.simeid";
    public static final String ENGINE_CLASS = "cn.telvotec.service.TeIDEngine";
    public static final String SIGN_CLASS = "cn.telvotec.service.IeIDServiceEngine";
    public static final String PAY_CLASS = "cn.telvotec.service.pay.IeIDServiceEngine";
    public static final String WALLET_PKG = "com.huawei.wallet";
    public static final int SERVER_PORT = 38471;

    private static StubHttpServer server;

    private HostApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new device: the SDK's singletons forget the previous test's application. */
    public static void reset() throws ReflectiveOperationException {
        // the engines' background SPL refresh of an earlier test stops, so that it can't bring
        // that test's application back into the singletons
        Field refresh = Class.forName("cn.telvotec.mobile.opensdk.engine.lookup.SplUpdater").getDeclaredField("scheduler");
        refresh.setAccessible(true);
        if (refresh.get(null) != null) {
            ((java.util.concurrent.ExecutorService) refresh.get(null)).shutdownNow();
        }
        for (String name : new String[]{"openapi.TeIDSignEngine", "authapi.TeIDAuthEngine",
                "service2.ServiceLinker", "service2.EidServiceManager", "service2.SplManager",
                "service2.LocalDataStore", "engine.lookup.SplConfig", "config.AssetConfig",
                "core.simeid.SimEidRouter"}) {
            Class<?> type = Class.forName("cn.telvotec.mobile.opensdk." + name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        shadowOf(app()).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The SPL and carrier-label servers, started once for the whole run. */
    public static synchronized StubHttpServer servers() throws IOException {
        if (server == null) {
            server = new StubHttpServer(SERVER_PORT).start();
        }
        return server;
    }

    /** A new server on the same port, as after an outage. */
    public static synchronized StubHttpServer restartServers() throws IOException, InterruptedException {
        server = null;
        for (int tries = 1; ; tries++) {
            try {
                return servers();
            } catch (java.net.BindException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Installs a carrier eID service app whose service class {@code cls} answers with the
     * binder; its other service classes don't bind. The binder is reached as from another
     * process, through the AIDL proxies.
     */
    public static void installCarrier(String pkg, String cls, IBinder standIn) {
        install(pkg, 1);
        for (String other : new String[]{ENGINE_CLASS, SIGN_CLASS, PAY_CLASS}) {
            if (!other.equals(cls)) {
                shadowOf(app()).declareComponentUnbindable(new ComponentName(pkg, other));
            }
        }
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return standIn.transact(code, data, reply, flags);
            }
        };
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(pkg, cls), new ComponentName(pkg, cls), remote);
    }

    /** The carrier apps of the SPL list: the device maker's engine and a carrier's sign service. */
    public static void installCarriers(CarrierEidService device, CarrierEidService carrier) {
        installCarrier(DEVICE_PKG, ENGINE_CLASS, new CarrierEidService.Engine(device));
        installCarrier(CARRIER_PKG, SIGN_CLASS, new CarrierEidService.Sign(carrier));
    }

    /** The wallet app on a phone of the wallet's maker. */
    public static void installWallet(WalletEidService wallet) {
        ShadowBuild.setManufacturer("HUAWEI");
        String action = "com.huawei.wallet.eid.service.VERIFY_EID";
        PackageInfo pi = install(WALLET_PKG, 900123001);
        ServiceInfo si = new ServiceInfo();
        si.packageName = WALLET_PKG;
        si.name = WALLET_PKG + ".EidService";
        si.applicationInfo = pi.applicationInfo;
        ComponentName cn = new ComponentName(WALLET_PKG, si.name);
        shadowOf(app().getPackageManager()).addOrUpdateService(si);
        shadowOf(app().getPackageManager()).addIntentFilterForService(cn, new IntentFilter(action));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(WALLET_PKG), cn, wallet);
    }

    private static PackageInfo install(String pkg, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(pi);
        return pi;
    }
}
