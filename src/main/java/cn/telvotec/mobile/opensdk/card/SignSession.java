/*
 * Wraps one CardApi instance to offer card set-up calls, PIN and random-number calls, and three
 * streamed digest chains, each made of a begin call, any number of update calls and a finish call.
 * beginHash, updateHash and finishHash return a plain digest, computed in software or, for
 * EXTERNAL_AND_CARD, by the card. beginSignHash, updateSignHash and finishVerifyHash digest the
 * data and check a stored signature with the card's public-key operation. beginVerifyHash,
 * updateVerifyHash and finishVerifyResult digest the data and have the card sign it with its key.
 * Each chain has its own initialized and updated flags, but all three share the hashAlg field and
 * the digest objects, so starting one chain while another is open changes what the other's next
 * update or finish uses. Every card-side step first reads CardInfo to pick the signing container,
 * and the SM3 paths of the two signature chains first feed the digest a value built from a user
 * id, fixed tables and 64 bytes read from the card.
 */
package cn.telvotec.mobile.opensdk.card;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha1Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sha256Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm2Util;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.Sm3Digest;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ChannelState;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.FileSystem;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.HashItemsType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserAsymmetricAlgType;
import cn.telvotec.mobile.opensdk.defines.BooleanResult;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.LengthRange;
import cn.telvotec.mobile.opensdk.defines.FinancialCardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.HashAlgList;
import cn.telvotec.mobile.opensdk.defines.HashResult;
import cn.telvotec.mobile.opensdk.defines.KeyInfo;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.defines.SignAlgList;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.HashDataFrom;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.SignResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDCertInfo;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>Desc:
 * 本类封装了摘要、签名和验签流程。
 */
public class SignSession {

    private static final String TAG = "cn.telvotec.mobile.opensdk.b.g.b";
    // 记录卡片操作的控制
    private CardApi cardApi = null;
    // RSA签名所用的 DigestInfo 前缀
    private static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[]{
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };
    /**
     * Prefix placed before a 32-byte digest on the SHA256 path; it is 19 bytes long, so a prefixed
     * digest is 19 + 32 = 51 bytes, the length that verifySignature and signHashWithKey require,
     * while the 15-byte SHA1 prefix above gives 15 + 20 = 35 bytes.
     */
    private static final byte[] SHA256_DIGEST_INFO_PREFIX = new byte[]{
            0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86,
            0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
            0x00, 0x04, 0x20
    };

    /**
     * 摘要及签名长度常量
     */
    final class SignConstants{
        // HASH 长度参数
        public static final int SHA1_LENGTH = 20;
        public static final int SHA256_LENGTH = 32; // H(SHA-256)
        public static final int SM3_LENGTH = 32; // H(SM3)
        /**
         * Size of the RSA signatures that verifySignature accepts and of the buffer
         * signHashWithKey allocates for the SHA1 with RSA result; a signature of any other length
         * is rejected with 0xe0140005.
         */
        public static final int RSA_SIGNATURE_LENGTH = 128; // 1024
        /**
         * SM2 signatures must be exactly this many bytes: verifySignature rejects any other
         * length, and signHashWithKey allocates this size for the card's SM2 output.
         */
        public static final int SM2_SIGNATURE_LENGTH = 64; // 256 + 256

        private SignConstants() {
        }
    }

    public SignSession() {
        // Each session owns its own CardApi, and the three resets that follow put every digest
        // chain in its not-started state, so an update or finish called before a matching begin
        // returns that chain's not-initialized or not-updated code.
        cardApi = new CardApi();

        resetHashState();
        resetVerifyState();
        resetSignState();
    }

    /**
     * 【接口说明】
     * 获取版本号
     * @return 版本号
     */
    public static String getVersion(){
        // Static, so it needs neither a session nor a card; it only forwards the string CardApi
        // reports.
        return CardApi.getVersion();
    }

    // 设置支持签名、验签所用的摘要算法类型
    HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;

    // 杂凑数据来源及待送入卡片的数据
    HashDataFrom hashDataFrom = HashDataFrom.EXTERNAL;
    /**
     * Holds the latest chunk given to updateHash in EXTERNAL_AND_CARD mode; it is held back so it
     * can travel with the card's finishHash call as the last block, and stays null until the first
     * update.
     */
    byte[] externalHashData = null;

    /**
     * hashInitialized is set by beginHash and required by updateHash; hashUpdated is set by
     * updateHash and required by finishHash, so a finish with no data fails with 0xe0140044.
     */
    boolean hashInitialized = false;
    boolean hashUpdated = false;
    /**
     * verifyInitialized and verifyUpdated gate the chain that ends in finishVerifyResult, where
     * the card signs the digest.
     */
    boolean verifyInitialized = false;
    boolean verifyUpdated = false;
    /**
     * signInitialized and signUpdated gate the chain that ends in finishVerifyHash, where the
     * digest is checked against signResult.
     */
    boolean signInitialized = false;
    boolean signUpdated = false;
    /**
     * The caller's SignResult given to beginSignHash, held by reference until finishVerifyHash
     * checks against it; resetSignState drops it.
     */
    SignResult signResult = null;
    /**
     * Each begin call creates a new digest object for the algorithm it picks; the fields are
     * shared by all chains, and only the one matching hashAlg is used.
     */
    Sha1Digest sha1Hash = null;
    Sha256Digest sha256Hash = null;
    Sm3Digest sm3Hash = null;

    private boolean isSupportedSignAlg(TeIDSignAlg alg) {
        // Only SHA1 with RSA and SM3 with SM2 may start a signature check; TEID_ALG_AUTO and any
        // other value make beginSignHash return 0xe0140005.
        return (alg == TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA || alg == TeIDSignAlg.TEID_ALG_SM3_WITH_SM2);
    }

    private boolean isSupportedHashAlg(HashAlg alg) {
        // AUTO passes this check and is resolved later by selectHashAlg from what the card
        // reports.
        return (alg == HashAlg.TEID_ALG_AUTO
                || alg == HashAlg.TEID_ALG_SHA1
                || alg == HashAlg.TEID_ALG_SHA256
                || alg == HashAlg.TEID_ALG_SM3);
    }

    void resetHashState() {
        // beginHash calls this before it checks its arguments and finishHash calls it after
        // success, so a rejected begin or a completed chain leaves no held chunk and needs a new
        // beginHash.
        hashDataFrom = HashDataFrom.EXTERNAL;
        externalHashData = null;
        hashInitialized = false;
        hashUpdated = false;
    }

    void resetVerifyState() {
        verifyInitialized = false;
        verifyUpdated = false;
    }

    void resetSignState() {
        // Clearing signResult also drops the reference to the caller's signature object.
        signInitialized = false;
        signUpdated = false;
        signResult = null;
    }

    /**
     * 【接口说明】
     * 初始化。
     * @param status 返回结果
     * @return 错误码
     */
    public long initWithConfig(BooleanResult status) {
        // Forwards to cardApi.getStatus, which fills status; the code is returned unchanged.
        return this.cardApi.getStatus(status);
    }

    /**
     * 【接口说明】
     * 初始化金融卡。
     * @param cardInfo 卡信息
     * @return 错误码
     */
    public long initFinancialCard(FinancialCardInfo cardInfo) {
        return this.cardApi.detectCardType(cardInfo, 0);
    }

    /**
     * 【接口说明】
     * 使用读卡器初始化。
     * @param reader 读卡器
     * @return 错误码
     */
    public long initWithReader(CardReader reader) {
        return this.cardApi.openReader(reader, 0L);
    }

    /**
     * @return 错误码
     */
    public long getFirmwareInfo() {
        // Like the other short getters below, only forwards to a single CardApi call with 0 as its
        // last argument and returns that code; no session state is touched.
        return this.cardApi.closeConnection(0);
    }

    /**
     * @return 错误码
     */
    public long getCardInfo() {
        return this.cardApi.readRecord(0);
    }

    /**
     * @return 错误码
     */
    public long getTerminalInfo() {
        return this.cardApi.queryCounter(0);
    }

    /**
     * @return 错误码
     */
    public long getDeviceInfo() {
        return this.cardApi.readFlag(0);
    }

    /**
     * 【接口说明】
     * 使用签名容器读取数据。
     * @param holder               数据缓冲区
     * @return long 错误码
     */
    public long signData(ByteHolder holder) {
        long result = 0;
        CardInfo cardInfo = new CardInfo();
        // Every card read first refreshes CardInfo, so the container chosen below follows the
        // card's current asymmetric algorithm type and file system.
        result = this.initSignKey(cardInfo);
        if (0 != result) {
            return result;
        }
        byte[] container = getContainerId(cardInfo);
        // getContainerId gives null for an asymmetric algorithm type other than default, RSA or
        // SM2, and that case is reported as 0xe0140023 before any key read.
        if (null == container){
            return 0xe0140023L;
        }
        // Reads the signing key data of the chosen container into holder; the card's code is
        // returned as is.
        result = this.cardApi.readKeyData(container, KeyType.TEID_SIGN, holder, 0);
        return result;
    }

    /**
     * 【接口说明】读取签名证书信息
     * @param info TeIDCertInfo证书信息结构
     * @return long 错误码
     **/
    public long signWithCert(TeIDCertInfo info) {
        long result = 0;

        CardInfo cardInfo = new CardInfo();
        result = this.initSignKey(cardInfo);
        if (0 != result) {
            return result;
        }
        byte[] container = getContainerId(cardInfo);
        if (null == container){
            return 0xe0140023L;
        }
        // Fills info with the signing certificate; beginSignHash and beginVerifyHash call this
        // when isSNUsed is set and take the serial number as the SM2 user id.
        result = cardApi.readCertificate(container, KeyType.TEID_SIGN, info, 0);
        return result;
    }

    /**
     * 【接口说明】
     * 读取卡片信息
     * @param cardInfo        卡的基本状态信息
     * @return long 错误码
     */
    public long initSignKey(CardInfo cardInfo) {
        // Nearly every card step in this class calls this first; the filled CardInfo supplies
        // userAsymAlg, fileSystem, hashItems and userId, which drive container and algorithm
        // choice.
        return this.cardApi.applyAlgorithm(cardInfo);
    }

    /**
     * 【接口说明】
     * 获取密钥信息
     * @return long 错误码
     */
    public long getKeyInfo(KeyInfo keyInfo) {
        return this.cardApi.applyKeySpec(keyInfo);
    }

    /**
     * 【接口说明】
     * 验证签名
     * @param hashInfo        原文摘要数据
     * @param signResultData  被验签名数据及其标识
     * @param verifyResult    验签结果
     * @return long 错误码
     */
    long verifySignature(HashResult hashInfo, SignResult signResultData, BooleanResult verifyResult) {
        // Null or empty digest and signature, a null algorithm or a null result holder are
        // rejected with 0xe0140005 before any card access, and verifyResult is left untouched.
        if (null == hashInfo || null == hashInfo.data || hashInfo.data.length <= 0
                || null == hashInfo.alg || null == signResultData
                || null == signResultData.data || signResultData.data.length <= 0 || null == verifyResult) {
            return 0xe0140005L;
        }

        // 校验摘要和签名长度
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // The branch is chosen by the session's hashAlg from the begin call, not by
            // hashInfo.alg; for SHA1 the prefixed digest must be 15 + 20 = 35 bytes and the RSA
            // signature 128 bytes. With a hashAlg outside the three cases no length check runs.
            if (hashInfo.data.length != SHA1_DIGEST_INFO_PREFIX.length + SignConstants.SHA1_LENGTH) {
                return 0xe0140005L;
            }
            if (signResultData.data.length != SignConstants.RSA_SIGNATURE_LENGTH) {
                return 0xe0140005L;
            }
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            // SHA256 needs 19 + 32 = 51 bytes of prefixed digest and still a 128-byte RSA
            // signature.
            if (hashInfo.data.length != SHA256_DIGEST_INFO_PREFIX.length + SignConstants.SHA256_LENGTH) {
                return 0xe0140005L;
            }
            if (signResultData.data.length != SignConstants.RSA_SIGNATURE_LENGTH) {
                return 0xe0140005L;
            }
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            // SM3 digests carry no prefix, so exactly 32 bytes, paired with a 64-byte SM2
            // signature.
            if (hashInfo.data.length != SignConstants.SM3_LENGTH) {
                return 0xe0140005L;
            }
            if (signResultData.data.length != SignConstants.SM2_SIGNATURE_LENGTH) {
                return 0xe0140005L;
            }
        }

        long result = 0;
        // 获取容器ID
        CardInfo cardInfo = new CardInfo();
        // CardInfo is read again here so the container matches the card at verification time.
        result = this.initSignKey(cardInfo);
        if (0 != result) {
            return result;
        }
        byte[] container = getContainerId(cardInfo);
        if (null == container){
            return 0xe0140023L;
        }

        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // Receives the card's output for the 128-byte signature; it is sized 15 + 20 = 35
            // bytes so it can be split into prefix and digest below.
            byte[] hashResult = new byte[SHA1_DIGEST_INFO_PREFIX.length + SignConstants.SHA1_LENGTH];
            // Called with false, whereas signing in signHashWithKey passes true to transformInto.
            result = this.cardApi.encryptWithOutput(container, false, KeyType.TEID_SIGN,
                    signResultData.data, hashResult, 0);
            // Only the low 16 bits are tested: for example 0xe0140008 masks to 0x0008, which is
            // taken as a mismatch with a working card, so verifyResult becomes false and 0 is
            // returned. Any other nonzero code is returned with verifyResult left unset.
            if (Long.valueOf(result & 0xFFFF).equals(0x0008L)) {
                // hash数据不对，但是卡片正常
                verifyResult.value = false;
                result = 0;
            } else if (0 == result) {
                // The signature is accepted only when the first 15 output bytes equal the SHA1
                // prefix and the next 20 equal the digest part of hashInfo.data, taken after its
                // own 15-byte prefix.
                byte[] sha1Digest = new byte[SHA1_DIGEST_INFO_PREFIX.length];
                System.arraycopy(hashResult, 0, sha1Digest, 0, sha1Digest.length);
                boolean bIsSHA1 = Arrays.equals(sha1Digest, SHA1_DIGEST_INFO_PREFIX);
                byte[] hashData = new byte[SignConstants.SHA1_LENGTH];
                System.arraycopy(hashResult, SHA1_DIGEST_INFO_PREFIX.length, hashData, 0, hashData.length);
                byte[] orgHashData = new byte[SignConstants.SHA1_LENGTH];
                System.arraycopy(hashInfo.data, SHA1_DIGEST_INFO_PREFIX.length, orgHashData, 0, orgHashData.length);
                boolean bIsHashEqual = Arrays.equals(orgHashData, hashData);
                verifyResult.value = (bIsSHA1 && bIsHashEqual);
            }
        } else if(HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            // Same split as the SHA1 branch with the 19-byte prefix: 51 output bytes, of which the
            // last 32 are compared with hashInfo.data from offset 19.
            byte[] hashResult = new byte[SHA256_DIGEST_INFO_PREFIX.length + SignConstants.SHA256_LENGTH];
            Logger2.logBytes("\u5f85\u9a8c\u7b7e\u6570\u636e", signResultData.data);
            result = this.cardApi.encryptWithOutput(container,false, KeyType.TEID_SIGN,
                    signResultData.data, hashResult, 0);
            Logger2.logValue("publicKeyCalc", result);
            // As in the SHA1 branch, a masked 0x0008 becomes a false result with code 0, and other
            // failures are returned with verifyResult unset.
            if (Long.valueOf(result & 0xFFFF).equals(0x0008L)){
                // hash数据不对，但是卡片正常
                verifyResult.value = false;
                result = 0;
            } else if (0 == result) {
                Logger2.logBytes("\u9a8c\u7b7e\u7ed3\u679c", hashResult);
                byte[] sha256Digest = new byte[SHA256_DIGEST_INFO_PREFIX.length];
                System.arraycopy(hashResult, 0, sha256Digest, 0, sha256Digest.length);
                Logger2.logBytes("SHA256_OID", SHA256_DIGEST_INFO_PREFIX);
                Logger2.logBytes("SHA256_OID_out", sha256Digest);
                boolean bIsSHA256 = Arrays.equals(sha256Digest, SHA256_DIGEST_INFO_PREFIX);
                byte[] hashData = new byte[SignConstants.SHA256_LENGTH];
                System.arraycopy(hashResult, SHA256_DIGEST_INFO_PREFIX.length, hashData, 0, hashData.length);
                Logger2.logBytes("\u5b9e\u9645\u7b7e\u540d\u6570\u636e", hashData);
                Logger2.logBytes("hash\u6570\u636e\uff08\u542bSHA256-OID\uff09", hashInfo.data);
                byte[] orgHashData = new byte[SignConstants.SHA256_LENGTH];
                System.arraycopy(hashInfo.data,SHA256_DIGEST_INFO_PREFIX.length, orgHashData, 0, orgHashData.length);
                Logger2.logBytes("hash\u6570\u636e", orgHashData);
                boolean bIsHashEqual = Arrays.equals(orgHashData, hashData);
                verifyResult.value = (bIsSHA256 && bIsHashEqual);
            }
        } else if(HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            // For SM3 the card receives the 32 digest bytes followed by the 64 signature bytes, 96
            // in all, and gives the verdict through its status code; none of its output is
            // compared here.
            byte[] total = new byte[SignConstants.SM3_LENGTH + SignConstants.SM2_SIGNATURE_LENGTH];
            Logger2.logBytes("hashResult",hashInfo.data);
            Logger2.logBytes("signResult",signResultData.data);
            // The length checks above make these two copies fill total exactly, with the signature
            // starting at offset 32.
            System.arraycopy(hashInfo.data, 0, total, 0, hashInfo.data.length);
            System.arraycopy(signResultData.data, 0, total, hashInfo.data.length, signResultData.data.length);
            Logger2.logBytes("total",total);
            // The card's output goes to a buffer of its own, so the caller's signature stays as it was.
            result = this.cardApi.encryptWithOutput(container, false, KeyType.TEID_SIGN,
                    total, new byte[signResultData.data.length], 0);
            Logger2.logValue("publicKeyCalc", result);
            // Status values 0x6988 and 0x6300 in the low 16 bits count as a rejected signature:
            // false with code 0. Other nonzero codes also set false but are returned, and 0 means
            // the signature is valid.
            int res = (int)(0xffff & result);
            if(res == 0x6988 || res == 0x6300) {
                verifyResult.value = false;
                result = 0;
            } else if(0 != result){
                verifyResult.value = false;
                return result;
            } else {
                verifyResult.value = true;
            }
        }

        return result;
    }

    /**
     * 【接口说明】
     * 开始验签数据杂凑。
     * @param signResultData  待验证的签名数据及签名算法
     * @param fromType 获取hash的方式
     * @param isSNUsed 是否以证书SN作为用户标识
     * @return long 错误码
     */
    public long beginSignHash(SignResult signResultData, HashDataFrom fromType, boolean isSNUsed) {
        long result = 0;
        // Card availability is checked before the reset, so a failure here leaves any earlier
        // chain state in place.
        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }
        // The reset comes before the argument checks, so a bad argument still cancels a chain in
        // progress.
        resetSignState();

        // fromType is only checked here; EXTERNAL_AND_CARD is refused, and any other value leads
        // to the same software digest below.
        if (null == signResultData || null == signResultData.alg || null == signResultData.data
                || signResultData.data.length <= 0 || null == fromType || HashDataFrom.EXTERNAL_AND_CARD == fromType) {
            return 0xe0140005L;
        }

        if (!this.isSupportedSignAlg(signResultData.alg)) {
            return 0xe0140005L;
        }

        // The caller's object is kept, not copied, so changing its data before finishVerifyHash
        // changes what gets verified.
        this.signResult = signResultData;

        // 选择摘要算法
        HashAlgList supportedSignHashAlgs = new HashAlgList();
        // selectSignHashAlg maps SHA1 with RSA to SHA1 and SM3 with SM2 to SM3, only when the card
        // lists that signature algorithm, and on success puts exactly one entry in the fresh list,
        // read at index 0.
        result = this.selectSignHashAlg(this.signResult.alg, supportedSignHashAlgs);
        if (0 != result) {
            return result;
        }
        this.hashAlg = supportedSignHashAlgs.algs.get(0);
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // SHA1运算
            this.sha1Hash = new Sha1Digest();
            // signInitialized takes init()'s result, so a failed init makes updateSignHash return
            // 0xe0140047.
            this.signInitialized = this.sha1Hash.init();

        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hash = new Sha256Digest();
            this.signInitialized = this.sha256Hash.init();
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hash = new Sm3Digest();
            // For SM3 a value derived from the user id and card data enters the digest before any
            // message data, so this step must finish before the first updateSignHash.
            this.sm3Hash.reset();

            // 1. 计算用户标识和公钥的杂凑值
            ByteHolder holder = new ByteHolder();
            byte[] container = null;
            // With isSNUsed the certificate serial number, converted by ByteConverter, serves as
            // the user id; otherwise a copy of CardInfo.userId does.
            if (isSNUsed) {
                // 使用证书SN作为用户标识
                TeIDCertInfo certInfo = new TeIDCertInfo();
                result = this.signWithCert(certInfo);
                if (0 != result) {
                    return result;
                }
                container = ByteConverter.toBytes(certInfo.getSN());
            } else {
                // 使用卡片信息中的标识
                CardInfo cardInfo = new CardInfo();
                result = this.initSignKey(cardInfo);
                if (0 != result) {
                    return result;
                }
                container = new byte[cardInfo.userId.length];
                System.arraycopy(cardInfo.userId, 0, container, 0, cardInfo.userId.length);
            }

            // computeHash reads from the card again through initChannel, so this step also needs
            // the card present.
            result = this.computeHash(container, holder);
            if (0 != result) {
                return result;
            }

            // 2. 更新杂凑值
            this.sm3Hash.update(holder.value);

            // Set only after every step succeeded; any error above returns with signInitialized
            // still false from the reset.
            this.signInitialized = true;
        }

        return result;
    }

    public long updateSignHash(byte[] dataBuffer) {
        long result = 0;

        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }

        // Requires a successful beginSignHash; any number of chunks may follow, each fed to the
        // digest matching the session's hashAlg.
        if (!this.signInitialized) {
            return 0xe0140047L;
        }

        // A null or empty chunk is refused with 0xe0140005 and does not set signUpdated.
        if (null == dataBuffer || dataBuffer.length <= 0) {
            return 0xe0140005L;
        }

        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.sha1Hash.update(dataBuffer);
            this.signUpdated = true;
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hash.update(dataBuffer);
            this.signUpdated = true;
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hash.update(dataBuffer);
            this.signUpdated = true;
        }

        return result;
    }

    // 完成杂凑并验签
    public long finishVerifyHash(BooleanResult verifyResult) {
        long result = 0;

        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }

        // At least one successful updateSignHash is required; a begin alone leaves signUpdated
        // false and yields 0xe0140048.
        if (!this.signUpdated) {
            return 0xe0140048L;
        }

        HashResult hashInfo = new HashResult();
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            byte[] digest = this.sha1Hash.doFinal();
            // A null digest returns 0xe0140006 without resetting the chain.
            if (null == digest) {
                return 0xe0140006L;
            }
            // Example: the 20-byte digest after the 15-byte prefix gives the 35 bytes
            // verifySignature checks for.
            byte[] hashData = new byte[SHA1_DIGEST_INFO_PREFIX.length + digest.length];
            System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, hashData, 0, SHA1_DIGEST_INFO_PREFIX.length);
            System.arraycopy(digest, 0, hashData, SHA1_DIGEST_INFO_PREFIX.length, digest.length);

            hashInfo.alg = HashAlg.TEID_ALG_SHA1;
            hashInfo.data = new byte[SHA1_DIGEST_INFO_PREFIX.length + digest.length];
            System.arraycopy(hashData, 0, hashInfo.data, 0, hashInfo.data.length);

        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            byte[] digest = this.sha256Hash.doFinal();
            if (null == digest) {
                return 0xe0140006L;
            }
            byte[] hashData = new byte[SHA256_DIGEST_INFO_PREFIX.length + digest.length];
            System.arraycopy(SHA256_DIGEST_INFO_PREFIX, 0, hashData, 0, SHA256_DIGEST_INFO_PREFIX.length);
            System.arraycopy(digest, 0, hashData, SHA256_DIGEST_INFO_PREFIX.length, digest.length);

            hashInfo.alg = HashAlg.TEID_ALG_SHA256;
            hashInfo.data = new byte[SHA256_DIGEST_INFO_PREFIX.length + digest.length];
            System.arraycopy(hashData, 0, hashInfo.data, 0, hashInfo.data.length);

        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            // 32 bytes for SM3, written in place by doFinal with no prefix.
            int len = getHashLength(this.hashAlg);
            hashInfo.alg = HashAlg.TEID_ALG_SM3;
            hashInfo.data = new byte[len];
            this.sm3Hash.doFinal(hashInfo.data);
        }

        result = this.verifySignature(hashInfo, this.signResult, verifyResult);
        // The sign state is cleared whatever verifySignature returned, so a second check needs a
        // new beginSignHash and signature.
        this.resetSignState();

        return result;
    }

    // 签名运算
    long signHashWithKey(AsymmetricAlg algs, HashResult hashInfo, SignResult signResultData) {

        // algs is only checked for null; the signature produced is chosen by the session's
        // hashAlg.
        if (null == algs || null == hashInfo || null == hashInfo.data ||
                hashInfo.data.length <= 0 || null == hashInfo.alg || null == signResultData) {
            return 0xe0140005L;
        }

        // 校验摘要长度
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // Same digest length rules as verifySignature: 35 bytes for SHA1, 51 for SHA256, 32
            // for SM3.
            if (hashInfo.data.length != SHA1_DIGEST_INFO_PREFIX.length + SignConstants.SHA1_LENGTH) {
                return 0xe0140005L;
            }
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            if (hashInfo.data.length != SHA256_DIGEST_INFO_PREFIX.length + SignConstants.SHA256_LENGTH) {
                return 0xe0140005L;
            }
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            if (hashInfo.data.length != SignConstants.SM3_LENGTH) {
                return 0xe0140005L;
            }
        }

        long result = 0;
        // 获取容器ID
        CardInfo cardInfo = new CardInfo();
        // CardInfo is read again so the signing container matches the card's current algorithm
        // type and file system.
        result = this.initSignKey(cardInfo);
        if (0 != result) {
            return result;
        }

        byte[] container = getContainerId(cardInfo);
        if (null == container){
            return 0xe0140023L;
        }
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // alg is overwritten and data is replaced by a new buffer of 128 bytes for SHA1 with
            // RSA or 64 for SM3 with SM2, so anything the caller placed in signResultData is
            // discarded.
            signResultData.alg = TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA;
            signResultData.data = new byte[this.getSignLength(signResultData.alg)];

        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            signResultData.alg = TeIDSignAlg.TEID_ALG_SM3_WITH_SM2;
            signResultData.data = new byte[this.getSignLength(signResultData.alg)];
        }
        Logger2.logBytes("privateKeySign - container", container);
        Logger2.logBytes("privateKeySign - hashResult", hashInfo.data);
        Logger2.logBytes("privateKeySign - signResult", signResultData.data);
        // Called with true, whereas verification passes false to encryptWithOutput; the card
        // writes the signature into signResultData.data and its code is returned unchanged.
        result = this.cardApi.transformInto(container, true, KeyType.TEID_SIGN,
                hashInfo.data, signResultData.data, 0);
        return result;
    }

    long computeHash(byte[] pubKey, ByteHolder outHash) {
        // pubKey holds the user id chosen by the begin call; null or empty input or a null holder
        // give 0xe0140005 before any card access.
        if (null == pubKey || pubKey.length <= 0 || null == outHash) {
            return 0xe0140005L;
        }

        // Four fixed 32-byte tables follow the user id in the hashed input; their bytes are part
        // of the hashed value, so changing any byte changes every SM3 digest the signature chains
        // build.
        byte[] totalPublicKey = new byte[32];
        totalPublicKey[0] = (byte) 0xFF;
        totalPublicKey[1] = (byte) 0xFF;
        totalPublicKey[2] = (byte) 0xFF;
        totalPublicKey[3] = (byte) 0xFE;
        totalPublicKey[4] = (byte) 0xFF;
        totalPublicKey[5] = (byte) 0xFF;
        totalPublicKey[6] = (byte) 0xFF;
        totalPublicKey[7] = (byte) 0xFF;
        totalPublicKey[8] = (byte) 0xFF;
        totalPublicKey[9] = (byte) 0xFF;
        totalPublicKey[10] = (byte) 0xFF;
        totalPublicKey[11] = (byte) 0xFF;
        totalPublicKey[12] = (byte) 0xFF;
        totalPublicKey[13] = (byte) 0xFF;
        totalPublicKey[14] = (byte) 0xFF;
        totalPublicKey[15] = (byte) 0xFF;
        totalPublicKey[16] = (byte) 0xFF;
        totalPublicKey[17] = (byte) 0xFF;
        totalPublicKey[18] = (byte) 0xFF;
        totalPublicKey[19] = (byte) 0xFF;
        totalPublicKey[20] = (byte) 0x00;
        totalPublicKey[21] = (byte) 0x00;
        totalPublicKey[22] = (byte) 0x00;
        totalPublicKey[23] = (byte) 0x00;
        totalPublicKey[24] = (byte) 0xFF;
        totalPublicKey[25] = (byte) 0xFF;
        totalPublicKey[26] = (byte) 0xFF;
        totalPublicKey[27] = (byte) 0xFF;
        totalPublicKey[28] = (byte) 0xFF;
        totalPublicKey[29] = (byte) 0xFF;
        totalPublicKey[30] = (byte) 0xFF;
        totalPublicKey[31] = (byte) 0xFC;

        byte[] parameterA = new byte[32];
        parameterA[0] = (byte) 0x28;
        parameterA[1] = (byte) 0xE9;
        parameterA[2] = (byte) 0xFA;
        parameterA[3] = (byte) 0x9E;
        parameterA[4] = (byte) 0x9D;
        parameterA[5] = (byte) 0x9F;
        parameterA[6] = (byte) 0x5E;
        parameterA[7] = (byte) 0x34;
        parameterA[8] = (byte) 0x4D;
        parameterA[9] = (byte) 0x5A;
        parameterA[10] = (byte) 0x9E;
        parameterA[11] = (byte) 0x4B;
        parameterA[12] = (byte) 0xCF;
        parameterA[13] = (byte) 0x65;
        parameterA[14] = (byte) 0x09;
        parameterA[15] = (byte) 0xA7;
        parameterA[16] = (byte) 0xF3;
        parameterA[17] = (byte) 0x97;
        parameterA[18] = (byte) 0x89;
        parameterA[19] = (byte) 0xF5;
        parameterA[20] = (byte) 0x15;
        parameterA[21] = (byte) 0xAB;
        parameterA[22] = (byte) 0x8F;
        parameterA[23] = (byte) 0x92;
        parameterA[24] = (byte) 0xDD;
        parameterA[25] = (byte) 0xBC;
        parameterA[26] = (byte) 0xBD;
        parameterA[27] = (byte) 0x41;
        parameterA[28] = (byte) 0x4D;
        parameterA[29] = (byte) 0x94;
        parameterA[30] = (byte) 0x0E;
        parameterA[31] = (byte) 0x93;

        byte[] ParameterB = new byte[32];
        ParameterB[0] = (byte) 0x32;
        ParameterB[1] = (byte) 0xC4;
        ParameterB[2] = (byte) 0xAE;
        ParameterB[3] = (byte) 0x2C;
        ParameterB[4] = (byte) 0x1F;
        ParameterB[5] = (byte) 0x19;
        ParameterB[6] = (byte) 0x81;
        ParameterB[7] = (byte) 0x19;
        ParameterB[8] = (byte) 0x5F;
        ParameterB[9] = (byte) 0x99;
        ParameterB[10] = (byte) 0x04;
        ParameterB[11] = (byte) 0x46;
        ParameterB[12] = (byte) 0x6A;
        ParameterB[13] = (byte) 0x39;
        ParameterB[14] = (byte) 0xC9;
        ParameterB[15] = (byte) 0x94;
        ParameterB[16] = (byte) 0x8F;
        ParameterB[17] = (byte) 0xE3;
        ParameterB[18] = (byte) 0x0B;
        ParameterB[19] = (byte) 0xBF;
        ParameterB[20] = (byte) 0xF2;
        ParameterB[21] = (byte) 0x66;
        ParameterB[22] = (byte) 0x0B;
        ParameterB[23] = (byte) 0xE1;
        ParameterB[24] = (byte) 0x71;
        ParameterB[25] = (byte) 0x5A;
        ParameterB[26] = (byte) 0x45;
        ParameterB[27] = (byte) 0x89;
        ParameterB[28] = (byte) 0x33;
        ParameterB[29] = (byte) 0x4C;
        ParameterB[30] = (byte) 0x74;
        ParameterB[31] = (byte) 0xC7;

        byte[] ParameterGx = new byte[32];
        ParameterGx[0] = (byte) 0xBC;
        ParameterGx[1] = (byte) 0x37;
        ParameterGx[2] = (byte) 0x36;
        ParameterGx[3] = (byte) 0xA2;
        ParameterGx[4] = (byte) 0xF4;
        ParameterGx[5] = (byte) 0xF6;
        ParameterGx[6] = (byte) 0x77;
        ParameterGx[7] = (byte) 0x9C;
        ParameterGx[8] = (byte) 0x59;
        ParameterGx[9] = (byte) 0xBD;
        ParameterGx[10] = (byte) 0xCE;
        ParameterGx[11] = (byte) 0xE3;
        ParameterGx[12] = (byte) 0x6B;
        ParameterGx[13] = (byte) 0x69;
        ParameterGx[14] = (byte) 0x21;
        ParameterGx[15] = (byte) 0x53;
        ParameterGx[16] = (byte) 0xD0;
        ParameterGx[17] = (byte) 0xA9;
        ParameterGx[18] = (byte) 0x87;
        ParameterGx[19] = (byte) 0x7C;
        ParameterGx[20] = (byte) 0xC6;
        ParameterGx[21] = (byte) 0x2A;
        ParameterGx[22] = (byte) 0x47;
        ParameterGx[23] = (byte) 0x40;
        ParameterGx[24] = (byte) 0x02;
        ParameterGx[25] = (byte) 0xDF;
        ParameterGx[26] = (byte) 0x32;
        ParameterGx[27] = (byte) 0xE5;
        ParameterGx[28] = (byte) 0x21;
        ParameterGx[29] = (byte) 0x39;
        ParameterGx[30] = (byte) 0xF0;
        ParameterGx[31] = (byte) 0xA0;

        // 参数拼接
        int index = 0;
        // Layout: 2-byte length, user id, the four 32-byte tables, then 64 bytes from the card.
        // Example: a 16-byte id gives 2 + 16 + 128 + 64 = 210 bytes.
        byte[] pubKeyCompleteInput = new byte[pubKey.length + 32 + 32 + 32 + 32 + 64 + 2];
        Arrays.fill(pubKeyCompleteInput, (byte) 0);
        // The first two bytes hold the id length in bits, high byte first: 16 bytes is 128 bits,
        // written 0x00 0x80. An id of 8192 bytes or more exceeds 16 bits and only the low 16 bits
        // are kept.
        pubKeyCompleteInput[index++] = (byte) ((pubKey.length * 8 >> 8) & 0xFF);
        pubKeyCompleteInput[index++] = (byte) ((pubKey.length * 8) & 0xFF);
        System.arraycopy(pubKey, 0, pubKeyCompleteInput, index, pubKey.length);
        index += pubKey.length;
        System.arraycopy(totalPublicKey, 0, pubKeyCompleteInput, index, totalPublicKey.length);
        index += totalPublicKey.length;
        System.arraycopy(parameterA, 0, pubKeyCompleteInput, index, parameterA.length);
        index += parameterA.length;
        System.arraycopy(ParameterB, 0, pubKeyCompleteInput, index, ParameterB.length);
        index += ParameterB.length;
        System.arraycopy(ParameterGx, 0, pubKeyCompleteInput, index, ParameterGx.length);
        index += ParameterGx.length;
        long result = 0;

        // 从卡片读取签名密钥数据
        ChannelState channel = new ChannelState();
        // initChannel reads key data from the signing container; the first 64 bytes of its
        // headerBuffer fill the last 64 bytes of the input, after which index equals the array
        // length.
        result = this.initChannel(channel);
        if (0 != result) {
            return result;
        }
        System.arraycopy(channel.headerBuffer, 0, pubKeyCompleteInput, index, 64);
        byte[] pubKeyComplete = new byte[64];
        Arrays.fill(pubKeyComplete, (byte) 0);
        System.arraycopy(channel.headerBuffer, 0, pubKeyComplete, 0, 64);
        // Any exception from Sm2Util.hash is reported as 0xe0140005, and outHash.value is left as
        // it was.
        try {
            outHash.value = Sm2Util.hash(pubKeyCompleteInput);
        }catch (Exception e){
            return 0xe0140005L;
        }
        return 0;
    }

    /**
     * 【接口说明】
     * 开始签名数据杂凑。
     * @param signAlg        签名算法
     * @param fromType 获取hash的方式
     * @param isSNUsed 是否以证书SN作为用户标识
     * @return long 错误码
     */
    public long beginVerifyHash(TeIDSignAlg signAlg, HashDataFrom fromType, boolean isSNUsed) {
        long result = 0;
        // As in beginSignHash, availability is checked before the reset, and EXTERNAL_AND_CARD is
        // refused; there is no supported-algorithm check, so TEID_ALG_AUTO is accepted and
        // resolved by selectSignAlg.
        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }

        this.resetVerifyState();
        if (null == signAlg || null == fromType || HashDataFrom.EXTERNAL_AND_CARD == fromType) {
            return 0xe0140005L;
        }

        // 选择摘要算法
        HashAlgList supportedHashAlgs = new HashAlgList();
        // selectSignAlg picks SM3 for SM3 with SM2 and SHA1 for SHA1 with RSA when the card lists
        // them, and for AUTO prefers SM3 whenever the card offers SM2.
        result = this.selectSignAlg(signAlg, supportedHashAlgs);
        if (0 != result) {
            return result;
        }
        this.hashAlg = supportedHashAlgs.algs.get(0);
        // The SM3 set-up matches beginSignHash step for step, but on success it sets
        // verifyInitialized.
        if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hash = new Sm3Digest();
            this.sm3Hash.reset();

            // 1. 计算用户标识和公钥的杂凑值
            ByteHolder holder = new ByteHolder();
            byte[] container = null;
            if (isSNUsed) {
                // 使用证书SN作为用户标识
                TeIDCertInfo certInfo = new TeIDCertInfo();
                result = this.signWithCert(certInfo);
                if (0 != result) {
                    return result;
                }
                container = ByteConverter.toBytes(certInfo.getSN());
            } else {
                // 使用卡片信息中的标识
                CardInfo cardInfo = new CardInfo();
                result = this.initSignKey(cardInfo);
                if (0 != result) {
                    return result;
                }
                container = new byte[cardInfo.userId.length];
                System.arraycopy(cardInfo.userId, 0, container, 0, cardInfo.userId.length);
            }

            result = this.computeHash(container, holder);
            if (0 != result) {
                return result;
            }

            // 2. 更新杂凑值
            this.sm3Hash.update(holder.value);

            this.verifyInitialized = true;
        }  else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // SHA1运算
            this.sha1Hash = new Sha1Digest();
            // verifyInitialized takes init()'s result, so a failed init makes updateVerifyHash
            // return 0xe0140045.
            this.verifyInitialized = this.sha1Hash.init();

        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hash = new Sha256Digest();
            this.verifyInitialized = this.sha256Hash.init();
        }

        return result;
    }
    /**
     * 【接口说明】
     * 通过SDK，将原文内容传入。
     * @param dataBuffer 原文数据正文
     * @return long 错误码
     */
    public long updateVerifyHash(byte[] dataBuffer) {
        long result = 0;

        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }

        if (!this.verifyInitialized) {
            // 0xe0140045 when beginVerifyHash has not succeeded since the last reset of this
            // chain.
            return 0xe0140045L;
        }

        if (null == dataBuffer || dataBuffer.length <= 0) {
            // A null or empty chunk is refused and leaves verifyUpdated as it was.
            return 0xe0140005L;
        }

        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.sha1Hash.update(dataBuffer);
            this.verifyUpdated = true;
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hash.update(dataBuffer);
            this.verifyUpdated = true;
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hash.update(dataBuffer);
            this.verifyUpdated = true;
        }

        return result;
    }

    /**
     * 【接口说明】
     * 完成签名
     * @param  resultData 签名数据
     * @return long 错误码
     */
    public long finishVerifyResult(SignResult resultData) {
        long result = 0;
        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }
        // At least one successful updateVerifyHash is required; resultData is checked only
        // afterwards, so with no data even a null resultData yields 0xe0140046.
        if (!this.verifyUpdated){
            return 0xe0140046L;
        }
        if(null == resultData) {
            return 0xe0140005L;
        }
        HashResult hashInfo = new HashResult();
        AsymmetricAlg algs = null;
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            byte[] hashResultData = this.sha1Hash.doFinal();
            Logger2.logBytes("signFinal - hashResultDataSHA1",hashResultData);
            // A null digest returns 0xe0140006 without clearing the verify state; the log call
            // above receives the value before this check.
            if (null == hashResultData) {
                return 0xe0140006L;
            }
            byte[] hashData = new byte[SHA1_DIGEST_INFO_PREFIX.length + hashResultData.length];
            System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, hashData, 0, SHA1_DIGEST_INFO_PREFIX.length);
            System.arraycopy(hashResultData, 0, hashData, SHA1_DIGEST_INFO_PREFIX.length, hashResultData.length);

            hashInfo.alg = HashAlg.TEID_ALG_SHA1;
            hashInfo.data = new byte[SHA1_DIGEST_INFO_PREFIX.length + hashResultData.length];
            System.arraycopy(hashData, 0, hashInfo.data, 0, hashInfo.data.length);
            // Both SHA paths pass RSA1024 and SM3 passes SM2; signHashWithKey only checks that
            // algs is not null.
            algs = AsymmetricAlg.TEID_ALG_RSA1024;

        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            byte[] hashResultData = this.sha256Hash.doFinal();
            Logger2.logBytes("signFinal - hashResultDataSHA256",hashResultData);
            if (null == hashResultData) {
                return 0xe0140006L;
            }
            byte[] hashData = new byte[SHA256_DIGEST_INFO_PREFIX.length + hashResultData.length];
            System.arraycopy(SHA256_DIGEST_INFO_PREFIX, 0, hashData, 0, SHA256_DIGEST_INFO_PREFIX.length);
            System.arraycopy(hashResultData, 0, hashData, SHA256_DIGEST_INFO_PREFIX.length, hashResultData.length);

            hashInfo.alg = HashAlg.TEID_ALG_SHA256;
            hashInfo.data = new byte[SHA256_DIGEST_INFO_PREFIX.length + hashResultData.length];
            System.arraycopy(hashData, 0, hashInfo.data, 0, hashInfo.data.length);
            algs = AsymmetricAlg.TEID_ALG_RSA1024;
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            int len = getHashLength(this.hashAlg);
            hashInfo.alg = HashAlg.TEID_ALG_SM3;
            hashInfo.data = new byte[len];
            this.sm3Hash.doFinal(hashInfo.data);
            algs = AsymmetricAlg.TEID_ALG_SM2;
        }

        // signHashWithKey fills resultData; the verify state is cleared afterwards whether or not
        // the card succeeded.
        result = this.signHashWithKey(algs, hashInfo, resultData);
        this.resetVerifyState();
        return result;
    }

    /**
     * 【接口说明】
     * 读取证书信息。
     * @param certOption 证书参数
     * @return long 错误码
     */
    public long getCertInfo(LengthRange certOption) {
        long result = 0;

        // Forwards certOption to cardApi.setOption and returns its code.
        result = this.cardApi.setOption(certOption, 0);
        return result;
    }

    /**
     * 【接口说明】
     * 校验用户口令，返回口令可剩余使用次数。
     * @param pin               用户口令
     * @param pinTries          可剩余使用次数
     * @return long 错误码
     */
    public long verifyUserPin(String pin, PinResult pinTries) {
        long result = 0;

        // Always checks the user role; pinTries is filled by CardApi.
        result = this.cardApi.verifyPin(RoleType.TEID_ROLE_USER, pin, pinTries, 0);
        return result;
    }

    /**
     * 【接口说明】
     * 获取口令状态
     * @return 错误码
     */
    public long getPinStatus() {
        return this.cardApi.checkAuthState(0);
    }

    /**
     * 【接口说明】
     * 更改用户口令
     * @param oldPin      原口令
     * @param newPin      新口令
     * @param pinTries    剩余可用次数
     * @return 错误码
     */
    public long changeUserPin(String oldPin, String newPin, PinResult pinTries) {
        long result = 0;

        // Always changes the user role's PIN; pinTries is filled by CardApi.
        result = this.cardApi.changePin(RoleType.TEID_ROLE_USER, oldPin, newPin, pinTries, 0);
        return result;
    }

    /**
     * 【接口说明】
     * 生成随机数。
     * @param randomLen 随机数长度
     * @param randomKey 随机数的存储Buffer
     * @return long 错误码
     */
    public long generateRandom(RandomLen randomLen, ByteHolder randomKey) {
        // randomLen and randomKey pass straight to CardApi, which fills the buffer.
        return this.cardApi.generateRandom(randomLen, randomKey, 0);
    }

    /**
     * 【接口说明】
     * 获取PKI应用下的HASH算法,包含三种算法SHA1、SHA256、SM3
     * @param supportedHashAlgs HASH算法结构体
     * @return long
     */
    public long getSupportedHashAlgs(HashAlgList supportedHashAlgs) {
        long result = 0;

        // A null holder is rejected before the card is read.
        if (null == supportedHashAlgs) {
            return 0xe0140005L;
        }
        CardInfo cardInfo = new CardInfo();
        // 读取卡片信息
        result = this.initSignKey(cardInfo);
        if (0 != result) {
            return result;
        }

        // An existing list is cleared rather than replaced, so the caller's list object receives
        // the result.
        if (null != supportedHashAlgs.algs) {
            supportedHashAlgs.algs.clear();
        } else {
            supportedHashAlgs.algs = new ArrayList<HashAlg>();
        }

        // An algorithm is listed when every bit of its HashItemsType value is set in hashItems;
        // the order is SHA1, SHA256, SM3.
        if ((cardInfo.hashItems & HashItemsType.TEID_SHA1.getValue()) == HashItemsType.TEID_SHA1.getValue()) {
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
        }

        if ((cardInfo.hashItems & HashItemsType.TEID_SHA256.getValue()) == HashItemsType.TEID_SHA256.getValue()) {
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA256);
        }

        if ((cardInfo.hashItems & HashItemsType.TEID_SM3.getValue()) == HashItemsType.TEID_SM3.getValue()) {
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
        }

        // 0xe0140049 when no bit matched; the list is then empty.
        if (supportedHashAlgs.algs.size() > 0) {
            return 0;
        } else {
            return 0xe0140049L;
        }
    }

    /**
     * 【接口说明】
     * 获取PKI应用下的算法
     * @param supportedSignAlgs 算法结构体
     * @return long
     */
    public long getSupportedSignAlgs(SignAlgList supportedSignAlgs) {
        long result = 0;

        if (null == supportedSignAlgs) {
            return 0xe0140005L;
        }
        CardInfo cardInfo = new CardInfo();
        // 读取卡片信息
        result = this.initSignKey(cardInfo);
        if (0 != result) {
            return result;
        }

        if (null != supportedSignAlgs.algs) {
            supportedSignAlgs.algs.clear();
        } else {
            supportedSignAlgs.algs = new ArrayList<TeIDSignAlg>();
        }

        // The default type counts as RSA, and RSA lists SHA1 with RSA only when SHA1's hash bit is
        // set; each branch adds at most one algorithm.
        if (UserAsymmetricAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == cardInfo.userAsymAlg || UserAsymmetricAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == cardInfo.userAsymAlg) {
            if ((cardInfo.hashItems & HashItemsType.TEID_SHA1.getValue()) == HashItemsType.TEID_SHA1.getValue()) {
                supportedSignAlgs.algs.add(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA);
            }

            if (supportedSignAlgs.algs.size() > 0) {
                return 0;
            } else {
                return 0xe0140050L;
            }
        } else {
            // Any other type needs both the SM2 type and the SM3 bit; otherwise 0xe0140050 is
            // returned with an empty list.
            if (UserAsymmetricAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == cardInfo.userAsymAlg
                    && (cardInfo.hashItems & HashItemsType.TEID_SM3.getValue()) == HashItemsType.TEID_SM3.getValue()) {
                supportedSignAlgs.algs.add(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2);
                return 0;
            } else {
                return 0xe0140050L;
            }
        }
    }

    // 签名摘要算法选择
    long selectSignHashAlg(TeIDSignAlg signAlg, HashAlgList supportedHashAlgs) {
        long result = 0;

        SignAlgList supportedSignAlgs = new SignAlgList();
        // Unlike selectSignAlg there is no AUTO case here: a request the card does not list
        // returns 0xe0140041.
        result = this.getSupportedSignAlgs(supportedSignAlgs);
        if (0 != result) {
            return result;
        }

        boolean isRSAAllowed = false;
        boolean isSM2Allowed = false;
        for (TeIDSignAlg alg : supportedSignAlgs.algs) {
            if (alg == TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA) {
                isRSAAllowed = true;
            }
            if (alg == TeIDSignAlg.TEID_ALG_SM3_WITH_SM2) {
                isSM2Allowed = true;
            }
        }

        HashAlg findAlg = null;
        // Example: a card reporting SM2 with the SM3 bit, asked for SHA1 with RSA, leaves findAlg
        // null.
        if (signAlg == TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA && isRSAAllowed) {
            findAlg = HashAlg.TEID_ALG_SHA1;
        }
        if (signAlg == TeIDSignAlg.TEID_ALG_SM3_WITH_SM2 && isSM2Allowed) {
            findAlg = HashAlg.TEID_ALG_SM3;
        }

        if (null == findAlg) {
            return 0xe0140041L;
        }

        if (null == supportedHashAlgs.algs) {
            supportedHashAlgs.algs = new ArrayList<HashAlg>();
        }

        // Appends without clearing, so callers pass a fresh list and read index 0.
        supportedHashAlgs.algs.add(findAlg);

        return 0;
    }

    // 选择摘要算法
    long selectHashAlg(HashAlg desireAlg, HashAlgList supportedHashAlgs) {
        long result = 0;

        HashAlgList cardHashAlgs = new HashAlgList();
        // Errors from reading the card, including 0xe0140049 when it lists no hash algorithm, are
        // returned unchanged.
        result = this.getSupportedHashAlgs(cardHashAlgs);
        if (0 != result) {
            return result;
        }
        boolean isSHA1Allowed = false;
        boolean isSHA256Allowed = false;
        boolean isSM3Allowed = false;
        for (HashAlg alg : cardHashAlgs.algs) {
            if (alg == HashAlg.TEID_ALG_SHA1) {
                isSHA1Allowed = true;
            } else if (alg == HashAlg.TEID_ALG_SHA256) {
                isSHA256Allowed = true;
            } else if (alg == HashAlg.TEID_ALG_SM3) {
                isSM3Allowed = true;
            }
        }

        if (!isSHA1Allowed && !isSHA256Allowed && !isSM3Allowed) {
            return 0xe0140041L;
        }

        if (null == supportedHashAlgs.algs) {
            supportedHashAlgs.algs = new ArrayList<HashAlg>();
        }

        // An explicit request is honoured only when the card lists it; otherwise 0xe0140041 and
        // nothing is added.
        if (desireAlg != HashAlg.TEID_ALG_AUTO) {
            if (desireAlg == HashAlg.TEID_ALG_SHA1 && isSHA1Allowed) {
                supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
                return 0;
            }

            if (desireAlg == HashAlg.TEID_ALG_SHA256 && isSHA256Allowed) {
                supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA256);
                return 0;
            }

            if (desireAlg == HashAlg.TEID_ALG_SM3 && isSM3Allowed) {
                supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
                return 0;
            }

            return 0xe0140041L;
        }

        // AUTO order: SM3 whenever listed; then the only SHA variant listed; with both SHA1 and
        // SHA256, SHA1. Example: hashItems with SHA1 and SHA256 bits and no SM3 yields SHA1.
        if (isSM3Allowed) {
            // SM3最优先
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
            return 0;
        }

        if (isSHA1Allowed && !isSHA256Allowed) {
            // 仅支持SHA1
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
            return 0;
        }

        if (!isSHA1Allowed && isSHA256Allowed) {
            // 仅支持SHA256
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA256);
            return 0;
        }

        supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
        return 0;
    }

    // 选择签名算法
    long selectSignAlg(TeIDSignAlg desireAlg, HashAlgList supportedHashAlgs) {
        long result = 0;

        SignAlgList cardSignAlgs = new SignAlgList();
        // Card errors, including 0xe0140050 when no signature algorithm fits, are returned
        // unchanged.
        result = this.getSupportedSignAlgs(cardSignAlgs);
        if (0 != result) {
            return result;
        }

        boolean isRSAAllowed = false;
        boolean isSM2Allowed = false;
        for (TeIDSignAlg alg : cardSignAlgs.algs) {
            if (alg == TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA) {
                isRSAAllowed = true;
            }
            if (alg == TeIDSignAlg.TEID_ALG_SM3_WITH_SM2) {
                isSM2Allowed = true;
            }
        }

        if (null == supportedHashAlgs.algs) {
            supportedHashAlgs.algs = new ArrayList<HashAlg>();
        }

        // An explicit request the card does not list returns 0xe0140042 with nothing added.
        if (desireAlg != TeIDSignAlg.TEID_ALG_AUTO) {
            if (desireAlg == TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA && isRSAAllowed) {
                supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
                return 0;
            }

            if (desireAlg == TeIDSignAlg.TEID_ALG_SM3_WITH_SM2 && isSM2Allowed) {
                supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
                return 0;
            }

            return 0xe0140042L;
        }

        // For AUTO an SM2 card gets SM3, and an RSA card gets SHA1.
        if (isSM2Allowed) {
            // SM3最优先
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SM3);
            return 0;
        }

        if (isRSAAllowed) {
            // RSA次优先
            supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
            return 0;
        }

        supportedHashAlgs.algs.add(HashAlg.TEID_ALG_SHA1);
        return 0;
    }

    // 通过HASH算法和数据来源开始HASH运算，之后可以通过updateHash来循环更新数据并通过finishHash完成计算
    public long beginHash(HashAlg hashAlg, HashDataFrom fromType) {
        long result = 0;
        // Availability is checked before the reset, so a failure here leaves a chain in progress
        // untouched.
        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }

        // The reset comes before the argument checks, so a rejected call still cancels the
        // previous plain digest chain.
        this.resetHashState();
        if (null == hashAlg || null == fromType) {
            return 0xe0140005L;
        }

        if (!this.isSupportedHashAlg(hashAlg)) {
            return 0xe0140005L;
        }

        // 选择摘要算法
        HashAlgList supportedHashAlgs = new HashAlgList();
        result = this.selectHashAlg(hashAlg, supportedHashAlgs);
        if (0 != result) {
            return result;
        }
        // The resolved algorithm replaces the shared hashAlg, which the signature chains also
        // read.
        this.hashAlg = supportedHashAlgs.algs.get(0);
        this.hashDataFrom = fromType;

        // In EXTERNAL_AND_CARD mode the card is told to start a digest for the chosen algorithm
        // and nothing is computed in software; the software digest objects stay as they were.
        if (HashDataFrom.EXTERNAL_AND_CARD == fromType) {
            this.externalHashData = null;
            result = this.cardApi.initHash(this.hashAlg, 0x00003000);
            if (0 != result) {
                return result;
            }
            this.hashInitialized = true;
        } else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // SHA1运算
            this.sha1Hash = new Sha1Digest();
            this.hashInitialized = this.sha1Hash.init();

        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hash = new Sha256Digest();
            this.hashInitialized = this.sha256Hash.init();
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) { // SM3运算
            this.sm3Hash = new Sm3Digest();
            this.sm3Hash.reset();

            // SM3 starts from a reset digest with no prefix value, unlike the SM3 set-up in the
            // signature chains.
            this.hashInitialized = true;
        }

        return result;
    }

    // 更新数据，完成HASH运算
    public long updateHash(byte[] dataBuffer) {
        long result = 0;

        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }

        if (!this.hashInitialized) {
            return 0xe0140043L;
        }

        if (null == dataBuffer || dataBuffer.length <= 0) {
            return 0xe0140005L;
        }

        // Card mode keeps one chunk in hand: each call first sends the previously held chunk, then
        // holds a copy of the new one. Example with chunks A, B, C: A is held; B sends A and is
        // held; C sends B and is held; finishHash passes C.
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
            if (null != this.externalHashData) {
                result = this.cardApi.updateHash(this.hashAlg, this.externalHashData);
                // If sending fails, the old chunk stays held and the new one is dropped, with
                // hashUpdated unchanged.
                if (0 != result) {
                    return result;
                }
            }

            // The copy keeps later changes to the caller's array from altering the held chunk.
            this.externalHashData = new byte[dataBuffer.length];
            System.arraycopy(dataBuffer, 0, this.externalHashData, 0, dataBuffer.length);
            this.hashUpdated = true;
        } else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.sha1Hash.update(dataBuffer);
            this.hashUpdated = true;
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hash.update(dataBuffer);
            this.hashUpdated = true;
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hash.update(dataBuffer);
            this.hashUpdated = true;
        }

        return result;
    }

    // 完成HASH运算
    public long finishHash(HashResult hashInfo) {
        long result = 0;
        result = this.cardApi.checkAvailable();
        if (0 != result) {
            return result;
        }

        if (!this.hashUpdated) {
            return 0xe0140044L;
        }

        if (null == hashInfo) {
            return 0xe0140005L;
        }

        // 得到摘要
        int len = getHashLength(this.hashAlg);
        // len is 20 for SHA1 and 32 for SHA256 or SM3; hashInfo.alg is set before the card call,
        // so it changes even if the card then fails.
        hashInfo.alg = this.hashAlg;
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
            ByteHolder holder = new ByteHolder();
            holder.value = new byte[len];

            // The last held chunk travels with the finish call; on failure the chain is not reset
            // and hashUpdated stays true.
            result = this.cardApi.finishHash(this.hashAlg, this.externalHashData, holder);
            if (0 != result) {
                return result;
            }

            hashInfo.data = new byte[len];
            System.arraycopy(holder.value, 0, hashInfo.data, 0, len);
        } else {
            hashInfo.data = new byte[len];
            // Software digests are copied into a buffer of the length for hashAlg, so SHA1 fills
            // 20 bytes and SHA256 fills 32.
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                byte[] digest = this.sha1Hash.doFinal();
                System.arraycopy(digest, 0, hashInfo.data, 0, digest.length);
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                byte[] digest = this.sha256Hash.doFinal();
                System.arraycopy(digest, 0, hashInfo.data, 0, digest.length);
            } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                this.sm3Hash.doFinal(hashInfo.data);
            }
        }

        // The reset runs only after success, and this path always returns 0.
        this.resetHashState();

        return 0;
    }

    // 获取摘要长度
    int getHashLength(HashAlg hashAlg) {
        int len = 0;
        // AUTO or any value not listed gives 0, and callers then allocate an empty digest buffer.
        switch (hashAlg) {
            case TEID_ALG_SHA1:
                len = SignConstants.SHA1_LENGTH;
                break;
            case TEID_ALG_SHA256:
                len = SignConstants.SHA256_LENGTH;
                break;
            case TEID_ALG_SM3:
                len = SignConstants.SM3_LENGTH;
                break;
            default:
                break;
        }

        return len;
    }

    // 获取签名数据长度
    int getSignLength(TeIDSignAlg signAlg) {
        // Starts at 128, so any algorithm besides the two listed, AUTO included, gets the RSA
        // size.
        int len = 128;

        switch (signAlg) {
            case TEID_ALG_SHA1_WITH_RSA:
                len = SignConstants.RSA_SIGNATURE_LENGTH;
                break;
            case TEID_ALG_SM3_WITH_SM2:
                len = SignConstants.SM2_SIGNATURE_LENGTH;
                break;
            default:
                break;
        }

        return len;
    }

    /**
     * @return 错误码
     */
    public long getDeviceSerial() {
        return this.cardApi.endSession();
    }

    /**
     * @return 错误码
     */
    public long getTokenInfo() {
        return this.cardApi.selectDirectory(0);
    }

    /**
     * 【接口说明】
     * 读取卡片中的字符串信息
     * @param vendorInfo   字符串结果
     * @return long 错误码
     */
    public long getDeviceInfoString(StringResult vendorInfo) {
        return this.cardApi.readCardNumber(vendorInfo, 0);
    }

    // 获取签名证书所使用的container。RSA(含默认)及 FS_101 文件系统下的 SM2 使用同一container；其他文件系统下的 SM2 使用另一container；其他返回空
    byte[] getContainerId(CardInfo cardInfo) {
        byte[] container = null;

        if (UserAsymmetricAlgType.TEID_USER_ASYM_ALG_DEFAULT.getValue() == cardInfo.userAsymAlg ||
                UserAsymmetricAlgType.TEID_USER_ASYM_ALG_RSA.getValue() == cardInfo.userAsymAlg) {
            // These bytes are passed unchanged to every CardApi key, certificate and signing call;
            // when no branch matches, null is returned and callers report 0xe0140023.
            container = "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
        } else if (UserAsymmetricAlgType.TEID_USER_ASYM_ALG_SM2.getValue() == cardInfo.userAsymAlg) {
            if (FileSystem.TEID_FS_101.getValue() == cardInfo.fileSystem){
                return "{4A7A26B1-ABA5-48ef-8B6A-24A4BA42E787}".getBytes();
            }else {
                return "{A677D82B-35F5-4094-BC41-883EC0F67D79}".getBytes();
            }
        }

        return container;
    }

    // 通过签名容器从卡片读取密钥数据
    long initChannel(ChannelState channelState) {
        long result = 0;

        CardInfo cardInfo = new CardInfo();
        result = this.initSignKey(cardInfo);
        if (0 != result) {
            return result;
        }

        byte[] container = getContainerId(cardInfo);
        if (null == container){
            return 0xe0140023L;
        }
        // keyOperation fills channelState; computeHash copies the first 64 bytes of its
        // headerBuffer into the SM3 prefix input.
        result = this.cardApi.keyOperation(container, KeyType.TEID_SIGN, channelState, 0);

        return result;
    }
}
