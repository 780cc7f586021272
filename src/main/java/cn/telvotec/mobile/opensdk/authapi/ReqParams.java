/*
 * Immutable bundle of the inputs an authentication call takes: a service id, a create-now flag,
 * which eID to use and where the PIN dialog runs. All four are fixed at construction and read back
 * through getters, and nothing is checked, so null ids or policies pass through unchanged.
 */
package cn.telvotec.mobile.opensdk.authapi;

/** The input of the authentication calls. */
public class ReqParams {
    private final String serviceId;
    private final boolean createNow;
    private final TeIDTypeSelectPolicy eIDTypeSelectPolicy;
    private final GuiEnvTypeSelectPolicy guiEnvTypeSelectPolicy;

    public ReqParams(String serviceId, boolean createNow, TeIDTypeSelectPolicy eIDTypeSelectPolicy,
                     GuiEnvTypeSelectPolicy guiEnvTypeSelectPolicy) {
        this.serviceId = serviceId;
        this.createNow = createNow;
        this.eIDTypeSelectPolicy = eIDTypeSelectPolicy;
        this.guiEnvTypeSelectPolicy = guiEnvTypeSelectPolicy;
    }

    public String getServiceId() {
        return serviceId;
    }

    public boolean isCreateNow() {
        return createNow;
    }

    public TeIDTypeSelectPolicy geteIDTypeSelectPolicy() {
        return eIDTypeSelectPolicy;
    }

    public GuiEnvTypeSelectPolicy getGuiEnvTypeSelectPolicy() {
        return guiEnvTypeSelectPolicy;
    }
}
