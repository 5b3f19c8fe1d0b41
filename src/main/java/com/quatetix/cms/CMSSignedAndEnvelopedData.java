/*
 * Parses a PKCS#7 signedAndEnvelopedData and exposes it through standard Bouncy Castle views. The
 * constructor splits the structure into its parts and builds two views: an EnvelopedData for
 * recipient data and the encryption algorithm, and a content-less SignedData for certificates.
 * getSignerInfos takes a recipient's private key and decrypts each signer's digest and the content
 * with one operator. It then rebuilds a SignedData whose signers verify in the usual way.
 */
package com.quatetix.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.io.Streams;

/**
 * 解析PKCS#7签名信封（signedAndEnvelopedData，RFC 2315 第11节）。
 * 签名值用内容加密密钥加密，须先用接收者私钥解开才能验签。
 */
public class CMSSignedAndEnvelopedData {

	private final ASN1Set recipientInfos;
	private final ASN1Set digestAlgorithms;
	private final EncryptedContentInfo encryptedContentInfo;
	/**
	 * Not final because both are optional. They stay null when absent and are passed on as null to
	 * every SignedData built.
	 */
	private ASN1Set certificates;
	private ASN1Set crls;
	private final ASN1Set signerInfos;
	private final CMSEnvelopedData envelope;
	private final CMSSignedData signed;

	public CMSSignedAndEnvelopedData(byte[] data) throws CMSException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ContentInfo
					.getInstance(ASN1Primitive.fromByteArray(data)).getContent());
			int i = 1; // version
			recipientInfos = ASN1Set.getInstance(seq.getObjectAt(i++));
			digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(i++));
			encryptedContentInfo = EncryptedContentInfo.getInstance(seq
					.getObjectAt(i++));
			ASN1Encodable o = seq.getObjectAt(i++);
			if (o instanceof ASN1TaggedObject
					&& ((ASN1TaggedObject) o).getTagNo() == 0) {
				certificates = ASN1Set.getInstance((ASN1TaggedObject) o, false);
				o = seq.getObjectAt(i++);
			}
			// Any tagged element here is taken as crls whatever its tag number. With no
			// certificates present, a [1] element also lands here.
			if (o instanceof ASN1TaggedObject) {
				crls = ASN1Set.getInstance((ASN1TaggedObject) o, false);
				o = seq.getObjectAt(i++);
			}
			signerInfos = ASN1Set.getInstance(o);
		} catch (IOException e) {
			throw new CMSException("Malformed signedAndEnvelopedData", e);
		} catch (RuntimeException e) {
			throw new CMSException("Malformed signedAndEnvelopedData", e);
		}
		// Built outside the try, so a CMSException from either view passes straight to the caller.
		// originatorInfo and the unprotected attributes are null.
		envelope = new CMSEnvelopedData(new ContentInfo(
				CMSObjectIdentifiers.envelopedData, new EnvelopedData(null,
						recipientInfos, encryptedContentInfo, (ASN1Set) null)));
		// Signers here still carry encrypted digests and there is no content, so this view serves
		// getCertificates and not verification.
		signed = signedData(new ContentInfo(CMSObjectIdentifiers.data, null),
				signerInfos);
	}

	/**
	 * 用第一个接收者的私钥解开内容和签名值，得到可验签的签名者。
	 */
	public SignerInformationStore getSignerInfos(KeyTransRecipient recipient)
			throws CMSException {
		// Only the first recipient info is used, and it must be key transport. The given recipient
		// must hold the private key for that entry.
		KeyTransRecipientInfo info = KeyTransRecipientInfo
				.getInstance(RecipientInfo.getInstance(
						recipientInfos.getObjectAt(0)).getInfo());
		// One operator, built from the wrapped content key, decrypts both the digests and the
		// content below.
		RecipientOperator operator = recipient.getRecipientOperator(
				info.getKeyEncryptionAlgorithm(),
				encryptedContentInfo.getContentEncryptionAlgorithm(), info
						.getEncryptedKey().getOctets());

		ASN1EncodableVector signers = new ASN1EncodableVector();
		for (int i = 0; i < signerInfos.size(); i++) {
			SignerInfo s = SignerInfo.getInstance(signerInfos.getObjectAt(i));
			// Every field is copied unchanged except the encrypted digest, which is replaced by
			// its decryption so normal verification sees a plain signature.
			signers.add(new SignerInfo(s.getSID(), s.getDigestAlgorithm(), s
					.getAuthenticatedAttributes(), s
					.getDigestEncryptionAlgorithm(), new DEROctetString(decrypt(
					operator, s.getEncryptedDigest().getOctets())), s
					.getUnauthenticatedAttributes()));
		}
		// The content is wrapped as an OCTET STRING under the original content type, so signer
		// digests are checked against the decrypted bytes.
		byte[] content = decrypt(operator, encryptedContentInfo
				.getEncryptedContent().getOctets());
		return signedData(
				new ContentInfo(encryptedContentInfo.getContentType(),
						new DEROctetString(content)), new DERSet(signers))
				.getSignerInfos();
	}

	public Store<X509CertificateHolder> getCertificates() {
		return signed.getCertificates();
	}

	public RecipientInformationStore getRecipientInfos() {
		return envelope.getRecipientInfos();
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return encryptedContentInfo;
	}

	public String getEncryptionAlgOID() {
		return envelope.getEncryptionAlgOID();
	}

	private CMSSignedData signedData(ContentInfo content, ASN1Set signers)
			throws CMSException {
		// Both views share the parsed digest algorithms, certificates and crls, so only content
		// and signers differ between them.
		return new CMSSignedData(new ContentInfo(
				CMSObjectIdentifiers.signedData, new SignedData(digestAlgorithms,
						content, certificates, crls, signers)));
	}

	/** The operator's cipher starts again with the same key and IV after each use. */
	private static byte[] decrypt(RecipientOperator operator, byte[] data)
			throws CMSException {
		try {
			return Streams.readAll(operator.getInputStream(new ByteArrayInputStream(
					data)));
		} catch (IOException e) {
			throw new CMSException("Fail to decrypt", e);
		}
	}
}
