/*
 * Parses and re-encodes the two-integer SM2 signature value. getInstance accepts an existing
 * instance, null, or anything ASN1Sequence.getInstance can turn into a sequence, and the private
 * constructor requires exactly two integers.
 */
package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An SM2 signature value (GM/T 0009): SEQUENCE { r INTEGER, s INTEGER }.
 */
public class SM2SignStructure extends ASN1Object
{
    private final ASN1Integer r;
    private final ASN1Integer s;

    /** From DER bytes, a parsed sequence or an SM2SignStructure. */
    public static SM2SignStructure getInstance(Object o)
    {
        if (o instanceof SM2SignStructure)
        {
            return (SM2SignStructure) o;
        }
        // Bytes or objects that are not a sequence make ASN1Sequence.getInstance throw
        // IllegalArgumentException.
        return o == null ? null : new SM2SignStructure(ASN1Sequence.getInstance(o));
    }

    private SM2SignStructure(ASN1Sequence seq)
    {
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("wrong size for SM2SignStructure: " + seq.size());
        }
        r = ASN1Integer.getInstance(seq.getObjectAt(0));
        s = ASN1Integer.getInstance(seq.getObjectAt(1));
    }

    public ASN1Primitive toASN1Primitive()
    {
        // Always encodes as DER, so a BER-encoded input comes back in DER form.
        return new DERSequence(new ASN1Encodable[] { r, s });
    }
}
