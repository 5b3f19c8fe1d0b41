/*
 * Maps the short algorithm names used by PKCS7 to OID strings through two static tables filled
 * once when the class loads. Lookups are exact, case-sensitive string matches, and an unknown name
 * throws an unchecked exception instead of returning null.
 */
package com.quatetix.pkcs7;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.crypto.RuntimeCryptoException;

import java.util.HashMap;
import java.util.Map;

public class AlgorithmUtils {

	/** SM3 as a signer's digest: PKCS7 signs it with SM2, the Z value (key) hashed in. */
	public static final String DIGEST_SM3 = GBObjectIdentifiers.sm3.getId();
	/**
	 * An alias, not a new OID: SM3WITHKEY resolves to the same identifier as SM3, so the signer
	 * cannot tell them apart and both take the SM3withSM2 path.
	 */
	public static final String DIGEST_SM3_WITH_KEY = DIGEST_SM3;
	/** SM3 used without a key (GM/T 0006): PKCS7 signs it with SM2 over SM3 of what is signed, no Z value. */
	public static final String DIGEST_SM3_WITHOUT_KEY = "1.2.156.10197.1.401.1";

	/**
	 * Only read after the static block has run, so concurrent lookups need no locking.
	 */
	private static Map<String, String> digestMap = new HashMap<String, String>();
	private static Map<String, String> encMap = new HashMap<String, String>();

	static {
		digestMap.put("SM3", DIGEST_SM3);
		digestMap.put("SM3WITHKEY", DIGEST_SM3_WITH_KEY);
		digestMap.put("SM3WITHOUTKEY",
				DIGEST_SM3_WITHOUT_KEY);
		digestMap.put("SHA1", CMSSignedGenerator.DIGEST_SHA1);
		digestMap.put("SHA256", CMSSignedGenerator.DIGEST_SHA256);

		encMap.put("SM1", GBObjectIdentifiers.sm1.getId());
		encMap.put("SM4", GBObjectIdentifiers.sm4.getId());
		// 3DES and DESEDE are two spellings of one OID, triple DES in CBC mode.
		encMap.put("3DES", PKCSObjectIdentifiers.des_EDE3_CBC.getId());
		encMap.put("DESEDE", PKCSObjectIdentifiers.des_EDE3_CBC.getId());
		encMap.put("AES128", NISTObjectIdentifiers.id_aes128_CBC.getId());
		encMap.put("AES192", NISTObjectIdentifiers.id_aes192_CBC.getId());
		encMap.put("AES256", NISTObjectIdentifiers.id_aes256_CBC.getId());
	}

	public static String getDigestOID(String digest) {
		String digestOID = digestMap.get(digest);
		if (digestOID == null) {
			throw new RuntimeException("Unsupport digest algorithm : " + digest);
		}
		return digestOID;
	}

	/**
	 * Unlike getDigestOID, a miss here throws Bouncy Castle's RuntimeCryptoException; both are
	 * unchecked, so PKCS7 callers see them outside PKCS7Exception.
	 */
	public static String getEncryptOID(String encAlg) {
		String algorithm = encMap.get(encAlg);
		if (algorithm == null) {
			throw new RuntimeCryptoException("Unsupport encrypt algorithm : "
					+ encAlg);
		}
		return algorithm;
	}
}
