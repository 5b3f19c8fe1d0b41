// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * Raw asymmetric signatures: RSA PKCS#1 v1.5 (of data or of a digest), RSA-PSS,
 * SM2 (SM3 with the Z value of the default ID, DER {r,s}; or of a given 32-byte e), ECDSA (DER)
 * and Ed25519, with the container keys, a caller's key or a certificate; verification by a
 * container's own key (0x10000A13) and by certificate-application name (0x10000360). Signs
 * answer {@code L(sig)}; verifies answer header-only, a failed verification
 * {@link StandInException#VERIFY_FAILED}.
 */
public final class SignHandlers {
    public static final int SWC_SAF_RSA_SIGN = 0x10000318;
    public static final int SWC_SAF_RSA_SIGN_FILE = 0x10000319;
    public static final int SWC_SAF_RSA_VERIFY_SIGN = 0x10000320;
    public static final int SWC_SAF_RSA_VERIFY_SIGN_FILE = 0x10000321;
    public static final int SWC_SAF_VERIFY_SIGN_BY_CERT = 0x10000323;
    public static final int SWC_SAF_VERIFY_SIGN_HASH_BY_CERT = 0x10000363;
    public static final int SWC_SAF_SM2_SIGN = 0x10000326;
    public static final int SWC_SAF_SM2_VERIFY_SIGN = 0x10000327;
    public static final int SWC_SAF_SM2_VERIFY_SIGN_BY_CERT = 0x10000331;
    public static final int SWC_SM2_SIGN_FILE = 0x10000047;
    public static final int SWC_SM2_VERIFY_SIGN_FILE = 0x10000048;
    public static final int SWC_SAF_RSASIGN_PSS = 0x10000349;
    public static final int SWC_SAF_VERIFY_SIGN_BYCERT_PSS = 0x1000034A;
    public static final int SWC_SAF_RSASIGN_BY_KEY_PSS = 0x1000034D;
    public static final int SWC_SAF_VERIFY_SIGN_BY_KEY_PSS = 0x1000034E;
    public static final int SWC_SAF_RSA_SIGN_HASH_PSS = 0x10000361;
    public static final int SWC_SAF_RSA_VERIFY_SIGN_HASH_PSS = 0x10000362;
    public static final int SWC_SAF_ECDSA_SIGN = 0x1000034B;
    public static final int SWC_SAF_ECDSA_VERIFY_SIGN_BY_CERT = 0x1000034C;
    public static final int SWC_SAF_ECDSA_SIGN_BY_KEY = 0x10000350;
    public static final int SWC_SAF_ECDSA_VERIFY_SIGN_BY_KEY = 0x10000351;
    public static final int SVSSER_SAF_EDDSA_SIGN = 0x10000357;
    public static final int SVSSER_SAF_EDDSA_VERIFY_SIGN = 0x10000358;
    public static final int SVSSER_SAF_EDDSA_VERIFY_SIGN_BY_CERT = 0x10000359;
    public static final int SWC_SAF_VERIFY_SIGN_BY_CERTNAME = 0x10000360;
    public static final int SWC_SAF_VERIFY_SIGN_WITH_KEY_BY_LABEL = 0x10000A13;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X9ECParameters SM2_PARAMS = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);

    private static final Handler HANDLER = new Handler() {
        @Override
        public Reply handle(Req req, StandIn ctx) throws Exception {
            return SignHandlers.handle(req, ctx.getKeys());
        }
    };

    private SignHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        int[] codes = {SWC_SAF_RSA_SIGN, SWC_SAF_RSA_SIGN_FILE, SWC_SAF_RSA_VERIFY_SIGN, SWC_SAF_RSA_VERIFY_SIGN_FILE,
            SWC_SAF_VERIFY_SIGN_BY_CERT, SWC_SAF_VERIFY_SIGN_HASH_BY_CERT, SWC_SAF_SM2_SIGN, SWC_SAF_SM2_VERIFY_SIGN,
            SWC_SAF_SM2_VERIFY_SIGN_BY_CERT, SWC_SM2_SIGN_FILE, SWC_SM2_VERIFY_SIGN_FILE, SWC_SAF_RSASIGN_PSS,
            SWC_SAF_VERIFY_SIGN_BYCERT_PSS, SWC_SAF_RSASIGN_BY_KEY_PSS, SWC_SAF_VERIFY_SIGN_BY_KEY_PSS,
            SWC_SAF_RSA_SIGN_HASH_PSS, SWC_SAF_RSA_VERIFY_SIGN_HASH_PSS, SWC_SAF_ECDSA_SIGN,
            SWC_SAF_ECDSA_VERIFY_SIGN_BY_CERT, SWC_SAF_ECDSA_SIGN_BY_KEY, SWC_SAF_ECDSA_VERIFY_SIGN_BY_KEY,
            SVSSER_SAF_EDDSA_SIGN, SVSSER_SAF_EDDSA_VERIFY_SIGN, SVSSER_SAF_EDDSA_VERIFY_SIGN_BY_CERT,
            SWC_SAF_VERIFY_SIGN_BY_CERTNAME, SWC_SAF_VERIFY_SIGN_WITH_KEY_BY_LABEL};
        for (int code : codes) {
            m.put(code, HANDLER);
        }
    }

    /** Reads each command's fields in wire order and does its work. */
    static Reply handle(Req req, Keys keys) throws Exception {
        switch (req.command()) {
            case SWC_SAF_RSA_SIGN: {
                // L(container) I(hash) L(data); UnionAppRawSign sends a certificate-application name.
                AsymmetricKeyParameter key = priv(entry(keys, req.nextLString(), Keys.RSA_SIGN, Keys.Alg.RSA));
                return signed(signer(key, req.nextInt(), false), key, req.nextL());
            }
            case SWC_SAF_RSA_SIGN_FILE: {
                // L(container) I(hash) L(digest): PKCS#1 v1.5 over DigestInfo(hash, digest).
                AsymmetricKeyParameter key = priv(entry(keys, req.nextLString(), Keys.RSA_SIGN, Keys.Alg.RSA));
                int hash = req.nextInt();
                return signed(signer(key, hash, true), key, digestOfLength(hash, req.nextL()));
            }
            case SWC_SAF_RSA_VERIFY_SIGN: {
                // I(hash) L(pubkey) L(data) L(sig)
                int hash = req.nextInt();
                return verified(publicKey(req.nextL(), Keys.Alg.RSA), hash, false, req.nextL(), req.nextL());
            }
            case SWC_SAF_RSA_VERIFY_SIGN_FILE: {
                // I(hash) L(pubkey) L(digest) L(sig)
                int hash = req.nextInt();
                AsymmetricKeyParameter key = publicKey(req.nextL(), Keys.Alg.RSA);
                return verified(key, hash, true, digestOfLength(hash, req.nextL()), req.nextL());
            }
            case SWC_SAF_VERIFY_SIGN_BY_CERT: {
                // I(hash) L(cert) L(data) L(sig): RSA, SM2, ECDSA or EdDSA (hash 0) by the certificate's key.
                int hash = req.nextInt();
                return verified(certKey(keys, req.nextL(), null), hash, false, req.nextL(), req.nextL());
            }
            case SWC_SAF_VERIFY_SIGN_HASH_BY_CERT: {
                // I(hash, or the SM2 key usage) L(cert) L(digest) L(sig): RSA over DigestInfo, SM2 over e.
                int hash = req.nextInt();
                AsymmetricKeyParameter key = certKey(keys, req.nextL(), null);
                byte[] digest = req.nextL();
                byte[] sig = req.nextL();
                if (family(key) == Keys.Alg.SM2) {
                    return sm2VerifiedE((ECPublicKeyParameters) key, digest, sig);
                }
                return verified(need(key, Keys.Alg.RSA), hash, true, digestOfLength(hash, digest), sig);
            }
            case SWC_SAF_SM2_SIGN: {
                // L(container) I(keyUsage; 1 from UnionAppRawSign = the SM2 sign key) L(data)
                String container = req.nextLString();
                int usage = req.nextInt();
                AsymmetricKeyParameter key = priv(entry(keys, container, usage == 1 ? Keys.SM2_SIGN : usage, Keys.Alg.SM2));
                return signed(signer(key, 1, false), key, req.nextL());
            }
            case SWC_SAF_SM2_VERIFY_SIGN: {
                // L(pubkey) I(keyUsage) L(data) L(sig)
                AsymmetricKeyParameter key = publicKey(req.nextL(), Keys.Alg.SM2);
                req.nextInt();
                return verified(key, 1, false, req.nextL(), req.nextL());
            }
            case SWC_SAF_SM2_VERIFY_SIGN_BY_CERT: {
                // I(keyUsage) L(cert) L(data) L(DER sig)
                req.nextInt();
                return verified(certKey(keys, req.nextL(), Keys.Alg.SM2), 1, false, req.nextL(), req.nextL());
            }
            case SWC_SM2_SIGN_FILE: {
                // L(container) I(keyUsage) L(e)
                String container = req.nextLString();
                ECPrivateKeyParameters key = (ECPrivateKeyParameters) priv(entry(keys, container, req.nextInt(), Keys.Alg.SM2));
                return Reply.ok().l(sm2SignE(key, digestOfLength(1, req.nextL())));
            }
            case SWC_SM2_VERIFY_SIGN_FILE: {
                // L(pubkey) I(keyUsage) L(e) L(sig)
                AsymmetricKeyParameter key = publicKey(req.nextL(), Keys.Alg.SM2);
                req.nextInt();
                return sm2VerifiedE((ECPublicKeyParameters) key, req.nextL(), req.nextL());
            }
            case SWC_SAF_RSASIGN_PSS:
            case SWC_SAF_RSASIGN_BY_KEY_PSS:
            case SWC_SAF_RSA_SIGN_HASH_PSS: {
                // L(container | private key) I(hash) L(data | digest) I(mgf1Hash) I(saltLen)
                AsymmetricKeyParameter key = req.command() == SWC_SAF_RSASIGN_BY_KEY_PSS
                        ? need(privateKey(req.nextL()), Keys.Alg.RSA) : priv(entry(keys, req.nextLString(), Keys.RSA_SIGN, Keys.Alg.RSA));
                int hash = req.nextInt();
                byte[] data = req.nextL();
                boolean raw = req.command() == SWC_SAF_RSA_SIGN_HASH_PSS;
                PSSSigner s = pss(hash, req.nextInt(), req.nextInt(), raw);
                return signed(s, key, raw ? digestOfLength(hash, data) : data);
            }
            case SWC_SAF_VERIFY_SIGN_BYCERT_PSS:
            case SWC_SAF_VERIFY_SIGN_BY_KEY_PSS:
            case SWC_SAF_RSA_VERIFY_SIGN_HASH_PSS: {
                // I(hash) L(cert | pubkey) L(data | digest) L(sig) I(mgf1Hash) I(saltLen; -1 = hash length, -2 = any)
                int hash = req.nextInt();
                byte[] keyBytes = req.nextL();
                AsymmetricKeyParameter key = req.command() == SWC_SAF_VERIFY_SIGN_BYCERT_PSS
                        ? certKey(keys, keyBytes, Keys.Alg.RSA) : publicKey(keyBytes, Keys.Alg.RSA);
                boolean raw = req.command() == SWC_SAF_RSA_VERIFY_SIGN_HASH_PSS;
                byte[] data = raw ? digestOfLength(hash, req.nextL()) : req.nextL();
                byte[] sig = req.nextL();
                int mgf1 = req.nextInt();
                int salt = req.nextInt();
                int hLen = CipherHandlers.digest(hash).getDigestSize();
                int from = salt == -1 ? hLen : salt == -2 ? 0 : salt;
                int to = salt == -2 ? (((RSAKeyParameters) key).getModulus().bitLength() + 6) / 8 - hLen - 2 : from;
                for (int s = from; s <= to; s++) {
                    if (verifies(pss(hash, mgf1, s, raw), key, data, sig)) {
                        return Reply.ok();
                    }
                }
                throw new StandInException(StandInException.VERIFY_FAILED, "RSA-PSS signature does not verify");
            }
            case SWC_SAF_ECDSA_SIGN:
            case SWC_SAF_ECDSA_SIGN_BY_KEY: {
                // L(container | private key) I(hash) L(data)
                AsymmetricKeyParameter key = req.command() == SWC_SAF_ECDSA_SIGN_BY_KEY
                        ? need(privateKey(req.nextL()), Keys.Alg.ECDSA) : priv(entry(keys, req.nextLString(), Keys.ECDSA_SIGN, Keys.Alg.ECDSA));
                return signed(signer(key, req.nextInt(), false), key, req.nextL());
            }
            case SWC_SAF_ECDSA_VERIFY_SIGN_BY_CERT:
            case SWC_SAF_ECDSA_VERIFY_SIGN_BY_KEY: {
                // I(hash) L(cert | pubkey) L(data) L(sig)
                int hash = req.nextInt();
                byte[] keyBytes = req.nextL();
                AsymmetricKeyParameter key = req.command() == SWC_SAF_ECDSA_VERIFY_SIGN_BY_CERT
                        ? certKey(keys, keyBytes, Keys.Alg.ECDSA) : publicKey(keyBytes, Keys.Alg.ECDSA);
                return verified(key, hash, false, req.nextL(), req.nextL());
            }
            case SVSSER_SAF_EDDSA_SIGN: {
                // L(container) L(data)
                AsymmetricKeyParameter key = priv(entry(keys, req.nextLString(), Keys.EDDSA_SIGN, Keys.Alg.EDDSA));
                return signed(signer(key, 0, false), key, req.nextL());
            }
            case SVSSER_SAF_EDDSA_VERIFY_SIGN:
            case SVSSER_SAF_EDDSA_VERIFY_SIGN_BY_CERT: {
                // L(pubkey | cert) L(data) L(sig)
                byte[] keyBytes = req.nextL();
                AsymmetricKeyParameter key = req.command() == SVSSER_SAF_EDDSA_VERIFY_SIGN_BY_CERT
                        ? certKey(keys, keyBytes, Keys.Alg.EDDSA) : publicKey(keyBytes, Keys.Alg.EDDSA);
                return verified(key, 0, false, req.nextL(), req.nextL());
            }
            case SWC_SAF_VERIFY_SIGN_BY_CERTNAME: {
                // L(data) L(sig) L(certAppName) I(alg: 1 = SM2, 2/4/8 = RSA with SHA-1/256/512)
                byte[] data = req.nextL();
                byte[] sig = req.nextL();
                String name = req.nextLString();
                int alg = req.nextInt();
                Keys.Entry e = alg == 1 ? entry(keys, name, Keys.SM2_SIGN, Keys.Alg.SM2) : entry(keys, name, Keys.RSA_SIGN, Keys.Alg.RSA);
                return verified(pub(e), alg, false, data, sig);
            }
            case SWC_SAF_VERIFY_SIGN_WITH_KEY_BY_LABEL: {
                // I(alg) L(container) I(keyUsage) L(data) L(sig) I(dataMode = 1, plain data)
                int alg = req.nextInt();
                Keys.Entry e = keys.byUsage(req.nextLString(), req.nextInt());
                byte[] data = req.nextL();
                byte[] sig = req.nextL();
                if (req.nextInt() != 1) {
                    throw new StandInException(StandInException.NOT_SUPPORTED, "only dataMode 1 (plain data)");
                }
                return verified(pub(e), alg, false, data, sig);
            }
            default:
                throw new StandInException(StandInException.NOT_SUPPORTED);
        }
    }

    // ---------------------------------------------------------------- signing and verifying

    /**
     * The signer for a key: RSA PKCS#1 v1.5 (over DigestInfo of the hash, or of a given digest
     * when {@code ofDigest}), SM2 with the default ID, ECDSA with the hash, Ed25519.
     */
    private static Signer signer(AsymmetricKeyParameter key, int hash, boolean ofDigest) throws StandInException {
        switch (family(key)) {
            case RSA:
                return ofDigest ? new RSADigestSigner(new NullDigest(), CipherHandlers.hashOid(hash)) : new RSADigestSigner(CipherHandlers.digest(hash), CipherHandlers.hashOid(hash));
            case SM2:
                return new SM2Signer();
            case ECDSA:
                return new DSADigestSigner(new ECDSASigner(), CipherHandlers.digest(hash));
            default:
                return new Ed25519Signer();
        }
    }

    private static Reply signed(Signer s, AsymmetricKeyParameter key, byte[] data) throws Exception {
        try {
            s.init(true, family(key) == Keys.Alg.SM2 ? new ParametersWithID(key, Keys.SM2_DEFAULT_ID) : key);
        } catch (IllegalArgumentException e) {
            // e.g. a PSS salt too long for the key
            throw new StandInException(StandInException.INVALID_PARAMETERS, e.getMessage());
        }
        s.update(data, 0, data.length);
        return Reply.ok().l(s.generateSignature());
    }

    private static boolean verifies(Signer s, AsymmetricKeyParameter key, byte[] data, byte[] sig) {
        try {
            s.init(false, family(key) == Keys.Alg.SM2 ? new ParametersWithID(key, Keys.SM2_DEFAULT_ID) : key);
            s.update(data, 0, data.length);
            return s.verifySignature(sig);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Reply verified(AsymmetricKeyParameter key, int hash, boolean ofDigest, byte[] data, byte[] sig) throws StandInException {
        if (!verifies(signer(key, hash, ofDigest), key, data, sig)) {
            throw new StandInException(StandInException.VERIFY_FAILED, family(key) + " signature does not verify");
        }
        return Reply.ok();
    }

    /** RSASSA-PSS with the hash, MGF1 hash and salt length; raw = the input is the digest already. */
    private static PSSSigner pss(int hash, int mgf1, int salt, boolean raw) throws StandInException {
        if (salt < 0) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "salt length " + salt);
        }
        return raw ? PSSSigner.createRawSigner(new RSABlindedEngine(), CipherHandlers.digest(hash), CipherHandlers.digest(mgf1), salt, PSSSigner.TRAILER_IMPLICIT)
                : new PSSSigner(new RSABlindedEngine(), CipherHandlers.digest(hash), CipherHandlers.digest(mgf1), salt);
    }

    /** SM2 signature (GM/T 0003) of a given e = SM3(Z || M), DER SEQUENCE {r, s}. */
    private static byte[] sm2SignE(ECPrivateKeyParameters key, byte[] e) throws Exception {
        ECDomainParameters p = key.getParameters();
        BigInteger n = p.getN();
        BigInteger ev = new BigInteger(1, e);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger x1 = p.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = ev.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = key.getD().add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(key.getD()))).mod(n);
            if (s.signum() != 0) {
                return StandardDSAEncoding.INSTANCE.encode(n, r, s);
            }
        }
    }

    private static Reply sm2VerifiedE(ECPublicKeyParameters key, byte[] e, byte[] sig) throws StandInException {
        BigInteger n = key.getParameters().getN();
        digestOfLength(1, e);
        try {
            BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(n, sig);
            BigInteger t = rs[0].add(rs[1]).mod(n);
            if (t.signum() != 0 && rs[0].signum() > 0 && rs[1].signum() > 0 && rs[0].compareTo(n) < 0 && rs[1].compareTo(n) < 0) {
                ECPoint pt = ECAlgorithms.sumOfTwoMultiplies(key.getParameters().getG(), rs[1], key.getQ(), t).normalize();
                if (!pt.isInfinity() && new BigInteger(1, e).add(pt.getAffineXCoord().toBigInteger()).mod(n).equals(rs[0])) {
                    return Reply.ok();
                }
            }
        } catch (Exception ignored) {
            // not a DER signature: refused below
        }
        throw new StandInException(StandInException.VERIFY_FAILED, "SM2 signature of e does not verify");
    }

    // ---------------------------------------------------------------- hashes

    /** The digest as given, after checking it has the hash's length. */
    private static byte[] digestOfLength(int hash, byte[] digest) throws StandInException {
        if (digest.length != CipherHandlers.digest(hash).getDigestSize()) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "digest of " + digest.length + " bytes for hash id " + hash);
        }
        return digest;
    }

    // ---------------------------------------------------------------- keys

    /** The container's entry for the usage, which must be of the family. */
    private static Keys.Entry entry(Keys keys, String container, int keyUsage, Keys.Alg alg) throws StandInException {
        Keys.Entry e = keys.byUsage(container, keyUsage);
        if (e.getAlg() != alg) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "key usage 0x" + Integer.toHexString(keyUsage) + " is not " + alg);
        }
        return e;
    }

    private static AsymmetricKeyParameter priv(Keys.Entry e) throws Exception {
        return PrivateKeyFactory.createKey(e.getPrivate().getEncoded());
    }

    private static AsymmetricKeyParameter pub(Keys.Entry e) throws Exception {
        return PublicKeyFactory.createKey(e.getPublic().getEncoded());
    }

    /** The key of a certificate (DER, PEM or Base64) that chains to a trusted CA; of the family unless null. */
    private static AsymmetricKeyParameter certKey(Keys keys, byte[] cert, Keys.Alg alg) throws Exception {
        X509Certificate c = Keys.parseCertificate(cert);
        keys.verifyCertificate(c);
        AsymmetricKeyParameter key = PublicKeyFactory.createKey(c.getPublicKey().getEncoded());
        return alg == null ? key : need(key, alg);
    }

    /**
     * A caller's public key: SubjectPublicKeyInfo DER, PKCS#1 RSAPublicKey DER, an uncompressed
     * point (SM2 or P-256) or 32 raw Ed25519 bytes.
     */
    private static AsymmetricKeyParameter publicKey(byte[] enc, Keys.Alg alg) throws StandInException {
        AsymmetricKeyParameter key;
        try {
            if (alg == Keys.Alg.EDDSA && enc.length == Ed25519PublicKeyParameters.KEY_SIZE) {
                key = new Ed25519PublicKeyParameters(enc, 0);
            } else if ((alg == Keys.Alg.SM2 || alg == Keys.Alg.ECDSA) && enc.length == 65 && enc[0] == 4) {
                X9ECParameters x9 = alg == Keys.Alg.SM2 ? SM2_PARAMS : ECNamedCurveTable.getByOID(X9ObjectIdentifiers.prime256v1);
                key = new ECPublicKeyParameters(x9.getCurve().decodePoint(enc), new ECDomainParameters(x9));
            } else {
                ASN1Sequence seq = ASN1Sequence.getInstance(enc);
                if (seq.getObjectAt(0) instanceof ASN1Integer) {
                    RSAPublicKey k = RSAPublicKey.getInstance(seq);
                    key = new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent());
                } else {
                    key = PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(seq));
                }
            }
        } catch (Exception e) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "bad public key: " + e);
        }
        return need(key, alg);
    }

    /** A caller's private key: PKCS#8 DER, PKCS#1 RSAPrivateKey DER or SEC1 ECPrivateKey DER (P-256 if no curve). */
    private static AsymmetricKeyParameter privateKey(byte[] enc) throws StandInException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(enc);
            PrivateKeyInfo info;
            if (seq.size() >= 9) {
                info = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), RSAPrivateKey.getInstance(seq));
            } else if (seq.getObjectAt(1) instanceof ASN1OctetString) {
                ECPrivateKey k = ECPrivateKey.getInstance(seq);
                ASN1Encodable curve = k.getParametersObject() == null ? X9ObjectIdentifiers.prime256v1 : k.getParametersObject();
                info = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve), k);
            } else {
                info = PrivateKeyInfo.getInstance(seq);
            }
            return PrivateKeyFactory.createKey(info);
        } catch (Exception e) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "bad private key: " + e);
        }
    }

    /** Family of a key: RSA, SM2 (sm2p256v1), ECDSA (other curves) or EdDSA. */
    private static Keys.Alg family(AsymmetricKeyParameter key) {
        if (key instanceof RSAKeyParameters) {
            return Keys.Alg.RSA;
        }
        if (key instanceof ECKeyParameters) {
            return ((ECKeyParameters) key).getParameters().getCurve().equals(SM2_PARAMS.getCurve()) ? Keys.Alg.SM2 : Keys.Alg.ECDSA;
        }
        return Keys.Alg.EDDSA;
    }

    private static AsymmetricKeyParameter need(AsymmetricKeyParameter key, Keys.Alg alg) throws StandInException {
        if (family(key) != alg) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, family(key) + " key where " + alg + " is needed");
        }
        return key;
    }
}
