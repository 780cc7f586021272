/*
 * Reads key/value settings from the app's assets through one shared instance and returns them by
 * key. getInstance creates the instance lazily under double-checked locking. load must succeed
 * before getProperty returns real values; until then, and after a failed load, every key gives an
 * empty string.
 */
package cn.telvotec.mobile.opensdk.config;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetConfig {
    public static final String TAG = "a";
    public static final String CONFIG_FILE = "config.properties";

    public static final String KEY_SPL = "spl";
    public static final String KEY_PKG_NAME = "pkg_name";
    public static final String KEY_PUBLIC_KEY_INDEX = "public_key_index";
    public static final String KEY_SM2_PRIVATE_KEY = "sm2_private_key";

    private Context context;
    private Properties properties;
    private boolean loaded = false;// 是否加載成功

    private AssetConfig(Context context) {
        this.context = context;
        properties = new Properties();
        loaded = false;
    }

    /**
     * volatile makes other threads see a fully built instance once the unsynchronized null check
     * in getInstance finds it non-null.
     */
    private static volatile AssetConfig instance = null;
    /**
     * 获取配置实例
     *
     * @return 实例对象
     */
    public static AssetConfig getInstance(Context context) {
        // Only the first call's context is kept; contexts passed on later calls are ignored.
        if (instance == null) {
            synchronized (AssetConfig.class) {
                if (instance == null) {
                    instance = new AssetConfig(context);
                }
            }
        }
        return instance;
    }
    /**
     * 加载配置文件
     *
     * @return 实例对象
     */
    public AssetConfig load() {
        try {
            /*这里我们使用getAssets（）方法获取AssetManager，
             *该类管理着我们应用程序里assets目录的所有文件，然后通过open（）方法就可以把config.properties文件以输入流的形式打开，
             *然后再使用load（）方法把输入流中的内容加载到properties对象中，properties对象提供了一套统一的操作.properties文件的API。
             * */
            InputStream inputStream = context.getAssets().open(CONFIG_FILE);
            properties.load(inputStream);
            inputStream.close();

            // The flag is set only after the stream has been read in full, so a read that fails
            // partway leaves it false.
            loaded = true;
        } catch (IOException e) {
            Logger2.log("loadFile faild = " + e.toString());
            loaded = false;
        }
        return this;
    }
    /**
     * 获取配置项目数据
     *
     * @param key 属性key
     * @return 属性value
     */
    public String getProperty(String key) {
        // Not loaded gives an empty string, while a loaded file missing the key gives null from
        // Properties.
        if (!loaded) {
            return "";
        }
        return properties.getProperty(key);
    }
}
