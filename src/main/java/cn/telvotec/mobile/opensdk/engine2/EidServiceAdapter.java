/*
 * Adapts a remote eID signing engine, reached through Android binder calls that can throw
 * RemoteException, to the EidService contract. Each operation makes one engine call, checks the
 * RespParams result code and, for every call except createEid, parses the JSON result detail with
 * JSONParser and copies the parsed fields into a caller-supplied holder or TeIDInfo. The methods
 * share one piece of state, errorMessage: a failing call sets it to a description and a successful
 * call resets it to "", and getMessage exposes it afterwards. The constructor only probes the
 * engine version for logging, and this class enforces no order between the other calls.
 */
package cn.telvotec.mobile.opensdk.engine2;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.protocol.AbilitiesHolder;
import cn.telvotec.mobile.opensdk.protocol.DataHolder;
import cn.telvotec.mobile.opensdk.protocol.EidService;
import cn.telvotec.service.IeIDSignEngine;
import cn.telvotec.service.pay.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDDigitalId;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDSign;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

/**
 * Status convention used by the overrides: a nonzero engine code is returned unchanged by
 * createEid, fetchEidInfo, transmitSignData and fetchQrCode, while JSON parse failures and
 * RemoteException are reported as TEID_COMMON_ERROR.
 */
public class EidServiceAdapter extends EidService {
    public final static String LOG_PREFIX = "TeIDService eID -> ";

    /**
     * Sent only to eIDAvailable; the other engine calls take no application id.
     */
    private String appId = "";
    private IeIDSignEngine engine;
    /**
     * Describes the most recent call's failure, or is empty after a success or before any call,
     * because the constructor never writes it.
     */
    private String errorMessage = "";

    /**
     * Reached only through this() in the public constructor, so no instance exists without an
     * engine and appId.
     */
    private EidServiceAdapter() {
        super();
    }

    public EidServiceAdapter(IeIDSignEngine engine, String appId) {
        // Construction never fails on engine errors: version-call and parse failures are only
        // logged, leaving a usable adapter whose errorMessage is still "".
        this();
        this.engine = engine;
        this.appId = appId;
        try {
            Logger2.log(LOG_PREFIX + "getVersion BEGIN");
            RespParams getVersionResult = engine.getVerison();
            Logger2.log(LOG_PREFIX + "getVersion END");
            long getVersionResultCode = getVersionResult.getResultCode();
            // On a nonzero code the detail is logged and parsing is skipped, since the detail then
            // holds an error text rather than version JSON.
            if (getVersionResultCode != 0) {
                Logger2.log(LOG_PREFIX + "getVerison失败：" +
                    getVersionResult.getResultDetail() +
                    "（" + getVersionResultCode + "）");
                return;
            }
            String getVersionResultDetail = getVersionResult.getResultDetail();
            Logger2.log(LOG_PREFIX + "resultDetail = " + getVersionResultDetail);
            try {
                // The parsed version is only logged, not stored, so nothing later depends on this
                // probe succeeding.
                Logger2.log(LOG_PREFIX + JSONParser
                    .parseVersion(getVersionResultDetail).toString());
            } catch (JSONException e) {
                Logger2.log(LOG_PREFIX + "parseVersion失败：" + e.toString());
            }
        } catch (RemoteException e) {
            Logger2.log(LOG_PREFIX + "getVerison失败：" + e.toString());
        }
    }

    /**
     * Unlike the other calls, a nonzero engine code is not passed through here: every failure
     * becomes TEID_COMMON_ERROR. holder.abilities is set only on success.
     */
    @Override
    public long checkAvailable(AbilitiesHolder holder) {
        try {
            Logger2.log(LOG_PREFIX + "eIDAvailable BEGIN");
            RespParams eidAvailableResult = engine.eIDAvailable(appId);
            Logger2.log(LOG_PREFIX + "eIDAvailable END");
            long eidAvailableResultCode = eidAvailableResult.getResultCode();
            if (eidAvailableResultCode != 0) {
                errorMessage = "geteIDAbilitiesTag失败："
                    + eidAvailableResult.getResultDetail()
                    + "（" + eidAvailableResultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            }
            String eidAvailableResultDetail = eidAvailableResult.getResultDetail();
            try {
                JSON_eIDState json_eIDState = JSONParser
                    .parseeIDState(eidAvailableResultDetail);
                //tag
                String tag = json_eIDState.getEid_state();
                Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - tag = " + tag);
                // The tag must be non-empty and made only of decimal digit characters, yet the
                // next line reads it as hexadecimal: "11" becomes 0x11 = 17, while a tag such as
                // "1A" fails this check and ends in the illegal-tag error.
                if (!TextUtils.isEmpty(tag) && TextUtils.isDigitsOnly(tag)) {
                    long eIdState = Long.parseLong(tag, 16);
                    Logger2.log(LOG_PREFIX + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(eIdState));
                    // Written only here, so a caller's holder keeps whatever value it had on every
                    // failure path.
                    holder.abilities = TeIDAbilitiesTag.getEnum(eIdState);
                    errorMessage = "";
                    return TeIDServiceResult.TEID_SUCCESS.getIndex();
                }
                // Covers an empty tag and a tag with non-digit characters; control then falls
                // through to the common error return below.
                errorMessage = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
                Logger2.log(LOG_PREFIX + errorMessage);
            } catch (JSONException e) {
                errorMessage = "geteIDState失败：" + e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
            }
            // Shared exit for the illegal-tag case and the JSON failure; the engine's own code is
            // never surfaced from this method.
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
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
            RespParams createeIDResult = engine.createeID();
            Logger2.log(LOG_PREFIX + "createeID END");
            long createeIDResultCode = createeIDResult.getResultCode();
            // Returning the engine's own code lets callers tell engine-side failures apart from
            // TEID_COMMON_ERROR, which this method uses only for RemoteException.
            if (createeIDResultCode != 0) {
                errorMessage = "createeID失败：" +
                    createeIDResult.getResultDetail() +
                    "（" + createeIDResultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                return createeIDResultCode;
            }
            Logger2.log(LOG_PREFIX + "createeID成功");
            errorMessage = "";
            // No result detail is read on success; creation reports only the code.
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } catch (RemoteException e) {
            errorMessage = "createeID失败：" + e.toString();
            Logger2.log(errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long fetchEidInfo(TeIDInfo teIDInfo) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDInfo BEGIN");
            RespParams geteIDInfoResult = engine.geteIDInfo();
            Logger2.log(LOG_PREFIX + "geteIDInfo END");
            long geteIDInfoResultCode = geteIDInfoResult.getResultCode();
            // On a nonzero code teIDInfo is left untouched and the engine code is returned
            // directly.
            if (geteIDInfoResultCode != 0) {
                errorMessage = "geteIDInfo失败："
                    + geteIDInfoResult.getResultDetail()
                    + "（" + geteIDInfoResultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                return geteIDInfoResultCode;
            }
            String geteIDInfoResultDetail = geteIDInfoResult.getResultDetail();
            Logger2.log(LOG_PREFIX + "geteIDInfo - resultDetail = " + geteIDInfoResultDetail);
            try {
                // Parsing finishes before any setter runs, so a JSONException leaves teIDInfo
                // unmodified rather than half filled.
                JSON_eIDInfo json_eIDInfo = JSONParser
                    .parseeIDInfo(geteIDInfoResultDetail);
                Logger2.log(LOG_PREFIX + "geteIDInfo成功");
                //idcarrier
                teIDInfo.setIdcarrier(json_eIDInfo.getIdcarrier());
                //issuerOrg
                teIDInfo.setIssuerOrg(json_eIDInfo.getIssuerOrg());
                //carrierType
                teIDInfo.setCarrierType(json_eIDInfo.getCarrierType());
                //cosVersion
                teIDInfo.setCosVersion(json_eIDInfo.getCosVersion());
                //fwVersion
                teIDInfo.setFwVersion(json_eIDInfo.getFwVersion());
                //developer
                teIDInfo.setDeveloper(json_eIDInfo.getDeveloper());
                //appletVersion
                teIDInfo.setAppletVersion(json_eIDInfo.getAppletVersion());
                // Values are read back from teIDInfo after the copy, so the log shows what the
                // caller will actually see.
                Logger2.log(LOG_PREFIX + "idcarrier = \"" + teIDInfo.getIdcarrier() + "\"");
                Logger2.log(LOG_PREFIX + "issuerOrg = \"" + teIDInfo.getIssuerOrg() + "\"");
                Logger2.log(LOG_PREFIX + "carrierType = \"" + teIDInfo.getCarrierType() + "\"");
                Logger2.log(LOG_PREFIX + "cosVersion = \"" + teIDInfo.getCosVersion() + "\"");
                Logger2.log(LOG_PREFIX + "fwVersion = \"" + teIDInfo.getFwVersion() + "\"");
                Logger2.log(LOG_PREFIX + "developer = \"" + teIDInfo.getDeveloper() + "\"");
                Logger2.log(LOG_PREFIX + "appletVersion = \"" + teIDInfo.getAppletVersion() + "\"");
                errorMessage = "";
                return TeIDServiceResult.TEID_SUCCESS.getIndex();
            } catch (JSONException e) {
                errorMessage = "geteIDInfo失败：" +
                    e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
            }
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDInfo失败："
                + e.toString();
            Logger2.log(LOG_PREFIX + errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long transmitSignData(String eidCmd, DataHolder holder) {
        // The command is logged before the engine call so it appears in the log even when sign
        // throws.
        Logger2.log(LOG_PREFIX + "transmit - eidCmd = \"" + eidCmd + "\"");
        try {
            Logger2.log(LOG_PREFIX + "sign BEGIN");
            RespParams signResult = engine.sign(eidCmd);
            Logger2.log(LOG_PREFIX + "sign END");
            long signResultCode = signResult.getResultCode();
            // A nonzero sign code is returned as is and holder.data is not written.
            if (signResultCode != 0) {
                errorMessage = "sign失败："
                    + signResult.getResultDetail()
                    + "（" + signResultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                return signResultCode;
            }
            String signResultDetail = signResult.getResultDetail();
            Logger2.log(LOG_PREFIX + "transmit - resultDetail = " + signResultDetail);
            try {
                JSON_eIDSign json_eIDSign = JSONParser
                    .parseeIDSign(signResultDetail);
                // holder.data receives the signed data only after a successful parse; on any
                // failure it keeps its previous value.
                holder.data = json_eIDSign.getSigned_data();
                Logger2.log(LOG_PREFIX + "transmit - signedData = " + holder.data);
                errorMessage = "";
                return TeIDServiceResult.TEID_SUCCESS.getIndex();
            } catch (JSONException e) {
                errorMessage = "transmit失败：" +
                    e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
            }
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        } catch (RemoteException e) {
            errorMessage = "transmit失败："
                + e.toString();
            Logger2.log(LOG_PREFIX + errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long fetchQrCode(DataHolder holder) {
        try {
            Logger2.log(LOG_PREFIX + "geteIDDigitalId BEGIN");
            RespParams geteIDDigitalIdResult = engine.geteIDDigitalId();
            Logger2.log(LOG_PREFIX + "geteIDDigitalId END");
            long geteIDDigitalIdResultCode = geteIDDigitalIdResult.getResultCode();
            // A nonzero code is passed back unchanged and the detail is not parsed.
            if (geteIDDigitalIdResultCode != 0) {
                errorMessage = "geteIDDigitalId失败："
                    + geteIDDigitalIdResult.getResultDetail()
                    + "（" + geteIDDigitalIdResultCode + "）";
                Logger2.log(LOG_PREFIX + errorMessage);
                return geteIDDigitalIdResultCode;
            }
            String geteIDDigitalIdResultDetail = geteIDDigitalIdResult.getResultDetail();
            try {
                JSON_eIDDigitalId json_eIDDigitalId = JSONParser
                    .parseeIDDigitalId(geteIDDigitalIdResultDetail);
                // The digital id is the payload delivered as the QR code data through holder.data.
                holder.data = json_eIDDigitalId.getEid_digital_id();
                Logger2.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + holder.data + "\"");
                errorMessage = "";
                return TeIDServiceResult.TEID_SUCCESS.getIndex();
            } catch (JSONException e) {
                // Parse and remote failures here use the geteIDAppReqCode label in errorMessage,
                // while a nonzero engine code uses the geteIDDigitalId label.
                errorMessage = "geteIDAppReqCode失败："
                    + e.toString();
                Logger2.log(LOG_PREFIX + errorMessage);
            }
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        } catch (RemoteException e) {
            errorMessage = "geteIDAppReqCode失败："
                + e.toString();
            Logger2.log(LOG_PREFIX + errorMessage);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public String getMessage() {
        // Only meaningful right after a call that returned a non-success status; any later call
        // overwrites or clears the message.
        return errorMessage;
    }
}
