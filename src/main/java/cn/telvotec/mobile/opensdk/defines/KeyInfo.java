package cn.telvotec.mobile.opensdk.defines;

/**
 * The eID application's answer to SELECT: version (tag 92), cipher suite (90), capability (91),
 * key type (94), key usage (95) and key file (96).
 */
public class KeyInfo {
    public SecondVersionCode versionCode;
    public AlgorithmCode algorithmCode;
    public CapabilityCode capabilityCode;
    public String keyType;
    public String keyUsage;
    public KeyFile keyFile;

    public KeyInfo() {
        reset();
    }

    /** Back to a first-version card with nothing parsed. */
    public void reset() {
        versionCode = new SecondVersionCode();
        algorithmCode = null;
        capabilityCode = null;
        keyType = null;
        keyUsage = null;
        keyFile = null;
    }
}
