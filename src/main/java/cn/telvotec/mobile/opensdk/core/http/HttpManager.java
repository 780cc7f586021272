/*
 * Sends one HTTP request per call and folds the outcome into a TeID_RespParams. get and post both
 * go through request, which opens a connection with the shared timeouts, writes a JSON body for
 * post, reads the reply and always disconnects. One instance is shared, so the timeout setters
 * affect every later call from any caller.
 */
package cn.telvotec.mobile.opensdk.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;

/**
 * Plain HTTP GET and JSON POST over HttpURLConnection. A 2xx reply gives isOK with its body;
 * any other reply gives its body (or the status line), and a failed connection its error text.
 */
public class HttpManager {
    private static final HttpManager instance = new HttpManager();

    private int connectTimeout = 10000;
    private int readTimeout = 10000;

    public static HttpManager getInstance() {
        return instance;
    }

    public HttpManager setConnectTimeout(int ms) {
        connectTimeout = ms;
        return this;
    }

    public HttpManager setReadTimeout(int ms) {
        readTimeout = ms;
        return this;
    }

    public TeID_RespParams get(String url) {
        return request(url, "GET", null);
    }

    public TeID_RespParams post(String url, String jsonBody) {
        return request(url, "POST", jsonBody);
    }

    private TeID_RespParams request(String url, String method, String body) {
        TeID_RespParams result = new TeID_RespParams();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method);
            // A null body writes nothing, so post with a null body goes out as a POST without a
            // body.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String reply = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
            // A failed reply with an empty body falls back to the status line; for example, code
            // 404 with message Not Found gives more = "404 Not Found".
            result.build(ok, ok || !reply.isEmpty() ? reply : code + " " + conn.getResponseMessage());
        } catch (IOException e) {
            result.build(false, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private static String readAll(InputStream in) throws IOException {
        // getErrorStream can be null when the server sent no body, and that reads as the empty
        // string.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            // Decoding only after all the chunks are joined keeps intact the multi-byte UTF-8
            // characters that straddle a 4096-byte boundary.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
