/*
 * Runs one process-wide eID session on Android. The single instance wraps the application context,
 * starts an SplUpdater and sends every operation through an EidServiceManager router. Each public
 * operation checks its inputs, converts the caller's service id with SdkUtils.makeServiceId,
 * configures the router, links a channel, checks the provider and its abilities tag, calls the
 * provider and unlinks before returning a TeIDResultCode index. Failures leave readable text in
 * lastError for eID_GetLastError, and successes empty it. eID_Auth needs an earlier successful
 * eID_BuildReqPacket, because that call records the chatType and guiEnvType that eID_Auth reads.
 */
package cn.telvotec.mobile.opensdk.authapi;

import android.content.Context;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.command.EidCommand;
import cn.telvotec.mobile.opensdk.command.SignCommand;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.engine.lookup.SplUpdater;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.service.EIDResult;
import cn.telvotec.mobile.opensdk.service.EidProvider;
import cn.telvotec.mobile.opensdk.service2.EidServiceManager;
import cn.telvotec.mobile.opensdk.service2.SdkUtils;
import cn.telvotec.service.defines.TeIDServiceResult;

import java.util.ArrayList;

public class TeIDAuthEngine {
    private static final String TAG = TeIDAuthEngine.class.getName();

    private Context context = null;

    /**
     * Selected channel. 255 means none, 4 means the router reported "ese" and 3 means "simeid".
     * Only eID_BuildReqPacket assigns it. eID_Auth and eID_GetUsedType read it, so it carries the
     * channel choice from one call to the next.
     */
    private int chatType = 255;

    /**
     * Shared by every operation that takes ReqParams. Each such call first stores the raw id here,
     * even when that id fails validation, and then replaces it with the SdkUtils.makeServiceId
     * result. The most recent call therefore decides the value.
     */
    private String serviceId = "";
    /**
     * Copied from params in eID_BuildReqPacket before the service id is validated. It decides
     * whether that call tries provider.createEid when the abilities tag reports the eID as not
     * available.
     */
    private boolean createNow = false;
    /**
     * Relation id taken from the command parsed in eID_Auth. It is written into the response
     * packet built from the transmit result.
     */
    private String strRelationId = "";

    private String lastError = "";
    /**
     * GUI environment from the last successful eID_BuildReqPacket. Zero means unset, and eID_Auth
     * refuses to run while it is zero.
     */
    private int guiEnvType = 0;

    private EidServiceManager router = null;
    private SplUpdater splHandler = null;

    /**
     * Resets the fields to the same values their initializers give, then logs the SDK version.
     * Only the Context constructor reaches it, through this().
     */
    private TeIDAuthEngine() {
        this.chatType = 255;
        this.serviceId = "";
        this.createNow = false;
        this.strRelationId = "";
        this.lastError = "";

        Logger2.log("eID SDK VERSION：" + TeIDAuthEngine.eID_GetVersion());
    }

    private static final String LOG_TAG = "eID-Auth-Engine";
    /**
     * Volatile so that the double-checked locking in eID_GetInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile TeIDAuthEngine oneInstance;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to a shorter-lived context. The SPL update starts exactly once, when the singleton
     * is built.
     */
    private TeIDAuthEngine(Context context) {
        this();

        this.context = context.getApplicationContext();

        splHandler = new SplUpdater(this.context);
        splHandler.startSplUpdate();

        router = EidServiceManager.getInstance(this.context);
    }

    /**
     * Double-checked locking. Only the Context from the first call builds the instance, and later
     * calls get the same object whatever context they pass. A null context on that first call
     * fails inside the constructor at getApplicationContext.
     */
    public static TeIDAuthEngine eID_GetInstance(Context context) {

        if (oneInstance == null) {
            synchronized (TeIDAuthEngine.class) {

                if (oneInstance == null) {
                    oneInstance = new TeIDAuthEngine(context);
                }

            }
        }

        return oneInstance;
    }

    /**
     * Fixed version text, also written to the log by the constructor.
     */
    public static String eID_GetVersion() {
        return "v3.1.15.5-alpha-2021-0223carrierLabel-1";
    }

    /**
     * Static, so it switches Logger2 output for the whole process under LOG_TAG, whether or not an
     * instance exists yet.
     */
    public static void eID_EnableLog(boolean enable) {

        Logger2.enable(enable, LOG_TAG);

    }

    private void setLastError(String error) {
        this.lastError = error;
    }

    /**
     * Shorthand for the three-argument form with an empty message and source. lastError then
     * becomes just the meaning of the code.
     */
    private String buildLastError(long resultCode) {
        return buildLastError(resultCode, "");
    }

    private String buildLastError(long resultCode, String message) {
        return buildLastError(resultCode, message, "");
    }

    /**
     * Looks up the text meaning of resultCode and adds any detail. Example: meaning M, message x
     * and source ESE give "M(ESE->x)". The same message with an empty source gives "M(x)". An
     * empty message gives "M", even when a source is given. The result is stored in lastError and
     * also returned.
     */
    private String buildLastError(long resultCode, String message, String source) {
        final String r = TeIDResultCode.getEnum(resultCode).getMeaning();

        if(TextUtils.isEmpty(message))
            this.lastError = r;
        else {
            if(TextUtils.isEmpty(source))
                this.lastError = r + "(" + message + ")";
            else
                this.lastError = r + "(" + source + "->" + message + ")";
        }

        return this.lastError;
    }


    /**
     * While no channel is selected this returns TYPE_NONE and sets lastError. Otherwise lastError
     * is emptied, and only 4 and 3 map to a concrete type.
     */
    public TeIDType eID_GetUsedType() {
        if(255 == this.chatType) {
            // RC_05 with no detail, so lastError holds only that code's meaning.
            buildLastError(TeIDResultCode.RC_05.getIndex());

            return TeIDType.TYPE_NONE;
        } else {
            TeIDType r = TeIDType.TYPE_NONE;
            
            switch(this.chatType) {
                case 4:
                    r = TeIDType.TYPE_ESE;

                    break;
                case 3:
                    r = TeIDType.TYPE_SIMEID;

                    break;
            }

            this.setLastError("");

            return r;
        }
    }

    /**
     * Reports the abilities tag of the ESE channel without changing chatType or guiEnvType.
     */
    public long eID_GetAbilitiesTag(ReqParams params, TeIDAbilitiesTagResult result) {
        this.serviceId = params.getServiceId();
        Logger2.log("eID_GetAbilitiesTag - serviceId = " + this.serviceId);

        // The raw id is checked before conversion. The null check on result comes only after
        // serviceId has already been overwritten.
        if(!ByteConverter.isValidString(this.serviceId)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);

        if(null == result) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数result为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        // Uses the same flags as eID_Create except the second one, which eID_Create sets to true.
        router.configureService(this.serviceId, true, false, false);
        router.linkEidService("ese", "auth");   // 查询仅支持ESE方式
        // If linking did not give a carrier-service provider, the link is released and the
        // router's message becomes the detail under RC_0C.
        if(false == SdkUtils.isCarrierService(router.getEidAdapter())) {
            router.unlinkEidService();

            buildLastError(TeIDResultCode.RC_0C.getIndex(), router.getMessage());
            return TeIDResultCode.RC_0C.getIndex();
        }

        long resCode = router.getLastResult();
        Logger2.log("eID_GetAbilitiesTag - resCode = 0x" + Long.toHexString(resCode));

        // Maps the router's link result. "Needs update" gives RC_0D, "agreement not confirmed" or
        // "not logged in" gives RC_0E, and anything else gives RC_0C with the router message. Each
        // branch unlinks before it returns.
        if(resCode != TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            router.unlinkEidService();

            if(resCode == TeIDServiceResult.TEID_ESE_APP_NEED_UPDATE.getIndex()) {
                buildLastError(TeIDResultCode.RC_0D.getIndex());
                return TeIDResultCode.RC_0D.getIndex();
            } else if(resCode == TeIDServiceResult.TEID_ESE_APP_NOT_CONFIRM_AGREEMENT.getIndex() || resCode == TeIDServiceResult.TEID_ESE_APP_NOT_LOGIN.getIndex()) {
                buildLastError(TeIDResultCode.RC_0E.getIndex());
                return TeIDResultCode.RC_0E.getIndex();
            } else {
                buildLastError(TeIDResultCode.RC_0C.getIndex(), router.getMessage());
                return TeIDResultCode.RC_0C.getIndex();
            }
        }

        // Read while still linked. The tag is copied into result as returned, and only then is the
        // service unlinked.
        TeIDAbilitiesTag tag = router.getEidAbilitiesTag();
        Logger2.log("eID_GetAbilitiesTag - abilitiesTag = " + tag);

        result.tag = tag;
        router.unlinkEidService();

        setLastError("");

        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Uses the same link sequence as eID_GetAbilitiesTag, but reports link and provider failures
     * as RC_08. It only tries to create an eID when the tag says none is available yet.
     */
    public long eID_Create(ReqParams params) {
        this.serviceId = params.getServiceId();
        Logger2.log("eID_Create - serviceId = " + this.serviceId);


        if(!ByteConverter.isValidString(this.serviceId)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);


        router.configureService(this.serviceId, true, true, false);
        router.linkEidService("ese", "auth");

        EidProvider provider = router.getEidAdapter();
        if(false == SdkUtils.isCarrierService(provider)) {
            router.unlinkEidService();

            buildLastError(TeIDResultCode.RC_08.getIndex(), router.getMessage());
            return TeIDResultCode.RC_08.getIndex();
        }

        long resCode = router.getLastResult();
        Logger2.log("eID_Create - resCode = 0x" + Long.toHexString(resCode));

        if(resCode != TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            router.unlinkEidService();

            if(resCode == TeIDServiceResult.TEID_ESE_APP_NEED_UPDATE.getIndex()) {
                buildLastError(TeIDResultCode.RC_0D.getIndex());
                return TeIDResultCode.RC_0D.getIndex();
            } else if(resCode == TeIDServiceResult.TEID_ESE_APP_NOT_CONFIRM_AGREEMENT.getIndex() || resCode == TeIDServiceResult.TEID_ESE_APP_NOT_LOGIN.getIndex()) {
                buildLastError(TeIDResultCode.RC_0E.getIndex());
                return TeIDResultCode.RC_0E.getIndex();
            } else {
                buildLastError(TeIDResultCode.RC_08.getIndex(), router.getMessage());
                return TeIDResultCode.RC_08.getIndex();
            }
        }

        TeIDAbilitiesTag abilitiesTag = router.getEidAbilitiesTag();
        Logger2.log("eID_Create - abilitiesTag = " + abilitiesTag);
        // With no tag there is nothing to decide from, so the call unlinks and reports RC_08.
        if(null == abilitiesTag) {
            router.unlinkEidService();

            buildLastError(TeIDResultCode.RC_08.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_08.getIndex();
        }

        // Creation runs only for a not-available tag. Any other tag, including one that is already
        // usable, falls through to the final RC_08, with the tag's own meaning as the detail.
        if (SdkUtils.isNotAvailableTag(abilitiesTag.getIndex())) {
            long exitCode;
            // Provider calls in this class run under the engine's monitor, so creation, transmit
            // and QR-code requests from different threads never overlap on this instance.
            synchronized(this) {
                exitCode = provider.createEid();
            }

            if (TeIDServiceResult.TEID_SUCCESS.getIndex() == exitCode) {
                router.unlinkEidService();

                this.setLastError("");

                return TeIDResultCode.RC_00.getIndex();
            } else {
                // A user cancel becomes RC_04. Any other non-success exit code reaches the RC_08
                // path below. Both take the detail from provider.getMessage.
                if(TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == exitCode) {
                    router.unlinkEidService();

                    final String message = provider.getMessage();

                    Logger2.log(message);
                    buildLastError(TeIDResultCode.RC_04.getIndex(), message);
                    return TeIDResultCode.RC_04.getIndex();
                }
            }

            router.unlinkEidService();

            final String message = provider.getMessage();
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_08.getIndex(), message);
            return TeIDResultCode.RC_08.getIndex();
        }

        router.unlinkEidService();

        final String message = abilitiesTag.getMeaning();
        Logger2.log(message);
        buildLastError(TeIDResultCode.RC_08.getIndex(), message);
        return TeIDResultCode.RC_08.getIndex();
    }


    /**
     * Picks a channel from the eID type policy, records chatType and guiEnvType for eID_Auth, and
     * fills reqPacket. When the eID is not available and createNow is set, it may create the eID
     * first.
     */
    public long eID_BuildReqPacket(ReqParams params, StringResult reqPacket) {
        if(null == params) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        final TeIDTypeSelectPolicy policy = params.geteIDTypeSelectPolicy();

        Logger2.log("eID_BuildReqPacket - eIDTypeSelectPolicy = " + policy);

        if(null == policy || policy == TeIDTypeSelectPolicy.TYPE_NONE) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的eID类型选择策略无效");
            return TeIDResultCode.RC_01.getIndex();
        }


        final GuiEnvTypeSelectPolicy guiEnvTypeSelectPolicy = params.getGuiEnvTypeSelectPolicy();

        Logger2.log("eID_BuildReqPacket - guiEnvTypeSelectPolicy = " + guiEnvTypeSelectPolicy);

        if(null == guiEnvTypeSelectPolicy) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的GUI环境类型选择策略无效");
            return TeIDResultCode.RC_01.getIndex();
        }


        if(null == reqPacket) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数reqPacket为空");
            return TeIDResultCode.RC_01.getIndex();
        }


        // Stored before the service id is validated, so a call rejected for a bad id still changes
        // createNow.
        this.createNow = params.isCreateNow();

        Logger2.log("eID_BuildReqPacket - createNow = " + this.createNow);

        this.serviceId = params.getServiceId();

        Logger2.log("eID_BuildReqPacket - serviceId = " + this.serviceId);

        if(!ByteConverter.isValidString(this.serviceId)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);


        // Cleared on every call that gets past input validation. If this call then fails, a
        // guiEnvType left from an earlier session cannot let eID_Auth proceed.
        this.guiEnvType = 0;
        router.configureService(this.serviceId, false, this.createNow, false);

        String channelTarget = "all";
        // Only TYPE_ESE and TYPE_SIMEID narrow the channel. TYPE_AUTO and any other constant keep
        // "all", and the router then chooses.
        switch(policy) {
            case TYPE_ESE:
                channelTarget = "ese";

                break;
            case TYPE_SIMEID:
                channelTarget = "simeid";

                break;
        }

        Logger2.log("eID_BuildReqPacket - channelTag = " + channelTarget);

        router.linkEidService(channelTarget, "auth");


        EidProvider provider = router.getEidAdapter();
        if(false == SdkUtils.isCarrierService(provider)) {
            router.unlinkEidService();

            buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }

        // The output and chatType are cleared before the channel is known. A later failure
        // therefore leaves no packet and no selected channel. Example: getChannel returns
        // "simeid", so chatType becomes 3.
        reqPacket.data = "";
        this.chatType = 255;

        String channel = router.getChannel();
        Logger2.log("eID_BuildReqPacket - channel = " + channel);
        if(channel.equals("ese")) {
            this.chatType = 4;
        }else if(channel.equals("simeid")) {
            this.chatType = 3;
        } else {

            router.unlinkEidService();

            Logger2.log("无可用的eID");
            buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }

        // Kept for the user-cancel check below. Success or other failure codes do not stop the
        // call here.
        long resCode = router.getLastResult();
        Logger2.log("eID_BuildReqPacket - resCode = " + resCode);

        TeIDAbilitiesTag abilitiesTag = router.getEidAbilitiesTag();
        Logger2.log("eID_BuildReqPacket - abilitiesTag = " + abilitiesTag);
        if(null == abilitiesTag) {
            router.unlinkEidService();

            Logger2.log("无可用的eID");
            buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }

        // The && operator short-circuits, so buildEidInfoResult runs only for a tag that is
        // available for authentication. guiEnvType is read from the router before unlinking.
        if (SdkUtils.isEidAvailableTag(abilitiesTag.getIndex())
                && router.buildEidInfoResult(channel, this.chatType, guiEnvTypeSelectPolicy, reqPacket) == TeIDResultCode.RC_00.getIndex()) {
            this.guiEnvType = router.getGuiEnvType();

            router.unlinkEidService();

            this.setLastError("");

            return TeIDResultCode.RC_00.getIndex();
        }


        // Reached when the tag is not usable or the build failed. A cancel reported while linking
        // takes priority over creation.
        if(TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == resCode) {
            router.unlinkEidService();

            final String message = router.getMessage();
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_04.getIndex(), message);
            return TeIDResultCode.RC_04.getIndex();
        }

        // Creation happens only when the caller asked for it and the tag says not available. After
        // success the packet is built again, on the same channel and chatType.
        if(this.createNow && SdkUtils.isNotAvailableTag(abilitiesTag.getIndex())) {
            long exitCode;
            synchronized(this) {
                exitCode = provider.createEid();
            }

            // after a successful creation the build result replaces the exit code
            if (TeIDServiceResult.TEID_SUCCESS.getIndex() == exitCode
                    && (exitCode = router.buildEidInfoResult(channel, this.chatType, guiEnvTypeSelectPolicy, reqPacket)) == TeIDResultCode.RC_00.getIndex()) {
                router.unlinkEidService();
                this.guiEnvType = router.getGuiEnvType();

                this.setLastError("");

                return TeIDResultCode.RC_00.getIndex();
            }

            // Here exitCode is either the createEid code or the rebuilt result. Either one equal
            // to the cancel code gives RC_04. Everything else gives RC_08 with the provider
            // message.
            if(TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == exitCode) {
                router.unlinkEidService();

                final String message = provider.getMessage();
                Logger2.log(message);
                buildLastError(TeIDResultCode.RC_04.getIndex(), message);
                return TeIDResultCode.RC_04.getIndex();
            }

            router.unlinkEidService();

            final String message = provider.getMessage();
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_08.getIndex(), message);
            return TeIDResultCode.RC_08.getIndex();
        }

        // Reached when the tag was neither usable nor creatable, or createNow was false.
        router.unlinkEidService();

        // chatType is 3 or 4 at this point, so the outcome depends on reqPacket.data. If an
        // earlier buildEidInfoResult left data despite a non-RC_00 result, this returns RC_00.
        // Otherwise it returns RC_02.
        if(255 == this.chatType || TextUtils.isEmpty(reqPacket.data)) {
            Logger2.log("无可用的eID");
            buildLastError(TeIDResultCode.RC_02.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_02.getIndex();
        }

        this.setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Sends a server command to the channel chosen by eID_BuildReqPacket and wraps the provider's
     * answer into respPacket. Both chatType and guiEnvType must be set, or it returns RC_05 with
     * no detail.
     */
    public long eID_Auth(String eIDCmd, StringResult respPacket) {
        Logger2.log("eID_Auth - eIDCmd = \"" + eIDCmd + "\"");

        if(255 == this.chatType) {
            buildLastError(TeIDResultCode.RC_05.getIndex());
            return TeIDResultCode.RC_05.getIndex();
        }

        if(this.guiEnvType == 0) {
            buildLastError(TeIDResultCode.RC_05.getIndex());
            return TeIDResultCode.RC_05.getIndex();
        }

        if(!ByteConverter.isValidString(eIDCmd)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDCmd无效");
            return TeIDResultCode.RC_01.getIndex();
        }


        if(null == respPacket) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数respPacket为空");
            return TeIDResultCode.RC_01.getIndex();
        }


        // Emptied before parsing, so every failure below leaves an empty response.
        respPacket.data = "";

        EidCommand eIDCommand = new EidCommand();
        // The command is parsed for the current chatType. When parsing fails, the command's path
        // becomes the detail under RC_06.
        if(!eIDCommand.parseEidCmd(this.chatType, eIDCmd)) {
            buildLastError(TeIDResultCode.RC_06.getIndex(), eIDCommand.getPath());
            return TeIDResultCode.RC_06.getIndex();
        }


        this.strRelationId = eIDCommand.getRelationId();

        String apdu = eIDCommand.getEidCmd();
        Logger2.log("eID_Auth - apdu = \"" + apdu + "\"");

        // Rebuilds the channel target from chatType. The policy name is used as the source label
        // in lastError. Unlike the other operations, this call makes no configureService call
        // before linking.
        TeIDTypeSelectPolicy policy = TeIDTypeSelectPolicy.TYPE_AUTO;
        String channelTarget = "all";
        if(4 == this.chatType) {
            policy = TeIDTypeSelectPolicy.TYPE_ESE;
            channelTarget = "ese";

        } else if(3 == this.chatType) {
            policy = TeIDTypeSelectPolicy.TYPE_SIMEID;
            channelTarget = "simeid";
        }

        Logger2.log("eID_Auth - channelTarget = \"" + channelTarget + "\"");


        router.linkEidService(channelTarget, "auth");


        EidProvider provider = router.getEidAdapter();
        if(false == SdkUtils.isCarrierService(provider)) {
            router.unlinkEidService();

            buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID", policy.toString());
            return TeIDResultCode.RC_07.getIndex();
        }

        TeIDAbilitiesTag abilitiesTag = router.getEidAbilitiesTag();
        if(null == abilitiesTag) {
            router.unlinkEidService();

            buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_07.getIndex();
        }

        // Authentication needs a tag that isEidAvailableTag accepts. Otherwise the detail reads
        // "meaning(tag)", as built just below.
        if (!SdkUtils.isEidAvailableTag(abilitiesTag.getIndex())) {

            router.unlinkEidService();

            final String message = String.format("%s(%s)", abilitiesTag.getMeaning(), abilitiesTag);
            Logger2.log("eID_Auth失败：" + message);
            buildLastError(TeIDResultCode.RC_07.getIndex(), message, policy.toString());
            return TeIDResultCode.RC_07.getIndex();
        }

        EIDResult result = new EIDResult();

        long exitCode;
        synchronized(this) {
            exitCode = provider.transmit(apdu, this.guiEnvType, result);
        }


        // Unlinked before the exit code is examined. provider.getMessage is read afterwards.
        router.unlinkEidService();


        // A transmit exit code equal to the RC_00 index counts as success. A cancel gives RC_04,
        // and any other code gives RC_03. Each carries the provider message and the policy label.
        long resCode = TeIDResultCode.RC_00.getIndex();
        if(resCode != exitCode) {
            if(TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == exitCode) {
                final String message = provider.getMessage();

                Logger2.log(message);
                buildLastError(TeIDResultCode.RC_04.getIndex(), message, policy.toString());
                return TeIDResultCode.RC_04.getIndex();
            } else {
                final String message = provider.getMessage();

                buildLastError(TeIDResultCode.RC_03.getIndex(), message, policy.toString());
                return TeIDResultCode.RC_03.getIndex();
            }

        } else {
            final String resultData = result.data;
            Logger2.log("eID_Transmit - resultData = \"" + resultData + "\"");


            // The response is built in this order: version, a byte of 4, the relation id from the
            // parsed command, and then the transmit result as a TLV.
            respPacket.data = new SignCommand().appendVersion().appendByte(4).appendText(this.strRelationId)
                    .appendTlv(resultData).build();

            Logger2.log("eID_Auth - result.data = \"" + respPacket.data + "\"");

            this.setLastError("");

            return resCode;
        }
    }


    /**
     * Text left by the most recent operation. It is empty after a success or before any call.
     */
    public String eID_GetLastError() {
        return this.lastError;
    }

    /**
     * Fills eIDStatusList with the status of every channel for the service. An empty list after
     * linking counts as RC_0A.
     */
    public long eID_GeteIDStatusList(ReqParams params, TeIDStatusList eIDStatusList) {

        if (null == params) {
            final String message = "eID_GeteIDStateList失败：参数params为空";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        this.serviceId = params.getServiceId();
        if (!ByteConverter.isValidString(this.serviceId)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }


        if (null == eIDStatusList) {
            final String message = "eID_GeteIDStateList失败：参数eIDStatusList为空";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatusList为空");
            return TeIDResultCode.RC_01.getIndex();

        } else {
            // An existing list is cleared rather than replaced, so the caller's list object holds
            // only this call's entries.
            if (eIDStatusList.statusList != null)
                eIDStatusList.statusList.clear();

            else
                eIDStatusList.statusList = new ArrayList<>();
        }


        // Carrier packages are cleared before configuring and linking, so the status list is
        // gathered afresh.
        router.clearCarrierPackages();

        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);

        router.configureService(this.serviceId, false, false, false);
        router.linkEidServiceStatusList("all", eIDStatusList);


        if(eIDStatusList.statusList.isEmpty()) {
            router.unlinkEidService();

            buildLastError(TeIDResultCode.RC_0A.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_0A.getIndex();
        }

        this.setLastError("");

        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * Gets an app request code for one eID taken from a status entry. It finds the provider by a
     * key built from issuer and idcarrier, not by linking a channel.
     */
    public long eID_GeteIDAppReqCode(TeIDStatus eIDStatus, StringResult eIDAppReqCode) {

        if (null == eIDStatus) {
            final String message = "eID_GeteIDAppReqCode失败：参数eIDStatus为空";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        if (null == eIDAppReqCode) {
            final String message = "eID_GeteIDAppReqCode失败：参数eIDAppReqCode为空";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDAppReqCode为空");
            return TeIDResultCode.RC_01.getIndex();
        }


        final TeIDType eIDType = eIDStatus.geteIDType();
        // Only ESE and SIMEID entries are accepted. Any other type, including TYPE_NONE, is
        // rejected as RC_01.
        if ((eIDType != TeIDType.TYPE_ESE) && (eIDType != TeIDType.TYPE_SIMEID)) {
            final String message = "eID_GeteIDAppReqCode失败：参数eIDStatus的eIDType无效或不支持";
            Logger2.log(message);

            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDType无效或不支持");
            return TeIDResultCode.RC_01.getIndex();
        }


        final TeIDAbilitiesTag eIDAbilitiesTag = eIDStatus.geteIDAbilitiesTag();
        if (null == eIDAbilitiesTag) {
            final String message = "eID_GeteIDAppReqCode失败：参数eIDStatus的eIDAbilitiesTag无效";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDAbilitiesTag无效");
            return TeIDResultCode.RC_01.getIndex();

        } else {
            // The tag carried by eIDStatus must already pass isAvailableTag. The provider's
            // current tag is checked again further down.
            if (!SdkUtils.isAvailableTag(eIDAbilitiesTag.getIndex())) {
                final String message = "eID_GeteIDAppReqCode失败：参数eIDStatus的eIDAbilitiesTag不支持获取eID应用请求码";
                Logger2.log(message);
                buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDAbilitiesTag不支持获取eID应用请求码");
                return TeIDResultCode.RC_01.getIndex();
            }
        }


        final TeIDInfo eIDInfo = eIDStatus.geteIDInfo();

        if ((null == eIDInfo) || (TextUtils.isEmpty(eIDInfo.getIdcarrier()))) {
            final String message = "eID_GeteIDAppReqCode失败：参数eIDStatus的eIDInfo无效或eIDInfo中的idcarrier为空";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDStatus的eIDInfo无效或eIDInfo中的idcarrier为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        final String issuer = eIDStatus.getIssuer();
        final String idcarrier = eIDInfo.getIdcarrier();
        // The key combines the status entry's issuer and idcarrier. findOneService uses it to pick
        // the provider read just below.
        final String keyForService = SdkUtils.makeKey(issuer, idcarrier);

        router.findOneService(keyForService);


        EidProvider provider = router.getEidAdapter();
        // Only a null provider counts as failure here. The other operations use
        // SdkUtils.isCarrierService instead.
        if (null == provider) {

            router.unlinkEidService();

            final String message = "eID_GeteIDAppReqCode失败：无可用的eID";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_09.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_09.getIndex();

        } else {
            EIDResult eIDStartResult = new EIDResult();

            long eIDExitCode;

            // The query, the second tag check and getQRCode run under one lock, so no other locked
            // provider call can run between them. An early return leaves the block and releases
            // the lock.
            synchronized(this) {

                TeIDAbilitiesTagResult eIDAbilitiesTagResult = new TeIDAbilitiesTagResult();

                long eIDStartCode = provider.queryAbilities(false, eIDAbilitiesTagResult);

                if (TeIDServiceResult.TEID_SUCCESS.getIndex() != eIDStartCode) {
                    final String message = provider.getMessage();

                    Logger2.log("eID_GeteIDAppReqCode失败：" + message);

                    router.unlinkEidService();
                    buildLastError(TeIDResultCode.RC_09.getIndex(), message, "ESE");
                    return TeIDResultCode.RC_09.getIndex();
                } else {
                    // Uses the tag freshly queried from the provider, not the one carried by
                    // eIDStatus. Each failure in this overload uses the fixed source label "ESE".
                    if (!SdkUtils.isAvailableTag(eIDAbilitiesTagResult.tag.getIndex())) {
                        final String message = eIDAbilitiesTagResult.tag.getMeaning();

                        Logger2.log("eID_GeteIDAppReqCode失败：" + message);
                        router.unlinkEidService();
                        buildLastError(TeIDResultCode.RC_09.getIndex(), message, "ESE");
                        return TeIDResultCode.RC_09.getIndex();
                    }
                }


                eIDExitCode = provider.getQRCode(eIDStartResult);
            }


            router.unlinkEidService();


            // Zero is success. The QR result data is copied into the caller's holder only then.
            if (0L != eIDExitCode) {
                final String message = provider.getMessage();

                Logger2.log("eID_GeteIDAppReqCode：" + message);
                buildLastError(TeIDResultCode.RC_09.getIndex(), message, "ESE");
                return TeIDResultCode.RC_09.getIndex();
            } else {
                eIDAppReqCode.data = eIDStartResult.data;

                Logger2.log("eID_GeteIDAppReqCode - eIDAppReqCode：" + eIDAppReqCode.data);
            }
        }

        this.setLastError("");

        return TeIDResultCode.RC_00.getIndex();
    }  // eID_GeteIDAppReqCode


    /**
     * Same purpose as the eIDStatus overload, but the provider is chosen by linking a channel
     * under the "app_req_code" purpose. The channel comes from the type policy, and failures carry
     * no source label.
     */
    public long eID_GeteIDAppReqCode(ReqParams params, StringResult eIDAppReqCode) {

        if (null == params) {
            final String message = "eID_GeteIDAppReqCode失败：参数params为空";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        this.serviceId = params.getServiceId();
        if (!ByteConverter.isValidString(this.serviceId)) {
            final String message = "eID_GeteIDAppReqCode失败：参数params的serviceId无效";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        TeIDTypeSelectPolicy eIDTypeSelectPolicy = params.geteIDTypeSelectPolicy();

        Logger2.log("eID_GeteIDAppReqCode - eIDTypeSelectPolicy = " + eIDTypeSelectPolicy);

        if (null == eIDTypeSelectPolicy || (eIDTypeSelectPolicy == TeIDTypeSelectPolicy.TYPE_NONE)) {
            final String message = "eID_GeteIDAppReqCode失败：参数params的eID类型选择策略无效";
            Logger2.log(message);

            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的eID类型选择策略无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        if (null == eIDAppReqCode) {
            final String message = "eID_GeteIDAppReqCode失败：参数eIDAppReqCode为空";
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDAppReqCode为空");
            return TeIDResultCode.RC_01.getIndex();
        }


        String channelTarget = "all";

        // TYPE_AUTO and other policies keep "all", as in eID_BuildReqPacket.
        if (eIDTypeSelectPolicy == TeIDTypeSelectPolicy.TYPE_ESE) {
            channelTarget = "ese";
        } else if (eIDTypeSelectPolicy == TeIDTypeSelectPolicy.TYPE_SIMEID) {
            channelTarget = "simeid";
        }


        this.serviceId = SdkUtils.makeServiceId(this.context, this.serviceId);

        router.configureService(this.serviceId, false, false, false);
        Logger2.log("linkeIDService - channelTag = " + channelTarget);

        router.linkEidService(channelTarget, "app_req_code");


        EidProvider provider = router.getEidAdapter();
        // Every failure in this overload is reported as RC_09. That includes a missing provider, a
        // missing tag, a tag that isAvailableTag rejects and a non-zero getQRCode exit code.
        if (false == SdkUtils.isCarrierService(provider)) {
            router.unlinkEidService();

            final String message = "eID_GeteIDAppReqCode失败：无可用的eID";

            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_09.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_09.getIndex();
        }

        TeIDAbilitiesTag abilitiesTag = router.getEidAbilitiesTag();
        if (null == abilitiesTag) {
            router.unlinkEidService();

            final String message = "eID_GeteIDAppReqCode失败：无可用的eID";

            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_09.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_09.getIndex();
        }

        // Only isAvailableTag is required here, not the isEidAvailableTag check that eID_Auth
        // uses. The lock covers only the getQRCode call.
        if (SdkUtils.isAvailableTag(abilitiesTag.getIndex())) {
            EIDResult eIDStartResult = new EIDResult();

            long eIDExitCode;

            synchronized(this) {
                eIDExitCode = provider.getQRCode(eIDStartResult);
            }


            router.unlinkEidService();


            if (0L != eIDExitCode) {
                final String message = provider.getMessage();

                Logger2.log("eID_GeteIDAppReqCode失败：" + message);
                buildLastError(TeIDResultCode.RC_09.getIndex(), message);
                return TeIDResultCode.RC_09.getIndex();
            } else {
                eIDAppReqCode.data = eIDStartResult.data;

                Logger2.log("eID_GeteIDAppReqCode - eIDAppReqCode：" + eIDAppReqCode.data);
            }
        } else {

            router.unlinkEidService();

            final String message = String.format("%s(%s)", abilitiesTag.getMeaning(), abilitiesTag);
            Logger2.log("eID_GeteIDAppReqCode失败：" + message);
            buildLastError(TeIDResultCode.RC_09.getIndex(), message);
            return TeIDResultCode.RC_09.getIndex();
        }

        this.setLastError("");

        return TeIDResultCode.RC_00.getIndex();
    }  // eID_GeteIDAppReqCode

}
