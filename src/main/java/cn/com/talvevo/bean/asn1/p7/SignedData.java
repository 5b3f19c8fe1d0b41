/*
 * Models a signed-data structure whose encryptedDigest is an SM2SignStructure and which also
 * carries server information, an optional time stamp, optional extra bytes and optional content.
 * toASN1Primitive writes, in order: version, [0] IMPLICIT certificates, digestAlgorithm,
 * digestEncryptionAlgorithm, serverInfo, [1] EXPLICIT timeStampInfo, encryptedDigest, [2] EXPLICIT
 * extendData and [3] IMPLICIT contentInfo, where the tagged items appear only when non-null. The
 * sequence constructor reverses this, matching each tag's implicit or explicit form to the encoder
 * so a value round-trips.
 */
package cn.com.talvevo.bean.asn1.p7;

import cn.com.talvevo.bean.asn1.timestamp.TimeStampInfo;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.quatetix.asn1.pkcs.SM2SignStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

public class SignedData    extends ASN1Object{
    /**
     * Defaults to 0 for instances built from fields; the sequence constructor overwrites it with
     * the parsed value.
     */
    private ASN1Integer           version = new ASN1Integer(0L);
    private ASN1Set  certificates;
    private AlgorithmIdentifier digestAlgorithm;
    private AlgorithmIdentifier digestEncryptionAlgorithm;
    private ServerInfo serverInfo;
    private TimeStampInfo timeStampInfo;
    private SM2SignStructure encryptedDigest;
    private DEROctetString extendData;
    private ContentInfo contentInfo;
	
    public ASN1Integer getVersion() {
		return version;
	}
	public void setVersion(ASN1Integer version) {
		this.version = version;
	}
	
	public ASN1Set getCertificates() {
		return certificates;
	}
	public void setCertificates(ASN1Set certificates) {
		this.certificates = certificates;
	}
	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
	public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return digestEncryptionAlgorithm;
	}
	public void setDigestEncryptionAlgorithm(
			AlgorithmIdentifier digestEncryptionAlgorithm) {
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
	}
	public ServerInfo getServerInfo() {
		return serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
	public TimeStampInfo getTimeStampInfo() {
		return timeStampInfo;
	}
	public void setTimeStampInfo(TimeStampInfo timeStampInfo) {
		this.timeStampInfo = timeStampInfo;
	}
	public SM2SignStructure getEncryptedDigest() {
		return encryptedDigest;
	}
	public void setEncryptedDigest(SM2SignStructure encryptedDigest) {
		this.encryptedDigest = encryptedDigest;
	}
	public DEROctetString getExtendData() {
		return extendData;
	}
	public void setExtendData(DEROctetString extendData) {
		this.extendData = extendData;
	}
	public ContentInfo getContentInfo() {
		return contentInfo;
	}
	public void setContentInfo(ContentInfo contentInfo) {
		this.contentInfo = contentInfo;
	}
	/**
	 * Takes every field but version, which stays 0; certificates, timeStampInfo, extendData and
	 * contentInfo may be null and are then left out of the encoding.
	 */
	public SignedData(ASN1Set certificates,
			AlgorithmIdentifier digestAlgorithm,
			AlgorithmIdentifier digestEncryptionAlgorithm,
			ServerInfo serverInfo, TimeStampInfo timeStampInfo,
			SM2SignStructure encryptedDigest, DEROctetString extendData,
			ContentInfo contentInfo) {
		super();
		this.certificates = certificates;
		this.digestAlgorithm = digestAlgorithm;
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
		this.serverInfo = serverInfo;
		this.timeStampInfo = timeStampInfo;
		this.encryptedDigest = encryptedDigest;
		this.extendData = extendData;
		this.contentInfo = contentInfo;
	}
	
	public SignedData(ASN1Sequence seq) {

		// Five elements is the least the encoder writes (version, two algorithm identifiers,
		// serverInfo, encryptedDigest); nine adds certificates and the three trailing tagged
		// fields.
		if (seq.size() < 5 || seq.size() > 9) {
			throw new IllegalArgumentException("wrong size for SignedData");
		}

		Enumeration e = seq.getObjects();
		//version
		version = ASN1Integer.getInstance(e.nextElement());

		// A tagged second element is the certificates, read as an IMPLICIT SET to match the
		// encoder; otherwise the encoder left them out and it is already the digestAlgorithm.
		ASN1Primitive o = (ASN1Primitive) e.nextElement();
		if (o instanceof ASN1TaggedObject){
			ASN1TaggedObject tagObj = (ASN1TaggedObject) o;
			certificates =  ASN1Set.getInstance(tagObj, false);
			o = (ASN1Primitive) e.nextElement();
		}

		digestAlgorithm = AlgorithmIdentifier.getInstance(o);
		digestEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		// The fourth required element must be a sequence and is parsed by ServerInfo, which
		// accepts two or three elements.
		serverInfo = new ServerInfo((ASN1Sequence) e.nextElement());

		// After serverInfo the remaining elements are sorted by kind rather than position: each
		// tagged one goes by tag number and any untagged one becomes encryptedDigest, so for a
		// seven-element input [version, algorithm, algorithm, serverInfo, [1] stamp, digest, [2]
		// data] the loop sets timeStampInfo, encryptedDigest and extendData in turn.
		while (e.hasMoreElements()) {
			ASN1Primitive obj = (ASN1Primitive) e.nextElement();
			if (obj instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagObj = (ASN1TaggedObject) obj;
				switch (tagObj.getTagNo()) {
				case 1:
					// Explicit, matching the true flag the encoder uses for tag 1.
					timeStampInfo = TimeStampInfo.getInstance(tagObj, true);
					break;
				case 2:
					extendData = (DEROctetString) tagObj.getExplicitBaseObject();
	
					break;
				case 3:
					// Implicit, matching the false flag the encoder uses for tag 3.
					contentInfo = ContentInfo.getInstance(tagObj, false);
					break;
				// Tag 0 lands here too, since certificates are only accepted in the second
				// position.
				default:
					throw new IllegalArgumentException("unknown tag value "
							+ tagObj.getTagNo());
				}
			} else
				encryptedDigest = SM2SignStructure.getInstance(obj);

		}
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(version);
		if (certificates != null) {
			v.add(new DERTaggedObject(false, 0, certificates));
		}

		v.add(digestAlgorithm);
		v.add(digestEncryptionAlgorithm);
		v.add(serverInfo);

		if (timeStampInfo != null)
			v.add(new DERTaggedObject(true, 1, timeStampInfo));
		v.add(encryptedDigest);

		if (extendData != null)
			v.add(new DERTaggedObject(true, 2, extendData));
		if (contentInfo != null)
			v.add(new DERTaggedObject(false, 3, contentInfo));
		return new DERSequence(v);
	}
    
}
