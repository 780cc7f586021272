/*
 * Adapts the wallet SDK's EidAuthApi to the EidProvider operations. Each of the five operations
 * makes one wallet call and logs before and after it. It then turns the wallet's code into a long
 * result, usually a TeIDServiceResult index, and overwrites the shared message field with a
 * description. Results reach the caller through the holder it passes in:
 * TeIDAbilitiesTagResult.tag, TeIDInfo setters, or EIDResult.data. The appId given at construction
 * goes with signApply and transmit.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.content.Context;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDInfo;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.service.EIDResult;
import cn.telvotec.mobile.opensdk.service.EidProvider;
import cn.telvotec.service.defines.TeIDServiceResult;

import com.telvotec.wallet.api.EidApplyRequest;
import com.telvotec.wallet.api.EidAuthApi;
import com.telvotec.wallet.api.QrCodeResult;
import com.telvotec.wallet.api.SignIdInfo;
import com.telvotec.wallet.api.SignIdResult;
import com.telvotec.wallet.api.SignInfoRequest;
import com.telvotec.wallet.api.SignInfoResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 华为EidProvider继承类
 */
public class HuaweiEidProvider extends EidProvider {
    /**
     * Prefix on most log lines from this class, so wallet traffic can be picked out of the shared
     * log.
     */
    public static final String LOG_PREFIX = "Huawei eID -> ";
    /**
     * Compared case-insensitively with transmit's result code to detect a user cancellation.
     */
    public static final String USER_CANCEL_CODE = "1010";
    /**
     * String success code for signApply, transmit and getQRCode; queryAbilities and createEid get
     * int codes instead.
     */
    public static final String SUCCESS_CODE = "0";
    /**
     * Created only by the public constructor and used by every operation.
     */
    private EidAuthApi wallet;
    /**
     * Every operation overwrites this, so getMessage describes only the latest call; the text ends
     * with the wallet code in parentheses.
     */
    private String message = "";
    /**
     * Sent as req.data in signApply and as req.appId in transmit.
     */
    private String appId = "";

    /**
     * Private, so outside callers must use the constructor that creates the wallet client.
     */
    private HuaweiEidProvider() {
    }

    /**
     * 带参构造函数
     */
    public HuaweiEidProvider(Context context, String appId) {
        this.wallet = new EidAuthApi(context);
        Logger2.log(LOG_PREFIX + "huawei wallet SDK：v1.3");

        this.appId = appId;
    }

    /**
     * Wraps the token as authData in a fixed pass description. fields holds an appendFields array
     * and a commonFields array, each with one entry of key, value and label.
     */
    private String buildPassJson(String protocolToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("formatVersion", "1");
            json.put("passTypeIdentifier", "pass.type.eid.protocol");
            json.put("passStyleIdentifier", "pass.style.eid.protocol.public");
            json.put("organizationName", "eID.cn");
            json.put("organizationPassId", "ORGANIZATION_PASS_ID");
            // The only value that varies per call; all other entries are constants.
            json.put("authData", protocolToken);

            JSONObject fieldsJSONObject = new JSONObject();
            JSONObject appendFieldsJSONObject = new JSONObject();

            appendFieldsJSONObject.put("key", "protocolDetail");
            appendFieldsJSONObject.put("value", "https://XXXX");
            appendFieldsJSONObject.put("label", "协议详情");
            JSONArray appendFieldsJSONArray = new JSONArray();
            appendFieldsJSONArray.put(appendFieldsJSONObject);
            fieldsJSONObject.put("appendFields", appendFieldsJSONArray);

            JSONObject commonFieldsJSONObject = new JSONObject();
            commonFieldsJSONObject.put("key", "protocolStyle");
            commonFieldsJSONObject.put("value", "XXXX");
            commonFieldsJSONObject.put("label", "电子协议");
            JSONArray commonFields = new JSONArray();
            commonFields.put(commonFieldsJSONObject);
            fieldsJSONObject.put("commonFields", commonFields);

            json.put("fields", fieldsJSONObject);
            return json.toString();
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * 查询能力
     */
    @Override
    public long queryAbilities(boolean isBuild, TeIDAbilitiesTagResult teIDAbilitiesTagResult) {
        Logger2.log(LOG_PREFIX + "eIDAvailable BEGIN");
        // The wallet receives the negation of isBuild, so passing true here sends false.
        int ret = this.wallet.eidAvailable(!isBuild);
        Logger2.log(LOG_PREFIX + "eIDAvailable END ret = " + ret);
        // Codes 0, 1 and 2 each return TEID_SUCCESS and differ only in the tag written. For
        // example, ret 1 sets TEID_AVAILABLE_EID_DIGITAL_ID and still leaves a description in
        // message.
        if (ret == 0 /*未开通eID（0）*/) {
            message = "未开通eID（" + ret + "）";
            teIDAbilitiesTagResult.tag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 1 /*仅开通eID数字身份（1）*/) {
            message = "仅开通eID数字身份（" + ret + "）";
            teIDAbilitiesTagResult.tag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 2 /*已开通eID数字身份和eID（2）*/) {
            // Only full availability clears message; codes 0 and 1 count as success but keep a
            // description.
            message = "";
            teIDAbilitiesTagResult.tag = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID.getIndex());
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 1008 /*请更新钱包到最新版本（1008）*/) {
            message = "请更新钱包到最新版本（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NEED_UPDATE.getIndex();
        } else if (ret == 1001 /*华为钱包无访问权限（1001）*/ ||
                ret == 1002 /*华为钱包无访问权限（1002）*/ ||
                ret == 1003 /*华为钱包无访问权限（1003）*/ ||
                ret == 1004 /*华为钱包无访问权限（1004）*/ ||
                ret == 1009 /*华为钱包无访问权限（1009）*/ ||
                ret == 1011 /*华为钱包无访问权限（1011）*/ ||
                ret == 1012 /*华为钱包无访问权限（1012）*/) {
            message = "华为钱包无访问权限（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_ACCESS_FAILD.getIndex();
        } else if (ret == 1010 /*用户主动取消（1010）*/) {
            message = "用户主动取消（" + ret + "）";
            return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
        } else if (ret == 1014 /*当前设备未安装华为钱包（1014）*/) {
            message = "当前设备未安装华为钱包（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NO_INSTALLED.getIndex();
        } else if (ret == 1015 /*当前设备非华为或荣耀手机（1015）*/) {
            message = "当前设备非华为或荣耀手机（" + ret + "）";
            return TeIDServiceResult.TEID_DEVICE_NOT_SUPPORT.getIndex();
        } else if (ret == 1017 /*未同意钱包隐私协议（1017）*/) {
            message = "未同意钱包隐私协议（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NOT_CONFIRM_AGREEMENT.getIndex();
        } else if (ret == 1018 /*网络异常（1018）*/) {
            message = "网络异常（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NETWORD_ERROR.getIndex();
        } else if (ret == 1019 /*未登录（1019）*/) {
            message = "未登录（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NOT_LOGIN.getIndex();
        } else {
            message = "通用错误（" + ret + "）";
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * 创建eID
     */
    @Override
    public long createEid() {
        Logger2.log(LOG_PREFIX + "createeID BEGIN");
        int ret = this.wallet.createEid();
        Logger2.log(LOG_PREFIX + "createeID END ret = " + ret);
        // The wallet's int code is compared directly with the TEID_SUCCESS index, so this branch
        // matches only when the two numbers are equal.
        if (ret == TeIDServiceResult.TEID_SUCCESS.getIndex() /*开通eID（0）*/) {
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        } else if (ret == 1008 /*华为钱包接口不支持（1008）*/) {
            message = "华为钱包接口不支持（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NOT_COMPATIBLE.getIndex();
        } else if (ret == 1010 /*eID开通阶段用户主动取消（1010）*/) {
            message = "eID开通阶段用户主动取消（" + ret + "）";
            return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
        } else if (ret == 1012 /*华为钱包账户登录失败（1012）*/) {
            message = "华为钱包账户登录失败（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_ACCOUNT_ERROR.getIndex();
        } else if (ret == 1013 /*当前设备不支持开通eID（1013）*/) {
            message = "当前设备不支持开通eID（" + ret + "）";
            return TeIDServiceResult.TEID_DEVICE_NOT_SUPPORT.getIndex();
        } else if (ret == 1014 /*华为钱包未安装（1014）*/) {
            message = "华为钱包未安装（" + ret + "）";
            return TeIDServiceResult.TEID_ESE_APP_NO_INSTALLED.getIndex();
        } else {
            message = "通用错误（" + ret + "）";
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
    }

    /**
     * 签名申请
     */
    @Override
    public long signApply(TeIDInfo teIDInfo) {
        EidApplyRequest req = new EidApplyRequest();
        // The app id is carried in the request's data field.
        req.data = this.appId;

        Logger2.log(LOG_PREFIX + "signApply BEGIN");
        SignIdResult result = wallet.getSignIdApply(req);
        Logger2.log(LOG_PREFIX + "signApply END");
        String resultCode = result.code;
        Logger2.log(LOG_PREFIX + "signApply resultCode = \"" + resultCode + "\"");
        // On failure the wallet's own code is returned, parsed as base 10, not a TeIDServiceResult
        // index, so "1010" comes back as 1010. A non-numeric code makes parseInt throw
        // NumberFormatException.
        if (!resultCode.equals(SUCCESS_CODE)) {
            message = result.desc + "(" + resultCode + ")";
            Logger2.log(LOG_PREFIX + message);
            return Integer.parseInt(result.code, 10);
        } else {
            // The wallet's fields are copied one to one into the caller's TeIDInfo. agreeVersion
            // and guiEnvType are not from the wallet and are fixed to "00" and "01".
            SignIdInfo data = result.signIdInfo;
            teIDInfo.setIdcarrier(data.idcarrier);
            teIDInfo.setIssuerOrg(data.issuerOrg);
            teIDInfo.setCarrierType(data.carrierType);
            teIDInfo.setCosVersion(data.cosVersion);
            teIDInfo.setFwVersion(data.fwVersion);
            teIDInfo.setDeveloper(data.developer);
            teIDInfo.setAppletVersion(data.appletVersion);
            teIDInfo.setAgreeVersion("00");
            teIDInfo.setGuiEnvType("01");
            // Each value is logged in quotes, so an empty string and a null still look different
            // in the log.
            Logger2.log(LOG_PREFIX + "idcarrier = \"" + teIDInfo.getIdcarrier() + "\"");
            Logger2.log(LOG_PREFIX + "issuerOrg = \"" + teIDInfo.getIssuerOrg() + "\"");
            Logger2.log(LOG_PREFIX + "carrierType = \"" + teIDInfo.getCarrierType() + "\"");
            Logger2.log(LOG_PREFIX + "cosVersion = \"" + teIDInfo.getCosVersion() + "\"");
            Logger2.log(LOG_PREFIX + "fwVersion = \"" + teIDInfo.getFwVersion() + "\"");
            Logger2.log(LOG_PREFIX + "developer = \"" + teIDInfo.getDeveloper() + "\"");
            Logger2.log(LOG_PREFIX + "appletVersion = \"" + teIDInfo.getAppletVersion() + "\"");
            Logger2.log(LOG_PREFIX + "agreeVersion = \"" + teIDInfo.getAgreeVersion() + "\"");
            Logger2.log(LOG_PREFIX + "guiEnvType = \"" + teIDInfo.getGuiEnvType() + "\"");
            message = "";
            return TeIDServiceResult.TEID_SUCCESS.getIndex();
        }
    }

    /**
     * 发送数据
     */
    @Override
    public long transmit(String data, int guiEnvType, EIDResult eidResult) {
        Logger2.log(LOG_PREFIX + "transmit - eIDCmd = \"" + data + "\"");
        // guiEnvType is only logged; it is not passed to the wallet.
        Logger2.log(LOG_PREFIX + "transmit - guiEnvType = \"" + guiEnvType + "\"");

        SignInfoRequest req = new SignInfoRequest();
        req.appId = this.appId;
        // The incoming command becomes authData inside the pass JSON from buildPassJson.
        req.jsonParams = buildPassJson(data);
        Logger2.log(LOG_PREFIX + "sign BEGIN");
        SignInfoResult result = wallet.acquireSignInfo(req);
        Logger2.log(LOG_PREFIX + "sign END");
        String resultCode = result.code;
        Logger2.log(LOG_PREFIX + "transmit - resultCode = \"" + resultCode + "\"");
        // Unlike signApply, failures here map to indexes: 1010 to TEID_USER_CANCELLED with message
        // replaced, and every other code to TEID_COMMON_ERROR.
        if (!resultCode.equals(SUCCESS_CODE)) {
            message = result.desc + "(" + resultCode + ")";
            Logger2.log("Huawei eID -> " + message);
            if (resultCode.equalsIgnoreCase(USER_CANCEL_CODE)) {
                message = "用户主动取消操作" + "(" + resultCode + ")";
                Logger2.log("Huawei eID -> " + message);
                return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
            }
            return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
        }
        // Written only on success; on failure the caller's eidResult keeps whatever it held.
        eidResult.data = result.signature;
        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    /**
     * 获取二维码
     */
    @Override
    public long getQRCode(EIDResult eidResult) {
        Logger2.log(LOG_PREFIX + "getQRCode BEGIN");
        // Takes no input, so appId is not sent for this call.
        QrCodeResult result = this.wallet.getEidQrCode();
        Logger2.log(LOG_PREFIX + "getQRCode END");
        String code = result.code;
        // As in signApply, a failing code is returned as its parsed number, and eidResult.data is
        // left unset.
        if (!code.equals(SUCCESS_CODE)) {
            message = "geteIDAppReqCode - " + result.desc + "(" + code + ")";
            Logger2.log(LOG_PREFIX + message);
            return Integer.parseInt(result.code, 10);
        }
        eidResult.data = result.qrCode;
        Logger2.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + eidResult.data + "\"");
        message = "";
        return TeIDServiceResult.TEID_SUCCESS.getIndex();
    }

    /**
     * Returns the text left by the most recent operation, which is empty after full success.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
