/*
 * Mutable pair of a relation id and the data to sign.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

/** What an NFC sign command asks to be signed. */
public class SignRequiringData {
    /**
     * Both fields are null until set, and the setters store any value, null included, without
     * checks.
     */
    private String relationId;
    private String dataToSign;

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(String dataToSign) {
        this.dataToSign = dataToSign;
    }
}
