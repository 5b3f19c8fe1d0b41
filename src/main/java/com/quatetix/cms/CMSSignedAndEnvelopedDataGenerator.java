/*
 * Builds a PKCS#7 signedAndEnvelopedData ContentInfo by first making an ordinary detached
 * SignedData with BouncyCastle and then taking it apart. Signers and certificates go into the
 * wrapped CMSSignedDataGenerator, and recipients go into a list. generate then wraps the
 * encryptor's content-encryption key for each recipient. It also encrypts each signer's signature
 * value and the content with that same OutputEncryptor, and rebuilds the fields in the
 * signedAndEnvelopedData order. All add calls must come before generate, and generate never clears
 * the recipient list.
 */
package com.quatetix.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.util.Store;

/**
 * 生成PKCS#7签名信封（signedAndEnvelopedData，RFC 2315 第11节）。
 * 签名者的签名值再用内容加密密钥加密，与内容用同一算法和参数。
 */
public class CMSSignedAndEnvelopedDataGenerator {

	/**
	 * Collects the signers and certificates; generate only uses it to produce the SignedData whose
	 * parts are reused.
	 */
	private final CMSSignedDataGenerator signers = new CMSSignedDataGenerator();
	private final List<RecipientInfoGenerator> recipients = new ArrayList<RecipientInfoGenerator>();

	public void addSignerInfoGenerator(SignerInfoGenerator signer) {
		signers.addSignerInfoGenerator(signer);
	}

	public void addCertificates(Store certificates) throws CMSException {
		signers.addCertificates(certificates);
	}

	public void addRecipientInfoGenerator(RecipientInfoGenerator recipient) {
		recipients.add(recipient);
	}

	/**
	 * @return ContentInfo的编码
	 */
	public byte[] generate(CMSTypedData content, OutputEncryptor encryptor)
			throws CMSException {
		// false leaves the content out of the SignedData, so only its digest algorithms,
		// certificates, CRLs and signer infos are taken from it.
		SignedData signed = SignedData.getInstance(signers
				.generate(content, false).toASN1Structure().getContent());

		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (RecipientInfoGenerator recipient : recipients) {
			// Every recipient wraps the same key from the encryptor, so one content-encryption key
			// serves all of them; with no recipients the set below is empty.
			recipientInfos.add(recipient.generate(encryptor.getKey()));
		}

		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		for (int i = 0; i < signed.getSignerInfos().size(); i++) {
			SignerInfo s = SignerInfo.getInstance(signed.getSignerInfos()
					.getObjectAt(i));
			// Only the signature octets are replaced by their ciphertext; every other SignerInfo
			// field is copied unchanged into the new SignerInfo.
			byte[] digest = encrypt(encryptor, new CMSProcessableByteArray(s
					.getEncryptedDigest().getOctets()));
			signerInfos.add(new SignerInfo(s.getSID(), s.getDigestAlgorithm(),
					s.getAuthenticatedAttributes(), s
							.getDigestEncryptionAlgorithm(),
					new DEROctetString(digest), s.getUnauthenticatedAttributes()));
		}

		ASN1EncodableVector v = new ASN1EncodableVector();
		// Version 1, then the fields in the fixed order: recipientInfos, digestAlgorithms,
		// encryptedContentInfo, optional [0] certificates, optional [1] CRLs, signerInfos; a
		// decoder reads them by position, so the order must not change.
		v.add(new ASN1Integer(1));
		v.add(new DERSet(recipientInfos));
		v.add(signed.getDigestAlgorithms());
		v.add(new EncryptedContentInfo(content.getContentType(), encryptor
				.getAlgorithmIdentifier(), new DEROctetString(encrypt(
				encryptor, content))));
		if (signed.getCertificates() != null) {
			// false means implicit tagging, so the [0] tag replaces the SET tag of the
			// certificates; the CRLs below get [1] the same way.
			v.add(new DERTaggedObject(false, 0, signed.getCertificates()));
		}
		if (signed.getCRLs() != null) {
			v.add(new DERTaggedObject(false, 1, signed.getCRLs()));
		}
		v.add(new DERSet(signerInfos));

		try {
			return new ContentInfo(PKCSObjectIdentifiers.signedAndEnvelopedData,
					new DERSequence(v)).getEncoded();
		} catch (IOException e) {
			throw new CMSException("Fail to encode signedAndEnvelopedData", e);
		}
	}

	/** The encryptor's cipher starts again with the same key and IV after each use. */
	private static byte[] encrypt(OutputEncryptor encryptor,
			CMSProcessable data) throws CMSException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			// Closing the stream is what flushes the cipher's final block, so bOut is read only
			// after close.
			OutputStream out = encryptor.getOutputStream(bOut);
			data.write(out);
			out.close();
		} catch (IOException e) {
			throw new CMSException("Fail to encrypt", e);
		}
		return bOut.toByteArray();
	}
}
