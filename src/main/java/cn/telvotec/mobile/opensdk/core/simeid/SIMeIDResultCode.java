package cn.telvotec.mobile.opensdk.core.simeid;

/* 定义SIM eID通道调用的结果码枚举 */
public enum SIMeIDResultCode {

	// 操作成功
	RC_00(0x00, "操作成功"),
	// 参数无效
	RC_01(0x01, "参数无效"),
	// SIM卡通道库调用失败
	RC_02(0x02, "SIM卡通道库调用失败"),
	// SIM卡无响应或响应少于2个字节
	RC_03(0x03, "SIM卡无响应或响应不完整"),
	// COS返回错误状态字
	RC_04(0x04, "COS返回错误"),
	// FCI格式错误
	RC_05(0x05, "FCI格式错误"),
	// FCI中的AID不匹配
	RC_06(0x06, "AID不匹配"),
	// 手机不具备所请求的通道
	RC_07(0x07, "所请求的通道不存在"),
	// 通道未打开或透传失败
	RC_08(0x08, "通道未打开或透传失败"),
	// COS拒绝执行指令
	RC_09(0x09, "COS拒绝执行指令"),
	// 响应数据为空
	RC_0A(0x0A, "响应数据为空"),
	// 不支持UICC通道
	RC_0B(0x0B, "不支持UICC通道"),
	// 支持UICC通道但不可用
	RC_0C(0x0C, "UICC通道不可用");

	private SIMeIDResultCode(long index, String meaning)
    {
        this.setIndex(index);
        this.setMeaning(meaning);
    }

    private long index;
    private String meaning;

    /**
     * Scans values() in declaration order and returns the first constant whose code equals index;
     * an unknown code gives null.
     */
    public static SIMeIDResultCode getEnum(long index) {
    	SIMeIDResultCode returnType = null;
    	for (SIMeIDResultCode resultCode : SIMeIDResultCode.values()) {
    		if (resultCode.index == index) {
    			returnType = resultCode;
    			break;
    		}
    	}
        return returnType;
    }

	public final long getIndex() {
		return index;
	}

	public final void setIndex(long index) {
		this.index = index;
	}

	public final String getMeaning() {
		return meaning;
	}

	public final void setMeaning(String meaning) {
		this.meaning = meaning;
	}
}
