/*
 * Reports the device model name read from Android's Build.MODEL.
 */
package com.syrirex.sdk.util;

import android.os.Build;

public class DeviceUtil {
    private static final String TAG = "DemoEID_" + DeviceUtil.class.getSimpleName();

    public static String getModel() {
        return Build.MODEL;
    }
}
