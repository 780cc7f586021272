/*
 * Resolves a host name off the calling thread, stores the address text in SdkConfig.hostAddress
 * and then calls ApiClient's onHostResolved; any failure reports -13010 to onError instead.
 */
package com.veltefen.idocr.net;

import java.net.InetAddress;

/**
 * 子线程解析域名
 */
public class InetThread extends Thread {

    public String str;

    public InetThread(String str) {
        this.str = str;
    }

    @Override
    public void run() {
        super.run();
        try {
            DebugLog.log("InetThread str:" + str, DebugLog.LEVEL_DEBUG);
            InetAddress address = InetAddress.getByName(str);
            String ip = address.getHostAddress();
            SdkConfig.hostAddress = ip;
            ApiClient.getInstance().onHostResolved();
        } catch (Exception e) {
            ApiClient.getInstance().onError(-13010);
            DebugLog.log(e);
        }
    }
}
