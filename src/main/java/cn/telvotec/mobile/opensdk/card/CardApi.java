/*
 * Wraps a CardSession opened over a CardReader and turns card operations into methods that return
 * a long status, with 0 on success. openReader must run first: it builds the CardFileProvider and
 * session, and until then, or after closeConnection, the session-based methods return 0xe0120015
 * from checkSessionState. Most cryptographic, PIN and data methods also pass through
 * checkAvailable, which asks the session for a status flag and refuses when it is false. They then
 * forward their arguments to one session call and copy the byte lists the card returns into caller
 * arrays. Key bytes read by readKeyData sit in a static cache that readCertificate reuses to parse
 * X.509 fields, while detectCardType and readCardNumber drive raw APDU exchanges themselves.
 */
package cn.telvotec.mobile.opensdk.card;

import cn.telvotec.mobile.opensdk.card.session.CardFileProvider;
import cn.telvotec.mobile.opensdk.card.session.CardSession;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.stdeid.common.crypto.HexUtils;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.AsymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ChannelState;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyAlgInfo;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.EndianType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.ExportPublicKeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.KeyType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.RoleType;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricKeyHandle;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlg;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.SymmetricAlgMode;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataBuffer;
import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;
import cn.telvotec.mobile.opensdk.defines.CardInfo;
import cn.telvotec.mobile.opensdk.defines.FinancialCardInfo;
import cn.telvotec.mobile.opensdk.defines.HashAlg;
import cn.telvotec.mobile.opensdk.defines.KeyInfo;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.LengthRange;
import cn.telvotec.mobile.opensdk.defines.RandomLen;
import cn.telvotec.mobile.opensdk.defines.IntHolder;
import cn.telvotec.mobile.opensdk.defines.BooleanResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.PinResult;
import cn.telvotec.mobile.opensdk.openapi.asyn.defines.TeIDCertInfo;
import cn.telvotec.mobile.opensdk.openapi.asyn.reader.CardReader;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import java.security.cert.X509Certificate;

/**
 * Each instance holds its own connector and session, but all instances share the static key cache
 * below.
 */
public class CardApi {

	private static final String TAG = "cn.telvotec.mobile.opensdk.b.g.a";
	private static final String CN_KEY = "CN";
	private static final String OID_SERIAL_KEY = "OID.2.5.4.5";
	private static final String SERIAL_NUMBER_KEY = "SERIALNUMBER";
	private static final String CN_LABEL = "CN";	
	/**
	 * Set by openReader and cleared by closeConnection; checkSessionState also requires its
	 * cardReader field to be non-null.
	 */
	private CardSession session = null;
	private CardFileProvider connector = null;
	/**
	 * Shared by every CardApi instance. readKeyData fills it and serves later calls for the same
	 * alias, key type and session from it; another one reads the card again, and a successful
	 * endSession empties it.
	 */
	private static ArrayList<Byte> cachedBytes = new ArrayList<Byte>();
	/**
	 * The alias text, key type and session that cachedBytes was last read for, compared with
	 * List.equals; it is set only after getKeyBytes succeeds.
	 */
	private static List<Object> cachedFor = null;
	
	/**
	 * Empties the shared list in place, so the same list object keeps being handed to getKeyBytes;
	 * a null or empty list is left alone.
	 */
	private static void clearCachedBytes() {
		if (cachedBytes != null && cachedBytes.size() > 0) {
			cachedBytes.clear();
		}
	}	
	
	private static final String SDK_VERSION = "1.0.6.13";

	public static String getVersion() {
		return SDK_VERSION;
	}

	/**
	 * Returns 0xe0120015 when openReader has not produced a connector and a session with a reader,
	 * or when closeConnection has cleared them; otherwise 0. Methods that use only this check,
	 * such as sendCommand, skip the status flag test of checkAvailable.
	 */
	private long checkSessionState() {
		if (connector == null || session == null || session.cardReader == null) {
			return 0xe0120015L;
		}
		return 0L;
	}

	/**
	 * Gives the same result as checkSessionState; getStatus, detectCardType, readCardNumber,
	 * endSession, selectDirectory and checkAvailable use it as their gate.
	 */
	private long ensureSession() {
		long ret = checkSessionState();
		if (0L != ret) {
			return ret;
		}
		return 0L;
	}

	/**
	 * Holds the text that fillCertInfo derives from a DER certificate, before readCertificate
	 * copies it into TeIDCertInfo.
	 */
	private class CertInfo {
		public String issuer = "";
		public String subject = "";
		public String serialNumber = "";//SN
		public String version = "";//V
		public String notBefore = "";//Valid From
		public String notAfter = "";//To
		public String sigAlgName = "";//Signature Algorithm
		public String sigAlgOID = "";
		public String sigAlgParams = "";//Signature Parameters
	}
	
	/**
	 * Returns false when either argument is null or parsing throws, and in the second case
	 * certInfo may already be partly filled; the exception text is logged and not rethrown.
	 */
	private boolean fillCertInfo(byte[] derCert, CertInfo certInfo) {
		boolean result = false;

		if (derCert == null || certInfo == null) {
			return result;
		}

		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(derCert);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The certificate is decoded by CertificateFactory (the javax.security.cert re-parse it
			// went through has no implementation left on JDK 17). The getIssuerDN and getSubjectDN
			// strings of that object are what readCertificate later splits.
			X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(bIn);

			// java.security.cert counts versions from 1 (v3 is 3), javax.security.cert from 0
			certInfo.version = certVersionName(x509Cert.getVersion() - 1);
			// Locale.CHINA fixes the weekday name that the E pattern appends, so the text does not
			// change with the device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
			certInfo.notBefore = sdf.format(x509Cert.getNotBefore());
			certInfo.notAfter = sdf.format(x509Cert.getNotAfter());
			// BigInteger.toByteArray gives two's-complement bytes, so a serial whose top bit is
			// set gains a leading zero byte: serial 0x80 becomes the two bytes 00 80 before hex
			// conversion.
			certInfo.serialNumber = HexUtils.toHexString(x509Cert.getSerialNumber().toByteArray());
			String sigAlgName = x509Cert.getSigAlgName();
			String sigAlgOID = x509Cert.getSigAlgOID();
			byte[] sigAlgParams = x509Cert.getSigAlgParams();
			String sigAlgParamsHex = "";
			// Algorithms without parameters return null here, which leaves sigAlgParams as an
			// empty string.
			if (sigAlgParams != null) {
				sigAlgParamsHex = ByteConverter.bytesToHex(sigAlgParams);
			}
			
			String issuerStr = x509Cert.getIssuerDN().toString();
			String subjectStr = x509Cert.getSubjectDN().toString();
			//Fill certinfo
			certInfo.sigAlgOID = sigAlgOID;
			certInfo.sigAlgName = sigAlgName != null ? sigAlgName : "";
			certInfo.sigAlgParams = sigAlgParamsHex;
			
			certInfo.issuer = issuerStr;
			certInfo.subject = subjectStr;
			result = true;
		} catch (Exception byeByeFail) {
			Logger2.log(byeByeFail.toString());
		}

		return result;
	}
	
	/**
	 * Maps a zero-based version to its label: 0 to v1, 1 to v2, 2 to v3, and any other value to
	 * its decimal text. A v3 certificate gives 3 - 1 = 2, which maps to v3.
	 */
	private String certVersionName(int version) {
		String Name = null;
		switch (version) {
		case 0:
			Name = "v1";
			break;
		case 1:
			Name = "v2";
			break;
		case 2:
			Name = "v3";
			break;
		}
		return (Name == null ? String.valueOf(version) : Name);
	}
	
	/**
	 * Gate used by most operations. After the session check it asks the session for a boolean
	 * status: a failed query returns the session's own code, and a false value returns 0xe0120040.
	 */
	long checkAvailable() { //ensure app initialized and card initialized
		long ret = ensureSession();
		if (0L != ret) {
			return ret;
		}

		BooleanResult status = new BooleanResult();
		long err = session.getPinRetryCountHolder(status);
		if (0L != err) {
			return err;
		}

		if (!status.value) {
			return 0xe0120040L;
		}

		return 0L;
	}

	/**
	 * Writes into the caller's holder the same status flag that checkAvailable tests, but does not
	 * refuse when it is false.
	 */
	public long getStatus(BooleanResult status) {
		long ret = ensureSession();
		if (0L != ret) {
			return ret;
		}
		
		if (status == null) {
			return 0xe0120005L;
		}		
		
		return session.getPinRetryCountHolder(status);
	}
	
	/**
	 * Tries the first two select commands in turn. The first one that succeeds leads to selecting
	 * the four application entries in order, and the first of those that answers sets the card
	 * type. If the second select command fails, its error is returned directly.
	 */
	public long detectCardType(FinancialCardInfo cardInfo, int timeout) {
		long ret = ensureSession();
		if (0L != ret) {
			return ret;
		}
		
		if (null == cardInfo) {
			return 0xe0120005L;
		}
		
		String[] selectAidCommands = new String[] {
			"00A404000E315041592E5359532E4444463031",	//select 1PAY.SYS.DDF01
			"00A404000E325041592E5359532E4444463031",	//select 2PAY.SYS.DDF01
			"00A4040008A000000333010101",		//debit card
			"00A4040008A000000333010102",		//credit card
			"00A4040008A000000333010103",		//semi-credit card
			"00A4040008A000000333010106",		//cash card
		};

		boolean result = false;
		ByteHolder data = new ByteHolder();
		ByteHolder status = new ByteHolder();
		long err = 0L;
		// Resetting first means that a run which finds no application leaves cardInfo in its reset
		// state.
		cardInfo.reset();
		// result stops the outer loop. It becomes true once any application is selected, or once
		// all four application selects have failed after a directory select, so the second
		// directory select runs only when the first one fails.
		for (int index = 0; index < 2; index++) {
			if (result) {
				break;
			}

			byte[] commandBytes = ByteConverter.hexToBytes(selectAidCommands[index]);
			long selectErr = session.sendCommand(commandBytes, data, status, 0);
			if (selectErr != 0L) {
				// When the low 16 bits of the error equal 0x6700, the same command is sent once
				// more with 00 appended.
				if ((selectErr & 0xFFFF) == 0x6700) { //wrong length, retry with Le
					commandBytes = ByteConverter.hexToBytes(selectAidCommands[index] + "00");
					selectErr = session.sendCommand(commandBytes, data, status, 0);
				}
				if (selectErr != 0L) {
					if (index == 1) {
						return selectErr;
					}
					continue;
				}
			}

			for (int sm2Index = 0; sm2Index < 4; sm2Index++) {
				commandBytes = ByteConverter.hexToBytes(selectAidCommands[sm2Index + 2]);

				long tempErr = session.sendCommand(commandBytes, data, status, 0);
				if (0L != tempErr) {
					if ((tempErr & 0xFFFF) == 0x6700) { //wrong length, retry with Le
						commandBytes = ByteConverter.hexToBytes(selectAidCommands[sm2Index + 2] + "00");
						tempErr = session.sendCommand(commandBytes, data, status, 0);
					}
					if (0L != tempErr) {
						// Only the fourth failure is recorded, and its error becomes the return
						// value; a card with none of the four applications therefore reports that
						// last error and leaves cardInfo reset.
						if (sm2Index == 3) {//no application found
							result = true;
							err = tempErr;
						}
						continue;
					}
				}

				result = true;
				cardInfo.setEnabled(true);
				if (sm2Index == 0) {
					cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_DEBIT_CARD);
				} else if (sm2Index == 1) {
					cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CREDIT_CARD);
				} else if (sm2Index == 2) {
					cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_SEMI_CREDIT_CARD);
				} else if (sm2Index == 3) {
					cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CASH_CARD);
				}
				break;
			}
		}
		
		return err;
	}
	
	/**
	 * Each call builds a new CardFileProvider over reader and replaces both fields. When open
	 * returns null, connector stays set but session is null, so later calls still fail
	 * checkSessionState.
	 */
	public long openReader(CardReader reader, long timeout) {
		if (null == reader) {
			return 0xe0120005L;
		}
		
		connector = (new CardFileProvider(reader));
		session = connector.open();
		
		if (null == session) {
			return 0xe0120003L;
		}		
		
		return 0L;
	}	
	
	/**
	 * After disconnecting, both fields are nulled, so every session-based call returns 0xe0120015
	 * until openReader runs again.
	 */
	public long closeConnection(int timeout) {
		long ret = checkSessionState();
		if (0L != ret) {
			return ret;
		}
		
		session.disconnect(timeout);
		session = null;
		connector = null;		
		return 0L;
	}	

	/**
	 * Needs only an open session, not the status flag, and returns whatever session.resetCard
	 * reports.
	 */
	public long readRecord(int timeout) {
		long ret = checkSessionState();
		if (0L != ret) {
			return ret;
		}
		
		return session.resetCard(timeout);
	}
	
	/**
	 * initHash, updateHash and finishHash each forward one step to the session, after
	 * checkAvailable and a null check of their own arguments.
	 */
	public long initHash(HashAlg alg, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		if (null == alg)
			return 0xe0120005L;
		
		return session.computeHash(alg, timeout);
	}			
	
	public long updateHash(HashAlg alg, byte[] data) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		if (null == alg || null == data)
			return 0xe0120005L;
		
		return session.hashData(alg, data);
	}	
	
	public long finishHash(HashAlg alg, byte[] memory, ByteHolder hashResult) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		// hashResult.value must be allocated and non-empty before the call.
		if (null == alg || null == memory || null == hashResult || null == hashResult.value || 
				hashResult.value.length <= 0)
			return 0xe0120005L;
		
		return session.hashDataTo(alg, memory, hashResult);
	}	
	
	/**
	 * Needs only an open session and passes timeout to session.lockCard.
	 */
	public long queryCounter(int timeout) {
		long ret = checkSessionState();
		if (0L != ret) {
			return ret;
		}					
		
		return session.lockCard(timeout);
	}		
	
	/**
	 * Needs only an open session and passes timeout to session.unlockCard.
	 */
	public long readFlag(int timeout) {
		long ret = checkSessionState();
		if (0L != ret) {
			return ret;
		}			
		
		return session.unlockCard(timeout);
	}	
	
	public long applyAlgorithm(CardInfo cardInfo) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (cardInfo == null) {
			return 0xe0120005L;
		}
		
		return session.getCardInfo(cardInfo);
	}
	
	public long applyKeySpec(KeyInfo keyInfo) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == keyInfo)
			return 0xe0120005L;
		
		return session.getKeyInfo(keyInfo);
	}
	
	/**
	 * Copies the key bytes for keyAlias and keyType into certBytes.value, and reads the card only
	 * on a cache miss. For example, two calls with the same alias and type on one session make one
	 * getKeyBytes request, while a call with another alias empties the cache and reads again.
	 */
	public long readKeyData(byte[] keyAlias, KeyType keyType, ByteHolder certBytes, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == keyAlias || keyAlias.length == 0 || keyType == null || certBytes == null) {
			return 0xe0120005L;
		}
		
		long err = 0L;
		// The card is read unless the cache holds this alias and key type of this session.
		List<Object> key = Arrays.asList(Arrays.toString(keyAlias), keyType, session);
		if (cachedBytes.size() == 0 || !key.equals(cachedFor)) {
			clearCachedBytes();
			// getKeyBytes appends into the shared list, which was emptied just before.
			err = session.getKeyBytes(keyAlias, keyType, cachedBytes, timeout);
			if (0L != err) {
				return err;
			}
			// cachedFor moves to the new key only when the read succeeds.
			cachedFor = key;
		}
		
		// The caller receives a fresh copy, so changes to certBytes.value do not touch the cache.
		certBytes.value = new byte[cachedBytes.size()];
		for (int i = 0; i < cachedBytes.size(); i++) {
			certBytes.value[i] = cachedBytes.get(i);
		}
		
		return err;
	}	
	
	public long processBlocks(byte[][] labels, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == labels)
			return 0xe0120005L;
		
		return session.readKeyTable(labels, timeout);
	}	
	
	/**
	 * Forwards to session.getKeyContainerInfo with no null checks of its own.
	 */
	public long writeData(byte[] keyAlias, KeyAlgInfo keyAlgInfo, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		return session.getKeyContainerInfo(keyAlias, keyAlgInfo, timeout);
	}	

	public long runAsymmetric(byte[] keyAlias, KeyType keyType, AsymmetricAlg alg, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		return session.setKeyAlg(keyAlias, keyType, alg, timeout);
	}

	/**
	 * Only keyFileAlg is null-checked here; the other arguments go to importKeyFile as given.
	 */
	public long keyOperationWithIv(byte[] keyAlias, KeyType keyType, ChannelState keyFileAlg, boolean encrypted, byte[] keyFile, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == keyFileAlg)
			return 0xe0120005L;
		
		return session.importKeyFile(keyAlias, keyType, keyFileAlg, encrypted, keyFile);
	}

	public long keyOperation(byte[] keyAlias, KeyType keyType, ChannelState keyAlg, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == keyAlg)
			return 0xe0120005L;
		
		return session.getKeyLengthCheck(keyAlias, keyType, keyAlg, timeout);
	}	

	/**
	 * encryptedData must be at least as long as the session's output. The number of bytes written
	 * is not returned, and bytes past that length keep their old values. A null encryptedData is
	 * accepted only when the output is empty.
	 */
	public long encryptWithOutput(byte[] keyAlias, boolean padding, KeyType keyType, byte[] plainData, byte[] encryptedData, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		ArrayList<Byte> inData = ByteConverter.toByteList(plainData);
		ArrayList<Byte> outData = new ArrayList<Byte>();
		if ((ret = session.publicKeyOperation(keyAlias, padding, keyType, inData, outData, timeout)) != 0) {
			return ret;
		}
		
		if (encryptedData == null && outData.size() > 0) {
			return 0xe0120005L;
		}else if (encryptedData != null && encryptedData.length < outData.size()) {
			return 0xe0120005L;
		}
		
		for (int i = 0; i < outData.size(); i++) {
			encryptedData[i] = outData.get(i);
		}
		return ret;
	}	

	/**
	 * signature is checked before the card is used. If it is too short for the result, 0xe0120005
	 * is returned after the card has already signed.
	 */
	public long fetchInto(byte[] hash, byte[] signature, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == signature)
			return 0xe0120005L;
		
		ArrayList<Byte> inData = ByteConverter.toByteList(hash);
		ArrayList<Byte> outData = new ArrayList<Byte>();
		if ((ret = session.signWithDefaultKey(inData, outData, timeout)) != 0) {
			return ret;
		}
		
		if (signature.length < outData.size()) {
			return 0xe0120005L;
		}
		
		for (int i = 0; i < outData.size(); i++) {
			signature[i] = outData.get(i);
		}
		return ret;
	}	
	
	/**
	 * Uses the same copy rules as encryptWithOutput: a null rawData passes only when the
	 * verification output is empty.
	 */
	public long extractInto(byte[] signature, byte[] rawData, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		ArrayList<Byte> inData = ByteConverter.toByteList(signature);
		ArrayList<Byte> outData = new ArrayList<Byte>();
		if ((ret = session.verifyWithDefaultKey(inData, outData, timeout)) != 0) {
			return ret;
		}
		
		if (rawData == null && outData.size() > 0) {
			return 0xe0120005L;
		}else if (rawData != null && rawData.length < outData.size()) {
			return 0xe0120005L;
		}
		
		for (int i = 0; i < outData.size(); i++) {
			rawData[i] = outData.get(i);
		}		
		return ret;
	}	

	/**
	 * Unlike the public-key path, plainData must be non-null even when the output is empty.
	 */
	public long transformInto(byte[] keyAlias, boolean padding, KeyType keyType, byte[] cipher, byte[] plainData, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == keyAlias)
			return 0xe0120005L;
		
		ArrayList<Byte> inData = ByteConverter.toByteList(cipher);
		ArrayList<Byte> outData = new ArrayList<Byte>();
		if ((ret = session.privateKeyOperation(keyAlias, padding, keyType, inData, outData, timeout)) != 0) {
			return ret;
		}
		
		if (plainData == null || plainData.length < outData.size()) {
			return 0xe0120005L;
		}
		
		for (int i = 0; i < outData.size(); i++) {
			plainData[i] = outData.get(i);
		}		
		return ret;
	}	

	public long writeUserData(UserDataFileID fileId, byte[] contents, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == contents)
			return 0xe0120005L;
		
		return session.writeUserData(fileId, contents, timeout);
	}	
	
	public long readUserData(UserDataFileID fileId, UserDataBuffer contents, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == contents)
			return 0xe0120005L;
		
		return session.readUserData(fileId, contents, timeout);
	}	
	
	/**
	 * Writes the retry count for roleId into retryCount through session.getPinRetryCount; the
	 * holder must be non-null.
	 */
	public long authenticateRole(RoleType roleId, IntHolder retryCount, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == retryCount)
			return 0xe0120005L;
		
		return session.getPinRetryCount(roleId, retryCount, timeout);
	}
	
	/**
	 * Forwards pinLengths to session.updatePin after the null check.
	 */
	public long setOption(LengthRange pinLengths, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == pinLengths)
			return 0xe0120005L;
		
		return session.updatePin(pinLengths, timeout);
	}
	
	/**
	 * Makes no argument checks here; roleId, pin and result go to the session as given.
	 */
	public long verifyPin(RoleType roleId, String pin, PinResult result, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		return session.verifyPin(roleId, pin, result, timeout);
	}
	
	public long checkAuthState(int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		return session.resetSecurityState(timeout);
	}
	
	public long changePin(RoleType roleId, String oldPin, String newPin, PinResult result, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		// A null result is replaced by a local PinResult, so the session always receives one; the
		// caller then sees only the returned code.
		if (result == null) {
			result = new PinResult();
			return session.changePin(roleId, oldPin, newPin, result, timeout);
		} else {
			return session.changePin(roleId, oldPin, newPin, result, timeout);
		}
	}
	
	public long generateRandom(RandomLen len, ByteHolder result, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == len || null == result)
			return 0xe0120005L;
		
		ArrayList<Byte> outBytes = new ArrayList<Byte>();
		// The session fills outBytes, and its size, not len, decides the length of the array
		// handed back.
		long err = session.generateRandom(len, outBytes, timeout);
		if (0L != err) {
			return err;
		}
		
		// result.value is replaced by a new array sized to what the card returned.
		result.value = new byte[outBytes.size()];
		for (int i = 0; i < outBytes.size(); i++) {
			result.value[i] = outBytes.get(i);
		}
		
		return err;		
	}

	/**
	 * Unlike finishHash, only result itself is checked here, not result.value. memory must hold at
	 * least one byte and goes to session.signHash as a byte list.
	 */
	public long computeHash(HashAlg alg, byte[] memory, ByteHolder result, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}			
		
		if (null == alg || null == memory || memory.length <= 0 || null == result)
			return 0xe0120005L;
		
		ArrayList<Byte> inData = null;
		if (memory != null) {
			inData = ByteConverter.toByteList(memory);
		}
		return session.signHash(alg, inData, result, timeout);
	}

	/**
	 * Raw exchange that needs only an open session; the response and status go into the two
	 * holders as the session fills them.
	 */
	public long sendCommand(byte[] command, ByteHolder recordResult, ByteHolder status, int timeout) {
		long ret = checkSessionState();
		if (0L != ret) {
			return ret;
		}					
		
		if (null == command)
			return 0xe0120005L;
		
		return session.sendCommand(command, recordResult, status, timeout);
	}	
	
	/**
	 * Converts apdu to a byte list and passes it to session.writeCardDataList once the status flag
	 * is checked.
	 */
	public long writeBytes(byte[] apdu, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}						
		
		if (null == apdu)
			return 0xe0120005L;
		
		ArrayList<Byte> inData = null;
		inData = ByteConverter.toByteList(apdu);
		
		return session.writeCardDataList(inData, timeout);
	}

	/**
	 * output is not checked here, so the caller must pass an array at least as long as the card's
	 * result.
	 */
	public long exportPublicKey(byte[] keyAlias, byte[] macKeyAlias, ChannelState signAlg, HashAlg hashAlg, ExportPublicKeyType exportType, byte[] output, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}						
		
		// The card's result is copied into output from index 0.
		ArrayList<Byte> outData = new ArrayList<Byte>();
		ret = session.computeSignature(keyAlias, macKeyAlias, signAlg, hashAlg, exportType, outData, timeout);
		if (0 != ret)
			return ret;
		
		for (int i = 0; i < outData.size(); i++) {
			output[i] = outData.get(i);
		}
		
		return 0L;
	}
	
	/**
	 * Forwards the three aliases, hashAlg and hashId, as a byte list, to session.computeHashData;
	 * nothing is copied back.
	 */
	public long signHash(byte[] keyFileAlias, byte[] keyPartAlias, byte[] keyMacAlias, HashAlg hashAlg, byte[] hashId, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}						
		
		ArrayList<Byte> inData = null;
		inData = ByteConverter.toByteList(hashId);
		return session.computeHashData(keyFileAlias, keyPartAlias, keyMacAlias, hashAlg, inData, timeout);
	}		

	/**
	 * Calls session.connect(0). The key cache is emptied only when that returns 0, so after a
	 * failure the next readKeyData on the same session can still be served from the cache.
	 */
	public long endSession() {
		long ret = ensureSession();
		if (0L != ret) {
			return ret;
		}		
		
		ret = session.connect(0);
		if (0L != ret) {
			return ret;
		}		
		
		clearCachedBytes();
		
		return 0L;
	}	
	
	/**
	 * Passes timeout to session.disconnect but, unlike closeConnection, keeps session and
	 * connector set.
	 */
	public long selectDirectory(int timeout) {
		long ret = ensureSession();
		if (0L != ret) {
			return ret;
		}		
		
		return session.disconnect(timeout);
	}
	
	/**
	 * Imports a key through session.importSymmetricKey into a SymmetricKeyHandle, the type that
	 * readBytesInto, selectFile, symmetricDecrypt and symmetricEncrypt take.
	 */
	public long symmetricOperation(SymmetricAlg alg, byte[] key, byte[] keyAlias, KeyType keyType, EndianType endian, SymmetricKeyHandle handle, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		return session.importSymmetricKey(alg, key, keyAlias, keyType, endian, handle, timeout);
	}	
	
	public long readBytesInto(SymmetricKeyHandle handle, ArrayList<Byte> output, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		if (null == handle || null == output)
			return 0xe0120005L;
		
		return session.exportSymmetricKey(handle, output, timeout);
	}		
	
	/**
	 * Passes handle to session.closeSymKey after the null check.
	 */
	public long selectFile(SymmetricKeyHandle handle) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		if (null == handle)
			return 0xe0120005L;
		
		return session.closeSymKey(handle);
	}		
	
	/**
	 * Passes the key handle, mode, iv and cipherBytes to session.decrypt, with clearData for its
	 * output; only handle is null-checked.
	 */
	public long symmetricDecrypt(SymmetricKeyHandle handle, SymmetricAlgMode mode, byte[] iv, byte[] cipherBytes, ArrayList<Byte> clearData, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		if (null == handle)
			return 0xe0120005L;
		
		return session.decrypt(handle, mode, iv, cipherBytes, clearData, timeout);
	}

	/**
	 * Mirrors symmetricDecrypt, with clearData as input and cipherData passed to session.encrypt
	 * for the output.
	 */
	public long symmetricEncrypt(SymmetricKeyHandle handle, SymmetricAlgMode mode, byte[] iv, byte[] clearData, ArrayList<Byte> cipherData, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		if (null == handle)
			return 0xe0120005L;
		
		return session.encrypt(handle, mode, iv, clearData, cipherData, timeout);
	}
	
	/**
	 * Searches three applications in turn for a card number and reads two records in each. In the
	 * first record it looks for the hex text 57 and cuts the value at the first D; in the second
	 * it looks for 5A and cuts at the first F. The first non-empty prefix found is returned with
	 * code 0.
	 */
	public long readCardNumber(StringResult cardNumber, int timeout) {
		long ret = ensureSession();
		if (0L != ret) {
			return ret;
		}
		
		if (cardNumber == null) {
			return 0xe0120005L;
		}
		cardNumber.data = "";
		
		ByteHolder data = new ByteHolder();
		ByteHolder state = new ByteHolder();
		
		long err = 0L;
		byte[] commandBytes = ByteConverter.hexToBytes("00A4040008A000000333010101");
		// Each of these replaces the last AID byte, giving the entries ending 01, 02 and 06 that
		// detectCardType labels debit, credit and cash.
		byte[] recordNo = new byte[]{1, 2, 6};

		for (int i = 0; i < recordNo.length; i++) {
			//select the application whose AID ends with this byte
			commandBytes[commandBytes.length - 1] = recordNo[i];
			err = session.sendCommand(commandBytes, data, state, timeout);
			// A failed select moves on to the next application; err keeps that failure, so it is
			// returned if the last application also fails.
			if (0L != err) {
				continue;
			}
			
			//read the records and get the card number
			String prefix = "57";
			String key = "D";
			String cardNumberEndStr = "F";

			byte[] readCommand = ByteConverter.hexToBytes("00B2010C00");
			err = session.sendCommand(readCommand, data, state, timeout);
			if (0L != err) {
				continue;
			}
			
			String hexString = ByteConverter.bytesToHex(data.value);
			// The tag is located by text search in the hex string, on a byte boundary with a length
			// byte after it, and the next two hex characters give the value length in bytes. For
			// example, "5710" means 16 bytes, or 32 hex characters.
			int cardNumberStart = indexOfTag(hexString, prefix);
			if (cardNumberStart != -1) {
				int cardNumberLenPos = cardNumberStart + 2;
				int cardNumberLenEnd = cardNumberLenPos + 2;
				String cardNumberLenStr = hexString.substring(cardNumberLenPos, cardNumberLenEnd);
				// Example: for a record hex of 570812345678D1234567, the length is 08, so the 16
				// hex characters 12345678D1234567 are taken and cut before D, giving 12345678.
				int cardNumberLen = Integer.valueOf(cardNumberLenStr, 16);
				// A length over 20 bytes, or past the record's end, moves straight on to the next
				// AID without trying the second record.
				if (cardNumberLen > 20 || cardNumberLenEnd + cardNumberLen * 2 > hexString.length()) {
					continue;
				}
				
				hexString = hexString.substring(cardNumberLenEnd, cardNumberLenEnd + cardNumberLen * 2);
				int cardNumberEnd = hexString.indexOf(key);
				if (cardNumberEnd != -1) {
					String temp = hexString.substring(0, cardNumberEnd);
					if (!temp.equals("")) {
						cardNumber.data = temp;
						return err;
					}
				}
			}
			
			if (cardNumber.data.equals("")) {
				readCommand = ByteConverter.hexToBytes("00b2011c00");
				err = session.sendCommand(readCommand, data, state, timeout);
				if (0L != err) {
					continue;
				}

				hexString = ByteConverter.bytesToHex(data.value);
				cardNumberStart = indexOfTag(hexString, "5A");
				if (cardNumberStart != -1) {
					int cardNumberLenPos = cardNumberStart + 2;
					int cardNumberLenEnd = cardNumberLenPos + 2;
					String cardNumberLenStr = hexString.substring(cardNumberLenPos, cardNumberLenEnd);
					int cardNumberLen = Integer.valueOf(cardNumberLenStr, 16);
					if (cardNumberLen > 20 || cardNumberLenEnd + cardNumberLen * 2 > hexString.length()) {
						continue;
					}

					hexString = hexString.substring(cardNumberLenEnd, cardNumberLenEnd + cardNumberLen * 2);
					int cardNumberEnd = hexString.indexOf(cardNumberEndStr);
					if (cardNumberEnd != -1) {
						String temp = hexString.substring(0, cardNumberEnd);
						if (!temp.equals("")) {
							cardNumber.data = temp;
							return err;
						}
					}
				}
			}
		}

		// Code 0 with cardNumber.data still empty means the last application's commands succeeded
		// but no number was parsed.
		return err;
	}
	
	/** The hex position of the first tag on a byte boundary that a length byte follows, or -1. */
	private static int indexOfTag(String hex, String tag) {
		// For example, in 0570AB the match at position 1 is odd and is skipped, and no later match
		// exists, so the result is -1.
		int pos = hex.indexOf(tag);
		while (pos != -1 && (pos % 2 != 0 || pos + 4 > hex.length())) {
			pos = hex.indexOf(tag, pos + 1);
		}
		return pos;
	}

	/**
	 * Reads the key bytes for keyAlias through readKeyData, parses them as a DER X.509 certificate
	 * and fills idCert, reducing issuer and subject to their CN and also extracting the issuer's
	 * serial-number attribute. A parse failure returns 0xe0120053. If the issuer has fewer than
	 * two comma-separated parts, 0xe0120054 is returned with idCert's serial, version, date and
	 * algorithm fields already set.
	 */
	public long readCertificate(byte[] keyAlias, KeyType pubKey, TeIDCertInfo idCert, int timeout) {
		long ret = checkAvailable();
		if (0L != ret) {
			return ret;
		}		
		
		if (null == keyAlias || keyAlias.length == 0 || idCert == null) {
			return 0xe0120005L;
		}
		
		long err = 0L;
		
		ByteHolder data = new ByteHolder();
		// This goes through the shared key cache, which holds the bytes of keyAlias once read.
		err = readKeyData(keyAlias, pubKey, data, 0);
		if (0L != err) {
			return err;
		}
		
		CertInfo certInfo = new CertInfo();
		if (!fillCertInfo(data.value, certInfo)) {
			return 0xe0120053L;
		}
		
		idCert.setSN(certInfo.serialNumber);
		idCert.setVersion(certInfo.version);
		idCert.setNotBefore(certInfo.notBefore);
		idCert.setNotAfter(certInfo.notAfter);
		idCert.setSigAlgName(certInfo.sigAlgName);
		idCert.setSigAlgOID(certInfo.sigAlgOID);
		idCert.setSigAlgParams(certInfo.sigAlgParams);

		String issuerStr = certInfo.issuer, subjectStr = certInfo.subject;
		
		String CN = "", SN = "";

		String[] items = issuerStr.split(",");
		if (items.length < 2) {
			return 0xe0120054L;
		}
		
		// Each item is split at every =, and the last CN item and the last serial-number item win.
		// For example, an issuer of CN=Test CA, SERIALNUMBER=123, C=CN gives Test CA and 123.
		for(int i=0; i<items.length; ++i)
		{
			String[] pair = items[i].split("=");
			
			if(pair[0].trim().equalsIgnoreCase("CN")) {
				CN = pair[1].trim();
			}
			if(pair[0].trim().equalsIgnoreCase("OID.2.5.4.5")) {
				SN = pair[1].trim();
			}
			else if(pair[0].trim().equalsIgnoreCase("SERIALNUMBER")) {
				SN = pair[1].trim();
			}
		}
		// Without a CN item, or without a serial item, the whole issuer string is stored in its
		// place.
		if(CN.length() <= 0)
			CN = issuerStr;
		if(SN.length() <= 0)
			SN = issuerStr;
		
		idCert.setIssuer(CN);
		idCert.setIssuerSN(SN);

		CN = "";
		items = subjectStr.split(",");
		if (items.length <= 0) {
			return 0xe0120055L;
		}
		
		for(int i=0; i<items.length; ++i)
		{
			// Here only the first = splits an item, so CN=a=b gives a=b, where the issuer loop
			// would give a.
			int nSeparatorIndex = items[i].indexOf("=");
			// An item without "=" is the rest of a value that held a comma.
			if (nSeparatorIndex < 0)
				continue;
			String strName = items[i].substring(0, nSeparatorIndex);
			
			// Names shorter than two characters, such as a bare C at the start of the string, are
			// skipped. A name like " C" after a comma has length two and passes, but does not
			// match CN after trimming.
			if(strName.length() < 2)
				continue;
			
			if(strName.trim().equalsIgnoreCase("CN")) {
				CN = items[i].substring(nSeparatorIndex+1).trim();
			}
		}
		// A subject with no CN item is stored whole.
		if(CN.length() <= 0)
			CN = subjectStr;
		
		idCert.setSubject(CN);

		return 0L;
	}										
	
}
