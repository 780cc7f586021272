/*
 * Encrypts or decrypts with SM4 through Sm4Engine, using the name from the TeID_SM4A value and the
 * key given at construction. encrypt() reads the inherited plain bytes and decrypt() reads the
 * inherited cipher bytes. Each method first rejects a missing algorithm, an empty input or an
 * empty key, then obtains an engine, initialises it and runs doFinal once. Any engine failure is
 * printed and rethrown as TeID_CryptoException naming the algorithm.
 */
package cn.telvotec.mobile.opensdk.core.common;

import java.text.MessageFormat;

/**
 * SM4 symmetric encryption algorithm.
 */
public class Sm4Cipher extends CipherBase{
	private TeID_SM4A algorithm;
	private byte[] key;
	
	/**
	 * explicit fills plain and cipher fills cipher; only the buffer that the called method reads
	 * has to be non-empty.
	 */
	public Sm4Cipher(TeID_SM4A algorithm , byte[] explicit , byte[] cipher , byte[] key){
		super(explicit , cipher);
		this.algorithm = algorithm;
		this.key = key;
	}
	/**
	 * SM4 symmetric encryption algorithm –- encrypt.
	 * @return	the encrypted message.
	 */
	@Override
	public byte[] encrypt() throws TeID_CryptoException {
		if(this.algorithm == null)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "algorithm") );
		
		if(this.plain == null || this.plain.length <= 0)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "explicit"));
		
		if(this.key == null || this.key.length <= 0)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "key"));
		
		try {
			Sm4Engine sm4Engine = Sm4Engine.getInstance(this.algorithm.getMeaning());
			// init receives 1 here and 0 in decrypt(). Apart from that value and which buffer goes
			// to doFinal, the two methods follow the same steps.
			sm4Engine.init(1, this.key);
			return sm4Engine.doFinal(this.plain);
		} catch(Exception e) {
			e.printStackTrace();
			throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} encrypt.", this.algorithm.getMeaning() ));
		}
	}
	/**
	 * SM4 symmetric encryption algorithm –- decrypt.
	 * @return the clear message.
	 */
	@Override
	public byte[] decrypt() throws TeID_CryptoException {
		if(this.algorithm == null)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "algorithm") );
		
		if(this.cipher == null || this.cipher.length <= 0)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "cipher"));
		
		if(this.key == null || this.key.length <= 0)
			throw new TeID_CryptoException(MessageFormat.format(" Exception :  {0} is null or empty .", "key"));
		
		try {
			Sm4Engine sm4Engine = Sm4Engine.getInstance(this.algorithm.getMeaning());
			sm4Engine.init(0, this.key);
			return sm4Engine.doFinal(this.cipher);
		} catch(Exception e) {
			e.printStackTrace();
			throw new TeID_CryptoException(MessageFormat.format(" Exception : Error during doing {0} decrypt.", this.algorithm.getMeaning() ));
		}
	}
}
