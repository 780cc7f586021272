package com.telvotec.wallet.api;

/**
 * Sign ID info: the seven fields of the wallet's reply, in the order the wallet sends them
 */
public final class SignIdInfo {
    // issuer organisation
    public String issuerOrg;

    // id carrier
    public String idcarrier;

    // carrier type
    public String carrierType;

    // COS version
    public String cosVersion;

    // firmware version
    public String fwVersion;

    // developer
    public String developer;

    // applet version
    public String appletVersion;
}
