/*
 * Checks raw signatures that the SDK makes for container SVS_KEY, across RSA PKCS#1 and PSS, SM2,
 * ECDSA, EdDSA and the UnionApp calls. Each test signs DATA, its digest, or a temporary file
 * holding it. It then verifies with the certificate, with the SubjectPublicKeyInfo that spki cuts
 * from the certificate, or with the container itself. Every verifier must also refuse CHANGED. A
 * good verification returns true or 0, while a refusal surfaces as SVSException rather than false,
 * which is what refused asserts.
 */
package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.TestServer;

/** Raw signatures: sign, verify by key and by certificate, refuse changed data. */
class RawSignTest {

    private static final String NAME = "SVS_KEY";
    private static final byte[] KEY = NAME.getBytes();
    private static final byte[] DATA = "raw signature data".getBytes();
    /**
     * Same length as DATA, differing only in the case of the final letter, so each verifier must
     * catch a one-byte change.
     */
    private static final byte[] CHANGED = "raw signature datA".getBytes();

    @Test
    void rsaPkcs1OfData() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(NAME, 1);
        // Algorithm 4 pairs with SHA-256, as rsaOfDigestAndFile shows by signing a SHA-256 digest
        // under the same id.
        byte[] sig = c.saf_RsaSign(KEY, 4, DATA);
        assertTrue(c.saf_RsaVerifySign(4, spki(cert), DATA, sig));
        assertTrue(c.saf_VerifySignByCert(4, cert, DATA, sig));
        // The _Internal verifier uses the container's own key and needs no certificate.
        assertTrue(c.saf_RsaVerifySign_Internal(KEY, 4, DATA, sig));
        refused(() -> c.saf_RsaVerifySign(4, spki(cert), CHANGED, sig));
        refused(() -> c.saf_VerifySignByCert(4, cert, CHANGED, sig));
        refused(() -> c.saf_RsaVerifySign_Internal(KEY, 4, CHANGED, sig));
    }

    @Test
    void rsaOfDigestAndFile() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(NAME, 1);
        // The input is the 32-byte SHA-256 of DATA. A 20-byte digest under id 4 is rejected as a
        // bad argument further down.
        byte[] sig = c.swi_RsaSignHashValue(KEY, 4, sha256(DATA));
        assertTrue(c.swi_RsaVerifyHashValue(4, sha256(DATA), spki(cert), sig));
        assertTrue(c.saf_RsaVerifyHashValueByCert(4, sha256(DATA), cert, sig));
        refused(() -> c.swi_RsaVerifyHashValue(4, sha256(CHANGED), spki(cert), sig));
        refused(() -> c.saf_RsaVerifyHashValueByCert(4, sha256(CHANGED), cert, sig));

        // file creates a new temporary file on each call, so signer and verifier read separate
        // files with equal content.
        byte[] fileSig = c.saf_RsaSignFile(KEY, 4, file(DATA));
        assertTrue(c.saf_RsaVerifySignFile(4, file(DATA), spki(cert), fileSig));
        assertTrue(c.saf_RsaVerifySignFileByCert(4, file(DATA), cert, fileSig));
        refused(() -> c.saf_RsaVerifySignFile(4, file(CHANGED), spki(cert), fileSig));
        refused(() -> c.saf_RsaVerifySignFileByCert(4, file(CHANGED), cert, fileSig));
    }

    @Test
    void rsaPss() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(NAME, 1);
        // The trailing 32, like the 20 used below, must be the same for signing and verifying.
        byte[] sig = c.swi_RsaSign_PSS(KEY, 4, DATA, 32);
        assertTrue(c.swi_VerifySignByCert_PSS(4, cert, DATA, sig, 32));
        // A PSS signature over DATA verifies against its SHA-256 through the hash-value call, so
        // the data signer hashes with algorithm 4.
        assertTrue(c.saf_RsaVerifyHashValue_PSS(4, sha256(DATA), spki(cert), sig, 32));
        refused(() -> c.swi_VerifySignByCert_PSS(4, cert, CHANGED, sig, 32));
        refused(() -> c.saf_RsaVerifyHashValue_PSS(4, sha256(CHANGED), spki(cert), sig, 32));

        byte[] hashSig = c.saf_RsaSignHashValue_PSS(KEY, 4, sha256(DATA), 20);
        // The other way round: a signature made over the digest verifies against the data itself.
        assertTrue(c.swi_VerifySignByKey_PSS(4, spki(cert), DATA, hashSig, 20));
        refused(() -> c.swi_VerifySignByKey_PSS(4, spki(cert), CHANGED, hashSig, 20));

        byte[] prikey = TestServer.server().getKeys().byUsage(NAME, 1).getPrivate().getEncoded();
        // The ByKey signer takes encoded private-key bytes instead of a container, and its output
        // must verify against the certificate.
        assertTrue(c.swi_VerifySignByCert_PSS(4, cert, DATA, c.swi_RsaSignByKey_PSS(prikey, 4, DATA, 32), 32));
    }

    @ParameterizedTest
    @ValueSource(strings = {"0", "1"})
    void sm2OfDataWithAndWithoutClientSideDigest(String signdigest) throws Exception {
        // Sign.signdigest is 0 or 1, the two paths named in the test title. Both must yield
        // signatures every verifier accepts.
        SVSCrypto c = TestServer.crypto("Sign.signdigest=" + signdigest);
        byte[] cert = TestServer.cert(NAME, 0x20200);
        byte[] sig = c.saf_EccSign(KEY, 0x20200, DATA);
        assertTrue(c.saf_EccVerifySign(spki(cert), 0x20200, DATA, sig));
        assertTrue(c.saf_EccVerifySignByCert(0x20200, cert, DATA, sig));
        // This verifier takes the 64-byte form, so the DER signature is converted by rs first.
        assertTrue(c.swi_EccVerifySignByCert(0x20200, cert, DATA, rs(sig)));
        assertTrue(c.saf_EccVerifySign_Internal(KEY, 0x20200, DATA, sig));
        refused(() -> c.saf_EccVerifySign(spki(cert), 0x20200, CHANGED, sig));
        refused(() -> c.saf_EccVerifySignByCert(0x20200, cert, CHANGED, sig));
        refused(() -> c.swi_EccVerifySignByCert(0x20200, cert, CHANGED, rs(sig)));
        refused(() -> c.saf_EccVerifySign_Internal(KEY, 0x20200, CHANGED, sig));
    }

    @Test
    void sm2OfDigestAndFile() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(NAME, 0x20200);
        // sm3ByKey digests DATA together with the signer's public key, and the hash-value calls
        // sign and verify that value as given.
        byte[] e = JCEUtils.sm3ByKey(DATA, spki(cert));
        byte[] sig = c.swi_EccSignHashValue(KEY, 0x20200, e);
        assertTrue(c.swi_EccVerifyHashValue(0x20200, e, spki(cert), sig));
        // The ByCert hash verifier is given 1 instead of the usage 0x20200, and must still accept
        // the same signature.
        assertTrue(c.saf_EccVerifyHashValueByCert(1, e, cert, sig));
        byte[] changed = JCEUtils.sm3ByKey(CHANGED, spki(cert));
        refused(() -> c.swi_EccVerifyHashValue(0x20200, changed, spki(cert), sig));
        refused(() -> c.saf_EccVerifyHashValueByCert(1, changed, cert, sig));

        byte[] fileSig = c.saf_EccSignFile(KEY, 0x20200, file(DATA));
        assertTrue(c.saf_EccVerifySignFile(0x20200, file(DATA), spki(cert), fileSig));
        assertTrue(c.saf_EccVerifySignFileByCert(0x20200, file(DATA), cert, fileSig));
        refused(() -> c.saf_EccVerifySignFile(0x20200, file(CHANGED), spki(cert), fileSig));
        refused(() -> c.saf_EccVerifySignFileByCert(0x20200, file(CHANGED), cert, fileSig));
    }

    @Test
    void ecdsa() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(NAME, 0x80100);
        // ECDSA takes hash id 4 like RSA. Id 1 is refused as a bad argument below.
        byte[] sig = c.swi_EcdsaSign(KEY, 4, DATA);
        assertTrue(c.swi_EcdsaVerifySignByCert(4, cert, DATA, sig));
        assertTrue(c.swi_EcdsaVerifySignByKey(4, spki(cert), DATA, sig));
        refused(() -> c.swi_EcdsaVerifySignByCert(4, cert, CHANGED, sig));
        refused(() -> c.swi_EcdsaVerifySignByKey(4, spki(cert), CHANGED, sig));

        byte[] prikey = TestServer.server().getKeys().byUsage(NAME, 0x80100).getPrivate().getEncoded();
        assertTrue(c.swi_EcdsaVerifySignByCert(4, cert, DATA, c.swi_EcdsaSignByKey(prikey, 4, DATA)));
    }

    @Test
    void eddsa() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(NAME, 0x200200);
        // The EdDSA calls take no algorithm id.
        byte[] sig = c.swi_EddsaSign(KEY, DATA);
        assertTrue(c.swi_EddsaVerifySign(spki(cert), DATA, sig));
        assertTrue(c.swi_EddsaVerifySignByCert(cert, DATA, sig));
        refused(() -> c.swi_EddsaVerifySign(spki(cert), CHANGED, sig));
        refused(() -> c.swi_EddsaVerifySignByCert(cert, CHANGED, sig));
    }

    /** 1, 256, 512: RSA with SHA-1, SHA-256, SHA-512; 2: SM2. */
    @ParameterizedTest
    @ValueSource(ints = {1, 256, 512, 2})
    void unionAppRawSignAndVerifyByApplicationName(int alg) throws Exception {
        SVSCrypto c = TestServer.crypto();
        // The signature is returned as text and the key is named by application name.
        // UnionAppRawVerify returns 0 on success and throws on a mismatch.
        String sig = c.UnionAppRawSign(DATA, alg, NAME);
        assertEquals(0, c.UnionAppRawVerify(DATA, sig, NAME, alg));
        refused(() -> c.UnionAppRawVerify(CHANGED, sig, NAME, alg));
    }

    @Test
    void argumentChecksFailWithTheParameterCodeBeforeSending() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(NAME, 0x20200);
        // empty container name
        badArgument(() -> c.saf_RsaSign(new byte[0], 4, DATA));
        badArgument(() -> c.saf_EccVerifySign_Internal(new byte[0], 0x20200, DATA, DATA));
        // unsupported algorithm ids
        badArgument(() -> c.saf_RsaSign(KEY, 3, DATA));
        badArgument(() -> c.swi_EcdsaSign(KEY, 1, DATA));
        // 4 is outside the accepted set 1, 256, 512 and 2.
        badArgument(() -> c.UnionAppRawSign(DATA, 4, NAME));
        // digest of the wrong length
        badArgument(() -> c.swi_RsaSignHashValue(KEY, 4, new byte[20]));
        badArgument(() -> c.saf_EccVerifyHashValueByCert(1, new byte[20], cert, DATA));
    }

    private static void refused(Executable verify) {
        // Any SVSException counts as a refusal; its code is not checked.
        assertThrows(SVSException.class, verify);
    }

    private static void badArgument(Executable call) {
        assertEquals(0x01010005, assertThrows(SVSException.class, call).getErrno());
    }

    private static byte[] spki(byte[] cert) throws Exception {
        // DER SubjectPublicKeyInfo of the certificate, the public-key form the ByKey verifiers
        // take.
        return Certificate.getInstance(cert).getSubjectPublicKeyInfo().getEncoded();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** DER SEQUENCE {r, s} to the 64-byte r || s form. */
    private static byte[] rs(byte[] der) {
        // asUnsignedByteArray(32, …) drops the leading zero DER adds to a value with its top bit
        // set, and left-pads a shorter value. For example, a 33-byte r and a 31-byte s both end up
        // 32 bytes, giving 64 in all.
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
    }

    private static String file(byte[] data) throws Exception {
        // Each call makes a fresh name under TestServer.dir(), so files never collide within a
        // run.
        File f = File.createTempFile("sign", ".dat", TestServer.dir());
        Files.write(f.toPath(), data);
        return f.getPath();
    }
}
