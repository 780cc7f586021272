/*
 * Parses a JSON engine list into EngineInfo records and keeps the last result in one process-wide
 * instance. parseSpl clears the engine list and copies the version and time fields. It then adds
 * at most one entry from device_by for the given manufacturer, plus every matching entry from
 * non_device_by, and returns a status code. The getters expose the fields from the most recent
 * parse. getEngines hands out the live list, so a later parseSpl clears it under any caller still
 * holding it. splData holds text set by callers and is overwritten with an error message when
 * parsing fails.
 */
package cn.telvotec.mobile.opensdk.engine.lookup;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.Logger2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplConfig {

    // --------------------------------------------------------------------
    // member fields
    private Context appContext = null;
    private ArrayList<EngineInfo> engines;
    private String splData;

    // parsed from the SPL JSON
    private String version;
    private String updatedTime;
    private String expiredTime;

    // --------------------------------------------------------------------
    // Singleton instance
    private static volatile SplConfig instance = null;
    /**
     * Double-checked locking on the volatile instance builds the object once; the context is used
     * only on the first call, and later calls ignore their argument.
     */
    public static SplConfig getInstance(Context context) {
        if (instance == null) {
            synchronized(SplConfig.class) {
                if (instance == null)
                    instance = new SplConfig(context);
            }
        }
        return instance;
    }

    // --------------------------------------------------------------------
    // Constructor
    private SplConfig() {
        engines = new ArrayList<EngineInfo>();
    }

    private SplConfig(Context context) {
        this.engines = new ArrayList<EngineInfo>();
        this.appContext = context;
    }

    // --------------------------------------------------------------------
    // public methods

    public String getSplData() {
        return splData;
    }

    public void setSplData(String splData) {
        this.splData = splData;
    }

    /**
     * The JSON text arrives in the model argument. manufacturer selects the device_by entry,
     * channel filters the non_device_by entries, and ignoreDevice set to true skips non_device_by
     * entirely. Malformed JSON or any missing required key ends in STATUS_PARSE_ERROR, but fields
     * and entries assigned before the failure are kept.
     */
    public long parseSpl(String manufacturer, String model, String channel, boolean ignoreDevice) {
        Logger2.log("parse - manufacturer = " + manufacturer);
        Logger2.log("parse - channelTarget = " + channel);
        Logger2.log("parse - ignoreNonDevice = " + ignoreDevice);
        // Clearing first means entries never accumulate across calls, even when this call fails or
        // finds nothing.
        engines.clear();
        try {
            // getString and getJSONObject throw on a missing key, so version, updated_time,
            // expired_time, device_by and non_device_by are all required.
            JSONObject json = new JSONObject(model);
            // 此处不用区分板载与板外，直接转存Json数据至成员变量
            this.version = json.getString(VERSION_JSON_KEY);
            this.updatedTime = json.getString(UPDATED_TIME_JSON_KEY);
            this.expiredTime = json.getString(EXPIRED_TIME_JSON_KEY);
            JSONObject deviceBy = json.getJSONObject(DEVICE_BY_JSON_KEY);
            // The channel value simeid skips device_by; every other channel, including all, looks
            // up the manufacturer in pkg_list.
            if (deviceBy != null && !channel.equals("simeid")) {
                // 以下字段来自"device_by"
                // service manufacturer in BOARD
                String priority = deviceBy.getString(PRIORITY_JSON_KEY);
                JSONObject pkgList = deviceBy.getJSONObject(PKG_LIST_JSON_KEY);
                JSONObject deviceSrc = pkgList.optJSONObject(manufacturer);
                if (deviceSrc != null) {
                    // 以下字段来自"device_by"->"pkg_list"->"xxxx"
                    String pkgName = deviceSrc.getString(PKG_NAME_JSON_KEY);
                    // A device entry always gets channel ese and takes the single priority given
                    // at device_by level.
                    this.engines.add(new EngineInfo(manufacturer, pkgName, "ese", priority));
                } else {
                    Logger2.log("parse - not found \"" + manufacturer + "\" in \"pkg_list\"");
                }
            }
            JSONObject nonDeviceBy = json.getJSONObject(NON_DEVICE_BY_JSON_KEY);
            // service manufacturers in OFF BOARD
            if (!ignoreDevice && nonDeviceBy != null) {
                JSONArray nonPkgList = nonDeviceBy.getJSONArray(PKG_LIST_JSON_KEY);
                if (nonPkgList != null) {
                    for (int i = 0; i < nonPkgList.length(); i++) {
                        String name = nonPkgList.getJSONObject(i).getString(NAME_JSON_KEY);
                        String channelOfSimEID = nonPkgList.getJSONObject(i).getString(CHANNEL_JSON_KEY);
                        // Example: with channel all, entries whose channel is simeid and ese are
                        // both added; with channel simeid, only the simeid entry is added.
                        if (channel.equals("all") || channel.equals(channelOfSimEID)) {
                            // 以下字段来自"non_device_by"->"pkg_list"
                            String pkgName = nonPkgList.getJSONObject(i).getString(PKG_NAME_JSON_KEY);
                            String priority = nonPkgList.getJSONObject(i).getString(PRIORITY_JSON_KEY);
                            this.engines.add(new EngineInfo(name, pkgName, channelOfSimEID, priority));
                        }
                    }
                }
            }

            // all ok here
            if (this.engines.size() > 0)
                return STATUS_OK;
            else
                return STATUS_EMPTY;
        } catch (JSONException e) {
            // 解析失败时将错误信息存入 splData
            setSplData("parse失败：" + e.toString());
            return STATUS_PARSE_ERROR;
        }
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getVersion() {
        return version;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Returns the same list object that parseSpl clears and refills, not a snapshot.
     */
    public ArrayList<EngineInfo> getEngines() {
        return engines;
    }

    // --------------------------------------------------------------------
    // static field variables
    public static final String LOCAL_VERSION_KEY = "SP_VER_LOCAL";
    public static final String SAVED_TIME_KEY = "SP_SAVED_TIME";
    public static final String EXPIRED_TIME_KEY = "SP_EXPIRED_TIME";
    public static final String SPL_DATA_KEY = "SP_SPL_DATA";
    public static final String HIT_APP_NAME_KEY = "SP_HIT_APP_NAME";
    public static final String HIT_PKG_NAME_KEY = "SP_HIT_PKG_NAME";
    public static final String HIT_SERVICE_NAME_KEY = "SP_HIT_SERVICE_NAME";
    public static final String HIT_CHANNEL_KEY = "SP_HIT_CHANNEL";
    public static final String HIT_PRIORITY_KEY = "SP_HIT_PRIORITY";
    public static final String HIT_EID_STATE_KEY = "SP_HIT_EID_STATE";
    public static final String HIT_EID_ABILITIES_TAG_KEY = "SP_HIT_EID_ABILITIES_TAG";

    /**
     * Status codes returned by parseSpl.
     */
    public static final long STATUS_OK = 0;
    public static final long STATUS_PARSE_ERROR = 1;
    public static final long STATUS_EMPTY = 2;

    public static final String VERSION_JSON_KEY = "version";
    public static final String UPDATED_TIME_JSON_KEY = "updated_time";
    public static final String EXPIRED_TIME_JSON_KEY = "expired_time";
    public static final String DEVICE_BY_JSON_KEY = "device_by";
    public static final String NON_DEVICE_BY_JSON_KEY = "non_device_by";
    public static final String PKG_LIST_JSON_KEY = "pkg_list";
    public static final String NAME_JSON_KEY = "name";
    public static final String CHANNEL_JSON_KEY = "channel";
    public static final String PKG_NAME_JSON_KEY = "pkg_name";
    public static final String PRIORITY_JSON_KEY = "priority";

    // --------------------------------------------------------------------
}
