package com.syrirex.sdk.util;

import android.util.Log;

public final class Logger2 {

    /**
     * Public and mutable: zero silences all three methods, any other value enables them.
     */
    public static int enabled = 1;

	public static void logError(String tag, String msg) {
        if (enabled != 0) {
		    Log.e(tag, msg);
        }
	}

	public static void logInfo(String tag, String msg) {
        if (enabled != 0) {
            Log.i(tag, msg);
        }
	}

    public static void logErrorMessage(String tag, String msg) {
        if (enabled != 0) {
            Log.e(tag, msg);
        }
    }
}
