package cn.telvotec.mobile.opensdk.core.common;

/**
 * A failed crypto operation; the message says what was missing or which step failed.
 */
public class TeID_CryptoException extends Exception {

	public TeID_CryptoException(String message) {
		super(message);
	}
}
