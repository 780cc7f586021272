/*
 * Static logging wrapper over android.util.Log, gated by the public enabled flag. setEnabled or
 * enable switch the flag and replace the default tag; log, logBytes and logValue go through
 * logInfo with that tag, while the other methods take their tag from the caller.
 */
package cn.telvotec.mobile.opensdk.core.common;

import android.util.Log;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexUtils;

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

    /**
     * Read only by log and the two methods built on it; setEnabled replaces it.
     */
    private static String tag = "eID-SDK";

    public static void setEnabled(boolean on, String newTag) {
        enabled = on ? 1 : 0;
        tag = newTag;
    }

    public static void enable(boolean on, String newTag) {
        setEnabled(on, newTag);
    }

    public static void log(String msg) {
        logInfo(tag, msg);
    }

    public static void logBytes(String label, byte[] data) {
        // A null array logs the label followed by "null".
        log(label + (data == null ? "null" : HexUtils.toHexString(data)));
    }

    public static void logValue(String label, long value) {
        log(label + value);
    }
}
