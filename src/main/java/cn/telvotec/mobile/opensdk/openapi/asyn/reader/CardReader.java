package cn.telvotec.mobile.opensdk.openapi.asyn.reader;

import cn.telvotec.mobile.opensdk.defines.ByteHolder;

/**
 * The card reader an app hands to the SDK (NFC or USB). Every method returns 0 on success or the
 * reader's own error code.
 */
public interface CardReader {

    /** 0 while the device is open, anything else while it is closed. */
    long getDeviceState();

    long openDevice();

    long closeDevice();

    /** The card's answer to selecting the eID application when the device was opened, or null. */
    byte[] getSelectResponse();

    /**
     * Sends one command APDU. The response data (empty when none) goes to {@code response.value}
     * and the two status bytes to {@code statusWord.value}; 0 means the exchange itself worked,
     * whatever the status word says.
     */
    long sendApdu(byte[] apdu, ByteHolder response, ByteHolder statusWord);

    long reset();

    long lock();

    long unlock();
}
