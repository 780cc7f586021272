/*
 * Mutable holder for one eID's state, combining a TeIDType, an abilities tag, a TeIDInfo and an
 * issuer string. Every field starts null and is set independently; a null abilities tag is also
 * what TeIDAbilitiesTag.getEnum returns for an unknown index.
 */
package cn.telvotec.mobile.opensdk.authapi;

/** One eID service's state: its type, issuer, abilities tag and eID info. */
public class TeIDStatus {
    private TeIDType eIDType;
    private TeIDAbilitiesTag eIDAbilitiesTag;
    private TeIDInfo eIDInfo;
    private String issuer;

    public TeIDType geteIDType() {
        return eIDType;
    }

    public void seteIDType(TeIDType eIDType) {
        this.eIDType = eIDType;
    }

    public TeIDAbilitiesTag geteIDAbilitiesTag() {
        return eIDAbilitiesTag;
    }

    public void seteIDAbilitiesTag(TeIDAbilitiesTag eIDAbilitiesTag) {
        this.eIDAbilitiesTag = eIDAbilitiesTag;
    }

    public TeIDInfo geteIDInfo() {
        return eIDInfo;
    }

    public void seteIDInfo(TeIDInfo eIDInfo) {
        this.eIDInfo = eIDInfo;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
}
