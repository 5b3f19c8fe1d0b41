package com.quatetix.web.sof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.web.sof.exception.SOFException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.Keys;
import standin.TestServer;

/** The SOF facade over the stand-in: instance, server certificates, random, certificates, signatures and messages. */
class SOFSVSTest {

    /**
     * The same container name is used for the SOF instance and for TestServer.cert, so the
     * certificates compared belong to the container that signs.
     */
    private static final String NAME = "SVS_KEY";
    private static final byte[] DATA = "data signed through SOF".getBytes(StandardCharsets.UTF_8);
    /**
     * Same length as DATA and differing only in the case of the last letter, so verification
     * against it must fail on content alone.
     */
    private static final byte[] OTHER = "data signed through SOf".getBytes(StandardCharsets.UTF_8);

    /** The SDK as the other tests use it, and an SOF instance on the container, with a sign method. */
    private static SOFSVS sof(long signMethod) throws Exception {
        TestServer.crypto();
        SOFSVS sof = SOFSVS.SOF_getInstance(NAME);
        sof.SOF_setSignMethod(signMethod);
        return sof;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    @Test
    void instanceFromAConfigPathSignsOnlyWithAKnownSignMethod() throws Exception {
        // Release first so that SOF_getInstanceWithPath starts from the written configuration and
        // not from an SDK left running by an earlier test.
        TestServer.release();
        SOFSVS sof = SOFSVS.SOF_getInstanceWithPath(TestServer.writeConfig(), NAME);
        // With no sign method set, signing throws and the method reads 0; the refused value
        // 0x10003 must leave it at 0.
        assertThrows(SOFException.class, () -> sof.SOF_signData(DATA));
        assertThrows(SOFException.class, () -> sof.SOF_setSignMethod(0x10003));
        assertEquals(0, sof.SOF_getSignMethod());
        sof.SOF_setSignMethod(0x20201);
        assertEquals(0x20201, sof.SOF_getSignMethod());
        String cert = b64(TestServer.cert(NAME, Keys.SM2_SIGN));
        assertTrue(sof.SOF_verifySignedData(cert, DATA, sof.SOF_signData(DATA)));
    }

    @Test
    void serverCertificatesAreTheContainersSignAndEncCertificates() throws Exception {
        SOFSVS sof = sof(0x20201);
        String sign = b64(TestServer.cert(NAME, Keys.SM2_SIGN));
        assertEquals(sign, sof.SOF_getServerCertificate());
        // Usage 2 gives the same certificate as SOF_getServerCertificate, usage 1 the enc
        // certificate; usage 3 is refused in badArgumentsAreRefusedBeforeSending.
        assertEquals(sign, sof.SOF_getServerCertificateByUsage((short) 2));
        assertEquals(b64(TestServer.cert(NAME, Keys.SM2_ENC)), sof.SOF_getServerCertificateByUsage((short) 1));
    }

    @Test
    void randomIsOfTheAskedLength() throws Exception {
        SOFSVS sof = sof(0x20201);
        // The random comes back Base64-encoded, so the length is checked on the decoded bytes:
        // 1000 asked, 1000 decoded.
        assertEquals(1000, Base64.getDecoder().decode(sof.SOF_genRandom((short) 1000)).length);
    }

    @Test
    void certInfoGivesTheSubjectInBase64AndTextTypesAsText() throws Exception {
        SOFSVS sof = sof(0x20201);
        String cert = sof.SOF_getServerCertificate();
        // The expected subject is computed independently by parsing the DER certificate; info type
        // 7 must return those encoded bytes in Base64, while type 19 returns plain text.
        byte[] subject = Keys.parseCertificate(Base64.getDecoder().decode(cert)).getSubjectX500Principal().getEncoded();
        assertEquals(b64(subject), sof.SOF_getCertInfo(cert, 7));
        assertEquals("StandIn SM2 Root CA", sof.SOF_getCertInfo(cert, 19));
    }

    @Test
    void validateCertAcceptsTheServerCertificateAndRejectsAForeignOne() throws Exception {
        SOFSVS sof = sof(0x20201);
        assertEquals(0, sof.SOF_validateCert(sof.SOF_getServerCertificate()));
        byte[] foreign = TestServer.foreignCertificate();
        SOFException e = assertThrows(SOFException.class, () -> sof.SOF_validateCert(b64(foreign)));
        // The foreign certificate must be refused by an exception whose message carries the code
        // 0x0100000E, not by a non-zero return.
        assertTrue(e.getMessage().contains("0x0100000E"), e.getMessage());
    }

    /** One sign method per path of SOF_signData (0x318, 0x326, 0x34B, 0x357) and SOF_verifySignedData (0x323, 0x331). */
    @ParameterizedTest
    @CsvSource({"0x10004, 0x10100", "0x20201, 0x20200", "0x80002, 0x80100", "0x200100, 0x200200"})
    void signedDataVerifiesWithTheSignersCertificateOnly(String signMethod, String keyUsage) throws Exception {
        // CsvSource trims the unquoted values, and Long.decode and Integer.decode accept the 0x
        // prefix, so each pair reaches the test as numbers.
        SOFSVS sof = sof(Long.decode(signMethod));
        String cert = b64(TestServer.cert(NAME, Integer.decode(keyUsage)));
        String sig = sof.SOF_signData(DATA);
        assertTrue(sof.SOF_verifySignedData(cert, DATA, sig));
        // The data may also be passed as its Base64 text and must verify with the same signature.
        assertTrue(sof.SOF_verifySignedData(cert, b64(DATA), sig));
        assertThrows(SOFException.class, () -> sof.SOF_verifySignedData(cert, OTHER, sig));
    }

    /** One sign method per message family (0x404/0x49, 0x412/0x4B, 0x421/0x423); 0x405 and 0x4A verify all. */
    @ParameterizedTest
    @CsvSource({"0x10004", "0x20201", "0x80002"})
    void signedMessagesVerifyOnOneCommandAndNotWhenChanged(String signMethod) throws Exception {
        SOFSVS sof = sof(Long.decode(signMethod));
        String message = sof.SOF_signMessage(DATA);
        assertTrue(sof.SOF_verifySignedMessage(message));
        // changed() flips one bit of the embedded content; the re-encoded message must then throw
        // rather than verify.
        assertThrows(SOFException.class, () -> sof.SOF_verifySignedMessage(b64(changed(Base64.getDecoder().decode(message)))));
        String detached = sof.SOF_signMessageDetach(DATA);
        assertTrue(sof.SOF_verifySignedMessageDetach(DATA, detached));
        assertThrows(SOFException.class, () -> sof.SOF_verifySignedMessageDetach(OTHER, detached));
    }

    @Test
    void eddsaHasNoMessageForm() throws Exception {
        // The same sign method does sign plain data in the parameterized test; only the message
        // forms are refused here.
        SOFSVS sof = sof(0x200100);
        assertThrows(SOFException.class, () -> sof.SOF_signMessage(DATA));
        assertThrows(SOFException.class, () -> sof.SOF_signMessageDetach(DATA));
    }

    @Test
    void badArgumentsAreRefusedBeforeSending() throws Exception {
        SOFSVS sof = sof(0x20201);
        // An instance created with a null name, used for the calls that need a container.
        SOFSVS noPolicy = SOFSVS.SOF_getInstance(null);
        noPolicy.SOF_setSignMethod(0x20201);
        for (Executable call : Arrays.<Executable>asList(() -> sof.SOF_genRandom((short) 0), () -> sof.SOF_signData(new byte[0]),
                () -> noPolicy.SOF_signMessage(DATA), () -> noPolicy.SOF_getServerCertificateByUsage((short) 1),
                () -> sof.SOF_verifySignedData("", DATA, "AA=="), () -> sof.SOF_verifySignedMessageDetach(DATA, ""))) {
            // All six calls must fail with this same errno.
            assertEquals(0x01010005, assertThrows(SOFException.class, call).getErrno());
        }
        assertThrows(SOFException.class, () -> sof.SOF_getServerCertificateByUsage((short) 3));
    }

    /** The message with one byte of its signed content changed. */
    private static byte[] changed(byte[] p7) {
        // Scans for the first offset where DATA's bytes appear and flips the low bit there,
        // altering p7 in place; DATA begins with 'd' (0x64), which becomes 'e' (0x65). If DATA
        // never appears, copyOfRange throws once i passes the array's length.
        for (int i = 0;; i++) {
            if (Arrays.equals(Arrays.copyOfRange(p7, i, i + DATA.length), DATA)) {
                p7[i] ^= 1;
                return p7;
            }
        }
    }
}
