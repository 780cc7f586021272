package cn.telvotec.mobile.opensdk.core.common;

/**
 * Calls the object's own method directly, with no extra checks.
 */
public class CipherDispatcher {
	/**
	 * get signature
	 * @param signature
	 * @return signature
	 * @throws TeID_CryptoException
	 */
	public static byte[] sign(SignatureBase signature) throws TeID_CryptoException   {  
        // A null argument throws NullPointerException, and TeID_CryptoException passes through
        // unchanged.
        return signature.sign();
    }
	/**
	 * verify process
	 * @param signature
	 * @return verify result
	 * @throws TeID_CryptoException
	 */
	public static boolean verify(SignatureBase signature) throws TeID_CryptoException{  
        return signature.verify();    
    } 
	/**
	 * encrypt process
	 * @param cipher
	 * @return encrypted message
	 * @throws TeID_CryptoException
	 */
	public static byte[] encrypt(CipherBase cipher) throws TeID_CryptoException   {  
        return cipher.encrypt();
    }
	/**
	 * decrypt process 
	 * @param cipher
	 * @return clear message
	 * @throws TeID_CryptoException
	 */
	public static byte[] decrypt(CipherBase cipher) throws TeID_CryptoException  {  
        return cipher.decrypt();     
    } 
}
