package cn.telvotec.mobile.opensdk.core.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexUtils;

/**
 * Byte, hex, Base64 and text conversions shared by the SDK. Hex is upper case; multi-byte values
 * are big-endian except {@link #intToBytes(int)} and {@link #shortToBytes(short)}, which put the
 * low byte first as the card's files store them.
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    public static byte[] hexToBytes(String hex) {
        return HexUtils.fromHexString(hex);
    }

    public static String bytesToHex(byte[] data) {
        return HexUtils.toHexString(data);
    }

    public static String toHexString(byte[] data) {
        return HexUtils.toHexString(data);
    }

    public static String toHexString(byte[] data, int len) {
        return HexUtils.toHexString(Arrays.copyOf(data, len));
    }

    public static String toHex(byte[] data) {
        return HexUtils.toHexString(data);
    }

    public static boolean isHexString(String str) {
        return isNotEmpty(str) && str.length() % 2 == 0 && str.matches("[0-9A-Fa-f]+");
    }

    /** Four bytes, low byte first: intToBytes(1)[0] == 1. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** The low {@code byteCount} bytes of the value, high byte first. */
    public static ArrayList<Byte> intToBytes(int value, int byteCount) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        for (int i = byteCount - 1; i >= 0; i--) {
            list.add((byte) (value >> (8 * i)));
        }
        return list;
    }

    public static ArrayList<Byte> intToList(int value, int byteCount) {
        return intToBytes(value, byteCount);
    }

    public static ArrayList<Byte> toByteList(int value, int byteCount) {
        return intToBytes(value, byteCount);
    }

    /** Two bytes, low byte first. */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /** Four bytes, high byte first. */
    public static byte[] lengthToBytes(int length) {
        return new byte[]{(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length};
    }

    /** Big-endian unsigned value of up to four bytes: 90 00 gives 0x9000. */
    public static int toInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int bytesToInt(byte[] data) {
        return toInt(data);
    }

    public static int toStatusWord(byte[] sw) {
        return toInt(sw);
    }

    public static int parseInt(byte[] data) {
        if (data == null || data.length == 0 || data.length > 4) {
            throw new IllegalArgumentException("need 1 to 4 bytes");
        }
        return toInt(data);
    }

    public static int toUnsignedShort(byte[] data) {
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /** A copy as a list; null gives an empty list. */
    public static ArrayList<Byte> bytesToList(byte[] data) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        if (data != null) {
            for (byte b : data) {
                list.add(b);
            }
        }
        return list;
    }

    public static ArrayList<Byte> toList(byte[] data) {
        return bytesToList(data);
    }

    public static ArrayList<Byte> toByteList(byte[] data) {
        return bytesToList(data);
    }

    /** The first {@code n} bytes in reverse order. */
    public static ArrayList<Byte> toReversedList(byte[] data, int n) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        for (int i = n - 1; i >= 0; i--) {
            list.add(data[i]);
        }
        return list;
    }

    public static byte[] listToBytes(ArrayList<Byte> list) {
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = list.get(i);
        }
        return data;
    }

    public static byte[] toArray(ArrayList<Byte> list) {
        return listToBytes(list);
    }

    public static byte[] toByteArray(ArrayList<Byte> list) {
        return listToBytes(list);
    }

    public static boolean compareBytes(byte[] a, byte[] b, int n) {
        if (a == null || b == null || a.length < n || b.length < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] stringToBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** The bytes of a hex-written value; null when it is not hex. */
    public static byte[] valueToBytes(String hex) {
        return isHexString(hex) ? HexUtils.fromHexString(hex) : null;
    }

    public static byte[] getBytes(String text) {
        return stringToBytes(text);
    }

    /** A hex-written value such as a certificate serial number. */
    public static byte[] toBytes(String hex) {
        return valueToBytes(hex);
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String newString(byte[] data) {
        return bytesToString(data);
    }

    /** Trimmed, with each run of white space made one space; null gives "". */
    public static String normalize(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /** Null when the text is not Base64. */
    public static byte[] decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] base64Decode(String text) {
        return decodeBase64(text);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean isNumeric(String text) {
        return isNotEmpty(text) && text.matches("[0-9]+");
    }

    public static boolean isValid(String text) {
        return isNotEmpty(text);
    }

    public static boolean isValidString(String text) {
        return isValid(text);
    }

    /** PIN digits only, as they are hex-decoded after padding. */
    public static boolean isValidPin(String pin) {
        return isNumeric(pin);
    }

    public static String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }
}
