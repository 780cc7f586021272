/*
 * Fixes four request inputs at construction and reads them back through getters; there are no
 * setters.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

/** The input of eID_GetInfo: channel, service id, whether to create the eID, mobile number (SMS). */
public class ReqParams {
    /**
     * The constructor is the only one and overwrites these defaults, so a null argument leaves the
     * field null rather than CH_NONE or "".
     */
    private TeIDChannelSelectPolicy eIDChannelSelectPolicy = TeIDChannelSelectPolicy.CH_NONE;
    private String serviceId = "";
    private boolean createNow;
    private String mobileNo;

    public ReqParams(TeIDChannelSelectPolicy eIDChannelSelectPolicy, String serviceId, boolean createNow, String mobileNo) {
        this.eIDChannelSelectPolicy = eIDChannelSelectPolicy;
        this.serviceId = serviceId;
        this.createNow = createNow;
        this.mobileNo = mobileNo;
    }

    public TeIDChannelSelectPolicy geteIDChannelSelectPolicy() {
        return eIDChannelSelectPolicy;
    }

    public String getServiceId() {
        return serviceId;
    }

    public boolean isCreateNow() {
        return createNow;
    }

    public String getMobileNo() {
        return mobileNo;
    }
}
