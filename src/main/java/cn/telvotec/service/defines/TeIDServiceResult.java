/*
 * Maps numeric result codes from the eID service to fixed enum constants, each holding a code and
 * a message. Callers turn a raw code back into a constant through getEnum, which scans the
 * constants in declaration order.
 */
package cn.telvotec.service.defines;

/* 定义TeID服务应用程序调用的错误枚举 */
public enum TeIDServiceResult {

	// 操作成功
	TEID_SUCCESS(0x00000000, "操作成功"),
	// 用户取消
	TEID_USER_CANCELLED(0x0000E001, "用户已取消"),
	// 通用错误
	TEID_COMMON_ERROR(0x0000E002, "通用错误"),
	// 当前设备非本厂商手机
	TEID_DEVICE_NOT_SUPPORT(0x0000E003, "当前设备非本厂商手机"),	
	
	// eID管理程序未安装
	TEID_ESE_APP_NO_INSTALLED(0x0000E101, "eID管理程序未安装"),
	// eID管理程序登录失败
	TEID_ESE_APP_ACCOUNT_ERROR(0x0000E102, "eID管理程序登录失败"),
	// eID管理程序接口不支持
	TEID_ESE_APP_NOT_COMPATIBLE(0x0000E103, "eID管理程序接口不支持"),
	// eID管理程序无访问权限
	TEID_ESE_APP_ACCESS_FAILD(0x0000E104, "eID管理程序无访问权限"),
	// eID管理程序网络异常
	TEID_ESE_APP_NETWORD_ERROR(0x0000E105, "eID管理程序网络异常"),
	// eID管理程序未登录
	TEID_ESE_APP_NOT_LOGIN(0x0000E106, "eID管理程序未登录"),
	// eID管理程序隐私协议未同意
	TEID_ESE_APP_NOT_CONFIRM_AGREEMENT(0x0000E107, "eID管理程序隐私协议未同意"),
	// eID管理程序需要更新到新版本
	TEID_ESE_APP_NEED_UPDATE(0x0000E108, "eID管理程序需要更新到新版本"),
	
	// eID移动服务无访问权限
	TEID_EID_SERVICE_ACCESS_FAILED(0x0000E201, "eID移动服务无访问权限"),
	
	// 开通eID失败
	TEID_CREATE_EID_FAILED(0x0000E301, "开通eID失败"),	
	// 开通eID数字身份失败
	TEID_CREATE_EID_DIGITAL_ID_FAILED(0x0000E302, "开通eID数字身份失败"),

	// eID签名验证或身份认证失败
	TEID_EID_AUTH_FAILED(0x0000E401, "eID签名验证或身份认证失败"),
	
	// 不支持的GUI环境类型
	TEID_GUI_ENV_NOT_SUPPORT(0x0000E501, "不支持的GUI环境类型");
	
	/**
	 * The constructor fills the fields through the public setters, so each constant's code and
	 * message start as the values declared above.
	 */
	private TeIDServiceResult(long index, String meaning)
    {
        this.setIndex(index);
        this.setMeaning(meaning);
    }
	
    private long index;
    private String meaning;

    /**
     * Returns the first constant, in declaration order, whose current index equals the argument,
     * or null if none matches. For example, getEnum(0x0000E001) gives TEID_USER_CANCELLED and
     * getEnum(7) gives null. It reads the live field, so calling setIndex on a constant changes
     * what that shared constant matches.
     */
    public static TeIDServiceResult getEnum(long index) {
    	boolean isFind = false;
    	TeIDServiceResult returnType = null;
    	for (TeIDServiceResult cardInfoType : TeIDServiceResult.values()) {
    		if (cardInfoType.index == index) {
    			returnType = cardInfoType;
    			isFind = true;
    			break;
    		}
    	}
    	if (!isFind) {
    		returnType = null;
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
