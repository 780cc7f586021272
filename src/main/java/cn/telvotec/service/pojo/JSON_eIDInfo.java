/*
 * Holds the seven strings of one parsed eidinfo object. The package-private constructor reads them
 * all at once from the JSONObject, so an instance exists only when every key was found. The
 * getters then return the stored values unchanged.
 */
package cn.telvotec.service.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/** The "eidinfo" object of an eID service reply; the seven fields are all required. */
public class JSON_eIDInfo {
    private final String idcarrier;
    private final String issuerOrg;
    private final String carrierType;
    private final String cosVersion;
    private final String fwVersion;
    private final String developer;
    private final String appletVersion;

    /**
     * Keys are read in declaration order. The first missing key throws JSONException out of the
     * constructor, so no half-filled object is ever returned.
     */
    JSON_eIDInfo(JSONObject eidinfo) throws JSONException {
        idcarrier = eidinfo.getString("idcarrier");
        issuerOrg = eidinfo.getString("issuerOrg");
        carrierType = eidinfo.getString("carrierType");
        cosVersion = eidinfo.getString("cosVersion");
        fwVersion = eidinfo.getString("fwVersion");
        developer = eidinfo.getString("developer");
        appletVersion = eidinfo.getString("appletVersion");
    }

    public String getIdcarrier() {
        return idcarrier;
    }

    public String getIssuerOrg() {
        return issuerOrg;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public String getCosVersion() {
        return cosVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getAppletVersion() {
        return appletVersion;
    }
}
