package com.veltefen.idocr.net;

/**
 * Result of an HTTP request: the reply body for the request's tag, or an error code ("-20001").
 */
public interface ResponseCallback {
    void onResponse(String tag, String body);

    void onError(String code);
}
