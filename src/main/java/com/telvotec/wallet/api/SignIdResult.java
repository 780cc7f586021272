package com.telvotec.wallet.api;

/**
 * Result of the sign ID apply request
 */
public final class SignIdResult {
    // result code
    public String code;

    // result description
    public String desc;

    // sign ID data, null if it could not be parsed
    public SignIdInfo signIdInfo;
}
