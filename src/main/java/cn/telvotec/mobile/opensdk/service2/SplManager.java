/*
 * Keeps the cached SPL data fresh and turns it into the engine list. Under the instance lock,
 * handleSpl asks needUpdateSpl whether the stored expiry interval has passed since the saved fetch
 * time. If it has, doSpl encrypts the statistics JSON from SdkUtils, fetches from the configured
 * URL through pullSpl, decrypts the reply and saves it with the current time. Whether or not that
 * fetch succeeds, handleSpl parses whatever SP_SPL_DATA holds and stores the parsed expiry for the
 * next check.
 */
package cn.telvotec.mobile.opensdk.service2;

import android.content.Context;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.config.AssetConfig;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.http.HttpManager;
import cn.telvotec.mobile.opensdk.engine.lookup.EngineInfo;
import cn.telvotec.mobile.opensdk.engine.lookup.SplConfig;
import cn.telvotec.mobile.opensdk.engine.lookup.SplUpdater;

import com.veltefen.idocr.net.TimeUtil;

import java.util.ArrayList;

public class SplManager {
    /**
     * volatile for the double-checked locking in getInstance; only the first caller's application
     * context is kept.
     */
    private static volatile SplManager instance;
    private Context appContext;
    /**
     * Holds handleSpl's last error code as text, "1" or "2"; a later success does not clear it.
     */
    private String splValue;

    private SplManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static SplManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SplManager.class) {
                if (instance == null) {
                    instance = new SplManager(context);
                }
            }
        }
        return instance;
    }

    private static boolean needUpdateSpl(Context context) {
        LocalDataStore ldStore = LocalDataStore.getInstance(context);

        final String savedTime = ldStore.getString("SP_SAVED_TIME", "");
        // With no saved fetch time, as on first run, an update is due.
        if (TextUtils.isEmpty(savedTime)) {
            Logger2.log("needUpdateSPL - SP_SAVED_TIME is empty");
            return true;
        }

        Logger2.log("needUpdateSPL - savedTime = " + savedTime);
        long savedTimeInMilis = Long.parseLong(savedTime, 10);     // 提取存储的时间【毫秒】

        // The interval is stored in seconds, 86400 (one day) by default, and multiplied by 1000.
        // With a saved time of 1000000 ms and an interval of 60 s, the update is due from 1060000
        // ms on.
        String updateInternal = ldStore.getString("SP_EXPIRED_TIME", "86400");
        Logger2.log("needUpdateSPL - updateInternal = " + updateInternal);
        long updateInternalInMillis = Long.parseLong(updateInternal, 10) * 1000;

        long currentTimeInMilis = System.currentTimeMillis();
        Logger2.log("needUpdateSPL - currentTimeInMilis = " + currentTimeInMilis);
        Logger2.log("needUpdateSPL - currentTimeInMilis = " + TimeUtil.formatDate(currentTimeInMilis));

        Logger2.log("needUpdateSPL - savedTimeInMillis = " + savedTimeInMilis);
        Logger2.log("needUpdateSPL - savedTimeInMillis = " + TimeUtil.formatDate(savedTimeInMilis));

        final long deltaTimeInMillis = currentTimeInMilis - savedTimeInMilis;
        Logger2.log("needUpdateSPL - currentTimeInMilis - savedTimeInMillis = " + deltaTimeInMillis);
        Logger2.log("needUpdateSPL - updateInternalInMillis = " + updateInternalInMillis);

        // If the clock moves backwards the delta is negative, so no update is due until it catches
        // up.
        return (deltaTimeInMillis >= updateInternalInMillis);
    }

    public TeID_RespParams pullSpl(Context context, String url, String attachMent, String signData) {
        Logger2.log("pullSPL - url = " + url);
        Logger2.log("pullSPL - key = " + attachMent);
        Logger2.log("pullSPL - attachMent = " + signData);

        final TeID_RespParams respParams = new TeID_RespParams();

        if (!SdkUtils.isNetworkAvailable(context)) {
            respParams.build(false, "网络不可用");
            Logger2.log("pullSPL - result = 网络不可用");
            return respParams;
        }

        final String encodedData = SdkUtils.toUrlEncoded(signData);

        // Builds url?name=value with only the value encoded: url U, name "d" and data "a b" give
        // "U?d=a+b".
        final String getURL = String.format("%s?%s=%s",
                url,
                attachMent,
                encodedData
        );
        Logger2.log("pullSPL - fullURL = " + getURL);

        // Only the success flag and the more text are carried into the returned object.
        final TeID_RespParams result = HttpManager.getInstance().get(getURL);
        if (!result.isOK) {
            respParams.build(false, result.more);
            Logger2.log("pullSPL - result = " + result.more);
        } else {
            respParams.build(true, result.more);
        }
        return respParams;
    }

    /**
     * Synchronized on the same lock handleSpl holds, so only one fetch runs at a time. Any failure
     * leaves the previously saved data and time untouched.
     */
    public synchronized boolean doSpl() {
        LocalDataStore ldStore = LocalDataStore.getInstance(appContext);

        String encryptData;
        try {
            // If encryption throws, nothing is fetched.
            encryptData = SplUpdater.aesEncrypt(SdkUtils.buildStatisticsInfo(appContext), "SPL_AES_KEY_HERE");
        } catch (Exception e) {
            Logger2.log("doSPL - encrypt failed：" + e.getMessage());
            return false;
        }

        String queryURL = "http://www.service.example/emss/spl.jsp";
        Logger2.log("doSPL - QUERY_URL = " + queryURL);
        AssetConfig cfg = AssetConfig.getInstance(appContext);
        // A non-empty spl property in the asset config overrides the built-in URL.
        String reqURL = cfg.load().getProperty("spl");
        if (TextUtils.isEmpty(reqURL)) {
            reqURL = queryURL;
        }
        Logger2.log("doSPL - reqURL = " + reqURL);

        final TeID_RespParams result = pullSpl(appContext, reqURL, "d", encryptData);
        if (!result.isOK) {
            Logger2.log("doSPL - pullSPL failed: " + result.more);
            return false;
        }

        // An empty decryption result counts as failure, so a bad reply does not overwrite the
        // cached data.
        String splData = SplUpdater.aesDecrypt(result.more, "SPL_AES_KEY_HERE");
        if (TextUtils.isEmpty(splData)) {
            Logger2.log("doSPL - parse failed!");
            return false;
        }

        // Saved as decimal milliseconds, the format needUpdateSpl parses.
        ldStore.putString("SP_SAVED_TIME", System.currentTimeMillis() + "");
        ldStore.putString("SP_SPL_DATA", splData);
        return true;
    }

    public ArrayList<EngineInfo> handleSpl(String currentProcessName, String currentSDKVersion, boolean isAuthService) {
        LocalDataStore ldStore = LocalDataStore.getInstance(appContext);
        // Check, fetch and parse all run under this lock. A concurrent caller waits, then sees the
        // newly saved time and skips the fetch.
        synchronized (this) {
            boolean isNeedUpdate = needUpdateSpl(appContext);
            Logger2.log("handleSPL - isNeedUpdate = " + isNeedUpdate);

            if (isNeedUpdate) {
                long t1 = System.currentTimeMillis();
                Logger2.log("handleSPL - doSPL BEGIN");

                boolean splPulled = doSpl();
                if (splPulled) {
                    long t2 = System.currentTimeMillis();
                    Logger2.log("handleSPL - pullSPL END and success / elapse = " + (t2 - t1) / 1000 + " 秒");
                } else {
                    // 本地有缓存数据读之
                    long t2 = System.currentTimeMillis();
                    Logger2.log("handleSPL - doSPL END and failed / elapse = " + (t2 - t1) / 1000 + " 秒");
                }
            } else {
                Logger2.log("handleSPL - isNeedUpdate is FALSE and read from SP");
            }

            // Read after any fetch attempt, so a failed fetch falls back to the last cached data,
            // or "" if none was ever saved.
            final String splData = ldStore.getString("SP_SPL_DATA", "");
            final SplConfig splConfig = SplConfig.getInstance(appContext);
            long errCode = splConfig.parseSpl(currentProcessName, splData, currentSDKVersion, isAuthService);
            // Code 1 is logged as a parse error and 2 as no supported service found. Both return
            // null and save the code in splValue; any other code goes on to the engines.
            if (errCode == 1) {
                Logger2.log("SPL数据解析出错 = " + splConfig.getSplData());
                setSplValue(String.valueOf(errCode));
                return null;
            } else if (errCode == 2) {
                Logger2.log("未找到任何支持的eID移动服务");
                setSplValue(String.valueOf(errCode));
                return null;
            }

            String version = splConfig.getVersion();
            Logger2.log("handleSPL - version = " + version);

            String updatedTime = splConfig.getUpdatedTime();
            Logger2.log("handleSPL - updatedTime = " + updatedTime);

            String expiredTime = splConfig.getExpiredTime();
            Logger2.log("handleSPL - expiredTime = " + expiredTime);

            // This interval is read back in seconds by the next needUpdateSpl.
            ldStore.putString("SP_EXPIRED_TIME", expiredTime);
            return splConfig.getEngines();
        }
    }

    public String getSplValue() {
        return this.splValue;
    }

    public void setSplValue(String value) {
        this.splValue = value;
    }
}
