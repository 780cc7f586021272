/*
 * Defines the SDK's numeric result codes and turns any code into a Chinese description. A full
 * code puts a layer base in the high 16 bits and a detail in the low 16 bits. The detail is either
 * a library code from 0x01 to 0x55 or a card status word such as 0x6A82. getErrorDescription masks
 * the two halves apart and names the layer through getPrefixDes. Except for the user layer, it
 * names the detail through getSuffixDes and joins the two. Everything is static and no state is
 * kept between calls.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

/**
 * Library codes are numbered in hex with gaps: 0x29 is followed by 0x30, 0x39 by 0x40 and 0x49 by
 * 0x50. getSuffixDes tests most of them as decimal literals, so it jumps from 41 to 48, 57 to 64
 * and 73 to 80, and the skipped values get the unknown-code text.
 */
public class ErrorCode
{

	/**
	 * Layer bases occupy only the high 16 bits, and a full code is a base plus a low 16-bit
	 * detail: 0xe0130019 is the card-device layer with detail 0x19. getPrefixDes recognizes
	 * exactly these six values.
	 */
	public static final long ERR_BASE_CARD = 0xe0100000L;
	public static final long ERR_BASE_CONTEXT = 0xe0110000L;
	public static final long ERR_BASE_UAI = 0xe0120000L;
	public static final long ERR_BASE_CARDDEVICE = 0xe0130000L;
	public static final long ERR_BASE_EID = 0xe0140000L;
	public static final long ERR_BASE_USER = 0xe0150000L;


	// 成功	
	public static final long ERR_SUCCESS = 0x00;
	// 未知错误	
	public static final long ERR_UNKNOWN = 0x01;
	//函数不支持
	public static final long ERR_NOT_SUPPORT = 0x02;
	// 卡对象错误
	public static final long ERR_BAD_CARD_OBJ = 0x03;
	// 卡设备对象错误
	public static final long ERR_BAD_CARDDEV_OBJ = 0x04;
	// 参数错误
	public static final long ERR_INVALID_PARAM = 0x05;
	// 数据长度错误
	public static final long ERR_BAD_LEN = 0x06;
	// 算法错误
	public static final long ERR_BAD_ALG = 0x07;
	// 填充或反填充错误
	public static final long ERR_BAD_PADDING = 0x08;
	// 初始化向量错误
	public static final long ERR_BAD_IV = 0x09;
	// 密钥错误
	public static final long ERR_BAD_KEY = 0x0a;
	// 对称算法模式错误
	public static final long ERR_BAD_MODE = 0x0b;
	// 错误的角色
	public static final long ERR_BAD_ROLE = 0x0c;
	// 文件ID错误
	public static final long ERR_BAD_FILE_ID = 0x0d;
	// 目录名错误
	public static final long ERR_BAD_DIR_NAME = 0x0e;
	// 指定的文件已存在
	public static final long ERR_FILE_EXIST = 0x0f;
	// 指定的文件不存在
	public static final long ERR_FILE_NOT_EXIST = 0x10;
	// 密钥类型错误
	public static final long ERR_BAD_KEY_TYPE = 0x11;
	// 指定的容器已存在
	public static final long ERR_CONTAINER_EXIST = 0x12;
	// 指定的容器不存在
	public static final long ERR_CONTAINER_NOT_EXIST = 0x13;
	// 无效的容器
	public static final long ERR_INVALID_CONTAINER = 0x14;
	// 未完成初始化
	public static final long ERR_NOT_INIT = 0x15;
	// 枚举设备错误
	public static final long ERR_LIST_DEV = 0x16;
	// 设备句柄错误
	public static final long ERR_DEV_HANDLE = 0x17;
	// 设备名错误	
	public static final long ERR_DEV_NAME = 0x18;
	// 无法找到设备
	public static final long ERR_NO_DEV = 0x19;
	// 打开设备失败
	public static final long ERR_DEVICE_OPEN = 0x1a;
	// 加载函数地址错误
	public static final long ERR_FUNC_ADDRESS = 0x1b;
	// 没有足够的内存
	public static final long ERR_NO_MEMORY = 0x1c;
	// PIN码长度错误
	public static final long ERR_BAD_PIN_LEN = 0x1d;
	// 文件偏移错误
	public static final long ERR_BAD_FILE_OFFSET = 0x1e;
	// 会话密钥索引错误
	public static final long ERR_SESSION_INDEX = 0x1f;
	// 用户已取消
	public static final long ERR_USER_CANCEL = 0x20;
	// 打开互斥错误
	public static final long ERR_OPEN_MUTEX = 0x21;
	// 无法找到已打开的设备
	public static final long ERR_NO_OPEN_DEV = 0x22;
	// 未找到能力文件
	public static final long ERR_NO_ABILITY_DATA = 0x23;
	// 设备名错误
	public static final long ERR_BAD_CARD_NAME = 0x24;
	// 文件系统错误
	public static final long ERR_BAD_FILESYSTEM = 0x25;
	// 指定的算法与密钥类型不匹配
	public static final long ERR_KEYTYPE_NO_SUITE = 0x26;
	//不允许插入多个设备
	public static final long ERR_MULTI_DEVICE = 0x27;
	//计算错误
	public static final long ERR_CALC = 0x28;
	//没有绑定SN号
	public static final long ERR_NO_SN_BIND = 0x29;
	//设备错误
	public static final long ERR_DEV_DISABLE = 0x30;
	//读取hasMap错误
	public static final long ERROR_READ_HASHMAP_FAILED = 0x31;
	//读取eid号错误
	public static final long ERROR_READ_EID_NUM_FAILED = 0x32;
	//填充类型错误
	public static final long ERROR_PADDING_TYPE = 0x33;
	//填充数据长度错误
	public static final long ERROR_PADDING_DATA_LENGTH = 0x34;
	//反填充数据错误
	public static final long ERROR_UNPADDING_DATA = 0x35;
	//设备未打开
	public static final long ERR_DEV_NOT_OPEN = 0x36;
	//设备打开失败
	public static final long ERR_DEV_OPEN_FAILED = 0x37;
	//eID卡已被锁定
	public static final long ERR_CARD_LOCK = 0x38;
	//PIN校验失败
	public static final long ERR_PIN_FAILED = 0x39;
	//不是eID卡
	public static final long ERR_NOT_EID_CARD = 0x40;

	//指定的Hash算法不支持
	public static final long ERR_HASH_ALG_NOT_SUPPORTED = 0x41;
	//指定的非对称算法不支持
	public static final long ERR_ASYM_ALG_NOT_SUPPORTED = 0x42;
	//Hash未init
	public static final long ERR_HASH_NOT_INIT = 0x43;
	//Hash未update
	public static final long ERR_HASH_NOT_UPDATE = 0x44;
	//签名未init
	public static final long ERR_SIGN_NOT_INIT = 0x45;
	//签名未update
	public static final long ERR_SIGN_NOT_UPDATE = 0x46;
	//验签未init
	public static final long ERR_VERIFY_NOT_INIT = 0x47;
	//验签未update
	public static final long ERR_VERIFY_NOT_UPDATE = 0x48;
	//未找到支持的Hash算法
	public static final long ERR_NOT_FOUND_SUPPORTED_HASH_ALG = 0x49;
	//未找到支持的签名算法
	public static final long ERR_NOT_FOUND_SUPPORTED_SIGN_ALG = 0x50;
	//应用专用信息对象未初始化
	public static final long ERR_INVALID_APP_INFO = 0x51;
	//不支持的随机数长度
	public static final long ERR_NOT_SUPPORTED_RANDOM_LEN = 0x52;
	//解析证书原始数据失败
	public static final long ERR_PARSE_CERT_RAW_DATA_FAILED = 0x53;
	//证书ISSUERDN信息不完整
	public static final long ERR_CERT_ISSUERDN_NOT_INTACT = 0x54;
	//证书SUBJECTDN信息不完整
	public static final long ERR_CERT_SUBJECTDN_NOT_INTACT = 0x55;


	//--------------------以下为16进制参考值-------------------------------

	// 63Cx，低4位为剩余错误次数
	private static final long ERR_PIN_VERIFY_FAILED_REMAINED_TIMES = 	0x000063c0 ;


	// 6282 文件长度小于Le
	public static final long ERR_FILE_SHORT = 0x00006282 ;
	// 6283 选择文件无效
	public static final long ERR_FILE_INVALID = 	0x00006283 ;
	// 6284 FCI格式与P2指定的不符
	public static final long ERR_FCI_P2_INVALID = 	0x00006284 ;
	// 6300 无数据或导入的数据无效
	public static final long ERR_NODATA_OR_INVALID = 	0x00006300 ;
	// 6581 内存错误
	public static final long ERR_MEMORY = 	0x00006581;
	// 6700 Lc或LE有错
	public static final long ERR_LC_OR_LE = 	0x00006700 ;
	// 6882 不支持安全报文
	public static final long ERR_SAFE_MSG_NOT_SUPPORT = 	0x00006882;
	// 6901 命令不接受
	public static final long ERR_CMD_UN_ACCEPT = 	0x00006901;
	//6981 命令与文件结构不相容
	public static final long ERR_CMD_FILE_INCOM = 		0x00006981 ;
	//6982 不满足安全状态
	public static final long ERR_NOT_SAFE = 			0x00006982 ;
	//6983 认证方法(个人密码)锁定
	public static final long ERR_AUTHEN_METHOD_LOCKED = 	0x00006983 ;
	//6984 引用数据无效
	public static final long ERR_DATA_INVALID = 			0x00006984 ;
	//6985 使用条件不满足
	public static final long ERR_CONDITION_INVALID = 		0x00006985 ;
	//6986 不满足命令执行的条件（不是当前的EF）
	public static final long ERR_NOT_EF = 			0x00006986 ;
	//6987 安全报文数据项丢失
	public static final long ERR_SAFE_MSG_MISSING = 	0x00006987 ;
	//6988 安全报文数据项不正确
	public static final long ERR_SAFE_MSG_WRONG = 	0x00006988 ;
	//6a80	数据域参数不正确
	public static final long ERR_DATA_PARAM_WRONG = 	0x00006a80 ;
	//6a81	功能不支持
	public static final long ERR_FUN_NOT_SUPPORT = 	0x00006a81 ;
	//6a82	文件未找到
	public static final long ERR_FILE_MISSING = 	0x00006a82 ;
	//6a83	记录未找到
	public static final long ERR_RECORD_MISSING = 	0x00006a83 ;
	//6a84	没有足够的空间
	public static final long ERR_NO_SPACE = 	0x00006a84 ;
	//6a86	P1,P2参数不正确
	public static final long ERR_P1_P2_WRONG = 	0x00006a86 ;
	//6a88	未找到引用数据
	public static final long ERR_DATA_MISSING = 	0x00006a88 ;

	//6b00	参数错误（偏移地址超出了EF）
	public static final long ERR_GREATER_THAN_EF = 	0x00006b00 ;
	//6c00	Le不正确
	public static final long ERR_LE_WRONG = 	0x00006c00 ;
	//6d00	指令编码(INS)不正确
	public static final long ERR_INS_WRONG = 	0x00006d00 ;
	//6e00	功能类别(CLA)不正确
	public static final long ERR_CLA_WRONG = 	0x00006e00 ;
	//6f00	数据错误
	public static final long ERR_DATA_WRONG = 	0x00006f00 ;
	//9302	MAC无效
	public static final long ERR_MAC_WRONG = 	0x00009302 ;
	//9303	应用已被永久锁定
	public static final long ERR_APP_LOCK = 	0x00009303 ;
	//9401	功能（算法或其它）不支持
	public static final long ERR_ABNORMAL_CODE = 	0x00009401 ;
	//9403	密钥未找到
	public static final long ERR_KEY_NOTFOUND = 	0x00009403 ;



	/**
	 * Placed between layer and detail text in the combined description only; the two branches that
	 * print a bare number write the same " ： " inline.
	 */
	private static final String SEPARATOR_IN_PREFIX_SUFFIX = " ： ";

	/**
	 * Returned for a code of exactly zero before any masking, so plain success carries no layer
	 * name.
	 */
	private static final String SUCCESS_DESCRIPTION = "操作成功";




	/**
	 * 根据错误码获取错误的说明信息
	 *
	 * @param retCode 错误码
	 * @return String : 根据错误码字符串生成的错误描述信息
	 */
	public static String getErrorDescription(long retCode) {
		// Zero is checked first and exactly; any nonzero code, even a base with zero detail, goes
		// on to masking.
		if (0 == retCode) {
			return SUCCESS_DESCRIPTION;
		}

		// 0xffff0000 is an int literal, negative as an int, and widens to long with sign
		// extension. The mask therefore keeps every bit from bit 16 upward, and a code with bits
		// set above bit 31 matches none of the bases.
		long nPrefixErrorCode = retCode & 0xffff0000;
		// Detail half, 0 to 0xFFFF; for 0xe0100005 it is 5.
		long nSuffixErrorCode = retCode & 0x0000ffff;

		// Layer name, or the empty string when the high part is not one of the six bases.
		String strPrefix = getPrefixDes(nPrefixErrorCode);

		// An unrecognized layer, including any code with no base such as a bare 0x6982 or 0x05, is
		// shown only as its decimal value: 0x6982 gives "结果码 ： 27010".
		if(0 >= strPrefix.length())
		{
			return "结果码 ： ".concat(String.valueOf(retCode));
		}

		// User-layer details are not looked up; the low half is appended in decimal. 0xe015000a
		// gives "用户层错误结果码 ： 10", with no separator after the layer name.
		if( ERR_BASE_USER == nPrefixErrorCode) {
			return strPrefix + "结果码 ： " + nSuffixErrorCode;
		}

		// Every other recognized layer gets its detail translated, status words and library codes
		// alike.
		String strSuffix = getSuffixDes(nSuffixErrorCode);

		// Example: 0xe0100005 gives "卡片应用层 " plus " ： " plus "参数错误"; the trailing space in some
		// layer names doubles the gap before the colon.
		return strPrefix + SEPARATOR_IN_PREFIX_SUFFIX + strSuffix;
	}

	/**
	 * 根据错误码高16位以上部分获取错误的前缀描述说明信息
	 *
	 * @param prefix 错误码去掉低16位后的部分
	 * @return String : 错误前缀描述信息，未知前缀时为空串
	 */
	private static String getPrefixDes(long prefix)
	{
		// Exact equality against the masked high part, so only the six bases match; anything else,
		// zero included, falls to the empty string.
		if( ERR_BASE_CARD == prefix)
		{
			return "卡片应用层 ";
		}
		else if( ERR_BASE_CONTEXT == prefix)
		{
			return "应用上下文环境层";
		}
		else if( ERR_BASE_UAI == prefix)
		{
			return "统一应用接口层 ";
		}
		else if( ERR_BASE_CARDDEVICE == prefix)
		{
			return "卡设备层 ";
		}
		else if( ERR_BASE_EID == prefix)
		{
			return "eID层错误";
		}
		else if( ERR_BASE_USER == prefix)
		{
			return "用户层错误";
		}
		else
		{
			// The empty string is the not-found signal; getErrorDescription tests its length.
			return "";
		}
	}

	/**
	 * 根据错误码低16位获取错误的后缀描述说明信息
	 *
	 * @param suffix 错误码低16位
	 * @return String : 根据错误码低16位生成的错误后缀描述信息
	 */
	private static String getSuffixDes(long suffix)
	{
		//公共错误码
		if( 0 == suffix)
		{
			// Reached when a code is a base with zero detail, because a plain zero never gets
			// here. 0xe0110000 gives "应用上下文环境层 ： 操作成功".
			return "操作成功";
		}
		else if( 1 == suffix )
		{
			return "未知错误";
		}
		else if( 2 == suffix )
		{
			return "函数不支持";
		}
		else if( 3 == suffix)
		{
			return "卡对象错误";
		}
		else if( 4 == suffix)
		{
			return "卡设备对象错误";
		}
		else if( 5 == suffix )
		{
			return "参数错误";
		}
		else if( 6 == suffix )
		{
			return "数据长度错误";
		}
		else if( 7 == suffix )
		{
			return "算法错误";
		}
		else if( 8 == suffix )
		{
			return "填充或反填充错误";
		}
		else if( 9 == suffix )
		{
			return "初始化向量错误";
		}
		else if( 10 == suffix )
		{
			return "密钥错误";
		}
		else if( 11 == suffix )
		{
			return "对称算法模式错误";
		}
		else if( 12 == suffix )
		{
			return "错误的角色";
		}
		else if( 13 == suffix )
		{
			return "文件ID错误";
		}
		else if( 14 == suffix )
		{
			return "目录名错误";
		}
		else if( 15 == suffix )
		{
			return "指定的文件已存在";
		}
		else if( 16 == suffix )
		{
			return "指定的文件不存在";
		}
		else if( 17 == suffix )
		{
			return "密钥类型错误";
		}
		else if( 18 == suffix )
		{
			return "指定的容器已存在";
		}
		else if( 19 == suffix )
		{
			return "指定的容器不存在";
		}
		else if( 20 == suffix )
		{
			return "无效的容器";
		}
		else if( 21 == suffix )
		{
			return "未完成初始化";
		}

		else if( 22 == suffix )
		{
			return "枚举设备错误";
		}
		else if( 23 == suffix )
		{
			return "设备句柄错误";
		}
		else if( 24 == suffix )
		{
			return "设备名错误";
		}
		else if( 25 == suffix )
		{
			return "无法找到设备";
		}

		else if( 26 == suffix )
		{
			return "打开设备失败";
		}
		else if( 27 == suffix )
		{
			return "加载函数地址错误";
		}
		else if( 28 == suffix )
		{
			return "没有足够的内存";
		}
		else if( 29 == suffix )
		{
			return "PIN码长度错误";
		}

		else if( 30 == suffix )
		{
			return "文件偏移错误";
		}
		else if( 31 == suffix )
		{
			return "会话密钥索引错误";
		}
		else if( 32 == suffix )
		{
			return "用户已取消";
		}
		else if( 33 == suffix )
		{
			return "打开互斥错误";
		}

		else if( 34 == suffix )
		{
			return "无法找到已打开的设备";
		}
		else if( 35 == suffix )
		{
			return "未找到能力文件";
		}

		else if( 36 == suffix )
		{
			// Same text as detail 24, so the two device-name codes read alike.
			return "设备名错误";
		}
		else if( 37 == suffix )
		{
			return "文件系统错误";
		}
		else if( 38 == suffix )
		{
			return "指定的算法与密钥类型不匹配";
		}
		else if( 39 == suffix) {
			// Each decimal literal here equals the hex constant with the same meaning; 39 is
			// ERR_MULTI_DEVICE, 0x27.
			return "不允许插入多个设备";
		}
		else if( 40 == suffix) {
			return "计算错误";
		}
		else if( 41 == suffix) {
			return "没有绑定SN";
		}
		else if( 48 == suffix) {
			// 48 is ERR_DEV_DISABLE, 0x30; details 42 to 47 have no branch and reach the final
			// unknown-code text.
			return "设备错误";
		}
		else if( 49 == suffix) {
			return "读取HashMap错误";
		}
		else if( 50 == suffix) {
			return "读取eID号错误";
		}
		else if( 51 == suffix) {
			return "填充类型错误";
		}
		else if( 52 == suffix) {
			return "填充数据长度错误";
		}
		else if( 53 == suffix) {
			return "反填充数据错误";
		}
		else if( 54 == suffix) {
			return "设备未打开";
		}
		else if( 55 == suffix) {
			return "设备打开失败";
		}
		else if( 56 == suffix) {
			return "eID卡已被锁定";
		}
		else if( 57 == suffix) {
			return "PIN校验失败";
		}

		else if( 64 == suffix) {
			// 64 is ERR_NOT_EID_CARD, 0x40; details 58 to 63 are unmatched.
			return "不是eID卡";
		}



		//返回值错误码
		//63Cx
		else if( ERR_PIN_VERIFY_FAILED_REMAINED_TIMES == (suffix & 0xfff0))
		{
			// Clearing the low nibble in the test matches the whole 0x63C0 to 0x63CF range. The
			// nibble left is the number of remaining tries, so 0x63C3 gives 3.
			int nTimes = (int)(suffix & 0x0f);

			if(0 == nTimes)
			{
				// With no tries left the detail is empty, so the full text ends in the separator
				// with nothing after it.
				return "";
			}

			// The count is at most 15, the largest value a nibble holds.
			return "剩余错误次数为" + String.format("%d", nTimes);
		}
		//文件错误码
		else if( ERR_FILE_SHORT == suffix)
		{
			// Status words from here on are compared by their whole 16-bit value.
			return "文件长度小于Le";
		}
		else if( ERR_FILE_INVALID == suffix)
		{
			return "选择文件无效";
		}
		else if( ERR_FCI_P2_INVALID == suffix)
		{
			return "FCI格式与P2指定的不符";
		}
		else if( ERR_NODATA_OR_INVALID == suffix)
		{
			return "无数据或导入的数据无效";
		}
		else if( ERR_MEMORY == suffix)
		{
			return "内存错误";
		}
		else if( ERR_LC_OR_LE == suffix)
		{
			return "Lc或Le有错";
		}
		else if( ERR_SAFE_MSG_NOT_SUPPORT == suffix)
		{
			return "不支持安全报文";
		}
		else if( ERR_CMD_UN_ACCEPT == suffix)
		{
			return "（命令不接受）无效状态";
		}
		else if( ERR_CMD_FILE_INCOM == suffix)
		{
			return "命令与文件结构不相容";
		}
		else if( ERR_NOT_SAFE == suffix)
		{
			return "安全状态不满足";
		}
		else if( ERR_AUTHEN_METHOD_LOCKED == suffix)
		{
			return "认证方法（个人密码）锁定";
		}
		else if( ERR_DATA_INVALID == suffix)
		{
			return "引用数据无效";
		}
		else if( ERR_CONDITION_INVALID == suffix)
		{
			return "使用条件不满足";
		}
		else if( ERR_NOT_EF == suffix)
		{
			return "不满足命令执行的条件（不是当前的EF）";
		}
		else if( ERR_SAFE_MSG_MISSING == suffix)
		{
			return "安全报文数据项丢失";
		}
		else if( ERR_SAFE_MSG_WRONG == suffix)
		{
			return "安全报文数据项不正确";
		}

		else if( ERR_DATA_PARAM_WRONG == suffix)
		{
			return "数据域参数不正确";
		}
		else if( ERR_FUN_NOT_SUPPORT == suffix)
		{
			return "功能不支持";
		}
		else if( ERR_FILE_MISSING == suffix)
		{
			return "没有找到文件";
		}
		else if( ERR_RECORD_MISSING == suffix)
		{
			return "没有找到记录";
		}

		else if( ERR_NO_SPACE == suffix)
		{
			return "没有足够的空间";
		}
		else if( ERR_P1_P2_WRONG == suffix)
		{
			return "P1，P2参数不正确";
		}
		else if( ERR_DATA_MISSING == suffix)
		{
			return "未找到引用数据";
		}
		else if( ERR_GREATER_THAN_EF == suffix)
		{
			return "参数错误（偏移地址超出了EF）";
		}
		else if( ERR_LE_WRONG == suffix)
		{
			return "6CXX长度错误（Le不正确，‘XX’表示实际长度）";
		}

		else if( ERR_INS_WRONG == suffix)
		{
			return "不正确的INS";
		}
		else if( ERR_CLA_WRONG == suffix)
		{
			return "不正确的CLA";
		}
		else if( ERR_DATA_WRONG == suffix)
		{
			return "数据无效";
		}
		else if( ERR_MAC_WRONG == suffix)
		{
			// 0x9302, 0x9303, 0x9401 and 0x9403 are the only details above 0x6F00 that have a
			// branch.
			return "MAC无效";
		}

		else if( ERR_APP_LOCK == suffix)
		{
			return "应用已被永久锁定";
		}
		else if( ERR_ABNORMAL_CODE == suffix)
		{
			return "功能（算法或其它）不支持";
		}
		else if( ERR_KEY_NOTFOUND == suffix)
		{
			return "密钥未找到";
		}

		else if( ERR_HASH_ALG_NOT_SUPPORTED == suffix) {//	65
			// Library codes 0x41 to 0x55 are tested by constant name after the status words. All
			// of them lie far below 0x6282, so moving these branches earlier would not change any
			// result.
			return "指定的Hash算法不支持";
		}
		else if( ERR_ASYM_ALG_NOT_SUPPORTED == suffix) {//	66
			return "指定的非对称算法不支持";
		}
		else if( ERR_HASH_NOT_INIT == suffix) {//	67
			return "Hash未init";
		}
		else if( ERR_HASH_NOT_UPDATE == suffix) {//	68
			return "Hash未update";
		}

		else if( ERR_SIGN_NOT_INIT == suffix) {//	69
			return "签名未init";
		}
		else if( ERR_SIGN_NOT_UPDATE == suffix) {//	70
			return "签名未update";
		}
		else if( ERR_VERIFY_NOT_INIT == suffix) {//	71
			return "验签未init";
		}
		else if( ERR_VERIFY_NOT_UPDATE == suffix) {//	72
			return "验签未update";
		}
		else if( ERR_NOT_FOUND_SUPPORTED_HASH_ALG == suffix) {//	73
			return "未找到支持的Hash算法";
		}
		else if( ERR_NOT_FOUND_SUPPORTED_SIGN_ALG == suffix) {//	80
			// 0x50 is 80 decimal; details 0x4A to 0x4F have no branch.
			return "未找到支持的签名算法";
		}
		else if( ERR_INVALID_APP_INFO == suffix) {//	81
			return "应用专用信息对象未初始化";
		}
		else if( ERR_NOT_SUPPORTED_RANDOM_LEN == suffix) {//	82
			return "不支持的随机数长度";
		}
		else if( ERR_PARSE_CERT_RAW_DATA_FAILED == suffix) {//	83
			return "解析证书原始数据失败";
		}
		else if( ERR_CERT_ISSUERDN_NOT_INTACT == suffix) {//	84
			return "证书ISSUERDN信息不完整";
		}
		else if( ERR_CERT_SUBJECTDN_NOT_INTACT == suffix) {//	85
			return "证书SUBJECTDN信息不完整";
		}
		else {
			// Any detail without a branch, such as 0x9000 or 42, ends here.
			return "未知错误码";
		}
	}
}
