package cn.com.talvevo.bean.asn1.envelop;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;

import java.io.IOException;
import java.util.Enumeration;

/**
 * 最外层封装存储结构
 *ContentInfo ::= 
 *SEQUENCE{
 *	contentType			ContentType,
 *	content				[0] EXPLICIT ANY DEFINED BY contentType OPTIONAL
 *}
 *
 *EnvelopedData ::= SEQUENCE {
 *	version            INTEGER ,  
 *	recipientInfos     SET OF  RecipientInfo,  
 *	serverInfo        ServerInfo,
 *	digestData			OCTET STRING,  
 *	digestAlgorithm    AlgorithmIdentifier ,  
 * 	contentEncryptionAlgorithm   AlgorithmIdentifier ,  
 * 	encryptedContent    OCTET STRING,  
 *	extendData			[0] EXPLICIT OCTET STRING OPTIONAL 
 *}  
 *
 *RecipientInfo ::= SEQUENCE {   
 *	issuerAndSerialNumber        OCTET STRING,  
 *	keyEncryptionAlgorithm  AlgorithmIdentifier ,  
 *	encryptedKey                OCTET STRING
 *}  
 */
public class OutSM2Envelop extends ASN1Object { 

	/**
	 * 密钥封装ID
	 */
	private ASN1ObjectIdentifier envelopID;
	/**
	 * 密钥封装
	 */
	private EnvelopedData envelopedData;
	
	
	/**
	 * 构造方法
	 * @param envelopID 密钥封装ID
	 * @param envelopedData 密钥封装
	 */
	public OutSM2Envelop(ASN1ObjectIdentifier envelopID,EnvelopedData envelopedData){
		super();
		this.envelopID = envelopID;
		this.envelopedData = envelopedData;		
	}
	
	/**
	 * 构造方法
	 * @param seq 包含2个元素的ASN.1序列
	 */
	public OutSM2Envelop(ASN1Sequence seq) {
		// Exactly two elements are required. A one-element sequence holding only the contentType
		// is rejected, even though content is OPTIONAL in the layout above.
		if (seq.size() != 2) {
			throw new IllegalArgumentException("wrong size for OutSM2Envelop");
		}
		Enumeration e = seq.getObjects();
		this.envelopID = ASN1ObjectIdentifier.getInstance(e.nextElement());
		// Content is parsed only for the enveloped-data OID. With any other OID, or an untagged
		// second element, envelopedData stays null.
		if (GBObjectIdentifiers.envelopedData.equals(this.envelopID)) {
			ASN1Primitive o = (ASN1Primitive) e.nextElement();
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject to = (ASN1TaggedObject) o;
				// The explicit [0] wrapper is removed here. The inner object must be a sequence or
				// the cast fails.
				this.envelopedData = new EnvelopedData((ASN1Sequence)to.getExplicitBaseObject());
			}
		}
	}

	/**
	 * Reads only the first ASN.1 object from the bytes, and nothing checks for data after it. The
	 * top-level object must be a sequence, otherwise a ClassCastException is thrown.
	 */
	public static OutSM2Envelop getInstance(byte[] envelopedData) throws IOException {
		ASN1InputStream ais = new ASN1InputStream(envelopedData);
		try {
			return new OutSM2Envelop((ASN1Sequence) ais.readObject());
		} catch (IOException e) {
			throw e;
		} finally {
			// Close failures are only printed, so they never replace the returned value or the
			// exception already in flight.
			try {
				if (ais != null) {
					ais.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public ASN1ObjectIdentifier getEnvelopID() {
		return envelopID;
	}
	public void setEnvelopID(ASN1ObjectIdentifier envelopID) {
		this.envelopID = envelopID;
	}
	public EnvelopedData getEnvelopedData() {
		return envelopedData;
	}
	public void setEnvelopedData(EnvelopedData envelopedData) {
		this.envelopedData = envelopedData;
	}

	/**
	 * Mirrors the sequence constructor: envelopedData goes out under explicit [0] and is omitted
	 * when null.
	 */
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(this.envelopID);
		if (this.envelopedData != null) {
			vector.add(new DERTaggedObject(true,0,this.envelopedData));
		}
		return new DERSequence(vector);
	}
	
	
	
}
