package cn.com.talvevo.bean.asn1.envelop;

import cn.com.talvevo.bean.asn1.p7.ServerInfo;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

/**
 * EnvelopedData carries a serverInfo and a digest alongside the encrypted content. Field order
 * must match the SEQUENCE layout documented on OutSM2Envelop, because both the parser and the
 * encoder rely on position.
 */
public class EnvelopedData extends ASN1Object{

	/**
	 * 版本
	 */
	private ASN1Integer version = new ASN1Integer(0l);
	/**
	 * 接收者信息集合，SET OF RecipientInfo
	 */
	private ASN1Set recipientInfos;
	/**
	 * 服务器信息
	 */
	private ServerInfo serverInfo;
	/**
	 * 摘要数据
	 */
	private ASN1OctetString digestData;
	/**
	 * 摘要算法标识
	 */
	private AlgorithmIdentifier digestAlgorithm;
	/**
	 * 加密算法标识	
	 */
	private AlgorithmIdentifier contentEncryptionAlgorithm;
	/**
	 * 加密后的指数据
	 */
	private ASN1OctetString encryptedContent;
	/**
	 * 扩展数据
	 */
	private ASN1OctetString extendData;
	
	/**
	 * 构造方法
	 * @param version 版本
	 * @param recipientInfos 加密后的密钥信息
	 * @param serverInfo 保存服务器信息
	 * @param digestData 摘要数据
	 * @param digestAlgorithm 摘要算法
	 * @param contentEncryptionAlgorithm 加密算法
	 * @param encryptedContent 加密后的 指数据
	 * @param extendData 扩展数据
	 */
	public EnvelopedData(ASN1Integer version, ASN1Set recipientInfos, ServerInfo serverInfo, ASN1OctetString digestData, AlgorithmIdentifier digestAlgorithm,
			AlgorithmIdentifier contentEncryptionAlgorithm, ASN1OctetString encryptedContent, ASN1OctetString extendData) {
		// Values are stored as given, with no checks. The encoding is only as complete as what is
		// passed in here.
		super();
		this.version = version;
		this.recipientInfos = recipientInfos;
		this.serverInfo = serverInfo;
		this.digestData = digestData;
		this.digestAlgorithm = digestAlgorithm;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
		this.encryptedContent = encryptedContent;
		this.extendData = extendData;
	}
	/**
	 * 构造方法
	 * @param seq 包含7或8个元素的ASN.1序列
	 */
	public EnvelopedData(ASN1Sequence seq){
		// There are seven mandatory elements plus the optional tagged extendData, so only sizes 7
		// and 8 are accepted.
		if (seq.size() < 7 || seq.size() > 8) {
			throw new IllegalArgumentException("wrong size for EnvelopedData");
		}
		// Elements are read strictly by position. Reordering these lines changes which field each
		// element lands in.
		Enumeration e = seq.getObjects();
		this.version = ASN1Integer.getInstance(e.nextElement());
		this.recipientInfos = ASN1Set.getInstance(e.nextElement());
		// The third element must already be a sequence. Anything else fails the cast with
		// ClassCastException, not IllegalArgumentException.
		this.serverInfo = new ServerInfo((ASN1Sequence)e.nextElement());
		this.digestData = ASN1OctetString.getInstance(e.nextElement());
		this.digestAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		this.contentEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		this.encryptedContent = ASN1OctetString.getInstance(e.nextElement());
		if (e.hasMoreElements()) {
			// An eighth element that is not tagged is skipped, leaving extendData null.
			ASN1Primitive o = (ASN1Primitive) e.nextElement();
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject to = (ASN1TaggedObject) o;
				this.extendData = ASN1OctetString.getInstance(to, true);
			}
		}
	}
	public ASN1Integer getVersion() {
		return version;
	}
	public void setVersion(ASN1Integer version) {
		this.version = version;
	}
	public ASN1Set getRecipientInfos() {
		return recipientInfos;
	}
	public void setRecipientInfos(ASN1Set recipientInfos) {
		this.recipientInfos = recipientInfos;
	}
	public ServerInfo getServerInfo() {
		return serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
	public ASN1OctetString getDigestData() {
		return digestData;
	}
	public void setDigestData(ASN1OctetString digestData) {
		this.digestData = digestData;
	}
	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}
	public AlgorithmIdentifier getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}
	public void setContentEncryptionAlgorithm(AlgorithmIdentifier contentEncryptionAlgorithm) {
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
	}
	public ASN1OctetString getEncryptedContent() {
		return encryptedContent;
	}
	public void setEncryptedContent(ASN1OctetString encryptedContent) {
		this.encryptedContent = encryptedContent;
	}
	public ASN1OctetString getExtendData() {
		return extendData;
	}
	public void setExtendData(ASN1OctetString extendData) {
		this.extendData = extendData;
	}

	/**
	 * Writes the fields in the same order the sequence constructor reads them. extendData goes out
	 * under explicit [0] and is left out when null, so the output has 7 or 8 elements and parses
	 * back.
	 */
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector envelopVector = new ASN1EncodableVector();
		envelopVector.add(version);
		envelopVector.add(recipientInfos);
		envelopVector.add(serverInfo);
		envelopVector.add(digestData);
		envelopVector.add(digestAlgorithm);
		envelopVector.add(contentEncryptionAlgorithm);
		envelopVector.add(encryptedContent);
		if (extendData != null) {
			envelopVector.add(new DERTaggedObject(true,0,extendData));
		}
		return new DERSequence(envelopVector);
	}
	
}
