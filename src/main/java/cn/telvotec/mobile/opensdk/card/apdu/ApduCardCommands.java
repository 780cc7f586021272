/*
 * Drives an eID smart card through a CardReader by building command APDUs and mapping their status
 * words to long result codes, implementing the AbstractCardCommand operations: file select, read
 * and write, PIN verify and change, key generation, hashing, asymmetric encrypt, decrypt and sign,
 * key and certificate writes, and symmetric ciphering. Each command method first checks
 * cardReader, then builds an Apdu on the inherited channelId and sends it with
 * cardReader.sendApdu. A transport error is returned unchanged, and a status word other than 9000
 * comes back as status | 0xe0100000. The inherited keyIndex sets the width of most one-byte Lc
 * fields and fileChunkSize caps each binary read or write. File commands select by id before they
 * read or write. The second-version PIN paths fetch a card challenge with readCardData before
 * sending. Multi-block operations send single, first, middle and last blocks strictly in order.
 */
package cn.telvotec.mobile.opensdk.card.apdu;

import cn.telvotec.mobile.opensdk.card.command.AbstractCardCommand;
import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.stdeid.common.DataPadding;
import cn.telvotec.mobile.opensdk.core.stdeid.common.XorUtil;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.DesCipher;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.DesMac;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha1Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm3Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm4Cipher;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ChannelState;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SessionState;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntHolder;
import cn.telvotec.mobile.opensdk.defines.LengthRange;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public class ApduCardCommands extends AbstractCardCommand {
    /**
     * Numeric field codes grouped by command. For example, the packet flags 0, 32, 64 and 96 are
     * the 0x00, 0x20, 0x40 and 0x60 bits that writeKeyFile ORs into P1, and CIPHER_DECRYPT 128 is
     * the 0x80 direction bit that symmetricDecrypt sets in P2.
     */
    public static class ApduConstants {
        public static final int CLA_PLAIN = 0;
        public static final int CLA_PROPRIETARY = 128;
        public static final int PACKET_SINGLE = 0;
        public static final int PACKET_FIRST = 32;
        public static final int PACKET_MIDDLE = 64;
        public static final int PACKET_LAST = 96;
        public static final int CERT_KEY_RSA1024 = 0;
        public static final int CERT_KEY_RSA2048 = 1;
        public static final int CERT_KEY_RSA4096 = 3;
        public static final int KEY_FILE_RSA1024 = 0;
        public static final int KEY_FILE_RSA2048 = 1;
        public static final int GEN_KEY_RSA1024 = 0;
        public static final int GEN_KEY_RSA2048 = 1;
        public static final int GEN_KEY_RSA4096 = 2;
        public static final int SIGN_KEY_RSA = 0;
        public static final int SIGN_KEY_ECC = 1;
        public static final int DECRYPT_KEY_RSA1024 = 0;
        public static final int DECRYPT_KEY_RSA2048 = 1;
        public static final int DECRYPT_KEY_RSA4096 = 2;
        public static final int ASYM_P1_ECC = 0;
        public static final int ASYM_P1_RSA = 64;
        public static final int KEY_STATE_UNLOCKED = 0;
        public static final int KEY_STATE_LOCKED = 32;
        public static final int KEY_USAGE_DEFAULT = 0;
        public static final int EXPORT_KEY_RSA1024 = 0;
        public static final int EXPORT_KEY_RSA2048 = 1;
        public static final int EXPORT_KEY_ECC = 2;
        public static final int EXPORT_HASH_SM3 = 0;
        public static final int EXPORT_HASH_SHA1 = 1;
        public static final int SYM_ALG_NONE = 0;
        public static final int SYM_ALG_SM4 = 2;
        public static final int SYM_ALG_DES = 4;
        public static final int SYM_ALG_AES128 = 5;
        public static final int SYM_ALG_AES192 = 6;
        public static final int SYM_ALG_DEFAULT = 255;
        public static final int SYM_P2_WRAPPED = 128;
        public static final int SYM_P2_PLAIN = 0;
        public static final int SYM_P2_RSA1024 = 0;
        public static final int SYM_P2_RSA4096 = 96;
        public static final int SYM_P2_ECC = 32;
        public static final int SYM_P2_LITTLE_ENDIAN = 0;
        public static final int SYM_P2_BIG_ENDIAN = 16;
        public static final int KEY_ALG_SM4 = 2;
        public static final int KEY_ALG_DES = 4;
        public static final int KEY_ALG_AES128 = 5;
        public static final int KEY_ALG_AES192 = 6;
        public static final int KEY_ALG_DEFAULT = 255;
        public static final int KEY_P2_WRAPPED = 128;
        public static final int KEY_P2_PLAIN = 0;
        public static final int KEY_P2_RSA1024 = 0;
        public static final int KEY_P2_RSA4096 = 96;
        public static final int KEY_P2_ECC = 32;
        public static final int EXPORT_P1_ECC = 128;
        public static final int EXPORT_P1_RSA = 0;
        public static final int EXPORT_TYPE_ONLY_LENGTH = 0;
        public static final int EXPORT_TYPE_TYPE_LENGTH = 32;
        public static final int EXPORT_TYPE_RANDOM_HASH = 64;
        public static final int EXPORT_PRIVATE_RSA1024 = 0;
        public static final int EXPORT_PRIVATE_RSA2048 = 1;
        public static final int EXPORT_PRIVATE_ECC = 2;
        public static final int SIGN_HASH_SM3 = 0;
        public static final int SIGN_HASH_SHA1 = 1;
        public static final int SIGN_P1_INIT = 0;
        public static final int SIGN_P1_UPDATE = 128;
        public static final int SIGN_BLOCK_FIRST = 0;
        public static final int SIGN_BLOCK_MIDDLE = 64;
        public static final int SIGN_BLOCK_LAST = 128;
        public static final int HASH_BLOCK_FIRST = 0;
        public static final int HASH_BLOCK_SINGLE = 1;
        public static final int HASH_BLOCK_MIDDLE = 2;
        public static final int HASH_BLOCK_LAST = 3;
        public static final int HASH_ALG_SHA1 = 1;
        public static final int HASH_ALG_SHA256 = 2;
        public static final int HASH_ALG_SM3 = 3;
        public static final int CIPHER_BLOCK_SINGLE = 0;
        public static final int CIPHER_BLOCK_FIRST = 1;
        public static final int CIPHER_BLOCK_MIDDLE = 2;
        public static final int CIPHER_BLOCK_LAST = 3;
        public static final int CIPHER_ENCRYPT = 0;
        public static final int CIPHER_DECRYPT = 128;
        public static final int KEY_PACKET_SINGLE = 0;
        public static final int KEY_PACKET_FIRST = 32;
        public static final int KEY_PACKET_MIDDLE = 64;
        public static final int CIPHER_MODE_ECB = 0;
        public static final int CIPHER_MODE_CBC = 1;
        public static final int KEY_FILE_P1_PLAIN = 0;
        public static final int KEY_FILE_P1_LOCKED = 128;
        public static final int WRITE_KEY_P2_DEFAULT = 0;
        public static final int WRITE_KEY_P2_NEXT = 1;
        public static final int HASH_P1_DATA = 0;
        public static final int HASH_P1_FILE = 64;
        public static final int HASH_P1_FILE_DATA = 128;
        public static final int VERIFY_P1_PLAIN = 0;
        public static final int VERIFY_P1_ENCRYPTED = 1;
    }

    /**
     * Fixes the limits inherited from AbstractCardCommand: fileRange 4..12, which setFileRange
     * hands back, plus the offset, length and record limits used by the check helpers. keyIndex 1
     * is passed as the byte width to ByteConverter.intToBytes when Lc is built, so most Lc fields
     * are one byte. channelId 4096 goes into every Apdu, and fileChunkSize 240 caps each READ or
     * UPDATE BINARY chunk.
     */
    public ApduCardCommands(CardReader reader) {
        super(reader);
        fileRange.min = 4L;
        fileRange.max = 12L;
        limitOffset = 32767L;
        limitLength = 65535L;
        minOffset = 5L;
        maxOffset = 10L;
        maxRecord = 5L;

        sessionId = 0;
        keyIndex = 1;

        channelId = 4096L;
        fileChunkSize = 240;
    }

    // SELECT by file id (type 0) or by name (type 4)
    private long sendSelect(byte selectType, int fileId, ArrayList<Byte> fileName) {
        // Every public command starts with the same null-reader guard and returns 0xe0130019
        // before any APDU is built.
        if (null == cardReader) {
            return 0xe0130019L;
        }
        ArrayList<Byte> CLn = new ArrayList<>();
        byte length;
        ArrayList<Byte> selectData;
        // Only type 0 (two-byte file id) and type 4 (name bytes) are accepted, and any other type
        // returns 0xe0100005. For file id 0x4000, type 0 sends Lc 02 and data 40 00. For type 4,
        // Lc is the name length.
        if (selectType != 0) {
            if (selectType != 4) {
                return 0xe0100005L;
            }
            length = (byte) fileName.size();
            selectData = new ArrayList<>(fileName);
        } else {
            length = 2;
            selectData = ByteConverter.intToBytes(fileId, 2);
        }
        CLn.add(length);
        Apdu selectApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        // Builds header 00 A4 type 00 with Lc and data and no Le, so the card is expected to
        // answer with a status word only.
        selectApdu.build((byte) 0x00, (byte) 0xA4, selectType, (byte) 0x00, CLn, selectData);
        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        long result = cardReader.sendApdu(selectApdu.getBytes(), responseData, responseStatus);
        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        // The card status is folded into the error code, so SW 6A82 returns 0xe0106A82. Callers
        // such as checkFileId depend on 0 meaning the file is now selected.
        if (0x9000 != status) {
            return status | 0xe0100000L;
        }
        return 0;
    }

    /**
     * Sends one 80 C4 hash block. hashPart is the P1 mode chosen by computeHash (0x00 data only,
     * 0x40 file only, 0x80 file plus data). blockType is 0 first, 1 single, 2 middle or 3 last.
     * fileId is the computationPart. With 0x80 and block 1, fileId 0x0010 and 20 bytes, the APDU
     * is P1 0x81, Lc 26, data C0 02 00 10 C1 14 followed by the 20 bytes.
     */
    private long sendHashBlock(byte hashPart, byte blockType, byte hashType, int fileId, byte[] data, ByteHolder hashResult) {
        byte lc = 0;
        byte P1 = (byte) (hashPart | blockType);
        ArrayList<Byte> hashData = new ArrayList<>();
        // In file-plus-data mode, the file id TLV goes only into single and last blocks. On first
        // and middle blocks, P1 is reset to the bare block type and only the C1 data TLV is sent.
        if (hashPart == (byte) 0x80) {
            if (blockType != 3 && blockType != 1) {
                lc = (byte) (data.length + 2);
                hashData.add((byte) 0xC1);
                hashData.add((byte) data.length);
                hashData.addAll(ByteConverter.toList(data));
                P1 = blockType;
            } else {
                lc = (byte) (data.length + 2 + 4);
                hashData.add((byte) 0xC0);
                hashData.add((byte) 0x02);
                hashData.addAll(ByteConverter.intToBytes(fileId, 2));
                hashData.add((byte) 0xC1);
                hashData.add((byte) data.length);
                hashData.addAll(ByteConverter.toList(data));
            }
        } else if (hashPart == 0) {
            lc = (byte) (data.length + 2);
            hashData.add((byte) 0xC1);
            hashData.add((byte) data.length);
            hashData.addAll(ByteConverter.toList(data));
        } else if (hashPart == 0x40) {
            lc = 4;
            hashData.add((byte) 0xC0);
            hashData.add((byte) 0x02);
            hashData.addAll(ByteConverter.intToBytes(fileId, 2));
        }
        byte[] CLn = new byte[1];
        CLn[0] = lc;
        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        Apdu hashApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        // Only single and last blocks carry Le 00, because those are the blocks expected to return
        // the digest.
        if (blockType != 3 && blockType != 1) {
            hashApdu.build((byte) 0x80, (byte) 0xC4, P1, hashType, CLn, hashData);
        } else {
            hashApdu.build((byte) 0x80, (byte) 0xC4, P1, hashType, CLn, hashData, (byte) 0x00);
        }
        long result = cardReader.sendApdu(hashApdu.getBytes(), responseData, responseStatus);
        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            return status | 0xe0100000L;
        }
        byte[] output = responseData.value;
        // A non-empty response is copied into hashResult. The array is allocated on first use and
        // reused after that, so the digest returned by the last block overwrites any earlier
        // bytes.
        if (null != output && output.length > 0) {
            if (null == hashResult.value) {
                hashResult.value = new byte[output.length];
            }
            System.arraycopy(responseData.value, 0, hashResult.value, 0, responseData.value.length);
        }
        return 0;
    }

    /**
     * Fetches a symmetric key with 80 D8 and appends its bytes to keyData after clearing it. A
     * null keyData or symAlg returns 0xe0100005. keyType is checked with checkMaxRecord on its low
     * three bits. When encrypted is true, fileId must pass checkLimitLength and the key is
     * requested wrapped. initSymmetricKey only uses the plain form.
     */
    private long getCryptoKey(boolean encrypted, int keyType, int fileId, AsymmetricAlg asymAlg, SymmetricAlg symAlg, ArrayList<Byte> keyData) {
        if (null != keyData && null != symAlg) {
            if (keyData.size() > 0) {
                keyData.clear();
            }
            long result = checkMaxRecord(keyType & 7);
            if (0 != result) {
                return result;
            }
            if (encrypted) {
                result = checkLimitLength(fileId);
                if (0 != result) {
                    return result;
                }
            }
            int algId;
            int keyLength;
            // Maps the algorithm to the P1 id and the expected key length: SM4 2/16, DES 4/8,
            // AES128 5/16, AES192 6/24. Any other algorithm returns 0xe0100007.
            switch (symAlg) {
                case TEID_ALG_SM4:
                    algId = 2;
                    keyLength = 16;
                    break;
                case TEID_ALG_DES:
                    algId = 4;
                    keyLength = 8;
                    break;
                case TEID_ALG_AES128:
                    algId = 5;
                    keyLength = 16;
                    break;
                case TEID_ALG_AES192:
                    algId = 6;
                    keyLength = 24;
                    break;
                default:
                    return 0xe0100007L;
            }
            byte P2;
            // The wrapped form accepts only an RSA1024 file and expects 128 bytes. P2 is the key
            // slot keyType-1 in its low three bits, with 0x80 added when wrapped, so keyType 3
            // plain gives P2 0x02 and keyType 1 wrapped gives 0x80.
            if (encrypted) {
                switch (asymAlg) {
                    case TEID_ALG_RSA1024:
                        break;
                    default:
                        return 0xe0100007L;
                }
                keyLength = 128;
                P2 = (byte) (0x80 | ((keyType - 1) & 7));
            } else {
                P2 = (byte) (0x00 | ((keyType - 1) & 7));
            }
            ArrayList<Byte> command = new ArrayList<>();
            command.add((byte) 0x80);
            command.add((byte) 0xD8);
            command.add((byte) algId);
            command.add(P2);
            int skip;
            // The wrapped request sends Lc 04 with the C0 file id TLV and no Le. The plain request
            // sends only one byte after the header, keyLength+2 (0x12 for SM4), in the Le
            // position.
            if (encrypted) {
                command.add((byte) 0x04);
                command.add((byte) 0xC0);
                command.add((byte) 0x02);
                command.add((byte) (fileId >> 8 & 0xff));
                command.add((byte) (fileId & 0xff));
                skip = keyLength / 256 + 3;
            } else {
                skip = 2;
                command.add((byte) (keyLength + 2));
            }
            Apdu keyApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
            keyApdu.build(command);
            ByteHolder responseData = new ByteHolder();
            ByteHolder responseStatus = new ByteHolder();
            result = cardReader.sendApdu(keyApdu.getBytes(), responseData, responseStatus);
            if (0 != result) {
                return result;
            }
            int status = ByteConverter.toInt(responseStatus.value);
            if (0x9000 != status) {
                return status | 0xe0100000L;
            }
            // Leading response bytes are dropped before the key is copied out: 2 for a plain key
            // and 128/256+3 = 3 for a wrapped one.
            byte[] response = responseData.value;
            byte[] key = Arrays.copyOfRange(response, skip, response.length);
            for (int idx = 0; idx < key.length; idx++) {
                keyData.add(key[idx]);
            }
            return 0;
        }
        return 0xe0100005L;
    }

    /**
     * Fills the caller's range with the bounds from the constructor (min 4, max 12) instead of
     * changing any state, and returns 0.
     */
    @Override
    public long setFileRange(LengthRange range) {
        range.max = fileRange.max;
        range.min = fileRange.min;
        return 0;
    }

    /**
     * Returns 0xe0100002 without sending anything to the card.
     */
    @Override
    public long verifyRolePin(RoleType roleType, PinResult pinResult) {
        return 0xe0100002L;
    }

    /**
     * Verifies a hex-digit PIN with 00 20. Null role or text returns 0xe0130005, and the length
     * must pass checkInRange. pinResult, when given, is reset to unlocked with zero retries before
     * the card answers. keyInfo decides between sending the PIN itself (first version, P1 0) and
     * sending a card challenge encrypted with a key derived from the PIN (second version, P1 1).
     */
    @Override
    public long verifyPin(RoleType role, String pwdText, PinResult pinResult) {
        if (null == cardReader) {
            return 0xe0130019L;
        }

        if (role == null || pwdText == null) {
            return 0xe0130005L;
        }
        long result = checkInRange(pwdText.length());
        if (0 != result) {
            return result;
        }

        if (null != pinResult) {
            pinResult.isLock = false;
            pinResult.retryNum = 0;
        }

        String tmpPwdText = new String(pwdText);
        // An odd-length PIN gets a trailing F so it converts to whole bytes, so "12345" becomes
        // bytes 12 34 5F.
        if (tmpPwdText.length() % 2 == 1) {
            tmpPwdText += "F";
        }
        byte[] pwdBytes = ByteConverter.hexToBytes(tmpPwdText); //in hex
        byte[] pwdBytesAfterEncrypt = null;

        int p1;

        // Second-version cards never receive the PIN itself. Algorithm code "00" uses a SHA-1
        // digest with DES, and "01" uses an SM3 digest with SM4. In both cases only the first 16
        // digest bytes are kept as key material.
        if (keyInfo.versionCode.isSecondVersion()) {

            p1 = 1;
            ArrayList<Byte> randomNumber = new ArrayList<>();
            if (keyInfo.algorithmCode.getCode().equals("00")) {
                //if 3des加密

                //执行sha1运算得到20个字节Byte数据
                Sha1Digest sha1Digest = new Sha1Digest();
                sha1Digest.reset();
                sha1Digest.update(ByteConverter.hexToBytes(tmpPwdText));
                byte[] sha1Bytes = sha1Digest.digest();
                byte[] hashData16 = new byte[16];
                System.arraycopy(sha1Bytes, 0, hashData16, 0, 16);

                //获取8个字节的随机数
                result = readCardData(8, randomNumber);
                if (0 != result) {
                    return result;
                }

                byte[] randomNumberBytes = ByteConverter.toArray(randomNumber);

                // The 16 digest bytes are widened by DataPadding.expandKey and used as the DES key
                // over the 8-byte challenge. An exception is only logged.
                byte[] randomPaddingBytes = DataPadding.expandKey(hashData16);
                try {
                    pwdBytesAfterEncrypt = DesCipher.encryptBytes(randomNumberBytes, randomPaddingBytes);
                } catch (Exception e) {
                    Logger2.log("encryptBytes: " + e.getMessage());
                }

            } else if (keyInfo.algorithmCode.getCode().equals("01")) {
                //if sm4加密, 加密算法块为16

                //执行sm3运算得到32个字节Byte数据
                Sm3Digest sm3Digest = new Sm3Digest();
                // SM4 path: the first 16 bytes of the SM3 digest are the SM4 key, and a 16-byte
                // challenge is encrypted in ECB mode, so the data field is 16 bytes.
                sm3Digest.reset();
                sm3Digest.update(ByteConverter.hexToBytes(tmpPwdText));
                byte[] sm3ResultData = new byte[32];
                sm3Digest.doFinal(sm3ResultData);
                byte[] hashData16 = new byte[16];
                System.arraycopy(sm3ResultData, 0, hashData16, 0, 16);

                //获取16个字节的随机数
                result = readCardData(16, randomNumber);
                if (0 != result) {
                    return result;
                }

                byte[] randomNumberBytes = ByteConverter.toArray(randomNumber);

                Sm4Cipher sm4Cipher = Sm4Cipher.getInstance();
                sm4Cipher.initEncrypt(hashData16);
                pwdBytesAfterEncrypt = sm4Cipher.ecbCrypt(randomNumberBytes);
            }
        } else {
            // First-version cards get the packed PIN bytes directly, so "123456" is sent as Lc 03
            // and data 12 34 56.
            p1 = 0;
            pwdBytesAfterEncrypt = pwdBytes;
        }

        byte[] CLn = new byte[1];
        CLn[0] = (byte) pwdBytesAfterEncrypt.length;
        Apdu verifyPinApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        // Lc is the length of whatever ends up in the data field: 8 bytes for the DES path, 16 for
        // SM4, or the packed PIN.
        verifyPinApdu.build((byte) 0x00, (byte) 0x20, (byte) p1, (byte) 0x00, CLn, pwdBytesAfterEncrypt);

        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        result = cardReader.sendApdu(verifyPinApdu.getBytes(), responseData, responseStatus);

        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            // A status of 6A86 in the low 16 bits triggers a second attempt with the packed plain
            // PIN, P1 0 and P2 0x81. That attempt's status replaces the first one for the checks
            // below.
            if (0x6A86 == (status & 0x0000FFFF)) {
                // retry with the plain PIN
                verifyPinApdu.build((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81, new byte[]{(byte) pwdBytes.length}, pwdBytes);
                result = cardReader.sendApdu(verifyPinApdu.getBytes(), responseData, responseStatus);
                if (0 != result) {
                    return result;
                }
                status = ByteConverter.toInt(responseStatus.value);
            }
            // A final failure updates pinResult. 6983 or 6984 marks the PIN locked. 63Cx stores x
            // as the retry count, so 63C2 gives retryNum 2 and the method returns 0xe01063C2,
            // while 63C0 also sets isLock.
            int sw = status & 0x0000FFFF;
            if (0x9000 != sw) {
                if (null != pinResult) {
                    if ((0x6983 == sw) || (0x6984 == sw)) {
                        pinResult.isLock = true;
                    } else if (0x63C0 == (status & 0xFFF0)) {
                        pinResult.retryNum = status & 0xf;
                        if (0 == pinResult.retryNum) {
                            pinResult.isLock = true;
                        }
                    }
                }
                return status | 0xe0100000L;
            }
        }

        return 0;
    }

    /**
     * Changes a hex-digit PIN with INS 5E, P1 01. Both PINs are null- and range-checked and padded
     * to even length like verifyPin. On second-version cards, the new PIN is encrypted under a key
     * derived from the old one and sent with a 4-byte MAC under CLA 0x84. First-version cards get
     * old and new PIN bytes in clear under CLA 0x80.
     */
    @Override
    public long changePin(RoleType role, String oldPwd, String newPwd, PinResult pinResult) {
        if (null == cardReader) {
            return 0xe0130019L;
        }

        if (role == null || oldPwd == null || newPwd == null) {
            return 0xe0130005L;
        }
        long result = checkInRange(oldPwd.length());
        if (0 != result) {
            return result;
        }
        result = checkInRange(newPwd.length());
        if (0 != result) {
            return result;
        }

        if (null != pinResult) {
            pinResult.isLock = false;
            pinResult.retryNum = 0;
        }

        String oldPIN = new String(oldPwd);
        String newPIN = new String(newPwd);

        if (oldPIN.length() % 2 == 1) {
            oldPIN += "F";
        }
        if (newPIN.length() % 2 == 1) {
            newPIN += "F";
        }

        // The hex strings become packed bytes. The old PIN bytes are used only by the
        // first-version layout, while the second version hashes the hex text again.
        byte[] oldPinBytes = ByteConverter.hexToBytes(oldPIN); //in hex
        byte[] newPinBytes = ByteConverter.hexToBytes(newPIN); //in hex
        byte[] CLn = null;

        ArrayList<Byte> changePINData = new ArrayList<Byte>();
        int cla;

        if (keyInfo.versionCode.isSecondVersion()) {
            Logger2.log("2.0");
            if (keyInfo.algorithmCode.getCode().equals("00")) {
                Logger2.log("3DES");
                //if 3des加密

                //执行sha1运算
                Logger2.log("对旧密码进行sha1");
                Sha1Digest sha1Digest = new Sha1Digest();
                sha1Digest.reset();
                sha1Digest.update(ByteConverter.hexToBytes(oldPIN));
                byte[] sha1Bytes = sha1Digest.digest();

                byte[] hashData16 = new byte[16];
                System.arraycopy(sha1Bytes, 0, hashData16, 0, 16);

                //对新密码进行3des ecb加密
                Logger2.log("对新密码加密 ECB");

                byte[] pwdBytesAfterEncrypt = null;
                try {
                    // The new-PIN block is a length byte followed by the packed PIN. For "123456"
                    // that is "03"+"123456", giving 03 12 34 56, which is padded to an 8-byte
                    // multiple and encrypted with 3DES ECB under the expanded SHA-1 key.
                    byte[] pinTempPaddingBytes = DataPadding.pad(ByteConverter.hexToBytes(String.format("%02X", newPIN.length() / 2) + newPIN), 8, false);

                    pwdBytesAfterEncrypt = DesCipher.encryptRaw(DataPadding.expandKey(hashData16), pinTempPaddingBytes, "DESede", "/ECB/NoPadding");
                    Logger2.logBytes("after 3DES, pinNewEncrypted", pwdBytesAfterEncrypt);
                } catch (Exception e) {
                    Logger2.log("encryptBytes: " + e.getMessage());
                }

                // Lc counts the encrypted block plus the 4 MAC bytes appended later. It is fixed
                // before the MAC is computed because the Lc byte itself is part of the MAC input.
                CLn = new byte[1];
                CLn[0] = (byte) (pwdBytesAfterEncrypt.length + 4);
                Logger2.log("lc+4 = " + (pwdBytesAfterEncrypt.length + 4));

                // The MAC covers the header 84 5E 01 00, the Lc and the encrypted new PIN, which
                // is exactly the start of the APDU that will be sent.
                ArrayList<Byte> dataToCalcMac = new ArrayList<>();
                dataToCalcMac.add((byte) 0x84);
                dataToCalcMac.add((byte) 0x5E);
                dataToCalcMac.add((byte) 0x01);
                dataToCalcMac.add((byte) 0x00);
                dataToCalcMac.addAll(ByteConverter.toList(CLn));
                dataToCalcMac.addAll(ByteConverter.toList(pwdBytesAfterEncrypt));

                //开始计算mac
                Logger2.log("计算mac");

                //初始化向量从卡片里面读取
                ArrayList<Byte> randomNumber = new ArrayList<>();
                // An 8-byte card challenge serves as the MAC initial vector. A failure here aborts
                // before anything is sent.
                result = readCardData(8, randomNumber);
                if (0 != result) {
                    return result;
                }

                Logger2.logBytes("取8字节随机数（作初始化向量）", ByteConverter.toArray(randomNumber));

                Logger2.logBytes("命令报文数据", ByteConverter.toArray(dataToCalcMac));

                // The MAC input is padded to a multiple of 8, and DesMac.computeMac uses the
                // challenge as IV and the 16-byte SHA-1 prefix as key. The data field becomes the
                // encrypted block followed by the MAC.
                byte[] dataPadding = DataPadding.pad(ByteConverter.toArray(dataToCalcMac), 8, true);
                ArrayList<Byte> mac = new ArrayList<Byte>();
                DesMac.computeMac(ByteConverter.toArray(randomNumber), dataPadding, hashData16, mac);

                Logger2.logBytes("mac", ByteConverter.toArray(mac));

                changePINData.addAll(ByteConverter.toList(pwdBytesAfterEncrypt));
                changePINData.addAll(mac);

                cla = 0x84;

            } else if (keyInfo.algorithmCode.getCode().equals("01")) {

                Logger2.log("SM4");
                //if sm4加密, 加密算法块为16
                //执行sm3运算
                Sm3Digest sm3Digest = new Sm3Digest();
                sm3Digest.reset();
                sm3Digest.update(ByteConverter.hexToBytes(oldPIN));
                byte[] sm3Bytes = new byte[32];
                sm3Digest.doFinal(sm3Bytes);

                byte[] hashData16 = new byte[16];
                System.arraycopy(sm3Bytes, 0, hashData16, 0, 16);

                //对新密码进行SM4 ECB加密
                Sm4Cipher sm4Cipher = Sm4Cipher.getInstance();

                sm4Cipher.initEncrypt(hashData16);

                // SM4 variant: the same length-prefixed PIN block is padded to 16 bytes and
                // encrypted in SM4 ECB under the first 16 SM3 digest bytes of the old PIN.
                byte[] pinTempPaddingBytes = DataPadding.pad(ByteConverter.hexToBytes(String.format("%02X", newPIN.length() / 2) + newPIN), 16, false);

                byte[] pwdBytesAfterEncrypt = sm4Cipher.ecbCrypt(pinTempPaddingBytes);

                Logger2.logBytes("SM4 ECB -> new PIN after ENCRYPTED", pwdBytesAfterEncrypt);

                CLn = new byte[1];
                CLn[0] = (byte) (pwdBytesAfterEncrypt.length + 4);
                Logger2.log("lc = " + (pwdBytesAfterEncrypt.length + 4));

                ArrayList<Byte> dataToCalcMac = new ArrayList<>();
                dataToCalcMac.add((byte) 0x84);
                dataToCalcMac.add((byte) 0x5E);
                dataToCalcMac.add((byte) 0x01);
                dataToCalcMac.add((byte) 0x00);
                dataToCalcMac.addAll(ByteConverter.toList(CLn));
                dataToCalcMac.addAll(ByteConverter.toList(pwdBytesAfterEncrypt));

                //开始计算mac:
                ArrayList<Byte> randomNumberInByte = new ArrayList<>();
                // The SM4 MAC uses a 16-byte challenge as the CBC initial vector.
                result = readCardData(16, randomNumberInByte);
                if (0 != result) {
                    return result;
                }

                byte[] randomNumberInBytes = ByteConverter.toArray(randomNumberInByte);

                //先设置key
                sm4Cipher.initEncrypt(hashData16);

                //准备原始经过PADDING
                byte[] dataIn = ByteConverter.toArray(dataToCalcMac);

                Logger2.logBytes("SM4->MAC dataIn", dataIn);

                byte[] dataInBytesAfterPading = DataPadding.pad(dataIn, 16, true);

                Logger2.logBytes("SM4->MAC iv", randomNumberInBytes);
                Logger2.logBytes("SM4->MAC dataIn after PADDING", dataInBytesAfterPading);

                // The MAC is computed as SM4 CBC over the padded header and data. With a 16-byte
                // encrypted block, the input is 5+16 = 21 bytes, padded to 32, so the output has
                // two blocks.
                byte[] last16BytesOfDataOut = sm4Cipher.cbcCrypt(randomNumberInBytes, dataInBytesAfterPading);

                Logger2.logBytes("SM4->MAC macOut", last16BytesOfDataOut);

                byte[] last16BytesOfDataOut16 = new byte[16];
                // Bytes 16..31 are taken, which for the 32-byte output above is the final CBC
                // block.
                System.arraycopy(last16BytesOfDataOut, 16, last16BytesOfDataOut16, 0, 16);

                Logger2.logBytes("SM4->MAC macOut last 16", last16BytesOfDataOut16);

                //只取4个字节
                byte[] macOut1 = new byte[4];
                // The 16-byte block is folded to 4 bytes by XORing its four 4-byte words, so the
                // MAC is w0^w1^w2^w3.
                System.arraycopy(last16BytesOfDataOut16, 0, macOut1, 0, 4);
                byte[] macOut2 = new byte[4];
                System.arraycopy(last16BytesOfDataOut16, 4, macOut2, 0, 4);
                byte[] macOut12 = XorUtil.xor(macOut1, macOut2);
                Logger2.logBytes("macOut12", macOut12);

                byte[] macOut3 = new byte[4];
                System.arraycopy(last16BytesOfDataOut16, 8, macOut3, 0, 4);
                byte[] macOut123 = XorUtil.xor(macOut12, macOut3);
                Logger2.logBytes("macOut123", macOut123);

                byte[] macOut4 = new byte[4];
                System.arraycopy(last16BytesOfDataOut16, 12, macOut4, 0, 4);
                byte[] macOut1234 = XorUtil.xor(macOut123, macOut4);
                Logger2.logBytes("macOut1234", macOut1234);

                // The data field is the encrypted PIN block followed by the 4-byte folded MAC,
                // which matches the Lc computed earlier.
                changePINData.addAll(ByteConverter.toList(pwdBytesAfterEncrypt));
                changePINData.addAll(ByteConverter.toList(macOut1234));

                cla = 0x84;
            } else {
                // Any other algorithm code leaves CLn unset and the data empty while still using
                // CLA 0x84.
                cla = 0x84;
            }

        } else {
            // First-version layout is old PIN, FF, new PIN, with Lc = old + 1 + new. For example
            // "1234" and "5678" give Lc 05 and data 12 34 FF 56 78.
            cla = 0x80;
            CLn = new byte[1];
            CLn[0] = (byte) (oldPinBytes.length + 1 + newPinBytes.length);
            changePINData.addAll(ByteConverter.toList(oldPinBytes));
            changePINData.add((byte) 0xFF);
            changePINData.addAll(ByteConverter.toList(newPinBytes));
        }

        Apdu changePinApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        changePinApdu.build((byte) cla, (byte) 0x5E, (byte) 0x01, (byte) 0x00, CLn, changePINData);

        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        result = cardReader.sendApdu(changePinApdu.getBytes(), responseData, responseStatus);
        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            // On 6A86, the same data and Lc are resent with CLA 0x80 and P2 0x81, even when that
            // data is the encrypted second-version layout.
            if (0x6A86 == (status & 0x0000FFFF)) {
                changePinApdu.build((byte) 0x80, (byte) 0x5E, (byte) 0x01, (byte) 0x81, CLn, changePINData);

                result = cardReader.sendApdu(changePinApdu.getBytes(), responseData, responseStatus);
                if (0 != result) {
                    return result;
                }
                status = ByteConverter.toInt(responseStatus.value);
            }
            // Failure handling matches verifyPin: 6983 or 6984 means locked, 63Cx gives x retries
            // (0 also means locked), and the status is returned OR-ed with 0xe0100000.
            int sw = status & 0x0000FFFF;
            if (0x9000 != sw) {
                if (null != pinResult) {
                    if ((0x6983 == sw) || (0x6984 == sw)) {
                        pinResult.isLock = true;
                    } else if (0x63C0 == (status & 0xFFF0)) {
                        pinResult.retryNum = status & 0xf;
                        if (0 == pinResult.retryNum) {
                            pinResult.isLock = true;
                        }
                    }
                }
                return status | 0xe0100000L;
            }
        }

        return 0;
    }

    /**
     * Initialisation is setAutoReset(true), which selects the eID application by name.
     */
    @Override
    public long initCard() {
        return setAutoReset(true);
    }

    /**
     * Writes accessRight into the file at offset using UPDATE BINARY 00 D6, after checkLimitOffset
     * on offset plus length and a select through checkFileId. P1 and P2 carry the running offset.
     * Each chunk is at most fileChunkSize bytes, so 300 bytes at offset 0 go as 240 bytes at
     * 0x0000 and then 60 bytes at 0x00F0. An empty list still selects the file but writes nothing.
     */
    @Override
    public long setFileAccess(int fileID, int offset, ArrayList<Byte> accessRight, boolean isWriteAccess) {
        if (null == cardReader) {
            return 0xe0130019L;
        }

        long result = checkLimitOffset(offset + accessRight.size());
        if (0 != result) {
            return result;
        }
        result = checkFileId(fileID);
        if (0 != result) {
            return result;
        }
        int sizeToWrite = accessRight.size();
        int i = offset;

        while (sizeToWrite > 0) {
            Apdu writeApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);

            byte[] CLn = new byte[1];
            Arrays.fill(CLn, (byte) 0);

            byte p1 = (byte) ((i & 0xff00) >> 8);
            byte p2 = (byte) (i & 0xff);

            int p3 = fileChunkSize >= sizeToWrite ? sizeToWrite : fileChunkSize;
            CLn[0] = (byte) p3;
            byte[] dataToWrite = new byte[p3];
            Arrays.fill(dataToWrite, (byte) 0);
            // The chunk is copied from index i-offset, the number of bytes already written.
            System.arraycopy(ByteConverter.toArray(accessRight), i - offset, dataToWrite, 0, p3);

            writeApdu.build((byte) 0x00, (byte) 0xD6, p1, p2, CLn, dataToWrite);

            ByteHolder responseData = new ByteHolder();
            ByteHolder responseStatus = new ByteHolder();
            result = cardReader.sendApdu(writeApdu.getBytes(), responseData, responseStatus);
            if (0 != result) {
                return result;
            }
            int status = ByteConverter.toInt(responseStatus.value);
            if (0x9000 != status) {
                return status | 0xe0100000L;
            }

            // Masking with 0xff keeps the advance positive for chunk sizes up to 255.
            i = i + (p3 & 0xff);

            sizeToWrite = sizeToWrite - (p3 & 0xff);
        }
        return 0;
    }

    /**
     * Reads length bytes starting at offset with READ BINARY 00 B0 after selecting the file
     * through checkFileId, and appends every response byte to readData without clearing it. A
     * length of 0 is handed to the superclass.
     */
    @Override
    public long readFile(int fileID, int offset, int length, ArrayList<Byte> readData) {

        if (cardReader == null) {
            return 0xe0130019L;
        }

        long result = checkLimitOffset(offset);
        if (0 != result) {
            return result;
        }
        result = checkFileId(fileID);
        if (0 != result) {
            return result;
        }
        int i = offset;

        int sizeToRead = length;
        if (0 == sizeToRead) {
            return super.readFile(fileID, offset, 0, readData);
        }

        while (sizeToRead > 0) {
            byte p1 = (byte) ((i & 0xff00) >> 8);
            byte p2 = (byte) (i & 0xff);
            // The chunk size is stored in a byte, so 240 becomes -16. The p3 & 0xff below turns it
            // back into 240 when the offset advances. A read of 260 bytes at offset 2 goes as 240
            // bytes at 0x0002 and then 20 bytes at 0x00F2.
            byte p3 = (byte) ((fileChunkSize < sizeToRead) ? fileChunkSize : sizeToRead);

            byte[] CLn = new byte[1];
            CLn[0] = p3;

            Apdu readApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
            readApdu.build((byte) 0x00, (byte) 0xB0, p1, p2, CLn);

            ByteHolder responseData = new ByteHolder();
            ByteHolder responseStatus = new ByteHolder();
            result = cardReader.sendApdu(readApdu.getBytes(), responseData, responseStatus);
            if (0 != result) {
                return result;
            }
            int status = ByteConverter.toInt(responseStatus.value);
            if (0x9000 != status) {
                return status | 0xe0100000L;
            }
            if (null != responseData.value) {
                for (int j = 0; j < responseData.value.length; j++) {
                    readData.add(responseData.value[j]);
                }
            }

            // The offset advances by the requested chunk size, not by the number of bytes the card
            // returned.
            i = i + (p3 & 0xff);

            sizeToRead = sizeToRead - (p3 & 0xff);
        }

        return 0;
    }

    /**
     * Selecting the file is the check: a 0 result means the card accepted SELECT for this id, and
     * the file stays selected for the READ or UPDATE BINARY that follows in readFile and
     * setFileAccess.
     */
    @Override
    public long checkFileId(int fileId) {
        return sendSelect((byte) 0x00, fileId, new ArrayList<Byte>());
    }

    /**
     * Sends the same SELECT by two-byte id as checkFileId.
     */
    @Override
    public long selectFile(int fileId) {
        return sendSelect((byte) 0x00, fileId, new ArrayList<Byte>());
    }

    /**
     * Sends the given bytes as a SELECT by name (P1 04). setAutoReset uses it with the application
     * identifier.
     */
    @Override
    public long writeCardData(ArrayList<Byte> someRandomBytes) {
        return sendSelect((byte) 0x04, 0, someRandomBytes);
    }

    /**
     * Asks the card to generate a key pair. Both the private key file id and flag must pass
     * checkLimitLength, and only their low 16 bits are sent.
     */
    @Override
    public long generateAsymKey(AsymmetricAlg algorithm, long privateKeyFileID, long flag) {
        if (null == cardReader) {
            return 0xe0130019L;
        }

        long result = checkLimitLength(privateKeyFileID);
        if (0 != result) {
            return result;
        }
        result = checkLimitLength(flag);
        if (0 != result) {
            return result;
        }
        Apdu genAsymKeyApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        byte[] CLARequest = new byte[4];
        CLARequest[0] = 0x00;
        CLARequest[1] = 0x00;
        CLARequest[2] = 0x00;
        CLARequest[3] = 0x00;
        // RSA sizes share INS 42 and differ in P1 (0, 1, 2 for 1024, 1280, 2048), while SM2 uses
        // INS 40. Any other algorithm returns 0xe0100007.
        switch (algorithm) {
            case TEID_ALG_RSA1024:
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x42;
                CLARequest[2] = (byte) 0x00;
                CLARequest[3] = (byte) 0x00;
                break;
            case TEID_ALG_RSA1280:
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x42;
                CLARequest[2] = (byte) 0x01;
                CLARequest[3] = (byte) 0x00;
                break;
            case TEID_ALG_RSA2048:
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x42;
                CLARequest[2] = (byte) 0x02;
                CLARequest[3] = (byte) 0x00;
                break;
            case TEID_ALG_SM2:
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x40;
                CLARequest[2] = (byte) 0x00;
                CLARequest[3] = (byte) 0x00;
                break;
            default:
                return 0xe0100007L;
        }

        // The data is C0 02 with the flag, then C2 02 with the private key file id. These 8 bytes
        // match the one-byte Lc of 8 built from keyIndex. No Le is appended.
        ArrayList<Byte> TLV82DATA = new ArrayList<>();
        TLV82DATA.add((byte) 0xC0);
        TLV82DATA.add((byte) 0x02);
        TLV82DATA.add((byte) ((flag & 0xFF00L) >> 8));
        TLV82DATA.add((byte) (flag & 0xFFL));

        TLV82DATA.add((byte) 0xC2);
        TLV82DATA.add((byte) 0x02);
        TLV82DATA.add((byte) ((privateKeyFileID & 0xFF00L) >> 8));
        TLV82DATA.add((byte) (privateKeyFileID & 0xFFL));

        genAsymKeyApdu.build(CLARequest, ByteConverter.intToBytes(8, keyIndex), TLV82DATA);

        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        result = cardReader.sendApdu(genAsymKeyApdu.getBytes(), responseData, responseStatus);
        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            return status | 0xe0100000L;
        }
        return 0;
    }

    /**
     * Hashes on the card with 80 C4 through sendHashBlock. computationPart doubles as the file id.
     * A null result holder returns 0xe0100005.
     */
    @Override
    public long computeHash(HashAlg alg, int computationPart, ArrayList<Byte> someRandomBytes, ByteHolder computeHashResult) {
        byte[] realInputBytes = null;
        int inputLength = 0;
        if (null == computeHashResult) {
            return 0xe0100005L;
        }

        if (null != someRandomBytes) {
            realInputBytes = ByteConverter.toArray(someRandomBytes);
            inputLength = someRandomBytes.size();
        }

        byte P1;
        // The mode comes from which inputs are present. A file id with data gives 0x80, a file id
        // alone gives 0x40, and data alone gives 0x00. Neither returns 0xe0100005.
        if (0 != computationPart && inputLength > 0) {
            P1 = (byte) 0x80;
        } else if (0 != computationPart && inputLength == 0) {
            P1 = (byte) 0x40;
        } else {
            if (0 != computationPart || inputLength <= 0) {
                return 0xe0100005L;
            }
            P1 = (byte) 0x00;
        }

        // Maps the algorithm to the P2 code SM3 3, SHA-1 1, SHA-256 2. Any other algorithm returns
        // 0xe0100007.
        int algoType1;
        switch (alg) {
            case TEID_ALG_SM3:
                algoType1 = 0x03;
                break;
            case TEID_ALG_SHA1:
                algoType1 = 0x01;
                break;
            case TEID_ALG_SHA256:
                algoType1 = 0x02;
                break;
            default:
                return 0xe0100007L;
        }

        // File-only mode needs no data split and goes out as one single block (type 1).
        if (P1 != (byte) 0x80 && P1 != 0x00) {
            return sendHashBlock(P1, (byte) 0x01, (byte) algoType1, computationPart, realInputBytes, computeHashResult);
        }
        if (someRandomBytes.size() == 0) {
            return 0xe0100005L;
        }
        // Up to 64 bytes fit one single block that carries Le and returns the digest.
        if (someRandomBytes.size() <= 64) {
            return sendHashBlock(P1, (byte) 0x01, (byte) algoType1, computationPart, ByteConverter.toArray(someRandomBytes), computeHashResult);
        }
        int buffSize;
        // Longer input goes in 64-byte blocks marked first (0), middle (2) and last (3). 150 bytes
        // give 64 first, 64 middle, then 22 last, and exactly 128 bytes give 64 first and 64 last.
        // Any failure stops the sequence and returns its code.
        for (int i = someRandomBytes.size(); i > 0; i -= buffSize) {
            int P2;
            if (64 < i) {
                P2 = 0x02;
                buffSize = 64;
            } else {
                P2 = 0x03;
                buffSize = i;
            }
            if (someRandomBytes.size() == i) {
                P2 = 0x00;
            }
            byte[] mBuff = new byte[buffSize];
            Arrays.fill(mBuff, (byte) 0);

            System.arraycopy(realInputBytes, someRandomBytes.size() - i, mBuff, 0, buffSize);

            long result = sendHashBlock(P1, (byte) P2, (byte) algoType1, computationPart, mBuff, computeHashResult);
            if (0 != result) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Reads the first 64 bytes of file 0x4000 from offset 0 and decodes fixed positions into
     * cardInfo. readFile selects the file first. The layout is: bytes 0..5 core, firmware and
     * hardware info; 6..15 chip code and serial number; 16 card version; 17..22 three size fields;
     * 23 app version; 24..25 free space; 26..31 COS version, file system, algorithm, hash items
     * and user id length; then the user id.
     */
    @Override
    public long configure(CardInfo cardInfo) {
        ArrayList<Byte> returnRootDFInfo = new ArrayList<>();
        long result = readFile(0x4000, 0, 64, returnRootDFInfo);

        if (0L != result) {
            return result;
        }

        byte[] rootDfInfoBytes = ByteConverter.toArray(returnRootDFInfo);
        byte[] readBuf = new byte[1];
        Arrays.fill(readBuf, (byte) 0);
        // The version byte is widened from a signed byte, so values 0x80 and above become negative
        // shorts.
        System.arraycopy(rootDfInfoBytes, 16, readBuf, 0, 1);
        cardInfo.cardVersion = (short) readBuf[0];

        byte[] bufSn = new byte[2];
        Arrays.fill(bufSn, (byte) 0);
        System.arraycopy(rootDfInfoBytes, 19, bufSn, 0, 2);
        // The maxReceiveSize, maxBufferSize and maxSendSize pairs go through toReversedList before
        // conversion. freeSpace at 24..25 is converted in card order.
        cardInfo.maxReceiveSize = ByteConverter.toUnsignedShort(ByteConverter.toArray(ByteConverter.toReversedList(bufSn, 2)));

        bufSn = new byte[2];
        Arrays.fill(bufSn, (byte) 0);
        System.arraycopy(rootDfInfoBytes, 21, bufSn, 0, 2);
        cardInfo.maxBufferSize = ByteConverter.toUnsignedShort(ByteConverter.toArray(ByteConverter.toReversedList(bufSn, 2)));

        readBuf = new byte[1];
        Arrays.fill(readBuf, (byte) 0);
        System.arraycopy(rootDfInfoBytes, 23, readBuf, 0, 1);
        cardInfo.appVersion = (short) readBuf[0];

        byte[] bufMaxSendSize = new byte[2];
        Arrays.fill(bufMaxSendSize, (byte) 0);
        System.arraycopy(rootDfInfoBytes, 17, bufMaxSendSize, 0, 2);
        cardInfo.maxSendSize = ByteConverter.toUnsignedShort(ByteConverter.toArray(ByteConverter.toReversedList(bufMaxSendSize, 2)));

        byte[] byCoreInfo = new byte[2];
        Arrays.fill(byCoreInfo, (byte) 0);
        // The core, firmware and hardware pairs are converted with toInt without reversal.
        System.arraycopy(rootDfInfoBytes, 0, byCoreInfo, 0, 2);
        cardInfo.coreInfo = ByteConverter.toInt(byCoreInfo);

        byte[] byFirmInfo = new byte[2];
        Arrays.fill(byFirmInfo, (byte) 0);
        System.arraycopy(rootDfInfoBytes, 2, byFirmInfo, 0, 2);
        cardInfo.firmwareInfo = ByteConverter.toInt(byFirmInfo);

        byte[] byHardInfo = new byte[2];
        Arrays.fill(byHardInfo, (byte) 0);
        System.arraycopy(rootDfInfoBytes, 4, byHardInfo, 0, 2);
        cardInfo.hardwareInfo = ByteConverter.toInt(byHardInfo);

        bufSn = new byte[2];
        Arrays.fill(bufSn, (byte) 0);
        System.arraycopy(rootDfInfoBytes, 24, bufSn, 0, 2);
        cardInfo.freeSpace = ByteConverter.toUnsignedShort(bufSn);

        cardInfo.cosVersion = (short) rootDfInfoBytes[26];
        // file system (big-endian), user key algorithm, digest bits, then the SM2 user id (length first)
        cardInfo.fileSystem = (short) ByteConverter.toUnsignedShort(Arrays.copyOfRange(rootDfInfoBytes, 27, 29));
        cardInfo.userAsymAlg = (short) rootDfInfoBytes[29];
        cardInfo.hashItems = rootDfInfoBytes[30] & 0xFF;
        // The user id length byte at 31 is capped at 32, so the copy never goes past byte 63 of
        // the 64-byte read. A length byte of 0x10 copies bytes 32..47.
        cardInfo.userId = Arrays.copyOfRange(rootDfInfoBytes, 32, 32 + Math.min(rootDfInfoBytes[31] & 0xFF, 32));

        // Chip code and serial number are copied into arrays that cardInfo must already hold, with
        // room for 2 and 8 bytes, otherwise arraycopy throws.
        System.arraycopy(rootDfInfoBytes, 6, cardInfo.chipCode, 0, 2);
        System.arraycopy(rootDfInfoBytes, 8, cardInfo.serialNumber, 0, 8);

        return 0;
    }

    /**
     * Routes straight to setAutoReset with the same flag.
     */
    @Override
    public long setSecureMode(boolean isAutoClose) {
        return setAutoReset(isAutoClose);
    }

    /**
     * Makes the eID application current. With isAutoReset false, a successful select of file
     * 0x4000 is taken as enough and nothing else is sent. Otherwise the application is selected by
     * name, and only the second attempt's error is returned.
     */
    @Override
    public long setAutoReset(boolean isAutoReset) {
        boolean fileSelected = false;
        // The probe select runs only when isAutoReset is false. With true it is skipped and the
        // application select always follows.
        if (!isAutoReset && 0 == checkFileId(0x4000)) {
            fileSelected = true;
        }
        if (!fileSelected || isAutoReset) {
            // select the eID application, once more on failure
            byte[] eidAid = ByteConverter.hexToBytes("A000000003454944");
            boolean needRetry = false;
            // The first attempt's error code is discarded, and a second SELECT by name decides the
            // result.
            if (0 != writeCardData(ByteConverter.toList(eidAid))) {
                needRetry = true;
            }
            if (needRetry) {
                long result = writeCardData(ByteConverter.toList(eidAid));
                if (0 != result) {
                    return result;
                }
            }
        }

        return 0;
    }

    /**
     * Runs a two-pass 80 C8 exchange. Pass 0 sends the signing parameters, and pass 1 streams the
     * signature bytes. P1 is 0x00 for RSA2048 or 0x01 for SM2, plus 0x80 on pass 1. P2 is 0x00 for
     * SM3 or 0x01 for SHA-1. Any other algorithm returns 0xe0100007 before anything is sent.
     */
    @Override
    public long initSignature(int alg, int P2, int dataType, AsymmetricAlg iccAlg, int keylen, int keyNum, int keyFileId, HashAlg digestMode, ArrayList<Byte> signature) {
        if (null == cardReader) {
            return 0xe0130019L;
        }
        long result = 0;

        Apdu initSignatureApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        for (int i = 0; i < 2; i++) {
            int mTag;

            if (i == 0) {
                mTag = 0;
            } else {
                mTag = 0x80;
            }
            byte P1;
            switch (iccAlg) {
                case TEID_ALG_RSA2048:
                    P1 = (byte) (mTag | 0x00);
                    break;
                case TEID_ALG_SM2:
                    P1 = (byte) (mTag | 0x01);
                    break;
                default:
                    return 0xe0100007L;
            }

            int P22;
            switch (digestMode) {
                case TEID_ALG_SM3:
                    P22 = 0x00;
                    break;
                case TEID_ALG_SHA1:
                    P22 = 0x01;
                    break;
                default:
                    return 0xe0100007L;
            }

            ArrayList<Byte> TLVData = new ArrayList<>();
            // Pass 0 data is four TLVs: CC dataType, CD with the P2 argument, CE alg, and CF with
            // keyFileId, keyNum and keylen (2 bytes each). That gives 4+4+4+8 = 20 bytes, matching
            // the Lc of 20.
            if (i == 0) {
                TLVData.add((byte) 0xCC);
                TLVData.add((byte) 0x02);
                TLVData.addAll(ByteConverter.intToBytes(dataType, 2));

                TLVData.add((byte) 0xCD);
                TLVData.add((byte) 0x02);
                TLVData.addAll(ByteConverter.intToBytes(P2, 2));

                TLVData.add((byte) 0xCE);
                TLVData.add((byte) 0x02);
                TLVData.addAll(ByteConverter.intToBytes(alg, 2));

                TLVData.add((byte) 0xCF);
                TLVData.add((byte) 0x06);
                TLVData.addAll(ByteConverter.intToBytes(keyFileId, 2));
                TLVData.addAll(ByteConverter.intToBytes(keyNum, 2));
                TLVData.addAll(ByteConverter.intToBytes(keylen, 2));

                initSignatureApdu.build((byte) 0x80,
                        (byte) 0xC8,
                        P1,
                        (byte) P22,
                        ByteConverter.intToBytes(20, keyIndex),
                        TLVData);

                ByteHolder responseData = new ByteHolder();
                ByteHolder responseStatus = new ByteHolder();
                result = cardReader.sendApdu(initSignatureApdu.getBytes(), responseData, responseStatus);
                if (0 != result) {
                    return result;
                }
                int status = ByteConverter.toInt(responseStatus.value);
                if (0x9000 != status) {
                    return status | 0xe0100000L;
                }
            } else {
                int blockSize;
                // Pass 1 splits the signature into blocks of up to 248 bytes, with P2 bits 0x00
                // first, 0x40 middle and 0x80 last. A signature that fits one block is sent only
                // as a first block. 600 bytes go as 248 first, 248 middle and 104 last. An empty
                // list sends nothing in pass 1.
                for (int j = signature.size(); j > 0; j -= blockSize) {
                    int P23;
                    TLVData.clear();

                    if (248 < j) {
                        blockSize = 248;
                        P23 = 0x40;
                    } else {
                        P23 = 0x80;
                        blockSize = j;
                    }
                    if (j == signature.size()) {
                        P23 = 0x00;
                    }

                    int dataInLength;
                    // The first block is prefixed with D1 82 and the two-byte total signature
                    // length, so its Lc is blockSize+4 (252 for a full block).
                    if (P23 == 0x00) {
                        dataInLength = blockSize + 4;
                        TLVData.add((byte) 0xD1);
                        TLVData.add((byte) 0x82);
                        TLVData.add((byte) ((signature.size() & 0xFF00) >> 8));
                        TLVData.add((byte) (signature.size() & 0xFF));
                        for (int z = signature.size() - j; z < signature.size() - j + blockSize; z++) {
                            TLVData.add(signature.get(z));
                        }
                    } else {
                        for (int z = signature.size() - j; z < signature.size() - j + blockSize; z++) {
                            TLVData.add(signature.get(z));
                        }
                        dataInLength = blockSize;
                    }

                    initSignatureApdu.build((byte) 0x80,
                            (byte) 0xC8,
                            P1,
                            (byte) (P22 | P23),
                            ByteConverter.intToBytes(dataInLength, keyIndex),
                            TLVData);

                    ByteHolder responseData = new ByteHolder();
                    ByteHolder responseStatus = new ByteHolder();

                    result = cardReader.sendApdu(initSignatureApdu.getBytes(), responseData, responseStatus);
                    if (0 != result) {
                        return result;
                    }
                    int status = ByteConverter.toInt(responseStatus.value);
                    if (0x9000 != status) {
                        return status | 0xe0100000L;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Sends 00 C0 00 00 with keyId in the Le position and hands the card's data and status word
     * back in the caller's holders.
     */
    @Override
    public long mutualAuthenticate(byte keyId, ByteHolder responseData,
                                   ByteHolder responseStatus) {
        if (null == cardReader) {
            return 0xe0130019L;
        }

        byte[] CLARequest = new byte[5];
        CLARequest[0] = 0x00;       //CLA
        CLARequest[1] = (byte) 0xc0;//CMD
        CLARequest[2] = 0x00;       //P1
        CLARequest[3] = 0x00;       //P2
        CLARequest[4] = keyId;      //Le
        Apdu mutualAuthApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        mutualAuthApdu.build(CLARequest);

        long result = cardReader.sendApdu(mutualAuthApdu.getBytes(), responseData, responseStatus);

        // Only a transport error is returned. A card status other than 9000 still yields 0, so the
        // caller must read responseStatus itself.
        if (0 != result) {
            return result;
        }
        return 0;
    }

    /**
     * Derives a session key from tempKey and the 8-byte challenge in computeMacResult with
     * DesCipher.encryptTwoKey. It then MACs dataToCalcMac with that 8-byte derived key and the
     * challenge, and appends the MAC to macByteResult. It returns false only when the key
     * derivation fails, which writeCertificate and writeKeyFile turn into 0xe0109302.
     */
    public boolean computeMac(ArrayList<Byte> computeMacResult, int macLen, ArrayList<Byte> dataToCalcMac, int dataToCalcMacLen, ArrayList<Byte> tempKey, int macKeyLen, ArrayList<Byte> macByteResult) {
        ArrayList<Byte> decryptDataToKey = new ArrayList<Byte>();

        if (!DesCipher.encryptTwoKey(tempKey, computeMacResult, decryptDataToKey)) {
            return false;
        }

        DesCipher.computeMac(computeMacResult, dataToCalcMac, dataToCalcMacLen, decryptDataToKey, 8, macByteResult);
        ByteConverter.toHexString(ByteConverter.toArray(macByteResult), macByteResult.size());
        return true;
    }

    /**
     * Requests length bytes from the card with 00 84 00 00 and appends them to someRandomBytes
     * without clearing it. The PIN and MAC paths use it for 8- or 16-byte challenges.
     */
    @Override
    public long readCardData(int length, ArrayList<Byte> someRandomBytes) {
        if (null == cardReader) {
            return 0xe0130019L;
        }

        Apdu readCardDataApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        byte[] CLARequest = new byte[5];
        CLARequest[0] = 0x00;       //CLA
        CLARequest[1] = (byte) 0x84;//CMD
        CLARequest[2] = 0x00;       //P1
        CLARequest[3] = 0x00;       //P2
        CLARequest[4] = (byte) 0x08;//Le
        // The Le written just above is replaced by the requested length, so length 16 sends Le
        // 0x10. Only the low 8 bits of the length are sent.
        CLARequest[4] = (byte) length;
        readCardDataApdu.build(CLARequest);
        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();

        long result = cardReader.sendApdu(readCardDataApdu.getBytes(), responseData, responseStatus);

        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            return status | 0xe0100000L;
        }
        for (int idx = 0; idx < responseData.value.length; idx++) {
            someRandomBytes.add(responseData.value[idx]);
        }
        return 0;
    }

    /**
     * Decrypts on the card with a private key file that must pass checkLimitLength. The ciphertext
     * must match the key size exactly (128, 160 or 256 bytes for RSA1024, 1280, 2048, and 96 for
     * SM2), otherwise it returns 0xe0100006. The result bytes are appended to clearData.
     */
    @Override
    public long asymDecrypt(AsymmetricAlg algType, int privateKeyFileId, ArrayList<Byte> cipherData, ArrayList<Byte> clearData) {
        if (null == cardReader) {
            return 0xe0130019L;
        }
        Apdu asymDecryptApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        long result = checkLimitLength(privateKeyFileId);
        if (0 != result) {
            return result;
        }
        ArrayList<Byte> TLVData = new ArrayList<Byte>();

        byte[] CLARequest = new byte[4];
        CLARequest[0] = 0x00;
        CLARequest[1] = 0x00;
        CLARequest[2] = 0x00;
        CLARequest[3] = 0x00;
        boolean needLe = true;
        // RSA uses 80 46 40 with P2 0, 1 or 2 and SM2 uses 80 4C 00 00. The data is C0 02 with the
        // file id, then a C1 tag whose length is encoded as 81 80, 81 A0, 82 01 00 or 82 00 60,
        // followed by the ciphertext.
        switch (algType) {
            case TEID_ALG_RSA1024: {
                if (cipherData.size() != 128) {
                    return 0xe0100006L;//length of data error
                }
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x46;
                CLARequest[2] = (byte) 0x40;
                CLARequest[3] = (byte) 0x00;
                TLVData.add((byte) 0xC0);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((privateKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (privateKeyFileId & 0xff));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x81);
                TLVData.add((byte) 0x80);
            }
            break;
            case TEID_ALG_RSA1280: {
                if (cipherData.size() != 160) {
                    return 0xe0100006L;//length of data error
                }
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x46;
                CLARequest[2] = (byte) 0x40;
                CLARequest[3] = (byte) 0x01;
                TLVData.add((byte) 0xC0);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((privateKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (privateKeyFileId & 0xff));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x81);
                TLVData.add((byte) 0xA0);
            }
            break;
            case TEID_ALG_RSA2048: {
                if (cipherData.size() != 256) {
                    return 0xe0100006L;//length of data error
                }
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x46;
                CLARequest[2] = (byte) 0x40;
                CLARequest[3] = (byte) 0x02;
                TLVData.add((byte) 0xC0);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((privateKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (privateKeyFileId & 0xFF));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x82);
                TLVData.add((byte) 0x01);
                TLVData.add((byte) 0x00);
            }
            break;
            case TEID_ALG_SM2:
                if (cipherData.size() != 96) {
                    return 0xe0100006L;//length of data error
                }
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x4C;
                CLARequest[2] = (byte) 0x00;
                CLARequest[3] = (byte) 0x00;
                TLVData.add((byte) 0xC0);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((privateKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (privateKeyFileId & 0xFF));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x82); //0x0060 bytes of data follow
                TLVData.add((byte) 0x00);
                TLVData.add((byte) 0x60);
                needLe = false;
                break;
            default:
                return 0xe0100007L;
        }

        TLVData.addAll(cipherData);

        // Lc widens to three bytes once the data passes 255. RSA2048 gives 4+4+256 = 264 bytes and
        // a three-byte Lc, while RSA1024 gives 135 and a one-byte 0x87. SM2 is sent without Le.
        if (needLe)
            asymDecryptApdu.build(CLARequest, ByteConverter.intToBytes(TLVData.size(), TLVData.size() > 255 ? 3 : keyIndex), TLVData, (byte) 0x00);
        else
            asymDecryptApdu.build(CLARequest, ByteConverter.intToBytes(TLVData.size(), keyIndex), TLVData);

        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        result = cardReader.sendApdu(asymDecryptApdu.getBytes(), responseData, responseStatus);

        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            return status | 0xe0100000L;
        }
        if (null != responseData.value) {
            for (int idx = 0; idx < responseData.value.length; idx++)
                clearData.add(responseData.value[idx]);
        }
        return 0;
    }

    /**
     * Encrypts on the card with a public key file, mirroring asymDecrypt. The file id goes under
     * tag C2, RSA uses INS 48 with P2 by size, and SM2 uses INS 4E. The plaintext length must
     * match exactly (128, 160, 256, or 32 for SM2), and the result is appended to cipherData.
     */
    @Override
    public long asymEncrypt(AsymmetricAlg algType, int publicKeyFileId, ArrayList<Byte> clearData, ArrayList<Byte> cipherData) {
        if (null == cardReader) {
            return 0xe0130019L;
        }
        Apdu asymEncrytApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        long result = checkLimitLength(publicKeyFileId);
        if (0 != result) {
            return result;
        }
        ArrayList<Byte> TLVData = new ArrayList<Byte>();
        byte[] CLARequest = new byte[4];
        CLARequest[0] = 0x00;//cla
        CLARequest[1] = 0x00;//cmd
        CLARequest[2] = 0x00;//p1
        CLARequest[3] = 0x00;//p2
        switch (algType) {
            case TEID_ALG_RSA1024:
                if (clearData.size() != 128) {
                    return 0xe0100006L;//length of data error
                }

                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x48;
                CLARequest[2] = (byte) 0x40;
                CLARequest[3] = (byte) 0x00;
                TLVData.add((byte) 0xC2);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((publicKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (publicKeyFileId & 0xff));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x81);
                TLVData.add((byte) 0x80);
                break;
            case TEID_ALG_RSA1280:
                if (clearData.size() != 160) {
                    return 0xe0100006L;//length of data error
                }
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x48;
                CLARequest[2] = (byte) 0x40;
                CLARequest[3] = (byte) 0x01;
                TLVData.add((byte) 0xC2);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((publicKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (publicKeyFileId & 0xFF));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x81);
                TLVData.add((byte) 0xA0);
                break;
            case TEID_ALG_RSA2048:
                if (clearData.size() != 256) {
                    return 0xe0100006L;//length of data error
                }
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x48;
                CLARequest[2] = (byte) 0x40;
                CLARequest[3] = (byte) 0x02;
                TLVData.add((byte) 0xC2);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((publicKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (publicKeyFileId & 0xff));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x82);
                TLVData.add((byte) 0x01);
                TLVData.add((byte) 0x00);
                break;
            // The SM2 plaintext is 32 bytes, so the data field is 4+4+32 = 40 bytes.
            case TEID_ALG_SM2:
                if (clearData.size() != 0x20) {
                    return 0xe0100006L;
                }
                CLARequest[0] = (byte) 0x80;
                CLARequest[1] = (byte) 0x4E;
                CLARequest[2] = (byte) 0x00;
                CLARequest[3] = (byte) 0x00;
                TLVData.add((byte) 0xC2);
                TLVData.add((byte) 0x02);
                TLVData.add((byte) ((publicKeyFileId & 0xff00) >> 8));
                TLVData.add((byte) (publicKeyFileId & 0xFF));
                TLVData.add((byte) 0xC1);
                TLVData.add((byte) 0x82); //0x0020 bytes of data follow
                TLVData.add((byte) 0x00);
                TLVData.add((byte) 0x20);
                break;
            default:
                return 0xe0100007L;
        }

        TLVData.addAll(clearData);
        // Unlike asymDecrypt, Le 00 is appended for every algorithm. Lc widens to three bytes
        // above 255 data bytes, as it does for RSA2048.
        asymEncrytApdu.build(CLARequest, ByteConverter.intToBytes(TLVData.size(), TLVData.size() > 255 ? 3 : keyIndex), TLVData, (byte) 0x00);

        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        result = cardReader.sendApdu(asymEncrytApdu.getBytes(), responseData, responseStatus);
        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            return status | 0xe0100000L;
        }
        if (null != responseData.value) {
            for (int idx = 0; idx < responseData.value.length; idx++)
                cipherData.add(responseData.value[idx]);
        }
        return 0;
    }

    /**
     * Writes five key blocks from stateInfo (blockOne..blockFive) into a key file with one 80/84
     * C6 APDU each, tagged C4..C8 in that order. A non-empty extraMac switches to CLA 0x84 with a
     * fresh challenge and a 4-byte MAC per APDU. Any failure stops the sequence, so earlier blocks
     * may already be written.
     */
    @Override
    public long writeCertificate(int puKeyFileId, SessionState stateInfo,
                                 boolean isWriteAccess, ArrayList<Byte> extraMac) {
        if (null == cardReader) {
            return 0xe0130019L;
        }
        byte[] P2CTR = new byte[5];
        P2CTR[0] = (byte) 0xC4;
        P2CTR[1] = (byte) 0xC5;
        P2CTR[2] = (byte) 0xC6;
        P2CTR[3] = (byte) 0xC7;
        P2CTR[4] = (byte) 0xC8;

        byte[][] CTRData = new byte[5][];
        CTRData[0] = stateInfo.blockOne;
        CTRData[1] = stateInfo.blockTwo;
        CTRData[2] = stateInfo.blockThree;
        CTRData[3] = stateInfo.blockFour;
        CTRData[4] = stateInfo.blockFive;

        Apdu WriteCerApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        for (int i = 0; i < 5; i++) {
            boolean needMac = extraMac.size() != 0;

            int algType;
            if (needMac) {
                algType = 0x84;
            } else {
                algType = 0x80;
            }

            byte wKeyState;
            if (isWriteAccess) {
                // With isWriteAccess, P1 gets 0x80 plus (length-1) shifted into bits 2..5, so
                // length 3 gives 0x88. Without it, the state bits are 0.
                wKeyState = (byte) (0x80 | (((stateInfo.length - 1) << 2) & 0x3c));
            } else {
                wKeyState = 0x00;
            }

            byte P1;
            int keyWriteOffset;
            int offsetLength;
            int keyLengthofBytes;
            // Sets the algorithm bits in P1 (0, 1, 3), the offset field (0x40 or 0x50 in one byte,
            // or 81 80 in two bytes) and the bytes taken from each block (64, 80 or 128). Each
            // block array must hold at least that many bytes. Any other algorithm returns
            // 0xe0100007.
            switch (stateInfo.asymAlg) {
                case TEID_ALG_RSA1024:
                    P1 = (byte) (wKeyState | 0x00);
                    keyWriteOffset = 0x40;
                    offsetLength = 1;
                    keyLengthofBytes = 0x40;
                    break;
                case TEID_ALG_RSA1280:
                    P1 = (byte) (wKeyState | 0x01);
                    keyWriteOffset = 0x50;
                    offsetLength = 1;
                    keyLengthofBytes = 0x50;
                    break;
                case TEID_ALG_RSA2048:
                    P1 = (byte) (wKeyState | 0x03);
                    keyWriteOffset = 0x8180;
                    offsetLength = 2;
                    keyLengthofBytes = 0x80;
                    break;
                default:
                    return 0xe0100007L;
            }

            // Lc is the offset width, one tag byte, the block bytes and the four C0 TLV bytes,
            // plus 4 when a MAC follows. RSA1024 gives 1+1+64+4 = 70, or 74 with a MAC.
            int totalLengthOfData = offsetLength + 1 + keyLengthofBytes + 4;

            ArrayList<Byte> pubKeyTlvData = new ArrayList<Byte>();
            pubKeyTlvData.add((byte) 0xc0);
            pubKeyTlvData.add((byte) 0x02);
            pubKeyTlvData.addAll(ByteConverter.intToBytes(puKeyFileId, 2));
            pubKeyTlvData.add(P2CTR[i]);
            pubKeyTlvData.addAll(ByteConverter.intToBytes(keyWriteOffset, offsetLength));
            for (int j = 0; j < keyLengthofBytes; j++) {
                pubKeyTlvData.add(CTRData[i][j]);
            }

            if (needMac) {
                totalLengthOfData = totalLengthOfData + 4;
            }

            ArrayList<Byte> hostRandomArrayList = new ArrayList<>();
            ArrayList<Byte> apduHeaderArrayList = new ArrayList<>();

            apduHeaderArrayList.add((byte) algType);
            apduHeaderArrayList.add((byte) 0xC6);
            apduHeaderArrayList.add(P1);
            apduHeaderArrayList.add((byte) 0x01);
            apduHeaderArrayList.addAll(ByteConverter.intToBytes(totalLengthOfData, keyIndex));
            apduHeaderArrayList.addAll(pubKeyTlvData);

            // The MAC covers the full header, Lc and data already assembled, and uses an 8-byte
            // challenge read just before this APDU is sent.
            if (needMac) {
                long result = readCardData(8, hostRandomArrayList);
                if (0 != result) {
                    return result;
                }

                ArrayList<Byte> mac = new ArrayList<Byte>();

                if (!computeMac(hostRandomArrayList, hostRandomArrayList.size(), apduHeaderArrayList, apduHeaderArrayList.size(), extraMac, extraMac.size(), mac)) {
                    return 0xe0109302L;
                }

                apduHeaderArrayList.addAll(mac);
            }

            WriteCerApdu.build(apduHeaderArrayList);

            ByteHolder responseData = new ByteHolder();
            ByteHolder responseStatus = new ByteHolder();

            long result = cardReader.sendApdu(WriteCerApdu.getBytes(), responseData, responseStatus);

            if (0 != result) {
                return result;
            }
            int status = ByteConverter.toInt(responseStatus.value);
            if (0x9000 != status) {
                return status | 0xe0100000L;
            }
        }
        return 0;
    }

    /**
     * Writes a public key's modulus and its 4-byte trailer from stateInfo into a key file. RSA2048
     * takes a separate plain path through setFileAccess. RSA1024 and RSA1280 use two 80/84 C6
     * passes, optionally MAC-protected with extraMac like writeCertificate. Other algorithms
     * return 0xe0100007.
     */
    @Override
    public long writeKeyFile(int keyFileId, ChannelState stateInfo,
                             boolean isWriteAccess, ArrayList<Byte> extraMac) {

        if (null == cardReader) {
            return 0xe0130019L;
        }

        long result = 0;
        Apdu WriteKeyFileApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);

        ArrayList<Byte> headerData = new ArrayList<>();

        // The RSA2048 file body is 01 00, then 256 modulus bytes, then 4 trailer bytes, written
        // from offset 0. These 262 bytes go as UPDATE BINARY chunks of 240 and 22, with no MAC and
        // no state bits.
        if (stateInfo.asymAlg == AsymmetricAlg.TEID_ALG_RSA2048) {
            //write the data to the file directly
            headerData.add((byte) 0x01);
            headerData.add((byte) 0x00);

            for (int idx = 0; idx < 256; idx++) {
                headerData.add(stateInfo.responseBuffer[idx]);
            }

            for (int idx = 0; idx < 4; idx++) {
                headerData.add(stateInfo.challenge[idx]);
            }

            result = setFileAccess(keyFileId, 0, headerData, false);
            if (0 != result) {
                return result;
            }

            return 0;
        }

        // Pass 0 writes the modulus (128 or 160 bytes) under tag C3 with a two-byte offset field
        // of 81 80 or 81 A0. Pass 1 writes the 4 challenge bytes under tag C9 with a one-byte
        // offset field of 04.
        for (int i = 0; i < 2; i++) {
            boolean p1c5 = extraMac.size() != 0;

            int wKeyOffset;
            int offsetLength;
            int wKeyLength;

            if (i == 0) {
                switch (stateInfo.asymAlg) {
                    case TEID_ALG_RSA1024:
                        wKeyOffset = 0x8180;
                        offsetLength = 2;
                        wKeyLength = 128;
                        break;
                    case TEID_ALG_RSA1280:
                        wKeyOffset = 0x81A0;
                        offsetLength = 2;
                        wKeyLength = 160;
                        break;
                    default:
                        return 0xe0100007L;
                }
            } else {
                wKeyLength = 4;
                wKeyOffset = 4;
                offsetLength = 1;
            }

            int p1c1;
            if (p1c5) {
                p1c1 = 0x84;
            } else {
                p1c1 = 0x80;
            }

            int currentKeySize;
            for (int remaining = wKeyLength; remaining > 0; remaining -= currentKeySize) {
                byte wKeyState;
                // The access-state bits are applied only on the modulus pass. The trailer pass
                // always sends state 0.
                if (isWriteAccess && i == 0) {
                    wKeyState = (byte) (0x80 | (((stateInfo.length - 1) << 2) & 0x3c));
                } else {
                    wKeyState = 0x00;
                }

                byte flag;
                switch (stateInfo.asymAlg) {
                    case TEID_ALG_RSA1024:
                        flag = (byte) (wKeyState | 0x00);
                        break;
                    case TEID_ALG_RSA1280:
                        flag = (byte) (wKeyState | 0x01);
                        break;
                    default:
                        return 0xe0100007L;
                }

                byte P1;
                // Fields of 256 bytes or more would be split into fileChunkSize pieces marked 0x20
                // first, 0x40 middle and 0x60 last. Shorter fields go in one APDU with no packet
                // bits.
                if (wKeyLength >= 256) {
                    currentKeySize = fileChunkSize;
                    if (remaining <= currentKeySize) {
                        currentKeySize = remaining;
                    }
                    if (remaining == wKeyLength) {
                        P1 = (byte) (flag | 0x20);
                    } else if (remaining + currentKeySize == wKeyLength) {
                        P1 = (byte) (flag | 0x60);
                    } else {
                        P1 = (byte) (flag | 0x40);
                    }
                } else {
                    P1 = (byte) (flag | 0x00);
                    currentKeySize = wKeyLength;
                }

                // Lc counts the offset width, the tag, the payload and the 4-byte C0 TLV, so
                // RSA1024 pass 0 is 2+1+128+4 = 135 and pass 1 is 1+1+4+4 = 10. Each grows by 4
                // with a MAC.
                int realTLVLength = offsetLength + 1 + currentKeySize + 4;

                headerData = new ArrayList<>();
                headerData.add((byte) 0xC0);
                headerData.add((byte) 0x02);
                headerData.addAll(ByteConverter.intToBytes(keyFileId, 2));

                if (i == 0) {
                    headerData.add((byte) 0xC3);
                } else {
                    headerData.add((byte) 0xC9);
                }
                headerData.addAll(ByteConverter.intToBytes(wKeyOffset, offsetLength));

                if (i == 0) {
                    for (int j = 0; j < wKeyLength; j++) {
                        headerData.add(stateInfo.responseBuffer[j]);
                    }
                } else if (i == 1) {
                    for (int j = 0; j < 4; j++) {
                        headerData.add(stateInfo.challenge[j]);
                    }
                }
                if (p1c5) {
                    //extra 4 bytes for mac
                    realTLVLength = realTLVLength + 4;
                }

                ArrayList<Byte> hostRandomArrayList = new ArrayList<>();
                ArrayList<Byte> apduHeaderArrayList = new ArrayList<>();

                //生成 CMD报文
                apduHeaderArrayList.add((byte) p1c1);
                apduHeaderArrayList.add((byte) 0xC6);
                apduHeaderArrayList.add(P1);
                apduHeaderArrayList.add((byte) 0x01);
                apduHeaderArrayList.addAll(ByteConverter.intToBytes(realTLVLength, keyIndex));
                apduHeaderArrayList.addAll(headerData);

                // Each MAC-protected APDU reads its own 8-byte challenge and MACs the bytes built
                // so far. A MAC failure returns 0xe0109302 before that APDU is sent.
                if (p1c5) {
                    result = readCardData(8, hostRandomArrayList);
                    if (0 != result) {
                        return result;
                    }

                    ArrayList<Byte> mac = new ArrayList<Byte>();

                    if (!computeMac(hostRandomArrayList, hostRandomArrayList.size(), apduHeaderArrayList, apduHeaderArrayList.size(), extraMac, extraMac.size(), mac)) {
                        return 0xe0109302L;
                    }

                    apduHeaderArrayList.addAll(mac);
                }

                WriteKeyFileApdu.build(apduHeaderArrayList);
                ByteHolder responseData = new ByteHolder();
                ByteHolder responseStatus = new ByteHolder();
                result = cardReader.sendApdu(WriteKeyFileApdu.getBytes(), responseData, responseStatus);

                if (0 != result) {
                    return result;
                }

                int status = ByteConverter.toInt(responseStatus.value);
                if (0x9000 != status) {
                    return status | 0xe0100000L;
                }
            }
        }
        return 0;
    }

    /**
     * Has two modes chosen by keyUseType. With a null or unlisted type, the stored public key is
     * read from prvKeyFileId into stateInfo. With one of the three export types, two 80 C9 APDUs
     * are sent: the first returns data appended to outputData, and the second returns a public key
     * copied into stateInfo. prvKeyFileId must pass checkLimitLength in both modes.
     */
    @Override
    public long signData(AsymmetricAlg iccAlg, int prvKeyFileId,
                         ChannelState stateInfo,
                         int flag,
                         AsymmetricAlg priviteKeyType,
                         ExportPublicKeyType keyUseType, HashAlg hashType,
                         ArrayList<Byte> outputData) {

        if (null == cardReader) {
            return 0xe0130019L;
        }

        ArrayList<Byte> keyData = new ArrayList<Byte>();
        Apdu signDataApdu = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);

        boolean appendPublicKeyType = false;
        if (null != keyUseType) {
            switch (keyUseType) {
                case TEID_EXPORT_PUBLIC_KEY_ONLY_LENGTH:
                case TEID_EXPORT_PUBLIC_KEY_TYPE_LENGTH:
                case TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH:
                    appendPublicKeyType = true;
                    break;
                default:
                    appendPublicKeyType = false;
                    break;
            }
        }

        long result = checkLimitLength(prvKeyFileId);
        if (0 != result) {
            return result;
        }

        // The stored key is read from file offset 2, at 132, 164 or 260 bytes for the RSA sizes
        // (modulus plus 4) and 64 for SM2. readFile also selects the file.
        if (!appendPublicKeyType) {
            // read the stored public key from the key file
            int keylength;
            switch (iccAlg) {
                case TEID_ALG_RSA1024:
                    keylength = 132;
                    break;
                case TEID_ALG_RSA1280:
                    keylength = 164;
                    break;
                case TEID_ALG_RSA2048:
                    keylength = 260;
                    break;
                case TEID_ALG_SM2:
                    keylength = 64;
                    break;
                default:
                    return 0xe0100007L;
            }
            result = readFile(prvKeyFileId, 2, keylength, keyData);
            if (0 != result) {
                return result;
            }

            stateInfo.asymAlg = iccAlg;

            // For RSA, the last 4 bytes go to challenge and the rest to responseBuffer, so RSA1024
            // fills responseBuffer[0..127] and challenge[0..3]. SM2's 64 bytes go to headerBuffer.
            switch (iccAlg) {
                case TEID_ALG_RSA1024:
                case TEID_ALG_RSA1280:
                case TEID_ALG_RSA2048:
                    for (int idx = 0; idx < (keylength - 4); idx++) {
                        stateInfo.responseBuffer[idx] = keyData.get(idx);
                    }

                    for (int idx = (keylength - 4); idx < keylength; idx++) {
                        stateInfo.challenge[idx + 4 - keylength] = keyData.get(idx);
                    }
                    break;
                case TEID_ALG_SM2:
                    for (int idx = 0; idx < keylength; idx++) {
                        stateInfo.headerBuffer[idx] = keyData.get(idx);
                    }
                    break;
                default:
                    return 0xe0100007L;
            }
        } else {
            // Pass 0 (P2 high bit clear) sends the key file id and flag and collects outputData.
            // Pass 1 (P2 high bit set) fetches the public key. P2 also carries the hash code, 0
            // for SM3 or 1 for SHA-1.
            for (int i = 0; i < 2; i++) {
                int p1C1;

                if (i == 0) {
                    p1C1 = 0x00;
                } else {
                    p1C1 = 0x80;
                }

                byte hashType1;
                int hashLength1;

                switch (hashType) {
                    case TEID_ALG_SM3:
                        hashType1 = (byte) (p1C1 | 0x00);
                        hashLength1 = 32;
                        break;
                    case TEID_ALG_SHA1:
                        hashType1 = (byte) (p1C1 | 0x01);
                        hashLength1 = 20;
                        break;
                    default:
                        return 0xe0100007L;
                }

                int p1C0;
                int modulusLength;
                // P1 is assembled in layers: 0x80 for an SM2 card key, then the private key type
                // (0 RSA1024, 1 RSA1280, 2 SM2), then the export type (0x00, 0x20, 0x40). An
                // RSA1280 card key with an SM2 private key and type-length export gives 0x22.
                // RSA2048 is not accepted as the private key type.
                switch (iccAlg) {
                    case TEID_ALG_RSA1024:
                        p1C0 = 0x00;
                        modulusLength = 128;
                        break;
                    case TEID_ALG_RSA1280:
                        p1C0 = 0x00;
                        modulusLength = 160;
                        break;
                    case TEID_ALG_RSA2048:
                        p1C0 = 0x00;
                        modulusLength = 256;
                        break;
                    case TEID_ALG_SM2:
                        p1C0 = 0x80;
                        modulusLength = 64;
                        break;
                    default:
                        return 0xe0100007L;
                }

                byte p1C3;
                int kLength;
                int skip;
                switch (priviteKeyType) {
                    case TEID_ALG_RSA1024:
                        p1C3 = (byte) (p1C0 | 0x00);
                        kLength = 128;
                        skip = 3;
                        break;
                    case TEID_ALG_RSA1280:
                        p1C3 = (byte) (p1C0 | 0x01);
                        kLength = 160;
                        skip = 3;
                        break;
                    case TEID_ALG_SM2:
                        p1C3 = (byte) (p1C0 | 0x02);
                        kLength = 64;
                        skip = 2;
                        break;
                    default:
                        return 0xe0100007L;
                }

                // skip is the number of leading response bytes dropped from pass 0 output: 3 for
                // RSA private keys and 2 for SM2, forced to 2 for the random-hash export.
                if (keyUseType == ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH) {
                    skip = 2;
                }

                // On pass 1, tLength is the public key response size, modulusLength+9, so RSA1024
                // gives 137 = 3 leading bytes + 128 modulus + 2 + 4 trailer. The pass 0 value is
                // computed but not sent.
                byte P1;
                int tLength;
                switch (keyUseType) {
                    case TEID_EXPORT_PUBLIC_KEY_ONLY_LENGTH:
                        P1 = (byte) (p1C3 | 0x00);
                        if (i != 0) {
                            tLength = modulusLength + 9;
                        } else {
                            tLength = skip + kLength;
                        }
                        break;
                    case TEID_EXPORT_PUBLIC_KEY_TYPE_LENGTH:
                        P1 = (byte) (p1C3 | 0x20);
                        if (i != 0) {
                            tLength = modulusLength + 9;
                        } else {
                            tLength = skip + kLength;
                        }
                        break;
                    case TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH:
                        P1 = (byte) (p1C3 | 0x40);
                        if (i == 0) {
                            tLength = skip + hashLength1;
                        } else {
                            tLength = modulusLength + 9;
                        }
                        break;
                    default:
                        return 0xe0100005L;
                }

                ArrayList<Byte> headerData = new ArrayList<Byte>();
                headerData.add((byte) 0x80);
                headerData.add((byte) 0xC9);
                headerData.add(P1);
                headerData.add(hashType1);

                // Pass 0 sends Lc 8 with C0 02 file id and C2 02 flag, where the random-hash
                // export overrides the flag with 0xA0F2. Pass 1 sends only tLength as one byte.
                // Both end with 00.
                if (i == 0) {
                    headerData.addAll(ByteConverter.intToBytes(8, keyIndex));
                    headerData.add((byte) 0xC0);
                    headerData.add((byte) 0x02);
                    headerData.addAll(ByteConverter.intToBytes(prvKeyFileId, 2));
                    headerData.add((byte) 0xC2);
                    headerData.add((byte) 0x02);

                    if (keyUseType == ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH) {
                        flag = 0xA0F2;
                    }
                    headerData.addAll(ByteConverter.intToBytes(flag, 2));
                } else {
                    headerData.addAll(ByteConverter.intToBytes(tLength, keyIndex));
                }

                headerData.add((byte) 0x00);

                signDataApdu.build(headerData);

                ByteHolder responseData = new ByteHolder();
                ByteHolder responseStatus = new ByteHolder();
                result = cardReader.sendApdu(signDataApdu.getBytes(), responseData, responseStatus);

                if (0 != result) {
                    return result;
                }
                int status = ByteConverter.toInt(responseStatus.value);
                if (0x9000 != status) {
                    return status | 0xe0100000L;
                }

                stateInfo.asymAlg = iccAlg;

                // Pass 1 copies modulus bytes from offset 3 into responseBuffer, skips 2 bytes,
                // then copies 4 bytes into challenge. For RSA1024 these are bytes 3..130 and
                // 133..136.
                if (i == 0) {
                    for (; skip < responseData.value.length; skip++) {
                        outputData.add(responseData.value[skip]);
                    }
                } else {
                    for (int k = 0x03; k < modulusLength + 0x03; k++) {
                        stateInfo.responseBuffer[k - 0x03] = responseData.value[k];
                    }
                    for (int k = modulusLength + 0x03 + 2; k < modulusLength + 0x03 + 2 + 0x04; k++) {
                        stateInfo.challenge[k - (modulusLength + 0x03 + 2)] = responseData.value[k];
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Sends someRandomBytes as the data of 00 82 00 00 with a one-byte Lc. The response data is
     * discarded, and only the status word decides the result.
     */
    @Override
    public long readData(ArrayList<Byte> someRandomBytes, int length) {
        if (null == cardReader) {
            return 0xe0130019L;
        }

        Apdu readFileData = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        readFileData.build((byte) 0x00,
                (byte) 0x82,
                (byte) 0x00,
                (byte) 0x00,
                ByteConverter.intToBytes(someRandomBytes.size(), keyIndex),
                someRandomBytes);
        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();
        long result = cardReader.sendApdu(readFileData.getBytes(), responseData, responseStatus);
        if (0 != result) {
            return result;
        }

        int status = ByteConverter.toInt(responseStatus.value);

        if (0x9000 != status) {
            return status | 0xe0100000L;
        }
        return 0;
    }

    /**
     * Runs 80 4A to load or obtain a symmetric key. P1 is the algorithm slot, and P2 packs the
     * wrapping, key type, byte order and key index. A non-zero eidPuKeyFileId means the key
     * material is wrapped by that public key file. keyinfo is both input and output: with
     * TEID_ALG_0XFF its value picks the slot, and afterwards it holds the card's returned number
     * plus 1, or 0 for TEID_ALG_0XFF.
     */
    @Override
    public long symmetricCrypt(ArrayList<Byte> encryptData, SymmetricAlg symAlg, int eidPuKeyFileId, EndianType encodeDataType,
                               IntHolder keyinfo, AsymmetricAlg keyType) {

        if (null == cardReader) {
            return 0xe0130019L;
        }

        Apdu.CardType cardType = Apdu.CardType.EID_SMART_CARD;
        Apdu symmetricCrypt = new Apdu(channelId, cardType);

        byte keyLength = 0;
        ArrayList<Byte> data = new ArrayList<Byte>();
        boolean needcrypt = 0 != eidPuKeyFileId;
        if (needcrypt) {
            long result = checkLimitLength(eidPuKeyFileId);
            if (0 != result) {
                return result;
            }
        }
        int keyTableIndex;
        int mLenEncrypt;
        // Sets P1 and the plain key length: 0xFF with 0 bytes, SM4 2/16, DES 4/8, AES128 5/16,
        // AES192 6/24. Any other algorithm returns 0xe0100007.
        switch (symAlg) {
            case TEID_ALG_0XFF:
                keyTableIndex = 0xFF;
                mLenEncrypt = 0;
                break;
            case TEID_ALG_SM4:
                keyTableIndex = 2;
                mLenEncrypt = 16;
                break;
            case TEID_ALG_DES:
                keyTableIndex = 4;
                mLenEncrypt = 8;
                break;
            case TEID_ALG_AES128:
                keyTableIndex = 5;
                mLenEncrypt = 16;
                break;
            case TEID_ALG_AES192:
                keyTableIndex = 6;
                mLenEncrypt = 24;
                break;
            default:
                return 0xe0100007L;
        }

        // P2 bits: 0x80 when wrapped, key type 0x00 for RSA1024, 0x60 for RSA2048 or 0x20 for SM2,
        // and 0x10 for big endian. SM4 wrapped by RSA1024 in big endian gives 0x80|0x10|0x01 =
        // 0x91.
        byte P2;
        if (needcrypt) {
            P2 = (byte) 0x80;
        } else {
            P2 = 0x00;
        }
        if (needcrypt) {
            switch (keyType) {
                case TEID_ALG_RSA1024:
                    P2 |= 0x00;
                    break;
                case TEID_ALG_RSA2048:
                    P2 |= 0x60;
                    break;
                case TEID_ALG_SM2:
                    P2 |= 0x20;
                    break;
                default:
                    return 0xe0100007L;
            }
        }
        if (null == encodeDataType) {
            return 0xe0100005L;
        }
        switch (encodeDataType) {
            case TEID_BIG_ENDIAN:
                P2 |= 0x10;
                break;
            case TEID_LITTLE_ENDIAN:
                P2 |= 0x00;
                break;
            default:
                return 0xe0100005L;
        }
        // Named algorithms set bit 0. TEID_ALG_0XFF puts keyinfo.value-1 in the low three bits, so
        // keyinfo 3 gives 2.
        if (symAlg != SymmetricAlg.TEID_ALG_0XFF) {
            P2 |= 0x01;
        } else {
            P2 |= (keyinfo.value - 1) & 7;
        }

        // Wrapped data is the C2 file id TLV plus a C1 TLV around encryptData. The Lc is fixed at
        // 0x87 for RSA1024 (7 header bytes + 128) and mLenEncrypt+104 for SM2 (120 for SM4). For
        // RSA2048 the data is over 255 bytes, so its size replaces keyLength below.
        if (needcrypt) {
            switch (keyType) {
                case TEID_ALG_RSA1024:
                    keyLength = (byte) 0x87;
                    data.add((byte) 0xC2);
                    data.add((byte) 0x02);
                    data.add((byte) ((eidPuKeyFileId & 0xff00) >> 8));
                    data.add((byte) (eidPuKeyFileId & 0xff));
                    data.add((byte) 0xC1);
                    data.add((byte) 0x81);
                    data.add((byte) 0x80);
                    data.addAll(encryptData);
                    break;
                case TEID_ALG_RSA2048:
                    keyLength = 8;
                    data.add((byte) 0xC2);
                    data.add((byte) 0x02);
                    data.add((byte) ((eidPuKeyFileId & 0xff00) >> 8));
                    data.add((byte) (eidPuKeyFileId & 0xff));
                    data.add((byte) 0xC1);
                    data.add((byte) 0x82);
                    data.add((byte) 0x01);
                    data.add((byte) 0x00);
                    data.addAll(encryptData);
                    break;
                case TEID_ALG_SM2:
                    keyLength = (byte) (mLenEncrypt + 104);
                    data.add((byte) 0xC2);
                    data.add((byte) 0x02);
                    data.add((byte) ((eidPuKeyFileId & 0xff00) >> 8));
                    data.add((byte) (eidPuKeyFileId & 0xff));
                    data.add((byte) 0xC1);
                    data.add((byte) 0x82);
                    data.add((byte) ((encryptData.size() & 0xff00) >> 8));
                    data.add((byte) (encryptData.size() & 0xff));
                    data.addAll(encryptData);
                    break;
                default:
                    return 0xe0100007L;
            }
        } else {
            // Plain data must be exactly the key length, otherwise 0xe0100006. For TEID_ALG_0XFF
            // that length is 0, so the data stays empty and Lc stays 0.
            if (mLenEncrypt != encryptData.size()) {
                return 0xe0100006L;
            }
            if (symAlg != SymmetricAlg.TEID_ALG_0XFF) {
                data.add((byte) 0xC1);
                data.add((byte) mLenEncrypt);
                keyLength = (byte) (mLenEncrypt + 2);
                data.addAll(encryptData);
            }
        }

        // Data over 255 bytes gets a three-byte Lc taken from the real size. Otherwise the
        // precomputed keyLength is the one-byte Lc. Le 00 is always appended.
        symmetricCrypt.build((byte) 0x80, (byte) 0x4A, (byte) keyTableIndex, P2, data.size() > 255 ? ByteConverter.intToBytes(data.size(), 3) : ByteConverter.intToBytes(keyLength, keyIndex), data, (byte) 0x00);

        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();

        long result = cardReader.sendApdu(symmetricCrypt.getBytes(), responseData, responseStatus);

        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            // Only TEID_ALG_0XFF gets a second attempt on failure. That attempt sends just the
            // header and Le, and its status decides the result.
            if (symAlg.equals(SymmetricAlg.TEID_ALG_0XFF)) {
                // retry with Le only
                Apdu retryApdu = new Apdu(channelId, cardType);
                byte[] le = new byte[1];
                le[0] = 0x00;
                retryApdu.build((byte) 0x80, (byte) 0x4A, (byte) keyTableIndex, P2, le);

                result = cardReader.sendApdu(retryApdu.getBytes(), responseData, responseStatus);

                if (0 != result) {
                    return result;
                }
                status = ByteConverter.toInt(responseStatus.value);
            }
            if (0x9000 != status)
                return status | 0xe0100000L;
        }
        // A named algorithm stores the parsed response plus 1 in keyinfo. A parse failure returns
        // 0xe010001f, and an empty response leaves keyinfo at 1.
        keyinfo.value = 0;
        if (symAlg != SymmetricAlg.TEID_ALG_0XFF) {
            if (null != responseData.value) {
                try {
                    keyinfo.value = ByteConverter.parseInt(responseData.value);
                } catch (IllegalArgumentException e) {
                    return 0xe010001fL;
                }
            }
            keyinfo.value++;
        }
        return 0;
    }

    /**
     * Fetches the key in plain form through getCryptoKey, with no wrapping file and no asymmetric
     * algorithm.
     */
    @Override
    public long initSymmetricKey(int dwType, SymmetricAlg symAlg, ArrayList<Byte> keyData) {
        return getCryptoKey(false, dwType, 0, null, symAlg, keyData);
    }

    /**
     * Splits clearData into card-sized blocks and sends them through symmetricDecrypt, appending
     * each output to cipherData. isEncrypt picks the direction bit, and keyType is reduced by one
     * before it is sent. A failing block stops the run and returns its code, leaving earlier
     * output in cipherData.
     */
    @Override
    public long symmetricEncrypt(boolean isEncrypt, SymmetricAlg symAlg, int keyType, SymmetricAlgMode encryptMode, ArrayList<Byte> iv, ArrayList<Byte> clearData, ArrayList<Byte> cipherData) {
        ArrayList<Byte> ivTemp = null;
        ArrayList<Byte> vecOut = new ArrayList<Byte>();
        int dwSize;
        long result;

        // Block size is 16 for SM4 and 8 for DES, AES128 and AES192. Other algorithms return
        // 0xe0100007, and modes other than CBC and ECB return 0xe0100005.
        switch (symAlg) {
            case TEID_ALG_SM4:
                dwSize = 0x10;
                break;
            case TEID_ALG_DES:
            case TEID_ALG_AES128:
            case TEID_ALG_AES192:
                dwSize = 8;
                break;
            default:
                return 0xe0100007L;
        }

        switch (encryptMode) {
            case TEID_MODE_CBC:
            case TEID_MODE_ECB:
                break;
            default:
                return 0xe0100005L;
        }

        if (null != iv && iv.size() > 0) {
            ivTemp = iv;
        }

        keyType--;

        int uiSize = clearData.size();
        // Input of at most one block goes as a single block (type 0) with the caller's iv. An
        // empty iv list adds no bytes.
        if (uiSize <= dwSize) {
            return symmetricDecrypt(isEncrypt, keyType, encryptMode, 0, clearData, cipherData, iv);
        }
        //mutile apdu commands are need
        ArrayList<Byte> dateBlockIn = new ArrayList<Byte>();
        //first data block
        for (int i = 0; i < dwSize; i++) {
            dateBlockIn.add(clearData.get(i));
        }

        // The first block (type 1) carries the IV, set only when iv is non-empty. Later blocks
        // pass none.
        result = symmetricDecrypt(isEncrypt, keyType, encryptMode, 1, dateBlockIn, vecOut, ivTemp);
        if (0 != result) return result;
        cipherData.addAll(vecOut);
        vecOut.clear();

        uiSize = uiSize - dwSize;
        int index = 1;
        // Middle blocks (type 2) continue while more than one block remains, so the last block
        // (type 3) holds 1..dwSize bytes. 40 bytes of DES go as 8 first, three 8-byte middle
        // blocks and 8 last. 20 bytes of SM4 go as 16 first and 4 last.
        while (uiSize > dwSize) {
            dateBlockIn.clear();
            for (int i = index * dwSize; i < index * dwSize + dwSize; i++) {
                dateBlockIn.add(clearData.get(i));
            }

            result = symmetricDecrypt(isEncrypt, keyType, encryptMode, 2, dateBlockIn, vecOut, null);
            if (0 != result) return result;
            cipherData.addAll(vecOut);
            vecOut.clear();

            uiSize = uiSize - dwSize;
            index++;
        }

        //last data block
        dateBlockIn.clear();
        for (int i = index * dwSize; i < index * dwSize + uiSize; i++) {
            dateBlockIn.add(clearData.get(i));
        }

        result = symmetricDecrypt(isEncrypt, keyType, encryptMode, 3, dateBlockIn, vecOut, null);
        if (0 != result) return result;
        cipherData.addAll(vecOut);
        return 0;
    }

    /**
     * Sends one 80 FA block in either direction. P1 is the block type (0 single, 1 first, 2
     * middle, 3 last). Only single and first blocks carry the parameters: P2 0x40, plus 0x80 for
     * decrypt and 0x01 for CBC, and data 00 00, the two-byte keyType, the IV, then the data.
     * Middle and last blocks send P2 0 and bare data. Other block types return 0xe0100005.
     */
    @Override
    public long symmetricDecrypt(boolean isEncrypt, int keyType, SymmetricAlgMode encryptMode, int clearDataType/*single,first,middle,last*/, ArrayList<Byte> clearData, ArrayList<Byte> cipherData, ArrayList<Byte> IV) {
        if (null == cardReader) {
            return 0xe0130019L;
        }
        Apdu symmetricDecrypt = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);

        int P2Base;
        if (isEncrypt) {
            P2Base = 0x00;
        } else {
            P2Base = 0x80;
        }

        byte P2;
        switch (clearDataType) {
            case 0:
            case 1:
                P2 = (byte) (P2Base | 0x40);
                break;
            case 2:
            case 3:
                P2 = 0x00;
                break;
            default:
                return 0xe0100005L;
        }

        switch (encryptMode) {
            case TEID_MODE_CBC:
                if (clearDataType == 0 || clearDataType == 1)
                    P2 |= 0x01;
                break;
            case TEID_MODE_ECB:
                P2 |= 0x00;
                // ECB never sends an IV, even if one was passed.
                IV = null;
                break;
            default:
                return 0xe0100005L;
        }

        ArrayList<Byte> macData = new ArrayList<Byte>();
        switch (clearDataType) {
            case 0:
            case 1:
                macData.add((byte) 0x00);
                macData.add((byte) 0x00);
                macData.add((byte) ((keyType & 0xFF00) >> 8));
                macData.add((byte) (keyType & 0xFF));
                if (null != IV)
                    macData.addAll(IV);
                macData.addAll(clearData);
                break;
            case 2:
            case 3:
                macData.addAll(clearData);
                break;
            default:
                return 0xe0100005L;
        }

        byte P1 = (byte) clearDataType;
        // Lc is one byte from keyIndex and Le 00 is added. A decrypt CBC first block with keyType
        // 1, an 8-byte IV and 8 data bytes gives P1 01, P2 C1 and Lc 0x14.
        symmetricDecrypt.build((byte) 0x80, (byte) 0xFA, P1, P2, ByteConverter.intToBytes(macData.size(), keyIndex), macData, (byte) 0x00);

        ByteHolder responseData = new ByteHolder();
        ByteHolder responseStatus = new ByteHolder();

        long result = cardReader.sendApdu(symmetricDecrypt.getBytes(), responseData, responseStatus);

        if (0 != result) {
            return result;
        }
        int status = ByteConverter.toInt(responseStatus.value);
        if (0x9000 != status) {
            // Any failure other than 6985 is retried once without Le, and that attempt's status
            // decides the result.
            if (0x6985 != status) {
                // retry without Le
                symmetricDecrypt.build((byte) 0x80, (byte) 0xFA, P1, P2, ByteConverter.intToBytes(macData.size(), keyIndex), macData);

                result = cardReader.sendApdu(symmetricDecrypt.getBytes(), responseData, responseStatus);

                if (0 != result) {
                    return result;
                }
                status = ByteConverter.toInt(responseStatus.value);
            }
            if (0x9000 != status) {
                return status | 0xe0100000L;
            }
        }
        // The response bytes are appended to cipherData, so the caller's list gathers output
        // across blocks.
        for (int idx = 0; idx < responseData.value.length; idx++)
            cipherData.add(responseData.value[idx]);

        return 0;
    }

    /**
     * Routes to symmetricEncrypt with isEncrypt true, so the card gets the encrypt direction with
     * P2 bit 0x80 clear.
     */
    @Override
    public long symmetricMac(int keyType, SymmetricAlgMode encryptMode, ArrayList<Byte> iv, SymmetricAlg symAlg, ArrayList<Byte> dataToMac, ArrayList<Byte> macData) {
        return symmetricEncrypt(true, symAlg, keyType, encryptMode, iv, dataToMac, macData);
    }

    /**
     * Routes to symmetricEncrypt with isEncrypt false, so every first or single block carries the
     * 0x80 direction bit.
     */
    @Override
    public long symmetricCipherInit(int keyType, SymmetricAlgMode encryptMode, ArrayList<Byte> iv, SymmetricAlg symAlg, ArrayList<Byte> dataToEncrypt, ArrayList<Byte> encryptedData) {
        return symmetricEncrypt(false, symAlg, keyType, encryptMode, iv, dataToEncrypt, encryptedData);
    }

}
