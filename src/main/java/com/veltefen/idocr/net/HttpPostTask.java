/*
 * Sends a string body by HTTP POST and passes the response text to a ResponseCallback. As a
 * Runnable it can run on any thread: run logs the thread name, then calls post synchronously.
 * Success calls onResponse with the task's tag and the body. Any exception while opening, writing
 * or reading reports "-20001" through onError.
 */
package com.veltefen.idocr.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * http POST请求
 */
public class HttpPostTask implements Runnable {

    public String url;

    public String data;

    /**
     * Not sent to the server. It is handed back unchanged to onResponse, so a shared callback can
     * tell requests apart.
     */
    public String tag;

    public ResponseCallback callback;

    public HttpPostTask(String url, String tag, String data, ResponseCallback callback) {

        this.url = url;
        this.data = data;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void run() {
        DebugLog.log("mythrea:" + Thread.currentThread().getName(), DebugLog.LEVEL_INFO);
        post();
    }

    public void post() {
        String result = "";
        try {
            URL mchurl = new URL(url);
            HttpURLConnection http = (HttpURLConnection) mchurl.openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            // Connect and read each give up after 20 seconds (20 * 1000 ms).
            http.setConnectTimeout(20 * 1000);
            http.setReadTimeout(20 * 1000);
            // getOutputStream already opens the connection, so the connect call below has no
            // further effect.
            OutputStream outputStream = http.getOutputStream();
            // The body is encoded as UTF-8.
            outputStream.write(data.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
            http.connect();
            // response body
            InputStream inputStream;
            // A non-2xx status makes getInputStream throw, which lands in the generic catch.
            inputStream = http.getInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until read returns -1. A read may fill less than the buffer,
            // so only the first n bytes are copied.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                bout.write(buffer, 0, n);
            }
            byte[] responseData = bout.toByteArray();
            // Decodes with the platform default charset, UTF-8 on Android.
            result = new String(responseData);

            inputStream.close();
            bout.close();
        } catch (ConnectException e1) {
            // Refused connections, unknown hosts and every other exception get the same code, so
            // callers can't tell them apart by code.
            callback.onError("-20001");
            return;
        } catch (UnknownHostException e2) {
            callback.onError("-20001");
            return;
        } catch (Exception e1) {
            callback.onError("-20001");
            e1.printStackTrace();
            return;
        }
        // Reached only without an exception. result is the whole body, or empty if the server sent
        // none.
        if (callback != null) {
            callback.onResponse(tag, result);
        }
    }
}
