/*
 * Adapts a remote eID engine to the EidService contract that the SDK calls. Each operation makes
 * one engine call, treats result code 0 as success, parses the JSON resultDetail with JSONParser,
 * and copies the parsed values into the holder or info object the caller passed in. Every
 * operation also writes lastError, clearing it on success and setting a failure text otherwise, so
 * getMessage describes the most recent operation. The constructor only queries and logs the engine
 * version; nothing it learns is kept.
 */
package cn.telvotec.mobile.opensdk.internal.protocol.engine;

import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.protocol.AbilitiesHolder;
import cn.telvotec.mobile.opensdk.protocol.DataHolder;
import cn.telvotec.mobile.opensdk.protocol.EidService;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.pay.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDAppReqCode;
import cn.telvotec.service.pojo.JSON_eIDInfo;
import cn.telvotec.service.pojo.JSON_eIDRespData;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;

/**
 * Return values are TeIDServiceResult indices, except that createEid, fetchEidInfo,
 * transmitSignData and fetchQrCode return a non-zero engine result code unchanged. Remote and
 * parse failures become TEID_COMMON_ERROR. checkAvailable maps every failure, engine codes
 * included, to TEID_COMMON_ERROR.
 */
public class EngineServiceAdapter extends EidService {

    /**
     * Prefixed to the log messages this adapter writes.
     */
    public static final String logTag = "TeIDEngine eID -> ";
    /**
     * Set only by the public constructor and never reassigned. Every operation dereferences it
     * without a null check.
     */
    private IeIDEngine engine;
    /**
     * Sent only with the availability query. The other engine calls take no app identifier.
     */
    private String appId = "";
    /**
     * Empty after construction and after any successful operation. The constructor never writes
     * it, so a failed version query leaves it empty.
     */
    private String lastError = "";

    /**
     * Leaves the fields at their initial values. It is reached only through this() in the public
     * constructor.
     */
    private EngineServiceAdapter() {
    }

    public EngineServiceAdapter(IeIDEngine engine, String appId) {
        this();
        this.engine = engine;
        this.appId = appId;

        // The version query runs eagerly, but every failure here is only logged and never thrown,
        // so the adapter is still built and usable when the engine cannot report a version.
        try {
            Logger2.log(logTag + "getVersion BEGIN");
            RespParams getVersionResp = engine.getVersion();
            Logger2.log(logTag + "getVersion END");
            long resultCode = getVersionResp.getResultCode();
            if (resultCode != 0L) {
                Logger2.log(logTag + "getVerison失败：" + getVersionResp.getResultDetail() + "（" + resultCode + "）");
            } else {
                String resultDetail = getVersionResp.getResultDetail();
                Logger2.log(logTag + "resultDetail = " + resultDetail);
                try {
                    // The parsed version is only logged; it is not stored or compared against
                    // anything.
                    String version = JSONParser.parseVersion(resultDetail).toString();
                    Logger2.log(logTag + version);
                } catch (JSONException jex) {
                    Logger2.log(logTag + "parseVersion失败：" + jex.toString());
                }
            }
        } catch (RemoteException rex) {
            Logger2.log(logTag + "getVerison失败：" + rex.toString());
        }

    }

    @Override
    public long checkAvailable(AbilitiesHolder holder) {
        try {
            Logger2.log(logTag + "eIDAvailable BEGIN");
            RespParams checkAvailableResp = engine.eIDAvailable(appId);
            Logger2.log(logTag + "eIDAvailable END");
            long resultCode = checkAvailableResp.getResultCode();
            if (resultCode != 0L) {
                lastError = "geteIDAbilitiesTag失败：" + checkAvailableResp.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(logTag + lastError);
                return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
            } else {
                String resultDetail = checkAvailableResp.getResultDetail();
                try {
                    JSON_eIDState eIDState = JSONParser.parseeIDState(resultDetail);
                    String tag = eIDState.getEid_state();
                    Logger2.log(logTag + "geteIDAbilitiesTag - tag = " + tag);
                    // isDigitsOnly accepts only the digits 0 to 9, so a tag containing the letters
                    // a to f is rejected here even though the next step reads it in base 16. An
                    // empty or null state is rejected as well.
                    if (TextUtils.isEmpty(tag) || !TextUtils.isDigitsOnly(tag)) {
                        lastError = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
                        Logger2.log(logTag + lastError);
                        return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                    }
                    // The state tag is read as a hexadecimal number
                    long tagValue = Long.parseLong(tag, 16);
                    // A tag whose value does not fit in a long, such as one with seventeen or more
                    // digits, makes parseLong throw NumberFormatException. That is neither of the
                    // two exceptions caught here, so it reaches the caller. For a valid tag, "10"
                    // parses to 16 and is logged again as "10".
                    Logger2.log(logTag + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(tagValue));
                    TeIDAbilitiesTag result = TeIDAbilitiesTag.getEnum(tagValue);
                    holder.abilities = result;
                    lastError = "";
                    return TeIDServiceResult.TEID_SUCCESS.getIndex();
                } catch (JSONException jex) {
                    lastError = "geteIDAbilitiesTag失败：" + jex.toString();
                    Logger2.log(logTag + lastError);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
            }
        } catch (RemoteException rex) {
            lastError = "geteIDAbilitiesTag失败：" + rex.toString();
            Logger2.log(logTag + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long createEid() {
        try {
            Logger2.log(logTag + "createeID BEGIN");
            RespParams createEIDResp = engine.createeID();
            Logger2.log(logTag + "createeID END");
            long resultCode = createEIDResp.getResultCode();
            if (resultCode != 0L) {
                lastError = "createeID失败：" + createEIDResp.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(logTag + lastError);
                return resultCode;
            } else {
                Logger2.log(logTag + "createeID成功");
                lastError = "";
                return TeIDServiceResult.TEID_SUCCESS.getIndex();
            }
        } catch (RemoteException rex) {
            lastError = "createeID失败：" + rex.toString();
            Logger2.log(lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public long fetchEidInfo(TeIDInfo eIdInfo) {
        try {
            Logger2.log(logTag + "geteIDInfo BEGIN");
            RespParams eIDInfoResp = engine.geteIDInfo();
            Logger2.log(logTag + "geteIDInfo END");
            long resultCode = eIDInfoResp.getResultCode();
            if (resultCode != 0L) {
                lastError = "geteIDInfo失败：" + eIDInfoResp.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(logTag + lastError);
                return resultCode;
            } else {
                String resultDetail = eIDInfoResp.getResultDetail();
                Logger2.log(logTag + "geteIDInfo - resultDetail = " + resultDetail);
                try {
                    JSON_eIDInfo jsonInfo = JSONParser.parseeIDInfo(resultDetail);
                    Logger2.log(logTag + "geteIDInfo成功");
                    // Each setter receives the parsed value as is, so a field that is absent from
                    // the reply arrives in whatever form JSON_eIDInfo gives it. The logs that
                    // follow read the values back from eIdInfo rather than from jsonInfo.
                    eIdInfo.setIdcarrier(jsonInfo.getIdcarrier());
                    eIdInfo.setIssuerOrg(jsonInfo.getIssuerOrg());
                    eIdInfo.setCarrierType(jsonInfo.getCarrierType());
                    eIdInfo.setCosVersion(jsonInfo.getCosVersion());
                    eIdInfo.setFwVersion(jsonInfo.getFwVersion());
                    eIdInfo.setDeveloper(jsonInfo.getDeveloper());
                    eIdInfo.setAppletVersion(jsonInfo.getAppletVersion());
                    Logger2.log(logTag + "idcarrier = \"" + eIdInfo.getIdcarrier() + "\"");
                    Logger2.log(logTag + "issuerOrg = \"" + eIdInfo.getIssuerOrg() + "\"");
                    Logger2.log(logTag + "carrierType = \"" + eIdInfo.getCarrierType() + "\"");
                    Logger2.log(logTag + "cosVersion = \"" + eIdInfo.getCosVersion() + "\"");
                    Logger2.log(logTag + "fwVersion = \"" + eIdInfo.getFwVersion() + "\"");
                    Logger2.log(logTag + "developer = \"" + eIdInfo.getDeveloper() + "\"");
                    Logger2.log(logTag + "appletVersion = \"" + eIdInfo.getAppletVersion() + "\"");
                    lastError = "";
                    return TeIDServiceResult.TEID_SUCCESS.getIndex();
                } catch (JSONException jex) {
                    lastError = "geteIDInfo失败：" + jex.toString();
                    Logger2.log(logTag + lastError);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
            }
        } catch (RemoteException rex) {
            lastError = "geteIDInfo失败：" + rex.toString();
            Logger2.log(logTag + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * data.data is set only when both the engine call and the JSON parse succeed. A non-zero
     * engine code is passed through unchanged, while remote and parse failures become
     * TEID_COMMON_ERROR.
     */
    @Override
    public long transmitSignData(String signCmd, DataHolder data) {
        // signCmd is logged in full before the call, so the command appears in the log even when
        // the transmit fails.
        Logger2.log(logTag + "transmit - signCmd = \"" + signCmd + "\"");
        try {
            Logger2.log(logTag + "transmit BEGIN");
            // The second argument is the same fixed 1 on every call from this adapter.
            RespParams transmitResp = engine.transmit(signCmd, 1);
            Logger2.log(logTag + "transmit END");
            long resultCode = transmitResp.getResultCode();
            if (resultCode != 0L) {
                lastError = "transmit失败：" + transmitResp.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(logTag + lastError);
                return resultCode;
            } else {
                String resultDetail = transmitResp.getResultDetail();
                Logger2.log(logTag + "transmit - resultDetail = " + resultDetail);
                try {
                    JSON_eIDRespData jsonData = JSONParser.parseeIDRespData(resultDetail);
                    // Only the data field of the parsed reply is kept; the holder receives it
                    // before the log line reads it back.
                    data.data = jsonData.getData();
                    Logger2.log(logTag + "transmit - data = " + data.data);
                    lastError = "";
                    return TeIDServiceResult.TEID_SUCCESS.getIndex();
                } catch (JSONException jex) {
                    lastError = "transmit失败：" + jex.toString();
                    Logger2.log(logTag + lastError);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
            }
        } catch (RemoteException rex) {
            lastError = "transmit失败：" + rex.toString();
            Logger2.log(logTag + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * The request code parsed from the engine reply is handed back through qrCode.data. qrCode is
     * not touched on any failure, and a non-zero engine code is returned as is.
     */
    @Override
    public long fetchQrCode(DataHolder qrCode) {
        // Unlike fetchEidInfo and transmitSignData, this method does not log the raw resultDetail;
        // only the extracted request code is logged.
        try {
            Logger2.log(logTag + "geteIDAppReqCode BEGIN");
            RespParams eIDAppReqCodeResp = engine.geteIDAppReqCode();
            Logger2.log(logTag + "geteIDAppReqCode END");
            long resultCode = eIDAppReqCodeResp.getResultCode();
            if (resultCode != 0L) {
                lastError = "geteIDAppReqCode失败：" + eIDAppReqCodeResp.getResultDetail() + "（" + resultCode + "）";
                Logger2.log(logTag + lastError);
                return resultCode;
            } else {
                String resultDetail = eIDAppReqCodeResp.getResultDetail();
                try {
                    JSON_eIDAppReqCode jsonAppReqCode = JSONParser.parseeIDAppReqCode(resultDetail);
                    // The request code is passed to the holder exactly as parsed, with no check
                    // for emptiness or format.
                    String eIDDigId = jsonAppReqCode.getEid_app_req_code();
                    qrCode.data = eIDDigId;
                    Logger2.log(logTag + "geteIDAppReqCode - eIDDigId = \"" + eIDDigId + "\"");
                    lastError = "";
                    return TeIDServiceResult.TEID_SUCCESS.getIndex();
                } catch (JSONException jex) {
                    lastError = "geteIDAppReqCode失败：" + jex.toString();
                    Logger2.log(logTag + lastError);
                    return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
                }
            }
        } catch (RemoteException rex) {
            lastError = "geteIDAppReqCode失败：" + rex.toString();
            Logger2.log(logTag + lastError);
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    @Override
    public String getMessage() {
        return lastError;
    }
}
