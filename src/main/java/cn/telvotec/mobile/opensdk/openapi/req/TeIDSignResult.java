/*
 * Carries six strings describing an externally made signature and its certificate, fixed at
 * construction and read back unchanged.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

/** A signature made outside the SDK (NFC), to be packed into the result packet. */
public class TeIDSignResult {
    private final String relationId;
    private final String eIDSign;
    /**
     * The algorithm is held as a string, not a TeIDSignAlg, so nothing here ties it to the known
     * algorithm values.
     */
    private final String eIDSignAlg;
    private final String eIDCertSN;
    private final String eIDCertIssuer;
    private final String eIDCertIssuerSN;

    /**
     * Arguments are stored in parameter order without null or format checks, so swapped issuer and
     * issuer SN strings would go unnoticed.
     */
    public TeIDSignResult(String relationId, String eIDSign, String eIDSignAlg, String eIDCertSN,
                          String eIDCertIssuer, String eIDCertIssuerSN) {
        this.relationId = relationId;
        this.eIDSign = eIDSign;
        this.eIDSignAlg = eIDSignAlg;
        this.eIDCertSN = eIDCertSN;
        this.eIDCertIssuer = eIDCertIssuer;
        this.eIDCertIssuerSN = eIDCertIssuerSN;
    }

    public String getRelationId() {
        return relationId;
    }

    public String geteIDSign() {
        return eIDSign;
    }

    public String geteIDSignAlg() {
        return eIDSignAlg;
    }

    public String geteIDCertSN() {
        return eIDCertSN;
    }

    public String geteIDCertIssuer() {
        return eIDCertIssuer;
    }

    public String geteIDCertIssuerSN() {
        return eIDCertIssuerSN;
    }
}
