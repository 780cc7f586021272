/*
 * Runs eID lookup and signing over several carrier channels: an eSE service reached through
 * ServiceLinker, the SIM card over OMA or UICC through SimEidRouter, plus NFC and SMS packets.
 * eID_GetInfo checks the request, picks a channel according to the policy, fills the request
 * packet and records the chosen channel in chatType. eID_PerformSign and
 * eID_ParseSignRequiringData read that recorded chatType, so a successful eID_GetInfo has to come
 * first. Each eSE use is wrapped in prepare, connect, getService and disconnect, and each SIM use
 * ends with SdkUtils.releaseChannel. Most methods write a readable message to lastError through
 * buildLastError, or clear it on success, and eID_GetLastError returns it.
 */
package cn.telvotec.mobile.opensdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidRouter;
import cn.telvotec.mobile.opensdk.core.simeid.card.SimEidCardChannel;
import cn.telvotec.mobile.opensdk.defines.CardDetails;
import cn.telvotec.mobile.opensdk.protocol.DataHolder;
import cn.telvotec.mobile.opensdk.protocol.EidService;
import cn.telvotec.mobile.opensdk.command.SignCommand;
import cn.telvotec.mobile.opensdk.engine.lookup.SplUpdater;
import cn.telvotec.mobile.opensdk.service2.SdkUtils;
import cn.telvotec.mobile.opensdk.service2.ServiceLinker;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDSignAlg;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDChannelSelectPolicyList;
import cn.telvotec.mobile.opensdk.openapi.req.TeIDSignResult;
import cn.telvotec.mobile.opensdk.openapi.resp.SignRequiringData;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfoList;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;
import cn.telvotec.service.defines.TeIDServiceResult;

import org.eid.sim.defines.TeIDChannelPolicy;

import java.util.ArrayList;
import java.util.List;

public class TeIDSignEngine {
    /**
     * Tag passed to Logger2.setEnabled when eID_EnableLog switches logging on or off.
     */
    private static final String LOG_TAG = "eID-Sign-Engine";
    private static final String TAG = TeIDSignEngine.class.getName();

    /**
     * Volatile so that the double-checked locking in eID_GetInstance never hands out a partly
     * constructed engine.
     */
    private static volatile TeIDSignEngine oneInstance = null;

    /**
     * Application context taken from the first eID_GetInstance caller and used for service ids,
     * NFC checks and SPL updates.
     */
    private Context context = null;

    /**
     * Policy from the most recent eID_GetInfo call. It is overwritten before any later check in
     * that call can fail.
     */
    private TeIDChannelSelectPolicy eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;
    //使用的通道类型
    private int chatType = 0xff;

    /**
     * Phone number kept from an SMS-policy request. getSmsPacket uses it later in the same call.
     */
    private String strMobileNo = "";
    /**
     * Service id from the request, rewritten by SdkUtils.makeServiceId before each connect. The
     * eSE case of eID_PerformSign, eID_GeteIDAppReqCode and the channel probes reuse the last
     * stored value.
     */
    private String serviceId = "";
    /**
     * When true, eID_GetInfo may call createEid if the abilities tag says no eID exists yet. All
     * other connects pass false.
     */
    private boolean createNow = false;
    /**
     * Service handle from the latest router.connect, replaced on every connect. Its getMessage is
     * still read after router.disconnect to build error text.
     */
    private EidService eIDAdapter = null;
    /**
     * Abilities tag from the latest connect. The SdkUtils tag tests and TeIDAbilitiesTag.getEnum
     * interpret it.
     */
    private long eIDAbilitiesTagIndex = 0;

    // relationId
    private String strRelationId = "";

    /**
     * Text returned by eID_GetLastError. An empty string means the last call that touched it
     * succeeded.
     */
    private String lastError = "";

    /**
     * Service linker for the eSE path: prepare, connect, fetch packets, disconnect.
     */
    private ServiceLinker router = null;
    /**
     * SIM card router: opens OMA/UICC channels, transmits APDUs and reads card details. Every
     * opened channel must be released through SdkUtils.releaseChannel.
     */
    private SimEidRouter simeidRouter = null;
    /**
     * Started once in the constructor, so the update runs on the first eID_GetInstance call.
     */
    private SplUpdater splHandler = null;

    public static void eID_EnableLog(boolean bEnable) {
        // Switches both the engine's Logger2 output and the card channel's own logging together.
        Logger2.setEnabled(bEnable, LOG_TAG);
        SimEidCardChannel.setSdkLogState(bEnable);
    }

    public static TeIDSignEngine eID_GetInstance(Context context) {
        // Double-checked locking. Only the first caller's context is used, and later contexts are
        // ignored because the instance already exists.
        if (oneInstance == null) {
            synchronized (TeIDSignEngine.class) {
                if (oneInstance == null) {
                    oneInstance = new TeIDSignEngine(context);
                }
            }
        }

        return oneInstance;
    }

    public static String eID_GetVersion() {
        return "v3.1.15.5-alpha-2021-0223carrierLabel-1";
    }

    private void setLastError(String error) {
        // Sets the message verbatim. Callers pass "" on success to clear the previous error.
        lastError = error;
    }

    private String buildLastError(long result) {
        return buildLastError(result, "");
    }

    private String buildLastError(long result, String detailReason) {
        return buildLastError(result, detailReason, "");
    }

    private String buildLastError(long result, String detailReason, String preferChannel) {
        // Builds the error text from the result code's meaning. Example: meaning M with detail "x"
        // and channel "ESE" gives "M(ESE->x)"; with detail only, "M(x)"; with no detail, just "M".
        // The text is stored in lastError and also returned.
        TeIDResultCode resultCode = TeIDResultCode.getEnum(result);
        String resultCodeTxt = resultCode.getMeaning();

        if (TextUtils.isEmpty(detailReason)) {
            lastError = resultCodeTxt;
        } else if (TextUtils.isEmpty(preferChannel)) {
            lastError = resultCodeTxt + "(" + detailReason + ")";
        } else {
            lastError = resultCodeTxt + "(" + preferChannel + "->" + detailReason + ")";
        }
        return lastError;
    }

    private TeIDSignEngine() {
        // Resets all session state to its "no channel chosen" values. It runs only through this()
        // from the context constructor, and ends by logging the SDK version.
        eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;
        chatType = 0xff;
        strMobileNo = "";
        serviceId = "";
        createNow = false;
        eIDAdapter = null;

        strRelationId = "";
        lastError = "";

        Logger2.log("eID SDK VERSION：" + eID_GetVersion());
    }

    private TeIDSignEngine(Context context) {
        this();

        // Keeps the application context rather than the caller's, so the singleton does not hold
        // the calling component alive.
        this.context = context.getApplicationContext();

        splHandler = new SplUpdater(this.context);
        splHandler.startSplUpdate();

        router = ServiceLinker.getInstance(this.context);
        simeidRouter = SimEidRouter.getInstance(this.context);
    }

    /**
     * Probes which channels in policyList can be used now and fills channelList in place. It
     * returns true when at least one was found. Duplicate channels are skipped. SIM channels are
     * added during the first loop pass, whatever that pass's policy is. Example: policies [NFC,
     * OMA] with both present yield [OMA, NFC].
     */
    private boolean channelAvailable(TeIDChannelSelectPolicyList policyList, TeIDChannelList channelList) {
        boolean bAvailable = false;

        // A null or empty policy list fails with RC_01 before the output list is touched.
        if ((null == policyList) || (null == policyList.getPolicies()) || (policyList.getPolicies().isEmpty())) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数policyList无效");
            return bAvailable;
        }

        if (null == channelList) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数channelList无效");
            return bAvailable;
        }

        // Clears or creates the output list so entries from an earlier call never survive into
        // this result.
        if (null != channelList.channels) {
            channelList.channels.clear();
        } else {
            channelList.channels = new ArrayList<>();
        }

        boolean simeidAvailable = false;
        TeIDChannelList tempChannelList = new TeIDChannelList();

        List<TeIDChannelSelectPolicy> policies = policyList.getPolicies();
        if (
            policies.contains(TeIDChannelSelectPolicy.CH_OMA) ||
                policies.contains(TeIDChannelSelectPolicy.CH_UICC)
        ) {
            // The SIM card is probed once, before the loop, and closed right away. Only the list
            // of channels that opened is kept for the loop below.
            long openChannelResult = simeidRouter.openChannel(null, tempChannelList);
            simeidAvailable = (openChannelResult == TeIDResultCode.RC_00.getIndex());

            simeidRouter.closeChannel();
        }

        for (TeIDChannelSelectPolicy policy : policies) {
            if (TeIDChannelSelectPolicy.CH_ESE == policy) {
                // Connects with createNow false, so probing never creates an eID. eSE counts as
                // available only when the abilities tag reports an eID.
                serviceId = SdkUtils.makeServiceId(context, serviceId);
                router.prepare(serviceId, false);
                router.connect("ese", "auth");
                eIDAdapter = router.getService();

                // The contains check keeps CH_ESE from being added twice when the policy list
                // repeats it. Each repeat still opens and closes a fresh connection.
                if (
                    SdkUtils.isEidAvailableTag(router.getAbilitiesTag()) &&
                        policies.contains(policy) &&
                        !channelList.channels.contains(TeIDChannel.CH_ESE)
                ) {
                    channelList.channels.add(TeIDChannel.CH_ESE);
                }

                router.disconnect();
            }

            if (simeidAvailable) {
                // A SIM channel is added only if it actually opened and the caller also asked for
                // it. Example: UICC opens but the policies name only OMA, so UICC is not listed.
                for (TeIDChannel openedChannel : tempChannelList.channels) {
                    if (
                        TeIDChannel.CH_OMA == openedChannel &&
                            policies.contains(TeIDChannelSelectPolicy.CH_OMA) &&
                            !channelList.channels.contains(TeIDChannel.CH_OMA)
                    ) {
                        channelList.channels.add(TeIDChannel.CH_OMA);
                    }

                    if (
                        TeIDChannel.CH_UICC == openedChannel &&
                            policies.contains(TeIDChannelSelectPolicy.CH_UICC) &&
                            !channelList.channels.contains(TeIDChannel.CH_UICC)
                    ) {
                        channelList.channels.add(TeIDChannel.CH_UICC);
                    }
                }

                // SIM 通道只处理一次
                simeidAvailable = false;
            }

            // NFC is listed only when the device itself reports NFC support. No card is contacted
            // for it.
            if (
                TeIDChannelSelectPolicy.CH_NFC == policy &&
                    SdkUtils.isNfcSupported(context) &&
                    policies.contains(policy) &&
                    !channelList.channels.contains(TeIDChannel.CH_NFC)
            ) {
                channelList.channels.add(TeIDChannel.CH_NFC);
            }
        }

        // Extra disconnect after the loop. It runs whether or not an eSE policy was processed.
        router.disconnect();

        if (channelList.channels.isEmpty()) {
            // No usable channel gives RC_0A, and the output list stays empty.
            buildLastError(TeIDResultCode.RC_0A.getIndex());
            return bAvailable;
        } else {
            bAvailable = true;
        }

        setLastError("");
        return bAvailable;
    }

    /**
     * 获取eID信息
     *
     * @param reqParams     多通道参数
     * @param eIDReqPacket  输出处理的结果数据包
     * @return 返回获取eID信息结果，详见 TeIDResultCode 定义
     */
    public long eID_GetInfo(ReqParams reqParams, StringResult eIDReqPacket) {
        // Checks run before any connection is made, in this order: params, policy (null or
        // CH_NONE), the SMS phone number, then the output packet. Each failure returns RC_01 with
        // a reason. chatType is not reset here, so a failing call leaves in place the channel
        // recorded by an earlier success.
        if (null == reqParams) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        eIDChannelSelectPolicy = reqParams.geteIDChannelSelectPolicy();
        Logger2.log("eID_GetInfo - eIDChannelSelectPolicy = " + eIDChannelSelectPolicy);

        if (
            null == eIDChannelSelectPolicy ||
                TeIDChannelSelectPolicy.CH_NONE == eIDChannelSelectPolicy
        ) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的eID通道选择策略无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        createNow = reqParams.isCreateNow();
        Logger2.log("checkReqParams - createNow = " + createNow);

        // serviceId is taken as given here. It is validated only for the eSE and AUTO policies
        // below.
        serviceId = reqParams.getServiceId();
        Logger2.log("checkReqParams - serviceId = " + serviceId);

        if (TeIDChannelSelectPolicy.CH_SMS == eIDChannelSelectPolicy) {
            strMobileNo = reqParams.getMobileNo();
            Logger2.log("checkReqParams - mobileNo = " + strMobileNo);

            // The phone number is read and checked only for the SMS policy. Other policies keep
            // whatever strMobileNo held before.
            if (!SignCommand.isPhoneNumber(strMobileNo)) {
                buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的手机号无效");
                return TeIDResultCode.RC_01.getIndex();
            }
        }

        if (null == eIDReqPacket) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDReqPacket为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        // eSE and AUTO both need a valid serviceId. They connect with the caller's createNow and
        // record the service handle and abilities tag, which the branches below test.
        if (
            TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy ||
                TeIDChannelSelectPolicy.CH_AUTO == eIDChannelSelectPolicy
        ) {
            if (!ByteConverter.isValid(serviceId)) {
                buildLastError(TeIDResultCode.RC_01.getIndex(), "参数params的serviceId无效");
                return TeIDResultCode.RC_01.getIndex();
            }

            serviceId = SdkUtils.makeServiceId(context, serviceId);

            router.prepare(serviceId, createNow);
            router.connect("ese", "auth");
            eIDAdapter = router.getService();
            eIDAbilitiesTagIndex = router.getAbilitiesTag();
        }

        if (
            (TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy) &&
                (!SdkUtils.isCarrierService(eIDAdapter))
        ) {
            router.disconnect();
            buildLastError(TeIDResultCode.RC_07.getIndex(), "无可用的eID", eIDChannelSelectPolicy.toString());
            return TeIDResultCode.RC_07.getIndex();
        }

        // AUTO tries channels in this order. First an eSE fetch when the tag shows an eID
        // (chatType 4). Then, if createNow is set and the tag shows none, create and fetch. Then
        // the SIM through an AUTO channel, preferring OMA (chatType 3) over UICC (chatType 5). If
        // all of these fail, the result is RC_02.
        if (TeIDChannelSelectPolicy.CH_AUTO == eIDChannelSelectPolicy) {
            if (ByteConverter.isValid(serviceId)) {
                if (SdkUtils.isCarrierService(eIDAdapter)) {
                    if (
                        SdkUtils.isEidAvailableTag(eIDAbilitiesTagIndex) &&
                            router.fetchEidPacket(eIDReqPacket) == TeIDResultCode.RC_00.getIndex()
                    ) {
                        router.disconnect();
                        chatType = 4;
                        setLastError("");
                        return TeIDResultCode.RC_00.getIndex();
                    }

                    if (createNow && SdkUtils.isNotAvailableTag(eIDAbilitiesTagIndex)) {
                        long createEidResult = 0;

                        // createEid runs under this instance's lock, like transmitSignData,
                        // fetchQrCode and fetchEidInfo, so two threads never drive the adapter at
                        // once.
                        synchronized (this) {
                            createEidResult = eIDAdapter.createEid();
                        }

                        if (
                            TeIDServiceResult.TEID_SUCCESS.getIndex() == createEidResult &&
                                router.fetchEidPacket(eIDReqPacket) == TeIDResultCode.RC_00.getIndex()
                        ) {
                            router.disconnect();
                            chatType = 4;
                            setLastError("");
                            return TeIDResultCode.RC_00.getIndex();
                        }
                    }
                }

                // switch Channel
                router.disconnect();
            }

            TeIDChannelList openChannelList = new TeIDChannelList();
            // The SIM router chooses which channel to open. Only the channel list it reports
            // decides between OMA and UICC below.
            long openChannelResult = simeidRouter.openChannel(TeIDChannelPolicy.CH_AUTO, openChannelList);

            if (SIMeIDResultCode.RC_00.getIndex() == openChannelResult) {
                // This is an else-if, so when OMA opened but its fetch fails, UICC is not tried
                // even if it also opened.
                if (openChannelList.channels.contains(TeIDChannel.CH_OMA)) {
                    long fetchEidPacketResultFmOmaChannel = router.fetchSimEidPacket(eIDReqPacket, "OMA");

                    if (TeIDResultCode.RC_00.getIndex() == fetchEidPacketResultFmOmaChannel) {
                        Logger2.log("releaseChannel begin");
                        SdkUtils.releaseChannel(simeidRouter);
                        Logger2.log("releaseChannel end");

                        chatType = 3;
                        setLastError("");

                        return TeIDResultCode.RC_00.getIndex();
                    }
                } else if (openChannelList.channels.contains(TeIDChannel.CH_UICC)) {
                    long fetchEidPacketResultFmUiccChannel = router.fetchSimEidPacket(eIDReqPacket, "UICC");

                    if (TeIDResultCode.RC_00.getIndex() == fetchEidPacketResultFmUiccChannel) {
                        Logger2.log("releaseChannel begin");
                        SdkUtils.releaseChannel(simeidRouter);
                        Logger2.log("releaseChannel end");

                        chatType = 5;
                        setLastError("");

                        return TeIDResultCode.RC_00.getIndex();
                    }
                }
            }

            Logger2.log("releaseChannel begin");
            // Every AUTO failure path, including a failed openChannel, releases the SIM channel
            // before reporting RC_02.
            SdkUtils.releaseChannel(simeidRouter);
            Logger2.log("releaseChannel end");

            buildLastError(TeIDResultCode.RC_02.getIndex(), "当前设备暂不支持AUTO策略");
            return TeIDResultCode.RC_02.getIndex();
        } else if (TeIDChannelSelectPolicy.CH_ESE == eIDChannelSelectPolicy) {
            // In the eSE branch the tag decides the outcome. An available eID is fetched. A
            // user-cancelled tag gives RC_04. A missing eID with createNow set is created and then
            // fetched. Anything else falls through to the generic RC_02 below.
            if (SdkUtils.isCarrierService(eIDAdapter)) {
                if (SdkUtils.isEidAvailableTag(eIDAbilitiesTagIndex)) {
                    long fetchEidPacketResult = router.fetchEidPacket(eIDReqPacket);

                    // On a failed fetch, lastError is built as RC_02, but the method returns the
                    // fetch's own code.
                    if (TeIDResultCode.RC_00.getIndex() != fetchEidPacketResult) {
                        router.disconnect();
                        // The message is read after disconnect, so it reflects the router's last
                        // recorded state.
                        String message = router.getMessage();

                        Logger2.log(message);
                        buildLastError(TeIDResultCode.RC_02.getIndex(), message, eIDChannelSelectPolicy.toString());
                        return fetchEidPacketResult;
                    } else {
                        router.disconnect();
                        chatType = 4;
                        setLastError("");
                        return TeIDResultCode.RC_00.getIndex();
                    }
                } else if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == eIDAbilitiesTagIndex) {
                    router.disconnect();
                    String message = router.getMessage();

                    Logger2.log(message);
                    buildLastError(TeIDResultCode.RC_04.getIndex(), message, eIDChannelSelectPolicy.toString());
                    return TeIDResultCode.RC_04.getIndex();
                } else if (SdkUtils.isNotAvailableTag(eIDAbilitiesTagIndex) && createNow) {
                    long createEidResult = 0;

                    synchronized (this) {
                        createEidResult = eIDAdapter.createEid();

                    }

                    if (TeIDServiceResult.TEID_SUCCESS.getIndex() == createEidResult) {
                        long fetchEidPacketResult = router.fetchEidPacket(eIDReqPacket);

                        if (TeIDResultCode.RC_00.getIndex() != fetchEidPacketResult) {
                            router.disconnect();
                            String message = eIDAdapter.getMessage();

                            Logger2.log(message);

                            buildLastError(TeIDResultCode.RC_02.getIndex(), message, eIDChannelSelectPolicy.toString());
                            return fetchEidPacketResult;
                        } else {
                            router.disconnect();
                            chatType = 4;
                            setLastError("");
                            return TeIDResultCode.RC_00.getIndex();
                        }
                    } else {
                        router.disconnect();

                        // When creation fails, a user cancel maps to RC_04 and any other failure
                        // to RC_08. The detail text comes from the router for a cancel and from
                        // the adapter otherwise.
                        if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == createEidResult) {
                            String message = router.getMessage();

                            Logger2.log(message);
                            buildLastError(TeIDResultCode.RC_04.getIndex(), message, eIDChannelSelectPolicy.toString());
                            return TeIDResultCode.RC_04.getIndex();
                        } else {
                            String message = eIDAdapter.getMessage();

                            Logger2.log(message);
                            buildLastError(TeIDResultCode.RC_08.getIndex(), message, "ESE");
                            return TeIDResultCode.RC_08.getIndex();
                        }
                    }
                }
            }

            // Fallback for eSE states with no matching case. The adapter's message, when
            // non-empty, is appended in full-width parentheses to the fixed "not supported" text.
            router.disconnect();
            String message = "";

            if (null != eIDAdapter) {
                if (!eIDAdapter.getMessage().equals("")) {
                    message = "（" + eIDAdapter.getMessage() + "）";
                }
            }

            message = "当前设备暂不支持ESE eID" + message;
            Logger2.log(message);
            buildLastError(TeIDResultCode.RC_02.getIndex(), message, "ESE");
            return TeIDResultCode.RC_02.getIndex();
        } else if (TeIDChannelSelectPolicy.CH_OMA == eIDChannelSelectPolicy) {
            // Times openChannel for the log. A failed open returns the SIM router's own result
            // code unchanged, and lastError is built from that code and the router message.
            long startTime = System.currentTimeMillis();

            TeIDChannelList tempChannelList = new TeIDChannelList();

            long openChannelResult = simeidRouter.openChannel(TeIDChannelPolicy.CH_OMA, tempChannelList);
            if (openChannelResult != SIMeIDResultCode.RC_00.getIndex()) {
                Logger2.log("releaseChannel begin");
                SdkUtils.releaseChannel(simeidRouter);
                Logger2.log("releaseChannel end");

                buildLastError(openChannelResult, simeidRouter.getMessage(), "OMA");
                return openChannelResult;
            }

            long endTime = System.currentTimeMillis();
            Logger2.log("[ELAPSE MILLIS] eID_GetInfo[OMA] - openChannel = " + (endTime - startTime) + " ms ");

            // The channel is released right after the fetch, whatever the outcome. A failed fetch
            // returns its code and leaves lastError unchanged.
            long fetchEidPacketResultFmOmaChannel = router.fetchSimEidPacket(eIDReqPacket, "OMA");
            Logger2.log("releaseChannel begin");
            SdkUtils.releaseChannel(simeidRouter);
            Logger2.log("releaseChannel end");

            if (fetchEidPacketResultFmOmaChannel != TeIDResultCode.RC_00.getIndex()) {
                return fetchEidPacketResultFmOmaChannel;
            }

            chatType = 3;
            setLastError("");
        } else if (TeIDChannelSelectPolicy.CH_UICC == eIDChannelSelectPolicy) {
            // Same sequence as the OMA branch, but with the UICC policy. Success records chatType
            // 5.
            long startTime = System.currentTimeMillis();

            TeIDChannelList tempChannelList = new TeIDChannelList();

            long openChannelResult = simeidRouter.openChannel(TeIDChannelPolicy.CH_UICC, tempChannelList);
            if (openChannelResult != SIMeIDResultCode.RC_00.getIndex()) {
                Logger2.log("releaseChannel begin");
                SdkUtils.releaseChannel(simeidRouter);
                Logger2.log("releaseChannel end");

                buildLastError(openChannelResult, simeidRouter.getMessage(), "UICC");
                return openChannelResult;
            }

            long endTime = System.currentTimeMillis();
            Logger2.log("[ELAPSE MILLIS] eID_GetInfo[UICC] - openChannel = " + (endTime - startTime) + " ms ");

            long fetchEidPacketResultFmUiccChannel = router.fetchSimEidPacket(eIDReqPacket, "UICC");
            Logger2.log("releaseChannel begin");
            SdkUtils.releaseChannel(simeidRouter);
            Logger2.log("releaseChannel end");

            if (fetchEidPacketResultFmUiccChannel != TeIDResultCode.RC_00.getIndex()) {
                return fetchEidPacketResultFmUiccChannel;
            }

            chatType = 5;
            setLastError("");
        } else if (TeIDChannelSelectPolicy.CH_NFC == eIDChannelSelectPolicy) {
            // The NFC packet comes straight from the router without any device check here. An
            // empty packet is caught by the check at the end.
            eIDReqPacket.data = router.getNfcPacket();
            chatType = 1;
            setLastError("");
        } else if (TeIDChannelSelectPolicy.CH_SMS == eIDChannelSelectPolicy) {
            Logger2.log("strMobileNo = \"" + strMobileNo + "\"");
            // The SMS packet is built from the number that was validated earlier in this call.
            eIDReqPacket.data = router.getSmsPacket(strMobileNo);
            chatType = 2;
            setLastError("");
        }

        // Final guard for the branches that fall through here (OMA, UICC, NFC, SMS). It fails when
        // no channel was ever recorded or when the packet came back empty.
        if ((0xFF == chatType) || (TextUtils.isEmpty(eIDReqPacket.data))) {
            Logger2.log("获取eID载体信息为空");
            buildLastError(TeIDResultCode.RC_02.getIndex(), "获取eID载体信息为空");
            return TeIDResultCode.RC_02.getIndex();
        }

        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * 执行签名
     * @param eIDSignCmd 多通道签名命令
     * @param eIDSignPacket 输出处理的结果数据包
     * @return 返回签名结果，详见 TeIDResultCode 定义
     */
    public long eID_PerformSign(String eIDSignCmd, StringResult eIDSignPacket) {
        // The channel recorded by eID_GetInfo selects how the sign command is carried out. With no
        // recorded channel the result is RC_05. NFC sessions get RC_07, because they go through
        // eID_ParseSignRequiringData and the TeIDSignResult overload instead.
        Logger2.log("eID_PerformSign - signCmd = \"" + eIDSignCmd + "\"");
        Logger2.log("eID_PerformSign - chatType = \"" + chatType + "\"");

        if (0xFF == chatType) {
            buildLastError(TeIDResultCode.RC_05.getIndex());
            return TeIDResultCode.RC_05.getIndex();
        }

        if (1 == chatType) {
            buildLastError(TeIDResultCode.RC_07.getIndex(), "请确认前置调用eID_GetInfo传入的策略不是NFC");
            return TeIDResultCode.RC_07.getIndex();
        }

        if (!ByteConverter.isValid(eIDSignCmd)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signCmd无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        if (null == eIDSignPacket) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDSignPacket为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        SignCommand signCommand = new SignCommand();
        // The command is parsed for the recorded channel type. On failure RC_06 is returned, with
        // signCommand.getPath() as the detail.
        if (!signCommand.parseSignCmd(chatType, eIDSignCmd)) {
            buildLastError(TeIDResultCode.RC_06.getIndex(), signCommand.getPath());
            return TeIDResultCode.RC_06.getIndex();
        }

        // The relation id is kept in the field and copied into every response packet built below.
        strRelationId = signCommand.getRelationId();
        Logger2.log("eID_PerformSign - strRelationId = \"" + strRelationId + "\"");

        switch (chatType) {
            case 2: // CH_SMS
                // SMS needs no device I/O. The response is just the version, type byte 2 and the
                // relation id.
                eIDSignPacket.data = new SignCommand().
                    appendVersion().
                    appendByte(2).
                    appendText(strRelationId).
                    build();
                Logger2.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
                break;

            case 3: // CH_OMA
                // OMA path: check the local channel, convert the hex APDU to bytes, transmit it,
                // and require a non-empty response. The channel is released on every exit. The
                // response is wrapped as a TLV after the version, type byte 3 and relation id.
                String apdu = signCommand.getSignCmd();
                Logger2.log("eID_PerformSign - apdu = \"" + apdu + "\"");

                long startTime3 = System.currentTimeMillis();

                StringResult extras3 = new StringResult();
                // extras3 receives the reason the channel is unusable, and that reason becomes the
                // RC_03 detail.
                if (!SdkUtils.isLocalChannelAvailable(TeIDChannelPolicy.CH_OMA, simeidRouter, extras3)){
                    buildLastError(TeIDResultCode.RC_03.getIndex(), extras3.data, "OMA");

                    Logger2.log("eID_PerformSign - releaseChannel begin");
                    SdkUtils.releaseChannel(simeidRouter);
                    Logger2.log("eID_PerformSign - releaseChannel end");

                    return TeIDResultCode.RC_03.getIndex();
                }
                long endTime3 = System.currentTimeMillis();
                Logger2.log("[ELAPSE MILLIS] eID_PerformSign[OMA] - openChannel = " + (endTime3 - startTime3) + " ms ");

                long startTime3Send = System.currentTimeMillis();

                byte[] cmd3 = ByteConverter.hexToBytes(apdu);
                StringResult response3 = new StringResult();
                long sendStatus3 = simeidRouter.transmitApdu(cmd3, response3);
                if (SIMeIDResultCode.RC_00.getIndex() != sendStatus3) {
                    buildLastError(TeIDResultCode.RC_03.getIndex(), "执行签名指令失败：" + simeidRouter.getMessage(), "OMA");

                    Logger2.log("eID_PerformSign - releaseChannel begin");
                    SdkUtils.releaseChannel(simeidRouter);
                    Logger2.log("eID_PerformSign - releaseChannel end");

                    return TeIDResultCode.RC_03.getIndex();
                }

                long endTime3Send = System.currentTimeMillis();
                Logger2.log("[ELAPSE MILLIS] eID_PerformSign[OMA] - sendApduAndGetResponse = " + (endTime3Send - startTime3Send) + " ms ");

                Logger2.log("eID_PerformSign - signPacket = " + response3.data);
                // A transmit that reports success but returns no data still fails with RC_03.
                if (null == response3.data || response3.data.length() <= 0) {
                    Logger2.log("eID_PerformSign - releaseChannel begin");
                    SdkUtils.releaseChannel(simeidRouter);
                    Logger2.log("eID_PerformSign - releaseChannel end");

                    buildLastError(TeIDResultCode.RC_03.getIndex(), "执行签名指令失败：卡片响应为空。", "OMA");
                    return TeIDResultCode.RC_03.getIndex();
                }

                String signPacket3 = response3.data;
                Logger2.log("eID_PerformSign - signPacket = \"" + signPacket3 + "\"");

                Logger2.log("eID_PerformSign - releaseChannel begin");
                SdkUtils.releaseChannel(simeidRouter);
                Logger2.log("eID_PerformSign - releaseChannel end");

                eIDSignPacket.data =
                    new SignCommand().
                        appendVersion()
                        .appendByte(3)
                        .appendText(strRelationId)
                        .appendTlv(signPacket3)
                        .build();

                Logger2.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
                break;

            case 4: // CH_ESE
                // eSE path: reconnect with the serviceId stored by eID_GetInfo and createNow
                // false. The carrier service and an available-eID tag are re-checked before
                // transmitSignData, because the service state may have changed since eID_GetInfo.
                String signCmd4 = signCommand.getSignCmd();
                Logger2.log("eID_PerformSign - signCmd = \"" + signCmd4 + "\"");

                router.prepare(serviceId, false);
                router.connect("ese", "auth");
                eIDAdapter = router.getService();
                eIDAbilitiesTagIndex = router.getAbilitiesTag();

                if (!SdkUtils.isCarrierService(eIDAdapter)) {
                    router.disconnect();
                    Logger2.log("eID_PerformSign失败：无可用的eID");
                    buildLastError(TeIDResultCode.RC_0A.getIndex(), "无可用的eID", "ESE");
                    return TeIDResultCode.RC_0A.getIndex();
                }

                if (!SdkUtils.isEidAvailableTag(eIDAbilitiesTagIndex)) {
                    router.disconnect();

                    String tips = "";
                    // Detail text such as "meaning(5)" for a tag index of 5 that has an enum
                    // entry. Without an entry, the detail is empty.
                    TeIDAbilitiesTag tag = TeIDAbilitiesTag.getEnum(eIDAbilitiesTagIndex);

                    if (null != tag) {
                        tips = tag.getMeaning() + "(" + eIDAbilitiesTagIndex + ")";
                    }

                    Logger2.log("eID_PerformSign失败：" + tips);
                    buildLastError(TeIDResultCode.RC_0A.getIndex(), tips, "ESE");
                    return TeIDResultCode.RC_0A.getIndex();
                }

                DataHolder signResultHolder = new DataHolder();

                long signResultCode4 = 0;
                synchronized (this) {
                    // The sign result is read only after disconnect. A user cancel maps to RC_04
                    // and any other non-success to RC_03, with the adapter message as detail.
                    signResultCode4 = eIDAdapter.transmitSignData(signCmd4, signResultHolder);
                }
                router.disconnect();

                if (TeIDResultCode.RC_00.getIndex() != signResultCode4) {
                    if (TeIDServiceResult.TEID_USER_CANCELLED.getIndex() == signResultCode4) {
                        String message = eIDAdapter.getMessage();
                        Logger2.log(message);
                        buildLastError(TeIDResultCode.RC_04.getIndex(), message, "ESE");
                        return TeIDResultCode.RC_04.getIndex();
                    } else {
                        buildLastError(TeIDResultCode.RC_03.getIndex(), eIDAdapter.getMessage(), "ESE");
                        return TeIDResultCode.RC_03.getIndex();
                    }
                }

                String signResultData4 = signResultHolder.data;
                Logger2.log("eID_PerformSign - signResultData = \"" + signResultData4 + "\"");

                // The eSE signature is wrapped as a TLV after the version, type byte 4 and
                // relation id.
                eIDSignPacket.data = new SignCommand().appendVersion().appendByte(4).appendText(strRelationId).appendTlv(signResultData4).build();
                Logger2.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
                break;

            case 5: // CH_UICC
                // UICC path: the same sequence as the OMA case, but the local channel is checked
                // with the UICC policy, and UICC appears in the error text.
                String apdu4 = signCommand.getSignCmd();
                Logger2.log("eID_PerformSign - apdu = \"" + apdu4 + "\"");

                long startTime4 = System.currentTimeMillis();

                StringResult extras4 = new StringResult();
                if (!SdkUtils.isLocalChannelAvailable(TeIDChannelPolicy.CH_UICC, simeidRouter, extras4)) {
                    buildLastError(TeIDResultCode.RC_03.getIndex(), extras4.data, "UICC");

                    Logger2.log("eID_PerformSign - releaseChannel begin");
                    SdkUtils.releaseChannel(simeidRouter);
                    Logger2.log("eID_PerformSign - releaseChannel end");

                    return TeIDResultCode.RC_03.getIndex();
                }
                long endTime4 = System.currentTimeMillis();
                Logger2.log("[ELAPSE MILLIS] eID_PerformSign[UICC] - openChannel = " + (endTime4 - startTime4) + " ms ");

                long startTime4Send = System.currentTimeMillis();

                byte[] cmd4 = ByteConverter.hexToBytes(apdu4);
                StringResult response4 = new StringResult();
                long sendStatus4 = simeidRouter.transmitApdu(cmd4, response4);

                if (SIMeIDResultCode.RC_00.getIndex() != sendStatus4) {
                    buildLastError(TeIDResultCode.RC_03.getIndex(), "执行签名指令失败：" + simeidRouter.getMessage(), "UICC");

                    Logger2.log("eID_PerformSign - releaseChannel begin");
                    SdkUtils.releaseChannel(simeidRouter);
                    Logger2.log("eID_PerformSign - releaseChannel end");

                    return TeIDResultCode.RC_03.getIndex();
                }

                long endTime4Send = System.currentTimeMillis();
                Logger2.log("[ELAPSE MILLIS] eID_PerformSign[UICC] - sendApduAndGetResponse = " + (endTime4Send - startTime4Send) + " ms ");

                Logger2.log("eID_PerformSign - signPacket = " + response4.data);
                if (null == response4.data || response4.data.length() <= 0) {
                    Logger2.log("eID_PerformSign - releaseChannel begin");
                    SdkUtils.releaseChannel(simeidRouter);
                    Logger2.log("eID_PerformSign - releaseChannel end");

                    buildLastError(TeIDResultCode.RC_03.getIndex(), "执行签名指令失败：卡片响应为空。", "UICC");
                    return TeIDResultCode.RC_03.getIndex();
                }

                String signPacket4 = response4.data;
                Logger2.log("eID_PerformSign - signPacket = \"" + signPacket4 + "\"");

                Logger2.log("eID_PerformSign - releaseChannel begin");
                SdkUtils.releaseChannel(simeidRouter);
                Logger2.log("eID_PerformSign - releaseChannel end");

                eIDSignPacket.data =
                    new SignCommand().
                        appendVersion()
                        .appendByte(3)
                        .appendText(strRelationId)
                        .appendTlv(signPacket4)
                        .build();

                Logger2.log("eID_PerformSign - result.data = \"" + eIDSignPacket.data + "\"");
                break;

            default:
                break;
        }

        // Reached by the SMS, OMA, eSE and UICC cases. Their packets have already been written to
        // eIDSignPacket.
        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * @param eIDSignCmd        NFC 通道的签名命令
     * @param signRequiringData 输出关联 ID 与待签名数据
     * @return 返回解析结果，详见 TeIDResultCode 定义
     */
    public long eID_ParseSignRequiringData(String eIDSignCmd, SignRequiringData signRequiringData) {
        // NFC-only step. It needs a prior eID_GetInfo that recorded chatType 1, and every other
        // state gives RC_07. It hands the caller the relation id and the data to sign for external
        // signing. Unlike eID_PerformSign, it does not store the relation id in the engine.
        Logger2.log("eID_ParseSignRequiringData - signCmd = \"" + eIDSignCmd + "\"");
        Logger2.log("eID_ParseSignRequiringData - chatType = \"" + chatType + "\"");

        if ((0xFF == chatType) || (1 != chatType)) {
            buildLastError(TeIDResultCode.RC_07.getIndex());
            return TeIDResultCode.RC_07.getIndex();
        }

        if (!ByteConverter.isValid(eIDSignCmd)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signCmd无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        if (null == signRequiringData) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signRequiringData为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        SignCommand signCommand = new SignCommand();
        if (!signCommand.parseSignCmd(chatType, eIDSignCmd)) {
            buildLastError(TeIDResultCode.RC_06.getIndex(), signCommand.getPath());
            return TeIDResultCode.RC_06.getIndex();
        }

        String strRelationIdFromSignCmd = signCommand.getRelationId();
        Logger2.log("eID_ParseSignRequiringData - strRelationIdFromSignCmd = \"" + strRelationIdFromSignCmd + "\"");
        signRequiringData.setRelationId(strRelationIdFromSignCmd);

        String strDataToSignFromSignCmd = signCommand.getDataToSign();
        Logger2.log("eID_ParseSignRequiringData - strDataToSignFromSignCmd = \"" + strDataToSignFromSignCmd + "\"");
        signRequiringData.setDataToSign(strDataToSignFromSignCmd);

        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * 外部签名后组包
     * @param signResult 外部签名结果
     * @param signCmd    输出组包后的命令
     * @return 返回组包结果，详见 TeIDResultCode 定义
     */
    public long eID_PerformSign(TeIDSignResult signResult, StringResult signCmd) {
        // Packs an externally computed signature into an NFC-type (byte 1) command. It does not
        // look at chatType. Each field is checked in turn, and the first invalid one returns RC_01
        // with its name in the detail.
        if (null == signResult) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        if (null == signCmd) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDSignPacket为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        String relationId = signResult.getRelationId();
        Logger2.log("eID_PerformSign - relationId = \"" + relationId + "\"");
        if (!ByteConverter.isValid(relationId)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult的关联ID无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        String eIDSign = signResult.geteIDSign();
        Logger2.log("eID_PerformSign - eIDSign = \"" + eIDSign + "\"");
        if (!ByteConverter.isValid(eIDSign)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult的eIDSign无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        String eIDSignAlg = signResult.geteIDSignAlg();
        Logger2.log("eID_PerformSign - eIDSignAlg = \"" + eIDSignAlg + "\"");
        if (!ByteConverter.isValid(eIDSignAlg)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult的eIDSignAlg无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        // Only the SHA1-with-RSA and SM3-with-SM2 algorithm values are accepted. Any other string
        // gives RC_01.
        if (
            !eIDSignAlg.equals(TeIDSignAlg.TEID_ALG_SHA1_WITH_RSA.getValue()) &&
                !eIDSignAlg.equals(TeIDSignAlg.TEID_ALG_SM3_WITH_SM2.getValue())
        ) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult的eIDSignAlg不支持");
            return TeIDResultCode.RC_01.getIndex();
        }

        String certSN = signResult.geteIDCertSN();
        Logger2.log("eID_PerformSign - certSN = \"" + certSN + "\"");
        if (!ByteConverter.isValid(certSN)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult的eIDCertSN无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        String certIssuer = signResult.geteIDCertIssuer();
        String normalizedCertIssuer = ByteConverter.normalize(certIssuer);
        Logger2.log("eID_PerformSign - certIssuer = \"" + certIssuer + "\"");
        // The issuer must be non-empty both raw and after ByteConverter.normalize. The packet
        // below still carries the raw issuer string.
        if (TextUtils.isEmpty(certIssuer) || TextUtils.isEmpty(normalizedCertIssuer)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult的eIDCertIssuer无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        String certIssuerSN = signResult.geteIDCertIssuerSN();
        Logger2.log("eID_PerformSign - certIssuerSN = \"" + certIssuerSN + "\"");
        if (!ByteConverter.isValid(certIssuerSN)) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数signResult的eIDCertIssuerSN无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        // Field order in the packet: algorithm, certificate serial number, issuer, issuer serial
        // number, then the signature.
        signCmd.data = new SignCommand().appendVersion().appendByte(1).appendText(relationId).appendFields(eIDSignAlg, certSN, certIssuer, certIssuerSN, eIDSign).build();
        Logger2.log("eID_PerformSign - result.data = \"" + signCmd.data + "\"");

        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }

    public String eID_GetLastError() {
        return lastError;
    }

    /**
     * Maps the recorded chatType back to a channel: 1 NFC, 2 SMS, 3 OMA, 4 eSE, 5 UICC. Before any
     * successful eID_GetInfo it returns null and sets RC_0A.
     */
    public TeIDChannel eID_GetUsedChannel() {
        TeIDChannel result = null;

        if (0xFF == chatType) {
            buildLastError(TeIDResultCode.RC_0A.getIndex(), "请先成功调用eID_GetInfo");
            return null;
        }

        switch (chatType) {
            case 1:
                result = TeIDChannel.CH_NFC;
                break;
            case 2:
                result = TeIDChannel.CH_SMS;
                break;
            case 3:
                result = TeIDChannel.CH_OMA;
                break;
            case 4:
                result = TeIDChannel.CH_ESE;
                break;
            case 5:
                result = TeIDChannel.CH_UICC;
                break;
            default:
                break;
        }

        setLastError("");
        return result;
    }

    /**
     * 返回通道可用列表
     * @param channelListOut 输出可用通道列表
     * @return 有可用通道时返回 true
     */
    public boolean eID_ChannelAvailable(TeIDChannelList channelListOut) {
        boolean result = false;

        // Fixed probe order: eSE, OMA, UICC, NFC. SMS and AUTO are never probed. Because SIM
        // channels are added during the first loop pass, the output lists eSE first and NFC last
        // when all are present.
        TeIDChannelSelectPolicyList policyList = new TeIDChannelSelectPolicyList();
        policyList.add(
            TeIDChannelSelectPolicy.CH_ESE
        ).add(
            TeIDChannelSelectPolicy.CH_OMA
        ).add(
            TeIDChannelSelectPolicy.CH_UICC
        ).add(
            TeIDChannelSelectPolicy.CH_NFC);

        result = this.channelAvailable(policyList, channelListOut);
        return result;
    }

    /**
     * @param eIDDigId 输出结果
     * @return 返回获取结果，详见 TeIDResultCode 定义
     * @deprecated use eID_GeteIDAppReqCode()
     */
    @Deprecated
    public long eID_GeteIDDigId(StringResult eIDDigId) {
        // Deprecated entry point. It repeats the null check with its own message, then delegates
        // to eID_GeteIDAppReqCode.
        if (null == eIDDigId) {
            Logger2.log("eID_GeteIDDigId失败：参数eIDDigId为空");
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDDigId为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        return eID_GeteIDAppReqCode(eIDDigId);
    }

    /**
     * @param eIDAppReqCode 输出结果
     * @return 返回获取结果，详见 TeIDResultCode 定义
     */
    public long eID_GeteIDAppReqCode(StringResult eIDAppReqCode) {
        // Connects for the "app_req_code" purpose rather than "auth". The tag is tested with
        // isAvailableTag, not the isEidAvailableTag used for signing. A missing service or
        // unusable tag gives RC_0E, and a non-zero fetchQrCode result gives RC_0D. Success leaves
        // lastError unchanged.
        if (null == eIDAppReqCode) {
            Logger2.log("eID_GeteIDAppReqCode失败：参数eIDAppReqCode为空");
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDAppReqCode为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        serviceId = SdkUtils.makeServiceId(context, serviceId);

        router.prepare(serviceId, false);
        router.connect("ese", "app_req_code");
        eIDAdapter = router.getService();
        eIDAbilitiesTagIndex = router.getAbilitiesTag();

        if (!SdkUtils.isCarrierService(eIDAdapter)) {
            router.disconnect();
            Logger2.log("eID_GeteIDAppReqCode失败：无可用的eID");
            buildLastError(TeIDResultCode.RC_0E.getIndex(), "无可用的eID", "ESE");
            return TeIDResultCode.RC_0E.getIndex();
        }

        if (!SdkUtils.isAvailableTag(eIDAbilitiesTagIndex)) {
            router.disconnect();

            String tips = "";
            TeIDAbilitiesTag tag = TeIDAbilitiesTag.getEnum(eIDAbilitiesTagIndex);

            if (null != tag) {
                tips = tag.getMeaning() + "(" + eIDAbilitiesTagIndex + ")";
            }

            Logger2.log("eID_GeteIDAppReqCode失败：" + tips);
            buildLastError(TeIDResultCode.RC_0E.getIndex(), tips, "ESE");
            return TeIDResultCode.RC_0E.getIndex();
        }

        DataHolder appReqCodeHolder = new DataHolder();

        long fetchResult = 0;
        synchronized (this) {
            // Locked like the other adapter calls. The connection is dropped before the result is
            // checked.
            fetchResult = eIDAdapter.fetchQrCode(appReqCodeHolder);
        }

        router.disconnect();

        if (0L != fetchResult) {
            Logger2.log("eID_GeteIDAppReqCode失败：" + eIDAdapter.getMessage());
            buildLastError(TeIDResultCode.RC_0D.getIndex(), eIDAdapter.getMessage(), "ESE");
            return TeIDResultCode.RC_0D.getIndex();
        }

        eIDAppReqCode.data = appReqCodeHolder.data;
        Logger2.log("eID_GeteIDAppReqCode - eIDAppReqCode：" + eIDAppReqCode.data);
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * 获取信道里面的eid信息
     * @param policyList 通道选择策略列表
     * @param infoList   输出eID信息列表
     * @return 返回获取结果，详见 TeIDResultCode 定义
     */
    public long eID_GeteIDInfo(TeIDChannelSelectPolicyList policyList, TeIDInfoList infoList) {
        // Collects eID details from the eSE and the SIM card. Only the ESE, OMA and UICC policies
        // are accepted, and any NONE, AUTO, NFC or SMS entry rejects the whole list.
        if ((null == policyList) || (null == policyList.getPolicies()) || policyList.getPolicies().isEmpty()) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数policyList为空");
            return TeIDResultCode.RC_01.getIndex();
        }

        List<TeIDChannelSelectPolicy> policies = policyList.getPolicies();
        if (
            policies.contains(TeIDChannelSelectPolicy.CH_NONE) ||
                policies.contains(TeIDChannelSelectPolicy.CH_AUTO) ||
                policies.contains(TeIDChannelSelectPolicy.CH_NFC)  ||
                policies.contains(TeIDChannelSelectPolicy.CH_SMS)
        ) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数policyList指定策略不支持");
            return TeIDResultCode.RC_01.getIndex();
        }

        if (null == infoList) {
            buildLastError(TeIDResultCode.RC_01.getIndex(), "参数eIDInfoList无效");
            return TeIDResultCode.RC_01.getIndex();
        }

        // The output list is cleared or created, so it holds only the entries from this call.
        if (null != infoList.infoList) {
            infoList.infoList.clear();
        } else {
            infoList.infoList = new ArrayList<>();
        }

        boolean simeidAvailable = false;
        TeIDChannelList tempChannelList = new TeIDChannelList();

        if (
            policies.contains(TeIDChannelSelectPolicy.CH_OMA) ||
                policies.contains(TeIDChannelSelectPolicy.CH_UICC)
        ) {
            // The SIM channel is opened once with the AUTO policy and stays open until the single
            // release after the loop. readCardDetails runs on that open channel.
            long openChannelResult = simeidRouter.openChannel(TeIDChannelPolicy.CH_AUTO, tempChannelList);
            simeidAvailable = (openChannelResult == SIMeIDResultCode.RC_00.getIndex());
        }

        for (TeIDChannelSelectPolicy policy : policies) {
            if (TeIDChannelSelectPolicy.CH_ESE == policy) {
                serviceId = SdkUtils.makeServiceId(context, serviceId);

                router.prepare(serviceId, false);
                router.connect("ese", "auth");

                eIDAdapter = router.getService();
                eIDAbilitiesTagIndex = router.getAbilitiesTag();

                // An eSE entry is added only when the service exists, the tag shows an eID, and
                // fetchEidInfo returns 0. Otherwise that policy adds nothing.
                if (
                    SdkUtils.isCarrierService(eIDAdapter) &&
                        SdkUtils.isEidAvailableTag(eIDAbilitiesTagIndex))
                {
                    synchronized (this) {
                        TeIDInfo eidInfo = new TeIDInfo();
                        long fetchEidInfoResult = eIDAdapter.fetchEidInfo(eidInfo);
                        if (0L == fetchEidInfoResult) {
                            infoList.add(eidInfo);
                        }
                    }
                }

                router.disconnect();
            }

            if (simeidAvailable) {
                // SIM card details are read once, during the first loop pass, when OMA or UICC
                // opened. The card fields are copied into a TeIDInfo, with the COS version turned
                // into a string.
                if (
                    tempChannelList.channels.contains(TeIDChannel.CH_OMA) ||
                        tempChannelList.channels.contains(TeIDChannel.CH_UICC)
                ) {
                    CardDetails cardDetails = new CardDetails();
                    long getDetailsResult = simeidRouter.readCardDetails(cardDetails);
                    if (SIMeIDResultCode.RC_00.getIndex() == getDetailsResult) {
                        infoList.add(
                            new TeIDInfo(cardDetails.issuerOrg,
                                         cardDetails.idcarrier,
                                         cardDetails.carrierType,
                                         cardDetails.cosVersion.toString(),
                                         cardDetails.fwVersion,
                                         cardDetails.developer,
                                         cardDetails.appletVersion
                            )
                        );
                    }

                    String SimEidChannel = simeidRouter.getMessage();
                    Logger2.log("eID_GeteIDInfo - getChannel ：" + SimEidChannel);
                }

                // SIM 通道只处理一次
                simeidAvailable = false;
            }
        }

        Logger2.log("releaseChannel BEGIN");
        // Released even when no SIM channel was opened.
        SdkUtils.releaseChannel(simeidRouter);
        Logger2.log("releaseChannel END");

        // If no source produced an entry, the result is RC_0F.
        if (infoList.infoList.isEmpty()) {
            buildLastError(TeIDResultCode.RC_0F.getIndex(), "无可用的eID");
            return TeIDResultCode.RC_0F.getIndex();
        }

        setLastError("");
        return TeIDResultCode.RC_00.getIndex();
    }
}
