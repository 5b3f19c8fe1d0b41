package com.quatetix.pkcs7;

import com.quatetix.cms.CMSEnvelopedData;
import com.quatetix.cms.CMSEnvelopedDataGenerator;
import com.quatetix.cms.CMSException;
import com.quatetix.cms.CMSProcessable;
import com.quatetix.cms.CMSProcessableByteArray;
import com.quatetix.cms.CMSSignedAndEnvelopedData;
import com.quatetix.cms.CMSSignedAndEnvelopedDataGenerator;
import com.quatetix.cms.CMSSignedData;
import com.quatetix.cms.CMSSignedDataGenerator;
import com.quatetix.cms.RecipientInformation;
import com.quatetix.cms.SignerInformation;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

public class PKCS7 {

	public static final String DIGEST_SM3 = "SM3";
	public static final String DIGEST_SM3_WITH_KEY = "SM3WITHKEY";
	public static final String DIGEST_SM3_WITHOUT_KEY = "SM3WITHOUTKEY";
	public static final String DIGEST_SHA1 = "SHA1";
	public static final String DIGEST_SHA256 = "SHA256";

	public static final String ENCRYPT_SM1 = "SM1";
	public static final String ENCRYPT_SM4 = "SM4";
	public static final String ENCRYPT_3DES = "3DES";
	public static final String ENCRYPT_DESEDE = "DESEDE";
	public static final String ENCRYPT_AES128 = "AES128";
	public static final String ENCRYPT_AES192 = "AES192";
	public static final String ENCRYPT_AES256 = "AES256";
	public static final String PROVIDER = "SwxaJCE";

	/**
	 * 生成带签名证书和CA证书的attached型signedData
	 * 
	 * @param certificate
	 *            签名证书
	 * @param priKey
	 *            私钥
	 * @param caCertificate
	 *            CA证书
	 * @param digest
	 *            摘要算法
	 * @param message
	 *            原文
	 * @return
	 * @throws PKCS7Exception
	 */
	public static byte[] genAttachedSignedData(X509Certificate certificate,
			PrivateKey priKey, X509Certificate caCertificate, String digest,
			byte[] message) throws PKCS7Exception {

		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(certificate);
		certChain.add(caCertificate);
		return genAttachedSignedData(certificate, priKey, certChain, digest,
				message);
	}
	
	/**
	 * 生成只带签名证书的attached型signedData
	 * 
	 * @param certificate
	 * @param priKey
	 * @param digest
	 * @param message
	 * @return
	 * @throws PKCS7Exception
	 */
	public static byte[] genAttachedSignedData(X509Certificate certificate,
			PrivateKey priKey, String digest, byte[] message)
			throws PKCS7Exception {

		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(certificate);
		return genAttachedSignedData(certificate, priKey, certChain, digest,
				message);
	}

	public static byte[] genAttachedSignedData(X509Certificate certificate,
			PrivateKey priKey, ArrayList<X509Certificate> certChain,
			String digest, byte[] message) throws PKCS7Exception {
		return genSignedData(certificate, priKey, certChain, digest, message,
				true);
	}

	/**
	 * 生成带签名证书和CA证书的detached型signedData
	 * 
	 * @param certificate
	 * @param priKey
	 * @param caCertificate
	 * @param digest
	 * @param message
	 * @return
	 * @throws PKCS7Exception
	 */
	public static byte[] genDetachedSignedData(X509Certificate certificate,
			PrivateKey priKey, X509Certificate caCertificate, String digest,
			byte[] message) throws PKCS7Exception {

		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(certificate);
		certChain.add(caCertificate);
		return genDetachedSignedData(certificate, priKey, certChain, digest,
				message);
	}
	/**
	 * 生成只带签名证书的detached型signedData
	 * 
	 * @param certificate
	 * @param priKey
	 * @param digest
	 * @param message
	 * @return
	 * @throws PKCS7Exception
	 */
	public static byte[] genDetachedSignedData(X509Certificate certificate,
			PrivateKey priKey, String digest, byte[] message)
			throws PKCS7Exception {

		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(certificate);
		return genDetachedSignedData(certificate, priKey, certChain, digest,
				message);
	}

	public static byte[] genDetachedSignedData(X509Certificate certificate,
			PrivateKey priKey, ArrayList<X509Certificate> certChain,
			String digest, byte[] message) throws PKCS7Exception {
		return genSignedData(certificate, priKey, certChain, digest, message,
				false);
	}

	private static byte[] genSignedData(X509Certificate certificate,
			PrivateKey priKey, ArrayList<X509Certificate> certChain,
			String digest, byte[] message, boolean encapsulate)
			throws PKCS7Exception {

		String digestOID = AlgorithmUtils.getDigestOID(digest);
		CMSProcessable content = new CMSProcessableByteArray(message);
		CertStore certs;
		try {
			certs = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certChain),
					PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e1) {
			throw new PKCS7Exception("Fail to construct CertStore", e1);
		} catch (NoSuchProviderException e1) {
			throw new PKCS7Exception("Fail to construct CertStore", e1);
		} catch (InvalidAlgorithmParameterException e1) {
			throw new PKCS7Exception("Fail to construct CertStore", e1);
		}
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(priKey, certificate, digestOID);
		try {
			gen.addCertificatesAndCRLs(certs);
		} catch (CMSException e1) {
			throw new PKCS7Exception("Fail to add certificates", e1);
		} catch (CertStoreException e1) {
			throw new PKCS7Exception("Fail to add certificates", e1);
		}

		CMSSignedData data;
		try {
			data = gen.generate(content, encapsulate, PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception("Fail to generate CMSSigendData", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to generate CMSSigendData", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to generate CMSSigendData", e);
		}

		try {
			return data.getContentInfo().getEncoded();
		} catch (IOException e) {
			throw new PKCS7Exception("Fail to encode signedData", e);
		}
	}

	/**
	 * 验签attached型signedData
	 * 
	 * @param signedData
	 * @param extendResult
	 * @return
	 * @throws PKCS7Exception
	 */
	public static PKCS7Result verifyAttachedSignedData(byte[] signedData,
			boolean extendResult) throws PKCS7Exception {
		PKCS7Result pkcs7Result = new PKCS7Result();

		CMSSignedData s;
		try {
			s = new CMSSignedData(signedData);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to decode CMSSignedData", e);
		}

		@SuppressWarnings("unchecked")
		Collection<SignerInformation> c;
		SignerInformation signer;
		X509Certificate certificate;

		try {
			c = s.getSignerInfos().getSigners();
			signer = c.iterator().next();
		} catch (Exception e) {
			throw new PKCS7Exception("Fail to get signer", e);
		}

		try {
			CertStore certStore = s.getCertificatesAndCRLs("Collection",
					PKCS7.PROVIDER);
			@SuppressWarnings("unchecked")
			Collection<X509Certificate> certificates = certStore
					.getCertificates(signer.getSID());
			certificate = certificates.iterator().next();
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} catch (CertStoreException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} 

		boolean valid;
		try {
			valid = signer.verify(certificate.getPublicKey(), PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		}

		pkcs7Result.setValid(valid);
		if (extendResult) {
			byte[] certData;
			try {
				certData = certificate.getEncoded();
			} catch (CertificateEncodingException e) {
				throw new PKCS7Exception("Fail to encode certificate", e);
			}

			pkcs7Result.setCertificate(certData);
			pkcs7Result.setX509Certificate(certificate);

			pkcs7Result.setSignature(signer.getSignature());
			pkcs7Result.setDigestAlgorithmOID(signer.getDigestAlgOID());
			pkcs7Result.setSignatureAlgorithmOID(signer.getEncryptionAlgOID());

			pkcs7Result.setPlain((byte[]) s.getSignedContent().getContent());
		}

		return pkcs7Result;
	}

	/**
	 * 验签detached型signedData
	 * 
	 * @param signedData
	 * @param plain
	 * @param certificate
	 * @param extendResult
	 * @return
	 * @throws PKCS7Exception
	 */
	@SuppressWarnings("unchecked")
	public static PKCS7Result verifyDetachedSignedData(byte[] signedData,
			byte[] plain, X509Certificate certificate, boolean extendResult)
			throws PKCS7Exception {
		PKCS7Result pkcs7Result = new PKCS7Result();

		CMSSignedData s;
		try {
			s = new CMSSignedData(new CMSProcessableByteArray(plain), signedData);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to decode CMSSignedData", e);
		}

		SignerInformation signer;
		try {
			Collection<SignerInformation> c = s.getSignerInfos().getSigners();
			signer = c.iterator().next();
		} catch (Exception e) {
			throw new PKCS7Exception("Fail to get signer", e);
		}

		if (plain == null) {
			throw new PKCS7Exception("Plain data can not be null");
		}

		if (certificate == null) {
			try {
				CertStore certStore = s.getCertificatesAndCRLs("Collection",
						PKCS7.PROVIDER);
				@SuppressWarnings("rawtypes")
				Collection c = certStore.getCertificates(signer.getSID());
				certificate = (X509Certificate) c.iterator().next();
			} catch (NoSuchAlgorithmException e) {
				throw new PKCS7Exception("Fail to  get certificate", e);
			} catch (NoSuchProviderException e) {
				throw new PKCS7Exception("Fail to  get certificate", e);
			} catch (CertStoreException e) {
				throw new PKCS7Exception("Fail to  get certificate", e);
			} catch (CMSException e) {
				throw new PKCS7Exception("Fail to  get certificate", e);
			}
		}

		boolean valid;
		try {
			signer.setCheckDigest(true);
			valid = signer.verify(certificate.getPublicKey(), PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		}

		pkcs7Result.setValid(valid);
		if (extendResult) {
			byte[] certData;
			try {
				certData = certificate.getEncoded();
			} catch (CertificateEncodingException e) {
				throw new PKCS7Exception("Fail to encode certificate", e);
			}

			pkcs7Result.setCertificate(certData);
			pkcs7Result.setX509Certificate(certificate);

			pkcs7Result.setSignature(signer.getSignature());
			pkcs7Result.setDigestAlgorithmOID(signer.getDigestAlgOID());
			pkcs7Result.setSignatureAlgorithmOID(signer.getEncryptionAlgOID());

			pkcs7Result.setPlain(plain);
		}

		return pkcs7Result;
	}

	public static byte[] genEnvelopedData(X509Certificate certificate,
			String encAlg, byte[] message) throws PKCS7Exception {
		String algorithm = AlgorithmUtils.getEncryptOID(encAlg);
		CMSProcessable content = new CMSProcessableByteArray(message);
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		generator.addKeyTransRecipient(certificate);

		CMSEnvelopedData data;
		try {
			data = generator.generate(content, algorithm, PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception("Fail to generate CMSEncelopedData", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to generate CMSEncelopedData", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to generate CMSEncelopedData", e);
		}
		try {
			return data.getContentInfo().getEncoded();
		} catch (IOException e) {
			throw new PKCS7Exception("Fail to encode envelopedData", e);
		}
	}

	public static PKCS7Result decEnvelopedData(byte[] envelopedData,
			PrivateKey priKey, boolean extendResult) throws PKCS7Exception {
		CMSEnvelopedData ep = null;
		try {
			ep = new CMSEnvelopedData(envelopedData);
		} catch (CMSException e1) {
			throw new PKCS7Exception("Fail to parse envelopedData", e1);
		}
		RecipientInformation recipient = (RecipientInformation) ep
				.getRecipientInfos().getRecipients().iterator().next();

		PKCS7Result pkcs7Result = new PKCS7Result();

		try {
			byte[] data = recipient.getContent(priKey, PKCS7.PROVIDER);
			pkcs7Result.setPlain(data);
			pkcs7Result.setEncryptAlgorithmOID(ep.getEncryptionAlgOID());
			pkcs7Result.setCipher(ep.getEncryptedContentInfo()
					.getEncryptedContent().getOctets());
			return pkcs7Result;
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to get content", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to get content", e);
		}
	}

	/**
	 * 生成签名信封数据，只加签名证书
	 * 
	 * @param senderCertificate
	 * @param priKey
	 * @param receiverCertificate
	 * @param encAlg
	 * @param digestAlg
	 * @param message
	 * @return
	 * @throws PKCS7Exception
	 */
	public static byte[] genSignedAndEnvelopedData(
			X509Certificate senderCertificate, PrivateKey priKey,
			X509Certificate receiverCertificate, String encAlg,
			String digestAlg, byte[] message) throws PKCS7Exception {

		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(senderCertificate);

		return genSignedAndEnvelopedData(senderCertificate, priKey, certChain,
				receiverCertificate, encAlg, digestAlg, message);
	}

	/**
	 * 生成签名信封数据，加签名证书和CA证书
	 * 
	 * @param senderCertificate
	 * @param priKey
	 * @param caCertificate
	 * @param receiverCertificate
	 * @param encAlg
	 * @param digestAlg
	 * @param message
	 * @return
	 * @throws PKCS7Exception
	 */
	public static byte[] genSignedAndEnvelopedData(
			X509Certificate senderCertificate, PrivateKey priKey,
			X509Certificate caCertificate, X509Certificate receiverCertificate,
			String encAlg, String digestAlg, byte[] message) throws PKCS7Exception {

		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(senderCertificate);
		certChain.add(caCertificate);

		return genSignedAndEnvelopedData(senderCertificate, priKey, certChain,
				receiverCertificate, encAlg, digestAlg, message);
	}

	public static byte[] genSignedAndEnvelopedData(
			X509Certificate senderCertificate, PrivateKey priKey,
			ArrayList<X509Certificate> certChain,
			X509Certificate receiverCertificate, String encAlg,
			String digestAlg, byte[] message) throws PKCS7Exception {
		String encAlgorithmOid = AlgorithmUtils.getEncryptOID(encAlg);
		String digestAlgorithmOid = AlgorithmUtils.getDigestOID(digestAlg);

		CertStore certs;
		try {
			certs = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certChain),
					PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e1) {
			throw new PKCS7Exception("Fail to construct CertStore", e1);
		} catch (NoSuchProviderException e1) {
			throw new PKCS7Exception("Fail to construct CertStore", e1);
		} catch (InvalidAlgorithmParameterException e1) {
			throw new PKCS7Exception("Fail to construct CertStore", e1);
		}
		CMSProcessable content = new CMSProcessableByteArray(message);
		CMSSignedAndEnvelopedDataGenerator generator = new CMSSignedAndEnvelopedDataGenerator();
		generator.addSigner(priKey, senderCertificate, digestAlgorithmOid);
		generator.addKeyTransRecipient(receiverCertificate);
		try {
			generator.addCertificatesAndCRLs(certs);
		} catch (CertStoreException e) {
			throw new PKCS7Exception("Fail to add certificate", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to add certificate", e);
		}

		try {
			return generator.generate(content, encAlgorithmOid, PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception(
					"Fail to generate signedAndEnvelopedData", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception(
					"Fail to generate signedAndEnvelopedData", e);
		} catch (CMSException e) {
			throw new PKCS7Exception(
					"Fail to generate signedAndEnvelopedData", e);
		}
	}

	/**
	 * 
	 * @param seData
	 * @param priKey
	 * @param extendResult
	 * @return
	 * @throws PKCS7Exception
	 */
	@SuppressWarnings("unchecked")
	public static PKCS7Result decSignedAndEnvelopedData(byte[] seData,
			PrivateKey priKey, boolean extendResult) throws PKCS7Exception {
		CMSSignedAndEnvelopedData sData;
		try {
			sData = new CMSSignedAndEnvelopedData(seData);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to parse signedAndEnvelopedData", e);
		}

		SignerInformation signer;
		try {
			signer = (SignerInformation) sData.getSignerInfos(priKey)
					.getSigners().iterator().next();
		} catch (CMSException e1) {
			throw new PKCS7Exception("Fail to get signer", e1);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to get signer", e);
		}
		X509Certificate senderCertificate;
		try {
			CertStore certStore = sData.getCertificatesAndCRLs("Collection",
					PKCS7.PROVIDER);
			senderCertificate = (X509Certificate) certStore.getCertificates(
					signer.getSID()).iterator().next();
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} catch (NoSuchProviderException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} catch (CertStoreException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		}

		boolean valid;
		try {
			valid = signer.verify(senderCertificate.getPublicKey(),
					PKCS7.PROVIDER);
		} catch (NoSuchAlgorithmException e1) {
			throw new PKCS7Exception("Fail to verify signature", e1);
		} catch (NoSuchProviderException e1) {
			throw new PKCS7Exception("Fail to verify signature", e1);
		} catch (CMSException e1) {
			throw new PKCS7Exception("Fail to verify signature", e1);
		}

		PKCS7Result pkcs7Result = new PKCS7Result();
		pkcs7Result.setValid(valid);
		if (valid) {
			RecipientInformation recipient = (RecipientInformation) sData
					.getRecipientInfos().getRecipients().iterator().next();
			byte[] recData;
			try {
				recData = recipient.getContent(priKey, PKCS7.PROVIDER);
			} catch (NoSuchProviderException e1) {
				throw new PKCS7Exception(
						"Fail to generate signedAndEnvelopedData", e1);
			} catch (CMSException e1) {
				throw new PKCS7Exception(
						"Fail to generate signedAndEnvelopedData", e1);
			}

			byte[] certData;
			try {
				certData = senderCertificate.getEncoded();
			} catch (CertificateEncodingException e) {
				throw new PKCS7Exception("Fail to encode certificate", e);
			}

			pkcs7Result.setCertificate(certData);
			pkcs7Result.setX509Certificate(senderCertificate);

			pkcs7Result.setPlain(recData);
			pkcs7Result.setSignature(signer.getSignature());
			pkcs7Result.setCipher(sData.getEncryptedContentInfo()
					.getEncryptedContent().getOctets());
			pkcs7Result.setDigestAlgorithmOID(signer.getDigestAlgOID());
			pkcs7Result.setEncryptAlgorithmOID(sData.getEncryptionAlgOID());
			pkcs7Result.setSignatureAlgorithmOID(signer.getEncryptionAlgOID());
		}

		return pkcs7Result;
	}
}
