/*
 * Adapts a remote eID signing engine (IeIDSignEngine) to the EidProvider interface. Each override
 * makes one engine call, checks the RespParams result code, parses the JSON detail with JSONParser
 * and copies the needed field into a holder the caller supplies. Every method returns a long
 * status, which is the index of TEID_SUCCESS on success. Each operation also records a text reason
 * in the shared message field, which getMessage exposes, and clears that field on success. The
 * constructor stores the engine and app id and only logs the engine's version.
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
import cn.telvotec.service.IeIDSignEngine;
import cn.telvotec.service.pay.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDDigitalId;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDSign;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

public class SignAdapter extends EidProvider {

    /**
     * Holds the last failure description. Each operation writes it when it fails and resets it to
     * "" when it succeeds, so getMessage reflects only the most recent call on this instance.
     */
    private String message = "";
    /**
     * Every operation calls this remote engine, and none checks it for null. A non-null engine is
     * therefore a precondition of the public constructor.
     */
    private IeIDSignEngine engine;
    public static final String LOG_PREFIX = "TeIDService eID -> " ;
    /**
     * The public constructor runs this through this(). Because it is private, outside code cannot
     * create an instance that has no engine.
     */
    private SignAdapter(){}
    /**
     * Sent to the engine only by queryAbilities, as the single argument of eIDAvailable.
     */
    private String appId = "" ;

    public SignAdapter(IeIDSignEngine engine,String appId) {
        this();
        this.engine = engine;
        this.appId = appId;

        try {
            Logger2.log(LOG_PREFIX + "getVersion BEGIN");  
            // The version call is purely diagnostic. A non-zero code, a JSON error or a
            // RemoteException is only logged, and construction still completes with engine and
            // appId already set.
            final RespParams result = engine.getVerison();
            Logger2.log(LOG_PREFIX + "getVersion END");  
            
            long resultCode = result.getResultCode();
            // Any non-zero code counts as failure, and the detail text is used as data only once
            // the code is 0.
            if (resultCode != 0L) {
                Logger2.log(LOG_PREFIX + "getVerison失败：" + result.getResultDetail() + "（" + resultCode + "）");
                return;
            }            

            String resultDetail = result.getResultDetail();
            Logger2.log(LOG_PREFIX + "resultDetail = " + resultDetail);

            try {
                Logger2.log(LOG_PREFIX + JSONParser.parseVersion(resultDetail).toString());
            } catch (JSONException e) {
                Logger2.log(LOG_PREFIX + "parseVersion失败：" + e.toString());
            }
        } catch (RemoteException e) {
            Logger2.log(LOG_PREFIX + "getVerison失败：" + e.toString());
        }
    }

    /**
     * Asks the engine whether eID is available for appId and stores the decoded ability tag in
     * eIDAbilitiesTagResult.tag. Unlike the other operations, it does not pass an engine error
     * code through. That code, a JSON error, an invalid tag and a RemoteException all become
     * TEID_COMMON_ERROR.
     */
    @Override
    public long queryAbilities(boolean isMustFeaturePresent, TeIDAbilitiesTagResult eIDAbilitiesTagResult) {
        try {
            Logger2.log(LOG_PREFIX + "eIDAvailable BEGIN");  
            final RespParams result = engine.eIDAvailable(appId);
            Logger2.log(LOG_PREFIX + "eIDAvailable END");  
            
            long resultCode = result.getResultCode();
            if (resultCode != 0L) {
                message = "geteIDAbilitiesTag失败：" + result.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String resultDetail = result.getResultDetail();
            JSON_eIDState eIDState;
            try {
                eIDState = JSONParser.parseeIDState(resultDetail);
            } catch (JSONException e) {
                message = "geteIDAbilitiesTag失败：" + e.toString();
                Logger2.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            String tag = eIDState.getEid_state();
            Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tag);
            // Rejects empty tags and tags containing letters or signs before parsing. A tag such
            // as "10" passes this check and is then read below as 0x10, which is 16.
            if (TextUtils.isEmpty(tag) || !TextUtils.isDigitsOnly(tag)) {
                message = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
                Logger2.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // the state tag is read as a hexadecimal value
            final long eIdState = Long.parseLong(tag, 16);
            Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));
            // The holder is written only on this success path. Every earlier return leaves it as
            // the caller passed it.
            eIDAbilitiesTagResult.tag = TeIDAbilitiesTag.getEnum(eIdState);
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();


        } catch (RemoteException e) {
            message = "geteIDState失败：" + e.toString();
            Logger2.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Asks the engine to create the eID. A non-zero engine code is returned unchanged, so callers
     * see the engine's own code, while a RemoteException becomes TEID_COMMON_ERROR.
     */
    @Override
    public long createEid() {
        try {
            Logger2.log(LOG_PREFIX + "createeID BEGIN");  
            final RespParams result = engine.createeID();
            Logger2.log(LOG_PREFIX + "createeID END");  

            long resultCode = result.getResultCode();
            if (resultCode != 0L) {
                message = "createeID失败：" + result.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + message);
                return resultCode;
            }
            Logger2.log(LOG_PREFIX + "createeID成功");
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            message = "createeID失败：" + e.toString();
            Logger2.log(message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Reads the eID carrier description from the engine and copies it into the caller's TeIDInfo.
     * Only geteIDInfo is called here; the engine's sign call is not made. Engine codes pass
     * through, while JSON errors, a missing idcarrier and a RemoteException become
     * TEID_COMMON_ERROR.
     */
    @Override
    public long signApply(TeIDInfo eIDInfo) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDInfo BEGIN");  
            final RespParams result = engine.geteIDInfo();
            Logger2.log(LOG_PREFIX + "geteIDInfo END");  

            long resultCode = result.getResultCode();
            if (resultCode != 0L) {
                message = "geteIDInfo失败：" + result.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + message);
                return resultCode;
            }

            String resultDetail = result.getResultDetail();
            Logger2.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + resultDetail);

            final String idcarrier;
            JSON_eIDInfo eIDInfoData;
            try {
                eIDInfoData = JSONParser.parseeIDInfo(resultDetail);
                idcarrier = eIDInfoData.getIdcarrier();
                // A missing or empty idcarrier fails the call even when the JSON parsed. Since the
                // setters run only afterwards, this method never leaves a partly filled TeIDInfo.
                if (TextUtils.isEmpty(idcarrier)) {
                    message = "geteIDInfo失败： idcarrier不存在";
                    Logger2.log(LOG_PREFIX + message);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
            } catch (JSONException e) {
                message = "geteIDInfo失败：" + e.toString();
                Logger2.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }


            Logger2.log(LOG_PREFIX + "geteIDInfo成功");
            eIDInfo.setIdcarrier(idcarrier);
            eIDInfo.setIssuerOrg(eIDInfoData.getIssuerOrg());
            eIDInfo.setCarrierType(eIDInfoData.getCarrierType());
            eIDInfo.setCosVersion(eIDInfoData.getCosVersion());
            eIDInfo.setFwVersion(eIDInfoData.getFwVersion());
            eIDInfo.setDeveloper(eIDInfoData.getDeveloper());
            eIDInfo.setAppletVersion(eIDInfoData.getAppletVersion());

            // These two values are fixed here rather than taken from the engine response.
            eIDInfo.setAgreeVersion("00");
            eIDInfo.setGuiEnvType("01");

            Logger2.log(LOG_PREFIX + "idcarrier = \"" + eIDInfo.getIdcarrier() + "\"");
            Logger2.log(LOG_PREFIX + "issuerOrg = \"" + eIDInfo.getIssuerOrg() + "\"");
            Logger2.log(LOG_PREFIX + "carrierType = \"" + eIDInfo.getCarrierType() + "\"");
            Logger2.log(LOG_PREFIX + "cosVersion = \"" + eIDInfo.getCosVersion() + "\"");
            Logger2.log(LOG_PREFIX + "fwVersion = \"" + eIDInfo.getFwVersion()+ "\"");
            Logger2.log(LOG_PREFIX + "developer = \"" + eIDInfo.getDeveloper() + "\"");
            Logger2.log(LOG_PREFIX + "appletVersion = \"" + eIDInfo.getAppletVersion() + "\"");
            Logger2.log(LOG_PREFIX + "agreeVersion = \"" + eIDInfo.getAgreeVersion() + "\"");
            Logger2.log(LOG_PREFIX + "guiEnvType = \"" + eIDInfo.getGuiEnvType() + "\"");

            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            message = "geteIDInfo失败：" + e.toString();
            Logger2.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Sends eIDCmd to the engine's sign call and returns the signed_data field of the JSON reply
     * in eIDResult.data. Engine error codes pass through unchanged, while JSON errors and a
     * RemoteException give TEID_COMMON_ERROR.
     */
    @Override
    public long transmit(String eIDCmd, int guiEnvType, EIDResult eIDResult) {
        Logger2.log(LOG_PREFIX + "transmit - eIDCmd = \"" + eIDCmd + "\"");
        Logger2.log(LOG_PREFIX + "transmit - guiEnvType = \"" + guiEnvType + "\"");

        try {
            Logger2.log(LOG_PREFIX + "sign BEGIN");  
            final RespParams result = engine.sign(eIDCmd);
            Logger2.log(LOG_PREFIX + "sign END");  

            long resultCode = result.getResultCode();
            if (resultCode != 0L) {
                message = "sign失败：" + result.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + message);
                return resultCode;
            }

            String resultDetail = result.getResultDetail();
            Logger2.log(LOG_PREFIX + "transmit - resultDetail = " + resultDetail);

            JSON_eIDSign eIDSignData;
            try {
                eIDSignData = JSONParser.parseeIDSign(resultDetail);
            } catch (JSONException e) {
                message = "transmit失败：" + e.toString();
                Logger2.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // Assigned only after parsing succeeded, so on any failure the caller's earlier data
            // stays in place.
            eIDResult.data = eIDSignData.getSigned_data();
            Logger2.log(LOG_PREFIX + "transmit - signedData = " + eIDResult.data);
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            message = "transmit失败：" + e.toString();
            Logger2.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Fetches the eID digital id and passes the string on in eIDResult.data; no QR encoding
     * happens here. Error handling matches transmit: engine codes pass through, while JSON errors
     * and a RemoteException become TEID_COMMON_ERROR.
     */
    @Override
    public long getQRCode(EIDResult eIDResult) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDDigitalId BEGIN");  
            final RespParams result = engine.geteIDDigitalId();
            Logger2.log(LOG_PREFIX + "geteIDDigitalId END");  

            long resultCode = result.getResultCode();
            if (resultCode != 0L) {
                message = "geteIDDigId失败：" + result.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(LOG_PREFIX + message);
                return resultCode;
            }

            String resultDetail = result.getResultDetail();

            JSON_eIDDigitalId eIDDigitalIdData;
            try {
                eIDDigitalIdData = JSONParser.parseeIDDigitalId(resultDetail);
            } catch (JSONException e) {
                message = "geteIDDigId失败：" + e.toString();
                Logger2.log(LOG_PREFIX + message);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }

            // Written only on success, so a failed call leaves the holder's previous value
            // untouched.
            eIDResult.data = eIDDigitalIdData.getEid_digital_id();
            Logger2.log(LOG_PREFIX + "geteIDDigId - eIDDigId = \"" + eIDResult.data + "\"");
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            message = "geteIDDigId失败：" + e.toString();
            Logger2.log(LOG_PREFIX + message);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * Returns the reason recorded by the most recent operation. It is "" after a success, and also
     * "" before any operation, because the constructor never sets it.
     */
    @Override
    public String getMessage() {
        return message;
    }

}
