package com.veltefen.idocr.net;

import android.content.Context;

/**
 * Settings shared by the net helpers.
 */
public class SdkConfig {

    /** Needed to keep the device id in SharedPreferences; without it the id stays in memory. */
    public static Context context;

    /** Address resolved by InetThread. */
    public static String hostAddress;

    /** 8 selects the six-digit seconds request time; anything else the full hex date. */
    public static int timeFormat;

    public static int getTimeFormat() {
        return timeFormat;
    }
}
