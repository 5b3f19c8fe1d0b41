/*
 * The project's stand-in for an outside product: the maker's timestamp-server client, whose server
 * can't be had. It issues and checks real timestamps itself, with the key and certificate named by
 * its settings file (java.util.Properties: key = file of the PKCS#8 DER private key, cert = file of
 * the DER certificate): for "SM3" the GM TimeStampInfo of cn.com.talvevo.bean.asn1.timestamp,
 * signed with SM3withSM2 over its first seven fields; for "SHA1" an RFC 3161 TimeStampToken made
 * with BouncyCastle's TSP classes (its certificate needs the critical timeStamping extended key
 * usage). It speaks no protocol; a timestamp verifies wherever the same certificate is configured.
 */
package com.quatetix.tsa.client;

import cn.com.talvevo.bean.asn1.timestamp.ServerInfo;
import cn.com.talvevo.bean.asn1.timestamp.SigningTime;
import cn.com.talvevo.bean.asn1.timestamp.TimeStampInfo;
import cn.com.talvevo.mof.bean.MOFTsaResult;
import cn.com.talvevo.mof.bean.MOFTsaVerifyResult;
import cn.com.talvevo.new_vstk.Bean.TsaResult;
import cn.com.talvevo.new_vstk.Bean.VerifyTsaResult;
import com.quatetix.asn1.pkcs.SM2SignStructure;
import com.quatetix.tsa.client.exceptions.NewCSSException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;

/**
 * The constructor loads the signing key and certificate once, and that same pair both issues and
 * checks timestamps, so verifyTsa accepts only timestamps made with the configured key. verifyTsa
 * tells the two formats apart by the first element of the outer DER sequence: one that is an OID
 * is taken as an RFC 3161 ContentInfo, and anything else is parsed as a GM TimeStampInfo. The GM
 * signature covers tbs(info), a version-0 sequence rebuilt from the stored fields, so issuing and
 * checking must build it the same way. Any failure other than NewCSSException is wrapped in one
 * that carries the cause. The RFC 3161 serial number is the issue time in milliseconds, so two
 * tokens made in the same millisecond share it.
 */
public class MOFClient {

    private static final Provider BC = new BouncyCastleProvider();

    /** The policy of the RFC 3161 tokens, under the example arc 2.999. */
    private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.999.1");

    private final PrivateKey key;
    private final X509Certificate cert;

    public MOFClient(String tsaConfPath) throws NewCSSException {
        try {
            Properties settings = new Properties();
            InputStream in = new FileInputStream(tsaConfPath);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
            key = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(
                    Files.readAllBytes(Paths.get(settings.getProperty("key")))));
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(
                    new ByteArrayInputStream(Files.readAllBytes(Paths.get(settings.getProperty("cert")))));
        } catch (Exception e) {
            throw new NewCSSException("TSA settings " + tsaConfPath + ": " + e, e);
        }
    }

    /** A timestamp of plain: the GM TimeStampInfo for "SM3", an RFC 3161 token for "SHA1". */
    public MOFTsaResult applyTsa(String hashAlg, String certId, byte[] plain) throws NewCSSException {
        try {
            byte[] tsaData;
            Date now = new Date();
            if ("SM3".equalsIgnoreCase(hashAlg)) {
                TimeStampInfo info = new TimeStampInfo();
                info.setDigestAlgorithm(new AlgorithmIdentifier(GMObjectIdentifiers.sm3));
                info.setEncapContentInfo(new ContentInfo(CMSObjectIdentifiers.data,
                        new DEROctetString(MessageDigest.getInstance("SM3", BC).digest(plain))));
                info.setIssuerAndSerialNumber(cert.getIssuerX500Principal().getName(),
                        cert.getSerialNumber().toString(16).toUpperCase());
                info.setSignatureAlgorithm(new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign));
                info.setServerInfo(new ServerInfo());
                info.setSigningTime(new SigningTime(now));
                Signature signer = Signature.getInstance("SM3withSM2", BC);
                signer.initSign(key);
                signer.update(tbs(info));
                info.setSignedData(SM2SignStructure.getInstance(signer.sign()));
                tsaData = info.getEncoded();
            } else if ("SHA1".equalsIgnoreCase(hashAlg)) {
                TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                        new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build("SHA1withRSA", key, cert),
                        new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()
                                .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                        POLICY);
                generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
                byte[] imprint = MessageDigest.getInstance("SHA-1", BC).digest(plain);
                tsaData = generator.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA1, imprint),
                        BigInteger.valueOf(now.getTime()), now).getEncoded();
            } else {
                throw new NewCSSException("hash algorithm not supported: " + hashAlg);
            }
            TsaResult result = new TsaResult();
            result.setTsaData(tsaData);
            return new MOFTsaResult(result);
        } catch (NewCSSException e) {
            throw e;
        } catch (Exception e) {
            throw new NewCSSException("timestamp not issued: " + e, e);
        }
    }

    /** Checks a timestamp of applyTsa against the configured certificate; gives its time and that certificate. */
    public MOFTsaVerifyResult verifyTsa(byte[] tsaData) throws NewCSSException {
        Date time;
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(tsaData);
            if (seq.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(seq));
                token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert));
                time = token.getTimeStampInfo().getGenTime();
            } else {
                TimeStampInfo info = TimeStampInfo.getInstance(seq);
                Signature verifier = Signature.getInstance("SM3withSM2", BC);
                verifier.initVerify(cert.getPublicKey());
                verifier.update(tbs(info));
                if (!verifier.verify(info.getSignedData().getEncoded())) {
                    throw new NewCSSException("timestamp signature does not verify");
                }
                ASN1Set times = ASN1Set.getInstance(ASN1Sequence.getInstance(info.getSigningTime()).getObjectAt(1));
                time = ASN1UTCTime.getInstance(times.getObjectAt(0)).getDate();
            }
        } catch (NewCSSException e) {
            throw e;
        } catch (Exception e) {
            throw new NewCSSException("timestamp does not verify: " + e, e);
        }
        try {
            VerifyTsaResult result = new VerifyTsaResult();
            result.setDsCert(Base64.toBase64String(cert.getEncoded()));
            result.setSignedTimeByMS(time);
            return new MOFTsaVerifyResult(result);
        } catch (Exception e) {
            throw new NewCSSException(e.toString(), e);
        }
    }

    /** The signed part of a GM TimeStampInfo: its first seven fields (version 0). */
    private static byte[] tbs(TimeStampInfo info) throws Exception {
        return new DERSequence(new ASN1Encodable[] { new ASN1Integer(0), info.getDigestAlgorithm(),
                info.getEncapContentInfo(), info.getIssuerAndSerialNumber(), info.getSignatureAlgorithm(),
                info.getServerInfo(), info.getSigningTime() }).getEncoded();
    }
}
