/*
 * Routes net-helper messages by level. LEVEL_INFO and above go to Logger2.logInfo. Lower levels go
 * to the platform debug log only while Logger2.enabled is non-zero. Exceptions go to
 * Logger2.logError as stack-trace text.
 */
package com.veltefen.idocr.net;

import android.util.Log;

import cn.telvotec.mobile.opensdk.core.common.Logger2;

/**
 * Log of the net helpers, through Logger2 (and its on/off switch).
 */
public class DebugLog {
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 4;

    private static final String TAG = "eID-net";

    public static void log(String msg, int level) {
        if (level >= LEVEL_INFO) {
            Logger2.logInfo(TAG, msg);
        } else if (Logger2.enabled != 0) {
            Log.d(TAG, msg);
        }
    }

    public static void log(Exception e) {
        Logger2.logError(TAG, Log.getStackTraceString(e));
    }
}
