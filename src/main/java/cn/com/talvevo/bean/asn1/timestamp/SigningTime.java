/*
 * Wraps a signing time in the attribute layout SEQUENCE { pkcs-9 signingTime OID, SET { UTCTime }
 * }. A Date is formatted in UTC and shortened to a two-digit year. Parsing checks the element
 * count and the OID before it reads the time.
 */
package cn.com.talvevo.bean.asn1.timestamp;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class SigningTime extends ASN1Object {

	private ASN1UTCTime signingTime;

	public static SigningTime getInstance(Object obj) {
		if (obj instanceof SigningTime) {
			return (SigningTime) obj;
		}

		if (obj != null) {
			return new SigningTime(ASN1Sequence.getInstance(obj));
		}

		return null;
	}

	public SigningTime(Date time) {

		// A zero offset makes the formatted fields UTC no matter what the default zone is.
		SimpleTimeZone tz = new SimpleTimeZone(0, "Z");

		SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmss");

		dateF.setTimeZone(tz);

		// The 14 digits of yyyyMMddHHmmss plus Z give 15 characters.
		String d = dateF.format(time) + "Z";

		// Dropping the first two characters removes the century and leaves 13 characters,
		// YYMMDDHHMMSSZ, which is the UTCTime form.
		this.signingTime = new DERUTCTime(d.substring(2));
		
	}

	private SigningTime(ASN1Sequence sequence) {
		// Any sequence without exactly two elements is rejected before its contents are read.
		if (sequence.size() != 2) {
			throw new IllegalArgumentException("Sequence size must be 2 .");
		}
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0));
		if (!oid.equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime)) {
			throw new IllegalArgumentException("OID must be 1.2.840.113549.1.9.5");
		}

		// Only the first member of the set is read, and any others are ignored;
		// DERUTCTime.getInstance rejects a member that is not a UTCTime.
		ASN1Set set = DERSet.getInstance(sequence.getObjectAt(1));
		signingTime = DERUTCTime.getInstance(set.getObjectAt(0));
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
		// The single time is wrapped in a one-element SET, as the parser expects.
		ASN1Set set = new DERSet(signingTime);
		v.add(set);

		return new DERSequence(v);
	}

}
