/*
 * Exercises MOFClient end to end against TestServer. It covers P7 signing with and without
 * timestamps, P1 signing, digital envelopes, ConfigValidator's format checks and the error codes
 * for bad arguments. Each test builds a new client from a config written with its own [ALGMODE]
 * overrides, so no two calls share a client. Timestamp keys and certificates are made lazily, one
 * set per digest, and cached in the static TSA map for later tests in the same run.
 */
package cn.com.talvevo.mof;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talvevo.bean.asn1.p7.OutRSAP7;
import cn.com.talvevo.bean.asn1.p7.OutSM2P7;
import cn.com.talvevo.bean.asn1.p7.SignedData;
import cn.com.talvevo.mof.bean.MOFVerifyResult;
import cn.com.talvevo.mof.utils.ConfigValidator;
import cn.com.talvevo.new_vstk.Bean.CertDscertParams;
import cn.com.talvevo.new_vstk.Bean.CertParams;
import cn.com.talvevo.new_vstk.exception.NewCSSException;
import cn.com.talvevo.new_vstk.utils.ParamValidator;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import standin.Keys;
import standin.TestServer;

/** The MOF client (cn.com.talvevo.mof.MOFClient) through the stand-in. */
class MOFClientTest {
    /**
     * PLAIN and OTHER differ in one digit and have the same length, so a failed verify comes from
     * the content alone.
     */
    private static final byte[] PLAIN = "pay 100 to account 42".getBytes(StandardCharsets.UTF_8);
    private static final byte[] OTHER = "pay 900 to account 42".getBytes(StandardCharsets.UTF_8);
    /**
     * Maps a digest name to the path of its TSA settings file.
     */
    private static final Map<String, String> TSA = new HashMap<String, String>();

    /** A MOF client on the shared stand-in, its [ALGMODE] from the overrides. */
    private static MOFClient mof(String... overrides) throws Exception {
        TestServer.crypto();
        return new MOFClient(TestServer.writeConfig(overrides));
    }

    /** Settings of the TSA replacement with a fresh timestamping key: SM2 for sm3, RSA for sha1. */
    private static String tsaConf(String digest) throws Exception {
        if (!TSA.containsKey(digest)) {
            // Only sm3 gives an SM2 key; sha1 and any other digest get RSA.
            boolean sm2 = "sm3".equals(digest);
            KeyPair pair = Keys.newKeyPair(sm2 ? Keys.Alg.SM2 : Keys.Alg.RSA);
            X500Name name = new X500Name("CN=MOF test TSA " + digest);
            // The certificate is valid from an hour before now (3600000 ms) to a day after
            // (86400000 ms), with now as its serial number.
            long now = System.currentTimeMillis();
            // Self-signed: issuer and subject are the same name, and the key signs its own
            // certificate.
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 3600000L), new Date(now + 86400000L), name, pair.getPublic());
            // Marked critical with timeStamping as the only purpose, the form RFC 3161 asks of a
            // TSA certificate.
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            byte[] cert = b.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA")
                    .setProvider(Keys.BC).build(pair.getPrivate())).getEncoded();
            File dir = TestServer.dir();
            File key = new File(dir, "tsa-" + digest + ".key");
            File cer = new File(dir, "tsa-" + digest + ".cer");
            File conf = new File(dir, "tsa-" + digest + ".properties");
            Files.write(key.toPath(), pair.getPrivate().getEncoded());
            Files.write(cer.toPath(), cert);
            // Backslashes become slashes because a properties file reads a backslash as an escape,
            // so a Windows path would otherwise lose its separators.
            Files.write(conf.toPath(), ("key=" + key.getPath() + "\ncert=" + cer.getPath() + "\n")
                    .replace("\\", "/").getBytes(StandardCharsets.UTF_8));
            TSA.put(digest, conf.getPath());
        }
        return TSA.get(digest);
    }

    /**
     * Covers all four pairs of digest and timestamp flag.
     */
    @ParameterizedTest
    @CsvSource({ "sm3,0", "sm3,1", "sha1,0", "sha1,1" })
    void signThenVerifyWithAndWithoutTimestamp(String digest, String timestamp) throws Exception {
        // The TSA settings are passed in every case; with timestamp 0 the result must have no TSA
        // part.
        MOFClient mof = mof("ALGMODE.digestalg=" + digest, "ALGMODE.timestamp=" + timestamp,
                "ALGMODE.tsaConfPath=" + tsaConf(digest));
        byte[] signed = mof.sign("TEST_KEY", PLAIN).getSignData();
        MOFVerifyResult result = mof.verifySign(signed, PLAIN);
        // The expected signer certificate is the SM2 signing one for sm3 and the RSA signing one
        // otherwise.
        int usage = "sm3".equals(digest) ? Keys.SM2_SIGN : Keys.RSA_SIGN_USAGE;
        assertEquals(Base64.toBase64String(TestServer.cert("TEST_KEY", usage)), result.getDsCert());
        if ("1".equals(timestamp)) {
            long age = System.currentTimeMillis() - result.getTsaResult().getSignedTimeByMS().getTime();
            // Age is in ms: the timestamp may be up to 1 s ahead of the local clock and must be
            // under 60 s old, so an age of 2000 passes.
            assertTrue(age >= -1000 && age < 60000, "timestamp age " + age);
        } else {
            assertNull(result.getTsaResult());
        }
        // Verifying against other content must throw, not return a result.
        assertThrows(NewCSSException.class, () -> mof.verifySign(signed, OTHER));
    }

    @Test
    void anRsaP7GivesBackTheTimestampAddedToIt() throws Exception {
        byte[] signed = mof("ALGMODE.digestalg=sha1").sign("TEST_KEY", PLAIN).getSignData();
        // Fully qualified because the simple name MOFClient here means the class under test; this
        // client fetches the timestamp token.
        byte[] token = new com.quatetix.tsa.client.MOFClient(tsaConf("sha1")).applyTsa("SHA1", "TEST_KEY", PLAIN)
                .getTsaData();
        // An unsigned attribute: a SEQUENCE of the signatureTimeStampToken OID and a SET holding
        // the token.
        DERSequence attribute = new DERSequence(new ASN1Encodable[] {
                PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token)) });
        OutRSAP7 p7 = new OutRSAP7((ASN1Sequence) ASN1Primitive.fromByteArray(signed));
        p7.addTimeStamp(attribute);
        assertEquals(attribute, p7.getTimeStamp());
    }

    @Test
    void gmSignedDataWithoutCertificatesParsesBack() throws Exception {
        byte[] signed = mof("ALGMODE.digestalg=sm3").sign("TEST_KEY", PLAIN).getSignData();
        SignedData data = new OutSM2P7((ASN1Sequence) ASN1Primitive.fromByteArray(signed)).getSignedData();
        // With the optional certificates field dropped, encoding, parsing and encoding again must
        // give the same bytes.
        data.setCertificates(null);
        byte[] encoded = data.getEncoded();
        assertArrayEquals(encoded, new SignedData((ASN1Sequence) ASN1Primitive.fromByteArray(encoded)).getEncoded());
    }

    @ParameterizedTest
    @ValueSource(strings = { "sm3", "sha1", "sha256" })
    void p1SignThenVerifyWithTheCertificate(String digest) throws Exception {
        MOFClient mof = mof("ALGMODE.digestalg=" + digest);
        // Signed with SVS_KEY and checked against that key's certificate, which is passed as
        // Base64.
        byte[] signature = mof.p1Sign("SVS_KEY", PLAIN).getSignData();
        int usage = "sm3".equals(digest) ? Keys.SM2_SIGN : Keys.RSA_SIGN_USAGE;
        CertParams cert = new CertDscertParams(Base64.toBase64String(TestServer.cert("SVS_KEY", usage)));
        assertEquals(cert.getCertInfo(), mof.p1Verify(signature, PLAIN, cert).getDsCert());
        assertThrows(NewCSSException.class, () -> mof.p1Verify(signature, OTHER, cert));
    }

    /**
     * sm4 pairs with the SM2 encryption certificate, and des3 and aes with the RSA one; the second
     * column says how the recipient is named.
     */
    @ParameterizedTest
    @CsvSource({ "sm4,CertId", "sm4,dsCert", "des3,fileDsCert", "aes,CertId" })
    void envelopeThenOpenGivesThePlainText(String alg, String recipientBy) throws Exception {
        byte[] cert = TestServer.cert("TEST_KEY", "sm4".equals(alg) ? Keys.SM2_ENC : Keys.RSA_ENC_USAGE);
        String recipient = "TEST_KEY";
        // CertId passes the key name, dsCert the Base64 certificate, and fileDsCert the path of a
        // file holding its DER.
        if ("dsCert".equals(recipientBy)) {
            recipient = Base64.toBase64String(cert);
        } else if ("fileDsCert".equals(recipientBy)) {
            File file = new File(TestServer.dir(), "recipient-" + alg + ".cer");
            Files.write(file.toPath(), cert);
            recipient = file.getPath();
        }
        // encryptEnvelopCertId is set to the same mode, so the client reads the recipient string
        // the way it was written.
        MOFClient mof = mof("ALGMODE.encalg=" + alg, "ALGMODE.encryptEnvelopCertId=" + recipientBy);
        byte[] envelope = mof.encryptEnvelop(new String[] { recipient }, PLAIN).getEnvelopData();
        assertArrayEquals(PLAIN, mof.decryptEnvelop(envelope).getPlainData());
    }

    @Test
    void configValidatorTellsGmBlobsFromRsaOnes() throws Exception {
        // checkSignDataAlg must return false for the sm3 signature and true for the sha1 one.
        assertFalse(ConfigValidator.checkSignDataAlg(mof("ALGMODE.digestalg=sm3").sign("TEST_KEY", PLAIN).getSignData()));
        assertTrue(ConfigValidator.checkSignDataAlg(mof("ALGMODE.digestalg=sha1").sign("TEST_KEY", PLAIN).getSignData()));
        // a timestamp response: status, then the RFC 3161 token
        byte[] token = new com.quatetix.tsa.client.MOFClient(tsaConf("sha1")).applyTsa("SHA1", "TEST_KEY", PLAIN)
                .getTsaData();
        // PKIStatusInfo with status 0, which RFC 3161 names granted, placed before the token.
        byte[] response = new DERSequence(new ASN1Encodable[] { new DERSequence(new ASN1Integer(0)),
                ASN1Primitive.fromByteArray(token) }).getEncoded();
        assertTrue(ConfigValidator.checkTsaDataAlg(response));
        // 30 00 is an empty DER SEQUENCE, with neither status nor token, and must be refused with
        // this code.
        assertEquals("-10709403", assertThrows(NewCSSException.class,
                () -> ConfigValidator.checkTsaDataAlg(new byte[] { 0x30, 0x00 })).getCode());
    }

    @Test
    void emptyArgumentsAndMissingFilesAreRefused() throws Exception {
        MOFClient mof = mof();
        // An empty key name must be refused before any signing.
        NewCSSException e = assertThrows(NewCSSException.class, () -> mof.sign("", PLAIN));
        assertEquals("-10703102", e.getCode());
        assertEquals(e.getCode() + "#" + e.getDescription() + "#", e.getMessage());
        // Empty plain data is refused with its own code.
        assertEquals("-10701001", assertThrows(NewCSSException.class, () -> mof.sign("TEST_KEY", new byte[0])).getCode());
        String missing = new File(TestServer.dir(), "missing.bin").getPath();
        // The same nonexistent path is refused both as an input path and as a result path, each
        // with its own code.
        assertEquals("-10703110", assertThrows(NewCSSException.class,
                () -> ParamValidator.validatePlainPath(missing)).getCode());
        assertEquals("-10701110", assertThrows(NewCSSException.class,
                () -> ParamValidator.validateResultPath(missing)).getCode());
    }
}
