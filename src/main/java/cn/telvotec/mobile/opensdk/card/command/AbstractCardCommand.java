/*
 * Sends ISO 7816-style APDUs through a CardReader to an eID applet and turns the replies into
 * results and status codes. Subclasses supply most card operations. This base class holds the
 * channel and range state they share, and it implements the SELECT and reply parsing into KeyInfo,
 * hashing on the card, and READ BINARY. Hashing must run in order: startHash, then updateHash any
 * number of times, then finishHash, whose last block returns the digest. A nonzero reader result
 * passes through unchanged, a status word other than 9000 is ORed into 0xE0100000, and the local
 * checks return fixed 0xE010xxxx codes.
 */
package cn.telvotec.mobile.opensdk.card.command;

import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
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
import cn.telvotec.mobile.opensdk.defines.IntHolder;
import cn.telvotec.mobile.opensdk.defines.LengthRange;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.AlgorithmCode;
import cn.telvotec.mobile.opensdk.defines.CapabilityCode;
import cn.telvotec.mobile.opensdk.defines.KeyFile;
import cn.telvotec.mobile.opensdk.defines.KeyInfo;
import cn.telvotec.mobile.opensdk.defines.SecondVersionCode;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class AbstractCardCommand {
    public static final int MODE_PLAIN = 0x00;
    /**
     * updateHash and finishHash split input into blocks of at most this many bytes. Each block's
     * length goes into one length byte and its Le is length+2, so 64 gives 66, which still fits a
     * byte.
     */
    public static final int MAX_CHUNK_SIZE = 64;
    public static final int MAX_BLOCK_SIZE = 128;

    /**
     * initHash, sendHashBlock and sendFinalHashBlock put these in P2 of the hash commands: SHA1
     * maps to 1, SHA256 to 2 and SM3 to 3. HASH_NONE is only the starting value, because the
     * default branch returns before any APDU is built.
     */
    public static final int HASH_NONE = 0x00;
    public static final int HASH_TYPE_1 = 0x01;
    public static final int HASH_TYPE_2 = 0x02;
    public static final int HASH_TYPE_3 = 0x03;

    public static final int ROLE_USER = 0x01;
    public static final int ROLE_ADMIN = 0x02;

    public static final int MODE_EXTENDED = 0x03;

    /**
     * checkInRange rejects an offset below min or above max; both bounds are inclusive.
     */
    protected LengthRange fileRange = new LengthRange();
    /**
     * readFile checks offsets against this. While it is 0, any offset of 1 or more returns
     * 0xE010001E, so only offset 0 can be read until a subclass raises it.
     */
    protected long limitOffset = 0;
    /**
     * Used by checkLimitLength: a length greater than this returns 0xE010000D, and a length equal
     * to it passes.
     */
    protected long limitLength = 0;
    /**
     * minOffset and maxOffset form the inclusive window of checkOffsetRange; with both at 0, only
     * offset 0 passes.
     */
    protected long minOffset = 0;
    protected long maxOffset = 0;
    /**
     * checkMaxRecord rejects a count greater than this with 0xE010001F.
     */
    protected long maxRecord = 0;

    protected long cardHandle = 0;

    protected int sessionId = 0;

    /**
     * Every APDU this class builds is created with this channel id, so a subclass must set it
     * before any SELECT, hash or read is sent.
     */
    protected long channelId = 0;

    protected int keyIndex = 0;

    /** Largest chunk of one READ BINARY or UPDATE BINARY. */
    protected int fileChunkSize = 0;

    /**
     * readFile checks this for null and returns 0xE0130019; the SELECT and hash senders call it
     * directly.
     */
    protected CardReader cardReader = null;

    protected KeyInfo keyInfo = null;

    /**
     * Used as the class byte for SELECT and READ BINARY; the hash commands use the proprietary
     * class 0x80 instead.
     */
    protected static final byte CLA_DEFAULT = 0x00;
    /**
     * Passed as the le argument of the hash-init command only; the block commands compute their
     * own value.
     */
    protected static final byte LE_DEFAULT = 0x04;

    /**
     * 16 hex characters, so 8 bytes. parseKeyInfo compares exactly 16 characters after tag 84 with
     * this string, in upper case.
     */
    public static final String EID_AID = "A000000003454944";

    public AbstractCardCommand(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    public CardReader getCardReader() {
        return this.cardReader;
    }

    public void setKeyInfo(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public abstract long setFileRange(LengthRange range);

    public abstract long verifyPin(RoleType role, String pin, PinResult result);

    public abstract long changePin(RoleType role, String oldPin, String newPin,
                                   PinResult result);

    public abstract long initCard();

    /**
     * Forwards the arguments by position: fileId becomes recordID, offset becomes recordCount,
     * data becomes writeAccess and the boolean becomes role. The result is whatever the subclass's
     * setFileAccess returns.
     */
    public long writeFile(int fileId, int offset, ArrayList<Byte> data,
                          boolean writeAccess) {
        return setFileAccess(fileId, offset, data, writeAccess);
    }

    public abstract long checkFileId(int fileId);

    public abstract long selectFile(int fileId);

    public abstract long writeCardData(ArrayList<Byte> data);

    public abstract long computeHash(HashAlg mode, int chunkType,
                                     ArrayList<Byte> data, ByteHolder result);

    public abstract long configure(CardInfo cardInfo);

    public abstract long setSecureMode(boolean mode);

    public abstract long setAutoReset(boolean reset);

    /**
     * Sends SELECT by name (INS A4, P1 04) for EID_AID, with the AID's length byte (8) ahead of
     * the AID, and parses the reply into target.
     */
    public long readKeyInfo(KeyInfo target) {
        Apdu apdu = new Apdu(channelId);
        byte[] aid = ByteConverter.hexToBytes(EID_AID);
        ArrayList<Byte> buffer = new ArrayList<Byte>();
        buffer.add((byte)aid.length);
        apdu.buildWithDataList(CLA_DEFAULT, (byte) 0xA4, (byte) 0x04, (byte) 0x00,
                buffer, ByteConverter.bytesToList(aid));
        ByteHolder response = new ByteHolder();
        ByteHolder statusWord = new ByteHolder();
        // A nonzero reader result is a transport failure and is returned as is, before the status
        // word is examined.
        long ret = cardReader.sendApdu(apdu.toBytes(), response, statusWord);

        if (ret != 0) {
            return ret;
        }
        // A status other than 9000 keeps its value in the low 16 bits; for example, 6A82 becomes
        // 0xE0106A82.
        int status = ByteConverter.bytesToInt(statusWord.value);
        if (status != 0x9000) {
            return status | 0xE0100000L;
        }
        byte[] data = response.value;
        return parseKeyInfo(data, target);
    }

    /**
     * Parses the SELECT reply as hex text. Empty data, any missing tag, a non-matching AID or a
     * non-second-version card clears target and still returns 0, so a zero result alone does not
     * mean fields were filled.
     */
    public long parseKeyInfo(byte[] data, KeyInfo target) {
        if (data == null || data.length == 0) {
            target.reset();
            return 0;
        }
        // The search runs on hex text, so every byte is two characters. Tag length times two skips
        // the tag and its one-byte length: with "84" at index i, the value starts at i+4.
        String info = ByteConverter.bytesToHex(data);
        String fciTag = "6F";
        String aidTag = "84";
        String proprietaryTag = "73";
        String versionTag = "92";
        String algorithmTag = "90";
        String capabilityTag = "91";
        String keyTypeTag = "94";
        String keyUsageTag = "95";
        String keyFileTag = "96";
        String tmp = null;
        int i = 0;
        if (-1 == (i = info.indexOf(fciTag))) {
            target.reset();
            return 0;
        }
        // Searches that follow look only past the 6F tag, so an 84 before it is ignored.
        tmp = info.substring(i + fciTag.length());
        if (-1 == (i = tmp.indexOf(aidTag))) {
            target.reset();
            return 0;
        }

        // If fewer than 16 characters follow the AID tag and its length, substring throws
        // StringIndexOutOfBoundsException instead of returning a code.
        if (!tmp.substring(i + aidTag.length() * 2, i + aidTag.length() * 2
                + 16).equals(EID_AID)) {
            target.reset();
            return 0;
        }
        tmp = tmp.substring(i + aidTag.length() * 2 + 16);
        if (-1 == (i = tmp.indexOf(proprietaryTag))) {
            target.reset();
            return 0;
        }
        // Unlike the other steps, this keeps tag 73 at the start of tmp, so the search for 92
        // begins at the 73 itself.
        tmp = tmp.substring(i);
        if (-1 == (i = tmp.indexOf(versionTag))) {
            target.reset();
            return 0;
        }

        // The version value is 4 hex characters, so 2 bytes.
        String versionStr = tmp.substring(i + versionTag.length() * 2, i + versionTag.length() * 2 + 4);

        // versionCode is assigned before the check below, so a card that is not second-version
        // briefly holds it until reset clears it.
        target.versionCode = new SecondVersionCode(versionStr);

        // Only second-version cards keep their parsed fields; any other version clears target.
        if (!target.versionCode.isSecondVersion()) {
            target.reset();
            return 0;
        }

        if (-1 == (i = tmp.indexOf(algorithmTag))) {
            target.reset();
            return 0;
        }

        // Cipher suite value is one byte (2 hex characters), and the search for tag 91 resumes
        // just past it.
        String algorithmStr = tmp.substring(i + algorithmTag.length() * 2, i + algorithmTag.length() * 2 + 2);

        target.algorithmCode = new AlgorithmCode(algorithmStr);
        tmp = tmp.substring(i + algorithmTag.length() * 2 + 2);
        if (-1 == (i = tmp.indexOf(capabilityTag))) {
            target.reset();
            return 0;
        }
        // The capability value is 4 hex characters (2 bytes), taken right after tag 91 and its
        // length byte.
        target.capabilityCode = new CapabilityCode(tmp.substring(i + capabilityTag.length() * 2,
                i + capabilityTag.length() * 2 + 4));
        // The next search starts 8 characters past the start of the value, 4 characters past its
        // end.
        tmp = tmp.substring(i + capabilityTag.length() * 2 + 8);
        if (-1 == (i = tmp.indexOf(keyTypeTag))) {
            target.reset();
            return 0;
        }
        // keyType and keyUsage are kept as 2-character hex strings and are not decoded here.
        target.keyType = tmp.substring(i + keyTypeTag.length() * 2,
                i + keyTypeTag.length() * 2 + 2);
        tmp = tmp.substring(i + keyTypeTag.length() * 2 + 2);
        if (-1 == (i = tmp.indexOf(keyUsageTag))) {
            target.reset();
            return 0;
        }
        target.keyUsage = tmp.substring(i + keyUsageTag.length() * 2,
                i + keyUsageTag.length() * 2 + 2);

        tmp = tmp.substring(i + keyUsageTag.length() * 2 + 2);
        if (-1 == (i = tmp.indexOf(keyFileTag))) {
            target.reset();
            return 0;
        }
        String keyFileStr = tmp.substring(i + keyFileTag.length() * 2,
                i + keyFileTag.length() * 2 + 2);

        // Only at this point are all six fields set; an earlier exit leaves target reset.
        target.keyFile = new KeyFile(keyFileStr);

        return 0;
    }

    public abstract long readData(ArrayList<Byte> data, int length);

    /**
     * Only the user and admin roles pass; any other RoleType returns 0xE010000C.
     */
    protected long checkRole(RoleType role) {
        switch (role) {
            case TEID_ROLE_USER:
            case TEID_ROLE_ADMIN:
                return 0;
            default:
                // invalid role
                return 0xE010000CL;
        }
    }

    protected long checkInRange(long offset) {
        if (offset < fileRange.min || offset > fileRange.max) {
            return 0xE010001DL;
        }
        return 0;
    }

    protected long checkLimitOffset(long offset) {
        if (offset > limitOffset) {
            return 0xE010001EL;
        }
        return 0;
    }

    protected long checkLimitLength(long length) {
        if (length > limitLength) {
            return 0xE010000DL;
        }
        return 0;
    }

    protected long checkOffsetRange(long offset) {
        if (offset < minOffset || offset > maxOffset) {
            return 0xE010000EL;
        }
        return 0;
    }

    protected long checkMaxRecord(long max) {
        if (max > maxRecord) {
            return 0xE010001FL;
        }
        return 0;
    }

    /**
     * Only CBC and ECB are accepted; every other mode returns 0xE010000B.
     */
    protected long checkSymmetricMode(SymmetricAlgMode mode) {
        switch (mode) {
            case TEID_MODE_CBC:
            case TEID_MODE_ECB:
                return 0;
            default:
                // unsupported symmetric mode
                return 0xE010000BL;
        }
    }

    /**
     * Must be called before updateHash and finishHash, because it sends the init command that
     * carries the algorithm and chunkType to the card.
     */
    public long startHash(HashAlg hm, int chunkType)
    {
        return initHash(hm, chunkType);
    }

    public long updateHash(HashAlg hm, byte[] chunk)
    {
        // An empty chunk is rejected before any APDU is sent, so the card's hash state stays as it
        // was.
        if (chunk == null || chunk.length == 0) {
            // invalid parameter
            return 0xE0100005L;
        }

        if (chunk.length <= MAX_CHUNK_SIZE) {
            return sendHashBlock(hm, chunk);
        } else {
            int remain = chunk.length;
            int offset = 0;
            long result = 0;
            byte[] blockBuffer = null;
            // 150 bytes go as blocks of 64, 64 and 22. On the first failing block the loop returns
            // its code, and the blocks already sent stay absorbed in the card's hash state.
            do {
                int blockSize = MAX_CHUNK_SIZE < remain ? MAX_CHUNK_SIZE : remain;
                blockBuffer = new byte[blockSize];
                Arrays.fill(blockBuffer, (byte)0);
                System.arraycopy(chunk, offset, blockBuffer, 0, blockSize);
                offset += blockSize;
                remain -= blockSize;
                result = sendHashBlock(hm, blockBuffer);
                if (result != 0) {
                    return result;
                }
            } while (remain > 0);
        }
        return 0;
    }

    /**
     * Like updateHash, but the last block is sent as the final block, whose reply carries the
     * digest; 130 bytes go as 64 and 64 updates, then a 2-byte final. hash.value must already be
     * allocated and at least as long as the returned digest, since the reply is copied into it.
     */
    public long finishHash(HashAlg hm, byte[] chunk, ByteHolder hash)
    {
        // The input is checked before anything is sent, so a bad hash holder does not leave a
        // half-sent message on the card.
        if (chunk == null || chunk.length == 0 || hash == null || hash.value == null || hash.value.length == 0 ) {
            // invalid parameter
            return 0xE0100005L;
        }

        // A chunk of up to 64 bytes goes as a single final block with no update commands.
        if (chunk.length <= MAX_CHUNK_SIZE) {
            return sendFinalHashBlock(hm, chunk, hash);
        } else {
            int remain = chunk.length;
            int offset = 0;
            long result = 0;
            byte[] blockBuffer = null;
            do {
                int blockSize = MAX_CHUNK_SIZE < remain ? MAX_CHUNK_SIZE : remain;
                blockBuffer = new byte[blockSize];
                Arrays.fill(blockBuffer, (byte)0);
                System.arraycopy(chunk, offset, blockBuffer, 0, blockSize);
                offset += blockSize;
                remain -= blockSize;
                // the last block finishes the hash and returns its value
                if (remain == 0) {
                    result = sendFinalHashBlock(hm, blockBuffer, hash);
                } else {
                    result = sendHashBlock(hm, blockBuffer);
                }
                if (result != 0) {
                   return result;
                }
            } while (remain > 0);
        }
        return 0;
    }

    /**
     * Builds a data field of tag C0, length 02 and chunkType as 2 bytes, then sends INS C4 with P1
     * 40 and P2 set to the algorithm code. The reply is discarded, and only the status matters.
     */
    private long initHash(HashAlg hm, int chunkType)
    {
        int algtype = HASH_NONE;
        switch (hm) {
            case TEID_ALG_SHA1:
                algtype = HASH_TYPE_1;
                break;
            case TEID_ALG_SHA256:
                algtype = HASH_TYPE_2;
                break;
            case TEID_ALG_SM3:
                algtype = HASH_TYPE_3;
                break;
            default:
                // algorithm not supported
                return 0xE0100007L;
        }

        // chunkType is written with intToList(…, 2), so only its low 2 bytes are sent.
        ArrayList<Byte> buffer = new ArrayList<Byte>();
        buffer.add((byte)0xC0);
        buffer.add((byte)0x02);
        buffer.addAll(ByteConverter.intToList(chunkType, 2));
        byte[] le = new byte[1];
        le[0] = LE_DEFAULT;
        ByteHolder response = new ByteHolder();
        ByteHolder status = new ByteHolder();
        Apdu command = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        command.buildWithData((byte) 0x80, (byte) 0xC4, (byte) 0x40, (byte) algtype, le, buffer);
        long result = cardReader.sendApdu(command.toBytes(), response, status);
        if (result != 0) {
            return result;
        }
        int sw = ByteConverter.bytesToInt(status.value);
        if (sw != 0x9000) {
            return (sw | 0xE0100000L);
        }
        return result;
    }

    /**
     * Sends one intermediate block as tag C1, a one-byte length and the data, under P1 02. The
     * card returns no value that is kept here.
     */
    private long sendHashBlock(HashAlg hm, byte[] chunk)
    {
        int algtype = HASH_NONE;
        switch (hm) {
            case TEID_ALG_SHA1:
                algtype = HASH_TYPE_1;
                break;
            case TEID_ALG_SHA256:
                algtype = HASH_TYPE_2;
                break;
            case TEID_ALG_SM3:
                algtype = HASH_TYPE_3;
                break;
            default:
                // algorithm not supported
                return 0xE0100007L;
        }

        ArrayList<Byte> buffer = new ArrayList<Byte>();
        buffer.add((byte)0xC1);
        buffer.add((byte)chunk.length);
        buffer.addAll(ByteConverter.bytesToList(chunk));
        byte[] le = new byte[1];
        // The expected reply length is the block length plus 2: a 64-byte block gives 66.
        le[0] = (byte) (chunk.length + 2);
        ByteHolder response = new ByteHolder();
        ByteHolder status = new ByteHolder();
        Apdu command = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        command.buildWithData((byte) 0x80, (byte) 0xC4, (byte) 0x02, (byte) algtype, le, buffer);
        long result = cardReader.sendApdu(command.toBytes(), response, status);
        if (result != 0) {
            return result;
        }
        int sw = ByteConverter.bytesToInt(status.value);
        if (sw != 0x9000) {
            return (sw | 0xE0100000L);
        }
        return result;
    }

    /**
     * Same block layout as sendHashBlock but with P1 03 and a trailing 0x00 through
     * buildWithDataAndLe. This is the command whose reply holds the digest.
     */
    private long sendFinalHashBlock(HashAlg hm, byte[] chunk, ByteHolder hash)
    {
        int algtype = HASH_NONE;
        switch (hm) {
            case TEID_ALG_SHA1:
                algtype = HASH_TYPE_1;
                break;
            case TEID_ALG_SHA256:
                algtype = HASH_TYPE_2;
                break;
            case TEID_ALG_SM3:
                algtype = HASH_TYPE_3;
                break;
            default:
                // algorithm not supported
                return 0xE0100007L;
        }

        ArrayList<Byte> buffer = new ArrayList<Byte>();
        buffer.add((byte)0xC1);
        buffer.add((byte)chunk.length);
        buffer.addAll(ByteConverter.bytesToList(chunk));
        byte[] le = new byte[1];
        le[0] = (byte) (chunk.length + 2);
        ByteHolder response = new ByteHolder();
        ByteHolder status = new ByteHolder();
        Apdu command = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        command.buildWithDataAndLe((byte) 0x80, (byte) 0xC4, (byte) 0x03, (byte) algtype, le, buffer, (byte) 0x00);
        long result = cardReader.sendApdu(command.toBytes(), response, status);
        if (result != 0) {
            return result;
        }
        int sw = ByteConverter.bytesToInt(status.value);
        if (sw != 0x9000) {
            return (sw | 0xE0100000L);
        }

        // An empty or absent reply leaves hash unchanged and still returns 0. Otherwise the reply
        // is copied from index 0 over the front of hash.value.
        if (response.value != null && response.value.length > 0) {
            if (hash.value == null) {
                hash.value = new byte[response.value.length];
            }
            System.arraycopy(response.value, 0, hash.value, 0, response.value.length);
        }

        return result;
    }

    /**
     * Checks run before anything is sent: reader present, then offset limit, then the subclass's
     * file-id check. The first failure is returned, and no APDU goes out.
     */
    public long readFile(int fileId, int offset, int mode,
                            ArrayList<Byte> data) {
        if (cardReader == null) {
            // no card reader
            return 0xE0130019L;
        }

        long ret = checkLimitOffset(offset);
        if (ret != 0) {
            return ret;
        }

        ret = checkFileId(fileId);
        if (ret != 0) {
            return ret;
        }

        // The offset becomes P1 and P2 of READ BINARY. For example, 0x0123 gives P1 01 and P2 23;
        // bits above 16 are dropped.
        byte offsethigh = (byte) ((offset & 0xFF00) >> 8);
        byte offsetlow = (byte) (offset & 0x00FF);
        byte[] le = new byte[1];
        // Le 00 asks the card for as many bytes as it will return.
        le[0] = 0x00;
        Apdu command = new Apdu(channelId, Apdu.CardType.EID_SMART_CARD);
        command.buildWithLe(CLA_DEFAULT, (byte) 0xB0,
                offsethigh, offsetlow, le);
        ByteHolder response = new ByteHolder();
        ByteHolder statusWord = new ByteHolder();
        ret = cardReader.sendApdu(command.toBytes(), response, statusWord);

        if (ret != 0) {
            return ret;
        }
        int status = ByteConverter.bytesToInt(statusWord.value);
        if (status != 0x9000) {
            return status | 0xE0100000L;
        }
        // Reply bytes are appended to data, so whatever the caller already placed in the list is
        // kept ahead of them.
        if (response.value != null) {
            for (int i = 0; i < response.value.length; i++) {
                data.add(response.value[i]);
            }
        }

        return ret;
    }

    public abstract long readCardData(int length, ArrayList<Byte> data);

    public abstract long asymDecrypt(AsymmetricAlg algorithm, int mode,
                                     ArrayList<Byte> data, ArrayList<Byte> result);

    public abstract long asymEncrypt(AsymmetricAlg algorithm, int keyIndex,
                                     ArrayList<Byte> data, ArrayList<Byte> result);

    public abstract long writeKeyFile(int dataSize, ChannelState channelMode,
                                      boolean algorithm, ArrayList<Byte> data);

    public abstract long writeCertificate(int session, SessionState mode,
                                          boolean certsize, ArrayList<Byte> certData);

    public abstract long signData(AsymmetricAlg algorithmMode, int padding,
                                  ChannelState channelMode, int slotMode, AsymmetricAlg algorithm,
                                  ExportPublicKeyType keyIndex, HashAlg hmode, ArrayList<Byte> data);

    public abstract long initSymmetricKey(int keyIndex,
                                          SymmetricAlg algorithm, ArrayList<Byte> data);

    public abstract long setFileAccess(int recordID,
                                       int recordCount, ArrayList<Byte> writeAccess, boolean role);

    public abstract long generateAsymKey(AsymmetricAlg algorithm,
                                         long size, long prkbsize);

    public long symmetricEncrypt(boolean genIv, SymmetricAlg algorithm,
                                 int keyIndex, SymmetricAlgMode mode, ArrayList<Byte> iv,
                                 ArrayList<Byte> data, ArrayList<Byte> encryptData) {
        return 0;
    }

    public long symmetricDecrypt(boolean genIv, int keyIndex,
                                 SymmetricAlgMode mode, int algorithm, ArrayList<Byte> iv,
                                 ArrayList<Byte> data, ArrayList<Byte> decryptData) {
        return 0;
    }

    public long symmetricMac(int index, SymmetricAlgMode algorithm,
                             ArrayList<Byte> iv, SymmetricAlg mode, ArrayList<Byte> input,
                             ArrayList<Byte> tag) {
        return 0;
    }

    public long symmetricCipherInit(int mode,
                                    SymmetricAlgMode algorithm, ArrayList<Byte> data,
                                    SymmetricAlg keyIndex, ArrayList<Byte> iv,
                                    ArrayList<Byte> context) {
        return 0;
    }

    public long symmetricCrypt(ArrayList<Byte> data,
                               SymmetricAlg algorithm, int keyIndex, EndianType type,
                               IntHolder result, AsymmetricAlg cipher) {
        return 0;
    }

    public abstract long initSignature(int dataSize, int keyType,
                                       int algorithm, AsymmetricAlg mode, int padding,
                                       int algorithmType, int channelID, HashAlg size,
                                       ArrayList<Byte> pubData);

    public abstract long mutualAuthenticate(byte minLen, ByteHolder random, ByteHolder prk);

    public abstract long verifyRolePin(RoleType role, PinResult result);
}
