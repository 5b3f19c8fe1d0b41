/*
 * Round-trips signed messages through the SVSCrypto client against TestServer. Each parameter row
 * pairs an encode lambda with the decode lambda of the same family, and each test encodes first,
 * then decodes the bytes it got back. Attached messages must give back DATA, the signer
 * certificate TestServer holds for SVS_KEY and the row's hash id, from the family's own decoder
 * and from saf_Pkcs7_DecodeSignedData. Detached and digest-only messages are verified against DATA
 * and must be rejected against OTHER. A last group checks that each malformed argument fails with
 * errno 0x01010005.
 */
package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.quatetix.svs.bean.P7VerifyData;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.stream.Stream;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import standin.Keys;
import standin.TestServer;

/** PKCS#7 and GM/T 0010 signed data, encoded and decoded by the server. */
class SignedDataTest {

    /**
     * Container name used by every encoder. CONTAINER is its ASCII bytes, the form the byte-array
     * overloads take, and TestServer.cert finds the expected signer certificate by this name.
     */
    private static final String NAME = "SVS_KEY";
    private static final byte[] CONTAINER = NAME.getBytes(StandardCharsets.US_ASCII);
    /**
     * altered searches for these bytes inside attached messages, so they must appear verbatim in
     * that encoding. OTHER differs from DATA, so verifying against it must fail.
     */
    private static final byte[] DATA = "signed data of jobs 21-25".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "other data of jobs 21-25".getBytes(StandardCharsets.UTF_8);
    /**
     * Key-usage values passed to the SM2 and ECDSA encoders and to TestServer.cert. RSA rows use
     * usage 1 instead.
     */
    private static final int SM2 = 0x20200;
    private static final int ECDSA = 0x80100;

    /**
     * Lets each parameter row carry its call as a lambda. Because each method declares Exception,
     * checked failures from SVSCrypto reach assertThrows unchanged.
     */
    interface Encode {
        byte[] with(SVSCrypto crypto) throws Exception;
    }

    interface Decode {
        P7VerifyData with(SVSCrypto crypto, byte[] p7) throws Exception;
    }

    interface EncodeDigest {
        byte[] with(SVSCrypto crypto, byte[] digest) throws Exception;
    }

    /**
     * The third argument is the content for detached rows and a precomputed digest for the hash
     * rows.
     */
    interface DecodeWith {
        P7VerifyData with(SVSCrypto crypto, byte[] p7, byte[] contentOrDigest) throws Exception;
    }

    /**
     * Rows are name, the key usage of the expected signer certificate, the expected hash id, the
     * encoder and the decoder. Certificate, key and DN are fetched once here and captured by the
     * lambdas.
     */
    static Stream<Arguments> attachedMessagesGiveBackTheirContentSignerAndDigest() throws Exception {
        byte[] sm2Cert = TestServer.cert(NAME, SM2);
        byte[] sm2Key = sm2Key();
        // The SM2 certificate's subject DN in RFC 2253 form. The DN-only swi_SM2 overload gets it
        // as UTF-8 bytes in place of a container name.
        String dn = Keys.parseCertificate(sm2Cert).getSubjectX500Principal().getName();
        // Shared by the four SM2 rows: whatever encoder produced them, they all decode through
        // saf_SM2_DecodeSignedData.
        Decode sm2 = (c, p7) -> c.saf_SM2_DecodeSignedData(p7);
        return Stream.of(
                arguments("saf_Pkcs7 RSA", 1, 4, (Encode) c -> c.saf_Pkcs7_EncodeSignedData(CONTAINER, 1, null, 4, DATA),
                        (Decode) (c, p7) -> c.saf_Pkcs7_DecodeSignedData(p7)),
                arguments("p7SignData RSA", 1, 2, (Encode) c -> c.p7SignData(NAME, 2, 0x10000, null, DATA),
                        (Decode) (c, p7) -> c.p7VerifySignedData(p7, true)),
                arguments("p7SignData SM2", SM2, 1, (Encode) c -> c.p7SignData(NAME, 1, 0x20100, sm2Cert, DATA),
                        (Decode) (c, p7) -> c.p7VerifySignedData(p7, true)),
                arguments("swi_Pkcs7 RSA-PSS", 1, 4, (Encode) c -> c.swi_Pkcs7_EncodeSignedData_PSS(CONTAINER, 1, null, 4, DATA, 32),
                        (Decode) (c, p7) -> c.swi_Pkcs7_DecodeSignedData_PSS(p7)),
                arguments("saf_SM2", SM2, 1, (Encode) c -> c.saf_SM2_EncodeSignedData(CONTAINER, SM2, null, 1, DATA), sm2),
                arguments("swi_SM2 container", SM2, 1, (Encode) c -> c.swi_SM2_EncodeSignedData(CONTAINER, SM2, sm2Cert, 1, DATA), sm2),
                arguments("swi_SM2 subject DN", SM2, 1, (Encode) c -> c.swi_SM2_EncodeSignedData(dn.getBytes(StandardCharsets.UTF_8), DATA), sm2),
                arguments("swi_SM2 caller's key", SM2, 1, (Encode) c -> c.swi_SM2_EncodeSignedData_ByKey(sm2Key, sm2Cert, 1, DATA), sm2),
                arguments("swi_Ecdsa", ECDSA, 8, (Encode) c -> c.swi_Ecdsa_EncodeSignedData(CONTAINER, ECDSA, null, 8, DATA),
                        (Decode) (c, p7) -> c.swi_Ecdsa_DecodeSignedData(p7)));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource
    void attachedMessagesGiveBackTheirContentSignerAndDigest(String caseName, int keyUsage, int hashAlg, Encode encode, Decode decode)
            throws Exception {
        // A fresh client for every row, so no state carries over between cases.
        SVSCrypto crypto = TestServer.crypto();
        byte[] p7 = encode.with(crypto);
        // its own decoder, and the one SOF_verifySignedMessage sends every family's messages to
        for (P7VerifyData v : Arrays.asList(decode.with(crypto, p7), crypto.saf_Pkcs7_DecodeSignedData(p7))) {
            // The attached content must come back byte for byte from both decoders.
            assertArrayEquals(DATA, v.getPlaintext());
            // Compared with the certificate TestServer returns for SVS_KEY under this row's key
            // usage, so an RSA row fails if an SM2 certificate is embedded.
            assertArrayEquals(TestServer.cert(NAME, keyUsage), v.getSignerCert());
            assertEquals(hashAlg, v.getAlgHash());
        }
        // Only the row's own decoder is checked against the message with one bit of its content
        // flipped.
        assertThrows(SVSException.class, () -> decode.with(crypto, altered(p7)));
    }

    /**
     * Adds a Sign.signdigest server setting per row. Only the row hashed by the client uses 1, and
     * that row also hands the certificate to the encoder.
     */
    static Stream<Arguments> detachedMessagesVerifyAgainstTheirContentOnly() throws Exception {
        byte[] sm2Cert = TestServer.cert(NAME, SM2);
        byte[] sm2Key = sm2Key();
        DecodeWith sm2 = (c, p7, content) -> c.saf_SM2_DecodeSignedData_Detached(p7, content);
        return Stream.of(
                arguments("saf_Pkcs7 RSA", "Sign.signdigest=0", 1, 32,
                        (Encode) c -> c.saf_Pkcs7_EncodeSignedData_Detached(CONTAINER, 1, null, 32, DATA),
                        (DecodeWith) (c, p7, content) -> c.saf_Pkcs7_DecodeSignedData_Detached(p7, content)),
                arguments("swi_Pkcs7 RSA-PSS", "Sign.signdigest=0", 1, 16,
                        (Encode) c -> c.swi_Pkcs7_EncodeSignedData_Detached_PSS(CONTAINER, 1, null, 16, DATA, 20),
                        (DecodeWith) (c, p7, content) -> c.swi_Pkcs7_DecodeSignedData_Detached_PSS(p7, content)),
                arguments("saf_SM2", "Sign.signdigest=0", SM2, 1,
                        (Encode) c -> c.saf_SM2_EncodeSignedData_Detached(CONTAINER, SM2, null, 1, DATA), sm2),
                arguments("saf_SM2 hashed by the client", "Sign.signdigest=1", SM2, 1,
                        (Encode) c -> c.saf_SM2_EncodeSignedData_Detached(CONTAINER, SM2, sm2Cert, 1, DATA), sm2),
                arguments("swi_SM2 caller's key", "Sign.signdigest=0", SM2, 1,
                        (Encode) c -> c.swi_SM2_EncodeSignedData_Detached_ByKey(sm2Key, sm2Cert, 1, DATA), sm2),
                arguments("swi_Ecdsa", "Sign.signdigest=0", ECDSA, 2,
                        (Encode) c -> c.swi_Ecdsa_EncodeSignedData_Detached(CONTAINER, ECDSA, null, 2, DATA),
                        (DecodeWith) (c, p7, content) -> c.swi_Ecdsa_DecodeSignedData_Detached(p7, content)));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource
    void detachedMessagesVerifyAgainstTheirContentOnly(String caseName, String signdigest, int keyUsage, int hashAlg, Encode encode,
            DecodeWith decode) throws Exception {
        // The row's signdigest setting is applied to this client before anything is encoded.
        SVSCrypto crypto = TestServer.crypto(signdigest);
        byte[] p7 = encode.with(crypto);
        // Detached messages carry no plaintext, so only the signer and hash id are compared, with
        // both decoders given DATA as the content.
        for (P7VerifyData v : Arrays.asList(decode.with(crypto, p7, DATA), crypto.saf_Pkcs7_DecodeSignedData_Detached(p7, DATA))) {
            assertArrayEquals(TestServer.cert(NAME, keyUsage), v.getSignerCert());
            assertEquals(hashAlg, v.getAlgHash());
        }
        // Supplying OTHER as the content must fail, which shows the signature covers the content
        // given at decode time.
        assertThrows(SVSException.class, () -> decode.with(crypto, p7, OTHER));
    }

    /**
     * Every row signs a 32-byte SHA-256 digest under hash id 4. The two rows without PSS share one
     * decoder.
     */
    static Stream<Arguments> messagesOfADigestVerifyAgainstItAndItsContent() {
        DecodeWith hash = (c, p7, digest) -> c.saf_Pkcs7_DecodeSignedData_Detached_Hash(p7, digest);
        return Stream.of(
                arguments("saf_Pkcs7 detached hash", (EncodeDigest) (c, h) -> c.saf_Pkcs7_EncodeSignedData_Detached_Hash(CONTAINER, 1, null, 4, h),
                        hash),
                arguments("saf_Pkcs7 RSA-PSS detached hash",
                        (EncodeDigest) (c, h) -> c.saf_Pkcs7_EncodeSignedData_Detached_PSS_Hash(CONTAINER, 1, null, 4, h, 32),
                        (DecodeWith) (c, p7, digest) -> c.saf_Pkcs7_DecodeSignedData_Detached_PSS_Hash(p7, digest)),
                arguments("saf_Pkcs7 hash with signed attributes",
                        (EncodeDigest) (c, h) -> c.saf_Pkcs7_EncodeSignedData_Hash_WithAttr(CONTAINER, 1, null, 4, h), hash));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource
    void messagesOfADigestVerifyAgainstItAndItsContent(String caseName, EncodeDigest encode, DecodeWith decode) throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // digest is called on this instance more than once. Each call resets it, so both results
        // equal SHA-256 of DATA.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] p7 = encode.with(crypto, sha256.digest(DATA));
        P7VerifyData v = decode.with(crypto, p7, sha256.digest(DATA));
        assertArrayEquals(TestServer.cert(NAME, 1), v.getSignerCert());
        assertEquals(4, v.getAlgHash());
        // The same message also passes the plain detached decoder given DATA itself, still
        // reporting hash id 4, so the signed digest matches one computed from the content.
        assertEquals(4, crypto.saf_Pkcs7_DecodeSignedData_Detached(p7, DATA).getAlgHash());
        // Both forms of wrong input must be refused: a digest of OTHER, and OTHER itself as
        // content.
        assertThrows(SVSException.class, () -> decode.with(crypto, p7, sha256.digest(OTHER)));
        assertThrows(SVSException.class, () -> crypto.saf_Pkcs7_DecodeSignedData_Detached(p7, OTHER));
    }

    /**
     * Each row breaks the rule its name gives: an RSA usage for an SM2 message, hash id 1 with
     * ECDSA, a PSS salt of 513, a 20-byte digest with hash 4, and a 513-byte DN.
     */
    static Stream<Arguments> badArgumentsAreRefusedBeforeSending() {
        return Stream.of(
                arguments("SM2 message with an RSA key", (Encode) c -> c.saf_SM2_EncodeSignedData(CONTAINER, 1, null, 1, DATA)),
                arguments("ECDSA message with SM3", (Encode) c -> c.swi_Ecdsa_EncodeSignedData(CONTAINER, ECDSA, null, 1, DATA)),
                arguments("PSS salt over 512", (Encode) c -> c.swi_Pkcs7_EncodeSignedData_PSS(CONTAINER, 1, null, 4, DATA, 513)),
                arguments("SHA-256 digest of 20 bytes", (Encode) c -> c.saf_Pkcs7_EncodeSignedData_Detached_Hash(CONTAINER, 1, null, 4, new byte[20])),
                arguments("subject DN over 512 bytes", (Encode) c -> c.swi_SM2_EncodeSignedData(new byte[513], DATA)));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource
    void badArgumentsAreRefusedBeforeSending(String what, Encode call) throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        // Any encoder that rejects its arguments must raise SVSException with errno 0x01010005.
        assertEquals(0x01010005, assertThrows(SVSException.class, () -> call.with(crypto)).getErrno());
    }

    /**
     * SVS_KEY's SM2 private key as returned by getEncoded, read from the server's key store for
     * the ByKey encoders.
     */
    private static byte[] sm2Key() throws Exception {
        return TestServer.server().getKeys().byUsage(NAME, SM2).getPrivate().getEncoded();
    }

    /** The message with one byte of its signed content changed. */
    private static byte[] altered(byte[] p7) {
        // Works on a copy, so the caller's p7 stays intact for other assertions.
        byte[] out = p7.clone();
        // Scans from offset 0 for the first occurrence of DATA, so the message must contain it
        // verbatim. Once i passes the end, copyOfRange throws instead of returning.
        for (int i = 0;; i++) {
            if (Arrays.equals(Arrays.copyOfRange(out, i, i + DATA.length), DATA)) {
                // Flipping the low bit of the first matched byte, 's' (0x73) to 'r' (0x72),
                // changes the signed content while every length in the structure stays the same.
                out[i] ^= 1;
                return out;
            }
        }
    }
}
