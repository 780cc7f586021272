/*
 * Adapts a wallet eID client to the EidService contract. Each override calls one wallet-client
 * method, logs before and after the call, and turns the wallet's answer into a TeIDServiceResult
 * index. On failure, fetchEidInfo and fetchQrCode instead return the wallet's own numeric code.
 * Every operation rewrites lastMessage: it is cleared on success and set to a description plus the
 * raw code on failure, so getMessage only reflects the most recent call. The appId given at
 * construction feeds both the identity-info request and the signing request.
 */
package cn.telvotec.mobile.opensdk.engine2;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.protocol.AbilitiesHolder;
import cn.telvotec.mobile.opensdk.protocol.DataHolder;
import cn.telvotec.mobile.opensdk.protocol.EidService;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;
import cn.telvotec.service.defines.TeIDServiceResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 华为钱包 eID
 * 
 * @see EidService
 */
public class HuaweiEidService extends EidService
{
	public static final String LOG_PREFIX = "Huawei eID -> ";
	/**
	 * Wallet result codes arrive as strings, and only this value counts as success in
	 * fetchEidInfo, transmitSignData and fetchQrCode.
	 */
	public static final String SUCCESS_CODE = "0";
	/**
	 * Compared against the string code in transmitSignData; checkAvailable and createEid test the
	 * same value as the integer 1010.
	 */
	public static final String USER_CANCELLED_CODE = "1010";
	
	/**
	 * Created only by the public constructor and used by every operation; the private no-argument
	 * constructor stops outside code from building an instance without a client.
	 */
	private com.telvotec.wallet.api.EidAuthApi walletClient;
	/**
	 * Outcome text of the latest operation; it starts empty and is reset to empty after each
	 * success.
	 */
	private String lastMessage = "";
	/**
	 * Taken from the constructor's second argument and sent as the request data in fetchEidInfo
	 * and as the signing request's appId.
	 */
	private String appId = "";	


	private HuaweiEidService()
	{
	}

	
	/**
	 * 构造函数, 创建华为钱包客户端
	 */

	public HuaweiEidService(Context context, String weakCfg)
	{
		walletClient = new com.telvotec.wallet.api.EidAuthApi(context);
		Logger2.log(LOG_PREFIX + "huawei wallet SDK：WalletEidSDK-8.1.12.300");
		this.appId = weakCfg;
	}

	// 签名请求使用的 json 数据

	private String buildPassJson(String order) {
		// Only authData changes per call; every other value is constant, and fields holds one
		// appendFields entry and one commonFields entry, each a key/value/label triple.
		JSONObject rootData = new JSONObject();
		try {
			rootData.put("formatVersion", "1");
			rootData.put("passTypeIdentifier", "pass.type.eid.protocol");
			rootData.put("passStyleIdentifier", "pass.style.eid.protocol.public");
			rootData.put("organizationName", "issuer.example");
			rootData.put("organizationPassId", "ORGANIZATION_PASS_ID");
			rootData.put("authData", order);

			JSONObject fields = new JSONObject();
			JSONArray appendFields = new JSONArray();
			JSONObject appendField = new JSONObject();
			appendField.put("key", "protocolDetail");
			appendField.put("value", "https://XXXX");
			appendField.put("label", "协议详情");
			appendFields.put(appendField);
			fields.put("appendFields", appendFields);

			JSONArray commonFields = new JSONArray();
			JSONObject commonField = new JSONObject();
			commonField.put("key", "protocolStyle");
			commonField.put("value", "XXXX");
			commonField.put("label", "电子协议");
			commonFields.put(commonField);
			fields.put("commonFields", commonFields);

			rootData.put("fields", fields);
		} catch (JSONException e) {
			// Any JSONException yields an empty string instead of partially built JSON, and
			// transmitSignData sends that result as is.
			return "";
		}
		return rootData.toString();
	}

	/**
	 * 华为钱包-数字身份可用性检查
	 */
	@Override
	public long checkAvailable(AbilitiesHolder holder)
	{
		Logger2.log(LOG_PREFIX + "eIDAvailable BEGIN");
		// The returned integer encodes provisioning state: 0 means none, 1 digital ID only, 2
		// both, 1010 a user cancel, and any other value a general error.
		int available = walletClient.eidAvailable(false);
		Logger2.log(LOG_PREFIX + "eIDAvailable END ret = " + available);

		if (available == 0)
		{
			// 未开通eID
			lastMessage = "未开通eID（" + available + "）";
			// 给与信息
			holder.abilities = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL
					.getIndex());
			// Lacking eID is still reported as success, because the state travels in
			// holder.abilities, so callers must read the holder and not only the return value.
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		}
		else if (available == 1)
		{
			// 仅开通eID数字身份
			lastMessage = "仅开通eID数字身份（" + available + "）";
			// 给与信息
			holder.abilities = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID
					.getIndex());
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		}
		else if (available == 2)
		{
			// eID数字身份以及eID都已开通
			lastMessage = "";
			holder.abilities = TeIDAbilitiesTag.getEnum(TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID
					.getIndex());
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		}
		else if (available == 1010)
		{
			// 用户主动取消
			lastMessage = "用户主动取消（" + available + "）";
			// The cancel and error branches leave holder.abilities untouched.
			return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
		}
		else
		{
			// 其他异常
			lastMessage = "通用错误（" + available + "）";
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
		}
	}
	


	/**
	 * 华为钱包-开通数字身份
	 */
	@Override
	public long createEid()
	{
		Logger2.log(LOG_PREFIX + "createeID BEGIN");
		int createResult = walletClient.createEid();
		Logger2.log(LOG_PREFIX + "createeID END ret = " + createResult);

		// The wallet's integer is compared with the success enum's index, and each other known
		// code maps to a specific result; for example 1014 returns TEID_ESE_APP_NO_INSTALLED with
		// a message ending in (1014).
		if (createResult == TeIDServiceResult.TEID_SUCCESS.getIndex())
		{
			// 开通成功
			lastMessage = "";
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		}

		else if (createResult == 1008)
		{
			// 华为钱包接口不支持
			lastMessage = "华为钱包接口不支持（" + createResult + "）";
			return TeIDServiceResult.TEID_ESE_APP_NOT_COMPATIBLE.getIndex();
		}

		else if (createResult == 1010)
		{
			// 用户主动取消
			lastMessage = "eID开通阶段用户主动取消（" + createResult + "）";
			return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
		}

		else if (createResult == 1012)
		{
			// 华为钱包账户登录失败
			lastMessage = "华为钱包账户登录失败（" + createResult + "）";
			return TeIDServiceResult.TEID_ESE_APP_ACCOUNT_ERROR.getIndex();
		}

		else if (createResult == 1013)
		{
			// 当前设备不支持开通eID
			lastMessage = "当前设备不支持开通eID（" + createResult + "）";
			return TeIDServiceResult.TEID_DEVICE_NOT_SUPPORT.getIndex();
		}

		else if (createResult == 1014)
		{
			// 华为钱包未安装
			lastMessage = "华为钱包未安装（" + createResult + "）";
			return TeIDServiceResult.TEID_ESE_APP_NO_INSTALLED.getIndex();
		}

		else
		{
			// 其他异常
			lastMessage = "通用错误（" + createResult + "）";
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
		}
	}

	/**
	 * 华为钱包 获取数字身份信息
	 */
	@Override
	public long fetchEidInfo(TeIDInfo tIDInfo)
	{
		com.telvotec.wallet.api.EidApplyRequest applyRequest = new com.telvotec.wallet.api.EidApplyRequest();
		applyRequest.data = this.appId;
		
		Logger2.log(LOG_PREFIX + "signApply BEGIN");
		com.telvotec.wallet.api.SignIdResult signIdResult = walletClient.getSignIdApply(applyRequest);
		Logger2.log(LOG_PREFIX + "signApply END");

		String resultCode = signIdResult.code;
		Logger2.log(LOG_PREFIX + "signApply resultCode = \"" + resultCode + "\"");
		// On failure, the wallet's description and code form lastMessage, so desc "x" with code
		// "1012" gives "x(1012)".
		if (!resultCode.equals(SUCCESS_CODE))
		{
			// Unlike checkAvailable and createEid, this path returns the wallet code itself,
			// parsed as a decimal integer, so "1012" yields 1012 rather than a mapped
			// TeIDServiceResult index.
			lastMessage = signIdResult.desc + "(" + resultCode + ")";
			Logger2.log(LOG_PREFIX + "" + lastMessage);
			// 给与信息
			return Integer.parseInt(signIdResult.code, 10);
		}
		else
		{
			// 给予信息
			com.telvotec.wallet.api.SignIdInfo signIdInfo = signIdResult.signIdInfo;
			// Copies the seven signIdInfo fields into the caller's TeIDInfo; the logs below read
			// them back through the getters.
			tIDInfo.setIdcarrier(signIdInfo.idcarrier);
			tIDInfo.setIssuerOrg(signIdInfo.issuerOrg);
			tIDInfo.setCarrierType(signIdInfo.carrierType);
			tIDInfo.setCosVersion(signIdInfo.cosVersion);
			tIDInfo.setFwVersion(signIdInfo.fwVersion);
			tIDInfo.setDeveloper(signIdInfo.developer);
			tIDInfo.setAppletVersion(signIdInfo.appletVersion);
			Logger2.log(LOG_PREFIX + "idcarrier = \"" + tIDInfo.getIdcarrier() + "\"");
			Logger2.log(LOG_PREFIX + "issuerOrg = \"" + tIDInfo.getIssuerOrg() + "\"");
			Logger2.log(LOG_PREFIX + "carrierType = \"" + tIDInfo.getCarrierType() + "\"");
			Logger2.log(LOG_PREFIX + "cosVersion = \"" + tIDInfo.getCosVersion() + "\"");
			Logger2.log(LOG_PREFIX + "fwVersion = \"" + tIDInfo.getFwVersion() + "\"");
			Logger2.log(LOG_PREFIX + "developer = \"" + tIDInfo.getDeveloper() + "\"");
			Logger2.log(LOG_PREFIX + "appletVersion = \"" + tIDInfo.getAppletVersion() + "\"");
			lastMessage = "";
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		}
	}

	/**
	 * 华为钱包签名框架
	 */
	@Override
	public long transmitSignData(String order, DataHolder signedData)
	{
		Logger2.log(LOG_PREFIX + "transmit - signData = \"" + order + "\"");

		// The caller's order becomes the authData of the pass JSON.
		String passData = buildPassJson(order);
		com.telvotec.wallet.api.SignInfoRequest signRequest = new com.telvotec.wallet.api.SignInfoRequest();
		signRequest.appId = this.appId;
		signRequest.jsonParams = order;
		signRequest.jsonParams = passData;

		Logger2.log(LOG_PREFIX + "sign BEGIN");
		com.telvotec.wallet.api.SignInfoResult signResult = walletClient.acquireSignInfo(signRequest);
		Logger2.log(LOG_PREFIX + "sign END");

		final String resultCode = signResult.code;
		Logger2.log(LOG_PREFIX + "transmit - resultCode = \"" + resultCode + "\"");
		if (!resultCode.equals(SUCCESS_CODE))
		{
			// 其他异常
			lastMessage = signResult.desc + "(" + resultCode + ")";
			Logger2.log(LOG_PREFIX + "" + lastMessage);
			// A code equal to 1010 replaces the generic message with a cancel message and returns
			// TEID_USER_CANCELLED; every other non-success code returns TEID_COMMON_ERROR.
			if (resultCode.equalsIgnoreCase(USER_CANCELLED_CODE))
			{
				lastMessage = "用户主动取消操作" + "(" + resultCode + ")";
				Logger2.log(LOG_PREFIX + "" + lastMessage);
				return TeIDServiceResult.TEID_USER_CANCELLED.getIndex();
			}
			
			// On both failure paths signedData is never written, so the holder keeps whatever it
			// held before.
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
		}
		// 返回信息
		signedData.data = signResult.signature;
		lastMessage = "";
		return TeIDServiceResult.TEID_SUCCESS.getIndex();
	}

	/**
	 * 华为钱包 二维码
	 */
	@Override
	public long fetchQrCode(DataHolder signedData)
	{
		Logger2.log(LOG_PREFIX + "getQRCode BEGIN");
		com.telvotec.wallet.api.QrCodeResult qrCodeResult = walletClient.getEidQrCode();
		Logger2.log(LOG_PREFIX + "getQRCode END");

		final String resultCode = qrCodeResult.code;
		// As in fetchEidInfo, a failure returns the wallet code parsed as a decimal integer, and
		// the message is prefixed with the operation name.
		if (!resultCode.equals(SUCCESS_CODE))
		{
			// 其他异常
			lastMessage = "geteIDAppReqCode - " + qrCodeResult.desc + "(" + resultCode + ")";
			Logger2.log(LOG_PREFIX + "" + lastMessage);
			// 给与提示
			return Integer.parseInt(qrCodeResult.code, 10);
		}
		else
		{
			// 给予信息
			signedData.data = qrCodeResult.qrCode;
			// The QR content is logged in full after it is stored in the holder.
			Logger2.log(LOG_PREFIX + "geteIDAppReqCode - eIDDigId = \"" + signedData.data + "\"");
			lastMessage = "";
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		}
	}

	/**
	 * 内部消息
	 */
	@Override
	public String getMessage()
	{
		// Returns the text left by the last operation called, which is empty after any success.
		return this.lastMessage;
	}
}
