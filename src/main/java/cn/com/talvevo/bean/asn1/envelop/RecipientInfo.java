/*
 * Models the three-field RecipientInfo SEQUENCE of issuer-and-serial octet string, key encryption
 * algorithm and encrypted key. The certificate constructor derives the first field itself: it
 * parses the certificate bytes, reverses the comma-separated parts of the issuer DN, and appends a
 * semicolon and the upper-case hex serial. The other two constructors take ready fields or a
 * decoded sequence. toASN1Primitive writes the fields in the same order the sequence constructor
 * reads them, so its output parses back through that constructor.
 */
package cn.com.talvevo.bean.asn1.envelop;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.quatetix.swsvs.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class RecipientInfo extends ASN1Object{

	/**
	 * 接收者信息 使用签发者名称和证书序列号组成
	 * 格式 签发者DN(各项逆序);十六进制大写证书序列号
	 */
	private ASN1OctetString issuerAndSerialNumber;
	/**
	 * 加密SM4或SM1密钥算法标识
	 */
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	/**
	 * 加密后的指密钥
	 */
	private ASN1OctetString encryptedKey;
	
	/**
	 * 构造方法
	 * @param recipientCert 接收者证书
	 * @param keyEncryptionAlgorithm 加密SM4或SM1密钥算法标识
	 * @param encryptedKey 加密后的指密钥
	 */
	public RecipientInfo(byte[] recipientCert,AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey) {

		X509Certificate x509Certificate = null;
		// The certificate is parsed with the provider named SwxaJCE; if that provider is not
		// registered, or the bytes are not a valid certificate, construction fails with
		// IllegalArgumentException carrying the cause's message.
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509","SwxaJCE");
			Certificate cert = cf.generateCertificate(new ByteArrayInputStream(recipientCert));
			x509Certificate = (X509Certificate)cert;			
		}catch (NoSuchProviderException e) {
			throw new IllegalArgumentException("解析证书失败," + e.getMessage());
		}catch (CertificateException e) {
			throw new IllegalArgumentException("解析证书失败," + e.getMessage());
		}
		
		//签发者唯一名称
	 	String issuerDN = x509Certificate.getIssuerDN().toString();
	 	
	 	// 将签发者DN各项按逆序重新拼接
	 	String[] issuerDNArr = issuerDN.split(",");
	 	// Splitting on every comma and appending from the last part to the first reverses the
	 	// order. For an issuer DN of CN=A,O=B,C=CN there are three parts: the last, C=CN, goes
	 	// first, then i=2 takes O=B and i=3 takes CN=A, giving C=CN,O=B,CN=A.
	 	int issuerDNArrLen = issuerDNArr.length;
	 	StringBuffer issuerDNBuff = new StringBuffer();
	 	issuerDNBuff.append(issuerDNArr[issuerDNArrLen - 1]);
	 	
	 	// With a single part the loop adds nothing and the buffer holds that part alone.
	 	if(issuerDNArrLen >= 2) {
	 		for(int i=2; i<=issuerDNArrLen; i++) {
	 			issuerDNBuff.append(","+issuerDNArr[issuerDNArrLen - i]);
	 		}
	 	}
	 	issuerDN = issuerDNBuff.toString();
	 	
	 	//证书序列号
	 	String serialNumber = x509Certificate.getSerialNumber().toString(16).toUpperCase();
	 	
	 	// The serial is written as upper-case hex, so 255 becomes FF and joins the DN after a
	 	// semicolon, as in C=CN,O=B,CN=A;FF; any failure while converting to bytes is rethrown as
	 	// IllegalArgumentException.
	 	try {			
	 		this.issuerAndSerialNumber = new DEROctetString(ByteUtil.getBytesByCharset(issuerDN + ";" + serialNumber));
	 	} catch (Exception e) {
	 		throw new IllegalArgumentException(e);
	 	}
		// The algorithm identifier and encrypted key are stored as given, without checks.
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = encryptedKey;
	}
	/**
	 * 构造方法
	 * @param issuerAndSerialNumber 接收者信息
	 * @param keyEncryptionAlgorithm 加密SM4或SM1密钥算法标识
	 * @param encryptedKey 加密后的指密钥
	 */
	public RecipientInfo(ASN1OctetString issuerAndSerialNumber, AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = encryptedKey;
	}
	/**
	 * 构造方法
	 * @param seq 包含3个元素的ASN.1序列
	 */
	public RecipientInfo(ASN1Sequence seq) {
		// Elements are read by position, so exactly three are required, in the order
		// issuer-and-serial, algorithm, key.
		if (seq.size() != 3) {
			throw new IllegalArgumentException("wrong size for RecipientInfo");
		}
		Enumeration e = seq.getObjects();
		this.issuerAndSerialNumber = ASN1OctetString.getInstance(e.nextElement());
		this.keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		this.encryptedKey = ASN1OctetString.getInstance(e.nextElement());
	}
	
	
	public ASN1OctetString getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}
	public void setIssuerAndSerialNumber(ASN1OctetString issuerAndSerialNumber) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
	}
	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}
	public void setKeyEncryptionAlgorithm(AlgorithmIdentifier keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}
	public ASN1OctetString getEncryptedKey() {
		return encryptedKey;
	}
	public void setEncryptedKey(ASN1OctetString encryptedKey) {
		this.encryptedKey = encryptedKey;
	}
	
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(this.issuerAndSerialNumber);
		vector.add(this.keyEncryptionAlgorithm);
		vector.add(this.encryptedKey);
		return new DERSequence(vector);
	}
}
