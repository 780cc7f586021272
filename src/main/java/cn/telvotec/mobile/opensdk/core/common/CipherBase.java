package cn.telvotec.mobile.opensdk.core.common;

/**
 * base class of encrypt/decrypt.
 *
 */
public abstract class CipherBase {
	// original message
	protected byte[] plain;
	// encrypted message
	protected byte[] cipher;
	
	/**
	 * Arrays are held by reference; subclasses check them for null or empty.
	 */
	public CipherBase(byte[] plain, byte[] cipher) {
		this.plain = plain;
		this.cipher = cipher;
	}

	/**
	 * encrypt
	 * 
	 * @return encrypted message
	 */
	public abstract byte[] encrypt() throws TeID_CryptoException;

	/**
	 * decrypt
	 * 
	 * @return clear message
	 */
	public abstract byte[] decrypt() throws TeID_CryptoException;
}
