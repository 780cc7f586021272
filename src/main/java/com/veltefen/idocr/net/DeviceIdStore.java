/*
 * Keeps a device id in a static field and persists it to private SharedPreferences through
 * SdkConfig.context, so getDeviceId can fall back to the stored value when the field is empty.
 */
package com.veltefen.idocr.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * android device id
 */
public class DeviceIdStore {

    public static String DEVICE_ID_KEY = "eid_19234_device_81354_date"; // device_id

    public static String deviceId;

    /*
     * 保存设备id
     */
    public static void saveDeviceId(String id) {
        try {
            // The field is set before the context check, so without a context the id lives only in
            // memory for this process.
            deviceId = id;
            if (SdkConfig.context != null) {
                SharedPreferences config = SdkConfig.context.getSharedPreferences(
                        "eid_26948_device_13467_date", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = config.edit();
                e.putString(DEVICE_ID_KEY, id);
                e.commit();
            }
            DebugLog.log("setDeviceId:" + id, DebugLog.LEVEL_INFO);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static String getDeviceId() {
        // Reading preferences does not refill the field, so every call with an empty field reads
        // them again; "" comes back when there is no context, nothing stored or an exception.
        if (TextUtils.isEmpty(deviceId)==false) {
            DebugLog.log("getDeviceId:" + deviceId, DebugLog.LEVEL_INFO);
            return deviceId;
        }
        try {
            if (SdkConfig.context != null) {
                SharedPreferences config = SdkConfig.context.getSharedPreferences(
                        "eid_26948_device_13467_date", Context.MODE_PRIVATE);
                DebugLog.log("getDeviceId:" + config.getString(DEVICE_ID_KEY, ""), DebugLog.LEVEL_INFO);
                return config.getString(DEVICE_ID_KEY, "");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        DebugLog.log("getDeviceId:空", DebugLog.LEVEL_INFO);
        return "";
    }

    /**
     * 外部传入device id
     *
     * @param id device id
     */
    public static void setDeviceId(String id){
        saveDeviceId(id);
    }
}
