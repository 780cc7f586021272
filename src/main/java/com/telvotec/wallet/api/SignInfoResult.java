package com.telvotec.wallet.api;

/**
 * Result of the signature request
 */
public final class SignInfoResult {

    // result code
    public String code;

    // result description
    public String desc;

    // signed data as a hex string
    public String signature;
}
