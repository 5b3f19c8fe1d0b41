/*
 * Models an ASN.1 SEQUENCE of an INTEGER version followed by an optional explicitly tagged [0]
 * OCTET STRING, converting between that encoding and two fields. The public constructors fix the
 * version at 0, while parsing through getInstance keeps whatever version was encoded.
 * toASN1Primitive rebuilds the sequence and leaves out the tagged element when server is null, so
 * whether the optional field is present or absent survives a round trip.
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

import java.math.BigInteger;

/**
 * 
 *    ABES服务器信息，包括版本、产品名称和版权等信息
 *    <br>服务器信息数据结构：
 *    <pre>
 *    server::= SEQUENCE{
 *			version      	INTEGER,	--必须为0
 *			server        	[0] EXPLICIT  OCTET STRING	 OPTIONAL --版本号、产品名称、版权等信息
 *	}
 *	</pre>
 */
public class ServerInfo extends ASN1Object{

	private ASN1Integer version;
	private ASN1OctetString server;
	
	/***
	 *   获取服务器信息实例
	 *   @param obj 转化对象
	 *   @return 返回'ServerInfo '实例
	 */
	public static ServerInfo getInstance(Object obj) {
		// An existing instance is returned as is, not copied.
		if (obj instanceof ServerInfo) {
			return (ServerInfo) obj;
		}

		// Null yields null; any other object must be something ASN1Sequence.getInstance accepts.
		if (obj != null) {
			return new ServerInfo(ASN1Sequence.getInstance(obj));
		}

		return null;
	}
	
	/***
	 *   初始化服务器信息实例
	 */
	public ServerInfo() {
		this.version = new ASN1Integer(BigInteger.ZERO);
	}
	/**
	 * 初始化服务器信息实例
	 * @param server:
	 *        产品名称、版权等信息
	 */
	public ServerInfo(byte[] server) {
		this.version = new ASN1Integer(BigInteger.ZERO);
		// A null array leaves server null, so the optional field is omitted when encoding.
		if (server != null) {
			this.server = new DEROctetString(server);
		}
	}
	
	/**
	 *     初始化服务器信息实例
	 */
	private ServerInfo(ASN1Sequence seq) {
		this.version = ASN1Integer.getInstance(seq.getObjectAt(0));
		// Index 1 is read only when there are exactly two elements; a lone version leaves server
		// null, and a non-tagged second element fails the cast.
		if (seq.size() == 2){
			this.server = DEROctetString.getInstance((ASN1TaggedObject)seq.getObjectAt(1), true);
		}
	}
	
	/**
	 * 获取服务器信息版本
	 * @return ：服务器信息版本
	 */
	public ASN1Integer getVersion(){
		return version;
	}
	
	/**
	 * 获取服务器信息
	 * @return ：服务器信息
	 */
	public ASN1OctetString getServer(){
		return server;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		if (server != null) {
			// Explicit tag 0 matches the explicit unwrapping in the parsing constructor.
			v.add(new DERTaggedObject(true, 0, server));
		}
		return new DERSequence(v);
	}

}
