/*
 * Pairs an object identifier with a Bouncy Castle CMS SignedData and encodes them as a DER
 * SEQUENCE whose second element is the SignedData under an explicit [0] tag; the sequence
 * constructor reads that same layout back. addTimeStamp and getTimeStamp share the signedData
 * field: the first rebuilds it so its first signer info carries a given sequence as its unsigned
 * attributes, and the second reads the first of those attributes out again.
 */
package cn.com.talvevo.bean.asn1.p7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.SignerInfo;

import java.util.Enumeration;

public class OutRSAP7 extends ASN1Object {
	private ASN1ObjectIdentifier digestAlgorithm;

	private org.bouncycastle.asn1.cms.SignedData signedData;
	
    public OutRSAP7(
			ASN1ObjectIdentifier digestAlgorithm,
			org.bouncycastle.asn1.cms.SignedData signedData) {
		this.digestAlgorithm = digestAlgorithm;
		this.signedData = signedData;
	}
    
    /**
     * Accepts exactly two elements: an OID, then a tagged object whose explicit content is parsed
     * as a CMS SignedData; an untagged second element fails the cast.
     */
    public OutRSAP7(ASN1Sequence seq) {
       
        if (seq.size() != 2) {
            throw new IllegalArgumentException("wrong size for OutRSAP7");
        }
        
        Enumeration e = seq.getObjects();

        digestAlgorithm = ASN1ObjectIdentifier.getInstance(e.nextElement());
    
        ASN1TaggedObject tagObject = (ASN1TaggedObject) e.nextElement();
    
        signedData = org.bouncycastle.asn1.cms.SignedData.getInstance(tagObject.getExplicitBaseObject());
         
    }

    public ASN1ObjectIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(ASN1ObjectIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public org.bouncycastle.asn1.cms.SignedData getSignedData() {
		return signedData;
	}

	public void setSignedData(org.bouncycastle.asn1.cms.SignedData signedData) {
		this.signedData = signedData;
	}
	
	/**
	 * A null argument leaves signedData unchanged. Only the first signer info is used, so the
	 * signer set must not be empty.
	 */
	public void addTimeStamp(DERSequence timeStampInfo){
		if(timeStampInfo != null){
			 ASN1Sequence asnSeq = ASN1Sequence.getInstance(signedData.getSignerInfos().getObjectAt(0));
			 SignerInfo old = SignerInfo.getInstance(asnSeq);
			 SignerInfo signerInfo = new SignerInfo(old.getSID(), old.getDigestAlgorithm(), old.getAuthenticatedAttributes(),
					 old.getDigestEncryptionAlgorithm(), old.getEncryptedDigest(), new DERSet(timeStampInfo));
			 // Copies the other SignedData fields as they are and replaces the signer set with one
			 // holding only the rebuilt signer info.
			 signedData = new org.bouncycastle.asn1.cms.SignedData(signedData.getDigestAlgorithms(), signedData.getEncapContentInfo(), signedData.getCertificates(), signedData.getCRLs(), new DERSet(signerInfo));
		}
	}
	
	/**
	 * Reads the first unauthenticated attribute of the first signer info, which is where
	 * addTimeStamp stores the time stamp; null when the signer info has none.
	 */
	public ASN1Sequence getTimeStamp(){
		ASN1Sequence asnSeq = ASN1Sequence.getInstance(signedData.getSignerInfos().getObjectAt(0));
		SignerInfo signerInfo = SignerInfo.getInstance(asnSeq);
		if (signerInfo.getUnauthenticatedAttributes() == null) {
			return null;
		}
		// Throws ClassCastException if that first attribute is not a sequence.
		return (ASN1Sequence) signerInfo.getUnauthenticatedAttributes().getObjectAt(0);
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
       ASN1EncodableVector v = new ASN1EncodableVector();
        
       v.add(digestAlgorithm);
       // When signedData is null the output holds only the OID.
       if (signedData != null){
           v.add(new DERTaggedObject(true,0, signedData));
       }
       
        return new DERSequence(v);
	}

}
