package com.telvotec.wallet.api;

/**
 * Result of the EID QR code request
 */
public final class QrCodeResult {
    // result code
    public String code;

    // result description
    public String desc;

    // QR code data
    public String qrCode;
}
