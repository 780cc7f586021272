/*
 * Names the single SM4 mode; its meaning string is the one Sm4Engine.getInstance accepts, ignoring
 * case.
 */
package cn.telvotec.mobile.opensdk.core.common;

/* SM4算法：meaning 为算法名 */
public enum TeID_SM4A {

	// SM4 ECB，无填充
	SM4_ECB_NOPADDING(1, "SM4/ECB/NoPadding");

	private TeID_SM4A(long index, String meaning)
	{
		this.index = index;
		this.meaning = meaning;
	}

	private long index;
	private String meaning;

	public final String getMeaning() {
		return meaning;
	}
}
