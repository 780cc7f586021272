package cn.telvotec.mobile.opensdk.authapi;

/**
 * What an eID service offers, as its eid_state reports it. The services send the index in hex
 * and the adapters accept the digits 0-9 only, so no index here needs the letters a-f.
 * openapi.resp.TeIDAbilitiesTag takes its numbers from here, since indices cross between them.
 */
public enum TeIDAbilitiesTag {

    // 当前设备不支持开通eID
    TEID_NOT_AVAILABLE_NOT_SUPPORT_ALL(0x01, "当前设备不支持开通eID"),
    // 未开通eID
    TEID_NOT_AVAILABLE_SUPPORT_ALL(0x02, "未开通eID"),
    // 未开通eID，可开通eID
    TEID_NOT_AVAILABLE_SUPPORT_EID(0x03, "未开通eID，可开通eID"),
    // 仅开通eID数字身份
    TEID_AVAILABLE_EID_DIGITAL_ID(0x04, "仅开通eID数字身份"),
    // 支持eID数字身份
    TEID_AVAILABLE_SUPPORT_EID_DIGITAL_ID(0x05, "支持eID数字身份"),
    // 已开通eID
    TEID_AVAILABLE_EID(0x06, "已开通eID"),
    // 支持eID
    TEID_AVAILABLE_SUPPORT_EID(0x07, "支持eID"),
    // 已开通eID数字身份和eID
    TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID(0x08, "已开通eID数字身份和eID");

    private final int index;
    private final String meaning;

    private TeIDAbilitiesTag(int index, String meaning) {
        this.index = index;
        this.meaning = meaning;
    }

    /** An unknown index gives null. */
    public static TeIDAbilitiesTag getEnum(long index) {
        for (TeIDAbilitiesTag tag : values()) {
            if (tag.index == index) {
                return tag;
            }
        }
        return null;
    }

    public final int getIndex() {
        return index;
    }

    public final String getMeaning() {
        return meaning;
    }
}
