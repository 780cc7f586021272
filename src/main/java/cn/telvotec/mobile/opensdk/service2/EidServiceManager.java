/*
 * Finds, binds and wraps one on-device eID service as the shared EidProvider adapter.
 * linkEidService first tries a manufacturer provider when SdkUtils matches the device maker, then
 * checkService walks the SplManager engine list in priority order, binding each package by up to
 * three class names and blocking on the EngineCondition until the matching ServiceConnection hands
 * over the binder. Which engine field is set picks the adapter, and its ability query decides a
 * hit, which is saved to LocalDataStore. linkEidServiceStatusList instead records a status for
 * every reachable service and maps carriers to packages for findOneService. The build methods then
 * make SignCommand strings, and unlinkEidService drops the binding.
 */
package cn.telvotec.mobile.opensdk.service2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.GuiEnvTypeSelectPolicy;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDInfo;
import cn.telvotec.mobile.opensdk.authapi.TeIDResultCode;
import cn.telvotec.mobile.opensdk.authapi.TeIDStatus;
import cn.telvotec.mobile.opensdk.authapi.TeIDStatusList;
import cn.telvotec.mobile.opensdk.authapi.TeIDType;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.command.SignCommand;
import cn.telvotec.mobile.opensdk.engine.EidPayService;
import cn.telvotec.mobile.opensdk.engine.HuaweiEidProvider;
import cn.telvotec.mobile.opensdk.engine.SignAdapter;
import cn.telvotec.mobile.opensdk.engine.TeIDEngineClient;
import cn.telvotec.mobile.opensdk.engine.lookup.EngineInfo;
import cn.telvotec.mobile.opensdk.service.EidProvider;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.IeIDSignEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every search overwrites the adapter, hit flag, message and engine fields of the one shared
 * instance. A search and the calls that use its adapter must therefore not be interleaved with
 * another search.
 */
public class EidServiceManager {

    private static final String TAG = EidServiceManager.class.getName();

    /**
     * Volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null instance also sees the writes made by its constructor.
     */
    private static volatile EidServiceManager instance = null;

    /**
     * Holding the application context rather than the caller's keeps this long-lived singleton
     * from keeping a shorter-lived context, such as an Activity, alive.
     */
    private Context appContext;

    /**
     * Each field is set only by its own ServiceConnection callback. recordServiceHit,
     * addStatusEntry and chooseAdapter test them in the order pay, sign, engine. unlinkEidService
     * tests them in the order engine, sign, pay and clears only the first non-null one.
     */
    private IeIDSignEngine payEngine = null;
    private cn.telvotec.service.IeIDSignEngine signEngine = null;
    private IeIDEngine engine = null;

    /**
     * Field initializers run before this body, so the null initializers of waiter and
     * carrierPackages are replaced here. Without these two assignments both fields would stay null
     * and the first bind or scan would throw.
     */
    private EidServiceManager(Context context) {
        this.appContext = context.getApplicationContext();
        waiter = new EngineCondition();
        carrierPackages = new HashMap<>();
    }

    /**
     * Only the context of the first call is used. Later calls return the existing instance and
     * ignore their argument.
     */
    public static EidServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (EidServiceManager.class) {
                if (instance == null) {
                    instance = new EidServiceManager(context);
                }
            }
        }
        return instance;
    }

    // 网络请求
    // -------------------------------------------------------------------------------------------------------------
    public boolean isNetworkReady() {
        return SdkUtils.isNetworkAvailable(appContext);
    }

    public boolean isSecureNetworkReady() {
        return SdkUtils.isNetworkAvailable(appContext);
    }

    // -------------------------------------------------------------------------------------------------------------
    public static void sortByPriority(ArrayList<EngineInfo> engineInfoList) {
        // Sorts in place by ascending numeric priority, so the smallest number is tried first. For
        // example, priorities "10", "2", "7" come out as 2, 7, 10, where a string compare would
        // put "10" first. Collections.sort is stable, so equal priorities keep their SPL order. A
        // priority that is not a base-10 long makes parseLong throw NumberFormatException out of
        // the sort.
        Collections.sort(engineInfoList, new Comparator<EngineInfo>() {
            public final int compare(EngineInfo first, EngineInfo second) {
                // The long difference is folded to -1, 0 or 1 below, because compare must return
                // an int.
                long l = Long.parseLong(first.getPriority(), 10) - Long.parseLong(second.getPriority(), 10);
                int n;
                if (l < 0L) {
                    n = -1;
                } else {
                    if (l == 0L) {
                        n = 0;
                    } else {
                        n = 1;
                    }
                }
                if (n > 0) {
                    return 1;
                }
                if (n < 0) {
                    return -1;
                }
                return 0;
            }
        });
    }

    // 以下在检索普通eID服务和华为钱包SDK的eID服务时使用
    // -------------------------------------------------------------------------------------------------------------
    private String serviceId = "";
    /**
     * These options are copied in by configureService and read by linkEidService, which passes
     * them on to checkService and the manufacturer ability query.
     */
    private boolean createNow = false;
    private boolean autoCreate = false;
    private boolean ignoreNonDevice = false;     // true：表示未关联到eID设备的检查结果不会被更新至LocalDataStore中
    /**
     * One waiter is shared by all three bind methods, which reset it and block on it, and by all
     * three connection callbacks, which open or release it. Because of this sharing, only one bind
     * may be in flight at a time.
     */
    private EngineCondition waiter = null;
    /**
     * Becomes true when a connection callback's openEngine succeeds. It is cleared by
     * unlinkEidService or onServiceDisconnected, and unlinkEidService unbinds only while it is
     * true.
     */
    private boolean connected = false;

    /**
     * This is the adapter later calls use, for example buildEidInfoResult. It is set by
     * recordServiceHit, chooseAdapter, findOneService or linkEidService, and is cleared at the
     * start of linkEidService and checkService.
     */
    private EidProvider eidAdapter = null;

    /**
     * True only after an auth search finds a service whose ability tag SdkUtils.isEidAvailableTag
     * accepts.
     */
    private boolean eidHit = false;
    /**
     * Written only on a hit, so a search without one keeps the channel of an earlier hit.
     */
    private String channel = "";
    public boolean isEidHit() {
        return eidHit;
    }
    public EidProvider getEidAdapter() {
        return eidAdapter;
    }
    public String getChannel() {
        return channel;
    }

    /**
     * Holds the tag from the last successful ability query in linkEidService or recordServiceHit.
     * linkEidService nulls it first, so it stays null until one of its queries succeeds.
     */
    private TeIDAbilitiesTag eidAbilitiesTag = null;
    /**
     * Starts at TEID_SUCCESS and is reset by configureService and checkService. Only failed auth
     * ability queries overwrite it.
     */
    private long lastResult = TeIDServiceResult.TEID_SUCCESS.getIndex();
    public TeIDAbilitiesTag getEidAbilitiesTag() {
        return eidAbilitiesTag;
    }
    public long getLastResult() {
        return lastResult;
    }

    /**
     * Wraps the engine just bound in an adapter and queries its abilities to decide whether the
     * search may stop. For auth, a hit is either an available eID or, when createNow is set, a
     * not-yet-created one. Both cases write the package, service, priority, channel, state and tag
     * to LocalDataStore and differ only in eidHit. For app_req_code, any tag
     * SdkUtils.isAvailableTag accepts is a hit and nothing is stored. When no engine field is set,
     * the adapter field is left as it was.
     */
    private boolean recordServiceHit(String serviceId, String usedFor, boolean createNow,
                                     String appName, String pkgName, String serviceName,
                                     String priority, String channel) {
        if (payEngine != null) {
            eidAdapter = new EidPayService(payEngine, serviceId);
        }
        else if (signEngine != null) {
            eidAdapter = new SignAdapter(signEngine, serviceId);
        }
        else if (engine != null) {
            eidAdapter = new TeIDEngineClient(appContext, engine, serviceId);
        }
        if (eidAdapter == null) {
            return false;
        }
        LocalDataStore localDataStore = LocalDataStore.getInstance(appContext);
        TeIDAbilitiesTagResult res = new TeIDAbilitiesTagResult();
        long retCode = eidAdapter.queryAbilities(false, res);
        if (retCode != TeIDServiceResult.TEID_SUCCESS.getIndex()) {
            // Only auth searches record the failure. An app_req_code failure just returns false,
            // and checkService moves on to the next package.
            if (usedFor.equals("auth")) {
                eidHit = false;
                setMessage(eidAdapter.getMessage());
                lastResult = retCode;
            }
            return false;
        }
        eidAbilitiesTag = res.tag;
        boolean hit = false;
        if (usedFor.equals("auth")) {
            if (SdkUtils.isEidAvailableTag(eidAbilitiesTag.getIndex())) {
                eidHit = true;
                hit = true;
                this.channel = channel;
                localDataStore.putString("SP_HIT_APP_NAME", appName);
                localDataStore.putString("SP_HIT_PKG_NAME", pkgName);
                localDataStore.putString("SP_HIT_SERVICE_NAME", serviceName);
                // priority arrives from EngineInfo as a string. A non-integer value makes parseInt
                // throw here, after eidAdapter has already been set.
                int iPriority = Integer.parseInt(priority);
                localDataStore.putInt("SP_HIT_PRIORITY", iPriority);
                localDataStore.putString("SP_HIT_CHANNEL", channel);
                localDataStore.putBoolean("SP_HIT_EID_STATE", eidHit);
                localDataStore.putLong("SP_HIT_EID_ABILITIES_TAG", eidAbilitiesTag.getIndex());
            }
            else if (SdkUtils.isNotAvailableTag(eidAbilitiesTag.getIndex()) && createNow) {
                eidHit = false;
                hit = true;
                this.channel = channel;
                localDataStore.putString("SP_HIT_APP_NAME", appName);
                localDataStore.putString("SP_HIT_PKG_NAME", pkgName);
                localDataStore.putString("SP_HIT_SERVICE_NAME", serviceName);
                int iPriority = Integer.parseInt(priority);
                localDataStore.putInt("SP_HIT_PRIORITY", iPriority);
                localDataStore.putString("SP_HIT_CHANNEL", channel);
                localDataStore.putBoolean("SP_HIT_EID_STATE", eidHit);
                localDataStore.putLong("SP_HIT_EID_ABILITIES_TAG", eidAbilitiesTag.getIndex());
            }
        }
        else if (usedFor.equals("app_req_code")) {
            if (SdkUtils.isAvailableTag(eidAbilitiesTag.getIndex())) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * @param serviceId 签发方（SP）标识serviceId
     * @param merchantName 签发方名称
     * @param pkgName 发现的移动eID服务所在包名
     */
    private boolean addStatusEntry(String serviceId, String merchantName, String pkgName, TeIDType type, TeIDStatusList statusList) {
        EidProvider eIDAdapter = null;
        if (payEngine != null) {
            eIDAdapter = new EidPayService(payEngine, serviceId);
        }
        else if (signEngine != null) {
            eIDAdapter = new SignAdapter(signEngine, serviceId);
        }
        else if (engine != null) {
            eIDAdapter = new TeIDEngineClient(appContext, engine, serviceId);
        }
        if (eIDAdapter != null) {
            TeIDStatus status = new TeIDStatus();
            status.seteIDType(type);
            status.setIssuer(merchantName);
            TeIDAbilitiesTagResult res = new TeIDAbilitiesTagResult();
            long ret = eIDAdapter.queryAbilities(false, res);
            if (TeIDResultCode.RC_00.getIndex() == ret) {
                status.seteIDAbilitiesTag(res.tag);
                if (SdkUtils.isEidAvailableTag(res.tag.getIndex())) {
                    TeIDInfo info = new TeIDInfo();
                    ret = eIDAdapter.signApply(info);
                    if (TeIDResultCode.RC_00.getIndex() == ret) {
                        status.seteIDInfo(info);
                        carrierPackages.put(SdkUtils.makeKey(merchantName, info.getIdcarrier()), pkgName);
                    }
                    else {
                        status.seteIDInfo(null);
                    }
                }
            }
            else {
                status.seteIDAbilitiesTag(null);
            }
            statusList.statusList.add(status);
            unlinkEidService();
            return true;
        }
        else {
            unlinkEidService();
            Logger2.log("handleIDStatus - eIDAdapter = null");
            return false;
        }
    }

    /**
     * 绑定eID移动服务
     * @param packageName eID移动服务所在包名
     * @param className   服务类名
     */
    private boolean bindEngineService(String packageName, String className) {
        Logger2.log("bindeIDEngineService - pkgName = " + packageName);
        Logger2.log("bindeIDEngineService - className = " + className);
        // The reset comes before bindService, so it cannot run after the callback has already
        // opened the waiter.
        waiter.reset();
        Context context = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        if (context.bindService(intent, engineConnection, Context.BIND_AUTO_CREATE)) {
            Logger2.log("bindeIDEngineService - block...");
            // A false result means the wait ended without the connection opening the waiter.
            if (waiter.blockUntilOpened() == false) {
                Logger2.log("bindeIDEngineService - timeout");
                waiter.releaseEngine();
                // a binding that timed out is dropped, or it would stay bound
                context.unbindService(engineConnection);
                String msg = "绑定eID移动服务（所在包名=" + packageName + "）失败：连接服务超时";
                Logger2.log(msg);
                setMessage(msg);
                return false;
            }
            waiter.releaseEngine();
            String msg = "绑定eID移动服务（所在包名=" + packageName + "）成功";
            Logger2.log("bindeIDEngineService - " + msg);
            setMessage("");
            return true;
        }
        else {
            waiter.releaseEngine();
            String msg = "绑定eID移动服务（所在包名=" + packageName + "）失败：bindService return FALSE";
            Logger2.log(msg);
            setMessage(msg);
            return false;
        }
    }
    /**
     * Uses the same handshake as bindEngineService, but through serviceConnection, which fills
     * signEngine.
     */
    private boolean bindIdService(String packageName, String className) {
        Logger2.log("bindeIDService - pkgName = " + packageName);
        Logger2.log("bindeIDService - className = " + className);
        waiter.reset();
        Context context = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Logger2.log("bindeIDService - block...");
            if (waiter.blockUntilOpened() == false) {
                Logger2.log("bindeIDService - TIMEOUT");
                waiter.releaseEngine();
                // a binding that timed out is dropped, or it would stay bound
                context.unbindService(serviceConnection);
                String msg = "绑定eID移动服务（所在包名=" + packageName + "）失败：连接服务超时";
                Logger2.log(msg);
                setMessage(msg);
                return false;
            }
            waiter.releaseEngine();
            String msg = "绑定eID移动服务（所在包名=" + packageName + "）成功";
            Logger2.log("bindeIDService - " + msg);
            setMessage("");
            return true;
        }
        else {
            waiter.releaseEngine();
            String msg = "绑定eID移动服务（所在包名=" + packageName + "）失败：bindService return FALSE";
            Logger2.log(msg);
            setMessage(msg);
            return false;
        }
    }
    /**
     * Uses the same handshake again through payConnection, which fills payEngine. Only the
     * wallet-package paths try this class.
     */
    private boolean bindPayService(String packageName, String className) {
        Logger2.log("bindPayService - pkgName = " + packageName);
        Logger2.log("bindPayService - className = " + className);
        waiter.reset();
        Context context = appContext.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        if (context.bindService(intent, payConnection, Context.BIND_AUTO_CREATE)) {
            Logger2.log("bindPayService - block...");
            if (waiter.blockUntilOpened() == false) {
                Logger2.log("bindPayService - TIMEOUT");
                waiter.releaseEngine();
                // a binding that timed out is dropped, or it would stay bound
                context.unbindService(payConnection);
                String msg = "绑定eID移动服务（所在包名=" + packageName + "）失败：连接服务超时";
                Logger2.log(msg);
                setMessage(msg);
                return false;
            }
            waiter.releaseEngine();
            String msg = "绑定eID移动服务（所在包名=" + packageName + "）成功";
            Logger2.log("bindPayService - " + msg);
            setMessage("");
            return true;
        }
        else {
            waiter.releaseEngine();
            String msg = "绑定eID移动服务（所在包名=" + packageName + "）失败：bindService return FALSE";
            Logger2.log(msg);
            setMessage(msg);
            return false;
        }
    }

    /**
     * Holds the last status text for the caller. It is cleared after a successful bind or command
     * build, set to a reason on failure, and sometimes copied from the adapter's own message.
     */
    private String message = null;
    private String describeResult(long code) {
        return describeResultWithArg(code, "");
    }
    private String describeResultWithArg(long code, String arg1) {
        return formatResultMessage(code, arg1, "");
    }
    private String formatResultMessage(long code, String arg1, String arg2) {
        String meaning = TeIDResultCode.getEnum(code).getMeaning();
        if (TextUtils.isEmpty(arg1)) {
            message = meaning;
        }
        else {
            if (TextUtils.isEmpty(arg2)) {
                message = meaning + "(" + arg1 + ")";
            } else {
                message = meaning + "(" + arg2 + "->" + arg1 + ")";
            }
        }
        return message;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String msg) {
        message = msg;
    }

    /**
     * Written only by buildEidInfoResult. It starts at 0 and keeps its previous value whenever
     * that method leaves it unset.
     */
    private int guiEnvType = 0;
    /**
     * 获得GUI运行环境类型
     */
    public int getGuiEnvType() {
        return guiEnvType;
    }

    /**
     * Nothing else removes entries, so without this call each status-list scan adds to or
     * overwrites the keys left by earlier scans.
     */
    public void clearCarrierPackages() {
        carrierPackages.clear();
    }

    private String getCarrierLabel() {
        ServiceLinker linker= ServiceLinker.getInstance(appContext);
        TeID_RespParams params = linker.buildCarrierLabel("1020A0B004050607");
        if (params.isOK == false) {
            String msg = "getCarrierLabel - reqBuildCarrierLabel失败";
            Logger2.log(msg);
            return "";
        }
        String carrierLabel = "";
        try {
            JSONObject jsonContent = new JSONObject(params.more);
            String result = jsonContent.getString("result");
            if (result.equals("00")) {
                carrierLabel = jsonContent.getString("carrier_label");
                String msg = "getCarrierLabel - 组装完成：carrierLabel = " + carrierLabel;
                Logger2.log(msg);
            }
            else {
                String resultDetail = jsonContent.getString("result_detail");
                String msg = "getCarrierLabel - reqBuildCarrierLabel失败：" + resultDetail;
                Logger2.log(msg);
            }
        } catch (JSONException e) {
            String msg = "getCarrierLabel - json错误：" + e.toString();
            Logger2.log(msg);
        }
        return carrierLabel;
    }

    /**
     * Keys come from SdkUtils.makeKey(merchantName, idcarrier). Values are package names, or the
     * marker string that linkEidServiceStatusList stores for the manufacturer provider.
     */
    private Map<String, String> carrierPackages = null;        // 将idCarrier与engine所在package关联起来
    // 以下主要关联普通eID服务
    // -------------------------------------------------------------------------------------------------------------
    /**
     * 检查是否存在可用的eID移动服务
     * @param merchantName 厂商名
     * @param serviceId 签发方（SP）标识
     * @param channel 选择存储域
     * @param createNow true：立即状态创建；false：延迟创建
     * @param usedFor 检索用途，auth：用于鉴权；app_req_code：用于app接入权限码检查
     * @param ignoreNonDevice 传给SPL处理
     * @return true：找到eID移动服务；false：未找到
     */
    public boolean checkService(String merchantName, String serviceId, String channel,
                                boolean createNow, String usedFor, boolean ignoreNonDevice) {
        // Returns whether an adapter was left set, not whether a hit was found. A service that
        // binds but whose tag is not a hit still leaves its adapter, so the method returns true
        // with eidHit false. The outer loop stops at the first hit, while the inner loop stops
        // after the first class name that binds in a package, hit or not. The adapter's binding
        // stays open on return, so the caller ends it later with unlinkEidService.
        Logger2.log("checkService - manufacturer = " + merchantName);
        Logger2.log("checkService - serviceId = " + serviceId);
        Logger2.log("checkService - channelTarget = " + channel);
        Logger2.log("checkService - createNow = " + createNow);
        Logger2.log("checkService - usedFor = " + usedFor);
        // Cleared so a failed search leaves no adapter or hit from an earlier call.
        eidAdapter = null;
        eidHit = false;
        lastResult = TeIDServiceResult.TEID_SUCCESS.getIndex();
        boolean hit = false;

        SplManager splManager = SplManager.getInstance(appContext);
        // A null list means SPL handling failed. A non-null but empty list leaves no adapter, and
        // the method returns false.
        ArrayList<EngineInfo> engineInfoList = splManager.handleSpl(merchantName, channel, ignoreNonDevice);
        if (engineInfoList == null) {
            // getSplValue must then hold a decimal number, or parseLong throws. Values 1 and 2
            // each get their own message, and any other value keeps the current message.
            long splCode = Long.parseLong(splManager.getSplValue());
            if (1L == splCode) {
                setMessage("SPL数据解析出错");
            } else if (2L == splCode) {
                setMessage("无可用的eID");
            }
            Logger2.log("checkService - handleSPL failed!");
            return false;
        }

        // SPL数据源没有错误，肯定有结果
        sortByPriority(engineInfoList);
        for (EngineInfo engineInfo : engineInfoList) {
            if (hit) {
                break;
            }
            String appName = engineInfo.getName();
            String pkgName = engineInfo.getPkgName();
            boolean isWallet = false;
            // Wallet packages get a third attempt with the pay service class further down. Other
            // packages try only the first two class names.
            if (pkgName.contains("com.vivo.wallet")) {
                isWallet = true;
            }
            String channelName = engineInfo.getChannel();
            String priority = engineInfo.getPriority();
            // One SPL entry can list several packages separated by '|', so "a.b|c.d" is tried as
            // a.b and then c.d. The escape is needed because split takes a regex, and a bare |
            // would match the empty string.
            String[] packageNameEntries = pkgName.split("\\|");
            for (String str : packageNameEntries) {
                pkgName = str;
                // Drops the binding of the package tried before, so the adapter wraps the one bound next.
                unlinkEidService();
                if (isWallet) {
                    String className = "cn.telvotec.service.TeIDEngine";
                    // Class names are tried in the fixed order engine, sign, pay. The first bind
                    // that succeeds ends this package's loop, whatever recordServiceHit returns.
                    if (bindEngineService(pkgName, className)) {
                        hit = recordServiceHit(serviceId, usedFor, createNow,
                                appName, pkgName, className, priority, channelName);
                        break;
                    }
                    className = "cn.telvotec.service.IeIDServiceEngine";
                    if (bindIdService(pkgName, className)) {
                        hit = recordServiceHit(serviceId, usedFor, createNow,
                                appName, pkgName, className, priority, channelName);
                        break;
                    }
                    className = "cn.telvotec.service.pay.IeIDServiceEngine";
                    if (bindPayService(pkgName, className)) {
                        hit = recordServiceHit(serviceId, usedFor, createNow,
                                appName, pkgName, className, priority, channelName);
                        break;
                    }
                } else {
                    String className = "cn.telvotec.service.TeIDEngine";
                    if (bindEngineService(pkgName, className)) {
                        hit = recordServiceHit(serviceId, usedFor, createNow,
                                appName, pkgName, className, priority, channelName);
                        break;
                    }
                    className = "cn.telvotec.service.IeIDServiceEngine";
                    if (bindIdService(pkgName, className)) {
                        hit = recordServiceHit(serviceId, usedFor, createNow,
                                appName, pkgName, className, priority, channelName);
                        break;
                    }
                }
            }
        }
        if (eidAdapter != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查所有eID移动服务
     * @param merchantName 厂商名
     * @param serviceId 签发方（SP）标识
     * @param channel 选择存储域
     * @param statusList 检查结果
     */
    public void checkServiceStatusList(String merchantName, String serviceId, String channel, TeIDStatusList statusList) {
        // Unlike checkService, this never stops early. Every package of every entry is probed,
        // each reachable service adds one TeIDStatus, and ignoreNonDevice is always false. On SPL
        // failure the raw SPL value becomes the message, and statusList is left untouched.
        Logger2.log("checkService_StatusList - serviceId = " + serviceId);
        Logger2.log("checkService_StatusList - channelTarget = " + channel);
        SplManager splManager = SplManager.getInstance(appContext);
        ArrayList<EngineInfo> engineInfoList = splManager.handleSpl(merchantName, channel, false);
        if (engineInfoList == null) {
            String msg = splManager.getSplValue();
            setMessage(msg);
            Logger2.log("checkService_StatusList - handleSPL failed!");
            return;
        }
        sortByPriority(engineInfoList);
        for (EngineInfo engineInfo : engineInfoList) {
            String appName = engineInfo.getName();
            String pkgName = engineInfo.getPkgName();
            boolean isWallet = false;
            if (pkgName.contains("com.vivo.wallet")) {
                isWallet = true;
            }
            // Only a channel of exactly "ese" gives TYPE_ESE. Every other channel is reported as
            // TYPE_SIMEID.
            TeIDType type = TeIDType.TYPE_SIMEID;
            if (engineInfo.getChannel().equals("ese")) {
                type = TeIDType.TYPE_ESE;
            }
            String priority = engineInfo.getPriority();
            String[] packageNameEntries = pkgName.split("\\|");
            // 每个包名都会被检查，找到的状态全部加入statusList
            for (String str : packageNameEntries) {
                pkgName = str;
                if (isWallet) {
                    String className = "cn.telvotec.service.TeIDEngine";
                    // The || short-circuits. If the bind fails, addStatusEntry is skipped. If the
                    // bind succeeds but no adapter can be built, the next class name is tried.
                    // unlinkEidService acts only while connected is true, so calling it after a
                    // failed bind is harmless.
                    if (!bindEngineService(pkgName, className)
                            || !addStatusEntry(serviceId, appName, pkgName, type, statusList)) {
                        unlinkEidService();
                        className = "cn.telvotec.service.IeIDServiceEngine";
                        if (bindIdService(pkgName, className)) {
                            addStatusEntry(serviceId, appName, pkgName, type, statusList);
                        } else {
                            unlinkEidService();
                            className = "cn.telvotec.service.pay.IeIDServiceEngine";
                            if (bindPayService(pkgName, className)) {
                                addStatusEntry(serviceId, appName, pkgName, type, statusList);
                            } else {
                                unlinkEidService();
                            }
                        }
                    }
                }
                else {
                    String className = "cn.telvotec.service.TeIDEngine";
                    if (!bindEngineService(pkgName, className)
                            || !addStatusEntry(serviceId, appName, pkgName, type, statusList)) {
                        unlinkEidService();
                        className = "cn.telvotec.service.IeIDServiceEngine";
                        if (bindIdService(pkgName, className)) {
                            addStatusEntry(serviceId, appName, pkgName, type, statusList);
                        } else {
                            unlinkEidService();
                        }
                    }
                }
            }
        }
    }

    /**
     * 使用一个指定的移动服务
     * @param idCarrier 运营商标识
     */
    public void findOneService(String idCarrier) {
        // Rebinds the package an earlier linkEidServiceStatusList scan recorded for this key and
        // sets eidAdapter for it. It uses the serviceId stored by configureService. The key must
        // be one built by SdkUtils.makeKey, since the map holds no other keys. An unknown key
        // leaves eidAdapter null. When every bind fails, eidAdapter keeps its previous value.
        String pkgName = carrierPackages.get(idCarrier);
        Logger2.log("findOneService - pkgName = " + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            eidAdapter = null;
            return;
        }

        // The marker value needs no binding; the provider object is created directly.
        if (pkgName.equals("huawei_wallet")) {
            eidAdapter = new HuaweiEidProvider(appContext, serviceId);
            return;
        } else if (pkgName.equals("com.vivo.wallet")) {
            String className = "cn.telvotec.service.TeIDEngine";
            if (bindEngineService(pkgName, className) == false) {
                unlinkEidService();
                className = "cn.telvotec.service.IeIDServiceEngine";
                if (bindIdService(pkgName, className)) {
                    chooseAdapter(serviceId);
                }
                else {
                    unlinkEidService();
                    className = "cn.telvotec.service.pay.IeIDServiceEngine";
                    if (bindPayService(pkgName, className)) {
                        chooseAdapter(serviceId);
                    }
                    else {
                        unlinkEidService();
                    }
                }
            }
            else {
                chooseAdapter(serviceId);
            }
            return;
        } else {
            String className = "cn.telvotec.service.TeIDEngine";
            if (bindEngineService(pkgName, className) == false) {
                unlinkEidService();
                className = "cn.telvotec.service.IeIDServiceEngine";
                if (bindIdService(pkgName, className)) {
                    chooseAdapter(serviceId);
                }
                else {
                    unlinkEidService();
                }
            }
            else {
                chooseAdapter(serviceId);
            }
        }
    }
    /**
     * Wraps whichever engine field is set, tested in the order pay, sign, engine. When none is set
     * it nulls eidAdapter, whereas recordServiceHit leaves the field unchanged in that case.
     */
    void chooseAdapter(String serviceId) {
        if (payEngine != null) {
            eidAdapter = new EidPayService(payEngine, serviceId);
        }
        else if (signEngine != null) {
            eidAdapter = new SignAdapter(signEngine, serviceId);
        }
        else if (engine != null) {
            eidAdapter = new TeIDEngineClient(appContext, engine, serviceId);
        }
        else {
            eidAdapter = null;
        }
    }

    /**
     * 配置服务
     * @param serviceId 签发方（SP）标识serviceId
     * @param ignoreNonDevice true：表示未关联到eID设备的检查结果不会被更新至LocalDataStore中
     * @param createNow true：立即状态创建；false：延迟状态创建
     * @param autoCreate 端侧eID应用独立创建
     *                   true: eID应用可自行创建
     *                   false: eID应用不可自行创建
     */
    public void configureService(String serviceId, boolean ignoreNonDevice, boolean createNow, boolean autoCreate) {
        // Only stores options for later linkEidService calls; nothing is bound or queried here.
        // Until it is called again, the values from the previous call stay in force.
        lastResult = TeIDServiceResult.TEID_SUCCESS.getIndex();
        this.serviceId = serviceId;
        this.ignoreNonDevice = ignoreNonDevice;
        this.createNow = createNow;
        this.autoCreate = autoCreate;
    }

    /**
     * 关联elD服务
     * @param channel 选择存储域，如all或ese
     * @param usedFor 检索用途：auth，app_req_code
     */
    public void linkEidService(String channel, String usedFor) {
        // Clears the adapter and tag first. If SdkUtils matches the manufacturer and channel is
        // "ese" or "all", that manufacturer's provider is tried first, with autoCreate passed to
        // its ability query. A hit there uses the same auth and app_req_code rules as
        // recordServiceHit, is stored with priority -1 and channel "ese", and ends the call.
        // Otherwise checkService runs.
        Logger2.log("linkeIDService - serviceId = \"" + serviceId + "\"");
        Logger2.log("linkeIDService - channelTag = \"" + channel + "\"");
        Logger2.log("linkeIDService - usedFor = \"" + usedFor + "\"");
        Logger2.log("linkeIDService - ignoreNonDevice = \"" + ignoreNonDevice + "\"");
        eidAdapter = null;
        eidAbilitiesTag = null;
        String manufacturer = SdkUtils.getManufacturer();
        if (SdkUtils.isHuaweiOrHonor(manufacturer)) {
            if (channel.equals("ese") || channel.equals("all")) {
                eidAdapter = new HuaweiEidProvider(appContext, serviceId);
                LocalDataStore localDataStore = LocalDataStore.getInstance(appContext);
                // The query runs under the instance lock that unlinkEidService and
                // buildEidInfoResult also take, so it cannot overlap an unbind or a signApply made
                // through this manager.
                synchronized (this) {
                    TeIDAbilitiesTagResult res = new TeIDAbilitiesTagResult();
                    long code = eidAdapter.queryAbilities(autoCreate, res);
                    if (code == TeIDServiceResult.TEID_SUCCESS.getIndex()) {
                        eidAbilitiesTag = res.tag;
                        // The SPL search is skipped here, and the provider stays as eidAdapter
                        // even when its tag is not a hit.
                        if (ignoreNonDevice) {
                            setMessage(eidAdapter.getMessage());
                            return;
                        }
                    } else {
                        // Only auth records the failure code; other uses fall through to the SPL
                        // search.
                        if (usedFor.equals("auth")) {
                            lastResult = code;
                            if (ignoreNonDevice) {
                                setMessage(eidAdapter.getMessage());
                                return;
                            }
                        }
                    }
                }

                Logger2.log("linkeIDService - eIDAbilitiesTag = \"" + eidAbilitiesTag + "\"");
                if (eidAbilitiesTag != null) {
                    Logger2.log("linkeIDService - get huawei eIDAbilitiesTag success");
                    if (usedFor.equals("auth")) {
                        if (SdkUtils.isEidAvailableTag(eidAbilitiesTag.getIndex())) {
                            eidHit = true;
                            this.channel = "ese";
                            localDataStore.putString("SP_HIT_APP_NAME", "huawei");
                            localDataStore.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
                            localDataStore.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
                            localDataStore.putInt("SP_HIT_PRIORITY", -1);
                            localDataStore.putString("SP_HIT_CHANNEL", this.channel);
                            localDataStore.putBoolean("SP_HIT_EID_STATE", eidHit);
                            localDataStore.putLong("SP_HIT_EID_ABILITIES_TAG", eidAbilitiesTag.getIndex());
                            return;
                        }
                        else if (SdkUtils.isNotAvailableTag(eidAbilitiesTag.getIndex()) && createNow) {
                            eidHit = false;
                            this.channel = "ese";
                            localDataStore.putString("SP_HIT_APP_NAME", "huawei");
                            localDataStore.putString("SP_HIT_PKG_NAME", "com.huawei.wallet");
                            localDataStore.putString("SP_HIT_SERVICE_NAME", "service in huawei wallet sdk");
                            localDataStore.putInt("SP_HIT_PRIORITY", -1);
                            localDataStore.putString("SP_HIT_CHANNEL", this.channel);
                            localDataStore.putBoolean("SP_HIT_EID_STATE", eidHit);
                            localDataStore.putLong("SP_HIT_EID_ABILITIES_TAG", eidAbilitiesTag.getIndex());
                            return;
                        }
                    }
                    else if (usedFor.equals("app_req_code")) {
                        if (SdkUtils.isAvailableTag(eidAbilitiesTag.getIndex())) {
                            return;
                        }
                    }
                } else {
                    Logger2.log("linkeIDService - get huawei or honor eIDAbilitiesTag failed, will continue check others' services");
                }
            }
        }

        // Reached when the manufacturer branch was skipped or found no hit. checkService first
        // clears eidAdapter, eidHit and lastResult, so the provider and any failure code stored
        // above are discarded.
        boolean rval = checkService(manufacturer, serviceId, channel, createNow, usedFor, ignoreNonDevice);
        if (rval) {
            Logger2.log("linkeIDService - 发现eID移动服务");
            if (usedFor.equals("auth")) {
                if (isEidHit()) {
                    Logger2.log("linkeIDService - 有可用的eID");
                }
                else {
                    Logger2.log("linkeIDService - 无可用的eID");
                }
            }
        }
        else {
            Logger2.log("linkeIDService - 无可用的eID移动服务");
        }
    }

    /**
     * 关联elD服务
     * @param channel 选择存储域
     * @param statusList 检查结果
     */
    public void linkEidServiceStatusList(String channel, TeIDStatusList statusList) {
        // Builds the full status list. When SdkUtils matches the manufacturer, one TYPE_ESE entry
        // from its provider comes first, with the manufacturer string as issuer. An available eID
        // that answers signApply is mapped to the marker value so findOneService can recreate the
        // provider. Unlike linkEidService, the channel is not checked first. The local adapter
        // shadows the field, so the shared eidAdapter is untouched. checkServiceStatusList then
        // appends the SPL services.
        Logger2.log("linkeIDService_StatusList - serviceId = \"" + serviceId + "\"");
        Logger2.log("linkeIDService_StatusList - channelTag = \"" + channel + "\"");

        String manufacturer = SdkUtils.getManufacturer();
        if (SdkUtils.isHuaweiOrHonor(manufacturer)) {
            EidProvider eidAdapter = new HuaweiEidProvider(appContext, serviceId);
            TeIDStatus status = new TeIDStatus();
            status.seteIDType(TeIDType.TYPE_ESE);
            status.setIssuer(manufacturer);
            TeIDAbilitiesTagResult res = new TeIDAbilitiesTagResult();
            long ret = eidAdapter.queryAbilities(false, res);
            if (TeIDResultCode.RC_00.getIndex() == ret) {
                status.seteIDAbilitiesTag(res.tag);
                if (SdkUtils.isEidAvailableTag(res.tag.getIndex())) {
                    TeIDInfo info = new TeIDInfo();
                    ret = eidAdapter.signApply(info);
                    if (TeIDResultCode.RC_00.getIndex() == ret) {
                        status.seteIDInfo(info);
                        carrierPackages.put(SdkUtils.makeKey(manufacturer, info.getIdcarrier()), "huawei_wallet");
                    }
                    else {
                        status.seteIDInfo(null);
                    }
                }
            }
            else {
                String code = eidAdapter.getMessage();
                Logger2.log("geteIDAbilitiesTag失败 = " + code);
                status.seteIDAbilitiesTag(null);
            }
            statusList.statusList.add(status);
        }

        checkServiceStatusList(manufacturer, serviceId, channel, statusList);
    }

    /**
     * 解除与eID移动服务的绑定
     */
    public void unlinkEidService() {
        // Unbinds at most one connection per call, chosen by the first non-null engine field in
        // the order engine, sign, pay, and nulls that field. connected is reset whichever field
        // was found. The lock keeps this from running during the locked signApply or manufacturer
        // query.
        synchronized (this) {
            Logger2.log("unlinkeIDService BEGIN connected = " + connected);
            if (connected) {
                Context context = appContext.getApplicationContext();
                if (engine != null) {
                    Logger2.log("unlinkeIDService unbindService - engineConnection");
                    context.unbindService(engineConnection);
                    engine = null;
                }
                else if (signEngine != null) {
                    Logger2.log("unlinkeIDService unbindService - serviceConnection");
                    context.unbindService(serviceConnection);
                    signEngine = null;
                }
                else if (payEngine != null) {
                    Logger2.log("unlinkeIDService unbindService - payServiceConnection");
                    context.unbindService(payConnection);
                    payEngine = null;
                }
                connected = false;
                Logger2.log("unlinkeIDService unbindService END");
            } else {
                Logger2.log("unlinkeIDService END connected is false");
            }
        }
    }

    /**
     * 获得eID信息
     * @param methodName  发起eID信息获取的接口方法名
     * @param type        指令类型
     * @param policy      GUI运行环境类型的选择策略：TEE、REE、auto
     * @param result      组装完成的指令
     * @return  RC_00：成功；RC_02：失败
     */
    public long buildEidInfoResult(String methodName, int type,
                                   GuiEnvTypeSelectPolicy policy,
                                   StringResult result) {
        // Reads the bound service's eID info through signApply. If the carrier field and GUI
        // environment check out, it writes a SignCommand into result.data. eidAdapter must already
        // be set by linkEidService or findOneService, since it is dereferenced without a check.
        // Every failure returns RC_02 and stores methodName followed by the reason as the message.
        // Success returns RC_00 and clears the message.
        String eidInfo = "";

        TeIDInfo info = new TeIDInfo();
        long ret = 0;
        // Holding the lock means unlinkEidService cannot drop the binding partway through this
        // call.
        synchronized (this) {
            ret = eidAdapter.signApply(info);
        }
        if (TeIDResultCode.RC_00.getIndex() != ret) {
            String code = eidAdapter.getMessage() + "(" + ret + ")";
            setMessage(methodName + "->" + code);
            return TeIDResultCode.RC_02.getIndex();
        }
        String idcarrier = info.getIdcarrier();
        Logger2.log("idcarrier = \"" + idcarrier + "\"");
        if (TextUtils.isEmpty(idcarrier)) {
            setMessage(methodName + "->idcarrier为空");
            return TeIDResultCode.RC_02.getIndex();
        }

        byte[] carrierBytes = null;
        String agreeVersion = info.getAgreeVersion();
        Logger2.log("agreeVersion = \"" + agreeVersion + "\"");
        // An empty or "00" agreeVersion requires the carrier field to decode to exactly 8 bytes,
        // and any other version requires exactly 122. In both branches hex is tried before base64.
        // For example, a 16-character hex string decodes to 8 bytes and passes the first check.
        if ("".equals(agreeVersion) || "00".equals(agreeVersion)) {
            if (ByteConverter.isHexString(idcarrier)) {
                carrierBytes = ByteConverter.hexToBytes(idcarrier);
            } else {
                carrierBytes = ByteConverter.base64Decode(idcarrier);
                // A null from base64Decode counts as a decode failure. The hex path is not
                // checked, because isHexString has already accepted the string.
                if (carrierBytes == null) {
                    String code = "对carrierID进行base64解码失败";
                    setMessage(methodName + "->" + code);
                    return TeIDResultCode.RC_02.getIndex();
                }
            }
            Logger2.log("carrierID length = " + carrierBytes.length);
            if (carrierBytes.length != 8) {
                String code = "carrierID长度无效";
                setMessage(methodName + "->" + code);
                return TeIDResultCode.RC_02.getIndex();
            }
        }
        else {
            if (ByteConverter.isHexString(idcarrier)) {
                carrierBytes = ByteConverter.hexToBytes(idcarrier);
            } else {
                carrierBytes = ByteConverter.base64Decode(idcarrier);
                if (carrierBytes == null) {
                    String code = "对carrierLabel进行base64解码失败";
                    setMessage(methodName + "->" + code);
                    return TeIDResultCode.RC_02.getIndex();
                }
            }
            Logger2.log("carrierLabel length = " + carrierBytes.length);
            if (carrierBytes.length != 122) {
                String code = "carrierLabel长度无效";
                setMessage(methodName + "->" + code);
                return TeIDResultCode.RC_02.getIndex();
            }
        }

        String guiEnvType = info.getGuiEnvType();
        Logger2.log("guiEnvTypeChecked = \"" + guiEnvType + "\"");
        if (TextUtils.isEmpty(guiEnvType)) {
            String msg = "TeIDInfo#guiEnvType为空";
            setMessage(methodName + "->" + msg);
            return TeIDResultCode.RC_02.getIndex();
        }
        // Under TYPE_AUTO the service's own type decides: "01" gives TEE, "02" or "03" give REE,
        // and any other value leaves this.guiEnvType unchanged while still succeeding. For other
        // policies, TEE is chosen when the policy is TYPE_TEE or the service reports "01".
        // Otherwise REE is chosen when the policy is TYPE_REE or the service reports "02". For
        // example, TYPE_TEE with "02" yields TEE.
        if (GuiEnvTypeSelectPolicy.TYPE_AUTO == policy) {
            if ("01".equals(guiEnvType)) {
                // The stored number is the policy's own value parsed as base-10, not the service's
                // two-digit code.
                this.guiEnvType = Integer.parseInt(GuiEnvTypeSelectPolicy.TYPE_TEE.getValue(), 10);
            }
            else if ("02".equals(guiEnvType) || "03".equals(guiEnvType)) {
                this.guiEnvType = Integer.parseInt(GuiEnvTypeSelectPolicy.TYPE_REE.getValue(), 10);
            }
        }
        else if (GuiEnvTypeSelectPolicy.TYPE_TEE == policy || "01".equals(guiEnvType)) {
            this.guiEnvType = Integer.parseInt(GuiEnvTypeSelectPolicy.TYPE_TEE.getValue(), 10);
        }
        else if (GuiEnvTypeSelectPolicy.TYPE_REE == policy || "02".equals(guiEnvType)) {
            this.guiEnvType = Integer.parseInt(GuiEnvTypeSelectPolicy.TYPE_REE.getValue(), 10);
        }
        else {
            String msg = policy + "策略不支持";
            setMessage(methodName + "->" + msg);
            return TeIDResultCode.RC_02.getIndex();
        }

        // Fields are appended in call order: version, then the one-byte type, then the carrier
        // bytes.
        eidInfo = new SignCommand()
                .appendVersion()
                .appendByte(type)
                .appendBytes(carrierBytes)
                .build();
        result.data = eidInfo;
        setMessage("");
        return TeIDResultCode.RC_00.getIndex();
    }

    /**
     * 准备短信签名参数
     * @param mobileNo 手机号码
     */
    public String prepareSmsPacket(String mobileNo) {
        // Builds version, type byte 2 and mobileNo as data. It needs no bound service and changes
        // no state. The number is written to the log exactly as given.
        Logger2.log("prepareSmsPacket - mobileNo = \"" + mobileNo + "\"");
        return new SignCommand()
                .appendVersion()
                .appendByte(2)
                .appendData(mobileNo)
                .build();
    }

    /**
     * 准备默认参数
     */
    public String buildDefaultPacket() {
        // Builds only the version and type byte 1. Like prepareSmsPacket, it does not use the
        // bound service.
        return  new SignCommand()
                .appendVersion()
                .appendByte(1)
                .build();
    }

    // -------------------------------------------------------------------------------------------------------------
    /**
     * 绑定支付类型的eID服务
     */
    private ServiceConnection payConnection = new ServiceConnection() {
        // payEngine is stored before openEngine, so it is already set when the waiting
        // bindPayService returns and chooseAdapter or recordServiceHit reads it.
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.log("payServiceConnection - onServiceConnected");
            payEngine = IeIDSignEngine.Stub.asInterface(service);
            connected = waiter.openEngine();
        }
        // Clearing connected makes a later unlinkEidService skip unbinding. payEngine itself is
        // left set.
        public void onServiceDisconnected(ComponentName name) {
            Logger2.log("payServiceConnection - onServiceDisconnected");
            connected = false;
            waiter.releaseEngine();
        }
    };

    /**
     * 绑定签名类型的eID服务
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Follows the same steps as payConnection, but fills signEngine, which SignAdapter wraps.
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.log("serviceConnection - onServiceConnected");
            signEngine = cn.telvotec.service.IeIDSignEngine.Stub.asInterface(service);
            connected = waiter.openEngine();
        }
        public void onServiceDisconnected(ComponentName name) {
            Logger2.log("serviceConnection - onServiceDisconnected");
            connected = false;
            waiter.releaseEngine();
        }
    };

    /**
     * 绑定普通eID服务
     */
    private ServiceConnection engineConnection = new ServiceConnection() {
        // Follows the same steps as payConnection, but fills engine, which TeIDEngineClient wraps.
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.log("engineConnection - onServiceConnected");
            engine = IeIDEngine.Stub.asInterface(service);
            connected = waiter.openEngine();
        }
        public void onServiceDisconnected(ComponentName name) {
            Logger2.log("engineConnection - onServiceDisconnected");
            connected = false;
            waiter.releaseEngine();
        }
    };

}
