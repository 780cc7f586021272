/*
 * Static helpers for the SDK's engine lookup: device and network checks, eID ability-tag and
 * provider classification, URL encoding, process naming and SIM channel probing.
 * buildStatisticsInfo combines the last hit values saved in LocalDataStore with device build
 * fields into a JSON string. SplManager encrypts that string and sends it as its request
 * parameter. None of the methods keep state of their own; each reads its inputs or the system
 * every time it is called.
 */
package cn.telvotec.mobile.opensdk.service2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.service.EidProvider;
import cn.telvotec.mobile.opensdk.protocol.EidService;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SdkUtils {

    /**
     * Returns false when the context is null, there is no connectivity service or no active
     * network. Otherwise it reports only whether the active network is available, not whether a
     * host can be reached.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (null != context) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            @SuppressWarnings("deprecation")
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (null != networkInfo) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 是否运营商服务
     */
    public static boolean isCarrierService(EidProvider provider) {
        if (null == provider) {
            return false;
        }

        // True only for the four listed engine classes or their subclasses; any other provider
        // gives false.
        final boolean ret = (provider instanceof cn.telvotec.mobile.opensdk.engine.HuaweiEidProvider) ||
                (provider instanceof cn.telvotec.mobile.opensdk.engine.SignAdapter) ||
                (provider instanceof cn.telvotec.mobile.opensdk.engine.EidPayService) ||
                (provider instanceof cn.telvotec.mobile.opensdk.engine.TeIDEngineClient);
        return ret;
    }


    /*
    * 返回eID设备或者eID数字身份都支持的
    */
    public static boolean isEidAvailableTag(long state) {
        // Compares the state against three tag indexes for equality; the value is not masked, so a
        // combined value matching none of them gives false.
        if (TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex() == state ||
                TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID.getIndex() == state ||
                TeIDAbilitiesTag.TEID_AVAILABLE_EID.getIndex() == state) {
            return true;
        }
        return false;
    }

    /**
     * 数字身份可用状态
     */
    public static boolean isAvailableTag(long state) {

        // Accepts five tag indexes, a superset of the three in isEidAvailableTag; any other value
        // is false.
        if (TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID_DIGITAL_ID.getIndex() == state ||
                TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID.getIndex() == state ||
                TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex() == state ||
                TeIDAbilitiesTag.TEID_AVAILABLE_EID.getIndex() == state ||
                TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID.getIndex() == state) {
            return true;
        }
        return false;
    }

    /**
     * 数字身份是否不可用
     */
    public static boolean isNotAvailableTag(long state) {

        // The lists in this method and isAvailableTag are not complements, so a state can match
        // neither.
        if (TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL.getIndex() == state ||
                TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID.getIndex() == state ||
                TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_EID.getIndex() == state) {
            return true;
        }
        return false;
    }


    /**
     * 由issuer和idcarrier构成key
     */
    public static String makeKey(String issuer, String idCarrier) {
        // Plain concatenation with no separator: issuer "A1" and carrier "B2" give "A1B2". If
        // either is null or empty, the result is "".
        if (!TextUtils.isEmpty(issuer) && !TextUtils.isEmpty(idCarrier)) {
            return issuer + idCarrier;
        }
        Logger2.log("makeKey failed aince -> null == issuer and null == idcarrier");
        return "";
    }

    /**
     * 是否运营商服务
     */
    public static boolean isCarrierService(EidService service) {
        if (null == service) {
            return false;
        }

        // Same test as the provider overload, for the service interface: true only for these four
        // classes or their subclasses.
        final boolean ret = (service instanceof cn.telvotec.mobile.opensdk.engine2.HuaweiEidService) ||
                (service instanceof cn.telvotec.mobile.opensdk.engine2.EidServiceAdapter) ||
                (service instanceof cn.telvotec.mobile.opensdk.engine2.PayEidService) ||
                (service instanceof cn.telvotec.mobile.opensdk.internal.protocol.engine.EngineServiceAdapter);
        return ret;
    }

    public static boolean isNfcSupported(Context context) {
        // getDefaultAdapter returns null when there is no NFC hardware; an adapter that is present
        // but switched off still counts as supported here.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null) {
            return true;
        }
        return false;
    }

    public static String getManufacturer() {
        // Lower-cases with a fixed locale, so the result does not depend on the device language,
        // and strips spaces: "HUA WEI" becomes "huawei".
        final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US).replaceAll(" ", "");
        Logger2.log("getManufacturer - manufacturer = \"" + manufacturer + "\"");
        return manufacturer;
    }

    public static boolean isHuaweiOrHonor(String manufacturer) {
        // Exact match ignoring case; spaces still count, so pass the output of getManufacturer.
        return ("huawei".equalsIgnoreCase(manufacturer) || "honor".equalsIgnoreCase(manufacturer));
    }

    public static String buildStatisticsInfo(Context context) {
        try {
            JSONObject all = new JSONObject();

            // Values never stored fall back to "" for strings, -1 for priority, false for eID
            // state and 0xFF (255) for the abilities tag.
            LocalDataStore ldStore = LocalDataStore.getInstance(context);
            String app_name = ldStore.getString("SP_HIT_APP_NAME", "");
            String pkg_name = ldStore.getString("SP_HIT_PKG_NAME", "");
            String service_name = ldStore.getString("SP_HIT_SERVICE_NAME", "");
            int hit_priority = ldStore.getInt("SP_HIT_PRIORITY", -1);
            String hit_channel = ldStore.getString("SP_HIT_CHANNEL", "");
            boolean hit_eid_state = ldStore.getBoolean("SP_HIT_EID_STATE", false);
            long hit_eid_abilities = ldStore.getLong("SP_HIT_EID_ABILITIES_TAG", 0xFF);

            all.put("hit_app_name", app_name);
            all.put("hit_pkg_name", pkg_name);
            all.put("hit_service_name", service_name);
            // Numbers and booleans are written as strings: priority -1 becomes "-1".
            all.put("hit_priority", String.valueOf(hit_priority));
            all.put("hit_channel", hit_channel);
            all.put("hit_eid_available", String.valueOf(hit_eid_state));

            all.put("hit_eid_abilitiesTag", String.valueOf(hit_eid_abilities));
            all.put("model", Build.MODEL);     // 手机型号
            all.put("brand", Build.BRAND);
            all.put("release", Build.VERSION.RELEASE);
            all.put("version_name", "v3.1.15.5-alpha-2021-0223carrierLabel-1");
            all.put("version_code", "1");
            all.put("current_time", ByteConverter.getCurrentTime());
            return all.toString();
        } catch (Exception e) {
            Logger2.log("buildStatisticsInfo异常：" + e.toString());
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static String getCurrentProcessName(Context context) {
        // Finds this process's name by matching its pid in the running-process list; returns "" if
        // no entry matches.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String currentProcessName = "";

        boolean found = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            // Exits on the pass after a match, so the first matching name is kept.
            if (found) {
                break;
            }

            if (appProcess.pid == pid) {
                currentProcessName = appProcess.processName;
                found = true;
            }
        }
        return currentProcessName;
    }


    public static boolean isLocalChannelAvailable(org.eid.sim.defines.TeIDChannelPolicy appInfo, SimEidRouter router, StringResult result) {
        final TeIDChannelList teIDChannelList = new TeIDChannelList();
        // The router and result must be non-null. openChannel fills the list, and any code other
        // than RC_00 is a failure whose router message is copied into result.data.
        long retCode = router.openChannel(appInfo, teIDChannelList);
        if (retCode != SIMeIDResultCode.RC_00.getIndex()) {
            final String statusErr = router.getMessage();
            Logger2.log("localChannelAvailable - error = " + statusErr);
            result.data = statusErr;
            return false;
        }

        // On success result.data is cleared, and the check passes only if at least one channel
        // came back.
        result.data = "";
        return !teIDChannelList.channels.isEmpty();
    }

    public static void releaseChannel(final SimEidRouter router) {
        // A null router is only logged.
        if (null == router) {
            Logger2.log("releaseChannel - router = null");
            return;
        }
        Logger2.log("releaseChannel BEGIN");
        router.closeChannel();
        Logger2.log("releaseChannel END");
    }

    public static String toUrlEncoded(String input) {
        // Null or empty input returns "". Otherwise the input is form-encoded as UTF-8, so "a b&c"
        // becomes "a+b%26c". An encoding exception is logged and also yields "".
        if (TextUtils.isEmpty(input)) {
            Logger2.log("toURLEncoded - input为空");
            return "";
        }

        String output = "";
        try {
            output = URLEncoder.encode(new String(input.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            Logger2.log("toURLEncoded error = " + e.toString());
        }
        return output;
    }

    public static String toUrlDecoded(String input) {
        // Inverse of toUrlEncoded: "a+b%26c" becomes "a b&c". Null, empty or malformed input
        // yields "".
        if (TextUtils.isEmpty(input)) {
            Logger2.log("toURLDecoded - input为空");
            return "";
        }
        String output = "";
        try {
            output = URLDecoder.decode(new String(input.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            Logger2.log("toURLDecoded error = " + e.toString());
        }
        return output;
    }

    public static String makeServiceId(Context context, String pkgName) {
        // Keeps pkgName only when it equals the current process name ignoring case; otherwise the
        // process name is returned. pkgName "com.a" running in process "com.a:push" gives
        // "com.a:push". pkgName must be non-null.
        final String currentPackageName = SdkUtils.getCurrentProcessName(context);
        Logger2.log("makeServiceId - currentPackageName = \"" + currentPackageName + "\"");

        String serviceId = pkgName;
        if (!serviceId.equalsIgnoreCase(currentPackageName)) {
            serviceId = currentPackageName;
        }
        return serviceId;
    }
}
