/*
 * Checks two stores reached through the Robolectric application context: AssetConfig after load,
 * where getProperty gives null for an absent key, and LocalDataStore, whose typed values are
 * written and then read back.
 */
package cn.telvotec.mobile.opensdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.telvotec.mobile.opensdk.service2.LocalDataStore;

@RunWith(RobolectricTestRunner.class)
public class AssetConfigTest {

    @Test
    public void readsTheHostAppsConfigAndStoresValues() {
        Context context = RuntimeEnvironment.getApplication();
        AssetConfig config = AssetConfig.getInstance(context).load();
        assertEquals("http://127.0.0.1:38471/emss/spl.jsp", config.getProperty(AssetConfig.KEY_SPL));
        assertNull(config.getProperty("no_such_key"));

        LocalDataStore store = LocalDataStore.getInstance(context);
        store.putString("s", "text");
        store.putInt("i", 7);
        // 1L << 40 lies outside the int range, so it comes back intact only if putLong keeps all
        // 64 bits.
        store.putLong("l", 1L << 40);
        store.putBoolean("b", true);
        assertEquals("text", store.getString("s", ""));
        assertEquals(7, store.getInt("i", 0));
        assertEquals(1L << 40, store.getLong("l", 0L));
        assertEquals(true, store.getBoolean("b", false));
        // A key that was never written returns the default passed in.
        assertEquals("none", store.getString("missing", "none"));
    }
}
