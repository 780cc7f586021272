package cn.telvotec.mobile.opensdk.protocol;

import cn.telvotec.mobile.opensdk.openapi.resp.TeIDInfo;

/**
 * Each operation returns a long result code and puts its output into the holder or info argument
 * it is given. getMessage describes the outcome of the last call.
 */
public abstract class EidService {

	/**
	 * 数字身份可用性检查
	 * 
	 * @return {@link cn.telvotec.service.defines.TeIDServiceResult}
	 */
	public abstract long checkAvailable(AbilitiesHolder holder);

	/**
	 * 开通数字身份
	 * 
	 * @return {@link cn.telvotec.service.defines.TeIDServiceResult}
	 */
	public abstract long createEid();

	/**
	 * 获取数字身份信息
	 * 
	 * @return {@link cn.telvotec.service.defines.TeIDServiceResult}
	 */
	public abstract long fetchEidInfo(TeIDInfo tIDInfo);

	/**
	 * 外部签名
	 * 
	 * @return {@link cn.telvotec.service.defines.TeIDServiceResult}
	 */
	public abstract long transmitSignData(String jsonOrder, DataHolder holder);

	/**
	 * 获取二维码信息
	 * 
	 * @return {@link cn.telvotec.service.defines.TeIDServiceResult}
	 */
	public abstract long fetchQrCode(DataHolder holder);

	/**
	 * 内部错误消息
	 */
	public abstract String getMessage();
}
