/*
 * Shifts a byte array left by a fixed five bits across byte boundaries, returning a new array and
 * logging the input, both masks and the result through Logger2.
 */
package com.syrirex.sdk.util;

import cn.telvotec.mobile.opensdk.core.common.Logger2;

public final class ByteUtil {
    // Shifts the whole array left by shiftValue bits; the last byte is filled with zero bits.
    public static byte[] shiftBytes(byte[] arr) {
        int byteLen = 0;
        int i = 0;
        int shiftValue = 5;

        // Logging runs before the null check, so a null input is still logged, as "b:null", before
        // null is returned.
        Logger2.logError("Byteutil", "b:" + HexUtil.bytesToHexString(arr) + ">>>shiftValue:" + 5);
        if (arr == null)
            return null;

        // Working on a copy leaves the caller's array unchanged.
        byteLen = arr.length;
        byte[] tempBytes = new byte[byteLen];
        for (int j = 0; j < byteLen; j++) {
            tempBytes[j] = arr[j];
        }
        char maskL = (char) 0x00ff;

        Logger2.logError("Byteutil", "maskH:" + HexUtil.bytesToHexString(new byte[] {(byte) 0xe0}));
        Logger2.logError("Byteutil", "maskL:" + HexUtil.bytesToHexString(new byte[] {(byte) 0x1f}));
        char tmpL = 0;
        char tmpH = 0;
        // Each byte keeps its own low three bits, moved to the top, and takes the top five bits of
        // the next byte; e.g. {0x12, 0x34} becomes {0x46, 0x80}, since 0x1234 shifted left by 5 is
        // 0x4680 in 16 bits.
        for (i = 0; i < (byteLen - 1); i++) {
            tmpL = (char) (0x00ff & (tempBytes[i] << shiftValue & 0x1fe0));
            tempBytes[i] = (byte) tmpL;

            // tempBytes[i + 1] still holds the original byte here because only index i has been
            // rewritten so far; masking with 0x1f drops the sign-extension bits of the signed
            // right shift.
            tmpH = (char) (0x00ff & (tempBytes[i + 1] >> (8 - shiftValue) & (maskL >> (8 - shiftValue))));
            tempBytes[i] = (byte) (tmpL | tmpH);
        }
        // After the loop i is byteLen - 1, the last byte, which has no neighbour to borrow from;
        // an empty array makes this index 0 and throws ArrayIndexOutOfBoundsException.
        tmpL = (char) (0x00ff & (tempBytes[i] << shiftValue & 0x1fe0));
        tempBytes[i] = (byte) tmpL;
        Logger2.logError("Byteutil", "shift end tempBytes:" + HexUtil.bytesToHexString(tempBytes));

        return tempBytes;
    }
}
