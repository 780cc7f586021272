/*
 * Names the HMAC algorithms; getMeaning gives the name that Sm3Mac.getInstance compares against,
 * ignoring case.
 */
package cn.telvotec.mobile.opensdk.core.common;

/* HMAC算法：meaning 为算法名 */
public enum TeID_HmacA {

	// HMAC-SM3 (Sm3Mac)
	HMAC_SM3(1, "HmacSM3"),
	// HMAC-SHA256 (javax.crypto.Mac)
	HMAC_SHA256(2, "HmacSHA256");

	private TeID_HmacA(long index, String meaning)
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
