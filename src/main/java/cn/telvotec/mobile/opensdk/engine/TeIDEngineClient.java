/*
 * Adapts an IeIDEngine service object to the EidProvider operations. Each operation makes one
 * engine call, treats a nonzero result code as failure, parses the JSON result detail, and copies
 * the parsed fields into the object the caller passed in. Every outcome writes the shared
 * lastError field: a failure stores a text message and a success clears it, so getMessage
 * describes only the most recent call. RemoteException and JSONException are caught and turned
 * into the TEID_COMMON_ERROR index. Nonzero engine codes are mapped to that index by
 * queryAbilities, but createEid, signApply, transmit and getQRCode return them unchanged.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDInfo;
import cn.telvotec.mobile.opensdk.core.common.TeID_RespParams;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.service.EIDResult;
import cn.telvotec.mobile.opensdk.service.EidProvider;
import cn.telvotec.mobile.opensdk.service2.ServiceLinker;
import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.pay.RespParams;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pojo.JSONParser;
import cn.telvotec.service.pojo.JSON_eIDAppReqCode;
import cn.telvotec.service.pojo.JSON_eIDRespData;
import cn.telvotec.service.pojo.JSON_eIDState;

import org.json.JSONException;
import org.json.JSONObject;

public class TeIDEngineClient extends EidProvider {
	public  static final String TAG               ="TeIDEngine eID -> ";		
	private Context             context;
	/**
	 * Sent unchanged to engine.eIDAvailable by queryAbilities; it stays empty unless the public
	 * constructor supplies a value.
	 */
	private String              carrierId         ="";
	/**
	 * Failure text for the latest operation, read by getMessage; it starts empty and is reset to
	 * empty by each successful operation.
	 */
	private String              lastError         ="";
	/**
	 * Not null-checked: the public constructor dereferences it at once, so a null engine throws
	 * NullPointerException there, because only RemoteException is caught.
	 */
	private IeIDEngine          engine;

	/**
	 * Stores only the context, which fetchCarrierId passes to ServiceLinker.getInstance; the
	 * public constructor chains here first.
	 */
	private TeIDEngineClient(Context context){
		this.context        = context;
	}
	
	/**
	 * Probes the engine version as soon as the object is built. The outcome is only logged, so a
	 * failing or unparsable version never stops construction.
	 */
	public TeIDEngineClient(Context context,IeIDEngine engine,String carrierId){
		this(context);
		this.engine         = engine;
		this.carrierId      = carrierId;

		try {
			Logger2.log(TAG + "getVersion BEGIN");
			RespParams reps = engine.getVersion();
			Logger2.log(TAG + "getVersion END");
			long resultCode = reps.getResultCode();
			if(resultCode != 0){
				Logger2.log(TAG + "getVerison失败：" + reps.getResultDetail() + "（" + resultCode + "）");
			}else{
				String version = reps.getResultDetail();
				Logger2.log(TAG + "resultDetail = " + version);
				try {
					Logger2.log(TAG + JSONParser.parseVersion(version).toString());
				} catch (JSONException e) {
					Logger2.log(TAG + "parseVersion失败：" + e.toString());
				}	
			}
		} catch (RemoteException e) {
			Logger2.log(TAG + "getVerison失败：" + e.toString());

		}
	}

	/**
	 * 通过服务端解密CarrierLabel获得CarrierId
	 */
	private boolean fetchCarrierId(String carrierLabel,EIDResult result){
		// Returns false on every failure and leaves result.data untouched. Callers must check the
		// return value before reading it.
		ServiceLinker linker     = ServiceLinker.getInstance(context);
		// The label is decrypted by the ServiceLinker singleton, not by the engine; a response
		// whose isOK is false ends the method before any JSON is read.
		TeID_RespParams resp     = linker.decryptCarrierLabel(carrierLabel);
		if(!resp.isOK){
			Logger2.log("fecthCarrierID - reqDecryptCarrierLabel失败");
			return false;
		}
		try {
			JSONObject respObject   = new JSONObject(resp.more);
			String     respCode     = respObject.getString("result");
			// "00" is the only success code; any other code logs result_detail, and a missing
			// result_detail throws JSONException, which also returns false.
			if(!respCode.equals("00")){
				String resultDetail = respObject.getString("result_detail");
				Logger2.log("fecthCarrierID - reqDecryptCarrierLabel失败：" + resultDetail);
				return false;
			}
			// A missing carrier_id key throws JSONException, so result.data is written only when
			// every step has succeeded.
			result.data    = respObject.getString("carrier_id");
		} catch (JSONException e) {
			String errorMsg     = e.toString();
			Logger2.log("fecthCarrierID - json异常：" + errorMsg);
			return false;
		}
		return true;
	}
	
	@Override
	public long queryAbilities(boolean fetch,TeIDAbilitiesTagResult result) {
		try {	
			Logger2.log(TAG + "eIDAvailable BEGIN");
			RespParams resp = engine.eIDAvailable(carrierId);
			Logger2.log(TAG + "eIDAvailable END");

			long resultCode = resp.getResultCode();
			// Any nonzero engine code, including a specific one, is reduced to TEID_COMMON_ERROR
			// here.
			if(resultCode != 0){
				lastError = "geteIDAbilitiesTag失败：" + resp.getResultDetail() + "（" + resultCode + "）";
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();			
			}
			String resultDetail = resp.getResultDetail();
			try {
				JSON_eIDState eIDState = JSONParser.parseeIDState(resultDetail);
				
				String tag = eIDState.getEid_state();
				Logger2.log(TAG + "geteIDAbilitiesTag - tag = " + tag);

				// The tag must be non-empty and consist only of the characters that
				// TextUtils.isDigitsOnly accepts, so a tag containing a through f is rejected
				// before the parse below.
				if(TextUtils.isEmpty(tag) || !TextUtils.isDigitsOnly(tag)){
					lastError = "geteIDAbilitiesTag失败：tag（=" + tag + "）非法";
					Logger2.log(TAG + lastError);
					return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();							
				}
				
				// The digit string is read as hexadecimal, so "10" gives 16 and "0101" gives 257.
				long _tag = Long.parseLong(tag,16);
				Logger2.log(TAG + "geteIDAbilitiesTag - eIdState = " + Long.toHexString(_tag));
				// The numeric value is converted by TeIDAbilitiesTag.getEnum into the caller's
				// result.tag, which is written only on this success path.
				result.tag = TeIDAbilitiesTag.getEnum(_tag);
				lastError = "";
				return TeIDServiceResult.TEID_SUCCESS.getIndex();
			} catch (JSONException e) {
				lastError = "geteIDAbilitiesTag失败：" + e.toString();
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();							
			}
		} catch (RemoteException e) {
			lastError = "geteIDAbilitiesTag失败：" + e.toString();
			Logger2.log(TAG + lastError);
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();	
		}
	}

	/**
	 * 创建eID
	 */
	@Override
	public long createEid() {
		try {
			Logger2.log(TAG + "createeID BEGIN");
			RespParams resp = engine.createeID();
			Logger2.log(TAG + "createeID END");

			long resultCode = resp.getResultCode();
			// The engine's own code goes back to the caller unchanged, so callers can receive
			// values other than the TeIDServiceResult indices.
			if(resultCode != 0){
				lastError = "createeID失败：" + resp.getResultDetail() + "（" + resultCode + "）";
				Logger2.log(TAG + lastError);
				return resultCode;
			}
			Logger2.log(TAG + "createeID成功");
			lastError = "";
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		} catch (RemoteException e) {
			lastError = "createeID失败：" + e.toString();
			Logger2.log(lastError);
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
		}
	}

	/**
	 * 获取eID信息
	 */
	@Override
	public long signApply(TeIDInfo eidInfo) {
		try {
			Logger2.log(TAG + "geteIDInfo BEGIN");
			RespParams resp = engine.geteIDInfo();
			Logger2.log(TAG + "geteIDInfo END");

			long resultCode = resp.getResultCode();
			if(resultCode != 0){
				lastError = "geteIDInfo失败：" + resp.getResultDetail() + "（" + resultCode + "）";
				Logger2.log(TAG + lastError);
				return resultCode;
			}
			// The empty defaults are overwritten by the parse; no eidInfo setter runs on a parse
			// failure because that path returns first.
			String     issuerOrg  = "";
			String     carrierType= "";
			String     cosVersion = "";
			String     fwVersion  = "";
			String     developer  = "";
			String     appletVersion  = "";
			String     agreeVersion   = "";
			String     guiEnvType     = "";
			String idCarrier      = "";

			String resultDetail = resp.getResultDetail();
			Logger2.log(TAG + "geteIDInfo - resultDetail = " + resultDetail);
			try {
				JSONObject respObject   = new JSONObject(resultDetail);
				// The eidinfo key must be present, or get throws JSONException.
				JSONObject eidInfoObj   = (JSONObject) respObject.get("eidinfo");
				idCarrier      = eidInfoObj.getString("idcarrier");
				
				// Every field read with getString is required, so a missing key fails the whole
				// call.
				issuerOrg      = eidInfoObj.getString("issuerOrg");
				carrierType    = eidInfoObj.getString("carrierType");
				cosVersion     = eidInfoObj.getString("cosVersion");
				fwVersion      = eidInfoObj.getString("fwVersion");
				developer      = eidInfoObj.getString("developer");
				appletVersion  = eidInfoObj.getString("appletVersion");
				// optString returns "" when these keys are absent, so the two fields below are
				// validated instead of required.
				agreeVersion   = eidInfoObj.optString("agreeVersion");
				guiEnvType     = eidInfoObj.optString("guiEnvType");
				Logger2.log(TAG + "geteIDInfo成功");
			} catch (JSONException e) {
				lastError = "geteIDInfo失败：" + e.toString();
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
			}
			// These six setters run before the three checks below, so a later rejection leaves
			// eidInfo partly filled.
			eidInfo.setIssuerOrg(issuerOrg);
			eidInfo.setCarrierType(carrierType);
			eidInfo.setCosVersion(cosVersion);
			eidInfo.setFwVersion(fwVersion);
			eidInfo.setDeveloper(developer);
			eidInfo.setAppletVersion(appletVersion);

			Logger2.log(TAG + "idcarrier = " + idCarrier);
			if(TextUtils.isEmpty(idCarrier)){
				lastError = "geteIDInfo失败 - idcarrier无效： idcarrier = " + idCarrier;
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();											
			}
			eidInfo.setIdcarrier(idCarrier);
			
			Logger2.log(TAG + "agreeVersion = " + agreeVersion);
			// An empty agreeVersion is accepted, and so are "00" and "01"; any other value fails,
			// and the field is stored only after this check passes.
			if(!agreeVersion.equals("") && (!agreeVersion.equals("00") && !agreeVersion.equals("01"))){
				lastError = "geteIDInfo失败 - agreeVersion无效： agreeVersion = " + agreeVersion;
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();							
			}
			eidInfo.setAgreeVersion(agreeVersion);

		
			Logger2.log(TAG + "guiEnvType = " + guiEnvType);
			// guiEnvType is required: unlike agreeVersion, an empty value is rejected, and only
			// "01", "02" or "03" pass.
			if(TextUtils.isEmpty(guiEnvType)
					|| !(guiEnvType.equals("01") 
								|| guiEnvType.equals("02") 
								|| guiEnvType.equals("03"))){
				lastError = "geteIDInfo失败 - guiEnvType无效： guiEnvType = " + guiEnvType;
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();							
			}
			eidInfo.setGuiEnvType(guiEnvType);

			// These logs read the values back through the getters, showing exactly what eidInfo
			// now holds.
			Logger2.log(TAG + "idcarrier = \"" + eidInfo.getIdcarrier() + "\"");
			Logger2.log(TAG + "issuerOrg = \"" + eidInfo.getIssuerOrg() + "\"");
			Logger2.log(TAG + "carrierType = \"" + eidInfo.getCarrierType() + "\"");
			Logger2.log(TAG + "cosVersion = \"" + eidInfo.getCosVersion() + "\"");
			Logger2.log(TAG + "fwVersion = \"" + eidInfo.getFwVersion() + "\"");
			Logger2.log(TAG + "developer = \"" + eidInfo.getDeveloper() + "\"");
			Logger2.log(TAG + "appletVersion = \"" + eidInfo.getAppletVersion() + "\"");
			Logger2.log(TAG + "agreeVersion = \"" + eidInfo.getAgreeVersion() + "\"");
			Logger2.log(TAG + "guiEnvType = \"" + eidInfo.getGuiEnvType() + "\"");
			lastError = "";
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		} catch (RemoteException e) {
			lastError = "geteIDInfo失败：" + e.toString();
			Logger2.log(TAG + lastError);
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
		}
	}


	@Override
	public long transmit(String eidCmd,int guiEnvType,EIDResult eidResult){

		Logger2.log(TAG + "transmit - eIDCmd = \"" + eidCmd + "\"");
		Logger2.log(TAG + "transmit - guiEnvType = \"" + guiEnvType + "\"");

		try {
			Logger2.log(TAG + "transmit BEGIN");
			// guiEnvType is passed as an int, whereas signApply validates its guiEnvType as a
			// two-character string.
			RespParams resp = engine.transmit(eidCmd,guiEnvType);
			Logger2.log(TAG + "transmit END");
			
			long resultCode = resp.getResultCode();
			if(resultCode != 0){
				lastError = "transmit失败：" + resp.getResultDetail() + "（" + resultCode + "）";
				Logger2.log(TAG + lastError);
				// A nonzero engine code is returned unchanged, and eidResult.data is not written.
				return resultCode;
			}
			
			String resultDetail = resp.getResultDetail();
			Logger2.log(TAG + "transmit - resultDetail = " + resultDetail);
			JSON_eIDRespData data = null;
			try {
				// A parse failure ends the call with TEID_COMMON_ERROR.
				data = JSONParser.parseeIDRespData(resultDetail);
			} catch (JSONException e) {
				lastError = "transmit失败：" + e.toString();
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
			}
			// eidResult.data is written only after both the engine call and the JSON parse
			// succeed.
			eidResult.data = data.getData();
			Logger2.log(TAG + "transmit - data = " + eidResult.data);
			lastError = "";
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		} catch (RemoteException e) {
			lastError = "transmit失败：" + e.toString();
			Logger2.log(TAG + lastError);
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();	
		}
	}

	@Override
	public long getQRCode(EIDResult eIDResult){
		try {
			Logger2.log(TAG + "geteIDAppReqCode BEGIN");
			RespParams respParams = engine.geteIDAppReqCode();
			Logger2.log(TAG + "geteIDAppReqCode END");
			long resultCode = respParams.getResultCode();
			if(resultCode != 0){
				lastError = "geteIDAppReqCode失败：" + respParams.getResultDetail() + "（" + resultCode + "）";
				Logger2.log(TAG + lastError);
				// On any failure eIDResult.data keeps whatever the caller put there.
				return resultCode;
			}
			// The empty start value is always replaced: it is assigned from the parsed object
			// before use, and an earlier failure returns first.
			String reqData = "";
			String resultDetail = respParams.getResultDetail();
			JSON_eIDAppReqCode eidAppReqObj = null;
			try {
				eidAppReqObj = JSONParser.parseeIDAppReqCode(resultDetail);
			} catch (JSONException e) {
				lastError = "geteIDAppReqCode失败：" + e.toString();
				Logger2.log(TAG + lastError);
				return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
			}
			// The request code comes from the parsed eid_app_req_code field and is handed to the
			// caller through eIDResult.data.
			reqData = eidAppReqObj.getEid_app_req_code();
			eIDResult.data = reqData;
			Logger2.log(TAG + "geteIDAppReqCode - eIDDigId = \"" + eIDResult.data + "\"");
			lastError = "";
			return TeIDServiceResult.TEID_SUCCESS.getIndex();
		} catch (RemoteException e) {
			lastError = "geteIDAppReqCode失败：" + e.toString();
			Logger2.log(TAG + lastError);
			return TeIDServiceResult.TEID_COMMON_ERROR.getIndex();
		}
	}
	public static void main(String[] s){
	}
	@Override
	public String getMessage(){
		return this.lastError;
	}
	
}
