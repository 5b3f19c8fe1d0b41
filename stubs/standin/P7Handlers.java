// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * PKCS#7 / GM/T 0010 signed data with BouncyCastle's CMS. RSA, RSA-PSS and
 * ECDSA messages are PKCS#7 SignedData (1.2.840.113549.1.7.2); SM2 messages are GM/T 0010
 * SignedData (1.2.156.10197.6.1.4.2.2, content 1.2.156.10197.6.1.4.2.1, SM3 with SM2-1). The
 * signature covers the content, or the digest the client gives, directly; only 0x10000438 signs
 * attributes that carry the given digest. Every decoder takes messages of any family and form,
 * verifies the first signer and its certificate chain, and answers layout A or B (see {@link Decoder}).
 */
public final class P7Handlers {
    public static final int SWC_PKCS7_SIGN_DATA = 0x10000013;
    public static final int SWC_PKCS7_VERIFY_SIGNED_DATA = 0x10000014;
    public static final int SWC_PKCS7_ENCODE_SIGN_DATA_DETACHED = 0x10000049;
    public static final int SWC_PKCS7_DECODE_SIGN_DATA_DETACHED = 0x1000004A;
    public static final int SWC_SM2_ENCODE_SIGN_DATA_DETACHED = 0x1000004B;
    public static final int SWC_SM2_DECODE_SIGN_DATA_DETACHED = 0x1000004C;
    public static final int SWC_SAF_PKCS7_ENCODE_SIGN_DATA = 0x10000404;
    public static final int SWC_SAF_PKCS7_DECODE_SIGN_DATA = 0x10000405;
    public static final int SWC_SAF_SM2_ENCODE_SIGN_DATA = 0x10000412;
    public static final int SWC_SAF_SM2_DECODE_SIGN_DATA = 0x10000413;
    public static final int SWC_ENCODE_SIGNEDDATA_DIGEST = 0x10000416;
    public static final int SWC_DECODE_SIGNEDDATA_DIGEST = 0x10000417;
    public static final int SWC_SWI_PBC_SM2_ATTACHEDSIGN = 0x10000420;
    public static final int SWC_SAF_ECDSA_ENCODE_SIGN_DATA = 0x10000421;
    public static final int SWC_SAF_ECDSA_DECODE_SIGN_DATA = 0x10000422;
    public static final int SWC_SAF_ECDSA_ENCODE_SIGN_DATA_DETACHED = 0x10000423;
    public static final int SWC_SAF_ECDSA_DECODE_SIGN_DATA_DETACHED = 0x10000424;
    public static final int SWC_SAF_SM2_ENCODE_SIGN_DATA_BYKEY = 0x10000427;
    public static final int SWC_SM2_ENCODE_SIGN_DATA_DETACHED_BYKEY = 0x10000428;
    public static final int SWC_SAF_SM2_ENCODE_SIGN_DATA_EX1 = 0x1000042A;
    public static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_PSS = 0x10000430;
    public static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_PSS = 0x10000431;
    public static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS = 0x10000432;
    public static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS = 0x10000433;
    public static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS_HASH = 0x10000436;
    public static final int SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS_HASH = 0x10000437;
    public static final int SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_EX = 0x10000438;

    /** GM/T 0010 content types: data and signedData. */
    private static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    private static final ASN1ObjectIdentifier GM_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    // What a message is made of (encoders) or what comes with it (decoders).
    private static final int ATTACHED = 0;
    private static final int DETACHED = 1;
    /** A digest the client gives, signed as it is. */
    private static final int DIGEST = 2;
    /** A digest the client gives, put in signed attributes (messageDigest). */
    private static final int DIGEST_ATTRS = 3;

    /** GM/T 0010 names the SM2 signature SM2-1 (1.2.156.10197.1.301.1) in SignerInfo. */
    private static final CMSSignatureEncryptionAlgorithmFinder GM_SIGNATURE = new CMSSignatureEncryptionAlgorithmFinder() {
        @Override
        public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
            return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign);
        }
    };
    private static final DefaultCMSSignatureAlgorithmNameGenerator NAMES = new DefaultCMSSignatureAlgorithmNameGenerator() {
        {
            setSigningEncryptionAlgorithmMapping(GMObjectIdentifiers.sm2sign, "SM2");
        }
    };
    private static final OutputStream DISCARD = new OutputStream() {
        @Override
        public void write(int b) {
            // the signature or digest is already known
        }
    };
    private static final SecureRandom RANDOM = new SecureRandom();

    private P7Handlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        m.put(SWC_SAF_PKCS7_ENCODE_SIGN_DATA, new Encoder(null, ATTACHED, false));
        m.put(SWC_PKCS7_ENCODE_SIGN_DATA_DETACHED, new Encoder(null, DETACHED, false));
        // Also SM2 (key usage 0x20200, e = SM3(Z || data)) when the client hashes ([Sign] signdigest).
        m.put(SWC_ENCODE_SIGNEDDATA_DIGEST, new Encoder(null, DIGEST, false));
        m.put(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_EX, new Encoder(null, DIGEST_ATTRS, false));
        m.put(SWC_SAF_SM2_ENCODE_SIGN_DATA, new Encoder(Keys.Alg.SM2, ATTACHED, false));
        m.put(SWC_SAF_SM2_ENCODE_SIGN_DATA_EX1, new Encoder(Keys.Alg.SM2, ATTACHED, false));
        m.put(SWC_SM2_ENCODE_SIGN_DATA_DETACHED, new Encoder(Keys.Alg.SM2, DETACHED, false));
        m.put(SWC_SAF_ECDSA_ENCODE_SIGN_DATA, new Encoder(Keys.Alg.ECDSA, ATTACHED, false));
        m.put(SWC_SAF_ECDSA_ENCODE_SIGN_DATA_DETACHED, new Encoder(Keys.Alg.ECDSA, DETACHED, false));
        m.put(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_PSS, new Encoder(Keys.Alg.RSA, ATTACHED, true));
        m.put(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS, new Encoder(Keys.Alg.RSA, DETACHED, true));
        m.put(SVSSER_SAF_PKCS7_ENCODE_SIGNED_DATA_DETACHED_PSS_HASH, new Encoder(Keys.Alg.RSA, DIGEST, true));
        m.put(SWC_SAF_SM2_ENCODE_SIGN_DATA_BYKEY, byKey(ATTACHED));
        m.put(SWC_SM2_ENCODE_SIGN_DATA_DETACHED_BYKEY, byKey(DETACHED));
        m.put(SWC_PKCS7_SIGN_DATA, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // I(keyIndex) L0(keyLabel) I(hashAlg) I(signAlg 0x10000 RSA / 0x20100 SM2) L0(signerCert)
                // L0(prikey) L(data). The client always sends key index 0 and no private key: the
                // label's sign key signs.
                req.nextInt();
                String label = req.nextLString();
                int digestAlg = req.nextInt();
                int signAlg = req.nextInt();
                if (signAlg != 0x10000 && signAlg != 0x20100) {
                    throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "sign algorithm 0x" + Integer.toHexString(signAlg));
                }
                Keys.Entry e = ctx.getKeys().byUsage(label, signAlg == 0x10000 ? Keys.RSA_SIGN : Keys.SM2_SIGN);
                X509Certificate cert = signerCert(e, req.nextL());
                req.nextL();
                return Reply.ok().l(sign(e.getPrivate(), cert, digestAlg, null, req.nextL(), ATTACHED));
            }
        });
        m.put(SWC_SWI_PBC_SM2_ATTACHEDSIGN, new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                // L(certDN) I(keyUsage) I(digestAlg) L(data): the key of the container whose
                // certificates carry that subject.
                Keys.Entry e = ctx.getKeys().byUsage(req.nextLString(), req.nextInt());
                require(e.getCertificate(), Keys.Alg.SM2);
                int digestAlg = req.nextInt();
                return Reply.ok().l(sign(e.getPrivate(), e.getCertificate(), digestAlg, null, req.nextL(), ATTACHED));
            }
        });
        Handler attached = new Decoder(ATTACHED);
        m.put(SWC_SAF_PKCS7_DECODE_SIGN_DATA, attached);
        m.put(SWC_SAF_SM2_DECODE_SIGN_DATA, attached);
        m.put(SWC_SAF_ECDSA_DECODE_SIGN_DATA, attached);
        m.put(SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_PSS, attached);
        m.put(SWC_PKCS7_VERIFY_SIGNED_DATA, attached);
        Handler detached = new Decoder(DETACHED);
        m.put(SWC_PKCS7_DECODE_SIGN_DATA_DETACHED, detached);
        m.put(SWC_SM2_DECODE_SIGN_DATA_DETACHED, detached);
        m.put(SWC_SAF_ECDSA_DECODE_SIGN_DATA_DETACHED, detached);
        m.put(SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS, detached);
        Handler digest = new Decoder(DIGEST);
        m.put(SWC_DECODE_SIGNEDDATA_DIGEST, digest);
        m.put(SVSSER_SAF_PKCS7_DECODE_SIGNED_DATA_DETACHED_PSS_HASH, digest);
    }

    /**
     * SIGN5 = {@code L(container) I(keyUsage) L0(signerCert) I(digestAlg) L(data)}; PSS adds
     * {@code I(mgf1 digestAlg) I(saltLen)}, 0x10000438 adds {@code I(signType = 2)}. Reply L(p7).
     */
    private static final class Encoder implements Handler {
        private final Keys.Alg family;
        private final int mode;
        private final boolean pss;

        Encoder(Keys.Alg family, int mode, boolean pss) {
            this.family = family;
            this.mode = mode;
            this.pss = pss;
        }

        @Override
        public Reply handle(Req req, StandIn ctx) throws Exception {
            Keys.Entry e = ctx.getKeys().byUsage(req.nextLString(), req.nextInt());
            X509Certificate cert = signerCert(e, req.nextL());
            require(cert, family);
            int digestAlg = req.nextInt();
            byte[] data = req.nextL();
            PSSParameterSpec spec = null;
            if (pss) {
                spec = new PSSParameterSpec(CipherHandlers.hashName(digestAlg), "MGF1", new MGF1ParameterSpec(CipherHandlers.hashName(req.nextInt())), req.nextInt(), 1);
            }
            if (mode == DIGEST_ATTRS && req.nextInt() != 2) {
                throw new StandInException(StandInException.INVALID_PARAMETERS, "sign type");
            }
            return Reply.ok().l(sign(e.getPrivate(), cert, digestAlg, spec, data, mode));
        }
    }

    /** {@code L(prikey) L(signerCert) I(digestAlg = 1) L(data)}: the caller's SM2 key (PKCS#8 DER or the 32-byte d). */
    private static Handler byKey(final int mode) {
        return new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                byte[] key = req.nextL();
                X509Certificate cert = Keys.parseCertificate(req.nextL());
                require(cert, Keys.Alg.SM2);
                PrivateKey priv;
                try {
                    KeyFactory f = KeyFactory.getInstance("EC", Keys.BC);
                    priv = key.length == 32
                            ? f.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, key), ECNamedCurveTable.getParameterSpec("sm2p256v1")))
                            : f.generatePrivate(new PKCS8EncodedKeySpec(key));
                } catch (GeneralSecurityException e) {
                    throw new StandInException(StandInException.INVALID_PARAMETERS, "bad private key: " + e);
                }
                int digestAlg = req.nextInt();
                return Reply.ok().l(sign(priv, cert, digestAlg, null, req.nextL(), mode));
            }
        };
    }

    /**
     * {@code L(p7)}, then {@code L(content)} (detached) or {@code L(digest)}. Reply A =
     * {@code L(signerCert) I(hashAlg) L(plain) L(signature)} for attached messages, otherwise B
     * (without the plain text).
     */
    private static final class Decoder implements Handler {
        private final int input;

        Decoder(int input) {
            this.input = input;
        }

        @Override
        public Reply handle(Req req, StandIn ctx) throws Exception {
            byte[] p7 = req.nextL();
            byte[] given = input == ATTACHED ? null : req.nextL();
            ContentInfo ci;
            CMSSignedData sd;
            try {
                ci = ContentInfo.getInstance(p7);
                if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType()) && !GM_SIGNED_DATA.equals(ci.getContentType())) {
                    throw new IllegalArgumentException("content type " + ci.getContentType());
                }
                sd = input == DETACHED ? new CMSSignedData(new CMSProcessableByteArray(given), ci) : new CMSSignedData(ci);
            } catch (Exception e) {
                throw new StandInException(StandInException.INVALID_PARAMETERS, "not a SignedData: " + e);
            }
            SignerInformation si = first(sd);
            boolean raw = input == DIGEST && si.getSignedAttributes() == null;
            if (input == DIGEST && !raw) {
                sd = new CMSSignedData(Collections.singletonMap(si.getDigestAlgOID(), given), ci);
                si = first(sd);
            }
            if (input == ATTACHED && sd.getSignedContent() == null) {
                throw new StandInException(StandInException.INVALID_PARAMETERS, "detached message without its content");
            }
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(si.getSID());
            if (certs.isEmpty()) {
                throw new StandInException(StandInException.VERIFY_FAILED, "no signer certificate in the message");
            }
            X509CertificateHolder holder = certs.iterator().next();
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(Keys.BC).getCertificate(holder);
            ctx.getKeys().verifyCertificate(cert);
            boolean ok;
            try {
                if (raw) {
                    PSSParameterSpec spec = null;
                    if (PKCSObjectIdentifiers.id_RSASSA_PSS.getId().equals(si.getEncryptionAlgOID())) {
                        AlgorithmParameters params = AlgorithmParameters.getInstance("PSS", Keys.BC);
                        params.init(si.getEncryptionAlgParams());
                        spec = params.getParameterSpec(PSSParameterSpec.class);
                    }
                    ok = verifyDigest(cert.getPublicKey(), spec, si.getDigestAlgorithmID().getAlgorithm(), given, si.getSignature());
                } else {
                    ok = si.verify(new SignerInformationVerifier(NAMES, new DefaultSignatureAlgorithmIdentifierFinder(),
                            new JcaContentVerifierProviderBuilder().setProvider(Keys.BC).build(holder),
                            new JcaDigestCalculatorProviderBuilder().setProvider(Keys.BC).build()));
                }
            } catch (Exception e) {
                throw new StandInException(StandInException.VERIFY_FAILED, "signature: " + e);
            }
            if (!ok) {
                throw new StandInException(StandInException.VERIFY_FAILED, "signature does not verify");
            }
            Reply r = Reply.ok().l(holder.getEncoded()).i(digestId(si.getDigestAlgorithmID()));
            if (input == ATTACHED) {
                r.l((byte[]) sd.getSignedContent().getContent());
            }
            return r.l(si.getSignature());
        }
    }

    /**
     * One SignedData by {@code key} and {@code cert}: over {@code data} (attached or detached), or
     * over the digest {@code data} (detached). SM2 gives GM/T 0010, the other families PKCS#7.
     */
    private static byte[] sign(PrivateKey key, X509Certificate cert, int digestAlg, PSSParameterSpec pss, byte[] data, int mode) throws Exception {
        Keys.Alg alg = familyOf(cert.getPublicKey());
        String digest = CipherHandlers.hashName(digestAlg);
        if (alg == Keys.Alg.EDDSA || alg == Keys.Alg.SM2 && digestAlg != 1 || pss != null && alg != Keys.Alg.RSA) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, alg + " with digest " + digestAlg);
        }
        ContentSigner signer = pss != null ? new JcaContentSignerBuilder("RSASSA-PSS", pss).setProvider(Keys.BC).build(key)
                : new JcaContentSignerBuilder(digest.replace("-", "") + "with" + alg).setProvider(Keys.BC).build(key);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(Keys.BC).build();
        if (mode >= DIGEST) {
            if (data.length != MessageDigest.getInstance(digest, Keys.BC).getDigestLength()) {
                throw new StandInException(StandInException.INVALID_PARAMETERS, "digest of " + data.length + " bytes for " + digest);
            }
            ASN1ObjectIdentifier oid = new DefaultDigestAlgorithmIdentifierFinder().find(digest).getAlgorithm();
            signer = mode == DIGEST ? digestSigner(signer.getAlgorithmIdentifier(), key, alg, pss, oid, data) : signer;
            digests = mode == DIGEST_ATTRS ? given(data) : digests;
        }
        boolean gm = alg == Keys.Alg.SM2;
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests, gm ? GM_SIGNATURE : new DefaultCMSSignatureEncryptionAlgorithmFinder())
                .setDirectSignature(mode != DIGEST_ATTRS).build(signer, cert));
        gen.addCertificate(new JcaX509CertificateHolder(cert));
        ASN1ObjectIdentifier type = gm ? GM_DATA : CMSObjectIdentifiers.data;
        CMSTypedData content = mode <= DETACHED ? new CMSProcessableByteArray(type, data) : new CMSAbsentContent(type);
        ContentInfo ci = gen.generate(content, mode == ATTACHED).toASN1Structure();
        return (gm ? new ContentInfo(GM_SIGNED_DATA, ci.getContent()) : ci).getEncoded(ASN1Encoding.DER);
    }

    /** A signer that signs the given digest as it is (what the content's signature would sign). */
    private static ContentSigner digestSigner(final AlgorithmIdentifier sigAlg, final PrivateKey key, final Keys.Alg alg,
            final PSSParameterSpec pss, final ASN1ObjectIdentifier digestOid, final byte[] digest) {
        return new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return sigAlg;
            }

            @Override
            public OutputStream getOutputStream() {
                return DISCARD;
            }

            @Override
            public byte[] getSignature() {
                try {
                    if (alg == Keys.Alg.SM2) {
                        SM2Signer s = new SM2Signer(new Given(digest));
                        s.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(key), RANDOM));
                        return s.generateSignature();
                    }
                    Signature s = rawSignature(alg, pss);
                    s.initSign(key);
                    s.update(rawInput(alg, pss, digestOid, digest));
                    return s.sign();
                } catch (Exception e) {
                    throw new RuntimeOperatorException("signing the digest: " + e, e);
                }
            }
        };
    }

    /** Verifies a signature made over a digest directly (no signed attributes). */
    private static boolean verifyDigest(PublicKey pub, PSSParameterSpec pss, ASN1ObjectIdentifier digestOid, byte[] digest, byte[] sig)
            throws Exception {
        Keys.Alg alg = familyOf(pub);
        if (alg == Keys.Alg.SM2) {
            SM2Signer s = new SM2Signer(new Given(digest));
            s.init(false, ECUtil.generatePublicKeyParameter(pub));
            return s.verifySignature(sig);
        }
        Signature s = rawSignature(alg, pss);
        s.initVerify(pub);
        s.update(rawInput(alg, pss, digestOid, digest));
        return s.verify(sig);
    }

    private static Signature rawSignature(Keys.Alg alg, PSSParameterSpec pss) throws GeneralSecurityException {
        Signature s = Signature.getInstance(alg == Keys.Alg.ECDSA ? "NONEwithECDSA" : pss != null ? "RAWRSASSA-PSS" : "NONEwithRSA", Keys.BC);
        if (pss != null) {
            s.setParameter(pss);
        }
        return s;
    }

    /** RSA PKCS#1 v1.5 signs the DigestInfo; PSS and ECDSA sign the digest itself. */
    private static byte[] rawInput(Keys.Alg alg, PSSParameterSpec pss, ASN1ObjectIdentifier digestOid, byte[] digest) throws Exception {
        return alg == Keys.Alg.RSA && pss == null
                ? new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), digest).getEncoded(ASN1Encoding.DER) : digest;
    }

    /** Digests for signed attributes: the one the client gave, for any content. */
    private static DigestCalculatorProvider given(final byte[] digest) {
        return new DigestCalculatorProvider() {
            @Override
            public DigestCalculator get(final AlgorithmIdentifier alg) {
                return new DigestCalculator() {
                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return alg;
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return DISCARD;
                    }

                    @Override
                    public byte[] getDigest() {
                        return digest.clone();
                    }
                };
            }
        };
    }

    /** SM2Signer hashes Z and the message; this "digest" answers e = SM3(Z || M) the client already has. */
    private static final class Given implements Digest {
        private final byte[] value;

        Given(byte[] value) {
            this.value = value;
        }

        @Override
        public String getAlgorithmName() {
            return "SM3";
        }

        @Override
        public int getDigestSize() {
            return value.length;
        }

        @Override
        public void update(byte in) {
            // e is given
        }

        @Override
        public void update(byte[] in, int off, int len) {
            // e is given
        }

        @Override
        public int doFinal(byte[] out, int off) {
            System.arraycopy(value, 0, out, off, value.length);
            return value.length;
        }

        @Override
        public void reset() {
            // nothing to forget
        }
    }

    /** The certificate the client sent (it must carry the key's public key), or the key's own. */
    private static X509Certificate signerCert(Keys.Entry e, byte[] der) throws StandInException {
        if (der.length == 0) {
            return e.getCertificate();
        }
        X509Certificate cert = Keys.parseCertificate(der);
        if (!Arrays.equals(cert.getPublicKey().getEncoded(), e.getPublic().getEncoded())) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "certificate does not match the key of " + e);
        }
        return cert;
    }

    private static void require(X509Certificate cert, Keys.Alg family) throws StandInException {
        if (family != null && familyOf(cert.getPublicKey()) != family) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "needs an " + family + " key");
        }
    }

    private static Keys.Alg familyOf(PublicKey pub) {
        if (Keys.isSm2(pub)) {
            return Keys.Alg.SM2;
        }
        String a = pub.getAlgorithm();
        return "RSA".equals(a) ? Keys.Alg.RSA : "EC".equals(a) || "ECDSA".equals(a) ? Keys.Alg.ECDSA : Keys.Alg.EDDSA;
    }

    private static SignerInformation first(CMSSignedData sd) throws StandInException {
        Collection<SignerInformation> signers = sd.getSignerInfos().getSigners();
        if (signers.isEmpty()) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "no signer");
        }
        return signers.iterator().next();
    }

    /** The wire id of a digest algorithm, 0 for one without. */
    private static int digestId(AlgorithmIdentifier alg) {
        try {
            return CipherHandlers.hashId(alg.getAlgorithm());
        } catch (StandInException e) {
            return 0;
        }
    }
}
