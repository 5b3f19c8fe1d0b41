/*
 * Holds an SM2 signature's r and s and DER-encodes them through ASN1Object's getEncoded; the
 * values cannot be read back.
 */
package com.quatetix.device2.bean;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * An SM2 signature value, SEQUENCE { r INTEGER, s INTEGER }.
 */
public class SM2SignStructure_SWSVS extends ASN1Object {

    private final BigInteger r;
    private final BigInteger s;

    public SM2SignStructure_SWSVS(BigInteger r, BigInteger s) {
        this.r = r;
        this.s = s;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // ASN1Integer writes two's complement, so an r whose top bit is set gains a leading zero
        // byte (32 bytes become 33), and the total length varies.
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        return new DERSequence(v);
    }
}
