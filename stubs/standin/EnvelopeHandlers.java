// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.quatetix.jce.provider.SwxaProvider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.DigestedData;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.Arrays;

/**
 * Enveloped, signed-and-enveloped and digested data: PKCS#7 and GM/T 0010
 * envelopes with RSA (PKCS#1 v1.5) or SM2 key transport, CMS envelopes with ECDH key agreement for
 * ECDSA keys, RFC 2315 §11 signed-and-enveloped data (its signature is encrypted once more with the
 * content key) and the SAF key/cipher pair 0x365/0x366. SM2 ciphertexts are the GM/T 0009 DER
 * {@code SEQUENCE { x, y, hash, cipherText }} (C1C3C2).
 */
public final class EnvelopeHandlers {
    public static final int PKCS7_ENCODE_DATA = 0x10000402;
    public static final int PKCS7_DECODE_DATA = 0x10000403;
    public static final int PKCS7_ENCODE_ENVELOPE = 0x10000406;
    public static final int PKCS7_DECODE_ENVELOPE = 0x10000407;
    public static final int PKCS7_ENCODE_DIGEST = 0x10000408;
    public static final int PKCS7_DECODE_DIGEST = 0x10000409;
    public static final int SM2_ENCODE_SIGN_ENVELOPE = 0x10000410;
    public static final int SM2_DECODE_SIGN_ENVELOPE = 0x10000411;
    public static final int SM2_ENCODE_ENVELOPE = 0x10000414;
    public static final int SM2_DECODE_ENVELOPE = 0x10000415;
    public static final int SM2_ENCODE_ENVELOPE_YS = 0x10000418;
    public static final int SM2_DECODE_ENVELOPE_YS = 0x10000419;
    public static final int ECDSA_ENCODE_ENVELOPE = 0x10000425;
    public static final int ECDSA_DECODE_ENVELOPE = 0x10000426;
    public static final int SM2_DECODE_ENVELOPE_BYKEY = 0x10000429;
    public static final int PKCS7_ENCODE_ENVELOPE_EX = 0x10000434;
    public static final int UNIONAPP_ENVELOPE = 0x10000435;
    public static final int PKCS7_DECODE_ENVELOPE_BYKEY = 0x10000071;
    public static final int PKCS7_DECODE_DATA_BYKEY = 0x10000072;
    public static final int PKCS7_DECODE_DATA_BYFINDCERT = 0x10000074;
    public static final int PKCS7_DECODE_ENVELOPE_BYFINDCERT = 0x10000075;
    public static final int SAF_ENCODE_ENVELOPE = 0x10000365;
    public static final int SAF_DECODE_ENVELOPE = 0x10000366;

    private static final int[] CODES = {PKCS7_ENCODE_DATA, PKCS7_DECODE_DATA, PKCS7_ENCODE_ENVELOPE, PKCS7_DECODE_ENVELOPE,
        PKCS7_ENCODE_DIGEST, PKCS7_DECODE_DIGEST, SM2_ENCODE_SIGN_ENVELOPE, SM2_DECODE_SIGN_ENVELOPE, SM2_ENCODE_ENVELOPE,
        SM2_DECODE_ENVELOPE, SM2_ENCODE_ENVELOPE_YS, SM2_DECODE_ENVELOPE_YS, ECDSA_ENCODE_ENVELOPE, ECDSA_DECODE_ENVELOPE,
        SM2_DECODE_ENVELOPE_BYKEY, PKCS7_ENCODE_ENVELOPE_EX, UNIONAPP_ENVELOPE, PKCS7_DECODE_ENVELOPE_BYKEY,
        PKCS7_DECODE_DATA_BYKEY, PKCS7_DECODE_DATA_BYFINDCERT, PKCS7_DECODE_ENVELOPE_BYFINDCERT, SAF_ENCODE_ENVELOPE,
        SAF_DECODE_ENVELOPE};

    /** GM/T 0010 content types: data, envelopedData, signedAndEnvelopedData. */
    private static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    private static final ASN1ObjectIdentifier GM_ENVELOPED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    private static final ASN1ObjectIdentifier GM_SIGNED_ENVELOPED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.4");
    /** SM4 without a mode, as the SDK's MOF client writes it (ECB). */
    private static final ASN1ObjectIdentifier SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    private static final int ASYMM_SM2 = 0x20100;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ECDomainParameters SM2_DOMAIN;

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        SM2_DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    /** A content cipher: the client's symmetric id (family | mode), its JCE names, key and IV sizes and OID. */
    static final class Sym {
        final int id;
        final String transform;
        final String keyAlg;
        final int keyLen;
        final int ivLen;
        final ASN1ObjectIdentifier oid;

        Sym(int id, String transform, int keyLen, int ivLen, ASN1ObjectIdentifier oid) {
            this.id = id;
            this.transform = transform;
            this.keyAlg = transform.substring(0, transform.indexOf('/'));
            this.keyLen = keyLen;
            this.ivLen = ivLen;
            this.oid = oid;
        }

        /** The algorithm identifier with a fresh IV (CBC) or none (ECB). */
        AlgorithmIdentifier identifier() {
            return new AlgorithmIdentifier(oid, ivLen == 0 ? null : new DEROctetString(random(ivLen)));
        }

        /** Encrypts or decrypts; a missing CBC IV is taken as zeros. */
        byte[] crypt(boolean encrypt, byte[] key, byte[] iv, boolean pad, byte[] data) throws StandInException {
            try {
                Cipher c = Cipher.getInstance(transform + (pad ? "/PKCS5Padding" : "/NoPadding"), Keys.BC);
                int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                if (ivLen == 0) {
                    c.init(mode, new SecretKeySpec(key, keyAlg));
                } else {
                    c.init(mode, new SecretKeySpec(key, keyAlg), new IvParameterSpec(iv == null || iv.length == 0 ? new byte[ivLen] : iv));
                }
                return c.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new StandInException(StandInException.INVALID_PARAMETERS, "cannot " + (encrypt ? "encrypt: " : "decrypt: ") + e);
            }
        }
    }

    // SM1 (0x100), 0x8000 and 0x20001 have no software implementation; 3DES-ECB has no OID.
    private static final Sym[] SYMS = {
        new Sym(0x401, "SM4/ECB", 16, 0, GMObjectIdentifiers.sms4_ecb),
        new Sym(0x402, "SM4/CBC", 16, 16, GMObjectIdentifiers.sms4_cbc),
        new Sym(0x2001, "AES/ECB", 16, 0, NISTObjectIdentifiers.id_aes128_ECB),
        new Sym(0x2001, "AES/ECB", 24, 0, NISTObjectIdentifiers.id_aes192_ECB),
        new Sym(0x2001, "AES/ECB", 32, 0, NISTObjectIdentifiers.id_aes256_ECB),
        new Sym(0x2002, "AES/CBC", 16, 16, NISTObjectIdentifiers.id_aes128_CBC),
        new Sym(0x2002, "AES/CBC", 24, 16, NISTObjectIdentifiers.id_aes192_CBC),
        new Sym(0x2002, "AES/CBC", 32, 16, NISTObjectIdentifiers.id_aes256_CBC),
        new Sym(0x1002, "DESede/CBC", 24, 8, PKCSObjectIdentifiers.des_EDE3_CBC),
        new Sym(0x4001, "DES/ECB", 8, 0, OIWObjectIdentifiers.desECB),
        new Sym(0x4002, "DES/CBC", 8, 8, OIWObjectIdentifiers.desCBC),
    };

    /**
     * Who opens an envelope: a container's key and certificate (the recipient info must name the
     * certificate), a caller's key (cert null: the first recipient info it opens), or the key
     * store (key null: the key of the certificate a recipient info names by issuer and serial).
     */
    static final class Opener {
        final AsymmetricKeyParameter key;
        final X509Certificate cert;
        final Keys keys;

        Opener(AsymmetricKeyParameter key, X509Certificate cert, Keys keys) {
            this.key = key;
            this.cert = cert;
            this.keys = keys;
        }

        /** The content-encryption key from a SET OF RecipientInfo (key transport). */
        byte[] contentKey(ASN1Set recipientInfos) throws Exception {
            for (ASN1Encodable o : recipientInfos) {
                KeyTransRecipientInfo ri = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(o).getInfo());
                IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(ri.getRecipientIdentifier().getId());
                byte[] encryptedKey = ri.getEncryptedKey().getOctets();
                if (key == null) {
                    Keys.Entry e = keys.byIssuerSerial(id.getName(), id.getSerialNumber().getValue());
                    if (e != null) {
                        return decrypt(PrivateKeyFactory.createKey(e.getPrivate().getEncoded()), encryptedKey);
                    }
                } else if (cert == null) {
                    try {
                        return decrypt(key, encryptedKey);
                    } catch (InvalidCipherTextException | RuntimeException notThisOne) {
                        // another recipient's key: try the next
                    }
                } else if (id.getSerialNumber().hasValue(cert.getSerialNumber())
                        && id.getName().equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))) {
                    return decrypt(key, encryptedKey);
                }
            }
            throw new StandInException(StandInException.KEY_NOT_EXIST, "no recipient info for this key");
        }
    }

    private EnvelopeHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        Handler h = new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                try {
                    return EnvelopeHandlers.handle(req, ctx.getKeys());
                } catch (IOException | CMSException | InvalidCipherTextException | GeneralSecurityException
                        | IllegalArgumentException | IllegalStateException | ClassCastException | IndexOutOfBoundsException e) {
                    throw new StandInException(StandInException.INVALID_PARAMETERS, "bad message: " + e);
                }
            }
        };
        for (int code : CODES) {
            m.put(code, h);
        }
    }

    private static Reply handle(Req req, Keys keys) throws Exception {
        int cmd = req.command();
        switch (cmd) {
            case PKCS7_ENCODE_ENVELOPE:
            case SM2_ENCODE_ENVELOPE:
            case SM2_ENCODE_ENVELOPE_YS:
            case PKCS7_ENCODE_ENVELOPE_EX: {
                // L(data) L(encCert) I(symmAlg) [I(keyBits)] -> L(envelope)
                byte[] data = req.nextL();
                X509Certificate to = Keys.parseCertificate(req.nextL());
                int symm = req.nextInt();
                int bits = cmd == PKCS7_ENCODE_ENVELOPE_EX ? req.nextInt() : 0;
                return Reply.ok().l(envelope(data, to, symm, bits, cmd == SM2_ENCODE_ENVELOPE || cmd == SM2_ENCODE_ENVELOPE_YS));
            }
            case UNIONAPP_ENVELOPE: {
                // L(certAppName) I(keyUsage) I(symmAlg) L(data) -> L(GM envelope to that container's certificate)
                X509Certificate to = keys.byUsage(req.nextLString(), req.nextInt()).getCertificate();
                int symm = req.nextInt();
                return Reply.ok().l(envelope(req.nextL(), to, symm, 0, true));
            }
            case PKCS7_DECODE_ENVELOPE:
            case SM2_DECODE_ENVELOPE:
            case SM2_DECODE_ENVELOPE_YS:
                // L(container) I(keyUsage) L(envelope) -> L(plain)
                return Reply.ok().l(open(container(req, keys), req.nextL()));
            case PKCS7_DECODE_ENVELOPE_BYKEY:
                // I(asymmAlg) L(prikey) L(envelope) -> L(plain)
                return Reply.ok().l(open(byKey(req.nextInt(), req.nextL()), req.nextL()));
            case SM2_DECODE_ENVELOPE_BYKEY:
                // L(prikey) L(envelope) -> L(plain)
                return Reply.ok().l(open(byKey(Keys.SM2_ENC, req.nextL()), req.nextL()));
            case PKCS7_DECODE_ENVELOPE_BYFINDCERT:
                // I(keyUsage) L(envelope) -> L(plain); the recipient's issuer and serial name the key
                req.nextInt();
                return Reply.ok().l(open(new Opener(null, null, keys), req.nextL()));
            case ECDSA_ENCODE_ENVELOPE: {
                // L(data) L(encCert) I(symmAlg 0x2002 / 0x1002) -> L(CMS envelope)
                byte[] data = req.nextL();
                X509Certificate to = Keys.parseCertificate(req.nextL());
                return Reply.ok().l(ecdhEnvelope(data, to, req.nextInt()));
            }
            case ECDSA_DECODE_ENVELOPE: {
                // L(container) I(keyUsage) L(CMS envelope) -> L(plain)
                Keys.Entry e = keys.byUsage(req.nextLString(), req.nextInt());
                RecipientInformation ri = new CMSEnvelopedData(req.nextL()).getRecipientInfos()
                        .get(new JceKeyAgreeRecipientId(e.getCertificate()));
                if (ri == null) {
                    throw new StandInException(StandInException.KEY_NOT_EXIST, "no recipient info for " + e);
                }
                return Reply.ok().l(ri.getContent(new JceKeyAgreeEnvelopedRecipient(e.getPrivate()).setProvider(Keys.BC)));
            }
            case PKCS7_ENCODE_DATA:
            case SM2_ENCODE_SIGN_ENVELOPE: {
                // L(signContainer) I(signKeyUsage) L(signerCert) I(digestAlg) L(encCert) I(symmAlg) L(data)
                Keys.Entry signer = keys.byUsage(req.nextLString(), req.nextInt());
                byte[] signerCert = req.nextL();
                int hash = req.nextInt();
                X509Certificate to = Keys.parseCertificate(req.nextL());
                int symm = req.nextInt();
                return Reply.ok().l(signAndEnvelope(signer, signerCert.length == 0 ? signer.getCertificate()
                        : Keys.parseCertificate(signerCert), hash, to, symm, req.nextL(), cmd == SM2_ENCODE_SIGN_ENVELOPE));
            }
            case PKCS7_DECODE_DATA:
            case SM2_DECODE_SIGN_ENVELOPE:
                // L(container) I(keyUsage) L(p7) -> L(plain) L(signerCert) I(hashAlg) [L(signature)]
                return openSigned(container(req, keys), req.nextL(), keys, cmd == PKCS7_DECODE_DATA);
            case PKCS7_DECODE_DATA_BYKEY:
                return openSigned(byKey(req.nextInt(), req.nextL()), req.nextL(), keys, true);
            case PKCS7_DECODE_DATA_BYFINDCERT:
                req.nextInt();
                return openSigned(new Opener(null, null, keys), req.nextL(), keys, true);
            case PKCS7_ENCODE_DIGEST: {
                // I(digestAlg) L(data) -> L(DigestedData)
                int hash = req.nextInt();
                byte[] data = req.nextL();
                DigestedData dd = new DigestedData(new AlgorithmIdentifier(CipherHandlers.hashOid(hash)),
                        new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(data)), digest(hash, data));
                return Reply.ok().l(new ContentInfo(PKCSObjectIdentifiers.digestedData, dd).getEncoded(ASN1Encoding.DER));
            }
            case PKCS7_DECODE_DIGEST: {
                // I(digestAlg) L(DigestedData) -> L(data) L(digest)
                int hash = req.nextInt();
                DigestedData dd = DigestedData.getInstance(contentInfo(req.nextL(), PKCSObjectIdentifiers.digestedData).getContent());
                byte[] data = ASN1OctetString.getInstance(dd.getEncapContentInfo().getContent()).getOctets();
                if (!dd.getDigestAlgorithm().getAlgorithm().equals(CipherHandlers.hashOid(hash))
                        || !MessageDigest.isEqual(digest(hash, data), dd.getDigest())) {
                    throw new StandInException(StandInException.VERIFY_FAILED, "digest does not match the data");
                }
                return Reply.ok().l(data).l(dd.getDigest());
            }
            case SAF_ENCODE_ENVELOPE: {
                // L(pubkey) I(keyFormat) I(asymmAlg) I(symmAlg) I(bits) L0(iv) I(padding) I(encKeyFormat) L(data)
                // -> L(SM2-encrypted key) L(cipher)
                byte[] pub = req.nextL();
                req.nextInt();
                int asymm = req.nextInt();
                Sym s = sym(req.nextInt(), req.nextInt());
                byte[] iv = req.nextL();
                boolean pad = req.nextInt() != 0;
                req.nextInt();
                byte[] data = req.nextL();
                if (asymm != ASYMM_SM2) {
                    throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "asymmetric algorithm 0x" + Integer.toHexString(asymm));
                }
                byte[] key = random(s.keyLen);
                return Reply.ok().l(encrypt(sm2PublicKey(pub), key)).l(s.crypt(true, key, iv, pad, data));
            }
            case SAF_DECODE_ENVELOPE: {
                // L(container) I(keyUsage) I(symmAlg) L0(iv) I(padding) I(encKeyFormat) L(encKey) L(encData) -> L(plain)
                Opener who = container(req, keys);
                int symm = req.nextInt();
                byte[] iv = req.nextL();
                boolean pad = req.nextInt() != 0;
                req.nextInt();
                byte[] key = decrypt(who.key, req.nextL());
                return Reply.ok().l(sym(symm, key.length * 8).crypt(false, key, iv, pad, req.nextL()));
            }
            default:
                throw new StandInException(StandInException.NOT_SUPPORTED);
        }
    }

    // ---------------------------------------------------------------- envelopes

    /** PKCS#7 (gm false) or GM/T 0010 EnvelopedData to one certificate. */
    static byte[] envelope(byte[] data, X509Certificate to, int symm, int bits, boolean gm) throws Exception {
        Sym s = sym(symm, bits);
        byte[] cek = random(s.keyLen);
        AlgorithmIdentifier alg = s.identifier();
        EncryptedContentInfo eci = new EncryptedContentInfo(gm ? GM_DATA : PKCSObjectIdentifiers.data, alg,
                new DEROctetString(crypt(true, alg, cek, data)));
        EnvelopedData env = new EnvelopedData(null, new DERSet(recipient(to, cek)), eci, (ASN1Set) null);
        return new ContentInfo(gm ? GM_ENVELOPED : PKCSObjectIdentifiers.envelopedData, env).getEncoded(ASN1Encoding.DER);
    }

    /**
     * Opens a PKCS#7 or GM/T 0010 EnvelopedData, or the layout the SDK's MOF client builds
     * (cn.com.talvevo.bean.asn1.envelop: version, SET OF { OCTET STRING "issuerDN;SERIAL",
     * keyEncryptionAlgorithm, encryptedKey }, serverInfo, digestData, digestAlgorithm,
     * contentEncryptionAlgorithm, encryptedContent [, [0] extendData]).
     */
    static byte[] open(Opener who, byte[] der) throws Exception {
        ASN1Sequence seq = ASN1Sequence.getInstance(contentInfo(der, PKCSObjectIdentifiers.envelopedData, GM_ENVELOPED).getContent());
        if (seq.size() < 7) {
            EnvelopedData env = EnvelopedData.getInstance(seq);
            EncryptedContentInfo eci = env.getEncryptedContentInfo();
            return crypt(false, eci.getContentEncryptionAlgorithm(), who.contentKey(env.getRecipientInfos()),
                    eci.getEncryptedContent().getOctets());
        }
        byte[] cek = null;
        for (ASN1Encodable o : ASN1Set.getInstance(seq.getObjectAt(1))) {
            try {
                cek = decrypt(who.key, ASN1OctetString.getInstance(ASN1Sequence.getInstance(o).getObjectAt(2)).getOctets());
                break;
            } catch (InvalidCipherTextException | RuntimeException notThisOne) {
                // another recipient's key (or no key given): try the next
            }
        }
        if (cek == null) {
            throw new StandInException(StandInException.KEY_NOT_EXIST, "no recipient info for this key");
        }
        byte[] plain = crypt(false, AlgorithmIdentifier.getInstance(seq.getObjectAt(5)), cek,
                ASN1OctetString.getInstance(seq.getObjectAt(6)).getOctets());
        int hash = CipherHandlers.hashId(AlgorithmIdentifier.getInstance(seq.getObjectAt(4)).getAlgorithm());
        if (!MessageDigest.isEqual(digest(hash, plain), ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets())) {
            throw new StandInException(StandInException.VERIFY_FAILED, "digest of the envelope content does not match");
        }
        return plain;
    }

    /** CMS EnvelopedData with ephemeral-static ECDH (SHA-256 KDF, AES-128 key wrap). */
    private static byte[] ecdhEnvelope(byte[] data, X509Certificate to, int symm) throws Exception {
        ASN1ObjectIdentifier content = symm == 0x2002 ? CMSAlgorithm.AES128_CBC : symm == 0x1002 ? CMSAlgorithm.DES_EDE3_CBC : null;
        if (content == null) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "symmetric algorithm 0x" + Integer.toHexString(symm));
        }
        PublicKey pub = to.getPublicKey();
        if (!(pub instanceof ECPublicKey) || Keys.isSm2(pub)) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "not an ECDSA certificate");
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", Keys.BC);
        g.initialize(((ECPublicKey) pub).getParams(), RANDOM);
        KeyPair ephemeral = g.generateKeyPair();
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
                ephemeral.getPrivate(), ephemeral.getPublic(), CMSAlgorithm.AES128_WRAP).addRecipient(to).setProvider(Keys.BC));
        return gen.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(content).setProvider(Keys.BC).build())
                .getEncoded();
    }

    // ---------------------------------------------------------------- signed and enveloped data

    /**
     * RFC 2315 §11 SignedAndEnvelopedData (GM/T 0010 with gm): version 1, recipientInfos,
     * digestAlgorithms, encryptedContentInfo, [0] certificates, signerInfos. The signer info's
     * encryptedDigest is the signature encrypted with the content key and algorithm.
     */
    private static byte[] signAndEnvelope(Keys.Entry signer, X509Certificate signerCert, int hash, X509Certificate to,
            int symm, byte[] data, boolean gm) throws Exception {
        Sym s = sym(symm, 0);
        byte[] cek = random(s.keyLen);
        AlgorithmIdentifier contentAlg = s.identifier();
        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(CipherHandlers.hashOid(hash));
        AlgorithmIdentifier signAlg = signer.getAlg() == Keys.Alg.SM2 ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        byte[] signature = sign(signer, hash, data);
        SignerInfo si = new SignerInfo(new SignerIdentifier(issuerSerial(signerCert)), digestAlg, (ASN1Set) null, signAlg,
                new DEROctetString(crypt(true, contentAlg, cek, signature)), (ASN1Set) null);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(1));
        v.add(new DERSet(recipient(to, cek)));
        v.add(new DERSet(digestAlg));
        v.add(new EncryptedContentInfo(gm ? GM_DATA : PKCSObjectIdentifiers.data, contentAlg,
                new DEROctetString(crypt(true, contentAlg, cek, data))));
        v.add(new DERTaggedObject(false, 0, new DERSet(Certificate.getInstance(signerCert.getEncoded()))));
        v.add(new DERSet(si));
        return new ContentInfo(gm ? GM_SIGNED_ENVELOPED : PKCSObjectIdentifiers.signedAndEnvelopedData, new DERSequence(v))
                .getEncoded(ASN1Encoding.DER);
    }

    /** Opens and verifies signed-and-enveloped data: L(plain) L(signerCert) I(hashAlg) [L(signature)]. */
    private static Reply openSigned(Opener who, byte[] der, Keys keys, boolean withSignature) throws Exception {
        ASN1Sequence seq = ASN1Sequence.getInstance(contentInfo(der, PKCSObjectIdentifiers.signedAndEnvelopedData,
                GM_SIGNED_ENVELOPED).getContent());
        EncryptedContentInfo eci = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
        AlgorithmIdentifier contentAlg = eci.getContentEncryptionAlgorithm();
        byte[] cek = who.contentKey(ASN1Set.getInstance(seq.getObjectAt(1)));
        byte[] plain = crypt(false, contentAlg, cek, eci.getEncryptedContent().getOctets());
        SignerInfo si = SignerInfo.getInstance(ASN1Set.getInstance(seq.getObjectAt(seq.size() - 1)).getObjectAt(0));
        IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(si.getSID().getId());
        X509Certificate signerCert = null;
        for (int i = 4; i < seq.size() - 1 && signerCert == null; i++) {
            ASN1TaggedObject t = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
            if (t.getTagNo() != 0) {
                continue;
            }
            for (ASN1Encodable c : ASN1Set.getInstance(t, false)) {
                Certificate cert = Certificate.getInstance(c);
                if (cert.getSerialNumber().equals(id.getSerialNumber()) && cert.getIssuer().equals(id.getName())) {
                    signerCert = Keys.parseCertificate(cert.getEncoded());
                }
            }
        }
        if (signerCert == null) {
            throw new StandInException(StandInException.VERIFY_FAILED, "signer certificate not in the message");
        }
        int hash = CipherHandlers.hashId(si.getDigestAlgorithm().getAlgorithm());
        byte[] signature = crypt(false, contentAlg, cek, si.getEncryptedDigest().getOctets());
        if (!verify(signerCert, hash, plain, signature)) {
            throw new StandInException(StandInException.VERIFY_FAILED, "signature does not verify");
        }
        keys.verifyCertificate(signerCert);
        Reply r = Reply.ok().l(plain).l(signerCert.getEncoded()).i(hash);
        return withSignature ? r.l(signature) : r;
    }

    /** RSA: PKCS#1 v1.5 over DigestInfo; SM2: SM3withSM2 with the default ID. */
    private static byte[] sign(Keys.Entry signer, int hash, byte[] data) throws Exception {
        Signature s = signature(signer.getAlg(), hash);
        s.initSign(signer.getPrivate());
        s.update(signer.getAlg() == Keys.Alg.SM2 ? data : digestInfo(hash, data));
        return s.sign();
    }

    private static boolean verify(X509Certificate cert, int hash, byte[] data, byte[] sig) throws Exception {
        Keys.Alg alg = Keys.isSm2(cert.getPublicKey()) ? Keys.Alg.SM2 : Keys.Alg.RSA;
        Signature s = signature(alg, hash);
        s.initVerify(cert.getPublicKey());
        s.update(alg == Keys.Alg.SM2 ? data : digestInfo(hash, data));
        try {
            return s.verify(sig);
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    private static Signature signature(Keys.Alg alg, int hash) throws Exception {
        if (alg == Keys.Alg.SM2 && hash == 1) {
            return Signature.getInstance("SM3withSM2", Keys.BC);
        }
        if (alg == Keys.Alg.RSA) {
            return Signature.getInstance("NONEwithRSA", Keys.BC);
        }
        throw new StandInException(StandInException.ALG_NOT_SUPPORTED, alg + " signature with hash " + hash);
    }

    private static byte[] digestInfo(int hash, byte[] data) throws Exception {
        return new DigestInfo(new AlgorithmIdentifier(CipherHandlers.hashOid(hash), DERNull.INSTANCE), digest(hash, data))
                .getEncoded(ASN1Encoding.DER);
    }

    // ---------------------------------------------------------------- keys and ciphers

    /** L(container) I(keyUsage): that container's key and certificate. */
    private static Opener container(Req req, Keys keys) throws Exception {
        Keys.Entry e = keys.byUsage(req.nextLString(), req.nextInt());
        return new Opener(PrivateKeyFactory.createKey(e.getPrivate().getEncoded()), e.getCertificate(), null);
    }

    /** A caller's private key: PKCS#8 DER, or for SM2 also the bare 32-byte d. */
    private static Opener byKey(int asymmAlg, byte[] der) throws StandInException {
        Keys.Alg alg = Keys.algOfUsage(asymmAlg);
        try {
            if (alg == Keys.Alg.SM2 && der.length == 32) {
                return new Opener(new ECPrivateKeyParameters(new BigInteger(1, der), SM2_DOMAIN), null, null);
            }
            AsymmetricKeyParameter key = PrivateKeyFactory.createKey(der);
            if (alg == Keys.Alg.RSA ? key instanceof RSAKeyParameters : alg == Keys.Alg.SM2 && key instanceof ECPrivateKeyParameters) {
                return new Opener(key, null, null);
            }
        } catch (IOException | RuntimeException e) {
            // answered below
        }
        throw new StandInException(StandInException.INVALID_PARAMETERS, "not a private key of algorithm 0x" + Integer.toHexString(asymmAlg));
    }

    /** An SM2 public key as SubjectPublicKeyInfo DER, 04||x||y or x||y. */
    static AsymmetricKeyParameter sm2PublicKey(byte[] pub) throws IOException {
        if (pub.length > 0 && pub[0] == 0x30) {
            return PublicKeyFactory.createKey(pub);
        }
        byte[] point = pub.length == 64 ? Arrays.prepend(pub, (byte) 4) : pub;
        return new ECPublicKeyParameters(SM2_DOMAIN.getCurve().decodePoint(point), SM2_DOMAIN);
    }

    /** RecipientInfo (KeyTransRecipientInfo) carrying the content key for a certificate's RSA or SM2 key. */
    private static RecipientInfo recipient(X509Certificate to, byte[] cek) throws Exception {
        AsymmetricKeyParameter pub = PublicKeyFactory.createKey(to.getPublicKey().getEncoded());
        AlgorithmIdentifier alg;
        if (pub instanceof RSAKeyParameters) {
            alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        } else if (Keys.isSm2(to.getPublicKey())) {
            alg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
        } else {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "no key transport to a " + to.getPublicKey().getAlgorithm() + " key");
        }
        return new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(issuerSerial(to)), alg,
                new DEROctetString(encrypt(pub, cek))));
    }

    private static IssuerAndSerialNumber issuerSerial(X509Certificate cert) throws Exception {
        return new IssuerAndSerialNumber(Certificate.getInstance(cert.getEncoded()));
    }

    /** RSA PKCS#1 v1.5, or SM2 giving the GM/T 0009 DER SEQUENCE { x, y, hash, cipherText }. */
    static byte[] encrypt(AsymmetricKeyParameter pub, byte[] data) throws Exception {
        CipherParameters p = new ParametersWithRandom(pub, RANDOM);
        if (pub instanceof RSAKeyParameters) {
            AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSABlindedEngine());
            rsa.init(true, p);
            return rsa.processBlock(data, 0, data.length);
        }
        return SwxaProvider.SM2Cipher.encrypt(p, data);
    }

    static byte[] decrypt(AsymmetricKeyParameter key, byte[] data) throws InvalidCipherTextException {
        if (key instanceof RSAKeyParameters) {
            AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSABlindedEngine());
            rsa.init(false, key);
            return rsa.processBlock(data, 0, data.length);
        }
        return SwxaProvider.SM2Cipher.decrypt(key, data);
    }

    /** The content cipher of a symmetric id; keyBits picks the AES key size (0 = 128). */
    static Sym sym(int id, int keyBits) throws StandInException {
        Sym first = null;
        for (Sym s : SYMS) {
            if (s.id == id && s.keyLen * 8 == keyBits) {
                return s;
            }
            if (s.id == id && first == null) {
                first = s;
            }
        }
        if (first != null) {
            return first;
        }
        int family = id & ~0xFF;
        boolean known = family == 0x400 || family == 0x1000 || family == 0x2000 || family == 0x4000;
        throw new StandInException(known ? StandInException.MODE_NOT_SUPPORTED : StandInException.ALG_NOT_SUPPORTED,
                "symmetric algorithm 0x" + Integer.toHexString(id));
    }

    /** Encrypts or decrypts with a content-encryption algorithm identifier (IV from its parameters). */
    private static byte[] crypt(boolean encrypt, AlgorithmIdentifier alg, byte[] key, byte[] data) throws StandInException {
        ASN1ObjectIdentifier oid = alg.getAlgorithm();
        boolean hasIv = alg.getParameters() instanceof ASN1OctetString;
        for (Sym s : SYMS) {
            if (s.oid.equals(oid) || SM4.equals(oid) && s.keyAlg.equals("SM4") && (s.ivLen > 0) == hasIv) {
                return s.crypt(encrypt, key, hasIv ? ASN1OctetString.getInstance(alg.getParameters()).getOctets() : null, true, data);
            }
        }
        throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "content encryption " + oid);
    }

    private static ContentInfo contentInfo(byte[] der, ASN1ObjectIdentifier... types) throws Exception {
        ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
        for (ASN1ObjectIdentifier t : types) {
            if (t.equals(ci.getContentType())) {
                return ci;
            }
        }
        throw new StandInException(StandInException.INVALID_PARAMETERS, "unexpected content type " + ci.getContentType());
    }

    private static byte[] digest(int hash, byte[] data) throws Exception {
        return MessageDigest.getInstance(CipherHandlers.hashName(hash), Keys.BC).digest(data);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
