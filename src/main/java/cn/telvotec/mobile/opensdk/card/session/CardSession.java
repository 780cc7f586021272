/*
 * Wraps a card command object with argument checks and keeps a key container table in three card
 * files: a header of per-algorithm slot bit fields, a slot mask, and fixed-size key records, each
 * found by a label of up to 40 bytes. getPinRetryCountHolder or resetCard must first load the card
 * info, pick a FileLayout from the card's file system code and read the slot count, because the
 * table and user-data methods fail or do nothing until that layout exists. Key operations read the
 * table through readKeyFileTable, which caches the three files in static buffers shared by every
 * instance, find a record with findKeyIndex, and pass that record's file ids and algorithm to the
 * command. Methods that assign key files pick free slots with fillKeyOffsets, mark them with
 * setFlagBit, then write the whole table back, which also empties the caches. Session key handles
 * are tracked in symKeys so that encrypt, decrypt and closeSymKey can check them, and most methods
 * return a long status where 0 means success.
 */
package cn.telvotec.mobile.opensdk.card.session;

import cn.telvotec.mobile.opensdk.card.command.AbstractCardCommand;
import cn.telvotec.mobile.opensdk.card.access.layout.FileLayout;
import cn.telvotec.mobile.opensdk.card.access.layout.impl.FileLayoutV1;
import cn.telvotec.mobile.opensdk.card.access.layout.impl.FileLayoutV2;
import cn.telvotec.mobile.opensdk.card.session.CardFileModel.CardDirectory;
import cn.telvotec.mobile.opensdk.card.session.CardFileModel.CertFileId;
import cn.telvotec.mobile.opensdk.card.session.CardFileModel.PrivateKeyFileId;
import cn.telvotec.mobile.opensdk.card.session.CardFileModel.HeaderRecord;
import cn.telvotec.mobile.opensdk.card.session.CardFileModel.KeyFileRecord;
import cn.telvotec.mobile.opensdk.card.session.CardFileModel.PublicKeyFileId;
import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ChannelState;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.FileSystem;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyAlgInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.PaddingType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricKeyHandle;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserAsymmetricAlgType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataBuffer;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;
import cn.telvotec.mobile.opensdk.defines.AlgorithmCode;
import cn.telvotec.mobile.opensdk.defines.BooleanResult;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.CapabilityCode;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.IntHolder;
import cn.telvotec.mobile.opensdk.defines.KeyInfo;
import cn.telvotec.mobile.opensdk.defines.LengthRange;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.defines.SecondVersionCode;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;

import java.util.ArrayList;
import java.security.SecureRandom;
import java.util.Arrays;

public class CardSession {

    /**
     * Reader taken from the command in the constructor. checkReader only tests that it is
     * non-null, and connect, disconnect, resetCard, lockCard, unlockCard and sendCommand call it
     * directly instead of going through the command.
     */
    public CardReader        cardReader                    = null;

    /**
     * Command layer that carries out every card operation except the reader calls. It is set only
     * by the constructor, and checkDevice fails when it is null.
     */
    protected AbstractCardCommand command                  = null;

    /**
     * Holds the file ids for the key table, key files and user data. selectFileLayout sets it from
     * the card's file system code, and disconnect sets it back to null. readKeyFileTable,
     * setFlagBit, fillKeyOffsets and the user data methods fail through checkFileLayout until it
     * is set.
     */
    protected FileLayout          fileLayout               = null;

    /**
     * Card info stored by loadCardInfo. Once set it is not replaced by a later successful load,
     * only nulled by a failed load or by disconnect. selectFileLayout, getCardInfo and the
     * default-key methods read it without loading it themselves.
     */
    private CardInfo          currentCardInfo              = null;

    /**
     * Last readiness answer from getPinRetryCountHolder. It is meaningful only while readyChecked
     * is true.
     */
    private boolean           cardReady                    = false;

    /**
     * True once getPinRetryCountHolder has a cached answer, so later calls return cardReady
     * without touching the card. disconnect clears it.
     */
    private boolean           readyChecked                 = false;

    /**
     * Set once resetCard has loaded the card info, the layout and the slot count, so later resets
     * in the same connection skip straight to the reader reset. disconnect clears it.
     */
    private boolean           layoutLoaded                 = false;

    /**
     * Key info from a select response (initFromResponse) or from command.readKeyInfo
     * (loadKeyInfo). generateRandom needs it, getKeyInfo copies from it, and disconnect drops it.
     */
    private KeyInfo           currentKeyInfo               = null;

    /**
     * Session key handles registered by importSymmetricKey and exportSymmetricKey. checkSymKey
     * accepts only handles found here, closeSymKey removes an entry after the card releases the
     * key, and disconnect closes what is left.
     */
    ArrayList<SymmetricKeyHandle> symKeys                  = new ArrayList<SymmetricKeyHandle>();

    /**
     * Cached header file bytes, with 24 bytes requested from the card. Like the other two buffers
     * it is static, so it is shared by all instances and is emptied only by clearCaches.
     */
    private static ArrayList<Byte> fileBuffer0             = new ArrayList<Byte>();

    /**
     * Cached slot mask file, with 2 bytes requested, parsed into cardDir.slotMask.
     */
    private static ArrayList<Byte> fileBuffer1             = new ArrayList<Byte>();

    /**
     * Cached key record file, with 60 bytes per slot requested, parsed record by record at offsets
     * index * 60.
     */
    private static ArrayList<Byte> fileBuffer2             = new ArrayList<Byte>();

    /**
     * The reader is fetched from acc at once, so acc must be non-null here. A null argument throws
     * before checkDevice could ever report it.
     */
    public CardSession(AbstractCardCommand acc) {
        command = acc;
        cardReader = command.getCardReader();
    }

    /**
     * Maps the file system code in currentCardInfo to a layout: TEID_FS_101 gives FileLayoutV1 and
     * TEID_FS_103 gives FileLayoutV2. Any other code leaves fileLayout unchanged and returns an
     * error. currentCardInfo must already be loaded, which is why callers run loadCardInfo first.
     */
    private long selectFileLayout() {
        if (currentCardInfo.fileSystem == FileSystem.TEID_FS_101.getValue()) {
            fileLayout = new FileLayoutV1();
            return 0L;
        } else if (currentCardInfo.fileSystem == FileSystem.TEID_FS_103.getValue()) {
            fileLayout = new FileLayoutV2();
            return 0L;
        }
        return 0xe0110025L;
    }

    /**
     * Reads card info through command.configure into a new object. A failure nulls
     * currentCardInfo. On success the new object is stored only if nothing was cached, so the
     * first successful read is kept until disconnect or a later failure clears it.
     */
    private long loadCardInfo() {
        long lRet = 0L;
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        CardInfo cardInfo = new CardInfo();
        lRet = command.configure(cardInfo);
        if (0L != lRet) {
            currentCardInfo = null;
            return lRet;
        }
        if (currentCardInfo == null) {
            currentCardInfo = cardInfo;
        }

        return 0L;
    }

    /**
     * Reads the number of key slots once. While fileLayout.slotCount is still -1 it reads one byte
     * from the slot count file and stores it as a signed byte value. Until this succeeds,
     * slotCount stays -1, so the slot loops in readKeyFileTable, fillKeyOffsets and setFlagBit
     * never run. A value already present is reused without a card read.
     */
    private long readFileHeader() {
        long lRet = 0L;
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = checkFileLayout()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        ArrayList<Byte> arrOut = new ArrayList<Byte>();

        if (fileLayout.slotCount == -1) {
            if ((lRet = command.readFile(fileLayout.slotCountFile.fileId, 0, 1, arrOut)) != 0L) {
                int sw = (int) (lRet & 0xFFFF);
                // (byte) sw keeps only the low byte of the status, so any status ending in 0x86
                // triggers one retry with length 0. Another failure, or a failed retry, is
                // returned as is.
                if ((byte) sw == (byte) 0x86) {
                    lRet = command.readFile(fileLayout.slotCountFile.fileId, 0, 0, arrOut);
                }
            }
            if (lRet != 0L) {
                return lRet;
            }
            else {
                // An empty reply leaves slotCount at -1 and returns an error, so the next caller
                // tries the read again.
                if (arrOut.size() > 0) {
                    Byte by = arrOut.get(0);
                    fileLayout.slotCount = by.byteValue();
                }
                else {
                    return 0xe0110013L;
                }
            }
        }

        return 0L;
    }

    /**
     * Copies every field of currentCardInfo into cardInfoAddPadding. The serial number and issuer
     * id go into the target's existing arrays, which must be at least as long as the source
     * arrays, while userId gets a newly cloned array. currentCardInfo must be non-null, which
     * getCardInfo checks before calling.
     */
    private void addPkcs1PaddingInto(CardInfo cardInfoAddPadding) {
        cardInfoAddPadding.cardType = currentCardInfo.cardType;
        cardInfoAddPadding.cardVersion = currentCardInfo.cardVersion;
        cardInfoAddPadding.cosVersion = currentCardInfo.cosVersion;
        System.arraycopy(currentCardInfo.serialNumber, 0, cardInfoAddPadding.serialNumber, 0,
                currentCardInfo.serialNumber.length);
        System.arraycopy(currentCardInfo.issuerId, 0, cardInfoAddPadding.issuerId, 0,
                currentCardInfo.issuerId.length);
        cardInfoAddPadding.chipType = currentCardInfo.chipType;
        cardInfoAddPadding.cosType = currentCardInfo.cosType;
        cardInfoAddPadding.keyCount = currentCardInfo.keyCount;
        cardInfoAddPadding.appState = currentCardInfo.appState;
        cardInfoAddPadding.appVersion = currentCardInfo.appVersion;
        cardInfoAddPadding.fileSystem = currentCardInfo.fileSystem;
        cardInfoAddPadding.userAsymAlg = currentCardInfo.userAsymAlg;
        cardInfoAddPadding.hashItems = currentCardInfo.hashItems;
        cardInfoAddPadding.userId = currentCardInfo.userId.clone();
    }

    /**
     * Reads key info from the card only when none is cached, so key info already parsed by
     * initFromResponse is used as is. The cached object is the one that getPinRetryCountHolder
     * later hands to command.setKeyInfo.
     */
    private long loadKeyInfo() {
        long lRet = 0L;
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if (currentKeyInfo == null) {
            currentKeyInfo = new KeyInfo();
            if ((lRet = command.readKeyInfo(currentKeyInfo)) != 0L) {
                return lRet;
            }
        }

        return 0L;
    }

    /**
     * Builds a block of exactly nRSALen bytes: 00, the block type (01 for TEID_PADDING_TYPE_1, 02
     * for TEID_PADDING_TYPE_2), filler bytes (0xFF for type 1, random nonzero bytes for type 2),
     * 00, then the data. The data may be at most
     * nRSALen - 11 bytes, which leaves at least 8 filler bytes. For nRSALen 128 and 20 data bytes,
     * 128 - 20 - 3 = 105 filler bytes, and 1 + 1 + 105 + 1 + 20 = 128. The block is appended to
     * arrOutput, which is not cleared first.
     */
    private long addPkcs1Padding(byte[] sData, int nRSALen, PaddingType enPadding, ArrayList<Byte> arrOutput) {
        byte[] sTemp = new byte[nRSALen];

        if (enPadding != PaddingType.TEID_PADDING_TYPE_1 && enPadding != PaddingType.TEID_PADDING_TYPE_2) {
            return 0xe0110033L;
        }

        if (sData == null) {
            return 0xe0110034L;
        }

        int nLen = sData.length;

        // The bound keeps nPSLen at 8 or more. For nRSALen 128 the data may be up to 117 bytes,
        // giving 128 - 117 - 3 = 8 filler bytes, while 118 bytes are refused.
        if (nLen > nRSALen - 11) {
            return 0xe0110034L;
        }

        Arrays.fill(sTemp, (byte) 0x00);

        int nPSLen = nRSALen - nLen - 3;
        ArrayList<Byte> arrPSLen = new ArrayList<Byte>();
        SecureRandom random = new SecureRandom();
        for (int nPSLenIndex = 0; nPSLenIndex < nPSLen; nPSLenIndex++) {
            // random.nextInt(255) + 1 gives 1 to 255, so a type 2 filler byte is never 00. The
            // first 00 after the block type is then always the separator that removePkcs1Padding
            // searches for.
            arrPSLen.add(enPadding == PaddingType.TEID_PADDING_TYPE_1 ? (byte) 0xFF : (byte) (random.nextInt(255) + 1));
        }

        arrOutput.add((byte) 0x00);
        if (enPadding == PaddingType.TEID_PADDING_TYPE_1) {
            arrOutput.add((byte) 0x01);
        } else {
            arrOutput.add((byte) 0x02);
        }
        arrOutput.addAll(arrPSLen);
        arrOutput.add((byte) 0x00);
        arrOutput.addAll(ByteConverter.bytesToList(sData));

        return 0L;
    }

    /**
     * Checks the leading 00 and the block type byte, then skips bytes from index 2 up to the first
     * 00 and appends everything after that 00 to arrOutput. For example, 00 01 FF FF 00 AA BB
     * yields AA BB. If no 00 follows, 53 is returned instead of one of the 0xe011 codes.
     */
    private long removePkcs1Padding(byte[] sInputData, int nRSALen, PaddingType enPadding, ArrayList<Byte> arrOutput) {
        if (enPadding != PaddingType.TEID_PADDING_TYPE_1 && enPadding != PaddingType.TEID_PADDING_TYPE_2) {
            return 0xe0110033L;
        }

        if (sInputData == null) {
            return 0xe0110034L;
        }

        if (sInputData[0] != (byte) 0x00) {
            return 0xe0110035L;
        }

        if (enPadding == PaddingType.TEID_PADDING_TYPE_1) {
            if (sInputData[1] != (byte) 0x01) {
                return 0xe0110035L;
            }
        } else {
            if (sInputData[1] != (byte) 0x02) {
                return 0xe0110035L;
            }
        }

        int nIndex = 2;
        while ((nIndex < sInputData.length) && (sInputData[nIndex] != (byte) 0x00)) {
            nIndex++;
        }
        if (nIndex == sInputData.length) {
            return 53L;
        }
        for (++nIndex; nIndex < sInputData.length; nIndex++) {
            arrOutput.add(sInputData[nIndex]);
        }
        return 0L;
    }

    /**
     * Gives the block length in bytes that the padding paths compare input sizes against: 1024 / 8
     * = 128, 1280 / 8 = 160 and 2048 / 8 = 256, plus 64 for SM2. Any other value gives 0. Padding
     * is added or stripped only for the three RSA values.
     */
    private int getKeyLength(AsymmetricAlg algId) {
        int keyLen = 0;
        switch (algId) {
        case TEID_ALG_RSA1024:
            keyLen = 128;
            break;
        case TEID_ALG_RSA1280:
            keyLen = 160;
            break;
        case TEID_ALG_RSA2048:
            keyLen = 256;
            break;
        case TEID_ALG_SM2:
            keyLen = 64;
            break;
        default:
            break;
        }

        return keyLen;
    }

    /**
     * Fails only when no reader is held. checkDevice returns the same code for a missing command,
     * so callers cannot tell the two apart.
     */
    private long checkReader() {
        if (cardReader == null) {
            return 0xe0110003L;
        }
        return 0L;
    }

    private long checkDevice() {
        if (command == null) {
            return 0xe0110003L;
        }
        return 0L;
    }

    /**
     * Fails until key info has been set by loadKeyInfo or initFromResponse. generateRandom depends
     * on it.
     */
    private long checkKeyInfo() {
        if (currentKeyInfo == null) {
            return 0xe0110051L;
        }
        return 0L;
    }

    /**
     * null and "" both fail, with the same code that checkNotNull and sendCommand use for bad
     * arguments.
     */
    private long checkNotEmpty(String strValue) {
        if (strValue == null || strValue.length() == 0) {
            return 0xe0110005L;
        }

        return 0L;
    }

    /**
     * A PIN must be non-empty and pass ByteConverter.isValidPin. Both failures return the same
     * code.
     */
    private long checkString(String strValue) {
        long lRet = 0L;
        if ((lRet = checkNotEmpty(strValue)) != 0L) {
            return lRet;
        }

        if (!ByteConverter.isValidPin(strValue)) {
            return 0xe0110005L;
        }

        return 0L;
    }

    /**
     * Returns the shared bad-argument code for null. Callers use it for holders, arrays, lists and
     * enums alike.
     */
    private long checkNotNull(Object oValue) {
        if (oValue == null) {
            return 0xe0110005L;
        }
        return 0L;
    }

    /**
     * Fails until loadCardInfo has stored card info, and again after disconnect or a failed load.
     */
    private long checkCardInfo() {
        if (currentCardInfo == null) {
            return 0xe0110023L;
        }
        return 0L;
    }

    /**
     * Fails until selectFileLayout has chosen a layout, and again after disconnect.
     */
    private long checkFileLayout() {
        if (fileLayout == null) {
            return 0xe0110025L;
        }
        return 0L;
    }

    /**
     * Labels must be 1 to 40 bytes, the width findKeyIndex compares. Both 0 and 41 fail with the
     * same code.
     */
    private long checkDataLength(int nDataLen) {
        if (nDataLen == 0 || nDataLen > 40) {
            return 0xe0110006L;
        }

        return 0L;
    }

    /**
     * Only exchange and sign keys are accepted. Null and any other KeyType return the same code.
     */
    private long checkKeyType(KeyType enKeyType) {
        if (enKeyType == null) {
            return 0xe0110011L;
        }
        switch (enKeyType) {
        case TEID_KEY_EXCHANGE:
        case TEID_SIGN:
            break;
        default:
            return 0xe0110011L;
        }

        return 0L;
    }

    /**
     * findKeyIndex reports a missing label as -1, and this turns that into an error code. Any
     * other index, including 0, passes.
     */
    private long checkIndex(long lIndex) {
        if (lIndex == -1) {
            return 0xe0110013L;
        }
        return 0L;
    }

    /**
     * Only the user role passes, compared by ordinal. Null fails with the same code.
     */
    private long checkRoleType(RoleType enRoleType) {
        if (enRoleType == null || enRoleType.ordinal() != RoleType.TEID_ROLE_USER.ordinal()) {
            return 0xe011000cL;
        }
        return 0L;
    }

    /**
     * SM2 is accepted only for signing keys. Every RSA value, and a null algorithm, passes for
     * either key type.
     */
    private long checkAlgKeyCombo(AsymmetricAlg enAsymKeyAlg, KeyType enKeyType) {
        if (enAsymKeyAlg == AsymmetricAlg.TEID_ALG_SM2) {
            if (enKeyType != KeyType.TEID_SIGN) {
                return 0xe0110026L;
            }
        }

        return 0L;
    }

    /**
     * Fills cardDir from three card files: the header words, the slot mask and the key records.
     * Each file is read from the card only while its buffer is empty. After that the cached bytes
     * are parsed until clearCaches runs from connect or writeKeyFileTable. The buffers are static,
     * so every CardSession shares them.
     */
    private long readKeyFileTable(CardDirectory cardDir) {
        long lRet = 0L;
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = checkFileLayout()) != 0L) {
            return lRet;
        }

        // The 24-byte header is read only while the cache is empty. A status ending in byte 0x86
        // retries with length 0.
        if (fileBuffer0.size() == 0) {
            if ((lRet = command.readFile(fileLayout.headerFile.fileId, 0, 24, fileBuffer0)) != 0L) {
                int sw = (int) (lRet & 0xFFFF);
                if ((byte) sw == (byte) 0x86) {
                    lRet = command.readFile(fileLayout.headerFile.fileId, 0, 0, fileBuffer0);
                }
            }
        }
        // When the cache was already filled, lRet is still 0 from the checks above, so a cached
        // header goes straight to parsing.
        if (lRet != 0L) {
            return lRet;
        }
        cardDir.header.parse(fileBuffer0);

        if (fileBuffer1.size() == 0) {
            if ((lRet = command.readFile(fileLayout.infoFile.fileId, 0, 2, fileBuffer1)) != 0L) {
                int sw = (int) (lRet & 0xFFFF);
                if ((byte) sw == (byte) 0x86) {
                    lRet = command.readFile(fileLayout.infoFile.fileId, 0, 0, fileBuffer1);
                }
            }
        }
        if (lRet != 0L) {
            return lRet;
        }
        cardDir.slotMask.parse(fileBuffer1);

        if (fileBuffer2.size() == 0) {
            // 60 bytes are requested per slot, for example 480 bytes for 8 slots.
            if ((lRet = command.readFile(fileLayout.recordFile.fileId, 0, 60 * fileLayout.slotCount,
                    fileBuffer2)) != 0L) {
                int sw = (int) (lRet & 0xFFFF);
                if ((byte) sw == (byte) 0x86) {
                    lRet = command.readFile(fileLayout.recordFile.fileId, 0, 0, fileBuffer2);
                }
            }
        }
        if (lRet != 0L) {
            return lRet;
        }

        int sizeUsed = 0;

        // each record is 60 bytes; a set bit in the slot mask marks a used slot
        for (int index = 0; index < fileLayout.slotCount; index++) {
            // Slot index n tests bit value 2^n, for example 8 for slot 3. Only the first byte of
            // each converted int takes part in the test.
            byte[] maskBytes = ByteConverter.intToBytes(cardDir.slotMask.value);
            byte[] slotBitBytes = ByteConverter.intToBytes((int) Math.pow(2, index));
            if ((byte) ((maskBytes[0]) & (slotBitBytes[0])) != 0) {
                cardDir.records[index].parse(fileBuffer2, index * 60);
                sizeUsed++;
            }
            else {
                // Free slots are reset rather than parsed, so whatever bytes the cache holds for
                // them are ignored.
                cardDir.records[index].reset();
            }
        }
        // sequence is the count of used slots; findKeyIndex scans every record, since a free slot
        // may lie below a used one.
        cardDir.sequence = sizeUsed;

        return 0L;
    }

    /**
     * Returns the index of the first record whose label matches sLabel. It returns -1 for a null
     * label, a length outside 1 to 40, or no match. A 40-byte label leaves sGivenZero null and
     * takes the first loop, and a shorter one is zero-padded into sGivenZero and takes the second.
     */
    private int findKeyIndex(byte[] sLabel, CardDirectory cardDir) {
        if (checkNotNull(sLabel) != 0L) {
            return -1;
        }

        if (checkDataLength(sLabel.length) != 0L) {
            return -1;
        }

        byte[] sGivenZero = null;

        // labels shorter than 40 bytes are compared zero-padded
        if (sLabel.length < 40) {
            sGivenZero = new byte[40];
            System.arraycopy(sLabel, 0, sGivenZero, 0, sLabel.length);
        }

        if (sGivenZero == null) {
            for (int i = 0; i < cardDir.records.length; i++) {
                // A 40-byte label matches on the record's first 40 bytes. The second test matches
                // when the record's label array has the same length as sLabel and equal content.
                if ((sLabel.length == 40)
                        && ByteConverter.compareBytes(sLabel, cardDir.records[i].data, 40)) {
                    return i;
                }
                if ((sLabel.length == cardDir.records[i].data.length)
                        && ByteConverter.compareBytes(sLabel, cardDir.records[i].data, sLabel.length)) {
                    return i;
                }
            }
        }
        else {
            // A shorter label first matches a record whose 40 bytes equal the label followed by
            // zeros. Failing that, a 40-byte record matches when its first sLabel.length bytes
            // equal the label and a zero ends the label there, so a longer label never matches.
            for (int i = 0; i < cardDir.records.length; i++) {
                // For example, label AB is compared as A, B and 38 zero bytes against the record's
                // first 40 bytes.
                if (ByteConverter.compareBytes(sGivenZero, cardDir.records[i].data, 40)) {
                    return i;
                }
                if ((40 == cardDir.records[i].data.length)
                        && ByteConverter.compareBytes(sGivenZero, cardDir.records[i].data, sLabel.length)
                        && cardDir.records[i].data[sLabel.length] == 0) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Writes the header, the slot mask and the records in that order, each at offset 0. It stops
     * at the first failure, leaving any files already written in place. The static read buffers
     * are emptied first, so the next readKeyFileTable reads the table written here.
     */
    private long writeKeyFileTable(CardDirectory cardDir) {
        long lRet = 0L;
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(cardDir)) != 0L) {
            return lRet;
        }

        if ((lRet = checkFileLayout()) != 0L) {
            return lRet;
        }

        // The caches are cleared before the writes, so even when a write fails, the next
        // readKeyFileTable reads the card instead of stale cached bytes.
        clearCaches();
        if ((lRet = command.writeFile(fileLayout.headerFile.fileId, 0, serializeFileInfo(cardDir.header),
                false)) != 0L) {
            return lRet;
        }

        // The slot mask goes out as a short, two bytes, matching the 2-byte read in
        // readKeyFileTable.
        if ((lRet = command.writeFile(fileLayout.infoFile.fileId, 0,
                ByteConverter.bytesToList(ByteConverter.shortToBytes(cardDir.slotMask.value)), false)) != 0L) {
            return lRet;
        }

        if ((lRet = command.writeFile(fileLayout.recordFile.fileId, 0, serializeRecords(cardDir.records),
                false)) != 0L) {
            return lRet;
        }

        return 0L;
    }

    /**
     * Finds the first free key file of each kind for enAlg. Its file id goes into whichever of
     * publicKeyFileId, privateKeyFileId and certFileId is non-null, as read from the header's bits
     * for that algorithm (rsa1024PublicKeyBits and so on). setFlagBit updates the same bits. For
     * any other algorithm no output changes and 0 is still returned.
     */
    private long fillKeyOffsets(AsymmetricAlg enAlgId, CardDirectory cardDir,
            PublicKeyFileId publicKeyFileId, PrivateKeyFileId privateKeyFileId, CertFileId certFileId) {
        int nIndex1024Public = -1;
        int nIndex2048Public = -1;
        int nIndexSm2Public = -1;
        int nIndex1280Public = -1;

        int nIndex1024Private = -1;
        int nIndex2048Private = -1;
        int nIndexSm2Private = -1;
        int nIndex1280Private = -1;

        int nIndex1024Cert = -1;
        int nIndex2048Cert = -1;
        int nIndexSm2Cert = -1;
        int nIndex1280Cert = -1;
        long lRet = 0L;

        if ((lRet = checkFileLayout()) != 0L) {
            return lRet;
        }

        // first free slot of each kind for the given algorithm
        for (int index = 0; index < fileLayout.slotCount; index++) {
            // Slot n is free for a kind when bit 2^n is clear in that kind's header field. Only
            // the first byte of each converted value is tested, and the loop records the lowest
            // free slot of each kind.
            byte[] byIndex = ByteConverter.intToBytes((int) Math.pow(2, index));
            if (enAlgId == AsymmetricAlg.TEID_ALG_RSA1024) {

                byte[] publicKeyBits = ByteConverter.intToBytes(cardDir.header.rsa1024PublicKeyBits);
                byte publicKeyUsed = (byte) (byIndex[0] & publicKeyBits[0]);
                byte[] privateKeyBits = ByteConverter.intToBytes(cardDir.header.rsa1024PrivateKeyBits);
                byte privateKeyUsed = (byte) (byIndex[0] & privateKeyBits[0]);
                byte[] certBits = ByteConverter.intToBytes(cardDir.header.rsa1024CertBits);
                byte certUsed = (byte) (byIndex[0] & certBits[0]);

                if (nIndex1024Public == -1 && publicKeyUsed == 0) {
                    nIndex1024Public = index;
                }
                if (nIndex1024Private == -1 && privateKeyUsed == 0) {
                    nIndex1024Private = index;
                }
                if (nIndex1024Cert == -1 && certUsed == 0) {
                    nIndex1024Cert = index;
                }
            }
            else if (enAlgId == AsymmetricAlg.TEID_ALG_RSA2048) {

                byte[] publicKeyBits = ByteConverter.intToBytes(cardDir.header.rsa2048PublicKeyBits);
                byte publicKeyUsed = (byte) (byIndex[0] & publicKeyBits[0]);
                byte[] privateKeyBits = ByteConverter.intToBytes(cardDir.header.rsa2048PrivateKeyBits);
                byte privateKeyUsed = (byte) (byIndex[0] & privateKeyBits[0]);
                byte[] certBits = ByteConverter.intToBytes(cardDir.header.rsa2048CertBits);
                byte certUsed = (byte) (byIndex[0] & certBits[0]);

                if (nIndex2048Public == -1 && publicKeyUsed == 0) {
                    nIndex2048Public = index;
                }
                if (nIndex2048Private == -1 && privateKeyUsed == 0) {
                    nIndex2048Private = index;
                }
                if (nIndex2048Cert == -1 && certUsed == 0) {
                    nIndex2048Cert = index;
                }
            }
            else if (enAlgId == AsymmetricAlg.TEID_ALG_SM2) {

                byte[] publicKeyBits = ByteConverter.intToBytes(cardDir.header.sm2PublicKeyBits);
                byte publicKeyUsed = (byte) (byIndex[0] & publicKeyBits[0]);
                byte[] privateKeyBits = ByteConverter.intToBytes(cardDir.header.sm2PrivateKeyBits);
                byte privateKeyUsed = (byte) (byIndex[0] & privateKeyBits[0]);
                byte[] certBits = ByteConverter.intToBytes(cardDir.header.sm2CertBits);
                byte certUsed = (byte) (byIndex[0] & certBits[0]);

                if (nIndexSm2Public == -1 && publicKeyUsed == 0) {
                    nIndexSm2Public = index;
                }
                if (nIndexSm2Private == -1 && privateKeyUsed == 0) {
                    nIndexSm2Private = index;
                }
                if (nIndexSm2Cert == -1 && certUsed == 0) {
                    nIndexSm2Cert = index;
                }
            }
            else if (enAlgId == AsymmetricAlg.TEID_ALG_RSA1280) {

                byte[] publicKeyBits = ByteConverter.intToBytes(cardDir.header.rsa1280PublicKeyBits);
                byte publicKeyUsed = (byte) (byIndex[0] & publicKeyBits[0]);
                byte[] privateKeyBits = ByteConverter.intToBytes(cardDir.header.rsa1280PrivateKeyBits);
                byte privateKeyUsed = (byte) (byIndex[0] & privateKeyBits[0]);
                byte[] certBits = ByteConverter.intToBytes(cardDir.header.rsa1280CertBits);
                byte certUsed = (byte) (byIndex[0] & certBits[0]);

                if (nIndex1280Public == -1 && publicKeyUsed == 0) {
                    nIndex1280Public = index;
                }
                if (nIndex1280Private == -1 && privateKeyUsed == 0) {
                    nIndex1280Private = index;
                }
                if (nIndex1280Cert == -1 && certUsed == 0) {
                    nIndex1280Cert = index;
                }
            }

        }

        // a kind with no free slot keeps index -1: no file to hand out
        try {
        // The index into a file list equals the slot index. List.get(-1) throws
        // IndexOutOfBoundsException, caught below as an error, and an output filled before the
        // throw keeps its new value.
        if (enAlgId == AsymmetricAlg.TEID_ALG_RSA1024) {

            if (publicKeyFileId != null) {
                publicKeyFileId.value = fileLayout.rsa1024PublicKeyFiles.get(nIndex1024Public).fileId;
            }
            if (privateKeyFileId != null) {
                privateKeyFileId.value = fileLayout.rsa1024PrivateKeyFiles.get(nIndex1024Private).fileId;
            }
            if (certFileId != null) {
                certFileId.value = fileLayout.rsa1024CertFiles.get(nIndex1024Cert).fileId;
            }
        }
        else if (enAlgId == AsymmetricAlg.TEID_ALG_RSA2048) {

            if (publicKeyFileId != null) {
                publicKeyFileId.value = fileLayout.rsa2048PublicKeyFiles.get(nIndex2048Public).fileId;
            }
            if (privateKeyFileId != null) {
                privateKeyFileId.value = fileLayout.rsa2048PrivateKeyFiles.get(nIndex2048Private).fileId;
            }
            if (certFileId != null) {
                certFileId.value = fileLayout.rsa2048CertFiles.get(nIndex2048Cert).fileId;
            }
        }
        else if (enAlgId == AsymmetricAlg.TEID_ALG_SM2) {

            if (publicKeyFileId != null) {
                publicKeyFileId.value = fileLayout.sm2PublicKeyFiles.get(nIndexSm2Public).fileId;
            }
            if (privateKeyFileId != null) {
                privateKeyFileId.value = fileLayout.sm2PrivateKeyFiles.get(nIndexSm2Private).fileId;
            }
            if (certFileId != null) {
                certFileId.value = fileLayout.sm2CertFiles.get(nIndexSm2Cert).fileId;
            }
        }
        else if (enAlgId == AsymmetricAlg.TEID_ALG_RSA1280) {

            if (publicKeyFileId != null) {
                publicKeyFileId.value = fileLayout.rsa1280PublicKeyFiles.get(nIndex1280Public).fileId;
            }
            if (privateKeyFileId != null) {
                privateKeyFileId.value = fileLayout.rsa1280PrivateKeyFiles.get(nIndex1280Private).fileId;
            }
            if (certFileId != null) {
                certFileId.value = fileLayout.rsa1280CertFiles.get(nIndex1280Cert).fileId;
            }
        }
        } catch (IndexOutOfBoundsException e) {
            return 0xe011000dL;
        }

        return 0L;
    }

    /**
     * Finds which slot owns file id nOffset and sets, for blMark true, or clears that slot's bit
     * in the matching header field. Only the in-memory header changes, so writeKeyFileTable must
     * follow to store it. For example, if nOffset equals rsa2048PrivateKeyFiles.get(2).fileId,
     * rsa2048PrivateKeyBits gains bit value 4.
     */
    private long setFlagBit(CardDirectory cardDir, int nOffset, boolean blMark) {
        int index = -1;
        long lRet = 0L;

        if ((lRet = checkFileLayout()) != 0L) {
            return lRet;
        }
        // At each slot index the twelve lists are compared in a fixed order, and the first match
        // wins. Each list is read with get(index) up to slotCount - 1, so every list must hold at
        // least slotCount entries.
        for (index = 0; index < fileLayout.slotCount; index++) {
            if (nOffset == fileLayout.rsa1024CertFiles.get(index).fileId) {
                // The bit is cut to 16 bits to fit the short header field, and &= ~num clears only
                // that one bit.
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa1024CertBits |= num;
                }
                else {
                    cardDir.header.rsa1024CertBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.rsa1024PrivateKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa1024PrivateKeyBits |= num;
                }
                else {
                    cardDir.header.rsa1024PrivateKeyBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.rsa1024PublicKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa1024PublicKeyBits |= num;
                }
                else {
                    cardDir.header.rsa1024PublicKeyBits &= ~num;
                }
                break;
            }

            if (nOffset == fileLayout.rsa1280CertFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa1280CertBits |= num;
                }
                else {
                    cardDir.header.rsa1280CertBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.rsa1280PrivateKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa1280PrivateKeyBits |= num;
                }
                else {
                    cardDir.header.rsa1280PrivateKeyBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.rsa1280PublicKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa1280PublicKeyBits |= num;
                }
                else {
                    cardDir.header.rsa1280PublicKeyBits &= ~num;
                }
                break;
            }

            if (nOffset == fileLayout.rsa2048CertFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa2048CertBits |= num;
                }
                else {
                    cardDir.header.rsa2048CertBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.rsa2048PrivateKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa2048PrivateKeyBits |= num;
                }
                else {
                    cardDir.header.rsa2048PrivateKeyBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.rsa2048PublicKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.rsa2048PublicKeyBits |= num;
                }
                else {
                    cardDir.header.rsa2048PublicKeyBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.sm2CertFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.sm2CertBits |= num;
                }
                else {
                    cardDir.header.sm2CertBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.sm2PrivateKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.sm2PrivateKeyBits |= num;
                }
                else {
                    cardDir.header.sm2PrivateKeyBits &= ~num;
                }
                break;
            }
            if (nOffset == fileLayout.sm2PublicKeyFiles.get(index).fileId) {
                short num = (short) (((int) Math.pow(2, index)) & 0xFFFF);
                if (blMark) {
                    cardDir.header.sm2PublicKeyBits |= num;
                }
                else {
                    cardDir.header.sm2PublicKeyBits &= ~num;
                }
                break;
            }
        }
        // Every match breaks with index below slotCount, so index equal to slotCount means no list
        // held nOffset. Without a layout slot count, for example -1, the loop never runs and index
        // 0 passes this test.
        if (index >= fileLayout.slotCount) {
            return 0xe0110010L;
        }

        return 0L;
    }

    /**
     * Rejects a zero length with the same code checkDataLength uses for bad lengths.
     */
    private long checkNonZero(int nData) {
        if (nData == 0) {
            return 0xe0110006L;
        }
        return 0L;
    }

    /**
     * The header written to headerFile is its twelve bit fields as 2-byte values, 24 bytes in
     * all. readKeyFileTable parses these same bytes back, so this order must stay in step with
     * that parse. Moving a line changes which slot bits the card keeps for each key kind.
     */
    public static ArrayList<Byte> serializeFileInfo(HeaderRecord info) {
        ArrayList<Byte> result = new ArrayList<Byte>();
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa1024CertBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa1024PrivateKeyBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa1024PublicKeyBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa2048CertBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa2048PrivateKeyBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa2048PublicKeyBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.sm2CertBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.sm2PrivateKeyBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.sm2PublicKeyBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa1280CertBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa1280PrivateKeyBits)));
        result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(info.rsa1280PublicKeyBits)));
        return result;
    }

    /**
     * The layout of each record is: the label bytes, one byte for exchangeAlg and one for signAlg
     * (RSA1024 1, RSA2048 2, SM2 4, RSA1280 32), then the exchange and sign certificate, private
     * and public key file ids as shorts, two reserved zero bytes, then containerFlags as
     * an int: 60 bytes, as parse reads them. An unused slot's algorithms are written as 0. Records
     * are written back to back.
     */
    public static ArrayList<Byte> serializeRecords(KeyFileRecord[] records) {
        ArrayList<Byte> result = new ArrayList<Byte>();
        for (int i = 0; i < records.length; i++) {
            result.addAll(ByteConverter.bytesToList(records[i].data));
            // Writing 0 for a null algorithm keeps the record's fixed size, so the next record
            // still starts at index * 60 when parsed.
            if (records[i].exchangeAlg == null) result.add((byte) 0); else
            switch (records[i].exchangeAlg) {
            case TEID_ALG_RSA1024:
                result.add((byte) 1);
                break;
            case TEID_ALG_RSA1280:
                result.add((byte) 32);
                break;
            case TEID_ALG_RSA2048:
                result.add((byte) 2);
                break;
            case TEID_ALG_SM2:
                result.add((byte) 4);
                break;
            default:
                break;
            }
            if (records[i].signAlg == null) result.add((byte) 0); else
            switch (records[i].signAlg) {
            case TEID_ALG_RSA1024:
                result.add((byte) 1);
                break;
            case TEID_ALG_RSA1280:
                result.add((byte) 32);
                break;
            case TEID_ALG_RSA2048:
                result.add((byte) 2);
                break;
            case TEID_ALG_SM2:
                result.add((byte) 4);
                break;
            default:
                break;
            }
            result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(records[i].exchangeCertFile)));
            result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(records[i].exchangePrivateKeyFile)));
            result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(records[i].exchangePublicKeyFile)));
            result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(records[i].signCertFile)));
            result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(records[i].signPrivateKeyFile)));
            result.addAll(ByteConverter.bytesToList(ByteConverter.shortToBytes(records[i].signPublicKeyFile)));
            result.addAll(ByteConverter.intToBytes(0, 2));
            result.addAll(ByteConverter.bytesToList(ByteConverter.intToBytes(records[i].containerFlags)));
        }
        return result;
    }

    /**
     * Parses a select response into currentKeyInfo, creating the object first if none exists, so
     * loadKeyInfo will not read key info from the card afterwards. The parse status is returned,
     * and the object stays cached even when parsing fails.
     */
    public long initFromResponse(byte[] arrInitResult) {
        long lRet = 0L;
        if (currentKeyInfo == null) {
            currentKeyInfo = new KeyInfo();
        }
        lRet = command.parseKeyInfo(arrInitResult, currentKeyInfo);
        return lRet;
    }

    /**
     * Opens the device only when getDeviceState reports nonzero, then parses the select response,
     * if there is one, into the key info. A failed open or parse returns before the caches are
     * touched. Otherwise the key table caches are emptied, so the next table read comes from the
     * card.
     */
    public long connect(int nReserved) {
        long lRet = 0L;

        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }

        if (0L != cardReader.getDeviceState()) {
            if ((lRet = cardReader.openDevice()) != 0L) {
                return lRet;
            }
            byte[] arrRet = cardReader.getSelectResponse();
            if (arrRet != null) {
                lRet = initFromResponse(arrRet);
                if (lRet != 0L) {
                    return lRet;
                }
            }
        }

        clearCaches();

        return lRet;
    }

    /**
     * Copies the cached card info into the caller's object after clearing it, with no card access.
     * It fails until loadCardInfo has run through getPinRetryCountHolder or resetCard.
     */
    public long getCardInfo(CardInfo cardInfo) {
        long lRet = 0L;
        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(cardInfo)) != 0L) {
            return lRet;
        }
        if ((lRet = checkCardInfo()) != 0L) {
            return lRet;
        }
        cardInfo.clear();

        addPkcs1PaddingInto(cardInfo);

        return lRet;
    }

    /**
     * With key info cached, fields are copied only when its version code is second version. For
     * other versions keyInfo is left as passed, and 0 is still returned. With nothing cached, key
     * info is read from the card straight into keyInfo and is not cached.
     */
    public long getKeyInfo(KeyInfo keyInfo) {
        long lRet = 0L;
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(keyInfo)) != 0L) {
            return lRet;
        }
        if (currentKeyInfo != null) {
            if (currentKeyInfo.versionCode.isSecondVersion()) {
                // New code objects are built from the cached ones' string and code values, so the
                // caller receives new objects rather than the cached ones.
                keyInfo.versionCode = new SecondVersionCode(currentKeyInfo.versionCode.toString());
                keyInfo.algorithmCode = new AlgorithmCode(currentKeyInfo.algorithmCode.getCode());
                keyInfo.capabilityCode = new CapabilityCode(currentKeyInfo.capabilityCode.getCode());
                keyInfo.keyType = currentKeyInfo.keyType;
                keyInfo.keyUsage = currentKeyInfo.keyUsage;
                keyInfo.keyFile = currentKeyInfo.keyFile;
            }
            return 0L;
        }
        return command.readKeyInfo(keyInfo);
    }

    /**
     * Reports whether the card is ready for key operations and caches the answer until disconnect.
     * The first call loads card info, picks the layout, reads the slot count and loads key info,
     * each step needing the one before. It then hands the key info to the command. An error from
     * these steps returns without caching, so the next call probes again.
     */
    public long getPinRetryCountHolder(BooleanResult isReady) {
        long lRet = 0L;

        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(isReady)) != 0L) {
            return lRet;
        }

        // A cached answer, true or false, is returned without touching the card.
        if (readyChecked) {
            isReady.value = cardReady;
            return 0L;
        }

        // Cleared before probing, so a failing step leaves the holder false.
        isReady.value = false;
        cardReady = false;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            long status = lRet & 0xFFFFL;
            // Failures whose low 16 bits are 1 or 34, or whose upper bits equal 0xe0150000, go
            // back to the caller. Any other setAutoReset failure means the card is not ready:
            // false is cached and 0 is returned.
            if (1L == status || 34L == status || 0xe0150000L == (lRet & ~0xFFFFL)) {
                return lRet;
            }
            isReady.value = false;
            cardReady = false;
            readyChecked = true;
            return 0L;
        }

        if ((lRet = loadCardInfo()) != 0L) {
            return lRet;
        }

        if ((lRet = selectFileLayout()) != 0L) {
            return lRet;
        }

        if ((lRet = readFileHeader()) != 0L) {
            return lRet;
        }

        if ((lRet = loadKeyInfo()) != 0L) {
            return lRet;
        }

        // The command receives the same KeyInfo object this session caches, not a copy.
        command.setKeyInfo(currentKeyInfo);
        isReady.value = true;
        cardReady = true;
        readyChecked = true;

        return 0L;
    }

    /**
     * Starts a hash on the command, checking only the device and the algorithm. hashData feeds
     * data through command.updateHash, and hashDataTo finishes with command.finishHash. Of the
     * three, only this one turns auto reset off.
     */
    public long computeHash(HashAlg enAlgId, int nNeedContext) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(enAlgId)) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        return command.startHash(enAlgId, nNeedContext);
    }

    /**
     * Passes one chunk to command.updateHash. Nothing here checks that a hash was started.
     */
    public long hashData(HashAlg enAlgId, byte[] sData) {
        long lRet = 0L;

        if ((lRet = checkNotNull(enAlgId)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(sData)) != 0L) {
            return lRet;
        }
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        return command.updateHash(enAlgId, sData);
    }

    /**
     * Passes the last chunk to command.finishHash, which fills output.
     */
    public long hashDataTo(HashAlg enAlgId, byte[] sData, ByteHolder output) {
        long lRet = 0L;

        if ((lRet = checkNotNull(enAlgId)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(sData)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(output)) != 0L) {
            return lRet;
        }
        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        return command.finishHash(enAlgId, sData, output);
    }

    /**
     * Clears the readiness cache and key info first, so they are reset even when the reader check
     * fails. Card info, layout and layoutLoaded are cleared only after closeDevice succeeds. A
     * failed close returns with them still set.
     */
    public long disconnect(int nReserved) {
        long lRet = 0L;

        cardReady = false;
        readyChecked = false;
        currentKeyInfo = null;

        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }

        if (symKeys.size() > 0) {
            // Registered keys are released only when the device opens. Otherwise they stay in
            // symKeys.
            if (cardReader.openDevice() == 0L) {
                // Each successful closeSymKey removes its handle, so get(0) moves on to the next
                // one. A failing close leaves the same handle first, and the loop stops after five
                // attempts in total.
                for (int i = 0; i < 5 && symKeys.size() > 0; i++) {
                    closeSymKey(symKeys.get(0));
                }
            }
        }

        if ((lRet = cardReader.closeDevice()) != 0L) {
            return lRet;
        }

        fileLayout = null;
        currentCardInfo = null;
        layoutLoaded = false;

        return 0L;
    }

    /**
     * Loads card info, layout and slot count once per connection, then resets the card through the
     * reader. The load runs even when the reset follows, so a load error returns before any reset.
     */
    public long resetCard(int nState) {
        long lRet = 0L;

        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }
        if (!layoutLoaded) {
            if ((lRet = checkDevice()) != 0L) {
                return lRet;
            }

            if ((lRet = command.setAutoReset(false)) != 0L) {
                return lRet;
            }

            if ((lRet = loadCardInfo()) != 0L) {
                return lRet;
            }

            if ((lRet = selectFileLayout()) != 0L) {
                return lRet;
            }

            if ((lRet = readFileHeader()) != 0L) {
                return lRet;
            }
            // Set only after every load step succeeds, so a failure repeats all of them on the
            // next call.
            layoutLoaded = true;
        }

        if ((lRet = cardReader.reset()) != 0L) {
            return lRet;
        }

        return lRet;
    }

    /**
     * Passes straight to the reader. Only the reader's presence is checked.
     */
    public long lockCard(int nState) {
        long lRet = 0L;

        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }

        lRet = cardReader.lock();
        return lRet;
    }

    /**
     * Passes straight to the reader, as lockCard does.
     */
    public long unlockCard(int nState) {
        long lRet = 0L;

        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }
        lRet = cardReader.unlock();
        return lRet;
    }

    /**
     * Sends raw request bytes, wrapped in an Apdu, through the reader and bypasses the command
     * layer. A transport failure returns the reader's code. Otherwise the status word in nRetCode
     * decides the result.
     */
    public long sendCommand(byte[] sRequestData, ByteHolder sResponseData, ByteHolder nRetCode, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkReader()) != 0L) {
            return lRet;
        }
        if (sRequestData == null || sRequestData.length == 0) {
            return 0xe0110005L;
        }
        Apdu apdu = new Apdu(sRequestData.length);
        apdu.setData(sRequestData);

        lRet = cardReader.sendApdu(apdu.toBytes(), sResponseData, nRetCode);
        if (0L != lRet) {
            return lRet;
        }
        // 36864 below is 0x9000.
        int lStatus = ByteConverter.toStatusWord(nRetCode.value);

        // anything but 0x9000 is reported as an error code
        if (lStatus != 36864) {
            // The status word is ORed into 0xE0100000. For example, 0x6A82 becomes 0xE0106A82.
            return (lStatus | 0xE0100000L);
        }
        return lRet;
    }

    /**
     * Copies the first 40 label bytes of records 0 to 7 into the caller's 8 by 40 array, whatever
     * slotCount is. Fewer than 8 rows, a row shorter than 40, or fewer than 8 records ends in the
     * catch with an error, possibly after some bytes were copied.
     */
    public long readKeyTable(byte[][] sUserCertificationKey, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(sUserCertificationKey)) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        CardDirectory cardDir = new CardDirectory();
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }

        for (int nIndex1 = 0; nIndex1 < 8; nIndex1++) {
            for (int nIndex2 = 0; nIndex2 < 40; nIndex2++) {
                try {
                    sUserCertificationKey[nIndex1][nIndex2] = cardDir.records[nIndex1].data[nIndex2];
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    return 0xe011001cL;
                }

            }
        }

        return 0L;
    }

    /**
     * Finds a record by label and copies its two algorithms and container flags into keyAlgInfo.
     * The card is read only to load the table.
     */
    public long getKeyContainerInfo(byte[] idKey, KeyAlgInfo keyAlgInfo, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(keyAlgInfo)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(idKey)) != 0L) {
            return lRet;
        }
        if ((lRet = checkDataLength(idKey.length)) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        CardDirectory cardDir = new CardDirectory();
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }
        int keyIndex = findKeyIndex(idKey, cardDir);
        if ((lRet = checkIndex(keyIndex)) != 0L) {
            return lRet;
        }
        keyAlgInfo.exchangeAlg = cardDir.records[keyIndex].exchangeAlg;
        keyAlgInfo.signAlg = cardDir.records[keyIndex].signAlg;
        keyAlgInfo.flags = cardDir.records[keyIndex].containerFlags;
        return 0L;
    }

    /**
     * Runs the key's public-key operation. A null idKey uses key file 0 with RSA1024. Otherwise
     * the labelled record supplies exchangePublicKeyFile and exchangeAlg for TEID_KEY_EXCHANGE,
     * or signPublicKeyFile and signAlg for TEID_SIGN. The result is appended to arrOutput.
     */
    public long publicKeyOperation(byte[] idKey, boolean blPadding, KeyType enKeyType, ArrayList<Byte> arrInput,
            ArrayList<Byte> arrOutput, int nReserved) {
        CardDirectory cardDir = new CardDirectory();
        short keyFileId = -1;
        AsymmetricAlg defaultAlg = AsymmetricAlg.TEID_ALG_RSA1024;
        ArrayList<Byte> inputCopy = new ArrayList<Byte>();
        ArrayList<Byte> rawOutput = new ArrayList<Byte>();
        ArrayList<Byte> padded = new ArrayList<Byte>();
        ArrayList<Byte> unpadded = new ArrayList<Byte>();
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(arrInput)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(arrOutput)) != 0L) {
            return lRet;
        }
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }

        AsymmetricAlg enAlg;
        // With no label there is no lookup: key file 0 and RSA1024 are used, and enKeyType is not
        // checked.
        if (idKey == null) {
            keyFileId = 0;
            enAlg = defaultAlg;
        } else {
            if ((lRet = checkDataLength(idKey.length)) != 0L) {
                return lRet;
            }
            int keyIndex = findKeyIndex(idKey, cardDir);
            if ((lRet = checkIndex(keyIndex)) != 0L) {
                return lRet;
            }
            if ((lRet = checkKeyType(enKeyType)) != 0L) {
                return lRet;
            }
            // The algorithm checked is the one stored for the requested key type, so an SM2
            // exchange key is refused even when the sign algorithm is RSA.
            if ((lRet = checkAlgKeyCombo(enKeyType == KeyType.TEID_SIGN ? cardDir.records[keyIndex].signAlg : cardDir.records[keyIndex].exchangeAlg, enKeyType)) != 0L) {
                return lRet;
            }
            if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
                keyFileId = cardDir.records[keyIndex].exchangePublicKeyFile;
                enAlg = cardDir.records[keyIndex].exchangeAlg;
            } else if (enKeyType == KeyType.TEID_SIGN) {
                keyFileId = cardDir.records[keyIndex].signPublicKeyFile;
                enAlg = cardDir.records[keyIndex].signAlg;
            } else {
                enAlg = defaultAlg;
            }
        }
        // A record whose algorithm for this key type was never set arrives here as null and fails.
        if (enAlg == null) {
            return 0xe0110011L;
        }
        inputCopy.addAll(arrInput);
        int keyLen = getKeyLength(enAlg);

        byte[] sInput;
        // Padding is added only for RSA1024, RSA1280 or RSA2048, with blPadding set and input
        // shorter than the key. For example, RSA2048 with 32 input bytes becomes a 256-byte type 2
        // block, while 256 input bytes are sent unchanged.
        if (enAlg != defaultAlg && enAlg != AsymmetricAlg.TEID_ALG_RSA1280 && enAlg != AsymmetricAlg.TEID_ALG_RSA2048
                || !blPadding || arrInput.size() >= keyLen) {
            sInput = ByteConverter.listToBytes(arrInput);
        } else {
            if ((lRet = addPkcs1Padding(ByteConverter.listToBytes(arrInput), keyLen, PaddingType.TEID_PADDING_TYPE_2,
                    padded)) != 0L) {
                return lRet;
            }
            sInput = ByteConverter.listToBytes(padded);
        }

        // The public key operation runs through command.asymDecrypt with the chosen file id.
        // rawOutput holds the card's reply before any padding is stripped.
        if ((lRet = command.asymDecrypt(enAlg, keyFileId, ByteConverter.bytesToList(sInput), rawOutput)) != 0L) {
            return lRet;
        }

        byte[] sOutput;
        // Padding is stripped only for those RSA algorithms when blPadding is false and the input
        // was exactly keyLen bytes, for RSA1024 exactly 128. A failed strip returns one fixed code
        // instead of removePkcs1Padding's own.
        if (enAlg != defaultAlg && enAlg != AsymmetricAlg.TEID_ALG_RSA1280 && enAlg != AsymmetricAlg.TEID_ALG_RSA2048
                || blPadding || arrInput.size() != keyLen) {
            sOutput = ByteConverter.listToBytes(rawOutput);
        } else {
            if (removePkcs1Padding(ByteConverter.listToBytes(rawOutput), keyLen, PaddingType.TEID_PADDING_TYPE_1,
                    unpadded) != 0L) {
                return 0xe0110008L;
            }
            sOutput = ByteConverter.listToBytes(unpadded);
        }
        for (int i = 0; i < sOutput.length; i++) {
            arrOutput.add(sOutput[i]);
        }
        return 0L;
    }

    /**
     * Signs with the record whose label getAlgorithmIdBytes picks from the card's asymmetric
     * algorithm and file system code, using type 1 padding. currentCardInfo must be loaded first,
     * because it is read with no null check. A null label makes privateKeyOperation fail its null
     * check.
     */
    public long signWithDefaultKey(ArrayList<Byte> arrInput, ArrayList<Byte> arrOutput, int nReserved) {
        CardInfo cardInfo = currentCardInfo;
        return privateKeyOperation(getAlgorithmIdBytes(cardInfo.userAsymAlg, cardInfo.fileSystem), true,
                KeyType.TEID_SIGN, arrInput, arrOutput, 0);
    }

    /**
     * Counterpart of signWithDefaultKey, calling publicKeyOperation without padding. A null label
     * from getAlgorithmIdBytes does not fail here: it takes publicKeyOperation's file 0, RSA1024
     * path.
     */
    public long verifyWithDefaultKey(ArrayList<Byte> arrInput, ArrayList<Byte> arrOutput, int nReserved) {
        CardInfo cardInfo = currentCardInfo;
        return publicKeyOperation(getAlgorithmIdBytes(cardInfo.userAsymAlg, cardInfo.fileSystem), false,
                KeyType.TEID_SIGN, arrInput, arrOutput, 0);
    }

    /**
     * Chooses one of two fixed 38-character labels. The first serves the default or RSA type, and
     * SM2 when cosVersion equals TEID_FS_101. The second serves SM2 when cosVersion equals
     * TEID_FS_103, and any other pair returns null. String.getBytes uses the platform charset, and
     * at 38 bytes the label is zero-padded to 40 by findKeyIndex.
     */
    byte[] getAlgorithmIdBytes(short iAlgorithmType, short cosVersion) {
        if (iAlgorithmType == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue()
                || iAlgorithmType == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_RSA.getValue()) {
            return "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
        } else if (iAlgorithmType == UserAsymmetricAlgType.TEID_USER_ASYM_ALG_SM2.getValue()) {
            if (cosVersion == FileSystem.TEID_FS_101.getValue()) {
                return "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
            } else if (cosVersion == FileSystem.TEID_FS_103.getValue()) {
                return "{A677D82B-35F5-4094-BC41-883EC0F67D79}".getBytes();
            }
        }
        return null;
    }

    /**
     * Works like publicKeyOperation, but idKey is required, and the record supplies
     * exchangePrivateKeyFile or signPrivateKeyFile as the key file. The padding types are reversed:
     * type 1 is added on the way in and type 2 stripped on the way out. SM2 is accepted only with
     * TEID_SIGN, checked against the record's own algorithm.
     */
    public long privateKeyOperation(byte[] idKey, boolean blPadding, KeyType enKeyType, ArrayList<Byte> arrInput,
            ArrayList<Byte> arrOutput, int nReserved) {
        AsymmetricAlg defaultAlg = AsymmetricAlg.TEID_ALG_RSA1024;
        short keyFileId = 0;
        CardDirectory cardDir = new CardDirectory();
        ArrayList<Byte> padded = new ArrayList<Byte>();
        ArrayList<Byte> unpadded = new ArrayList<Byte>();
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(arrInput)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(arrOutput)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(idKey)) != 0L) {
            return lRet;
        }
        if ((lRet = checkDataLength(idKey.length)) != 0L) {
            return lRet;
        }
        if ((lRet = checkKeyType(enKeyType)) != 0L) {
            return lRet;
        }
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }
        int keyIndex = findKeyIndex(idKey, cardDir);
        if ((lRet = checkIndex(keyIndex)) != 0L) {
            return lRet;
        }

        AsymmetricAlg enAlg;
        if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
            keyFileId = cardDir.records[keyIndex].exchangePrivateKeyFile;
            enAlg = cardDir.records[keyIndex].exchangeAlg;
        } else if (enKeyType == KeyType.TEID_SIGN) {
            keyFileId = cardDir.records[keyIndex].signPrivateKeyFile;
            enAlg = cardDir.records[keyIndex].signAlg;
        } else {
            enAlg = defaultAlg;
        }
        if (enAlg == null) {
            return 0xe0110011L;
        }
        // Runs after the null check, so a record with no algorithm reports the null-algorithm code
        // rather than the SM2 one.
        if ((lRet = checkAlgKeyCombo(enAlg, enKeyType)) != 0L) {
            return lRet;
        }
        int keyLen = getKeyLength(enAlg);

        byte[] sInput;
        // For example, RSA1280 with 36 input bytes and blPadding set becomes 00 01, then 160 - 36
        // - 3 = 121 bytes of FF, then 00 and the data.
        if (enAlg != defaultAlg && enAlg != AsymmetricAlg.TEID_ALG_RSA1280 && enAlg != AsymmetricAlg.TEID_ALG_RSA2048
                || !blPadding || arrInput.size() >= keyLen) {
            sInput = ByteConverter.listToBytes(arrInput);
        } else {
            if ((lRet = addPkcs1Padding(ByteConverter.listToBytes(arrInput), keyLen, PaddingType.TEID_PADDING_TYPE_1,
                    padded)) != 0L) {
                return lRet;
            }
            sInput = ByteConverter.listToBytes(padded);
        }

        ArrayList<Byte> rawOutput = new ArrayList<Byte>();
        // Private key operations go through command.asymEncrypt with the record's private key
        // file.
        if ((lRet = command.asymEncrypt(enAlg, keyFileId, ByteConverter.bytesToList(sInput), rawOutput)) != 0L) {
            return lRet;
        }

        byte[] sOutput;
        // Unlike publicKeyOperation, a failed strip here returns removePkcs1Padding's own code,
        // which can be 53.
        if (enAlg != defaultAlg && enAlg != AsymmetricAlg.TEID_ALG_RSA1280 && enAlg != AsymmetricAlg.TEID_ALG_RSA2048
                || blPadding || arrInput.size() != keyLen) {
            sOutput = ByteConverter.listToBytes(rawOutput);
        } else {
            if ((lRet = removePkcs1Padding(ByteConverter.listToBytes(rawOutput), keyLen, PaddingType.TEID_PADDING_TYPE_2,
                    unpadded)) != 0L) {
                return lRet;
            }
            sOutput = ByteConverter.listToBytes(unpadded);
        }
        for (int i = 0; i < sOutput.length; i++) {
            arrOutput.add(sOutput[i]);
        }
        return 0L;
    }

    /**
     * Imports sKeyFile into the public-key file of the labelled record's exchange slot
     * (exchangePublicKeyFile) or sign slot (signPublicKeyFile), and records that file and the
     * imported algorithm there. A null idKeyFile imports into file 0 with no key table lookup or
     * update.
     */
    public long importKeyFile(byte[] idKeyFile, KeyType enKeyType, ChannelState importKeyFileAlg,
            boolean blEncrypt, byte[] sKeyFile) {
        PublicKeyFileId publicKeyFileId = new PublicKeyFileId();
        AsymmetricAlg enAlg = null;
        boolean newSlot = false;
        boolean algChanged = false;
        CardDirectory cardDir = new CardDirectory();
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if (idKeyFile == null) {
            return command.writeKeyFile(0, importKeyFileAlg, blEncrypt, ByteConverter.bytesToList(sKeyFile));
        }
        if ((lRet = checkDataLength(idKeyFile.length)) != 0L) {
            return lRet;
        }
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }
        if ((lRet = checkKeyType(enKeyType)) != 0L) {
            return lRet;
        }
        int keyIndex = findKeyIndex(idKeyFile, cardDir);
        if ((lRet = checkIndex(keyIndex)) != 0L) {
            return lRet;
        }
        if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
            publicKeyFileId.value = cardDir.records[keyIndex].exchangePublicKeyFile;
            enAlg = cardDir.records[keyIndex].exchangeAlg;
        } else if (enKeyType == KeyType.TEID_SIGN) {
            publicKeyFileId.value = cardDir.records[keyIndex].signPublicKeyFile;
            enAlg = cardDir.records[keyIndex].signAlg;
        }
        if ((lRet = checkAlgKeyCombo(enAlg, enKeyType)) != 0L) {
            return lRet;
        }
        // no key file assigned yet: take the first free one
        if (publicKeyFileId.value == 0) {
            if (fillKeyOffsets(enAlg, cardDir, publicKeyFileId, null, null) != 0L) {
                return 0xe011000dL;
            }
            newSlot = true;
        }
        // A stored algorithm that differs from the imported one forces a table rewrite even when
        // the key file is reused.
        if (enAlg != importKeyFileAlg.asymAlg) {
            algChanged = true;
        }
        if ((lRet = command.writeKeyFile(publicKeyFileId.value, importKeyFileAlg, blEncrypt,
                ByteConverter.bytesToList(sKeyFile))) != 0L) {
            return lRet;
        }
        // For a reused file the slot bit may already be set, and OR-ing it again changes nothing.
        // For a newly taken file it claims the slot in the in-memory header. A file id not found
        // in any list returns an error after the key file was written.
        if ((lRet = setFlagBit(cardDir, publicKeyFileId.value, true)) != 0L) {
            return lRet;
        }
        if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
            cardDir.records[keyIndex].exchangeAlg = importKeyFileAlg.asymAlg;
            cardDir.records[keyIndex].exchangePublicKeyFile = (short) publicKeyFileId.value;
        } else if (enKeyType == KeyType.TEID_SIGN) {
            cardDir.records[keyIndex].signAlg = importKeyFileAlg.asymAlg;
            cardDir.records[keyIndex].signPublicKeyFile = (short) publicKeyFileId.value;
        }
        // The table is rewritten only when a new file was taken or the algorithm changed.
        // Otherwise 0 is returned right after the key file write, and when the table is written
        // its status is returned.
        if (!newSlot && !algChanged || (lRet = writeKeyFileTable(cardDir)) == 0L) {
            return 0L;
        }
        return lRet;
    }

    /**
     * Writes all of sBuffer at offset 0 of the layout's file for enUserDataID. A file id of 0 from
     * the layout returns an error with no write.
     */
    public long writeUserData(UserDataFileID enUserDataID, byte[] sBuffer, int nBufferLen) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(enUserDataID)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(sBuffer)) != 0L) {
            return lRet;
        }
        if ((lRet = checkFileLayout()) != 0L) {
            return lRet;
        }
        // fileLayout exists only after getPinRetryCountHolder or resetCard, so user data calls
        // fail until one of them has run.
        int nFileID = fileLayout.getUserDataFileId(enUserDataID);
        if (nFileID == 0) {
            return 0xe011000dL;
        }

        lRet = command.writeFile(nFileID, 0, ByteConverter.bytesToList(sBuffer), false);

        return lRet;
    }

    /**
     * Reads userData.length bytes from offset 0 into userData.data. As with the table reads, a
     * status ending in byte 0x86 retries with length 0.
     */
    public long readUserData(UserDataFileID enUserDataID, UserDataBuffer userData, int nDataLen) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(enUserDataID)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(userData)) != 0L) {
            return lRet;
        }
        if ((lRet = checkFileLayout()) != 0L) {
            return lRet;
        }
        int nFileID = fileLayout.getUserDataFileId(enUserDataID);
        if (nFileID == 0) {
            return 0xe011000dL;
        }

        int readLen = userData.length;

        lRet = command.readFile(nFileID, 0, readLen, userData.data);

        if (lRet != 0L) {
            int sw = (int) (lRet & 0xFFFF);
            if ((byte) sw == (byte) 0x86) {
                lRet = command.readFile(nFileID, 0, 0, userData.data);
            }
        }

        return lRet;
    }

    /**
     * Obtains the remaining tries for enRole through command.verifyRolePin and copies retryNum. On
     * failure the holder is left untouched.
     */
    public long getPinRetryCount(RoleType enRole, IntHolder pinRemainedCount, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(enRole)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(pinRemainedCount)) != 0L) {
            return lRet;
        }

        PinResult pinResult = new PinResult();
        lRet = command.verifyRolePin(enRole, pinResult);

        if (lRet != 0L) {
            return lRet;
        }
        pinRemainedCount.value = (pinResult.retryNum);

        return lRet;
    }

    /**
     * Empties the caller's LengthRange and lets command.setFileRange fill it.
     */
    public long updatePin(LengthRange userPIN, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(userPIN)) != 0L) {
            return lRet;
        }

        userPIN.clear();

        if ((lRet = command.setFileRange(userPIN)) != 0L) {
            return lRet;
        }

        return lRet;
    }

    /**
     * Validates the PIN text and role, resets the optional result holder, turns secure mode off
     * and verifies through the command. On failure the holder gets either the lock flag or the
     * retry count, never both.
     */
    public long verifyPin(RoleType enRole, String strPin, PinResult pinRemainedCount, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = checkString(strPin)) != 0L) {
            return lRet;
        }
        if ((lRet = checkRoleType(enRole)) != 0L) {
            return lRet;
        }

        // When a holder is given, it is zeroed before the card is asked, so a failure in
        // setSecureMode leaves it at 0 and unlocked.
        if (pinRemainedCount != null) {
            pinRemainedCount.retryNum = 0;
            pinRemainedCount.isLock = false;
        }

        if ((lRet = command.setSecureMode(false)) != 0L) {
            return lRet;
        }

        PinResult pinResult = new PinResult();

        lRet = command.verifyPin(enRole, strPin, pinResult);
        if (lRet != 0L) {
            if (pinRemainedCount != null) {
                if (pinResult.isLock) {
                    pinRemainedCount.isLock = true;
                } else {
                    pinRemainedCount.retryNum = pinResult.retryNum;
                }
            }
            ArrayList<Byte> output = new ArrayList<Byte>();
            // After either outcome, bytes of length TEID_LENGTH_8 are requested and dropped.
            // generateRandom's status is ignored, so the verify result is what returns.
            generateRandom(RandomLen.TEID_LENGTH_8, output, 0);
            return lRet;
        }
        ArrayList<Byte> output = new ArrayList<Byte>();
        generateRandom(RandomLen.TEID_LENGTH_8, output, 0);

        return lRet;
    }

    /**
     * Delegates to command.initCard. The session's own caches and flags are left as they are.
     */
    public long resetSecurityState(int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.initCard()) != 0L) {
            return lRet;
        }
        return 0L;
    }

    /**
     * Unlike verifyPin, the holder is required and command.changePin fills it directly. Both PINs
     * must pass isValidPin, and the role must be the user role.
     */
    public long changePin(RoleType enRole, String strOldPin, String strNewPin, PinResult pinRemainedCount,
            int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = checkString(strOldPin)) != 0L) {
            return lRet;
        }
        if ((lRet = checkString(strNewPin)) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(pinRemainedCount)) != 0L) {
            return lRet;
        }

        if ((lRet = checkRoleType(enRole)) != 0L) {
            return lRet;
        }

        if ((lRet = command.setSecureMode(false)) != 0L) {
            return lRet;
        }
        pinRemainedCount.retryNum = 0;
        pinRemainedCount.isLock = false;

        ArrayList<Byte> output = new ArrayList<Byte>();

        if ((lRet = command.changePin(enRole, strOldPin, strNewPin, pinRemainedCount)) != 0L) {
            // As in verifyPin, a random read follows either outcome and its result is discarded.
            generateRandom(RandomLen.TEID_LENGTH_8, output, 0);
            return lRet;
        }
        generateRandom(RandomLen.TEID_LENGTH_8, output, 0);

        return lRet;
    }

    /**
     * Reads random bytes through command.readCardData. For second-version key info the algorithm
     * code fixes the length: "00" requires TEID_LENGTH_8 and "01" requires TEID_LENGTH_16, and any
     * other request fails. Any other code reads TEID_LENGTH_8's length whatever was asked. Other
     * cards read the requested length.
     */
    public long generateRandom(RandomLen enRandomBytesCount, ArrayList<Byte> output, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = checkKeyInfo()) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(enRandomBytesCount)) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(output)) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        RandomLen RandomBytesCout = RandomLen.TEID_LENGTH_8;
        int sLen = RandomBytesCout.getValue();

        boolean versionJudge; // 卡是否为二代卡
        versionJudge = currentKeyInfo.versionCode.isSecondVersion();
        if (versionJudge) {
            // Algorithm codes are compared as strings.
            if (currentKeyInfo.algorithmCode.getCode().equals("00")) {
                if (enRandomBytesCount != RandomBytesCout) {
                    return 0xe0110052L;
                }
                sLen = RandomBytesCout.getValue();
            }
            else if (currentKeyInfo.algorithmCode.getCode().equals("01")) {
                RandomBytesCout = RandomLen.TEID_LENGTH_16;
                if (enRandomBytesCount != RandomBytesCout) {
                    return 0xe0110052L;
                }
                sLen = RandomBytesCout.getValue();
            }
        }
        else {
            sLen = enRandomBytesCount.getValue();
        }

        if ((lRet = command.readCardData(sLen, output)) != 0L) {
            return lRet;
        }

        return lRet;
    }

    /**
     * Hands the hash algorithm, nReserved, the hash value and the output holder to
     * command.computeHash. Only the holder is checked here.
     */
    public long signHash(HashAlg enHashAlg, ArrayList<Byte> sHashValue, ByteHolder sHashSignature, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(sHashSignature)) != 0L) {
            return lRet;
        }
        if ((lRet = command.computeHash(enHashAlg, nReserved, sHashValue, sHashSignature)) != 0L) {
            return lRet;
        }

        return lRet;
    }

    /**
     * Passes sData and nReserved to command.readData after the device, auto-reset and null checks.
     */
    public long writeCardDataList(ArrayList<Byte> sData, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(sData)) != 0L) {
            return lRet;
        }

        if ((lRet = command.readData(sData, nReserved)) != 0L) {
            return lRet;
        }

        return lRet;
    }

    /**
     * Signs via command.signData with the labelled record's signAlg and signPublicKeyFile. Both
     * labels must be 1 to 40 bytes. Except with TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH, the record
     * named by idKeyForMac supplies signPrivateKeyFile and signAlg. With that flag the second label
     * is not looked up, and 0 with TEID_ALG_RSA1280 is passed instead.
     */
    public long computeSignature(byte[] idKeyFile, byte[] idKeyForMac, ChannelState enSignAlgo,
            HashAlg enHashAlg, ExportPublicKeyType enExportKeyFlag, ArrayList<Byte> sSignedContext,
            int nLenSignedContext) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        // Both labels are checked for null and length even on the random-hash path, where
        // idKeyForMac is not looked up.
        if (idKeyFile == null || idKeyFile.length <= 0 || idKeyForMac == null || idKeyForMac.length <= 0
                || sSignedContext == null) {
            return 0xe0110005L;
        }
        if (idKeyFile.length > 40 || idKeyForMac.length > 40) {
            return 0xe0110006L;
        }

        CardDirectory cardDir = new CardDirectory();
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }
        int keyFileIndex = -1;
        if ((keyFileIndex = findKeyIndex(idKeyFile, cardDir)) == -1) {
            return 0xe0110013L;
        }

        if (enExportKeyFlag != ExportPublicKeyType.TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH) {
            int macKeyFileIndex = -1;
            if ((macKeyFileIndex = findKeyIndex(idKeyForMac, cardDir)) == -1) {
                return 0xe0110013L;
            }
            if (keyFileIndex == -1 || macKeyFileIndex == -1) {
                return 0xe0110013L;
            }

            if ((lRet = command.signData(cardDir.records[keyFileIndex].signAlg,
                    cardDir.records[keyFileIndex].signPublicKeyFile, enSignAlgo,
                    cardDir.records[macKeyFileIndex].signPrivateKeyFile,
                    cardDir.records[macKeyFileIndex].signAlg, enExportKeyFlag, enHashAlg,
                    sSignedContext)) != 0L) {
                return lRet;
            }
        }
        else {
            if (keyFileIndex == -1) {
                return 0xe0110013L;
            }

            if ((lRet = command.signData(cardDir.records[keyFileIndex].signAlg,
                    cardDir.records[keyFileIndex].signPublicKeyFile, enSignAlgo, 0,
                    AsymmetricAlg.TEID_ALG_RSA1280, enExportKeyFlag, enHashAlg,
                    sSignedContext)) != 0L) {
                return lRet;
            }
        }
        return 0L;
    }

    /**
     * All three labels must be 1 to 40 bytes and must be found. The idKeyFile record gives
     * signPublicKeyFile and signPrivateKeyFile, the idKeyMac record gives signPublicKeyFile and
     * signAlg, and the idKeyPart record gives signPrivateKeyFile, signPublicKeyFile and
     * signCertFile. If any of the six short values is 0, an error is returned before
     * initSignature.
     */
    public long computeHashData(byte[] idKeyFile, byte[] idKeyPart, byte[] idKeyMac, HashAlg enHashAlg,
            ArrayList<Byte> sHashId, int nReserved) {
        CardDirectory cardDir = new CardDirectory();
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        if (idKeyFile == null || idKeyPart == null || idKeyMac == null || sHashId == null) {
            return 0xe0110005L;
        }
        if ((idKeyFile.length == 0 || idKeyFile.length > 40) || (idKeyPart.length == 0 || idKeyPart.length > 40)
                || (idKeyMac.length == 0 || idKeyMac.length > 40)) {
            return 0xe0110006L;
        }

        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }
        int keyFileIndex = 0;
        int keyPartIndex = 0;
        int keyMacIndex = 0;
        keyFileIndex = findKeyIndex(idKeyFile, cardDir);
        keyPartIndex = findKeyIndex(idKeyPart, cardDir);
        keyMacIndex = findKeyIndex(idKeyMac, cardDir);

        if (keyFileIndex == -1 || keyPartIndex == -1 || keyMacIndex == -1) {
            return 0xe0110013L;
        }

        short keyFileId = cardDir.records[keyFileIndex].signPublicKeyFile;
        // signAlg here holds the idKeyFile record's signPrivateKeyFile, a short file id, and goes
        // in as initSignature's first argument.
        short signAlg = cardDir.records[keyFileIndex].signPrivateKeyFile;
        short keyMacId = cardDir.records[keyMacIndex].signPublicKeyFile;

        short tmpKeyFileId = cardDir.records[keyPartIndex].signPrivateKeyFile;
        short tmpKeyMacId = cardDir.records[keyPartIndex].signPublicKeyFile;
        short tmpKeyFileLen = cardDir.records[keyPartIndex].signCertFile;

        if (keyFileId == 0 || signAlg == 0 || keyMacId == 0 || tmpKeyFileId == 0 || tmpKeyMacId == 0
                || tmpKeyFileLen == 0) {
            return 0xe011000dL;
        }

        // Only the MAC record contributes an algorithm. The other records contribute file ids
        // alone.
        if ((lRet = command.initSignature(signAlg, keyFileId, keyMacId, cardDir.records[keyMacIndex].signAlg,
                tmpKeyFileId, tmpKeyMacId, tmpKeyFileLen, enHashAlg, sHashId)) != 0L) {
            return lRet;
        }
        return 0L;
    }

    /**
     * Calls command.signData with the record's algorithm and its exchangePublicKeyFile (exchange)
     * or signPublicKeyFile (sign) value, and no data. On success enSymmetricKeyAlg.alg gets the
     * record's algorithm. The holder is cleared before any lookup, so it stays cleared on failure.
     */
    public long getKeyLengthCheck(byte[] sKey, KeyType enKeyType, ChannelState enSymmetricKeyAlg,
            int nReserved) {
        CardDirectory cardDir = new CardDirectory();
        long lRet = 0L;

        AsymmetricAlg enAlg = null;
        short keyLen = -1;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }

        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }

        if ((lRet = checkNotNull(sKey)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(enSymmetricKeyAlg)) != 0L) {
            return lRet;
        }

        enSymmetricKeyAlg.reset();

        if ((lRet = checkDataLength(sKey.length)) != 0L) {
            return lRet;
        }

        if ((lRet = checkKeyType(enKeyType)) != 0L) {
            return lRet;
        }

        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }

        int keyFileIndex = findKeyIndex(sKey, cardDir);
        if ((lRet = checkIndex(keyFileIndex)) != 0L) {
            return lRet;
        }

        // keyLen holds the record's public key file id, which signData receives. A value of 0
        // means no key file and fails.
        if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
            keyLen = cardDir.records[keyFileIndex].exchangePublicKeyFile;
            enAlg = cardDir.records[keyFileIndex].exchangeAlg;
        }
        else if (enKeyType == KeyType.TEID_SIGN) {
            keyLen = cardDir.records[keyFileIndex].signPublicKeyFile;
            enAlg = cardDir.records[keyFileIndex].signAlg;
        }

        if (keyLen == 0) {
            return 0xe011000dL;
        }
        ArrayList<Byte> tmpBuffer = new ArrayList<Byte>();
        // Only the algorithm, the file id and the holder are passed. The other arguments are 0 or
        // null, and tmpBuffer is discarded.
        if ((lRet = command.signData(enAlg, keyLen, enSymmetricKeyAlg, 0, null, null, null,
                tmpBuffer)) != 0L) {
            return lRet;
        }
        enSymmetricKeyAlg.asymAlg = enAlg;

        return 0L;
    }

    /**
     * Sets the algorithm of a record's exchange or sign key and gives it public and private key
     * files of enAlg's kind where the record has none. Argument and SM2 checks run before the
     * table is read, so bad input never touches the card. New files get their slot bits set, and
     * the table is written only if a file was assigned or the algorithm changed.
     */
    public long setKeyAlg(byte[] idKeyAlg, KeyType enKeyType, AsymmetricAlg enAlg, int nRSAKeyLen) {
        CardDirectory cardDir = new CardDirectory();
        AsymmetricAlg oldAlg = null;
        short publicKeyFile = 0;
        short privateKeyFile = 0;
        PublicKeyFileId publicKeyFileId = new PublicKeyFileId();
        PrivateKeyFileId privateKeyFileId = new PrivateKeyFileId();
        boolean newPublicSlot = false;
        boolean newPrivateSlot = false;
        boolean algChanged = false;
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(idKeyAlg)) != 0L) {
            return lRet;
        }
        if ((lRet = checkDataLength(idKeyAlg.length)) != 0L) {
            return lRet;
        }
        if ((lRet = checkKeyType(enKeyType)) != 0L) {
            return lRet;
        }
        if ((lRet = checkAlgKeyCombo(enAlg, enKeyType)) != 0L) {
            return lRet;
        }
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }
        int keyIndex = findKeyIndex(idKeyAlg, cardDir);
        if ((lRet = checkIndex(keyIndex)) != 0L) {
            return lRet;
        }

        if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
            oldAlg = cardDir.records[keyIndex].exchangeAlg;
            publicKeyFile = cardDir.records[keyIndex].exchangePublicKeyFile;
            privateKeyFile = cardDir.records[keyIndex].exchangePrivateKeyFile;
            if ((lRet = checkNotNull(cardDir.records[keyIndex].exchangeAlg)) != 0L) {
                return lRet;
            }
            if ((lRet = checkNotNull(cardDir.records[keyIndex].exchangePublicKeyFile)) != 0L) {
                return lRet;
            }
            if ((lRet = checkNotNull(cardDir.records[keyIndex].exchangePrivateKeyFile)) != 0L) {
                return lRet;
            }
        } else if (enKeyType == KeyType.TEID_SIGN) {
            oldAlg = cardDir.records[keyIndex].signAlg;
            publicKeyFile = cardDir.records[keyIndex].signPublicKeyFile;
            privateKeyFile = cardDir.records[keyIndex].signPrivateKeyFile;
            if ((lRet = checkNotNull(cardDir.records[keyIndex].signAlg)) != 0L) {
                return lRet;
            }
            if ((lRet = checkNotNull(cardDir.records[keyIndex].signPublicKeyFile)) != 0L) {
                return lRet;
            }
            if ((lRet = checkNotNull(cardDir.records[keyIndex].signPrivateKeyFile)) != 0L) {
                return lRet;
            }
        }
        publicKeyFileId.value = publicKeyFile;
        privateKeyFileId.value = privateKeyFile;

        // Each missing file gets its own fillKeyOffsets call, with null for the other outputs, so
        // only one id changes per call.
        if (publicKeyFile == 0) {
            if ((lRet = fillKeyOffsets(enAlg, cardDir, publicKeyFileId, null, null)) != 0L) {
                return lRet;
            }
            newPublicSlot = true;
        }
        if (privateKeyFileId.value == 0) {
            if ((lRet = fillKeyOffsets(enAlg, cardDir, null, privateKeyFileId, null)) != 0L) {
                return lRet;
            }
            newPrivateSlot = true;
        }
        if (oldAlg != enAlg) {
            algChanged = true;
        }
        // Bits are set only for newly assigned files. Files the record already had keep their bits
        // as they are.
        if (newPublicSlot && (lRet = setFlagBit(cardDir, publicKeyFileId.value, true)) != 0L) {
            return lRet;
        }
        if (newPrivateSlot && (lRet = setFlagBit(cardDir, privateKeyFileId.value, true)) != 0L) {
            return lRet;
        }

        if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
            cardDir.records[keyIndex].exchangeAlg = enAlg;
            cardDir.records[keyIndex].exchangePublicKeyFile = (short) publicKeyFileId.value;
            cardDir.records[keyIndex].exchangePrivateKeyFile = (short) privateKeyFileId.value;
        } else if (enKeyType == KeyType.TEID_SIGN) {
            cardDir.records[keyIndex].signAlg = enAlg;
            cardDir.records[keyIndex].signPublicKeyFile = (short) publicKeyFileId.value;
            cardDir.records[keyIndex].signPrivateKeyFile = (short) privateKeyFileId.value;
        }

        // As in importKeyFile, when nothing changed the method returns 0 without writing.
        // Otherwise it returns the table write's status.
        if (!newPublicSlot && !newPrivateSlot && !algChanged || (lRet = writeKeyFileTable(cardDir)) == 0L) {
            return 0L;
        }
        return lRet;
    }

    /**
     * Reads the file named by the record's exchangeCertFile or signCertFile into arrKeyBytes. The
     * first 8 bytes give the header, from which the full length is worked out before the second
     * read.
     */
    public long getKeyBytes(byte[] idKeyBytes, KeyType enKeyType, ArrayList<Byte> arrKeyBytes, int nKeyBytesLen) {
        CardDirectory cardDir = new CardDirectory();
        short keyFileId = -1;
        ArrayList<Byte> header = new ArrayList<Byte>();
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(idKeyBytes)) != 0L) {
            return lRet;
        }
        if ((lRet = checkDataLength(idKeyBytes.length)) != 0L) {
            return lRet;
        }
        if ((lRet = checkKeyType(enKeyType)) != 0L) {
            return lRet;
        }
        if ((lRet = readKeyFileTable(cardDir)) != 0L) {
            return lRet;
        }
        int keyIndex = findKeyIndex(idKeyBytes, cardDir);
        if ((lRet = checkIndex(keyIndex)) != 0L) {
            return lRet;
        }

        if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
            keyFileId = cardDir.records[keyIndex].exchangeCertFile;
        } else if (enKeyType == KeyType.TEID_SIGN) {
            keyFileId = cardDir.records[keyIndex].signCertFile;
        }
        if (keyFileId == 0) {
            return 0xe011000dL;
        }

        // The first read asks for 8 bytes, and the retry after a status ending in byte 0x86 asks
        // for the same 8.
        if ((lRet = command.readFile(keyFileId, 0, 8, header)) != 0L) {
            int sw = (int) (lRet & 0xFFFF);
            if ((byte) sw == (byte) 0x86) {
                lRet = command.readFile(keyFileId, 0, 8, header);
            }
        }
        if (lRet != 0L) {
            return lRet;
        }

        // total TLV size from a long-form length: tag, length byte and the length bytes that follow
        int totalLen;
        // For example, header bytes 30 82 01 2A give lenBytes 2 and totalLen 2 + 2 + 0x012A = 302.
        // A length byte with its high bit clear, or more than 8 length bytes, leaves totalLen 0,
        // and checkNonZero then fails.
        if ((header.get(1).byteValue() & 0x80) != 0) {
            int lenBytes = header.get(1).byteValue() & 0x7f;
            if (lenBytes < 0) {
                lenBytes += 256;
            }
            if (lenBytes <= 8) {
                totalLen = lenBytes + 2;
                for (int n = 0; n < lenBytes; n++) {
                    int pos = n + 2;
                    int value;
                    if (header.get(pos).byteValue() < 0) {
                        value = header.get(pos).byteValue() + 256;
                    } else {
                        value = header.get(pos).byteValue();
                    }
                    // Length bytes are big-endian: with two of them the first is shifted left by 8
                    // bits and the second by 0.
                    totalLen += value << (lenBytes - n - 1) * 8;
                }
            } else {
                totalLen = 0;
            }
        } else {
            totalLen = 0;
        }
        if ((lRet = checkNonZero(totalLen)) != 0L) {
            return lRet;
        }

        // The second read starts at offset 0 again, so what arrives covers the tag and length
        // bytes as well as the content.
        if ((lRet = command.readFile(keyFileId, 0, totalLen, arrKeyBytes)) != 0L) {
            int sw = (int) (lRet & 0xFFFF);
            if ((byte) sw == (byte) 0x86) {
                lRet = command.readFile(keyFileId, 0, 0, arrKeyBytes);
            }
        }
        if (lRet != 0L) {
            return lRet;
        }
        return 0L;
    }

    /**
     * With nFlags 0 the handle must already be registered. With bit 0 set, a copy holding its alg
     * and keyId is registered instead, which checkSymKey later accepts for the original through
     * those two values. Any other nonzero flags skip both steps. Then command.initSymmetricKey
     * fills output.
     */
    public long exportSymmetricKey(SymmetricKeyHandle handle, ArrayList<Byte> output, int nFlags) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(handle)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(output)) != 0L) {
            return lRet;
        }
        if (nFlags == 0) {
            if ((lRet = checkSymKey(handle)) != 0L) {
                return lRet;
            }
        } else if ((nFlags & 1) > 0) {
            SymmetricKeyHandle copy = new SymmetricKeyHandle();
            copy.alg = handle.alg;
            copy.keyId = handle.keyId;
            symKeys.add(copy);
        }
        SymmetricAlg alg = handle.alg;
        if (alg == null) {
            return 0xe0110007L;
        }
        if ((lRet = command.initSymmetricKey((int) handle.keyId, alg, output)) != 0L) {
            return lRet;
        }
        return 0L;
    }

    /**
     * Imports sKey as a session key. With a null idKey it uses key file 0 and RSA1024; otherwise it
     * uses the record's exchangePrivateKeyFile or signPrivateKeyFile with that record's algorithm.
     * An enKeyType other than exchange or sign leaves no algorithm and fails. The handle is filled
     * with enAlg and the card key id, and that same object is registered in symKeys.
     */
    public long importSymmetricKey(SymmetricAlg enAlg, byte[] sKey, byte[] idKey, KeyType enKeyType,
            EndianType enEndian, SymmetricKeyHandle handle, int nReserved) {
        CardDirectory cardDir = new CardDirectory();
        IntHolder keyId = new IntHolder();
        ArrayList<Byte> keyData = new ArrayList<Byte>();
        short keyFileId = -1;
        AsymmetricAlg asymAlg = null;
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(handle)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(sKey)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNotNull(enAlg)) != 0L) {
            return lRet;
        }
        if ((lRet = checkNonZero(sKey.length)) != 0L) {
            return lRet;
        }
        for (int i = 0; i < sKey.length; i++) {
            keyData.add(sKey[i]);
        }

        if (idKey == null) {
            if ((lRet = command.symmetricCrypt(keyData, enAlg, 0, enEndian, keyId,
                    AsymmetricAlg.TEID_ALG_RSA1024)) != 0L) {
                return lRet;
            }
        } else {
            if ((lRet = checkDataLength(idKey.length)) != 0L) {
                return lRet;
            }
            if ((lRet = readKeyFileTable(cardDir)) != 0L) {
                return lRet;
            }
            int keyIndex = findKeyIndex(idKey, cardDir);
            if ((lRet = checkIndex(keyIndex)) != 0L) {
                return lRet;
            }
            if (enKeyType == KeyType.TEID_KEY_EXCHANGE) {
                keyFileId = cardDir.records[keyIndex].exchangePrivateKeyFile;
                asymAlg = cardDir.records[keyIndex].exchangeAlg;
            } else if (enKeyType == KeyType.TEID_SIGN) {
                keyFileId = cardDir.records[keyIndex].signPrivateKeyFile;
                asymAlg = cardDir.records[keyIndex].signAlg;
            }
            if (asymAlg == null) {
                return 0xe0110007L;
            }
            if (keyFileId == 0) {
                return 0xe011000dL;
            }
            if ((lRet = command.symmetricCrypt(keyData, enAlg, keyFileId, enEndian, keyId, asymAlg)) != 0L) {
                return lRet;
            }
        }
        // The handle is filled only after the card returns a key id, so a failed import leaves it
        // unchanged and unregistered.
        handle.alg = enAlg;
        handle.keyId = keyId.value;
        // The caller's own object is added, with no test for a handle already in the list.
        symKeys.add(handle);
        return 0L;
    }

    /**
     * Releases a registered session key on the card, then drops it from symKeys. If the card call
     * fails, the handle stays registered.
     */
    public long closeSymKey(SymmetricKeyHandle handle) {
        IntHolder keyId = new IntHolder();
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if ((lRet = checkSymKey(handle)) != 0L) {
            return lRet;
        }
        keyId.value = (int) handle.keyId;
        ArrayList<Byte> empty = new ArrayList<Byte>();
        // an empty TEID_ALG_0XFF import releases the key
        if ((lRet = command.symmetricCrypt(empty, SymmetricAlg.TEID_ALG_0XFF, 0, EndianType.TEID_LITTLE_ENDIAN,
                keyId, AsymmetricAlg.TEID_ALG_RSA1024)) != 0L) {
            return lRet;
        }
        // ArrayList.remove matches with equals. An entry that checkSymKey accepted only through
        // alg and keyId is removed only if equals also holds for it.
        symKeys.remove(handle);
        return 0L;
    }

    /**
     * A handle is known when it equals a registered entry or has the same alg and keyId as one. A
     * null handle, or one with no alg, fails with the same code as an unknown handle.
     */
    long checkSymKey(SymmetricKeyHandle handle) {
        if (handle != null && handle.alg != null) {
            for (int i = 0; i < symKeys.size(); i++) {
                if (handle.equals(symKeys.get(i))) {
                    return 0L;
                }
                if (handle.alg == symKeys.get(i).alg && handle.keyId == symKeys.get(i).keyId) {
                    return 0L;
                }
            }
            return 0xe011000aL;
        }
        return 0xe011000aL;
    }

    /**
     * Runs a session-key operation through command.symmetricMac after checking the input, the
     * handle and the IV. decrypt applies the same checks and calls command.symmetricCipherInit
     * instead.
     */
    public long encrypt(SymmetricKeyHandle handle, SymmetricAlgMode mode, byte[] iv, byte[] input,
            ArrayList<Byte> output, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if (input == null || input.length == 0 || output == null) {
            return 0xe0110005L;
        }
        if ((lRet = checkSymKey(handle)) != 0L) {
            return lRet;
        }
        // IV length required by the key's algorithm
        int ivLen;
        // The required IV length depends on the algorithm's ordinal: 0 needs 16 bytes, 1 needs 32,
        // 2 to 4 need 8, and any later ordinal is rejected.
        switch (handle.alg.ordinal()) {
        case 0:
            ivLen = 16;
            break;
        case 1:
            ivLen = 32;
            break;
        case 2:
        case 3:
        case 4:
            ivLen = 8;
            break;
        default:
            return 0xe0110007L;
        }
        // Mode ordinal 0 must have no IV, and ordinal 1 must have one of exactly ivLen bytes.
        // Every other mode fails with its own code.
        switch (mode.ordinal()) {
        case 0:
            if (iv != null) {
                return 0xe0110009L;
            }
            break;
        case 1:
            if (iv == null) {
                return 0xe0110009L;
            }
            if (iv.length != ivLen) {
                return 0xe0110009L;
            }
            break;
        default:
            return 0xe011000bL;
        }
        // The command takes keyId minus 0x80000000, so keyId 0x80000003 gives keyIndex 3.
        int keyIndex = (int) (handle.keyId - 0x80000000L);
        if ((lRet = command.symmetricMac(keyIndex, mode, ByteConverter.bytesToList(iv), handle.alg,
                ByteConverter.bytesToList(input), output)) != 0L) {
            return lRet;
        }
        return 0L;
    }

    /**
     * Same input, handle and IV rules as encrypt, including the 0x80000000 key id offset, but the
     * data goes to command.symmetricCipherInit.
     */
    public long decrypt(SymmetricKeyHandle handle, SymmetricAlgMode mode, byte[] iv, byte[] input,
            ArrayList<Byte> output, int nReserved) {
        long lRet = 0L;

        if ((lRet = checkDevice()) != 0L) {
            return lRet;
        }
        if ((lRet = command.setAutoReset(false)) != 0L) {
            return lRet;
        }
        if (input == null || input.length == 0 || output == null) {
            return 0xe0110005L;
        }
        if ((lRet = checkSymKey(handle)) != 0L) {
            return lRet;
        }
        // IV length required by the key's algorithm
        int ivLen;
        switch (handle.alg.ordinal()) {
        case 0:
            ivLen = 16;
            break;
        case 1:
            ivLen = 32;
            break;
        case 2:
        case 3:
        case 4:
            ivLen = 8;
            break;
        default:
            return 0xe0110007L;
        }
        switch (mode.ordinal()) {
        case 0:
            if (iv != null) {
                return 0xe0110009L;
            }
            break;
        case 1:
            if (iv == null) {
                return 0xe0110009L;
            }
            if (iv.length != ivLen) {
                return 0xe0110009L;
            }
            break;
        default:
            return 0xe011000bL;
        }
        int keyIndex = (int) (handle.keyId - 0x80000000L);
        if ((lRet = command.symmetricCipherInit(keyIndex, mode, ByteConverter.bytesToList(iv), handle.alg,
                ByteConverter.bytesToList(input), output)) != 0L) {
            return lRet;
        }
        return 0L;
    }

    /**
     * Empties the static key table buffers so the next readKeyFileTable reads the card again.
     * connect and writeKeyFileTable call this.
     */
    private static void clearCaches() {
        if (fileBuffer0 != null && fileBuffer0.size() > 0)
            fileBuffer0.clear();
        if (fileBuffer1 != null && fileBuffer1.size() > 0)
            fileBuffer1.clear();
        if (fileBuffer2 != null && fileBuffer2.size() > 0)
            fileBuffer2.clear();
    }
}
