/*
 * Builds and parses PKCS#7/CMS messages with Bouncy Castle: attached and detached signedData,
 * envelopedData and signedAndEnvelopedData, and turns verification or decryption into a
 * PKCS7Result. Callers pass the short algorithm names below, which AlgorithmUtils turns into OIDs;
 * the private helpers signer, verifier and recipient then pick the content signer, the signature
 * verifier and the key-transport recipient for every generate and parse path. The JCE builders and
 * certificate converters are all pointed at the provider named by PROVIDER. SM3WITHOUTKEY takes
 * its own route through SM2WithoutZ when signing and when verifying. Most failures are wrapped in
 * PKCS7Exception, but unknown algorithm names throw unchecked exceptions from AlgorithmUtils.
 */
package com.quatetix.pkcs7;

import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.cms.CMSSignedAndEnvelopedData;
import com.quatetix.cms.CMSSignedAndEnvelopedDataGenerator;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

/**
 * All members are static and the class keeps no state between calls, so each operation builds its
 * own generators and parsers.
 */
public class PKCS7 {

	/**
	 * These names are the keys of AlgorithmUtils' digest table and must match exactly; for example
	 * "sha256" in lower case makes getDigestOID throw.
	 */
	public static final String DIGEST_SM3 = "SM3";
	public static final String DIGEST_SM3_WITH_KEY = "SM3WITHKEY";
	public static final String DIGEST_SM3_WITHOUT_KEY = "SM3WITHOUTKEY";
	public static final String DIGEST_SHA1 = "SHA1";
	public static final String DIGEST_SHA256 = "SHA256";

	/**
	 * Keys of AlgorithmUtils' encryption table; each one chooses the content cipher that
	 * JceCMSContentEncryptorBuilder is given.
	 */
	public static final String ENCRYPT_SM1 = "SM1";
	public static final String ENCRYPT_SM4 = "SM4";
	public static final String ENCRYPT_3DES = "3DES";
	public static final String ENCRYPT_DESEDE = "DESEDE";
	public static final String ENCRYPT_AES128 = "AES128";
	public static final String ENCRYPT_AES192 = "AES192";
	public static final String ENCRYPT_AES256 = "AES256";
	/**
	 * Every setProvider call in this class uses this name, so a JCA provider registered under it
	 * must be installed before any method here runs.
	 */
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

		// Both the signer and the CA certificate go into the signedData certificate set, so a
		// receiver can build a path without being sent the CA separately.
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

		// Only the signer's certificate is embedded; that is enough for verifyAttachedSignedData,
		// which finds it by the signer's SID.
		ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
		certChain.add(certificate);
		return genAttachedSignedData(certificate, priKey, certChain, digest,
				message);
	}

	public static byte[] genAttachedSignedData(X509Certificate certificate,
			PrivateKey priKey, ArrayList<X509Certificate> certChain,
			String digest, byte[] message) throws PKCS7Exception {
		// true makes the generator encapsulate the message, so the output carries its own content.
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
		// Same chain layout as the attached variant; only the encapsulate flag differs further
		// down.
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
		// false leaves the content out, so verifyDetachedSignedData must be given exactly the same
		// message bytes as plain.
		return genSignedData(certificate, priKey, certChain, digest, message,
				false);
	}

	private static byte[] genSignedData(X509Certificate certificate,
			PrivateKey priKey, ArrayList<X509Certificate> certChain,
			String digest, byte[] message, boolean encapsulate)
			throws PKCS7Exception {

		// The name is resolved before any CMS work, so an unknown digest fails at once with an
		// unchecked RuntimeException, not PKCS7Exception.
		String digestOID = AlgorithmUtils.getDigestOID(digest);
		CMSTypedData content = new CMSProcessableByteArray(message);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		try {
			gen.addCertificates(new JcaCertStore(certChain));
		} catch (CMSException e1) {
			throw new PKCS7Exception("Fail to add certificates", e1);
		} catch (CertificateEncodingException e1) {
			throw new PKCS7Exception("Fail to add certificates", e1);
		}

		CMSSignedData data;
		try {
			// Exactly one signer is registered, and it must be added before generate, which signs
			// with the generators present at that moment.
			gen.addSignerInfoGenerator(signer(priKey, certificate, digestOID));
			data = gen.generate(content, encapsulate);
		} catch (OperatorCreationException e) {
			throw new PKCS7Exception("Fail to generate CMSSigendData", e);
		} catch (CertificateEncodingException e) {
			throw new PKCS7Exception("Fail to generate CMSSigendData", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to generate CMSSigendData", e);
		}

		try {
			// The whole ContentInfo is encoded, not just the SignedData inside it.
			return data.toASN1Structure().getEncoded();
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
			// A malformed or non-signedData input fails here as "Fail to decode CMSSignedData".
			s = new CMSSignedData(signedData);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to decode CMSSignedData", e);
		}

		@SuppressWarnings("unchecked")
		Collection<SignerInformation> c;
		SignerInformation signer;
		X509Certificate certificate;

		try {
			// Only the first signer is checked and any others are ignored; an empty signer set
			// makes next() throw NoSuchElementException, which the broad catch turns into
			// PKCS7Exception.
			c = s.getSignerInfos().getSigners();
			signer = c.iterator().next();
		} catch (Exception e) {
			throw new PKCS7Exception("Fail to get signer", e);
		}

		try {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> certificates = s
					.getCertificates().getMatches(signer.getSID());
			certificate = new JcaX509CertificateConverter().setProvider(
					PKCS7.PROVIDER).getCertificate(
					certificates.iterator().next());
		} catch (CertificateException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		} 

		boolean valid;
		try {
			// valid becomes false when the signature does not check; a CMSException raised during
			// the check is rethrown as PKCS7Exception instead of being reported as invalid.
			valid = signer.verify(verifier(signer, certificate));
		} catch (OperatorCreationException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to verify signature", e);
		}

		pkcs7Result.setValid(valid);
		// valid is always set; extendResult only decides whether the certificate, signature, OIDs
		// and content are copied into the result.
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

			// For attached data the content comes out of the parsed message itself, so callers get
			// back the bytes that were actually signed.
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
			// The caller's plain is attached as the external content that the signature is checked
			// against.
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

		// This check runs only after parsing and signer lookup, so a malformed signedData is
		// reported before a missing plain.
		if (plain == null) {
			throw new PKCS7Exception("Plain data can not be null");
		}

		// A certificate passed in takes precedence over the embedded ones; only when it is null is
		// the embedded certificate matching the signer's SID used.
		if (certificate == null) {
			try {
				@SuppressWarnings("rawtypes")
				Collection c = s.getCertificates().getMatches(signer.getSID());
				certificate = new JcaX509CertificateConverter().setProvider(
						PKCS7.PROVIDER).getCertificate(
						(X509CertificateHolder) c.iterator().next());
			} catch (CertificateException e) {
				throw new PKCS7Exception("Fail to  get certificate", e);
			}
		}

		boolean valid;
		try {
			valid = signer.verify(verifier(signer, certificate));
		} catch (OperatorCreationException e) {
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

			// Detached data carries no content, so the result echoes the plain that the caller
			// supplied.
			pkcs7Result.setPlain(plain);
		}

		return pkcs7Result;
	}

	public static byte[] genEnvelopedData(X509Certificate certificate,
			String encAlg, byte[] message) throws PKCS7Exception {
		// An unknown encAlg throws RuntimeCryptoException here, before the message is touched.
		String algorithm = AlgorithmUtils.getEncryptOID(encAlg);
		CMSTypedData content = new CMSProcessableByteArray(message);
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();

		CMSEnvelopedData data;
		try {
			// One recipient only; recipient() chooses SM2 key encryption or the certificate's own
			// algorithm for the content key.
			generator.addRecipientInfoGenerator(recipient(certificate));
			// The encryptor makes a fresh content key for this call, so encrypting the same
			// message twice yields different ciphertext.
			data = generator.generate(content, new JceCMSContentEncryptorBuilder(
					new ASN1ObjectIdentifier(algorithm)).setProvider(
					PKCS7.PROVIDER).build());
		} catch (CertificateEncodingException e) {
			throw new PKCS7Exception("Fail to generate CMSEncelopedData", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to generate CMSEncelopedData", e);
		}
		try {
			return data.toASN1Structure().getEncoded();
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
		// Only the first recipient is tried, so priKey must belong to it; this lookup is outside
		// the try, so an envelope with no recipients throws NoSuchElementException unwrapped.
		RecipientInformation recipient = ep
				.getRecipientInfos().getRecipients().iterator().next();

		PKCS7Result pkcs7Result = new PKCS7Result();

		try {
			// getContent first unwraps the content key with priKey and then decrypts the content
			// with it; a wrong key fails here.
			byte[] data = recipient.getContent(new JceKeyTransEnvelopedRecipient(
					priKey).setProvider(PKCS7.PROVIDER));
			pkcs7Result.setPlain(data);
			pkcs7Result.setEncryptAlgorithmOID(ep.getEncryptionAlgOID());
			// The cipher field is the raw encrypted octets read back out of the parsed structure,
			// separate from the decrypted plain.
			pkcs7Result.setCipher(EnvelopedData.getInstance(
					ep.toASN1Structure().getContent()).getEncryptedContentInfo()
					.getEncryptedContent().getOctets());
			return pkcs7Result;
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to get content", e);
		} catch (RuntimeException e) {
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

		// Delegates with a chain that holds only the sender's certificate.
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

		// Delegates with the sender certificate followed by the CA certificate.
		return genSignedAndEnvelopedData(senderCertificate, priKey, certChain,
				receiverCertificate, encAlg, digestAlg, message);
	}

	public static byte[] genSignedAndEnvelopedData(
			X509Certificate senderCertificate, PrivateKey priKey,
			ArrayList<X509Certificate> certChain,
			X509Certificate receiverCertificate, String encAlg,
			String digestAlg, byte[] message) throws PKCS7Exception {
		// Both names are resolved up front, so an unknown cipher or digest fails with an unchecked
		// exception before any certificate or key is used.
		String encAlgorithmOid = AlgorithmUtils.getEncryptOID(encAlg);
		String digestAlgorithmOid = AlgorithmUtils.getDigestOID(digestAlg);

		CMSTypedData content = new CMSProcessableByteArray(message);
		CMSSignedAndEnvelopedDataGenerator generator = new CMSSignedAndEnvelopedDataGenerator();
		try {
			generator.addCertificates(new JcaCertStore(certChain));
		} catch (CertificateEncodingException e) {
			throw new PKCS7Exception("Fail to add certificate", e);
		} catch (CMSException e) {
			throw new PKCS7Exception("Fail to add certificate", e);
		}

		try {
			// The signer and the recipient must both be registered before generate, which signs
			// the content and encrypts it for the receiver in one pass.
			generator.addSignerInfoGenerator(signer(priKey, senderCertificate,
					digestAlgorithmOid));
			generator.addRecipientInfoGenerator(recipient(receiverCertificate));
			// generate already returns the encoded bytes, so no extra encoding step follows,
			// unlike the other generators.
			return generator.generate(content, new JceCMSContentEncryptorBuilder(
					new ASN1ObjectIdentifier(encAlgorithmOid)).setProvider(
					PKCS7.PROVIDER).build());
		} catch (OperatorCreationException e) {
			throw new PKCS7Exception(
					"Fail to generate signedAndEnvelopedData", e);
		} catch (CertificateEncodingException e) {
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
			// The signer infos are reached through a recipient built from priKey, so the private
			// key is needed already at this point and a wrong key fails as "Fail to get signer".
			signer = sData.getSignerInfos(
					new JceKeyTransEnvelopedRecipient(priKey)
							.setProvider(PKCS7.PROVIDER)).getSigners()
					.iterator().next();
		} catch (CMSException e1) {
			throw new PKCS7Exception("Fail to get signer", e1);
		} catch (RuntimeException e1) {
			throw new PKCS7Exception("Fail to get signer", e1);
		}
		X509Certificate senderCertificate;
		try {
			// There is no certificate parameter here: the sender's certificate must be embedded
			// and match the signer's SID.
			senderCertificate = new JcaX509CertificateConverter().setProvider(
					PKCS7.PROVIDER).getCertificate(
					(X509CertificateHolder) sData.getCertificates()
							.getMatches(signer.getSID()).iterator().next());
		} catch (CertificateException e) {
			throw new PKCS7Exception("Fail to  get certificate", e);
		}

		boolean valid;
		try {
			// The signature is checked before the content is decrypted into the result.
			valid = signer.verify(verifier(signer, senderCertificate));
		} catch (OperatorCreationException e1) {
			throw new PKCS7Exception("Fail to verify signature", e1);
		} catch (CMSException e1) {
			throw new PKCS7Exception("Fail to verify signature", e1);
		}

		PKCS7Result pkcs7Result = new PKCS7Result();
		pkcs7Result.setValid(valid);
		// On a failed signature the result carries only valid=false: no plain, certificate or
		// algorithm data is set.
		if (valid) {
			// First recipient only; this lookup sits outside any try, so a message with no
			// recipients throws NoSuchElementException unwrapped.
			RecipientInformation recipient = sData
					.getRecipientInfos().getRecipients().iterator().next();
			byte[] recData;
			try {
				// A second recipient object is built from priKey to decrypt the content itself.
				recData = recipient.getContent(new JceKeyTransEnvelopedRecipient(
						priKey).setProvider(PKCS7.PROVIDER));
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

	/**
	 * 签名者：SM3用SM2签名（含Z值），SM3WITHOUTKEY用SM2签名（不含Z值），SHA1、SHA256按私钥用RSA或ECDSA签名
	 */
	private static SignerInfoGenerator signer(PrivateKey priKey,
			X509Certificate certificate, String digestOID)
			throws OperatorCreationException, CertificateEncodingException {
		// Digest calculators also come from PROVIDER, so the digest OIDs used here must be
		// supported by it.
		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(
						PKCS7.PROVIDER).build());
		// The key type only matters for the SHA branches: an ECPrivateKey with SHA256 gives
		// "SHA256withECDSA", any other key gives "SHA256withRSA".
		String keyAlgorithm = priKey instanceof ECPrivateKey ? "ECDSA" : "RSA";
		String algorithm;
		// digestOID comes from AlgorithmUtils, where SM3 and SM3WITHKEY share one OID, so both end
		// up here as "SM3withSM2".
		if (AlgorithmUtils.DIGEST_SM3.equals(digestOID)) {
			algorithm = "SM3withSM2";
		} else if (AlgorithmUtils.DIGEST_SM3_WITHOUT_KEY.equals(digestOID)) {
			// setContentDigest writes the SM3WITHOUTKEY OID into the SignerInfo's digest
			// algorithm, which is what verifier later reads to choose SM2WithoutZ; a new
			// SM2WithoutZ is built per signature because it caches its hash.
			return builder.setContentDigest(
					new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOID)))
					.build(new SM2WithoutZ(priKey), certificate);
		} else if (CMSSignedGenerator.DIGEST_SHA1.equals(digestOID)) {
			algorithm = "SHA1with" + keyAlgorithm;
		} else if (CMSSignedGenerator.DIGEST_SHA256.equals(digestOID)) {
			algorithm = "SHA256with" + keyAlgorithm;
		} else {
			// Every OID that getDigestOID returns is handled above, so this is reached only when
			// some other OID is passed in.
			throw new OperatorCreationException("No signer for digest "
					+ digestOID);
		}
		return builder.build(new JcaContentSignerBuilder(algorithm)
				.setProvider(PKCS7.PROVIDER).build(priKey), certificate);
	}

	/**
	 * 验签者：SM3WITHOUTKEY的签名按不含Z值的SM2验证
	 */
	private static SignerInformationVerifier verifier(SignerInformation signer,
			X509Certificate certificate) throws OperatorCreationException {
		// Signatures with any other digest OID go to the standard JCA verifier, using the
		// signature algorithm recorded in the SignerInfo and the certificate's public key.
		if (!AlgorithmUtils.DIGEST_SM3_WITHOUT_KEY.equals(signer.getDigestAlgOID())) {
			return new JcaSimpleSignerInfoVerifierBuilder().setProvider(
					PKCS7.PROVIDER).build(certificate.getPublicKey());
		}
		// A fresh instance for each verification, since SM2WithoutZ keeps its first hash in e and
		// a shared one would return a stale digest.
		final SM2WithoutZ sm2 = new SM2WithoutZ(certificate.getPublicKey());
		// The name lambda always answers "SM2", the algorithm finder always answers sm2's
		// identifier, and the provider below always returns the same sm2, so the signed bytes go
		// into its SM3 stream and its verify decides the result.
		return new SignerInformationVerifier(
				(digestAlg, signatureAlg) -> "SM2",
				name -> sm2.getAlgorithmIdentifier(),
				new ContentVerifierProvider() {
					public boolean hasAssociatedCertificate() {
						return false;
					}

					public X509CertificateHolder getAssociatedCertificate() {
						return null;
					}

					public ContentVerifier get(AlgorithmIdentifier algorithm) {
						return sm2;
					}
				}, new JcaDigestCalculatorProviderBuilder().setProvider(
						PKCS7.PROVIDER).build());
	}

	/**
	 * 收件人：SM2证书用SM2加密（1.2.156.10197.1.301.3）保护对称密钥，其余按证书公钥算法
	 */
	private static JceKeyTransRecipientInfoGenerator recipient(
			X509Certificate certificate) throws CertificateEncodingException {
		// For an EC public key the algorithm parameters hold the named curve OID; for other keys
		// they hold something else, so the comparison below fails and the default generator is
		// used.
		ASN1Encodable curve = SubjectPublicKeyInfo.getInstance(
				certificate.getPublicKey().getEncoded()).getAlgorithm()
				.getParameters();
		// Example: a certificate on sm2p256v1 gets the sm2_3 key-encryption identifier, while an
		// RSA certificate gets the generator's default key transport.
		return (GMObjectIdentifiers.sm2p256v1.equals(curve) ? new JceKeyTransRecipientInfoGenerator(
				certificate, new AlgorithmIdentifier(GBObjectIdentifiers.sm2_3))
				: new JceKeyTransRecipientInfoGenerator(certificate))
				.setProvider(PKCS7.PROVIDER);
	}

	/**
	 * SM2 over e = SM3(what is signed), without the Z value. It is its own SM2Signer's digest:
	 * the signer hashes Z and then the message into it, and it answers e whatever it was fed.
	 */
	private static final class SM2WithoutZ implements ContentSigner, ContentVerifier, Digest {
		/**
		 * Collects every byte written through getOutputStream, that is, exactly the data the CMS
		 * layer signs or verifies.
		 */
		private final SM3Digest sm3 = new SM3Digest();
		private final Key key;
		/**
		 * The finished SM3 hash, set by the first doFinal and then reused, so an instance serves
		 * one signature or one verification only.
		 */
		private byte[] e;

		SM2WithoutZ(Key key) {
			this.key = key;
		}

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign);
		}

		public OutputStream getOutputStream() {
			// Each stream wraps the same sm3, so writes through separate streams all add to one
			// hash.
			return new DigestOutputStream(sm3);
		}

		public byte[] getSignature() {
			try {
				// SM2Signer is built with this object as its digest, so the value it signs is e,
				// not a hash with Z; checked failures become RuntimeOperatorException because
				// getSignature cannot throw them.
				return sm2(true).generateSignature();
			} catch (Exception ex) {
				throw new RuntimeOperatorException("SM2 signing: " + ex, ex);
			}
		}

		public boolean verify(byte[] signature) {
			try {
				// Verification mirrors signing: SM2Signer pulls e through doFinal and checks the
				// signature over it with the public key.
				return sm2(false).verifySignature(signature);
			} catch (IOException ex) {
				throw new RuntimeOperatorException("SM2 public key: " + ex, ex);
			}
		}

		/**
		 * key must be a private key when signing and a public key when verifying, since its
		 * encoded form goes to the matching Bouncy Castle factory; ParametersWithRandom supplies
		 * randomness for the signature.
		 */
		private SM2Signer sm2(boolean forSigning) throws IOException {
			SM2Signer signer = new SM2Signer(this);
			signer.init(forSigning, forSigning ? new ParametersWithRandom(
					PrivateKeyFactory.createKey(key.getEncoded()))
					: PublicKeyFactory.createKey(key.getEncoded()));
			return signer;
		}

		public String getAlgorithmName() {
			return "SM3";
		}

		/**
		 * Reports SM3's 32-byte size so SM2Signer sizes its hash buffer to match e.
		 */
		public int getDigestSize() {
			return sm3.getDigestSize();
		}

		/**
		 * Deliberately ignored: SM2Signer feeds Z and the message here, and dropping those bytes
		 * is what keeps Z out of the signed value.
		 */
		public void update(byte in) {
		}

		public void update(byte[] in, int inOff, int len) {
		}

		/**
		 * The first call finishes sm3 into e; for example, after "abc" was written through the
		 * stream, e holds SM3("abc") and every later call copies that same value.
		 */
		public int doFinal(byte[] out, int outOff) {
			if (e == null) {
				e = new byte[sm3.getDigestSize()];
				sm3.doFinal(e, 0);
			}
			System.arraycopy(e, 0, out, outOff, e.length);
			return e.length;
		}

		/**
		 * A no-op, so a reset from SM2Signer cannot discard the bytes already written to sm3 or
		 * the cached e.
		 */
		public void reset() {
		}
	}
}
