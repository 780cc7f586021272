package com.telvotec.wallet.api;

/**
 * Signature request Class
 */
public final class SignInfoRequest {

    // application id
    public String appId;

    // the application parameters as a JSON string
    public String jsonParams;
}
