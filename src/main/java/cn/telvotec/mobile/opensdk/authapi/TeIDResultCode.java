/*
 * Maps the facade's numeric result codes to fixed Chinese messages, and getEnum finds a code by a
 * linear search over values().
 */
package cn.telvotec.mobile.opensdk.authapi;

/** Result codes of the authentication facade; RC_00 (0) is success. */
public enum TeIDResultCode {

    RC_00(0x00, "操作成功"),
    RC_01(0x01, "参数错误"),
    RC_02(0x02, "生成请求数据包失败"),
    RC_03(0x03, "身份认证失败"),
    RC_04(0x04, "用户已取消"),
    RC_05(0x05, "调用顺序错误，请先生成请求数据包"),
    RC_06(0x06, "eID指令解析失败"),
    RC_07(0x07, "无可用的eID"),
    RC_08(0x08, "开通eID失败"),
    RC_09(0x09, "获取应用请求码失败"),
    RC_0A(0x0A, "无eID"),
    RC_0C(0x0C, "查询eID能力标识失败"),
    RC_0D(0x0D, "eID管理程序需要更新到新版本"),
    RC_0E(0x0E, "eID管理程序隐私协议未同意或未登录");

    private final long index;
    private final String meaning;

    private TeIDResultCode(long index, String meaning) {
        this.index = index;
        this.meaning = meaning;
    }

    /** An unknown code gives null. */
    public static TeIDResultCode getEnum(long index) {
        // Codes are unique, so the first match is the only one; 0x0B has no constant, so
        // getEnum(0x0B) returns null, as does any value above 0x0E.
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
