/*
 * Computes and checks an HMAC over the plain bytes held by SignatureBase, using the algorithm and
 * key given at construction. sign() rejects a missing algorithm, an empty message or an empty key,
 * then takes one of two paths: HMAC_SM3 goes through Sm3Mac and every other algorithm goes through
 * the JCA Mac class. verify() recomputes the tag with sign() and compares it with the stored
 * signature, so it needs the same inputs as sign() plus a non-empty signature.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner extends SignatureBase{
	private TeID_HmacA algorithm;
	private byte[] key;
	
	public HmacSigner(TeID_HmacA algorithm , byte[] explicit , byte[] signature , byte[] key){
		// explicit becomes the inherited plain field that sign() reads, and signature is the
		// expected tag that verify() compares against.
		super(explicit , signature);
		this.algorithm = algorithm;
		this.key = key;
	}
	/**
	 * Hash Message Authentication Code (HMAC) –- 签名  
	 * @return  签名结果signature
	 */
	@Override
	public byte[] sign() throws TeID_CryptoException {
		if(this.algorithm == null)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "algorithm") );
		
		if(this.plain == null || this.plain.length <= 0)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "explicit"));
		
		if(this.key == null || this.key.length <= 0)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "key"));

		// getMeaning() supplies the algorithm name for both branches; on the JCA branch it also
		// names the SecretKeySpec, so it must be a name the installed providers accept for Mac.
		if (TeID_HmacA.HMAC_SM3.equals(this.algorithm)) {
			try {
				Sm3Mac hmac3 = Sm3Mac.getInstance(this.algorithm.getMeaning());
			    hmac3.init(this.key);
			    return hmac3.doFinal(this.plain);
			} catch (NoSuchAlgorithmException e) {
				// Every failure is rethrown as TeID_CryptoException, so callers handle a single
				// exception type on both branches.
				throw new TeID_CryptoException(super.getClass().getName() + " Exception : no such algorithm exception.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} signature.", this.algorithm.getMeaning() ) );
			}
		}else{
			try {
			    Mac mac  = Mac.getInstance(this.algorithm.getMeaning() );
			    SecretKeySpec secretKey =new SecretKeySpec(this.key , this.algorithm.getMeaning());
			    mac.init(secretKey);
			    return mac.doFinal(this.plain);
			} catch (NoSuchAlgorithmException e) {
				throw new TeID_CryptoException(super.getClass().getName() + " Exception : no such algorithm exception.");
			}catch (InvalidKeyException ike) {
				throw new TeID_CryptoException(super.getClass().getName() + " Exception : invalid key exception.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} signature.", this.algorithm.getMeaning() ) );
			}
		}
	}
	/** 
	 * hashMAC –- 验签
	 * @return 验签结果
	 */
	@Override
	public boolean verify() throws TeID_CryptoException {
		
		if(this.signature == null || this.signature.length <= 0)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "cipher"));

		boolean verified = false;
		try {
			// The tag is rebuilt from plain and key, and MessageDigest.isEqual returns true only
			// when both arrays have the same length and the same bytes.
			verified = MessageDigest.isEqual(this.sign(), this.signature);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} verify.", this.algorithm.getMeaning() ) );
		}
		
		if(verified)
			return true;
		else
			return false;
	}
}
