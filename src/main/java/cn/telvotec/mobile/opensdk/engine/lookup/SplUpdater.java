/*
 * Runs a background job that asks SplManager to fetch the engine list, retrying every
 * PULL_INTERVAL seconds until a fetch succeeds. It also offers static AES helpers that work on
 * Base64 text. startSplUpdate creates a single-thread scheduler whose first run comes after one
 * second. The task stores the doSpl result in splFetched and shuts the scheduler down on success.
 * The scheduler field is static, so each startSplUpdate call replaces the executor that the task
 * will later shut down.
 */
package cn.telvotec.mobile.opensdk.engine.lookup;

import android.content.Context;
import android.util.Base64;

import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.service2.SplManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SplUpdater {

    // --------------------------------------------------------------------
    // member fields
    private Context appContext = null;
    private boolean splFetched = false;
    private Runnable splUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Uses the application context captured in the constructor.
            SplManager splManager = SplManager.getInstance(appContext);
            Logger2.log("updateSplRunnable - pullSPL BEGIN");
            splFetched = splManager.doSpl();
            Logger2.log("updateSplRunnable - pullSPL END isFetchSplOK = "
                    + splFetched);
            if (splFetched) {
                Logger2.log("updateSplRunnable - ThreadPool shutdown BEGIN");
                // 当前请求成功，终止定时调度
                scheduler.shutdown();
                Logger2.log("updateSplRunnable - ThreadPool shutdown END");
            } else {
                // 请求失败，等待下一次调度
                Logger2.log("updateSplRunnable - pullSPL will execute again next "
                        + PULL_INTERVAL + " seconds");
            }
        }
    };
    private static ScheduledThreadPoolExecutor scheduler;


    // --------------------------------------------------------------------
    // Constructor
    public SplUpdater(Context context) {
        // Keeping the application context rather than the given one avoids holding a shorter-lived
        // context for the lifetime of the task.
        appContext = context.getApplicationContext();
        splFetched = false;
    }

    public void startSplUpdate() {
        scheduler = new ScheduledThreadPoolExecutor(1);
        // 延迟1秒后首次执行，此后定时执行
        scheduler.scheduleAtFixedRate(splUpdateTask, 1, PULL_INTERVAL, TimeUnit.SECONDS);
    }

    // --------------------------------------------------------------------
    // static methods
    public static String aesDecrypt(String sSrc, String sKey)
    {
        // Base64-decodes sSrc and decrypts it with AES in ECB mode with PKCS5 padding, using the
        // UTF-8 bytes of sKey as the key. Returns null for a null key, a key not 16 characters
        // long, or any decoding, padding or cipher failure, printing the reason instead of
        // throwing.
        try
        {
            // 判断Key是否正确
            if (sKey == null)
            {
                System.out.print("Key为空null");
                return null;
            }
            // 判断Key是否为16位
            if (sKey.length() != 16)
            {
                System.out.print("Key长度不是16位");
                return null;
            }
            byte[] encrypted1 = Base64.decode(sSrc,Base64.DEFAULT);
            byte[] raw = sKey.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            try
            {
                // Padding or block-size errors from a wrong key or damaged input are caught here
                // and give null.
                byte[] original = cipher.doFinal(encrypted1);
                return new String(original,"utf-8");
            } catch (Exception e)
            {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception ex)
        {
            System.out.println(ex.toString());
            return null;
        }
    }

    //加密
    public static String aesEncrypt(String sSrc, String sKey) throws Exception
    {
        // 判断输入是否为空
        if (sSrc == null)
        {
            System.out.print("sSrc为空null");
            return null;
        }
        if (sKey == null)
        {
            System.out.print("Key为空null");
            return null;
        }
        // 判断Key是否为16位
        if (sKey.length() != 16)
        {
            System.out.print("Key长度不是16位");
            return null;
        }
        // Uses the same transformation as aesDecrypt, so output from here decrypts there with the
        // same key. Unlike aesDecrypt, cipher errors propagate to the caller, while null inputs or
        // a key length other than 16 give null.
        byte[] raw = sKey.getBytes("utf-8");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");// "算法/模式/补码方式"
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // PKCS5 padding always adds 1 to 16 bytes: a 5-byte plaintext becomes 16 bytes, or 24
        // Base64 characters, and a 16-byte one becomes 32 bytes, or 44 characters.
        byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));

        //使用Base64对密文进行编码
        return Base64.encodeToString(encrypted,Base64.NO_WRAP);
    }


    // --------------------------------------------------------------------
    // static field variables
    private static final long PULL_INTERVAL = 5;
    public static final String MANUFACTURER_HUAWEI = "huawei";
    public static final String MANUFACTURER_HONOR = "honor";
    public static final String WALLET_SERVICE_DESC = "service in huawei wallet sdk";
    public static final String HUAWEI_WALLET_PACKAGE = "com.huawei.wallet";
    public static final String HUAWEI_WALLET_NAME = "huawei_wallet";
    public static final String NO_EID_MESSAGE = "无可用的eID";

    public static final String DEFAULT_AES_KEY = "YOUR_16_CHAR_KEY";


    // --------------------------------------------------------------------
}
