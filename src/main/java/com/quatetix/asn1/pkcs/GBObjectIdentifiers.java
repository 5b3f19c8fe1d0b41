/*
 * Shared OID constants, implicitly public static final as interface fields. signedData and
 * envelopedData hold the same strings that ConfigValidator compares against as its GM values.
 */
package com.quatetix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the GM algorithms (GM/T 0006) and of the GM/T 0010 message types.
 */
public interface GBObjectIdentifiers
{
    ASN1ObjectIdentifier sm1 = new ASN1ObjectIdentifier("1.2.156.10197.1.102");
    ASN1ObjectIdentifier sm4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
    /** SM2 encryption. */
    ASN1ObjectIdentifier sm2_3 = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");

    /**
     * These two share one arc and differ only in the last component.
     */
    ASN1ObjectIdentifier signedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    ASN1ObjectIdentifier envelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
}
