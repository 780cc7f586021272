/*
 * Process-wide key-value store backed by one private SharedPreferences file, created lazily by the
 * first getInstance call. Each writer locks the instance and applies its change through a separate
 * edit, so getters see the new value at once while the disk write runs asynchronously. Getters
 * read without locking and return the caller's fallback when a key is absent.
 */
package cn.telvotec.mobile.opensdk.service2;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalDataStore {
    private static final String CLASS_TAG = "cn.telvotec.mobile.opensdk.b.e.b";
    private static final String APP_TAG = "eID-Sign-Engine";
    private static final String PREFS_FILE_NAME = APP_TAG + ".localData";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile LocalDataStore instance;
    private SharedPreferences prefs;

    public static LocalDataStore getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalDataStore.class) {
                if (instance == null) {
                    // Only the first caller's context is used; later calls return this instance
                    // whatever context they pass.
                    instance = new LocalDataStore(context);
                }
            }
        }
        return instance;
    }

    private LocalDataStore(Context context) {
        this();
        // The application context is taken, so the singleton holds no shorter-lived context.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
    }

    public void putString(final String key, final String value) {
        synchronized (this) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void putInt(final String key, final int value) {
        synchronized (this) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public void putLong(final String key, final long value) {
        synchronized (this) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public void putBoolean(final String key, final boolean value) {
        synchronized (this) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public String getString(final String key, String fallback) {
        return prefs.getString(key, fallback);
    }

    public int getInt(final String key, int fallback) {
        return prefs.getInt(key, fallback);
    }

    public long getLong(final String key, long fallback) {
        return prefs.getLong(key, fallback);
    }

    public boolean getBoolean(final String key, boolean fallback) {
        return prefs.getBoolean(key, fallback);
    }

    private LocalDataStore() {
    }
}
