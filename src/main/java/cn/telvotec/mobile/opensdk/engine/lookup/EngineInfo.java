/*
 * Plain mutable holder for one candidate engine: a name, package name, channel and priority, all
 * kept as strings. It also holds class and package name constants built from one shared prefix.
 * SplConfig creates one instance for each JSON entry that matches.
 */
package cn.telvotec.mobile.opensdk.engine.lookup;

public class EngineInfo {
    private String name;
    private String pkgName;
    private String priority;
    private String channel;

    public static final String SERVICE_PACKAGE_PREFIX = "cn.telvotec.service.";
    public static final String TE_ENGINE_CLASS = SERVICE_PACKAGE_PREFIX + "TeIDEngine";
    public static final String IE_ENGINE_CLASS = SERVICE_PACKAGE_PREFIX + "IeIDEngine";
    public static final String PAY_PACKAGE_PREFIX = "pay.";
    /**
     * Concatenates to cn.telvotec.service.pay.IeIDServiceEngine.
     */
    public static final String PAY_ENGINE_CLASS = SERVICE_PACKAGE_PREFIX
            + PAY_PACKAGE_PREFIX + "IeIDServiceEngine";


    public static final String IE_SERVICE_ENGINE_NAME = "IeIDServiceEngine";

    public static final String IE_SERVICE_ENGINE_CLASS = SERVICE_PACKAGE_PREFIX + IE_SERVICE_ENGINE_NAME;

    /**
     * Arguments come in the order name, package, channel, priority, which differs from the field
     * order, so callers must pass channel third.
     */
    public EngineInfo(String name, String pkgName, String channel, String priority) {
        this.name = name;
        this.pkgName = pkgName;
        this.channel = channel;
        this.priority = priority;
        }

    public static final String VIVO_WALLET_PACKAGE = "com.vivo.wallet";
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
