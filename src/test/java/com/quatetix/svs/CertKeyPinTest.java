/*
 * Drives SVSCrypto against TestServer and compares what it returns with what the server's Keys
 * hold: certificates and chains, certificate info fields, enumeration, exported public keys, PIN
 * login and change, private-key access control and KEK import. Each test takes a client from
 * TestServer.crypto, sometimes with extra config strings, and reads its expected values from the
 * same Keys object or from parsed certificates, so a match shows the value came back intact. Error
 * cases check either the hex code inside an SVSException message coming from the server or the
 * errno the client sets when it refuses arguments before sending.
 */
package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatetix.svs.bean.UserCert;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import standin.Keys;
import standin.TestServer;

/** Certificates, certificate info and validation, public keys, PIN login and KEK import. */
class CertKeyPinTest {
    /**
     * The container most tests read from; NAME is the same name as UTF-8 bytes, for the saf_ calls
     * that take bytes.
     */
    private static final String SVS_KEY = "SVS_KEY";
    private static final byte[] NAME = SVS_KEY.getBytes(StandardCharsets.UTF_8);

    @Test
    void signCertificateAndChainComeBackAndValidate() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] cert = TestServer.cert(SVS_KEY, Keys.SM2_SIGN);
        // The certificate fetched by container name must equal the SM2 signing certificate byte
        // for byte.
        assertArrayEquals(cert, c.getCert(19, SVS_KEY));
        byte[] chain = c.getCertChain(19, SVS_KEY);
        // The chain is a certificate collection; parsed in order, it must be the signing
        // certificate followed by the SM2 CA certificate.
        Object[] parsed = CertificateFactory.getInstance("X.509", "BC").generateCertificates(new ByteArrayInputStream(chain)).toArray();
        assertArrayEquals(new Object[] {TestServer.server().getKeys().byUsage(SVS_KEY, Keys.SM2_SIGN).getCertificate(),
            TestServer.server().getKeys().getSm2CaCert()}, parsed);
        assertArrayEquals(cert, c.saf_GetCertificate(NAME));
        assertTrue(c.saf_VerifyCertificate(cert));
    }

    @Test
    void certificatesOfAnotherCaOrOutOfDateAreRefused() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] foreign = TestServer.foreignCertificate();
        SVSException e = assertThrows(SVSException.class, () -> c.saf_VerifyCertificate(foreign));
        // The server's error code is looked for in the message text, and the message is passed to
        // assertTrue so that a failure prints it.
        assertTrue(e.getMessage().contains("0x0100000E"), e.getMessage());

        Keys keys = TestServer.server().getKeys();
        Date now = new Date();
        // Issued by the server's own CA for a current key but valid only from two days ago to one
        // day ago, so only the dates fail, and the same code must come back.
        byte[] expired = keys.issue(new X500Name("CN=expired"), keys.byUsage(SVS_KEY, Keys.SM2_SIGN).getPublic(), true,
                new Date(now.getTime() - 2 * 86400000L), new Date(now.getTime() - 86400000L)).getEncoded();
        e = assertThrows(SVSException.class, () -> c.saf_VerifyCertificate(expired, 1));
        assertTrue(e.getMessage().contains("0x0100000E"), e.getMessage());
        // A current certificate passes when 0 is given as the second argument.
        assertTrue(c.saf_VerifyCertificate(TestServer.cert(SVS_KEY, Keys.RSA_SIGN), 0));
    }

    /**
     * Pairs each info type with what that field holds in TEST_KEY's ECDSA_ENC certificate, read
     * here with the JDK parser. Strings are later compared as UTF-8 bytes, and DER values as raw
     * bytes.
     */
    static Stream<Arguments> certificateInfoOfEachTypeComesFromTheCertificate() throws Exception {
        X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(TestServer.cert("TEST_KEY", Keys.ECDSA_ENC)));
        // Maps each issuer RDN type to its value; toMap throws IllegalStateException if the issuer
        // repeats a type, such as two OU entries.
        Map<String, Object> issuer = new LdapName(x.getIssuerX500Principal().getName()).getRdns().stream()
                .collect(Collectors.toMap(Rdn::getType, Rdn::getValue));
        return Stream.of(Arguments.of(0x31, "TEST_KEY"),
                Arguments.of(19, "StandIn RSA Root CA"),
                Arguments.of(5, x.getIssuerX500Principal().getEncoded()),
                Arguments.of(9, TBSCertificate.getInstance(x.getTBSCertificate()).getExtensions().getEncoded()),
                Arguments.of(0x21, issuer.get("CN")),
                Arguments.of(0x22, issuer.get("O")),
                Arguments.of(0x23, issuer.get("OU")),
                Arguments.of(53, x.getKeyUsage()[0] ? "sign" : "encrypt"),
                Arguments.of(54, String.join(",", x.getExtendedKeyUsage())));
    }

    @ParameterizedTest
    @MethodSource
    void certificateInfoOfEachTypeComesFromTheCertificate(int type, Object expected) throws Exception {
        byte[] info = TestServer.crypto().saf_GetCertificateInfo(TestServer.cert("TEST_KEY", Keys.ECDSA_ENC), type);
        // expected is either a String or a byte array; any other type would fail the cast.
        assertArrayEquals(expected instanceof String ? ((String) expected).getBytes(StandardCharsets.UTF_8) : (byte[]) expected, info);
    }

    @Test
    void enumerationListsEveryCertificateOfEveryContainer() throws Exception {
        SVSCrypto c = TestServer.crypto();
        Keys keys = TestServer.server().getKeys();
        Set<String> containers = new HashSet<String>();
        int n = 0;
        for (UserCert u : c.saf_EnumCertificates()) {
            containers.add(u.getContainerName());
            assertArrayEquals(keys.byUsage(u.getContainerName(), u.getKeyUsage()).getCertDer(), u.getCertificate());
            n++;
        }
        assertEquals(new HashSet<String>(keys.containerNames()), containers);
        // Every container must list eight certificates, each equal to the server's certificate for
        // its container and key usage.
        assertEquals(8 * containers.size(), n);
    }

    @Test
    void exportedPublicKeysEqualTheCertificates() throws Exception {
        SVSCrypto c = TestServer.crypto();
        // The ECC, ECDSA and EdDSA exports are the full SubjectPublicKeyInfo DER, the _BitStr
        // variant is only its public-key bit string, and the RSA export is the parsed RSA public
        // key without the wrapper.
        assertArrayEquals(spki(Keys.SM2_SIGN).getEncoded(), c.saf_GetEccPublicKey(NAME, Keys.SM2_SIGN));
        assertArrayEquals(spki(Keys.SM2_ENC).getPublicKeyData().getEncoded(), c.saf_GetEccPublicKey_BitStr(NAME, Keys.SM2_ENC));
        assertArrayEquals(spki(Keys.ECDSA_SIGN).getEncoded(), c.swi_GetEcdsaPublicKey(NAME, Keys.ECDSA_SIGN));
        assertArrayEquals(spki(Keys.EDDSA_ENC).getEncoded(), c.swi_GetEddsaPublicKey(NAME, Keys.EDDSA_ENC));
        assertArrayEquals(spki(Keys.RSA_SIGN).parsePublicKey().getEncoded(), c.saf_GetRsaPublicKey(NAME, 1));
    }

    @Test
    void wrongPinIsRefusedWithTriesLeftAndChangePinChangesIt() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] name = "TEST_KEY".getBytes(StandardCharsets.UTF_8);
        byte[] pin = "12345678".getBytes(StandardCharsets.UTF_8);
        byte[] newPin = "87654321".getBytes(StandardCharsets.UTF_8);
        c.saf_Login(0, name, pin);
        // Read after a successful login, so it is the full count; one wrong PIN must then show max
        // - 1 in brackets in the message.
        int max = TestServer.server().getKeys().container("TEST_KEY").getRetriesLeft();
        SVSException e = assertThrows(SVSException.class, () -> c.saf_Login(0, name, newPin));
        assertTrue(e.getMessage().contains("[" + (max - 1) + "]"), e.getMessage());
        c.saf_ChangePin(0, name, pin, newPin);
        try {
            assertThrows(SVSException.class, () -> c.saf_Login(0, name, pin));
            c.saf_Login(0, name, newPin);
        } finally {
            // Restores the original PIN even when an assertion fails, so the container keeps the
            // PIN this test starts from.
            c.saf_ChangePin(0, name, newPin, pin);
        }
    }

    @Test
    void withControlAuthorityAPrivateKeyNeedsLogin() throws Exception {
        // With controlAuthority set, signing with a private key needs a login; logging out first
        // ensures no earlier login carries over.
        SVSCrypto c = TestServer.crypto("AccessInfo.controlAuthority=1");
        c.saf_Logout(0);
        SVSException e = assertThrows(SVSException.class, () -> c.saf_EccSign(NAME, Keys.SM2_SIGN, new byte[] {1}));
        assertEquals("私钥访问控制权限状态错误", e.getMessage());
        // The file stays empty; both file-signing calls must fail with the same access-control
        // message.
        File file = File.createTempFile("sign", ".txt");
        file.deleteOnExit();
        e = assertThrows(SVSException.class, () -> c.saf_RsaSignFile(NAME, 4, file.getPath()));
        assertEquals("私钥访问控制权限状态错误", e.getMessage());
        e = assertThrows(SVSException.class, () -> c.saf_EccSignFile(NAME, Keys.SM2_SIGN, file.getPath()));
        assertEquals("私钥访问控制权限状态错误", e.getMessage());
        // Logs in with the SVS_KEY PIN, after which the same signature succeeds until the next
        // logout.
        c.saf_Login(0, NAME, "11111111".getBytes(StandardCharsets.UTF_8));
        c.saf_EccSign(NAME, Keys.SM2_SIGN, new byte[] {1});
        c.saf_Logout(0);
        assertThrows(SVSException.class, () -> c.saf_EccSign(NAME, Keys.SM2_SIGN, new byte[] {1}));
    }

    @Test
    void inputKekStoresTheKeyAtItsIndex() throws Exception {
        SVSCrypto c = TestServer.crypto();
        // A 16-byte key and one 16-byte block: SM4 with NoPadding accepts only whole 16-byte
        // blocks, so the local ECB result and the server's must be the same single block.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] data = "sixteen byte blk".getBytes(StandardCharsets.UTF_8);
        // Stores the key at index 77, which the encrypt call below then names as its key index.
        assertTrue(c.swmf_InputKEK(77, key));
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        assertArrayEquals(sm4.doFinal(data), c.swi_Encrypt(1025, 1, 77, null, null, data));
    }

    @Test
    void serverErrorsOfCertificateLookupsComeBackAsSvsException() throws Exception {
        SVSCrypto c = TestServer.crypto();
        // An unknown container name must come back from each lookup as a server error carrying the
        // code in its message.
        assertServerError(0x01000008, () -> c.getCert(19, "NO_SUCH_KEY"));
        assertServerError(0x01000008, () -> c.getCertChain(20, "NO_SUCH_KEY"));
        assertServerError(0x01000008, () -> c.saf_GetCertificate("NO_SUCH_KEY".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Built once for all rows from one client. Each call carries one argument the client must
     * reject before sending: info type 25, an empty name, usage 1, an ECDSA usage for an EdDSA
     * key, login type 3, a 33-byte new PIN, a one-byte certificate with type 2, KEK index 0 and a
     * 12-byte KEK.
     */
    static Stream<Executable> refusedBeforeSending() throws Exception {
        SVSCrypto c = TestServer.crypto();
        byte[] pin = new byte[8];
        return Stream.of(() -> c.getCert(25, SVS_KEY),
                () -> c.getCertChain(19, ""),
                () -> c.saf_GetEccPublicKey(NAME, 1),
                () -> c.swi_GetEddsaPublicKey(NAME, Keys.ECDSA_SIGN),
                () -> c.saf_Login(3, NAME, pin),
                () -> c.saf_ChangePin(0, NAME, pin, new byte[33]),
                () -> c.saf_VerifyCertificate(new byte[] {0x30}, 2),
                () -> c.swmf_InputKEK(0, new byte[16]),
                () -> c.swmf_InputKEK(5, new byte[12]));
    }

    @ParameterizedTest
    @MethodSource("refusedBeforeSending")
    void clientRefusesBadArguments(Executable call) {
        // The errno, not the message, identifies a refusal made by the client.
        assertEquals(0x01010005, assertThrows(SVSException.class, call).getErrno());
    }

    private static void assertServerError(int code, Executable call) {
        SVSException e = assertThrows(SVSException.class, call);
        // %08X gives eight uppercase hex digits, so code 0x01000008 is looked for as the text
        // 0x01000008.
        assertTrue(e.getMessage().contains(String.format("0x%08X", code)), e.getMessage());
    }

    private static SubjectPublicKeyInfo spki(int keyUsage) throws Exception {
        // Parses the SVS_KEY certificate of the given usage and returns its public-key info for
        // comparison.
        return new X509CertificateHolder(TestServer.cert(SVS_KEY, keyUsage)).getSubjectPublicKeyInfo();
    }
}
