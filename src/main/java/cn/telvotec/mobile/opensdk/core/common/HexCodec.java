/*
 * Both methods make the same HexUtils.fromHexString call; decodeKey adds no key-specific length or
 * format check.
 */
package cn.telvotec.mobile.opensdk.core.common;

import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexUtils;

/**
 * Hex text to bytes, as HexUtils.fromHexString.
 */
public class HexCodec {

    public static byte[] decode(String hex) {
        return HexUtils.fromHexString(hex);
    }

    public static byte[] decodeKey(String hex) {
        return HexUtils.fromHexString(hex);
    }
}
