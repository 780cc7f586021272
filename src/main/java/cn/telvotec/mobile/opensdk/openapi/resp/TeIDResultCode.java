package cn.telvotec.mobile.opensdk.openapi.resp;

/**
 * Result codes of the signing facade; RC_00 (0) is success. SIM channel codes 0x01..0x0C are
 * passed on under the same numbers, so the whole range RC_00..RC_0F is defined.
 */
public enum TeIDResultCode {

    RC_00(0x00, "操作成功"),
    RC_01(0x01, "参数错误"),
    RC_02(0x02, "获取eID信息或请求数据包失败"),
    RC_03(0x03, "签名失败"),
    RC_04(0x04, "用户已取消"),
    RC_05(0x05, "调用顺序错误，请先获取eID信息"),
    RC_06(0x06, "签名指令解析失败"),
    RC_07(0x07, "eID或通道不可用于本次调用"),
    RC_08(0x08, "开通eID失败"),
    RC_09(0x09, "SIM卡拒绝操作"),
    RC_0A(0x0A, "无可用的通道或eID"),
    RC_0B(0x0B, "不支持UICC"),
    RC_0C(0x0C, "UICC不可用"),
    RC_0D(0x0D, "获取应用请求码失败"),
    RC_0E(0x0E, "无可获取应用请求码的eID服务"),
    RC_0F(0x0F, "未找到eID信息");

    private final long index;
    private final String meaning;

    private TeIDResultCode(long index, String meaning) {
        this.index = index;
        this.meaning = meaning;
    }

    /** An unknown code gives null. */
    public static TeIDResultCode getEnum(long index) {
        for (TeIDResultCode code : values()) {
            if (code.index == index) {
                return code;
            }
        }
        return null;
    }

    public final long getIndex() {
        return index;
    }

    public final String getMeaning() {
        return meaning;
    }
}
