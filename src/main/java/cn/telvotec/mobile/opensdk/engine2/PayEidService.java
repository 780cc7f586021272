/*
 * Wraps a remote IeIDSignEngine behind the EidService operations. Each operation makes one engine
 * call and checks its result code. Where a detail payload is expected, it parses that JSON with
 * JSONParser and copies the parsed values into the caller's AbilitiesHolder, TeIDInfo or
 * DataHolder. The constructor stores the engine and the app key; only checkAvailable sends that
 * key, and the other calls use the engine alone. Each operation's failure branches write
 * lastMessage before returning, and its success branch clears it, so getMessage always describes
 * the latest operation. The operations share no other state, and the code enforces no order
 * between them.
 */
package cn.telvotec.mobile.opensdk.engine2;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.protocol.AbilitiesHolder;
import cn.telvotec.mobile.opensdk.protocol.DataHolder;
import cn.telvotec.mobile.opensdk.protocol.EidService;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.IeIDSignEngine;
import cn.telvotec.service.pay.RespParams;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDDigitalId;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDSign;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

/**
 * Adapts IeIDSignEngine remote calls to EidService. On success every operation returns the
 * TEID_SUCCESS index. On failure it returns either the engine's own non-zero code or the
 * TEID_COMMON_ERROR index, and it records a readable reason for getMessage.
 */
public class PayEidService extends EidService {

    /**
     * Prepended to the log lines written here so that this adapter's entries can be told apart in
     * the shared Logger2 output.
     */
    public static final String LOG_PREFIX = "PayService eID -> ";

    /**
     * Assigned only by the public constructor, which immediately calls getVerison on the argument,
     * so a null engine throws a NullPointerException during construction rather than being logged.
     */
    private IeIDSignEngine signEngine;
    /**
     * The "" default is always overwritten by the public constructor with whatever value the
     * caller passes, null included.
     */
    private String appKey = "";

    /**
     * Reset to "" by each successful operation and overwritten by each failing one, so it only
     * ever describes the most recent call.
     */
    private String lastMessage = "";

    /**
     * Being private, this constructor stops instances from being created without an engine; the
     * public constructor chains to it first.
     */
    private PayEidService() {
    }

    /**
     * The version query here only feeds the log. A non-zero code, a RemoteException or unparsable
     * JSON is logged and swallowed, so construction always completes.
     */
    public PayEidService(IeIDSignEngine signEngine, String appKey) {
        this();
        this.signEngine = signEngine;
        this.appKey = appKey;
        try {
            Logger2.log(LOG_PREFIX + "getVerison BEGIN");
            RespParams respParams = signEngine.getVerison();
            Logger2.log(LOG_PREFIX + "getVerison END");
            // A result code of 0 means success, and resultDetail then holds the JSON payload; any
            // other code means resultDetail holds error text.
            long errCode = respParams.getResultCode();
            if (errCode != 0) {
                // The error text and the code are logged together, with the code in parentheses,
                // and the constructor returns early without parsing.
                Logger2.log(LOG_PREFIX + "getVerison失败：" + respParams.getResultDetail()
                        + "（" + errCode + "）");
                return;
            }
            String version = respParams.getResultDetail();
            Logger2.log(LOG_PREFIX + "resultDetail = " + version);
            try {
                // The parsed version object is only converted to a string for the log; nothing
                // from it is kept in a field.
                Logger2.log(LOG_PREFIX + JSONParser.parseVersion(version).toString());
            } catch (JSONException e) {
                Logger2.log(LOG_PREFIX + "parseVersion失败：" + e.toString());
            }
        } catch (RemoteException e) {
            Logger2.log(LOG_PREFIX + "getVerison失败：" + e.toString());
        }
    }

    @Override
    public long checkAvailable(AbilitiesHolder abilitiesHolder) {
        try {
            Logger2.log(LOG_PREFIX + "eIDAvailable BEGIN");
            // This is the only engine call that receives the app key.
            RespParams respParams = signEngine.eIDAvailable(appKey);
            Logger2.log(LOG_PREFIX + "eIDAvailable END");
            long errCode = respParams.getResultCode();
            if (errCode != 0) {
                lastMessage = "geteIDAbilitiesTag失败：" + respParams.getResultDetail() + "（" + errCode + "）";
                Logger2.log(LOG_PREFIX + lastMessage);
                // Unlike the other operations, a non-zero engine code is not returned here but
                // mapped to TEID_COMMON_ERROR; the original code survives only inside the
                // getMessage text.
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            } else {
                String resultDetail = respParams.getResultDetail();
                try {
                    // resultDetail is expected to be JSON whose eid_state field carries the
                    // ability tag.
                    JSON_eIDState state = JSONParser.parseeIDState(resultDetail);
                    String tagStr = state.getEid_state();

                    Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tagStr);
                    // Only tags made of the digits 0-9 pass this check, yet they are parsed in
                    // base 16. For example, "12" becomes 0x12 = 18, and an empty or null tag is
                    // rejected as illegal.
                    if (!TextUtils.isEmpty(tagStr) && TextUtils.isDigitsOnly(tagStr)) {
                        // the state tag is read as a hexadecimal number
                        long eIdState = Long.parseLong(tagStr, 16);
                        Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));
                        // The holder is written only on this success path; on every failure path
                        // it keeps whatever value the caller put in it before.
                        abilitiesHolder.abilities = TeIDAbilitiesTag.getEnum(eIdState);
                        lastMessage = "";
                        return TeIDServiceResult.TEID_SUCCESS.getIndex();
                    } else {
                        lastMessage = "geteIDAbilitiesTag失败：tag（=" + tagStr + "）非法";
                    }
                } catch (JSONException e) {
                    lastMessage = "geteIDAbilitiesTag失败：" + e.toString();
                }
                // The illegal-tag branch and the JSON-exception branch both fall through to here
                // so that they share one log call and one error return.
                Logger2.log(LOG_PREFIX + lastMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
        } catch (RemoteException e) {
            lastMessage = "geteIDAbilitiesTag失败：" + e.toString();
            Logger2.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long createEid() {
        try {
            Logger2.log(LOG_PREFIX + "createeID BEGIN");
            RespParams respParams = signEngine.createeID();
            Logger2.log(LOG_PREFIX + "createeID END");
            long errCode = respParams.getResultCode();
            if (errCode != 0) {
                lastMessage = "createeID失败：" + respParams.getResultDetail() + "（" + errCode + "）";
                Logger2.log(LOG_PREFIX + lastMessage);
                // The engine's own non-zero code is passed straight back, so callers can receive
                // values other than the TeIDServiceResult indexes.
                return errCode;
            } else {
                Logger2.log(LOG_PREFIX + "createeID成功");
            }
        } catch (RemoteException e) {
            lastMessage = "createeID失败：" + e.toString();
            Logger2.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        // This point is reached only through the success branch, because every failure branch
        // returns before it.
        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long fetchEidInfo(TeIDInfo teIDInfo) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDInfo BEGIN");
            RespParams respParams = signEngine.geteIDInfo();
            Logger2.log(LOG_PREFIX + "geteIDInfo END");
            long errCode = respParams.getResultCode();
            if (errCode != 0) {
                lastMessage = "geteIDInfo失败：" + respParams.getResultDetail() + "（" + errCode + "）";
                Logger2.log(LOG_PREFIX + lastMessage);
                return errCode;
            } else {
                String resultDetail = respParams.getResultDetail();
                Logger2.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);
                JSON_eIDInfo info;
                try {
                    // A parse failure here means the engine reported success but its payload was
                    // unreadable; the method returns the common error and leaves teIDInfo
                    // untouched.
                    info = JSONParser.parseeIDInfo(resultDetail);
                } catch (JSONException e) {
                    lastMessage = "geteIDInfo失败：" + e.toString();
                    Logger2.log(LOG_PREFIX + lastMessage);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
                Logger2.log(LOG_PREFIX + "geteIDInfo成功");
                // The seven fields are copied one by one only after parsing has succeeded, so a
                // failed call never writes any of them.
                teIDInfo.setIdcarrier(info.getIdcarrier());
                teIDInfo.setIssuerOrg(info.getIssuerOrg());
                teIDInfo.setCarrierType(info.getCarrierType());
                teIDInfo.setCosVersion(info.getCosVersion());
                teIDInfo.setFwVersion(info.getFwVersion());
                teIDInfo.setDeveloper(info.getDeveloper());
                teIDInfo.setAppletVersion(info.getAppletVersion());

                // The values are read back from teIDInfo rather than from info, so the log shows
                // what the setters actually stored.
                Logger2.log(LOG_PREFIX + "idcarrier = \"" + teIDInfo.getIdcarrier() + "\"");
                Logger2.log(LOG_PREFIX + "issuerOrg = \"" + teIDInfo.getIssuerOrg() + "\"");
                Logger2.log(LOG_PREFIX + "carrierType = \"" + teIDInfo.getCarrierType() + "\"");
                Logger2.log(LOG_PREFIX + "cosVersion = \"" + teIDInfo.getCosVersion() + "\"");
                Logger2.log(LOG_PREFIX + "fwVersion = \"" + teIDInfo.getFwVersion() + "\"");
                Logger2.log(LOG_PREFIX + "developer = \"" + teIDInfo.getDeveloper() + "\"");
                Logger2.log(LOG_PREFIX + "appletVersion = \"" + teIDInfo.getAppletVersion() + "\"");
            }
        } catch (RemoteException e) {
            lastMessage = "geteIDInfo失败：" + e.toString();
            Logger2.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long transmitSignData(String signData, DataHolder dataHolder) {
        // The full sign command is logged before the remote call, whether that call succeeds or
        // fails.
        Logger2.log(LOG_PREFIX + "transmit - signCmd = \"" + signData + "\"");
        try {
            Logger2.log(LOG_PREFIX + "sign BEGIN");
            // signData is forwarded unchanged; this layer does no encoding or validation of it.
            RespParams respParams = signEngine.sign(signData);
            Logger2.log(LOG_PREFIX + "sign END");
            long errCode = respParams.getResultCode();
            if (errCode != 0) {
                lastMessage = "sign失败：" + respParams.getResultDetail() + "（" + errCode + "）";
                Logger2.log(LOG_PREFIX + lastMessage);
                // As in createEid and fetchEidInfo, the engine's non-zero code is returned as-is
                // rather than mapped.
                return errCode;
            } else {
                String resultDetail = respParams.getResultDetail();
                Logger2.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);
                JSON_eIDSign eidSign;
                try {
                    eidSign = JSONParser.parseeIDSign(resultDetail);
                } catch (JSONException e) {
                    lastMessage = "transmit失败：" + e.toString();
                    Logger2.log(LOG_PREFIX + lastMessage);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
                // dataHolder.data is replaced only here; every earlier return leaves the caller's
                // previous value in place.
                dataHolder.data = eidSign.getSigned_data();
                Logger2.log(LOG_PREFIX + "transmit - signedData = \"" + dataHolder.data + "\"");
            }
        } catch (RemoteException e) {
            lastMessage = "transmit失败：" + e.toString();
            Logger2.log(lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public long fetchQrCode(DataHolder dataHolder) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDAppReqCode BEGIN");
            // The log labels and failure messages in this method use geteIDAppReqCode, while the
            // actual engine call is geteIDDigitalID.
            RespParams respParams = signEngine.geteIDDigitalID();
            Logger2.log(LOG_PREFIX + "geteIDAppReqCode END");
            long errCode = respParams.getResultCode();
            if (errCode != 0) {
                lastMessage = "geteIDAppReqCode失败：" + respParams.getResultDetail() + "（" + errCode + "）";
                Logger2.log(LOG_PREFIX + lastMessage);
                return errCode;
            } else {
                String resultDetail = respParams.getResultDetail();
                JSON_eIDDigitalId digitalId;
                try {
                    digitalId = JSONParser.parseeIDDigitalId(resultDetail);
                } catch (JSONException e) {
                    lastMessage = "geteIDAppReqCode失败：" + e.toString();
                    Logger2.log(LOG_PREFIX + lastMessage);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
                // The eid_digital_id field of the parsed payload is what this method hands back to
                // the caller through the holder.
                dataHolder.data = digitalId.getEid_digital_id();
                Logger2.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + dataHolder.data + "\"");
            }
        } catch (RemoteException e) {
            lastMessage = "geteIDAppReqCode失败：" + e.toString();
            Logger2.log(LOG_PREFIX + lastMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        lastMessage = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    @Override
    public String getMessage() {
        // This is "" before any operation has run and after any successful one; failures in the
        // constructor never set it.
        return lastMessage;
    }
}
