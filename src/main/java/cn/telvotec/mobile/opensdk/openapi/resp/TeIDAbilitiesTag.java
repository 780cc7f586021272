/*
 * Mirrors each ability of the authapi enum by holding its counterpart and delegating index and
 * meaning to it, so both enums report the same numbers and text. getEnum maps a number, such as
 * the state tag parsed in EngineServiceAdapter.checkAvailable, back to a constant.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

/**
 * The same abilities as authapi.TeIDAbilitiesTag, with its numbers and meanings: indices from
 * this enum are tested against that one's.
 */
public enum TeIDAbilitiesTag {
    TEID_NOT_AVAILABLE_NOT_SUPPORT_ALL(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_NOT_AVAILABLE_NOT_SUPPORT_ALL),
    TEID_NOT_AVAILABLE_SUPPORT_ALL(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_ALL),
    TEID_NOT_AVAILABLE_SUPPORT_EID(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_NOT_AVAILABLE_SUPPORT_EID),
    TEID_AVAILABLE_EID_DIGITAL_ID(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID),
    TEID_AVAILABLE_SUPPORT_EID_DIGITAL_ID(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID_DIGITAL_ID),
    TEID_AVAILABLE_EID(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_AVAILABLE_EID),
    TEID_AVAILABLE_SUPPORT_EID(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_AVAILABLE_SUPPORT_EID),
    TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag.TEID_AVAILABLE_EID_DIGITAL_ID_AND_EID);

    /**
     * The counterpart is the only source of index and meaning; this enum stores no numbers of its
     * own.
     */
    private final cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag same;

    private TeIDAbilitiesTag(cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag same) {
        this.same = same;
    }

    /** An unknown index gives null. */
    public static TeIDAbilitiesTag getEnum(long index) {
        // Linear search over all eight constants, comparing the long argument with the widened int
        // index; if two counterparts shared an index, the first declared would win.
        for (TeIDAbilitiesTag tag : values()) {
            if (tag.getIndex() == index) {
                return tag;
            }
        }
        // checkAvailable stores this null in its holder and still reports success.
        return null;
    }

    public final int getIndex() {
        return same.getIndex();
    }

    public final String getMeaning() {
        return same.getMeaning();
    }
}
