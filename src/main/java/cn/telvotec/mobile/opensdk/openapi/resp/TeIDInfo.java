/*
 * Adds only constructors to the authapi record, so an instance can be used wherever that type is
 * expected.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

/** The eID's information; the same record as authapi.TeIDInfo. */
public class TeIDInfo extends cn.telvotec.mobile.opensdk.authapi.TeIDInfo {

    public TeIDInfo() {
    }

    /**
     * issuerOrg comes before idcarrier here, so callers must follow this order.
     */
    public TeIDInfo(String issuerOrg, String idcarrier, String carrierType, String cosVersion,
                    String fwVersion, String developer, String appletVersion) {
        setIssuerOrg(issuerOrg);
        setIdcarrier(idcarrier);
        setCarrierType(carrierType);
        setCosVersion(cosVersion);
        setFwVersion(fwVersion);
        setDeveloper(developer);
        setAppletVersion(appletVersion);
    }
}
