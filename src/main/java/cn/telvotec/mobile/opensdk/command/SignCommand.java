/*
 * Builds and parses a binary sign command that travels as Base64, using the same layout as the eID
 * command. The chained append methods grow the shared bytes list, and build Base64-encodes it.
 * parseSignCmd checks the version and the command's chat type byte, then reads the 32-byte
 * relation id. It then extracts either dataToSign or signCmd, choosing by the chatType argument
 * the caller passes. On failure a message is left in path and the method returns false; on success
 * path is cleared.
 */
package cn.telvotec.mobile.opensdk.command;

import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;

import java.util.ArrayList;

public class SignCommand {

    /**
     * Holds the message from the most recent failed parse, and is reset to an empty string when a
     * parse succeeds.
     */
    private String path = "";

    private String relationId = "";
    private String dataToSign = "";
    private String signCmd = "";

    /**
     * Accumulates bytes from every append call, in order, until build reads them.
     */
    private ArrayList<Byte> bytes;

    public SignCommand() {
        bytes = new ArrayList<Byte>();
    }

    private void setPath(String string) {
        path = string;
    }

    /**
     * Every call here passes an empty second argument, so path becomes the message itself.
     */
    private String buildPath(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            path = "";
        } else if (TextUtils.isEmpty(str2)) {
            path = str;
        } else {
            path = str2 + "/" + str;
        }

        return path;
    }

    /**
     * Accepts 1 through 4.
     */
    public static boolean isValidChatType(int chatType) {
        if (1 == chatType || 2 == chatType || 3 == chatType || 4 == chatType) {
            return true;
        }

        return false;
    }

    public static boolean isPhoneNumber(String mediaId) {
        if (ByteConverter.isNotEmpty(mediaId) && mediaId.length() == 11 && ByteConverter.isNumeric(mediaId) && mediaId.startsWith("1")) {
            return true;
        }

        return false;
    }

    /**
     * Decodes the embedded Base64 constant and logs it as hex; it does not parse the result or
     * change any field.
     */
    public static void logParsedSignCmd(String[] args) {
        String strSignCMD = "AQRDQzU1M0U1MTc1NTc0MTgxOEIxRDI0NTc1NjhFRTJGRQIBiAGGFhYAFxcABcca0t7P6CxVzjBn9o75sgvFtgOrq9RgKa/5Ue7Iyc5/inbugo/9SUkdP7RkNcUpQYI70BOEK3GBicL4xEt82xPnzHJGBlvnGkTmDGgfoBRhrJbb/pSVtQs3Kv0UlVp0A26umw6Bw3rvrDKbDyjq5rsO84DJsxcBLAqv5jWA4/gNj1M6uU3WfVKz006YJdXp/I7xiknoGlw24NiGgk7VeE32Va3HGJwkbJ3VF5ssm8TnFxbY+Dk/3D+YbMqfpCeWh5kX0Q8hiaM30rCbx80xIuU4M3qWmqSRtGVS0YMTncRmgeRW3rGuo726yNoe50zQTNd6nxHtH2Sp6+9JMcXgInSLnvjnyvTZ8YRCT9a0ETUJgGzCLu8/P4XgX5I8+sKXeBrQWI1RN3PUTKfm5Rg3D4FzTtzmQr1jCdYAf2bYO11F3HCHuHWbdklUAzMQYHstOZ28/6p8nolOUtBe94BLE8fDjvYqqtYMbeH7dZR2Sm9+40AN0NJAd1IicGKtbwWT";
        byte[] bytes = ByteConverter.decodeBase64(strSignCMD);

        String strCMD = ByteConverter.bytesToHex(bytes);
        Logger2.log("parseSignCmd - strCMD = " + strCMD);
    }

    public SignCommand appendVersion() {
        bytes.add(ByteConverter.intToBytes(1)[0]);

        return this;
    }

    /**
     * Only element 0 of intToBytes is kept, so exactly one byte is appended.
     */
    public SignCommand appendByte(int value) {
        bytes.add(ByteConverter.intToBytes(value)[0]);

        return this;
    }

    public SignCommand appendBytes(byte[] value) {
        ArrayList<Byte> temp = ByteConverter.toByteList(value);
        bytes.addAll(temp);

        return this;
    }

    /**
     * Appends the string bytes with no length prefix; appendText below behaves the same way.
     */
    public SignCommand appendData(String value) {
        byte[] temp = ByteConverter.stringToBytes(value);
        assert temp != null;
        ArrayList<Byte> temp2 = new ArrayList<>();
        for (byte b : temp) {
            temp2.add(b);
        }
        bytes.addAll(temp2);

        return this;
    }

    public SignCommand appendText(String value) {
        byte[] temp = ByteConverter.stringToBytes(value);
        assert temp != null;
        ArrayList<Byte> temp2 = new ArrayList<>();
        for (byte b : temp) {
            temp2.add(b);
        }
        bytes.addAll(temp2);

        return this;
    }

    /**
     * Field order is: chat type byte (omitted when null), then title, desc and logoUrl, each as a
     * one-byte length plus bytes or a single 0, then extParam in the prefixed form that appendTlv
     * also uses. A non-numeric chatType throws NumberFormatException before anything is appended.
     */
    public SignCommand appendFields(String chatType, String title, String desc, String logoUrl, String extParam) {
        if (chatType != null) {
            int value = Integer.parseInt(chatType, 10);
            bytes.add(ByteConverter.intToBytes(value)[0]);
        }

        if (!TextUtils.isEmpty(title)) {
            byte[] temp = ByteConverter.stringToBytes(title);
            assert temp != null;
            // The cast keeps only the low eight bits of the length.
            bytes.add(((byte) temp.length));
            ArrayList<Byte> temp2 = new ArrayList<>();
            for (byte b : temp) {
                temp2.add(b);
            }
            bytes.addAll(temp2);
        } else {
            bytes.add(((byte) 0));
        }

        if (!TextUtils.isEmpty(desc)) {
            byte[] temp = ByteConverter.stringToBytes(desc);
            assert temp != null;
             bytes.add(((byte) temp.length));
             for (byte b : temp) {
             bytes.add(b);
             }
        } else {
            bytes.add(((byte) 0));
        }

        if (!TextUtils.isEmpty(logoUrl)) {
            byte[] temp = ByteConverter.stringToBytes(logoUrl);
            assert temp != null;
            bytes.add(((byte) temp.length));

             for (byte b : temp) {
             bytes.add(b);
             }
        } else {
            bytes.add(((byte) 0));
        }

        if (!TextUtils.isEmpty(extParam)) {
            byte[] temp = ByteConverter.valueToBytes(extParam);
            assert temp != null;
            bytes.add(ByteConverter.intToBytes(4)[0]);
            byte[] lenBytes = ByteConverter.lengthToBytes(temp.length);
            for (byte b : lenBytes) {
                bytes.add(b);
            }
            for (byte b : temp) {
                bytes.add(b);
            }
        } else {
            bytes.add(((byte) 0));
        }

        return this;
    }

    /**
     * An empty string becomes a single 0 byte. Otherwise the value is written as the first byte of
     * intToBytes(4), then the lengthToBytes prefix, then the valueToBytes payload.
     */
    public SignCommand appendTlv(String str) {
        if (!TextUtils.isEmpty(str)) {
            byte[] temp = ByteConverter.valueToBytes(str);
            assert temp != null;
            bytes.add(ByteConverter.intToBytes(4)[0]);
            byte[] lenBytes = ByteConverter.lengthToBytes(temp.length);
            for (byte b : lenBytes) {
                bytes.add(b);
            }
            for (byte b : temp) {
                bytes.add(b);
            }
        } else {
            bytes.add(((byte) 0));
        }

        return this;
    }

    /**
     * Leaves the list intact, so later appends extend the same command.
     */
    public String build() {
        byte[] bytesS = ByteConverter.toByteArray(bytes);
        String strSUM = ByteConverter.bytesToHex(bytesS);
        Logger2.log("build - strSUM = \"" + strSUM + "\"");

        return ByteConverter.encodeBase64(bytesS);
    }

    /**
     * Returns true only when every check passes. relationId, signCmd and dataToSign are assigned
     * as they are read, so a later failure does not roll them back.
     */
    public boolean parseSignCmd(int chatType, String signCmd) {
        byte[] bytes = null;

        Logger2.log("parseSignCmd - chatType = " + chatType);
        Logger2.log("parseSignCmd - signCmd = " + signCmd);

        if (255 == chatType) {
            Logger2.log("parseSignCmd - chatType无效");
            buildPath("chatType无效", "");
            return false;
        }

        if (TextUtils.isEmpty(signCmd)) {
            Logger2.log("parseSignCmd - signCmd为空");
            buildPath("signCmd为空", "");
            return false;
        }

        bytes = ByteConverter.decodeBase64(signCmd);
        if (bytes == null) {
            Logger2.log("parsesignCmd - 对signCmd进行base64解码失败");
            buildPath("对signCmd进行base64解码失败", "");
            return false;
        }

        String strCMD = ByteConverter.bytesToHex(bytes);
        Logger2.log("parseSignCmd - strCMD = " + strCMD);

        int cmdLen = bytes.length;
        // 34 bytes cover the version byte, the chat type byte and the 32-byte relation id.
        if (cmdLen < 34) {
            Logger2.log("parseSignCmd - cmdLen = " + cmdLen);
            buildPath("signCmd的长度不够", "");
            return false;
        }

        int ver = ByteConverter.toUnsignedInt(bytes[0]);
        Logger2.log("parseSignCmd - ver = " + ver);
        if (ver != 1) {
            buildPath("signCmd的版本不支持", "");
            return false;
        }

        int chatTypeFromSignCmd = ByteConverter.toUnsignedInt(bytes[1]);
        Logger2.log("parseSignCmd - chatTypeFromSignCmd = " + chatTypeFromSignCmd);
        // Byte 1 is checked here, but the branch below is chosen by the chatType parameter
        // instead.
        if (!isValidChatType(chatTypeFromSignCmd)) {
            buildPath("signCmd的通信类型不支持", "");
            return false;
        }

        // Layout: version(1) | chat type(1) | relation id(32) | size of length(1) | length | value
        byte[] relationIdField = new byte[32];
        System.arraycopy(bytes, 2, relationIdField, 0, 32);
        relationId = ByteConverter.bytesToString(relationIdField);
        Logger2.log("parseSignCmd - relationId = " + relationId);

        // If the chatType parameter is 2, or anything other than 1, 3, 4 or 5 (except 255,
        // rejected earlier), neither branch runs and the method returns true with only relationId
        // set.
        if (chatType != 1) {
            if (chatType == 3 || chatType == 4 || chatType == 5) {
                // Index 34 gives the size of the length field, and at least one length byte must
                // follow, so cmdLen must be at least 36.
                if (cmdLen <= 35) {
                    buildPath("签名指令包长度值的字节数无效", "");
                    return false;
                }
                int lValue = ByteConverter.toUnsignedInt(bytes[34]);
                if (lValue <= 0 || lValue > cmdLen - 35) {
                    buildPath("签名指令包长度值的字节数无效", "");
                    return false;
                }

                byte[] lValueBytes = new byte[lValue];
                System.arraycopy(bytes, 35, lValueBytes, 0, lValue);
                int apduLen = ByteConverter.bytesToInt(lValueBytes);
                Logger2.log("parseSignCmd - apduLen = " + apduLen);

                // With cmdLen 40 and lValue 2, the length field occupies indexes 35 and 36, and
                // apduLen may be 1 to 3, read from index 37.
                if (apduLen <= 0 || apduLen > cmdLen - 35 - lValue) {
                    buildPath("签名指令包长度值无效", "");
                    return false;
                }

                byte[] vValueBytes = new byte[apduLen];
                System.arraycopy(bytes, 35 + lValue, vValueBytes, 0, apduLen);
                this.signCmd = ByteConverter.bytesToHex(vValueBytes);

                Logger2.log("parseSignCmd - signCmd = " + this.signCmd);
            }
        } else {
            if (cmdLen <= 35) {
                buildPath("待签原文长度值的字节数无效", "");
                return false;
            }
            // bLen is the number of bytes in the length field and must fit after index 35.
            int bLen = ByteConverter.toUnsignedInt(bytes[34]);
            if (bLen <= 0 || bLen > cmdLen - 35) {
                buildPath("待签原文长度值的字节数无效", "");
                return false;
            }

            byte[] data = new byte[bLen];
            System.arraycopy(bytes, 35, data, 0, bLen);
            int D2SLen = ByteConverter.bytesToInt(data);
            Logger2.log("parseSignCmd - D2SLen = " + D2SLen);

            // D2SLen bytes are read from index 35 + bLen; any bytes after them are ignored.
            if (D2SLen <= 0 || D2SLen > cmdLen - 35 - bLen) {
                buildPath("待签原文长度值无效", "");
                return false;
            }

            byte[] D2SField = new byte[D2SLen];
            System.arraycopy(bytes, 35 + bLen, D2SField, 0, D2SLen);
            dataToSign = ByteConverter.bytesToString(D2SField);

            Logger2.log("parseSignCmd - dataToSign = " + dataToSign);
        }

        // Clears the failure message so getPath returns an empty string after a successful parse.
        setPath("");
        return true;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(String dataToSign) {
        this.dataToSign = dataToSign;
    }

    public String getSignCmd() {
        return signCmd;
    }

    public void setSignCmd(String signCmd) {
        this.signCmd = signCmd;
    }

    public String getPath() {
        return path;
    }
}
