/*
 * Adapts a remote signing engine, reached through Android IPC calls that may throw
 * RemoteException, to the EidProvider operations: ability query, eID creation, carrier info
 * lookup, command signing and digital ID retrieval. Each operation calls one engine method and
 * treats a nonzero result code as failure. On success it parses the JSON result detail with
 * JSONParser and copies the needed fields into the caller's output object. Each operation path
 * sets errorMessage, which getMessage returns, so the message must be read right after the call it
 * describes. The engine and appId are fixed at construction, and the constructor queries the
 * engine version only to log it.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDInfo;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.service.EIDResult;
import cn.telvotec.mobile.opensdk.service.EidProvider;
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
 * 支付服务实现。
 */
public class EidPayService extends EidProvider {

    /**
     * Remote engine that every operation calls; it is not null-checked, so a null engine makes the
     * constructor throw NullPointerException at getVerison.
     */
    private IeIDSignEngine engine;
    /**
     * Describes only the most recent operation: reset to "" on success, or set to the failing
     * step, the engine detail or exception text, and the code in full-width parentheses. It starts
     * as "" and is only assigned concatenated strings, so it is never null.
     */
    private String errorMessage = "";
    /**
     * Sent only with the eIDAvailable request in queryAbilities.
     */
    private String appId;

    public static final String LOG_PREFIX = "PayService eID -> ";

    /**
     * Sets the defaults that the public constructor chains to before assigning its arguments.
     */
    private EidPayService() {
        this.appId = "";
        this.errorMessage = "";
    }

     /**
      * A failed or unparsable version query is only logged and construction still completes, so
      * the instance stays usable for the other operations.
      */
     public EidPayService(IeIDSignEngine engine, String appId) {
        this();

        this.engine = engine;
        this.appId = appId;

        try {
            Logger2.log(LOG_PREFIX + "getVerison BEGIN");

            RespParams params = engine.getVerison();
            
            Logger2.log(LOG_PREFIX + "getVerison END");

            // Zero means success; any other value is logged with the engine's detail text and the
            // constructor returns early.
            long resultCode = params.getResultCode();

            if (resultCode != 0) {
                Logger2.log(LOG_PREFIX + "getVerison失败：" + params.getResultDetail() + "（" + resultCode + "）");
                
                return;
            }

            String resultDetail = params.getResultDetail();
            Logger2.log(LOG_PREFIX + "resultDetail = " + resultDetail);

            // The parsed version is used only for logging, so a JSONException here does not affect
            // the object.
            try {
                Logger2.log(LOG_PREFIX + JSONParser.parseVersion(resultDetail).toString());
            } catch (JSONException e) {
                Logger2.log(LOG_PREFIX + "parseVersion失败：" + e.toString());
            }
        } catch (RemoteException e) {
            Logger2.log(LOG_PREFIX + "getVerison失败：" + e.toString());
        }
    }

    @Override
    public long queryAbilities(boolean gettingEEID, TeIDAbilitiesTagResult result) {
        try {
            Logger2.log(LOG_PREFIX + "eIDAvailable BEGIN");

            RespParams params = engine.eIDAvailable(appId);
            
            Logger2.log(LOG_PREFIX + "eIDAvailable END");

            long resultCode = params.getResultCode();

            if (resultCode != 0) {
                errorMessage = "geteIDAbilitiesTag失败：" + params.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String resultDetail = params.getResultDetail();
            String tag;

            try {
                JSON_eIDState eIDState = JSONParser.parseeIDState(resultDetail);
                tag = eIDState.getEid_state();

                Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tag);

                // Only a non-empty tag made solely of the digits 0 to 9 passes this check. An
                // empty or null state and any tag containing letters take the common error path.
                if (TextUtils.isEmpty(tag) || !TextUtils.isDigitsOnly(tag)) {
                    errorMessage = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
                    Logger2.log(LOG_PREFIX + errorMessage);
                    
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
            } catch (JSONException e) {
                errorMessage = "geteIDAbilitiesTag失败：" + e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
                
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            
            // The state tag is read as a hexadecimal value
            long eIdState = Long.parseLong(tag, 16);
            // The tag is read as base 16, so for a tag of "21" eIdState is 0x21, which is 33, and
            // the log prints it back as "21".
            Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));
            
            // The caller's result object is written only on this success path, so on any failure
            // result.tag keeps whatever value it had before the call.
            result.tag = TeIDAbilitiesTag.getEnum(eIdState);

            errorMessage = "";

            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDAbilitiesTag失败：" + e.toString();
            Logger2.log(LOG_PREFIX + errorMessage);
            
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long createEid() {
        try {
            Logger2.log(LOG_PREFIX + "createeID BEGIN");

            RespParams params = engine.createeID();
            
            Logger2.log(LOG_PREFIX + "createeID END");

            long resultCode = params.getResultCode();

            // The engine's own nonzero code is returned unchanged, so callers can tell engine
            // failures apart from a RemoteException, which maps to TEID_COMMON_ERROR.
            if (resultCode != 0) {
                errorMessage = "createeID失败：" + params.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                
                return resultCode;
            }

            Logger2.log(LOG_PREFIX + "createeID成功");

            errorMessage = "";

            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "createeID失败：" + e.toString();
            Logger2.log(LOG_PREFIX + errorMessage);
            
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long signApply(TeIDInfo teIDInfo) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDInfo BEGIN");

            RespParams params = engine.geteIDInfo();
            
            Logger2.log(LOG_PREFIX + "geteIDInfo END");

            long resultCode = params.getResultCode();

            if (resultCode != 0) {
                errorMessage = "geteIDInfo失败：" + params.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                
                // Returns the engine's code as is, leaving teIDInfo untouched.
                return resultCode;
            }

            String resultDetail = params.getResultDetail();
            Logger2.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);

            JSON_eIDInfo eIDInfo;

            try {
                eIDInfo = JSONParser.parseeIDInfo(resultDetail);
            } catch (JSONException e) {
                errorMessage = "geteIDInfo失败：" + e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
                
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            Logger2.log(LOG_PREFIX + "geteIDInfo成功");

            // Fields are copied only after parsing succeeds, so a failed call never leaves
            // teIDInfo half-filled.
            teIDInfo.setIdcarrier(eIDInfo.getIdcarrier());
            teIDInfo.setIssuerOrg(eIDInfo.getIssuerOrg());
            teIDInfo.setCarrierType(eIDInfo.getCarrierType());
            teIDInfo.setCosVersion(eIDInfo.getCosVersion());
            teIDInfo.setFwVersion(eIDInfo.getFwVersion());
            teIDInfo.setDeveloper(eIDInfo.getDeveloper());
            teIDInfo.setAppletVersion(eIDInfo.getAppletVersion());
            // These two values are constants set here rather than read from the engine. The
            // guiEnvType written is always "01", regardless of any value passed to transmit.
            teIDInfo.setAgreeVersion("00");
            teIDInfo.setGuiEnvType("01");
            
            Logger2.log(LOG_PREFIX + "idcarrier = \"" + teIDInfo.getIdcarrier() + "\"");
            Logger2.log(LOG_PREFIX + "issuerOrg = \"" + teIDInfo.getIssuerOrg() + "\"");
            Logger2.log(LOG_PREFIX + "carrierType = \"" + teIDInfo.getCarrierType() + "\"");
            Logger2.log(LOG_PREFIX + "cosVersion = \"" + teIDInfo.getCosVersion() + "\"");
            Logger2.log(LOG_PREFIX + "fwVersion = \"" + teIDInfo.getFwVersion() + "\"");
            Logger2.log(LOG_PREFIX + "developer = \"" + teIDInfo.getDeveloper() + "\"");
            Logger2.log(LOG_PREFIX + "appletVersion = \"" + teIDInfo.getAppletVersion() + "\"");
            Logger2.log(LOG_PREFIX + "agreeVersion = \"" + teIDInfo.getAgreeVersion() + "\"");
            Logger2.log(LOG_PREFIX + "guiEnvType = \"" + teIDInfo.getGuiEnvType() + "\"");

            errorMessage = "";

            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDInfo失败：" + e.toString();
            Logger2.log(LOG_PREFIX + errorMessage);
            
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long transmit(String eIDCmd, int guiEnvType, EIDResult eidResult) {
        Logger2.log(LOG_PREFIX + "transmit - eIDCmd = \"" + eIDCmd + "\"");
        Logger2.log(LOG_PREFIX + "transmit - guiEnvType = \"" + guiEnvType + "\"");

        try {
            Logger2.log(LOG_PREFIX + "sign BEGIN");

            RespParams params = engine.sign(eIDCmd);
            
            Logger2.log(LOG_PREFIX + "sign END");

            long resultCode = params.getResultCode();

            if (resultCode != 0) {
                errorMessage = "sign失败：" + params.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                
                // The engine's code passes through, and eidResult.data is not written on this
                // path.
                return resultCode;
            }
            
            String resultDetail = params.getResultDetail();
            Logger2.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);

            JSON_eIDSign eidSign;

            try {
                eidSign = JSONParser.parseeIDSign(resultDetail);
            } catch (JSONException e) {
                errorMessage = "transmit失败：" + e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
                
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // Only the signed_data field of the parsed response is returned; other fields of
            // JSON_eIDSign are ignored.
            eidResult.data = eidSign.getSigned_data();

            Logger2.log(LOG_PREFIX + "transmit - signedData = \"" + eidResult.data + "\"");

            errorMessage = "";

            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "transmit失败：" + e.toString();
            Logger2.log(errorMessage);
            
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long getQRCode(EIDResult eidResult) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDAppReqCode BEGIN");

            RespParams params = engine.geteIDDigitalID();
            
            Logger2.log(LOG_PREFIX + "geteIDAppReqCode END");

            long resultCode = params.getResultCode();

            if (resultCode != 0) {
                errorMessage = "geteIDAppReqCode失败：" + params.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                
                // A nonzero engine code is returned unchanged, and eidResult is left as it was.
                return resultCode;
            }

            String resultDetail = params.getResultDetail();

            JSON_eIDDigitalId eIDDigitalId;

            try {
                eIDDigitalId = JSONParser.parseeIDDigitalId(resultDetail);
            } catch (JSONException e) {
                errorMessage = "geteIDAppReqCode失败：" + e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
                
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // eidResult.data is set only after a successful parse, so every failure path leaves it
            // unchanged.
            eidResult.data = eIDDigitalId.getEid_digital_id();

            Logger2.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + eidResult.data + "\"");

            errorMessage = "";

            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDAppReqCode失败：" + e.toString();
            Logger2.log(LOG_PREFIX + errorMessage);
            
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }
}
