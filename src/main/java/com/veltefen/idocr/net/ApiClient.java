package com.veltefen.idocr.net;

/**
 * Receives the outcome of the host lookup (InetThread): the address is in SdkConfig.hostAddress,
 * or an error code is kept.
 */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();

    /** True once the host has been resolved. */
    public volatile boolean hostResolved;
    /** Last error reported, 0 when none. */
    public volatile int errorCode;

    public static ApiClient getInstance() {
        return instance;
    }

    public void onHostResolved() {
        hostResolved = true;
        errorCode = 0;
        DebugLog.log("host resolved: " + SdkConfig.hostAddress, DebugLog.LEVEL_INFO);
    }

    public void onError(int code) {
        hostResolved = false;
        errorCode = code;
        DebugLog.log("host lookup failed: " + code, DebugLog.LEVEL_INFO);
    }
}
