package com.quatetix.svs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talvevo.bean.asn1.envelop.EnvelopedData;
import cn.com.talvevo.bean.asn1.envelop.OutSM2Envelop;
import cn.com.talvevo.bean.asn1.envelop.RecipientInfo;
import cn.com.talvevo.bean.asn1.p7.ServerInfo;
import com.quatetix.asn1.pkcs.GBObjectIdentifiers;
import com.quatetix.svs.bean.P7DigestedData;
import com.quatetix.svs.bean.P7VerifyData;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.TestServer;

/** Jobs 26–31: envelopes, signed-and-enveloped data, digested data and the SM4WithSM2 pair. */
class EnvelopeTest {
    private static final byte[] PLAIN = "envelope me, please".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SVS = "SVS_KEY".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TEST = "TEST_KEY".getBytes(StandardCharsets.UTF_8);
    private static final int RSA_ENC = 2;
    private static final int SM2_SIGN = 0x20200;
    private static final int SM2_ENC = 0x20800;

    private static byte[] privateKey(String container, int keyUsage) throws Exception {
        return TestServer.server().getKeys().byUsage(container, keyUsage).getPrivate().getEncoded();
    }

    /** Asserts the call fails with the server's error code (the client carries it in the message). */
    private static void refused(int code, Executable call) {
        SVSException e = assertThrows(SVSException.class, call);
        assertTrue(e.getMessage().contains(String.format("0x%08X", code)), e.getMessage());
    }

    @Test
    void pkcs7EnvelopeOpensForItsRecipientOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] env = crypto.saf_Pkcs7_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", RSA_ENC), 4098);
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData(SVS, RSA_ENC, env));
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData_ByFindCert(RSA_ENC, env));
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData_ByKey(0x10200, privateKey("SVS_KEY", RSA_ENC), env));
        refused(0x01000008, () -> crypto.saf_Pkcs7_DecodeEnvelopedData(TEST, RSA_ENC, env));
        refused(0x01000008, () -> crypto.saf_Pkcs7_DecodeEnvelopedData_ByKey(0x10200, privateKey("TEST_KEY", RSA_ENC), env));

        byte[] aes256 = crypto.swi_Pkcs7_EncodeEnvelopedData_ex(PLAIN, TestServer.cert("TEST_KEY", RSA_ENC), 8194, 256);
        assertArrayEquals(PLAIN, crypto.saf_Pkcs7_DecodeEnvelopedData(TEST, RSA_ENC, aes256));
        // SM1 passes the client's check but has no implementation on the server
        refused(0x01000009, () -> crypto.saf_Pkcs7_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", RSA_ENC), 257));
    }

    @Test
    void sm2EnvelopeOpensForItsRecipientOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] env = crypto.saf_SM2_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", SM2_ENC), 1026);
        assertArrayEquals(PLAIN, crypto.saf_SM2_DecodeEnvelopedData(SVS, SM2_ENC, env));
        assertArrayEquals(PLAIN, crypto.swi_SM2_DecodeEnvelopedData(SVS, SM2_ENC, env));
        refused(0x01000008, () -> crypto.saf_SM2_DecodeEnvelopedData(TEST, SM2_ENC, env));

        byte[] ys = crypto.swi_SM2_EncodeEnvelopedData(PLAIN, TestServer.cert("TEST_KEY", SM2_ENC), 1025);
        assertArrayEquals(PLAIN, crypto.swi_SM2_DecodeEnvelopedData_ByKey(privateKey("TEST_KEY", SM2_ENC), ys));
        refused(0x01000008, () -> crypto.swi_SM2_DecodeEnvelopedData_ByKey(privateKey("SVS_KEY", SM2_ENC), ys));
    }

    @Test
    void unionAppEnvelopeByCertificateNameRoundTrips() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        String b64 = crypto.UnionAppEnvelopedMessage(PLAIN, "SVS_KEY");
        assertArrayEquals(PLAIN, crypto.UnionAppDeEnvelopedMessage(b64, "SVS_KEY"));
        refused(0x01000008, () -> crypto.UnionAppDeEnvelopedMessage(b64, "TEST_KEY"));
    }

    /** The GM envelope the SDK's own MOF client builds (its envelop beans) opens on the server too. */
    @Test
    void mofLayoutEnvelopeOpens() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        Cipher sm4 = Cipher.getInstance("SM4/ECB/PKCS5Padding", "BC");
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(
                TestServer.server().getKeys().byUsage("SVS_KEY", SM2_ENC).getPublic().getEncoded()), new SecureRandom()));
        byte[] c = sm2.processBlock(key, 0, key.length);
        byte[] encKey = new DERSequence(new ASN1Encodable[] {new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))),
            new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))), new DEROctetString(Arrays.copyOfRange(c, 65, 97)),
            new DEROctetString(Arrays.copyOfRange(c, 97, c.length))}).getEncoded();
        RecipientInfo ri = new RecipientInfo(new DEROctetString("C=CN,CN=StandIn SM2 Root CA;01".getBytes(StandardCharsets.UTF_8)),
                new AlgorithmIdentifier(GBObjectIdentifiers.sm2_3), new DEROctetString(encKey));
        EnvelopedData ed = new EnvelopedData(new ASN1Integer(0), new DERSet(ri.toASN1Primitive()),
                new ServerInfo(new DEROctetString("czbcs".getBytes(StandardCharsets.UTF_8)), new DERUTCTime(new Date())),
                new DEROctetString(MessageDigest.getInstance("SM3", "BC").digest(PLAIN)), new AlgorithmIdentifier(GBObjectIdentifiers.sm3),
                new AlgorithmIdentifier(GBObjectIdentifiers.sm4), new DEROctetString(sm4.doFinal(PLAIN)), null);
        byte[] env = new OutSM2Envelop(GBObjectIdentifiers.envelopedData, ed).getEncoded();
        assertArrayEquals(PLAIN, crypto.saf_SM2_DecodeEnvelopedData(SVS, SM2_ENC, env));
        refused(0x01000008, () -> crypto.saf_SM2_DecodeEnvelopedData(TEST, SM2_ENC, env));
    }

    @Test
    void ecdsaEnvelopeOpensForItsRecipientOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] env = crypto.swi_Ecdsa_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", 0x80200), 8194);
        assertArrayEquals(PLAIN, crypto.swi_Ecdsa_DecodeEnvelopedData(SVS, 0x80200, env));
        refused(0x01000008, () -> crypto.swi_Ecdsa_DecodeEnvelopedData(TEST, 0x80200, env));
    }

    @Test
    void pkcs7SignedAndEnvelopedGivesPlainAndSigner() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] signer = TestServer.cert("SVS_KEY", 1);
        byte[] p7 = crypto.saf_Pkcs7_EncodeData(SVS, 1, signer, 4, TestServer.cert("TEST_KEY", RSA_ENC), 8194, PLAIN);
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
        refused(0x0100000E, () -> crypto.saf_Pkcs7_DecodeData(TEST, RSA_ENC, forged));
    }

    @Test
    void sm2SignedAndEnvelopedGivesPlainAndSigner() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] signer = TestServer.cert("SVS_KEY", SM2_SIGN);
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
        byte[] p7 = crypto.saf_Pkcs7_EncodeDigestedData(4, PLAIN);
        P7DigestedData d = crypto.saf_Pkcs7_DecodeDigestedData(4, p7);
        assertArrayEquals(PLAIN, d.getData());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(PLAIN), d.getDigest());

        String hex = Hex.toHexString(p7);
        byte[] tampered = Hex.decode(hex.replace(Hex.toHexString(PLAIN), Hex.toHexString("Envelope me, please".getBytes(StandardCharsets.UTF_8))));
        refused(0x0100000E, () -> crypto.saf_Pkcs7_DecodeDigestedData(4, tampered));
    }

    @Test
    void sm4WithSm2PairOpensForItsContainerOnly() throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] pub = TestServer.server().getKeys().byUsage("SVS_KEY", SM2_ENC).getPublic().getEncoded();
        String env = crypto.saf_EncodeEnvelopedData_SM4WithSM2(pub, PLAIN);
        assertArrayEquals(PLAIN, crypto.saf_DecodeEnvelopedData_SM4WithSM2(SVS, SM2_ENC, env));
        assertThrows(SVSException.class, () -> crypto.saf_DecodeEnvelopedData_SM4WithSM2(TEST, SM2_ENC, env));
    }

    /** Argument rules the client applies before anything is sent (code 0x01010005). */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3})
    void clientRejectsBadArgumentsBeforeSending(int which) throws Exception {
        SVSCrypto crypto = TestServer.crypto();
        byte[] rsa = TestServer.cert("SVS_KEY", RSA_ENC);
        Executable[] calls = {
            () -> crypto.swi_Pkcs7_EncodeEnvelopedData_ex(PLAIN, rsa, 8194, 100),
            () -> crypto.swi_Ecdsa_EncodeEnvelopedData(PLAIN, TestServer.cert("SVS_KEY", 0x80200), 1026),
            () -> crypto.saf_Pkcs7_DecodeEnvelopedData(SVS, SM2_ENC, new byte[] {1}),
            () -> crypto.saf_SM2_EncodeSignedAndEnvelopedData(SVS, SM2_SIGN, rsa, 4, rsa, 1026, PLAIN),
        };
        assertEquals(0x01010005, assertThrows(SVSException.class, calls[which]).getErrno());
    }
}
