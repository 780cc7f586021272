/*
 * Binds to the wallet app's eID service through an AIDL interface and turns each remote call into
 * a numeric status code or a small result object. Every public method calls initService before its
 * remote call. initService binds lazily under the static lock and blocks until onServiceConnected
 * stores the proxy in service. Later calls reuse that proxy until onServiceDisconnected clears it,
 * and the next call then binds again. A bind failure ends each method with code 1000 or "1000".
 */
package com.telvotec.wallet.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

import com.telvotec.wallet.aidl.CardRequest;
import com.telvotec.wallet.aidl.EidResponse;
import com.telvotec.wallet.aidl.EidService;

/**
 * Client for the eID service of the wallet app
 */
public final class EidAuthApi {
    /**
     * Fallback code, as text, that the result-object methods report when binding fails or the
     * remote call throws.
     */
    private static String defaultCode = "1000";

    private static final String LOG_TAG = "EidAuthApi";

    /**
     * Static, so one monitor guards the binding of every instance; a notifyAll from any connection
     * wakes the waiters of all instances, and each waiter rechecks its own service field.
     */
    private static Object lock = new Object();

    /**
     * Null until onServiceConnected runs and again after a disconnect, which makes the next
     * initService bind anew.
     */
    private EidService service;

    /**
     * Only the application context is kept, so the binding does not hold on to the caller's
     * activity.
     */
    private Context context;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(LOG_TAG, "onServiceDisconnected");
            synchronized (lock) {
                service = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceConnx) {
            Log.i(LOG_TAG, "onServiceConnected");
            synchronized (lock) {
                // notifyAll wakes every thread blocked in initService's wait loop once the proxy
                // is set.
                service = EidService.EidServiceStub.asInterface(serviceConnx);
                lock.notifyAll();
            }
        }
    };

    /**
     * construction
     *
     * @param context context
     */
    public EidAuthApi(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * get eID available
     *
     * @param noInterface if true, requires wallet version 900123000 or later
     * @return status code
     */
    public int eidAvailable(boolean noInterface) {
        // The first failing check decides the code: a manufacturer outside the two accepted values
        // gives 1015, a missing wallet package 1014, a bind failure 1000, and with noInterface a
        // wallet versionCode below 900123000 gives 1008. Otherwise a nonzero service code is
        // returned as is, and code 0 parses the data string as the result, so code 0 with data "3"
        // returns 3.
        Log.i(LOG_TAG, "eidAvailable begin ，noInterface is " + noInterface);
        int code = 1000;
        boolean enable = "huawei".equalsIgnoreCase(Build.MANUFACTURER)
                || "honor".equalsIgnoreCase(Build.MANUFACTURER);
        if (!enable) {
            return 1015;
        }
        boolean isInstall = isPackageInstalled(context, "com.huawei.wallet");
        if (!isInstall) {
            return 1014;
        }
        try {
            initService();
        } catch (Exception error) {
            Log.e(LOG_TAG, "eIDAvailable initService exception");
            return code;
        }
        try {
            Log.i(LOG_TAG, "eIDAvailable start");
            EidResponse response = null;
            if (noInterface) {
                int version = getVersion("com.huawei.wallet");
                if (version < 900123000) {
                    Log.i(LOG_TAG, "eidAvailable wallet version not support");
                    return Integer.parseInt("1008");
                }
                response = service.getCardVersion();
            } else {
                response = service.getCardInfo();
            }
            // A null response or a RemoteException leaves code at its initial 1000.
            if (response != null) {
                code = response.code;
                if (code != 0) {
                    Log.i(LOG_TAG, "eidAvailable return code is " + code);
                    return code;
                }
                code = Integer.parseInt(response.data);
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "eIDAvailable RemoteException");
            return code;
        }
        Log.i(LOG_TAG, "eIDAvailable end: " + code);
        return code;
    }

    /**
     * Adding 0x100 forces a three-digit hex value whose leading 1 is dropped, giving two lowercase
     * digits per byte: 0x0A becomes 266, "10a", then "0a", and byte -1 becomes 511, "1ff", then
     * "ff".
     */
    private static String bytesToHex(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder(src.length * 2);
        for (int i = 0; i < src.length; i++) {
            String digitStr = Integer.toString((src[i] & 0xFF) + 0x100, 16).substring(1);
            stringBuilder.append(digitStr);
        }
        return stringBuilder.toString();
    }

    /**
     * Must not run on the main thread: ServiceConnection callbacks are delivered there, so
     * blocking it here would keep onServiceConnected from running.
     */
    private void initService() throws EidNoPackageException {
        synchronized (lock) {
            if (service == null) {
                Intent intent = new Intent("com.huawei.wallet.eid.service.VERIFY_EID");
                intent.setPackage("com.huawei.wallet");
                boolean enabled = false;
                List<ResolveInfo> services =
                    context.getPackageManager().queryIntentServices(intent,
                        PackageManager.MATCH_ALL);
                if (services != null) {
                    enabled = services.size() > 0;
                }
                // When no service answers the action, waiters are woken before the throw, and each
                // caller catches the exception and reports its fallback code.
                if (!enabled) {
                    Log.e(LOG_TAG, "not find package:com.huawei.wallet");
                    lock.notifyAll();
                    throw new EidNoPackageException("No package");
                }
                // bindService returns at once and the proxy arrives later through
                // serviceConnection, which is why the loop below waits.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            // wait releases the lock so onServiceConnected can set service; the loop rechecks
            // after each wake-up because notifyAll also fires on failures and for other instances,
            // and an interrupt is only logged before waiting again.
            while (service == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "initService InterruptedException");
                }
            }
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                if (packageName.equals(packageInfos.get(i).packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 when the context is null, the name is empty or the package is not found, so
     * eidAvailable treats those cases as a version too old.
     */
    private int getVersion(String packageName) {
        if (context == null) {
            Log.w(LOG_TAG, "getVersion context is null.");
            return 0;
        }
        if (TextUtils.isEmpty(packageName)) {
            Log.w(LOG_TAG, "getVersion packageName is null.");
            return 0;
        }
        int hmsVersion = 0;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                if (pi != null) {
                    hmsVersion = pi.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(LOG_TAG, "getVersion fail NameNotFoundException ");
        }
        return hmsVersion;
    }

    /**
     * request the EID creation and return its status
     *
     * @return status code
     */
    public int createEid() {
        // No manufacturer check here: a missing wallet gives 1014, a bind failure 1000, otherwise
        // getCardStatus's code, or 1008 for a null response.
        boolean walletExist = isPackageInstalled(context, "com.huawei.wallet");
        if (!walletExist) {
            return 1014;
        }
        Log.i(LOG_TAG, "createeID begin");
        int result = 1000;
        try {
            initService();
        } catch (Exception error) {
            Log.e(LOG_TAG, "createeID initService exception");
            return result;
        }
        try {
            EidResponse response = service.getCardStatus();
            if (response != null) {
                result = response.code;
            } else {
                result = Integer.parseInt("1008");
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "createeID RemoteException");
            return result;
        }
        Log.i(LOG_TAG, "createeID end: " + result);
        return result;
    }

    /**
     * apply for a sign ID
     *
     * @param request param
     * @return result
     */
    public SignIdResult getSignIdApply(EidApplyRequest request) {
        Log.i(LOG_TAG, "getSigneIDApply begin");
        // The empty default SignIdInfo is what the bind-failure return carries; the success path
        // replaces it, possibly with null.
        SignIdResult result = new SignIdResult();
        result.signIdInfo = new SignIdInfo();
        try {
            initService();
        } catch (Exception error) {
            Log.e(LOG_TAG, "getSigneIDApply initService exception");
            result.code = defaultCode;
            return result;
        }
        try {
            EidResponse response = service.queryCard(
                new CardRequest(request.data, ""));
            // an older wallet answers null, as for the QR code
            if (response == null) {
                result.code = "1008";
                result.desc = "old wallet version not support";
                return result;
            }
            result.code = String.valueOf(response.code);
            result.desc = response.desc;
            SignIdInfo signIdInfo = null;
            String data = response.data;
            if (data != null) {
                signIdInfo = new SignIdInfo();
                // The data must split on the escaped pipe into exactly seven fields, mapped in
                // order: "a|b|c|d|e|f|g" gives issuerOrg "a" through appletVersion "g". Six or
                // eight fields yield null, and so does "a|b|c|d|e|f|" because split drops the
                // trailing empty field.
                String strArray[] = data.split("\\|");
                if (strArray.length != 7) { // 7表7个参数
                    signIdInfo = null;
                } else {
                    signIdInfo.issuerOrg = strArray[0];
                    signIdInfo.idcarrier = strArray[1];
                    signIdInfo.carrierType = strArray[2];
                    signIdInfo.cosVersion = strArray[3];
                    signIdInfo.fwVersion = strArray[4];
                    signIdInfo.developer = strArray[5];
                    signIdInfo.appletVersion = strArray[6];
                }
            }
            result.signIdInfo = signIdInfo;

        } catch (RemoteException e) {
            Log.e(LOG_TAG, "getSigneIDApply RemoteException");
            result.code = defaultCode;
            result.desc = "remote exception";
            return result;
        }
        Log.i(LOG_TAG, "getSigneIDApply end code=" + result.code + ", desc=" + result.desc);
        return result;
    }

    /**
     * acquire the EID QR code
     *
     * @return result
     */
    public QrCodeResult getEidQrCode() {
        Log.i(LOG_TAG, "geteIDQrcode begin");
        QrCodeResult result = new QrCodeResult();
        try {
            initService();
        } catch (Exception error) {
            Log.e(LOG_TAG, "getEIDAppCode initService exception");
            result.code = defaultCode;
            return result;
        }
        try {
            EidResponse response = service.getSecureState();
            if (response != null) {
                result.code = String.valueOf(response.code);
                result.desc = response.desc;
                result.qrCode = response.data;
            } else {
                result.code = "1008";
                result.desc = "old wallet version not support";
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "geteIDQrcode RemoteException");
            result.code = defaultCode;
            result.desc = "remote exception";
            return result;
        }
        Log.i(LOG_TAG, "geteIDQrcode end code=" + result.code + ", desc=" + result.desc);
        return result;
    }

    /**
     * acquire the signed data, which the service may return in several slices
     *
     * @param request input param
     * @return the signed data as a hex string
     */
    public SignInfoResult acquireSignInfo(SignInfoRequest request) {
        Log.i(LOG_TAG, "sign begin");
        SignInfoResult result = new SignInfoResult();
        try {
            initService();
        } catch (Exception error) {
            Log.e(LOG_TAG, "acquireSignInfo initService exception");
            result.code = defaultCode;
            return result;
        }
        try {
            // formatVersion is forced to "2" whatever the caller sent; other parameters pass
            // through.
            JSONObject appParam = new JSONObject(request.jsonParams);
            appParam.remove("formatVersion");
            appParam.put("formatVersion", "2");
            EidResponse response = service.updateCard(
                new CardRequest(request.appId, appParam.toString()));
            if (response.code != 0) {
                result.code = String.valueOf(response.code);
                result.desc = response.desc;
                return result;
            }
            StringBuilder preData = new StringBuilder();
            // Each response's data is JSON holding one slice under "data"; while it also has
            // "leftIndex", the same JSON minus the slice is sent back to fetch the next slice.
            // Only the first response's code is checked, and the reported code and desc come from
            // the last response.
            while (true) {
                JSONObject dataInfo = new JSONObject(response.data);
                String data = dataInfo.getString("data");
                preData.append(data);
                Log.i(LOG_TAG, "new slice : " + data.length());
                if (!dataInfo.has("leftIndex")) {
                    break;
                }
                dataInfo.remove("data");
                response = service.updateCard(new CardRequest(request.appId, dataInfo.toString()));
            }
            result.code = String.valueOf(response.code);
            result.desc = response.desc;
            // Slices are joined before one Base64 decode: "AAEC" and "Aw==" form "AAECAw==", which
            // decodes to bytes 00 01 02 03 and the signature "00010203".
            byte[] decode = Base64.getDecoder().decode(preData.toString());
            result.signature = bytesToHex(decode);
        } catch (Exception e) {
            Log.e(LOG_TAG, "acquireSignInfo Exception");
            result.code = defaultCode;
            result.desc = "exception";
        }
        Log.i(LOG_TAG, "sign end code=" + result.code + ", desc=" + result.desc);
        return result;
    }
}
