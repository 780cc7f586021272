/*
 * Holds the card's root file as plain public fields that the card commands fill in, and clear()
 * resets the whole record so one instance can be reused for another read.
 */
package cn.telvotec.mobile.opensdk.defines;

import java.util.Arrays;

/** The card's root file (EF 4000) as read by the card commands. */
public class CardInfo {
    public int coreInfo;
    public int firmwareInfo;
    public int hardwareInfo;
    public byte[] chipCode = new byte[2];
    public byte[] serialNumber = new byte[8];
    public short cardVersion;
    public int maxSendSize;
    public int maxReceiveSize;
    public int maxBufferSize;
    public short appVersion;
    public int freeSpace;
    public short cosVersion;
    public short cardType;
    public byte[] issuerId = new byte[4];
    public short chipType;
    public short cosType;
    public short keyCount;
    public short appState;
    /** 0x0101 or 0x0103, see FileSystem. */
    public short fileSystem;
    /** A UserAsymmetricAlgType value. */
    public short userAsymAlg;
    /** HashItemsType bits. */
    public int hashItems;
    /** The SM2 user identity. */
    public byte[] userId = new byte[0];

    /**
     * Sets every number back to zero. chipCode, serialNumber and issuerId are zeroed in place and
     * keep their lengths of 2, 8 and 4, so any other reference to those arrays sees the zeros too.
     * userId is instead replaced by a new empty array, so an earlier reference keeps the old
     * identity bytes.
     */
    public void clear() {
        coreInfo = firmwareInfo = hardwareInfo = 0;
        Arrays.fill(chipCode, (byte) 0);
        Arrays.fill(serialNumber, (byte) 0);
        Arrays.fill(issuerId, (byte) 0);
        cardVersion = appVersion = cosVersion = cardType = chipType = cosType = keyCount = appState = 0;
        maxSendSize = maxReceiveSize = maxBufferSize = freeSpace = 0;
        fileSystem = userAsymAlg = 0;
        hashItems = 0;
        userId = new byte[0];
    }
}
