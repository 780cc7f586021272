package com.telvotec.wallet.api;

/**
 * Input parameter of the sign ID apply request
 */
public final class EidApplyRequest {
    // request data
    public String data;
}
