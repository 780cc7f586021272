/*
 * Checks that ErrorCode.getErrorDescription splits a code into a layer base and a detail, reads
 * the retry count from 63Cx card details, and falls back to text for unknown details and plain
 * decimal for codes outside the layer bases.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorCodeTest {

    @Test
    public void describesKnownPinRetryAndUnknownCodes() {
        assertEquals("操作成功", ErrorCode.getErrorDescription(ErrorCode.ERR_SUCCESS));
        assertEquals("卡片应用层  ： PIN校验失败", ErrorCode.getErrorDescription(ErrorCode.ERR_BASE_CARD + ErrorCode.ERR_PIN_FAILED));
        assertEquals("卡设备层  ： 选择文件无效", ErrorCode.getErrorDescription(ErrorCode.ERR_BASE_CARDDEVICE + ErrorCode.ERR_FILE_INVALID));
        // The low nibble of 63C2 is the retry count, 2.
        assertEquals("卡片应用层  ： 剩余错误次数为2", ErrorCode.getErrorDescription(0xe01063c2L));
        assertEquals("用户层错误结果码 ： 7", ErrorCode.getErrorDescription(0xe0150007L));
        // unknown details, also those that share the 63Cx bits
        assertEquals("eID层错误 ： 未知错误码", ErrorCode.getErrorDescription(0xe014002aL));
        // 6FC3 shares the low bits of 63C3 but not the 63C prefix, so it is not read as a retry
        // count.
        assertEquals("卡片应用层  ： 未知错误码", ErrorCode.getErrorDescription(0xe0106fc3L));
        // A code outside the layer bases is printed in decimal: 0x6982 = 27010.
        assertEquals("结果码 ： 27010", ErrorCode.getErrorDescription(0x6982L));
    }
}
