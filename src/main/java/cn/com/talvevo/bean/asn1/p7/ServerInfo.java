/*
 * Holds an optional octet-string server value and a UTC time, encoded as SEQUENCE { version, [0]
 * EXPLICIT server OPTIONAL, time } with version 0 by default; the sequence constructor reads the
 * same layout.
 */
package cn.com.talvevo.bean.asn1.p7;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class ServerInfo extends ASN1Object{
    private ASN1Integer version = new ASN1Integer(0L);
    private DEROctetString server;
    private ASN1UTCTime time;

	public DEROctetString getServer() {
		return server;
	}

	public void setServer(DEROctetString server) {
		this.server = server;
	}

	public ASN1UTCTime getTime() {
		return time;
	}

	public void setTime(ASN1UTCTime time) {
		this.time = time;
	}

   
    public ServerInfo(DEROctetString server , ASN1UTCTime time) {
		super();
		this.server = server;
		this.time = time;
	}
    
	/**
	 * Element 0 is not read, so version keeps its default of 0. Two elements mean version and
	 * time; three mean version, a tagged server value, then time.
	 */
	public ServerInfo(ASN1Sequence seq) {

		if (seq.size() < 2 || seq.size() > 3) {
			throw new IllegalArgumentException("wrong size for ServerInfo");
		}
		 if(seq.size() == 2){
				  time = ASN1UTCTime.getInstance(seq.getObjectAt(1));
		  }else{
			   ASN1TaggedObject tagObj = (ASN1TaggedObject) seq.getObjectAt(1);
			   
			   // Only tag 0 sets server; any other tag number leaves it null while time is still
			   // read from element 2.
			   switch(tagObj.getTagNo()){
			   case 0:
				   server = (DEROctetString) DEROctetString.getInstance(tagObj.getExplicitBaseObject());
				   break;
			   }
 
			   time = ASN1UTCTime.getInstance(seq.getObjectAt(2));
		   }
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(version);
		// server is omitted when null, which yields the two-element form the parser accepts.
		if (server != null) {
			  v.add(new DERTaggedObject(true, 0, server));
		}

		v.add(time);
		return new DERSequence(v);
	}

}
