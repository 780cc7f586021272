/*
 * Dispatches HTTP POST tasks through one shared instance: the setters store fields on it and
 * return it for chaining, and send copies the current fields into an HttpPostTask run on the pool.
 * Because the fields are shared, set them all and call send before another caller changes them.
 */
package com.veltefen.idocr.net;

import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * http请求
 */

public class HttpRequest {

    public static HttpRequest instance;
    /**
     * Threads beyond the three core ones start only once the 100-slot queue is full; with five
     * busy threads and a full queue, execute throws RejectedExecutionException.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(100));
    public String appId;
    public String payload;
    public String tag;
    public ResponseCallback callback;

    public static HttpRequest getInstance() {
        if (instance == null) {
            synchronized (HttpRequest.class) {
                if (instance == null) {
                    instance = new HttpRequest();
                }
            }
        }
        return instance;
    }

    /**
     * 设置url
     */
    public HttpRequest setUrl(String appId) {
        this.appId = appId;
        DebugLog.log("Http URL  " + appId, DebugLog.LEVEL_INFO);
        return instance;
    }

    /**
     * 设置请求体
     */
    public HttpRequest setPayload(String payload) {
        this.payload = payload;
        return instance;
    }

    /**
     * 设置线程标记
     */
    public HttpRequest setTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            // A null or empty tag becomes "eidtag".
            tag = "eidtag";
        }
        this.tag = tag;
        return instance;
    }

    /**
     * 设置回调
     */
    public HttpRequest setCallback(ResponseCallback callback) {
        this.callback = callback;
        return instance;
    }

    public void send() {
        HttpPostTask task = new HttpPostTask(appId, tag, payload, callback);
        executor.execute(task);
    }
}
