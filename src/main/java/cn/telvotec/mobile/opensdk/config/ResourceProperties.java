/*
 * Loads config.properties from the class loader into a Properties object, but only for subclasses
 * whose simple name passes a check. If the check fails or the read fails, properties is null and
 * getProperty returns null for every key.
 */
package cn.telvotec.mobile.opensdk.config;

import android.util.Log;

import java.io.IOException;
import java.util.Properties;

public class ResourceProperties {
    public final static String TAG = "b";
    public final static String NAME_MARKER = "Property";

    protected Properties properties;

    protected void loadProperties() {
        // getClass returns the runtime class, so the name checked belongs to the subclass.
        String simpleName = super.getClass().getSimpleName();

        if (simpleName.length() >= 8) {
            int loc = simpleName.indexOf(NAME_MARKER);
            // loc > 0 requires at least one character before the marker: "AppProperty" passes,
            // while "PropertyApp" gives 0 and fails.
            if (loc > 0) {
                Properties lProperties = new Properties();
                try (java.io.InputStream in = ResourceProperties.class.getClassLoader().getResource("config.properties").openStream()) {
                    lProperties.load(in);
                    properties = lProperties;
                    return;
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        properties = null;
    }

    public String getProperty(String key) {
        if (this.properties == null) return null;
        return this.properties.getProperty(key);
    }
}
