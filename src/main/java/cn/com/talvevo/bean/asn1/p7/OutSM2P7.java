/*
 * Uses the same two-element layout as the RSA wrapper, an OID followed by an explicit [0] tag, but
 * the tagged content is this package's SignedData rather than the CMS one.
 */
package cn.com.talvevo.bean.asn1.p7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import java.util.Enumeration;

public class OutSM2P7 extends ASN1Object {
	private ASN1ObjectIdentifier digestAlgorithm;

	private SignedData signedData;

	public ASN1ObjectIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(ASN1ObjectIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public SignedData getSignedData() {
		return signedData;
	}

	public void setSignedData(SignedData signedData) {
		this.signedData = signedData;
	}

	public OutSM2P7(ASN1ObjectIdentifier digestAlgorithm,
			SignedData signedData) {
		this.digestAlgorithm = digestAlgorithm;
		this.signedData = signedData;
	}

	/**
	 * Needs exactly two elements; the explicit content under the tag must be a sequence, which is
	 * handed to the SignedData sequence constructor.
	 */
	public OutSM2P7(ASN1Sequence seq) {
		if (seq.size() != 2) {
			throw new IllegalArgumentException("wrong size for OutSM2P7");
		}

		Enumeration e = seq.getObjects();

		digestAlgorithm = ASN1ObjectIdentifier.getInstance(e.nextElement());

		// An untagged second element fails this cast.
		ASN1TaggedObject tagObject = (ASN1TaggedObject) e.nextElement();

		signedData = new SignedData(
				(ASN1Sequence) tagObject.getExplicitBaseObject());

	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(digestAlgorithm);
		// A null signedData is left out, giving a one-element sequence.
		if (signedData != null) {
			v.add(new DERTaggedObject(true, 0, signedData));
		}

		return new DERSequence(v);
	}

}
