/*
 * Holds the nine-field signed time-stamp sequence described in the class comment. It is either
 * parsed by position from a sequence or built with the no-argument constructor, which sets only
 * version 0, followed by the setters. toASN1Primitive writes the fields back in the same order.
 * Every required field is added unconditionally, so all eight must be set before encoding. Issuer
 * and serial number share one octet string joined by ';', and getIssuer and getSerialNumber split
 * it apart again. The nested ServerInfo and SigningTime are parsed through their own getInstance
 * methods.
 */
package cn.com.talvevo.bean.asn1.timestamp;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.quatetix.asn1.pkcs.SM2SignStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.quatetix.swsvs.util.ByteUtil;

import java.math.BigInteger;

/**
 * 
 * 客户端发送的时间戳请求包的格式为：
 * <pre>
 * SignedData ::= SEQUENCE{
 *			 version      INTEGER,                --版本号，默认为0
 *			 digestAlgorithm 	AlgorithmIdentifier, 	--摘要算法标识
 *			 encapContentInfo ContentInfo ,         --封装的数据体，内部按照TBSTSInfo 结构
 *			 issuerAndSerialNumber  OCTET STRING,	--时间戳服务器证书的DN域和证书序列号
 *			 signatureAlgorithm     AlgorithmIdentifier,	--签名算法	
 *			 serverInfo				ServerInfo,				--服务器信息
 *			 signingTime 			SigningTime,			-- 签名时间
 *			 signedData  			SM2SignStructure ,			--针对的数据的签名值
 *			 extendData 			[0] EXPLICIT  OCTET STRING	 OPTIONAL
 *
 *	}
 * </pre>
 */
public class TimeStampInfo extends ASN1Object{

	private ASN1Integer version;	    // -- 版本，必选字段
	private AlgorithmIdentifier digestAlgorithm; // -- 摘要算法，必选字段
	private ContentInfo encapContentInfo; // -- 被签名数据的封装
	private ASN1OctetString issuerAndSerialNumber; //颁发者证书的DN域和序列号，必选字段
	private AlgorithmIdentifier signatureAlgorithm; //签名算法标识
	private ServerInfo serverInfo;  //  --服务器信息，必选字段
	private SigningTime signingTime;   //  --签名时间，必选字段
	/**
	 * The signature value over the signed data, at position 7.
	 */
	private SM2SignStructure signedData;
	/**
	 * The optional ninth element; when it is null, it is left out of the encoding.
	 */
	private ASN1OctetString extendData;

	/**
	 * The explicit flag controls how the tagged wrapper is removed before the sequence is parsed.
	 */
	public static TimeStampInfo getInstance(ASN1TaggedObject obj, boolean explicit) {
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public static TimeStampInfo getInstance(Object obj) {
		if (obj instanceof TimeStampInfo) {
			return (TimeStampInfo) obj;
		} else if (obj != null) {
			return new TimeStampInfo(ASN1Sequence.getInstance(obj));
		}

		return null;
	}

	/***
	 *    初始化时间戳
	 */
	public TimeStampInfo() {
		this.version = new ASN1Integer(BigInteger.ZERO);
	}

	/**
	 * 初始化时间戳
	 * @param sequence    时间戳请求序列
	 */
	public TimeStampInfo(ASN1Sequence sequence) {
		// Positions 0 to 7 are read without a size check, so a sequence with fewer than eight
		// elements fails here.
		this.version = ASN1Integer.getInstance(sequence.getObjectAt(0));
		this.digestAlgorithm = AlgorithmIdentifier.getInstance(sequence.getObjectAt(1));
		this.encapContentInfo = ContentInfo.getInstance(sequence.getObjectAt(2));
		this.issuerAndSerialNumber = DEROctetString.getInstance(sequence.getObjectAt(3));
		this.signatureAlgorithm = AlgorithmIdentifier.getInstance(sequence.getObjectAt(4));
		this.serverInfo = ServerInfo.getInstance(sequence.getObjectAt(5));
		this.signingTime = SigningTime.getInstance(sequence.getObjectAt(6));
		this.signedData = SM2SignStructure.getInstance(sequence.getObjectAt(7));
		// extendData is read only when there are exactly nine elements; it must be an explicitly
		// tagged object, or the cast fails.
		if (sequence.size() == 9) {
			this.extendData = DEROctetString.getInstance((ASN1TaggedObject) sequence.getObjectAt(8), true);
		}
	}
	
	/**
	 * 获取摘要算法
	 * @return
	 */
	public AlgorithmIdentifier getDigestAlgorithm(){
		return digestAlgorithm;
	}
	
	/**
	 * 设置摘要算法标识
	 * @param digestAlgorithm ：摘要算法标识
	 */
	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm){
		this.digestAlgorithm = digestAlgorithm;
	}
	
	/**
	 * 获取被签名数据的封装数据
	 * @return
	 */
	public ContentInfo getEncapContentInfo(){
		return encapContentInfo;
	}
	
	/**
	 * 设置被签名数据的封装数据
	 * @param encapContentInfo ：被签名数据的封装数据
	 */
	public void setEncapContentInfo(ContentInfo encapContentInfo){
		this.encapContentInfo = encapContentInfo;
	}
	
	public ASN1OctetString getIssuerAndSerialNumber(){
		return issuerAndSerialNumber;
	}
	
	/***
	 * 获取颁发者DN域部分
	 */
	public String getIssuer()
	{
		String issuerAndSerial = null;
		try {
			// A missing issuerAndSerialNumber raises a NullPointerException inside the try, and it
			// surfaces wrapped as an IllegalArgumentException.
			issuerAndSerial = ByteUtil.getStringByCharset(issuerAndSerialNumber.getOctets());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		
		// This returns the text before the first ';', so "CN=x;1A2B" gives "CN=x"; the issuer text
		// itself must not contain ';'.
		return issuerAndSerial.split(";")[0];
	}
	
	/***
	 * 获取序列号
	 */
	public String getSerialNumber()
	{
		String issuerAndSerial = null;
		try {
			issuerAndSerial = ByteUtil.getStringByCharset(issuerAndSerialNumber.getOctets());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		// Index 1 needs at least one ';' followed by text: for "CN=x;", split drops the trailing
		// empty string and leaves one element, so this throws unwrapped.
		return issuerAndSerial.split(";")[1];
	}
	
	/***
	 * 设置签名证书编号
	 * @param issuerAndSerialNumber :顶级证书中的颁发给DN域和序列号
	 */
	public void setIssuerAndSerialNumber(ASN1OctetString issuerAndSerialNumber){
		this.issuerAndSerialNumber = issuerAndSerialNumber;
	}
	
	/***
	 * 设置签名证书编号
	 * @param issuer：颁发者DN域部分
	 * @param serial: 序列号
	 */
	public void setIssuerAndSerialNumber(String issuer ,String serial){
		// For example, issuer "CN=x" and serial "1A2B" are stored as "CN=x;1A2B", the form that
		// getIssuer and getSerialNumber split.
		String issuerAndSerial = issuer +";"+ serial;
		try {
		 this.issuerAndSerialNumber = new DEROctetString(ByteUtil.getBytesByCharset(issuerAndSerial));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * 获取签名算法标识
	 * @return ：签名算法标识
	 */
	public AlgorithmIdentifier getSignatureAlgorithm(){
		return signatureAlgorithm;
	}
	
	/**
	 * 设置签名算法标识
	 * @param signatureAlgorithm ：签名算法标识
	 */
	public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm){
		this.signatureAlgorithm = signatureAlgorithm;
	}
	
	/**
	 * 获取服务器信息
	 * @return ：服务器信息
	 */
	public ServerInfo getServerInfo(){
		return serverInfo;
	}
	
	/**
	 * 设置服务器信息
	 * @param serverInfo ：服务器信息
	 */
	public void setServerInfo(ServerInfo serverInfo){
		this.serverInfo = serverInfo;
	}
	
	/**
	 * 获取签名时间
	 * @return ：签名时间
	 */
	public SigningTime getSigningTime(){
		return signingTime;
	}
	
	/**
	 * 设置签名时间
	 * @param signingTime :签名时间
	 */
	public void setSigningTime(SigningTime signingTime){
		this.signingTime = signingTime;
	}
	
	/**
	 * 获取被签名数据的签名值
	 * @return
	 */
	public SM2SignStructure getSignedData(){
		return signedData;
	}
	
	/**
	 * 需要设置的是针对签名数据的签名值
	 * @param signedData :被签名数据的签名值
	 */
	public void setSignedData(SM2SignStructure signedData){
		this.signedData = signedData;
	}
	
	public ASN1OctetString getExtendData() {
		return extendData;
	}
	
	public void setExtendData(ASN1OctetString extendData) {
		this.extendData = extendData;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// The order must match the indexes the parsing constructor reads, 0 through 8.
		vector.add(version);
		vector.add(digestAlgorithm);
		vector.add(encapContentInfo);
		vector.add(issuerAndSerialNumber);
		vector.add(signatureAlgorithm);
		vector.add(serverInfo);	
		vector.add(signingTime);
		vector.add(signedData);
		if (extendData != null) {
			// Explicit tag 0 mirrors the explicit unwrapping in the parser.
			vector.add(new DERTaggedObject(true, 0, extendData));
		}
		return new DERSequence(vector);
	}

}
