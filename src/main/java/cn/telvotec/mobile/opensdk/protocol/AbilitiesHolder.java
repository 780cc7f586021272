package cn.telvotec.mobile.opensdk.protocol;

import cn.telvotec.mobile.opensdk.openapi.resp.TeIDAbilitiesTag;

/** Output of EidService.checkAvailable: the abilities the service reports. */
public class AbilitiesHolder {
    public TeIDAbilitiesTag abilities;
}
