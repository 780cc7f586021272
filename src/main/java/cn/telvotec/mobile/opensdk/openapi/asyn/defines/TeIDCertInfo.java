/*
 * Holds ten certificate fields as plain strings, each with a getter and setter that store and
 * return the value as given, with no parsing or checks. Every field stays null until its setter is
 * called.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

/** The fields of a certificate read from the card. */
public class TeIDCertInfo {
    private String sn;
    private String version;
    /**
     * The validity bounds are held as text, not dates, so nothing here compares them or checks
     * their format.
     */
    private String notBefore;
    private String notAfter;
    private String sigAlgName;
    private String sigAlgOID;
    private String sigAlgParams;
    private String issuer;
    private String issuerSN;
    private String subject;

    /**
     * The accessors for sn use the upper-case name SN, which any code that looks up properties by
     * name has to match.
     */
    public String getSN() { return sn; }
    public void setSN(String sn) { this.sn = sn; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getNotBefore() { return notBefore; }
    public void setNotBefore(String notBefore) { this.notBefore = notBefore; }
    public String getNotAfter() { return notAfter; }
    public void setNotAfter(String notAfter) { this.notAfter = notAfter; }
    public String getSigAlgName() { return sigAlgName; }
    public void setSigAlgName(String sigAlgName) { this.sigAlgName = sigAlgName; }
    public String getSigAlgOID() { return sigAlgOID; }
    public void setSigAlgOID(String sigAlgOID) { this.sigAlgOID = sigAlgOID; }
    public String getSigAlgParams() { return sigAlgParams; }
    public void setSigAlgParams(String sigAlgParams) { this.sigAlgParams = sigAlgParams; }
    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getIssuerSN() { return issuerSN; }
    public void setIssuerSN(String issuerSN) { this.issuerSN = issuerSN; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
}
