/*
 * Exercises the PKCS7 helpers end to end: attached and detached signed data, enveloped data, and
 * signed-and-enveloped data are built with BouncyCastle-made keys and certificates, then verified
 * or opened, and the parsed results are checked. All keys and certificates are made once before
 * any test and only read afterwards. A wrong key or altered input must either throw PKCS7Exception
 * or give a result whose isValid is false, as each case states. Byte searches with indexOf confirm
 * where plaintext does or does not appear in the encodings.
 */
package com.quatetix.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.jce.provider.SwxaProvider;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PKCS7Test {

    private static final Provider BC = new BouncyCastleProvider();
    private static final byte[] MSG = "PKCS#7 toolkit message, longer than two blocks".getBytes(StandardCharsets.UTF_8);

    /**
     * other, otherSm2 and small are never named in any certificate; they serve only as wrong keys.
     */
    private static KeyPair rsaCa, rsa, sm2, ec, other, otherSm2, small;
    private static X509Certificate rsaCaCert, rsaCert, sm2Cert, ecCert;
    /**
     * Incremented before each certificate is built, so serials start at 1 and never repeat within
     * a run.
     */
    private static long serial;

    @BeforeAll
    static void keys() throws Exception {
        // Registered globally before any test runs; key and certificate generation in this class
        // names BC directly instead.
        Security.addProvider(new SwxaProvider(null, null));
        rsaCa = pair("RSA", 2048);
        rsa = pair("RSA", 2048);
        sm2 = pair("SM2", 0);
        ec = pair("EC", 256);
        otherSm2 = pair("SM2", 0);
        small = pair("RSA", 1024);
        // Longer than rsa's, so a key wrapped for rsa always fits it and only the padding tells.
        other = pair("RSA", 3072);
        // rsaCa and sm2 sign their own certificates, while rsa and ec are issued by the RSA CA, so
        // ecCert carries an EC key under an RSA signature.
        rsaCaCert = cert("CN=RSA CA", rsaCa, "CN=RSA CA", rsaCa, "SHA256withRSA");
        rsaCert = cert("CN=RSA user", rsa, "CN=RSA CA", rsaCa, "SHA256withRSA");
        sm2Cert = cert("CN=SM2 user", sm2, "CN=SM2 user", sm2, "SM3withSM2");
        ecCert = cert("CN=EC user", ec, "CN=RSA CA", rsaCa, "SHA256withRSA");
    }

    @ParameterizedTest
    @CsvSource({"RSA, SHA1, 1.3.14.3.2.26", "EC, SHA256, 2.16.840.1.101.3.4.2.1", "SM2, SM3, 1.2.156.10197.1.401",
            "SM2, SM3WITHOUTKEY, 1.2.156.10197.1.401.1"})
    void attachedSignedDataVerifiesAndGivesBackSignerAndContent(String key, String digest, String oid) throws Exception {
        // Picks the certificate and key for the row; any key name other than RSA or EC falls
        // through to the SM2 pair.
        X509Certificate cert = "RSA".equals(key) ? rsaCert : "EC".equals(key) ? ecCert : sm2Cert;
        KeyPair pair = "RSA".equals(key) ? rsa : "EC".equals(key) ? ec : sm2;
        // rsaCaCert is passed as an extra certificate, yet the signer given back by verification
        // must still be the leaf cert.
        byte[] p7 = PKCS7.genAttachedSignedData(cert, pair.getPrivate(), rsaCaCert, digest, MSG);

        PKCS7Result r = PKCS7.verifyAttachedSignedData(p7, true);
        assertTrue(r.isValid());
        assertEquals(cert, r.getX509Certificate());
        assertArrayEquals(MSG, r.getPlain());
        assertEquals(oid, r.getDigestAlgorithmOID());

        // Attached data carries MSG in clear, so it can be found and one bit of its first byte
        // flipped; the digest then no longer matches, and verification must throw.
        int at = indexOf(p7, MSG);
        p7[at] ^= 1;
        assertThrows(PKCS7Exception.class, () -> PKCS7.verifyAttachedSignedData(p7, false));
    }

    @Test
    void detachedSignedDataVerifiesWithTheCarriedOrGivenCertificateAndNotOtherText() throws Exception {
        byte[] p7 = PKCS7.genDetachedSignedData(sm2Cert, sm2.getPrivate(), "SM3", MSG);
        // Detached data must not contain the message anywhere.
        assertEquals(-1, indexOf(p7, MSG));

        // With null in place of a certificate, the one carried inside is used, as the returned
        // certificate shows; the next call passes it explicitly.
        PKCS7Result r = PKCS7.verifyDetachedSignedData(p7, MSG, null, true);
        assertTrue(r.isValid());
        assertEquals(sm2Cert, r.getX509Certificate());
        assertArrayEquals(MSG, r.getPlain());
        assertTrue(PKCS7.verifyDetachedSignedData(p7, MSG, sm2Cert, false).isValid());

        byte[] altered = MSG.clone();
        altered[0] ^= 1;
        assertThrows(PKCS7Exception.class, () -> PKCS7.verifyDetachedSignedData(p7, altered, null, false));
    }

    @Test
    void aSignatureByAnotherKeyThanTheCertificatesIsInvalid() throws Exception {
        // The certificate names rsa's public key but the signature is made by other, so the data
        // still parses and the result is merely not valid rather than an exception.
        byte[] p7 = PKCS7.genAttachedSignedData(rsaCert, other.getPrivate(), "SHA256", MSG);
        assertFalse(PKCS7.verifyAttachedSignedData(p7, false).isValid());
    }

    @ParameterizedTest
    @CsvSource({"RSA, SM4, 1.2.156.10197.1.104", "RSA, AES128, 2.16.840.1.101.3.4.1.2", "SM2, SM4, 1.2.156.10197.1.104"})
    void anEnvelopeOpensWithTheRecipientsKeyOnly(String key, String alg, String oid) throws Exception {
        boolean rsaKey = "RSA".equals(key);
        // Building the envelope needs only the recipient's certificate; opening it needs the
        // matching private key.
        byte[] env = PKCS7.genEnvelopedData(rsaKey ? rsaCert : sm2Cert, alg, MSG);

        PKCS7Result r = PKCS7.decEnvelopedData(env, (rsaKey ? rsa : sm2).getPrivate(), true);
        assertArrayEquals(MSG, r.getPlain());
        assertEquals(oid, r.getEncryptAlgorithmOID());
        assertEquals(-1, indexOf(env, MSG));
        // The ciphertext reported by the result is found inside the envelope at a positive offset,
        // while the plaintext is not found at all.
        assertTrue(indexOf(env, r.getCipher()) > 0);

        // For RSA, other is longer than rsa and small is shorter, so both the padding check and a
        // key too short to hold the wrapped key are exercised; for SM2, otherSm2 is the wrong key
        // on the same curve and rsa is the wrong algorithm. Every one must throw.
        for (KeyPair wrong : rsaKey ? new KeyPair[] {other, small} : new KeyPair[] {otherSm2, rsa}) {
            assertThrows(PKCS7Exception.class, () -> PKCS7.decEnvelopedData(env, wrong.getPrivate(), false));
        }
    }

    @Test
    void signedAndEnvelopedDataRoundTripsAndItsSignatureIsChecked() throws Exception {
        // Signed with SM2 and encrypted to the RSA recipient; the message must not appear in
        // clear.
        byte[] se = PKCS7.genSignedAndEnvelopedData(sm2Cert, sm2.getPrivate(), rsaCert, "SM4", "SM3", MSG);
        assertEquals(-1, indexOf(se, MSG));

        PKCS7Result r = PKCS7.decSignedAndEnvelopedData(se, rsa.getPrivate(), true);
        assertTrue(r.isValid());
        assertArrayEquals(MSG, r.getPlain());
        assertEquals(sm2Cert, r.getX509Certificate());
        assertEquals("1.2.156.10197.1.104", r.getEncryptAlgorithmOID());
        assertEquals(-1, indexOf(se, r.getSignature())); // RFC 2315 11.1: the signature travels encrypted

        // This overload also takes the CA cert. rsaCert is named as signer but other signs, and
        // the envelope goes to rsaCert, so decryption succeeds and only the signature fails.
        byte[] forged = PKCS7.genSignedAndEnvelopedData(rsaCert, other.getPrivate(), rsaCaCert, rsaCert, "AES128",
                "SHA1", MSG);
        PKCS7Result f = PKCS7.decSignedAndEnvelopedData(forged, rsa.getPrivate(), true);
        // A bad signature after successful decryption gives isValid false and no plaintext instead
        // of an exception; the small key cannot open the envelope and throws.
        assertFalse(f.isValid());
        assertEquals(null, f.getPlain());
        assertThrows(PKCS7Exception.class, () -> PKCS7.decSignedAndEnvelopedData(se, small.getPrivate(), false));

        // Signer and recipient are the same SM2 certificate, and the digest is the keyless SM3
        // variant, whose OID must come back.
        byte[] toSm2 = PKCS7.genSignedAndEnvelopedData(sm2Cert, sm2.getPrivate(), sm2Cert, "SM4", "SM3WITHOUTKEY", MSG);
        PKCS7Result s = PKCS7.decSignedAndEnvelopedData(toSm2, sm2.getPrivate(), true);
        assertTrue(s.isValid());
        assertArrayEquals(MSG, s.getPlain());
        assertEquals(AlgorithmUtils.DIGEST_SM3_WITHOUT_KEY, s.getDigestAlgorithmOID());
        assertThrows(PKCS7Exception.class, () -> PKCS7.decSignedAndEnvelopedData(toSm2, otherSm2.getPrivate(), false));
    }

    @Test
    void unknownAlgorithmsAreRefused() {
        // The digest lookup need only throw some RuntimeException, while the encryption lookup
        // must throw the narrower RuntimeCryptoException.
        assertThrows(RuntimeException.class, () -> AlgorithmUtils.getDigestOID("MD5"));
        assertThrows(RuntimeCryptoException.class, () -> AlgorithmUtils.getEncryptOID("RC4"));
    }

    /**
     * A positive bits value sets the key size; 0 selects the sm2p256v1 named curve instead, which
     * the EC pair never takes because it passes 256.
     */
    private static KeyPair pair(String alg, int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, BC);
        if (bits > 0) {
            g.initialize(bits);
        } else {
            g.initialize(new ECGenParameterSpec("sm2p256v1"));
        }
        return g.generateKeyPair();
    }

    private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
            String sigAlg) throws Exception {
        // Valid from one minute ago (60000 ms) to one day ahead (86400000 ms), so a certificate
        // checked at once is already inside its validity period.
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.valueOf(++serial), new Date(now - 60000), new Date(now + 86400000L),
                new X500Name(subject), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(issuerKeys.getPrivate())));
    }

    /**
     * Plain search for the first offset where part occurs, or -1; the outer loop stops once fewer
     * than part.length bytes remain. An empty part matches at 0, even in empty data. Example:
     * searching {2,3} in {1,2,3} fails at i=0, matches at i=1 and returns 1.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
