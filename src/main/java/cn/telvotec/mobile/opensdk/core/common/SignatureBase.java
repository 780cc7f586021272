package cn.telvotec.mobile.opensdk.core.common;

/**
 * base class of sign/verify.
 *
 */
public abstract class SignatureBase {
	// original message
	protected byte[] plain;
	// signature of the message
	protected byte[] signature;

	public SignatureBase(byte[] plain, byte[] signature) {
		this.plain = plain;
		this.signature = signature;
	}

	/**
	 * sign
	 *
	 * @return signature
	 */
	public abstract byte[] sign() throws TeID_CryptoException;

	/**
	 * verify
	 *
	 * @return verify result
	 */
	public abstract boolean verify() throws TeID_CryptoException;
}
