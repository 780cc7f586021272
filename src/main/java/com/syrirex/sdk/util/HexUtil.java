/*
 * Converts between strings, bytes and uppercase hex text, and prefixes hex strings with a
 * byte-count length header. prependLength builds that header through lengthToHex, which formats
 * each byte with toHex. The two byte-to-hex converters differ in what they return for null or
 * empty input.
 */
package com.syrirex.sdk.util;

import cn.telvotec.mobile.opensdk.core.common.Logger2;

public final class HexUtil {
	/**
	 * Each char is cast to a byte, keeping only its low 8 bits, so characters above 0xFF lose
	 * their high bits.
	 */
	public static byte[] stringToBytes(String str) {
		int len = str.length();
		byte[] b = new byte[len];

		for (int i = 0; i < len; i++) {
			b[i] = (byte) str.charAt(i);
		}

		return b;
	}

	private static String TAG = "DemoEID_FCharUtils";

	/**
	 * Only the low byte of data is used; e.g. 5 gives "05" and 0x1AB gives "AB".
	 */
	public static String toHex(int data) {
		String strTmp = Integer.toHexString(data & 0xff);
		if (strTmp.length() < 2) {
			strTmp = "0" + strTmp;
		}
		strTmp = strTmp.toUpperCase();
		return strTmp;
	}

	// Lengths above 127 are written as two bytes, the first one with its high bit set.
	private static String lengthToHex(int length) {
		String lengthHex = "";
		if (length > 127) {
			// For 300, h is 1 and l is 44, giving "812C"; for 200, h is 0 and the result is
			// "80C8".
			char h = (char) (length >> 8);
			char l = (char) (length - (h << 8));
			lengthHex = toHex(128 + h);
			lengthHex += toHex(l);
			lengthHex = lengthHex.toUpperCase();
		} else {
			lengthHex = toHex(length);
		}
		lengthHex = lengthHex.toUpperCase();

		return lengthHex;
	}

	public static String prependLength(String hexStr) {
		if (hexStr == null || "".equals(hexStr))
			return "";

		// The length counts bytes, so it is half the hex character count; e.g. "A1B2C3" becomes
		// "03A1B2C3". An odd character count rounds down.
		String lengthStr = lengthToHex(hexStr.length() / 2);
		hexStr = lengthStr + hexStr;
		Logger2.logInfo(TAG, "hexStr2LV>>>rs:" + hexStr);
		return hexStr;
	}

	public static byte[] hexToBytes(String hexString) {
		int i;
		// Returns null for an odd-length string; a pair that is not valid hex makes
		// Integer.parseInt throw NumberFormatException.
		if (hexString.length() % 2 != 0)
			return null;
		byte[] ret = new byte[hexString.length() / 2];
		for (i = 0; i < hexString.length();) {
			String hexStr = hexString.substring(i, i + 2);
			ret[i / 2] = (byte) Integer.parseInt(hexStr, 16);
			i += 2;
		}
		return ret;
	}

	public static String bytesToHex(byte[] b) {
		String strRet = "";
		// A null array yields an empty string, not null.
		if (b == null)
			return strRet;

		strRet = "";
		StringBuffer strBuffer = new StringBuffer();
		for (byte bTemp : b) {
			// For a negative byte toHexString gives eight digits of sign extension, e.g. -1 gives
			// "ffffffff", so only the last two are kept; a single digit is zero-padded.
			String strTmp = Integer.toHexString(bTemp);
			int iLen = strTmp.length();
			if (iLen > 2) {
				strTmp = strTmp.substring(iLen - 2).toUpperCase();
			}
			else if (iLen == 1) {
				strTmp = "0" + strTmp.toUpperCase();
			}
			else {
				strTmp = strTmp.toUpperCase();
			}
			strBuffer.append(strTmp);
		}

		strRet = strBuffer.toString();
		return strRet;
	}

	public static String bytesToHexString(byte[] src) {
		StringBuilder strBuilder = new StringBuilder("");
		// Unlike bytesToHex, null or empty input returns null.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF reads the byte as 0..255, so no sign-extension digits appear.
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				strBuilder.append(0);
			}
			strBuilder.append(hv);
		}
		return strBuilder.toString().toUpperCase();
	}

}
