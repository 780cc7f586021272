/*
 * Mutable bean for the text fields of one eID's info: carrier, issuing organization, carrier type,
 * several version strings, developer and dialog environment type. Each field is a String that is
 * set and read through its own pair of accessors, with no parsing, checking or defaults.
 */
package cn.telvotec.mobile.opensdk.authapi;

/** The eID's information as its service reports it. */
public class TeIDInfo {
    /**
     * All nine fields start null and stay null until their setter runs, so readers must allow for
     * null in any of them.
     */
    private String idcarrier;
    private String issuerOrg;
    private String carrierType;
    private String cosVersion;
    private String fwVersion;
    private String developer;
    private String appletVersion;
    private String agreeVersion;
    /**
     * Held as plain text, not as a GuiEnvTypeSelectPolicy; no conversion to that enum happens
     * here.
     */
    private String guiEnvType;

    public String getIdcarrier() {
        return idcarrier;
    }

    public void setIdcarrier(String idcarrier) {
        this.idcarrier = idcarrier;
    }

    public String getIssuerOrg() {
        return issuerOrg;
    }

    public void setIssuerOrg(String issuerOrg) {
        this.issuerOrg = issuerOrg;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getCosVersion() {
        return cosVersion;
    }

    public void setCosVersion(String cosVersion) {
        this.cosVersion = cosVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getAppletVersion() {
        return appletVersion;
    }

    public void setAppletVersion(String appletVersion) {
        this.appletVersion = appletVersion;
    }

    public String getAgreeVersion() {
        return agreeVersion;
    }

    public void setAgreeVersion(String agreeVersion) {
        this.agreeVersion = agreeVersion;
    }

    public String getGuiEnvType() {
        return guiEnvType;
    }

    public void setGuiEnvType(String guiEnvType) {
        this.guiEnvType = guiEnvType;
    }
}
