/*
 * Checks the SDK's envelope calls: the SDK seals data for one container, the SDK opens it, and the
 * other container (SVS_KEY versus TEST_KEY) is turned away. Recipient certificates come from
 * TestServer.cert, and the ByKey variants get encoded private keys from getKeys. Refusals go
 * through refused, which looks for the server's code, formatted as 0x%08X, in the exception
 * message. clientRejectsBadArgumentsBeforeSending instead compares getErrno with 0x01010005.
 * Signed-and-enveloped results are read back as P7VerifyData and digested data as P7DigestedData.
 */
package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.TestServer;

/** Envelopes, signed-and-enveloped data, digested data and the SM4WithSM2 pair. */
class EnvelopeTest {
    private static final byte[] PLAIN = "envelope me, please".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SVS = "SVS_KEY".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TEST = "TEST_KEY".getBytes(StandardCharsets.UTF_8);
    /**
     * These usages go both to TestServer.cert or byUsage and to the decode calls, so sealing and
     * opening name the same key.
     */
    private static final int RSA_ENC = 2;
    private static final int SM2_SIGN = 0x20200;
    private static final int SM2_ENC = 0x20800;

    /**
     * Returns the key's getEncoded bytes, the form the ByKey decoders accept.
     */
    private static byte[] privateKey(String container, int keyUsage) throws Exception {
        return TestServer.server().getKeys().byUsage(container, keyUsage).getPrivate().getEncoded();
    }

    /** Asserts the call fails with the server's error code (the client carries it in the message). */
    private static void refused(int code, Executable call) {
        SVSException e = assertThrows(SVSException.class, call);
        // %08X upper-cases and zero-pads, so 0x0100000E must appear in the message exactly as
        // "0x0100000E".
        assertTrue(e.getMessage().contains(String.format("0x%08X", code)), e.getMessage());
    }

    @Test
    void pkcs7EnvelopeOpensForItsRecipientOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // The third argument picks the content cipher. Decoding needs only the recipient and its
        // usage.
        byte[] env = crypto.saf_Pkcs7_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", RSA_ENC), 4098);
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData(SVS, RSA_ENC, env));
        // ByFindCert receives no container name and must find the recipient key from the envelope
        // alone.
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData_ByFindCert(RSA_ENC, env));
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData_ByKey(0x10200, privateKey("SVS_KEY", RSA_ENC), env));
        // TEST_KEY is not the recipient, so both the container and the private-key variants fail
        // with the same server code.
        refused(0x01000008, () -> crypto.saf_Pkcs7_DecodeEnvelopedData(TEST, RSA_ENC, env));
        refused(0x01000008, () -> crypto.saf_Pkcs7_DecodeEnvelopedData_ByKey(0x10200, privateKey("TEST_KEY", RSA_ENC), env));

        // The last argument is 256 here. A value of 100 is rejected before sending in
        // clientRejectsBadArgumentsBeforeSending.
        byte[] aes256 = crypto.swi_Pkcs7_EncodeEnvelopedData_ex(PLAIN, TestServer.cert("TEST_KEY", RSA_ENC), 8194, 256);
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData(TEST, RSA_ENC, aes256));
    }

    @Test
    void sm2EnvelopeOpensForItsRecipientOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] env = crypto.saf_SM2_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", SM2_ENC), 1026);
        assertArrayEquals(PLAIN, crypto.saf_SM2_DecodeEnvelopedData(SVS, SM2_ENC, env));
        // The swi decoder must also open an envelope made by the saf encoder.
        assertArrayEquals(PLAIN, crypto.swi_SM2_DecodeEnvelopedData(SVS, SM2_ENC, env));
        refused(0x01000008, () -> crypto.saf_SM2_DecodeEnvelopedData(TEST, SM2_ENC, env));

        // Made by the swi encoder with cipher 1025 for TEST_KEY, and opened here only by private
        // key.
        byte[] ys = crypto.swi_SM2_EncodeEnvelopedData(PLAIN, TestServer.cert("TEST_KEY", SM2_ENC), 1025);
        assertArrayEquals(PLAIN, crypto.swi_SM2_DecodeEnvelopedData_ByKey(privateKey("TEST_KEY", SM2_ENC), ys));
        refused(0x01000008, () -> crypto.swi_SM2_DecodeEnvelopedData_ByKey(privateKey("SVS_KEY", SM2_ENC), ys));
    }

    @Test
    void unionAppEnvelopeByCertificateNameRoundTrips() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // The envelope comes back as text and both ends address the key by certificate name alone.
        String b64 = crypto.UnionAppEnvelopedMessage(PLAIN, "SVS_KEY");
        assertArrayEquals(PLAIN, crypto.UnionAppDeEnvelopedMessage(b64, "SVS_KEY"));
        refused(0x01000008, () -> crypto.UnionAppDeEnvelopedMessage(b64, "TEST_KEY"));
    }

    @Test
    void ecdsaEnvelopeOpensForItsRecipientOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // The same usage 0x80200 picks the certificate here and the key when decoding. Cipher 8194
        // is accepted, while 1026 is refused client-side in the parameterised test.
        byte[] env = crypto.swi_Ecdsa_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", 0x80200), 8194);
        assertArrayEquals(PLAIN, crypto.swi_Ecdsa_DecodeEnvelopedData(SVS, 0x80200, env));
        refused(0x01000008, () -> crypto.swi_Ecdsa_DecodeEnvelopedData(TEST, 0x80200, env));
    }

    @Test
    void pkcs7SignedAndEnvelopedGivesPlainAndSigner() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] signer = TestServer.cert("SVS_KEY", 1);
        // SVS_KEY signs with its usage-1 key and certificate and hash 4. The result is sealed for
        // TEST_KEY's RSA_ENC certificate with cipher 8194.
        byte[] p7 = crypto.saf_Pkcs7_EncodeData(SVS, 1, signer, 4, TestServer.cert("TEST_KEY", RSA_ENC), 8194, PLAIN);
        // All three decoders read the same p7 and must report identical fields.
        for (P7VerifyData v : new P7VerifyData[] {crypto.saf_Pkcs7_DecodeData(TEST, RSA_ENC, p7),
            crypto.saf_Pkcs7_DecodeData_ByFindCert(RSA_ENC, p7),
            crypto.saf_Pkcs7_DecodeData_ByKey(0x10200, privateKey("TEST_KEY", RSA_ENC), p7)}) {
            assertArrayEquals(PLAIN, v.getPlaintext());
            assertArrayEquals(signer, v.getSignerCert());
            assertEquals(4, v.getAlgHash());
            assertEquals(256, v.getCiphertext().length);
        }
        refused(0x01000008, () -> crypto.saf_Pkcs7_DecodeData(SVS, RSA_ENC, p7));
        // signed with SVS_KEY's key but naming TEST_KEY's certificate: the signature does not verify
        byte[] forged = crypto.saf_Pkcs7_EncodeData(SVS, 1, TestServer.cert("TEST_KEY", 1), 4, TestServer.cert("TEST_KEY", RSA_ENC), 8194, PLAIN);
        // The code differs from the wrong-recipient code: this envelope opens for TEST_KEY, and
        // 0x0100000E is also what the tampered digested data gives below.
        refused(0x0100000E, () -> crypto.saf_Pkcs7_DecodeData(TEST, RSA_ENC, forged));
    }

    @Test
    void sm2SignedAndEnvelopedGivesPlainAndSigner() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] signer = TestServer.cert("SVS_KEY", SM2_SIGN);
        // Signing uses hash 1, and the decoder must report the same 1 back through getAlgHash.
        byte[] p7 = crypto.saf_SM2_EncodeSignedAndEnvelopedData(SVS, SM2_SIGN, signer, 1, TestServer.cert("TEST_KEY", SM2_ENC), 1026, PLAIN);
        P7VerifyData v = crypto.saf_SM2_DecodeSignedAndEnvelopedData(TEST, SM2_ENC, p7);
        assertArrayEquals(PLAIN, v.getPlaintext());
        assertArrayEquals(signer, v.getSignerCert());
        assertEquals(1, v.getAlgHash());
        refused(0x01000008, () -> crypto.saf_SM2_DecodeSignedAndEnvelopedData(SVS, SM2_ENC, p7));
    }

    /** Before the error-code check in SVSCmd a refused decode escaped as an index exception. */
    @Test
    void digestedDataDecodesAndATamperedOneIsRefused() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // Hash 4 must be SHA-256, as the digest comparison below requires.
        byte[] p7 = crypto.saf_Pkcs7_EncodeDigestedData(4, PLAIN);
        P7DigestedData d = crypto.saf_Pkcs7_DecodeDigestedData(4, p7);
        assertArrayEquals(PLAIN, d.getData());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(PLAIN), d.getDigest());

        String hex = Hex.toHexString(p7);
        // The plaintext appears in p7 in the clear, so its hex is swapped for a text differing
        // only in the case of the first letter. The length is unchanged, the DER stays well
        // formed, and only the digest check can fail.
        byte[] tampered = Hex.decode(hex.replace(Hex.toHexString(PLAIN), Hex.toHexString("Envelope me, please".getBytes(StandardCharsets.UTF_8))));
        refused(0x0100000E, () -> crypto.saf_Pkcs7_DecodeDigestedData(4, tampered));
    }

    @Test
    void sm4WithSm2PairOpensForItsContainerOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // The SVS_KEY SM2_ENC public key goes in as encoded bytes, and the envelope comes out as a
        // String.
        byte[] pub = TestServer.server().getKeys().byUsage("SVS_KEY", SM2_ENC).getPublic().getEncoded();
        String env = crypto.saf_EncodeEnvelopedData_SM4WithSM2(pub, PLAIN);
        assertArrayEquals(PLAIN, crypto.saf_DecodeEnvelopedData_SM4WithSM2(SVS, SM2_ENC, env));
        // Only SVSException is asserted here, with no specific code.
        assertThrows(SVSException.class, () -> crypto.saf_DecodeEnvelopedData_SM4WithSM2(TEST, SM2_ENC, env));
    }

    /** Argument rules the client applies before anything is sent (code 0x01010005). */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3})
    void clientRejectsBadArgumentsBeforeSending(int which) throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] rsa = TestServer.cert("SVS_KEY", RSA_ENC);
        // The parameter picks one entry. 0 gives an _ex length of 100, and 1 an ECDSA envelope
        // with cipher 1026. 2 gives an RSA decode called with SM2_ENC and a one-byte envelope, and
        // 3 sign-and-envelope with RSA certificates and hash 4.
        Executable[] calls = {
            () -> crypto.swi_Pkcs7_EncodeEnvelopedData_ex(PLAIN, rsa, 8194, 100),
            () -> crypto.swi_Ecdsa_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", 0x80200), 1026),
            () -> crypto.saf_Pkcs7_DecodeEnvelopedData(SVS, SM2_ENC, new byte[] {1}),
            () -> crypto.saf_SM2_EncodeSignedAndEnvelopedData(SVS, SM2_SIGN, rsa, 4, rsa, 1026, PLAIN),
        };
        assertEquals(0x01010005, assertThrows(SVSException.class, calls[which]).getErrno());
    }
}
