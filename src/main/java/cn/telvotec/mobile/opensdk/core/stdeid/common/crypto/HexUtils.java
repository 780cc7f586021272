/*
 * Converts between byte arrays and uppercase hexadecimal text, two characters per byte, with the
 * high nibble first.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.common.crypto;

import java.util.Locale;

public class HexUtils {

    public static String toHexString(byte[] data) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 255 makes a negative byte such as -1 print as ff, not ffffffff. A
            // single digit gets a leading zero.
            String hs = Integer.toHexString(data[i] & 255);
            if (hs.length() == 1) {
                hs = "0" + hs;
            }
            buffer.append(hs.toUpperCase(Locale.US));
        }
        return buffer.toString();
    }

    public static byte[] fromHexString(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return null;
        }
        String hexString2 = hexString.toUpperCase(Locale.US);
        // With odd-length input the last character is dropped, so "ABC" gives the single byte
        // 0xAB.
        int length = hexString2.length() / 2;
        char[] hexChars = hexString2.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) ((nibbleOf(hexChars[i * 2]) << 4) | nibbleOf(hexChars[(i * 2) + 1]));
        }
        return bytes;
    }

    private static byte nibbleOf(char c) {
        // A digit's position in the table is its nibble value. Uppercasing first lets lowercase
        // digits match.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
