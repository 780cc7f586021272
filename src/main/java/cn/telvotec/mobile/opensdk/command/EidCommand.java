/*
 * Builds and parses a binary eID command that travels as Base64. For building, the append methods
 * push bytes onto the shared bytes list in call order and return this so calls can chain, and
 * build turns the list into Base64. For parsing, parseEidCmd decodes a Base64 command and checks
 * the header. It then fills relationId and, depending on the command's own chat type byte, either
 * dataToSign or eidCmd. A failed check leaves its message in path and returns false. A successful
 * parse clears path to an empty string.
 */
package cn.telvotec.mobile.opensdk.command;

import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;

import java.util.ArrayList;

public class EidCommand {
    /**
     * Holds the message from the most recent failed parse, and is reset to an empty string when a
     * parse succeeds.
     */
    private String path = "";
    private String relationId = "";
    private String dataToSign = "";
    private String eidCmd = "";
    /**
     * Accumulates the encoded command across append calls; it is never cleared, so one instance
     * builds one command.
     */
    private ArrayList<Byte> bytes;

    public EidCommand() {
        this.bytes = new ArrayList();
    }

    private void setPath(String path) {
        this.path = path;
    }

    /**
     * Every call in this class passes an empty second argument, so path ends up as the message
     * itself; an empty first argument clears path.
     */
    private String buildPath(String path2, String path) {
        if (TextUtils.isEmpty(path2)) {
            this.path = "";
        } else if (TextUtils.isEmpty(path)) {
            this.path = path2;
        } else {
            this.path = path + "/" + path2;
        }
        return this.path;
    }

    /**
     * Accepts only 1, 3 and 4; SignCommand also accepts 2.
     */
    public static boolean isValidChatType(int chatType) {
        if (!(1 == chatType || 3 == chatType || 4 == chatType)) {
            return false;
        }
        return true;
    }

    /**
     * Requires exactly eleven characters, all numeric, beginning with "1".
     */
    public static boolean isPhoneNumber(String phone) {
        if (ByteConverter.isNotEmpty(phone) && phone.length() == 11 && ByteConverter.isNumeric(phone) && phone.startsWith("1")) {
            return true;
        }
        return false;
    }

    public static void main(String[] args) {
    }

    /**
     * Writes the first byte that ByteConverter.intToBytes(1) returns. Both parse methods reject a
     * command whose byte 0 does not read as 1.
     */
    public EidCommand appendVersion() {
        this.bytes.add(Byte.valueOf(ByteConverter.intToBytes(1)[0]));
        return this;
    }

    /**
     * Keeps only element 0 of ByteConverter.intToBytes, so each call adds exactly one byte
     * whatever the value.
     */
    public EidCommand appendByte(int value) {
        this.bytes.add(Byte.valueOf(ByteConverter.intToBytes(value)[0]));
        return this;
    }

    public EidCommand appendBytes(byte[] data) {
        ArrayList temp = ByteConverter.toByteList(data);
        this.bytes.addAll(temp);
        return this;
    }

    /**
     * Appends the raw string bytes with no length prefix, so a reader must know the length from
     * elsewhere. The assert runs only when assertions are enabled; otherwise a null array fails in
     * the loop with a NullPointerException.
     */
    public EidCommand appendData(String data) {
        byte[] temp = ByteConverter.stringToBytes(data);
        assert temp != null;
        ArrayList temp2 = new ArrayList();
        for (byte valueOf : temp) {
            temp2.add(Byte.valueOf(valueOf));
        }
        this.bytes.addAll(temp2);
        return this;
    }

    public EidCommand appendText(String text) {
        byte[] temp = ByteConverter.stringToBytes(text);
        assert temp != null;
        ArrayList temp2 = new ArrayList();
        for (byte valueOf : temp) {
            temp2.add(Byte.valueOf(valueOf));
        }
        this.bytes.addAll(temp2);
        return this;
    }

    /**
     * Field order is: chat type byte, title, desc, logoUrl, extParam. A text field is written as a
     * one-byte length followed by its bytes, or as a single 0 when it is empty. A null chatType
     * writes nothing, so every later field moves one byte earlier. Integer.parseInt throws
     * NumberFormatException for a non-decimal chatType.
     */
    public EidCommand appendFields(String chatType,
                                   String title,
                                   String desc,
                                   String logoUrl,
                                   String extParam) {

        if (chatType != null) {
            this.bytes.add(Byte.valueOf(ByteConverter.intToBytes(Integer.parseInt(chatType, 10))[0]));
        }
        byte[] temp;
        if (!TextUtils.isEmpty(title)) {
            temp = ByteConverter.stringToBytes(title);
            assert temp != null;
            // The cast keeps only the low eight bits of the length, so a 300-byte title gets a
            // prefix of 44.
            this.bytes.add(Byte.valueOf((byte) temp.length));
            ArrayList temp2 = new ArrayList();
            for (byte valueOf : temp) {
                temp2.add(Byte.valueOf(valueOf));
            }
            this.bytes.addAll(temp2);
        } else {
            this.bytes.add(Byte.valueOf((byte) 0));
        }

        if (!TextUtils.isEmpty(desc)) {
            temp = ByteConverter.stringToBytes(desc);
            assert temp != null;
            this.bytes.add(Byte.valueOf((byte) temp.length));
            for (byte valueOf : temp) {
                this.bytes.add(Byte.valueOf(valueOf));
            }
        } else {
            this.bytes.add(Byte.valueOf((byte) 0));
        }

        if (!TextUtils.isEmpty(logoUrl)) {
            temp = ByteConverter.stringToBytes(logoUrl);
            assert temp != null;
            this.bytes.add(Byte.valueOf((byte) temp.length));
            for (byte valueOf : temp) {
                this.bytes.add(Byte.valueOf(valueOf));
            }
        } else {
            this.bytes.add(Byte.valueOf((byte) 0));
        }
        // Unlike the text fields, extParam goes through valueToBytes and gets a three-part prefix:
        // the first byte of intToBytes(4), then the bytes of lengthToBytes(length), then the
        // value.
        if (!TextUtils.isEmpty(extParam)) {
            temp = ByteConverter.valueToBytes(extParam);
            assert temp != null;
            this.bytes.add(Byte.valueOf(ByteConverter.intToBytes(4)[0]));
            for (byte b : ByteConverter.lengthToBytes(temp.length)) {
                this.bytes.add(Byte.valueOf(b));
            }
            for (byte valueOf : temp) {
                this.bytes.add(Byte.valueOf(valueOf));
            }
        } else {
            this.bytes.add(Byte.valueOf((byte) 0));
        }
        return this;
    }

    /**
     * Uses the same encoding as extParam in appendFields: a single 0 for an empty string,
     * otherwise the intToBytes(4) byte, the lengthToBytes prefix and the value.
     */
    public EidCommand appendTlv(String str) {
        if (TextUtils.isEmpty(str)) {
            this.bytes.add(Byte.valueOf((byte) 0));
        } else {
            byte[] temp = ByteConverter.valueToBytes(str);
            assert temp != null;
            this.bytes.add(Byte.valueOf(ByteConverter.intToBytes(4)[0]));
            for (byte b : ByteConverter.lengthToBytes(temp.length)) {
                this.bytes.add(Byte.valueOf(b));
            }
            for (byte valueOf : temp) {
                this.bytes.add(Byte.valueOf(valueOf));
            }
        }
        return this;
    }

    /**
     * Reads the list without emptying it, so calling build again with no further appends gives the
     * same Base64 string.
     */
    public String build() {
        byte[] bytesS = ByteConverter.toByteArray(this.bytes);
        Logger2.log("add - strSUM = \"" + ByteConverter.bytesToHex(bytesS) + "\"");
        return ByteConverter.encodeBase64(bytesS);
    }

    /**
     * Each check stops at the first failure and returns false. Fields that were already assigned
     * keep their new values, and fields on the branch that was not taken keep whatever they held
     * before.
     */
    public boolean parseEidCmd(int chatType, String eidCmd) {
        byte[] bytes = null;
        Logger2.log("parseeIDCmd - chatType = " + chatType);
        Logger2.log("parseeIDCmd - eidCmd = " + eidCmd);
        // The caller's chatType is only compared with 255; all later branching uses byte 1 of the
        // decoded command.
        if (255 == chatType) {
            Logger2.log("parseeIDCmd - chatType无效");
            buildPath("chatType无效", "");
            return false;
        } else if (TextUtils.isEmpty(eidCmd)) {
            Logger2.log("parseeIDCmd - eIDCmd为空");
            buildPath("eIDCmd为空", "");
            return false;
        } else {
            bytes = ByteConverter.decodeBase64(eidCmd);
            if (bytes == null) {
                Logger2.log("parseeIDCmd - 对eIDCmd进行base64解码失败");
                buildPath("对eIDCmd进行base64解码失败", "");
                return false;
            } else {
                Logger2.log("parseeIDCmd - strCMD = " + ByteConverter.bytesToHex(bytes));
                int cmdLen = bytes.length;
                // 34 is the fixed header: one version byte, one chat type byte and the 32-byte
                // relation id.
                if (cmdLen < 34) {
                    Logger2.log("parseeIDCmd - cmdLen = " + cmdLen);
                    buildPath("eIDCmd的长度不够", "");
                    return false;
                }
                int ver = ByteConverter.toUnsignedInt(bytes[0]);
                Logger2.log("parseeIDCmd - ver = " + ver);
                if (1 != ver) {
                    buildPath("eIDCmd的版本不支持", "");
                    return false;
                }
                int chatTypeFromeIDCmd = ByteConverter.toUnsignedInt(bytes[1]);
                Logger2.log("parseeIDCmd - chatTypeFromeIDCmd = " + chatTypeFromeIDCmd);
                // An unsupported chat type skips this block and falls through to the failure at
                // the end.
                if (isValidChatType(chatTypeFromeIDCmd)) {
                    // Layout: version(1) | chat type(1) | relation id(32) | size of length(1) | length | value
                    byte[] relationIdField = new byte[32];
                    System.arraycopy(bytes, 2, relationIdField, 0, 32);
                    this.relationId = ByteConverter.bytesToString(relationIdField);
                    Logger2.log("parseeIDCmd - relationId = " + this.relationId);
                    // the payload follows the chat type that the command itself carries
                    if (chatTypeFromeIDCmd != 1) {
                        if (chatTypeFromeIDCmd == 3 || chatTypeFromeIDCmd == 4) {
                            // At least 36 bytes are needed, because index 34 holds the size of the
                            // length field and at least one length byte must follow at index 35.
                            if (cmdLen <= 35) {
                                buildPath("签名指令包长度值的字节数无效", "");
                                return false;
                            }
                            int lValue = ByteConverter.toUnsignedInt(bytes[34]);
                            // The length field must fit after index 35. For example, with cmdLen
                            // 40, lValue may be 1 to 5.
                            if (lValue <= 0 || lValue > cmdLen - 35) {
                                buildPath("签名指令包长度值的字节数无效", "");
                                return false;
                            }
                            byte[] lValueBytes = new byte[lValue];
                            System.arraycopy(bytes, 35, lValueBytes, 0, lValue);
                            int apduLen = ByteConverter.bytesToInt(lValueBytes);
                            Logger2.log("parseeIDCmd - apduLen = " + apduLen);
                            // The value must fit after the length field. With cmdLen 40 and lValue
                            // 1, apduLen may be 1 to 4, starting at index 36. Bytes past the value
                            // are ignored.
                            if (apduLen <= 0 || apduLen > cmdLen - 35 - lValue) {
                                buildPath("签名指令包长度值无效", "");
                                return false;
                            }
                            byte[] vValueBytes = new byte[apduLen];
                            System.arraycopy(bytes, 35 + lValue, vValueBytes, 0, apduLen);
                            // The extracted block is kept as a hex string, while dataToSign in the
                            // other branch is kept as text.
                            this.eidCmd = ByteConverter.bytesToHex(vValueBytes);
                            Logger2.log("parseeIDCmd - eIDCmd = " + this.eidCmd);
                        }
                    } else {
                        if (cmdLen <= 35) {
                            buildPath("待签原文长度值的字节数无效", "");
                            return false;
                        }
                        // Same size-of-length, then length, then value scheme as the chat type 3
                        // and 4 branch, with the same bounds.
                        int bLen = ByteConverter.toUnsignedInt(bytes[34]);
                        if (bLen <= 0 || bLen > cmdLen - 35) {
                            buildPath("待签原文长度值的字节数无效", "");
                            return false;
                        }
                        byte[] data = new byte[bLen];
                        System.arraycopy(bytes, 35, data, 0, bLen);
                        int D2SLen = ByteConverter.bytesToInt(data);
                        Logger2.log("parseeIDCmd - D2SLen = " + D2SLen);
                        if (D2SLen <= 0 || D2SLen > cmdLen - 35 - bLen) {
                            buildPath("待签原文长度值无效", "");
                            return false;
                        }
                        byte[] D2SField = new byte[D2SLen];
                        System.arraycopy(bytes, 35 + bLen, D2SField, 0, D2SLen);
                        this.dataToSign = ByteConverter.bytesToString(D2SField);
                        Logger2.log("parseeIDCmd - dataToSign = " + this.dataToSign);
                    }
                    // Reaching this point means every check passed, so the failure message is
                    // cleared.
                    setPath("");
                    return true;
                }
                buildPath("eIDCmd的通信类型不支持", "");
                return false;
            }
        }
    }

    public String getRelationId() {
        return this.relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getDataToSign() {
        return this.dataToSign;
    }

    public void setDataToSign(String dataToSign) {
        this.dataToSign = dataToSign;
    }

    public String getEidCmd() {
        return this.eidCmd;
    }

    public void setEidCmd(String eidCmd) {
        this.eidCmd = eidCmd;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Always returns false.
     */
    public boolean isSupported() {
        return false;
    }
}
