package cn.telvotec.service.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON texts that the eID services return in RespParams.resultDetail. Each key is
 * mandatory: a missing key or a text that is not a JSON object throws JSONException.
 */
public class JSONParser {

    /** The version reply is only logged, so the parsed object itself is returned. */
    public static JSONObject parseVersion(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSON_eIDState parseeIDState(String json) throws JSONException {
        return new JSON_eIDState(new JSONObject(json).getString("eid_state"));
    }

    /** The fields sit in a nested object: {"eidinfo":{"idcarrier":..., ...}}. */
    public static JSON_eIDInfo parseeIDInfo(String json) throws JSONException {
        return new JSON_eIDInfo(new JSONObject(json).getJSONObject("eidinfo"));
    }

    public static JSON_eIDSign parseeIDSign(String json) throws JSONException {
        return new JSON_eIDSign(new JSONObject(json).getString("signed_data"));
    }

    public static JSON_eIDDigitalId parseeIDDigitalId(String json) throws JSONException {
        return new JSON_eIDDigitalId(new JSONObject(json).getString("eid_digital_id"));
    }

    public static JSON_eIDRespData parseeIDRespData(String json) throws JSONException {
        return new JSON_eIDRespData(new JSONObject(json).getString("data"));
    }

    public static JSON_eIDAppReqCode parseeIDAppReqCode(String json) throws JSONException {
        return new JSON_eIDAppReqCode(new JSONObject(json).getString("eid_app_req_code"));
    }
}
