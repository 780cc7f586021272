/*
 * Round-trips command strings. build assembles one with SignCommand's builder, and the tests parse
 * it back with SignCommand and EidCommand, checking the fields or, on refusal, the text getPath
 * returns. Each parse call takes the chat type together with the encoded command.
 */
package cn.telvotec.mobile.opensdk.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * Mixed case, so the asserts also show that getRelationId keeps the id's case.
     */
    private static final String RELATION_ID = "0123456789ABCDEF0123456789abcdef";
    private static final String APDU = "00A4040008A000000003454944";

    /**
     * Appends the version, the type byte, the relation id and the TLV hex in that order. It
     * returns a string that refusesMalformedCommands decodes as Base64.
     */
    private static String build(int type, String tlvHex) {
        return new SignCommand().appendVersion().appendByte(type).appendText(RELATION_ID).appendTlv(tlvHex).build();
    }

    @Test
    public void buildsAndParsesBackEachChatType() {
        String text = "pay 12.00 to shop";
        // Type 1 carries the text as hex of its bytes, and both parsers return it through
        // getDataToSign.
        String dataCmd = build(1, ByteConverter.bytesToHex(ByteConverter.stringToBytes(text)));

        SignCommand sign = new SignCommand();
        assertTrue(sign.parseSignCmd(1, dataCmd));
        assertEquals(RELATION_ID, sign.getRelationId());
        assertEquals(text, sign.getDataToSign());
        EidCommand eid = new EidCommand();
        assertTrue(eid.parseEidCmd(1, dataCmd));
        assertEquals(RELATION_ID, eid.getRelationId());
        assertEquals(text, eid.getDataToSign());

        for (int chatType : new int[]{3, 4, 5}) {
            sign = new SignCommand();
            // Chat type 5 is paired with a type byte of 4, while 3 and 4 match their own byte. In
            // each case the APDU hex comes back unchanged.
            assertTrue(sign.parseSignCmd(chatType, build(chatType == 5 ? 4 : chatType, APDU)));
            assertEquals(APDU, sign.getSignCmd());
            assertEquals(RELATION_ID, sign.getRelationId());
        }
        for (int chatType : new int[]{3, 4}) {
            eid = new EidCommand();
            assertTrue(eid.parseEidCmd(chatType, build(chatType, APDU)));
            assertEquals(APDU, eid.getEidCmd());
        }
        // chat type byte 2 (SMS) is a sign command type but not an eID command type
        assertTrue(new SignCommand().parseSignCmd(2, build(2, APDU)));
        eid = new EidCommand();
        assertFalse(eid.parseEidCmd(3, build(2, APDU)));
        assertEquals("eIDCmd的通信类型不支持", eid.getPath());
    }

    @Test
    public void refusesMalformedCommands() {
        // Bad inputs are derived from one good command: byte 0 set to 2 gives an unsupported
        // version, and byte 38 raised by one makes a length value fail.
        byte[] good = ByteConverter.decodeBase64(build(3, APDU));
        byte[] badVersion = good.clone();
        badVersion[0] = 2;
        byte[] longLength = good.clone();
        longLength[38] = (byte) (longLength[38] + 1);
        // Each row holds the input, then the text SignCommand must give and then the text
        // EidCommand must give; the length-value row expects the same text from both.
        String[][] cases = {
                {"@@not base64@@", "对signCmd进行base64解码失败", "对eIDCmd进行base64解码失败"},
                {ByteConverter.encodeBase64(badVersion), "signCmd的版本不支持", "eIDCmd的版本不支持"},
                {ByteConverter.encodeBase64(new byte[33]), "signCmd的长度不够", "eIDCmd的长度不够"},
                {ByteConverter.encodeBase64(longLength), "签名指令包长度值无效", "签名指令包长度值无效"},
                {"", "signCmd为空", "eIDCmd为空"},
        };
        for (String[] c : cases) {
            SignCommand sign = new SignCommand();
            assertFalse(c[0], sign.parseSignCmd(3, c[0]));
            assertEquals(c[1], sign.getPath());
            EidCommand eid = new EidCommand();
            assertFalse(c[0], eid.parseEidCmd(3, c[0]));
            assertEquals(c[2], eid.getPath());
        }
    }
}
