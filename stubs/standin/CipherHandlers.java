// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * Ciphers: symmetric encrypt/decrypt, hash, HMAC, RSA (PKCS#1 v1.5,
 * OAEP, raw private-key operation) and SM2 public-key encrypt and private-key decrypt.
 */
public final class CipherHandlers {
    public static final int SWC_RSA_PRI_KEY_OPT = 0x00080002;
    public static final int SWC_SYMM_ENCRYPT = 0x00100001;
    public static final int SWC_SYMM_DECRYPT = 0x00100002;
    public static final int SWC_HASH_INIT = 0x00200001;
    public static final int SWC_HASH_UPDATE = 0x00200002;
    public static final int SWC_HASH_FINAL = 0x00200003;
    public static final int SWC_HMAC = 0x00200010;
    public static final int SWC_RSA_DECRYPT = 0x10000044;
    public static final int SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT = 0x10000322;
    public static final int SWC_SAF_SM2_PUB_KEY_ENC = 0x10000328;
    public static final int SWC_SAF_SM2_PRI_KEY_DEC = 0x10000329;
    public static final int SWC_SAF_SM2_PUB_KEY_ENC_BY_CERT = 0x10000330;
    public static final int SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT_OAEP = 0x10000354;
    public static final int SWC_SAF_RSA_PRIVATE_KEY_DEC_OAEP = 0x10000355;

    /** SDR_SKOPERR: a private-key operation failed (e.g. a ciphertext that does not decrypt). */
    static final int PRIVATE_KEY_FAILED = 0x0100000C;
    /** Hash contexts kept for the client between init, update and final. */
    static final int MAX_HASH_CONTEXTS = 1024;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    /**
     * Open hash contexts, keyed "alg:hex(ctx)". The wire context is an opaque handle: each update
     * answers a new one and the old one is gone; the oldest are dropped past the limit.
     */
    private static final Map<String, Digest> HASHES = new LinkedHashMap<String, Digest>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Digest> eldest) {
            return size() > MAX_HASH_CONTEXTS;
        }
    };

    private CipherHandlers() {
    }

    public static void register(Map<Integer, Handler> m) {
        Handler h = new Handler() {
            @Override
            public Reply handle(Req req, StandIn ctx) throws Exception {
                switch (req.command()) {
                    case SWC_SYMM_ENCRYPT:
                        return symm(req, ctx.getKeys(), true);
                    case SWC_SYMM_DECRYPT:
                        return symm(req, ctx.getKeys(), false);
                    case SWC_HASH_INIT:
                        return hashInit(req);
                    case SWC_HASH_UPDATE:
                        return hashUpdate(req);
                    case SWC_HASH_FINAL:
                        return hashFinal(req);
                    case SWC_HMAC:
                        return hmac(req, ctx.getKeys());
                    case SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT:
                        return rsaEncrypt(req, false);
                    case SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT_OAEP:
                        return rsaEncrypt(req, true);
                    case SWC_RSA_DECRYPT:
                        return rsaDecrypt(req, ctx.getKeys());
                    case SWC_SAF_RSA_PRIVATE_KEY_DEC_OAEP:
                        return rsaDecryptOaep(req, ctx.getKeys());
                    case SWC_RSA_PRI_KEY_OPT:
                        return rsaPrivateOperation(req, ctx.getKeys());
                    case SWC_SAF_SM2_PUB_KEY_ENC:
                        return sm2Encrypt(req, false);
                    case SWC_SAF_SM2_PUB_KEY_ENC_BY_CERT:
                        return sm2Encrypt(req, true);
                    case SWC_SAF_SM2_PRI_KEY_DEC:
                        return sm2Decrypt(req, ctx.getKeys());
                    default:
                        throw new StandInException(StandInException.NOT_SUPPORTED);
                }
            }
        };
        for (int code : new int[] {SWC_SYMM_ENCRYPT, SWC_SYMM_DECRYPT, SWC_HASH_INIT, SWC_HASH_UPDATE,
                SWC_HASH_FINAL, SWC_HMAC, SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT, SWC_SAF_RSA_PUB_KEY_ENC_BY_CERT_OAEP,
                SWC_RSA_DECRYPT, SWC_SAF_RSA_PRIVATE_KEY_DEC_OAEP, SWC_RSA_PRI_KEY_OPT, SWC_SAF_SM2_PUB_KEY_ENC,
                SWC_SAF_SM2_PUB_KEY_ENC_BY_CERT, SWC_SAF_SM2_PRI_KEY_DEC}) {
            m.put(code, h);
        }
    }

    // ---------------------------------------------------------------- symmetric

    /**
     * {@code I(devAlg) I(keyType 0 given / 1 index) I(keyIndex) L0(key) L0(iv) L(data)} -> L(out).
     * Device ids: 0x2000 SM4, 0x400 AES, 0x800 DES (8-byte key) or 3DES (16/24), low byte the
     * mode (1 ECB, 2 CBC, 4 CFB, 8 OFB, 32 CTR). No padding: whole blocks only. SM1 (0x100) is
     * a hardware algorithm and, like 0x8000, is answered "algorithm not supported".
     */
    static Reply symm(Req req, Keys keys, boolean encrypt) throws Exception {
        int alg = req.nextInt();
        int keyType = req.nextInt();
        int keyIndex = req.nextInt();
        byte[] key = req.nextL();
        byte[] iv = req.nextL();
        byte[] data = req.nextL();
        if (keyType == 1) {
            key = keys.getSymmKey(keyIndex);
        } else if (keyType != 0) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "symmetric key type " + keyType);
        }
        String name;
        switch (alg & 0xFFFFFF00) {
            case 0x2000:
                name = "SM4";
                break;
            case 0x400:
                name = "AES";
                break;
            case 0x800:
                name = key.length == 8 ? "DES" : "DESede";
                break;
            default:
                throw new StandInException(StandInException.ALG_NOT_SUPPORTED, String.format("symmetric algorithm 0x%X", alg));
        }
        String mode;
        switch (alg & 0xFF) {
            case 1:
                mode = "ECB";
                break;
            case 2:
                mode = "CBC";
                break;
            case 4:
                mode = "CFB";
                break;
            case 8:
                mode = "OFB";
                break;
            case 32:
                mode = "CTR";
                break;
            default:
                throw new StandInException(StandInException.MODE_NOT_SUPPORTED, String.format("symmetric mode 0x%X", alg));
        }
        Cipher c = Cipher.getInstance(name + "/" + mode + "/NoPadding", Keys.BC);
        int block = c.getBlockSize();
        int n = key.length;
        boolean keyOk = "SM4".equals(name) ? n == 16 : "AES".equals(name) ? n == 16 || n == 24 || n == 32 : n == 8 || n == 16 || n == 24;
        if (!keyOk || data.length == 0 || data.length % block != 0 || (!"ECB".equals(mode) && iv.length != block)) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, name + "/" + mode + " key " + key.length
                    + ", iv " + iv.length + ", data " + data.length + " bytes");
        }
        int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if ("ECB".equals(mode)) {
            c.init(op, new SecretKeySpec(key, name));
        } else {
            c.init(op, new SecretKeySpec(key, name), new IvParameterSpec(iv));
        }
        return Reply.ok().l(c.doFinal(data));
    }

    // ---------------------------------------------------------------- hash and HMAC

    // The stand-in's one table of hash ids, with their JCE names and OIDs, index for index.
    private static final int[] HASH_IDS = {1, 2, 4, 8, 16, 32, 128};
    private static final String[] HASH_NAMES = {"SM3", "SHA-1", "SHA-256", "SHA-512", "SHA-384", "SHA-224", "MD5"};
    private static final ASN1ObjectIdentifier[] HASH_OIDS = {GMObjectIdentifiers.sm3, OIWObjectIdentifiers.idSHA1,
        NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha512, NISTObjectIdentifiers.id_sha384,
        NISTObjectIdentifiers.id_sha224, PKCSObjectIdentifiers.md5};

    private static int hashIndex(int hash) throws StandInException {
        for (int i = 0; i < HASH_IDS.length; i++) {
            if (HASH_IDS[i] == hash) {
                return i;
            }
        }
        throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "hash algorithm " + hash);
    }

    /** The hash id of a digest OID. */
    static int hashId(ASN1ObjectIdentifier oid) throws StandInException {
        for (int i = 0; i < HASH_OIDS.length; i++) {
            if (HASH_OIDS[i].equals(oid)) {
                return HASH_IDS[i];
            }
        }
        throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "hash algorithm " + oid);
    }

    static String hashName(int hash) throws StandInException {
        return HASH_NAMES[hashIndex(hash)];
    }

    static ASN1ObjectIdentifier hashOid(int hash) throws StandInException {
        return HASH_OIDS[hashIndex(hash)];
    }

    /** Digest of a hash id. */
    static Digest digest(int alg) throws StandInException {
        try {
            return BcDefaultDigestProvider.INSTANCE.get(new AlgorithmIdentifier(hashOid(alg)));
        } catch (OperatorCreationException e) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "hash algorithm " + alg);
        }
    }

    /** {@code I(alg) L0(id) L0(pub: I(bits) X32 Y32)} -> L(ctx). With id and key: SM3 over Z first. */
    static Reply hashInit(Req req) throws StandInException {
        int alg = req.nextInt();
        byte[] id = req.nextL();
        byte[] pub = req.nextL();
        Digest d = digest(alg);
        if (id.length > 0 || pub.length > 0) {
            if (alg != 1 || id.length == 0 || pub.length != 68) {
                throw new StandInException(StandInException.INVALID_PARAMETERS,
                        "SM3 with Z needs an ID and a 68-byte key (alg " + alg + ", id " + id.length + ", key " + pub.length + ")");
            }
            byte[] z = sm2Z(id, new BigInteger(1, Arrays.copyOfRange(pub, 4, 36)),
                    new BigInteger(1, Arrays.copyOfRange(pub, 36, 68)));
            d.update(z, 0, z.length);
        }
        return Reply.ok().l(keep(alg, d));
    }

    /** {@code I(alg) L(data) L(ctx)} -> L(new ctx). */
    static Reply hashUpdate(Req req) throws StandInException {
        int alg = req.nextInt();
        byte[] data = req.nextL();
        Digest d = take(alg, req.nextL());
        d.update(data, 0, data.length);
        return Reply.ok().l(keep(alg, d));
    }

    /** {@code I(alg) L(ctx)} -> L(digest). */
    static Reply hashFinal(Req req) throws StandInException {
        int alg = req.nextInt();
        Digest d = take(alg, req.nextL());
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return Reply.ok().l(out);
    }

    private static byte[] keep(int alg, Digest d) {
        byte[] handle = new byte[16];
        RANDOM.nextBytes(handle);
        synchronized (HASHES) {
            HASHES.put(alg + ":" + Hex.toHexString(handle), d);
        }
        return handle;
    }

    private static Digest take(int alg, byte[] handle) throws StandInException {
        Digest d;
        synchronized (HASHES) {
            d = HASHES.remove(alg + ":" + Hex.toHexString(handle));
        }
        if (d == null) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "unknown hash context for algorithm " + alg);
        }
        return d;
    }

    /** Z = SM3(ENTL || ID || a || b || Gx || Gy || x || y) on sm2p256v1 (GM/T 0003). */
    static byte[] sm2Z(byte[] id, BigInteger x, BigInteger y) {
        SM3Digest z = new SM3Digest();
        int bits = id.length * 8;
        z.update((byte) (bits >> 8));
        z.update((byte) bits);
        z.update(id, 0, id.length);
        BigInteger[] values = {SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
            SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(), x, y};
        for (BigInteger v : values) {
            byte[] b = BigIntegers.asUnsignedByteArray(32, v);
            z.update(b, 0, b.length);
        }
        byte[] out = new byte[32];
        z.doFinal(out, 0);
        return out;
    }

    /** {@code I(hashAlg) I(keyType 1 index / 0 given) I(keyIndex) L0(key) L(data)} -> L(mac). */
    static Reply hmac(Req req, Keys keys) throws StandInException {
        int alg = req.nextInt();
        int keyType = req.nextInt();
        int keyIndex = req.nextInt();
        byte[] key = req.nextL();
        byte[] data = req.nextL();
        if (keyType == 1) {
            key = keys.getSymmKey(keyIndex);
        } else if (keyType != 0 || key.length == 0) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "HMAC key type " + keyType + ", key " + key.length);
        }
        HMac mac = new HMac(digest(alg));
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return Reply.ok().l(out);
    }

    // ---------------------------------------------------------------- RSA

    /**
     * 0x322 {@code L(cert) L(data)} (PKCS#1 v1.5) and 0x354 {@code L(cert) L(data) L0(label)
     * I(hash) I(mgf1Hash)} (OAEP) -> L(cipher), with the certificate's RSA key.
     */
    static Reply rsaEncrypt(Req req, boolean oaep) throws Exception {
        PublicKey pub = Keys.parseCertificate(req.nextL()).getPublicKey();
        byte[] data = req.nextL();
        if (!"RSA".equals(pub.getAlgorithm())) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "not an RSA certificate: " + pub.getAlgorithm());
        }
        AsymmetricBlockCipher c = oaep ? oaep(req) : new PKCS1Encoding(new RSAEngine());
        c.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(pub.getEncoded()), RANDOM));
        if (data.length > c.getInputBlockSize()) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "data too long for the key: " + data.length);
        }
        return Reply.ok().l(c.processBlock(data, 0, data.length));
    }

    /** 0x44 {@code I(keyIndex, 0 = by label) L0(label) I(keyUsage 1/2) L(cipher)} -> L(plain), PKCS#1 v1.5. */
    static Reply rsaDecrypt(Req req, Keys keys) throws Exception {
        int keyIndex = req.nextInt();
        String label = req.nextLString();
        int keyUsage = req.nextInt();
        Keys.Entry e = keyIndex > 0 ? keys.rsaByIndex(keyIndex, keyUsage) : rsaEntry(keys, label, keyUsage);
        return Reply.ok().l(decrypt(new PKCS1Encoding(new RSAEngine()), e, req.nextL()));
    }

    /** 0x355 {@code L(container) I(keyUsage 1/2) L(cipher) L0(label) I(hash) I(mgf1Hash)} -> L(plain). */
    static Reply rsaDecryptOaep(Req req, Keys keys) throws Exception {
        Keys.Entry e = rsaEntry(keys, req.nextLString(), req.nextInt());
        byte[] cipher = req.nextL();
        return Reply.ok().l(decrypt(oaep(req), e, cipher));
    }

    /**
     * 0x80002 {@code I(keyIndex) I(keyUsage 0x10100/0x10200) I(pkcs1Flag=0) L0(prikey, empty)
     * L(data)} -> L(data^d mod n), as long as the modulus. Only index keys without padding.
     */
    static Reply rsaPrivateOperation(Req req, Keys keys) throws Exception {
        int keyIndex = req.nextInt();
        int keyUsage = req.nextInt();
        int pkcs1Flag = req.nextInt();
        byte[] prikey = req.nextL();
        byte[] data = req.nextL();
        if (pkcs1Flag != 0 || prikey.length != 0) {
            throw new StandInException(StandInException.NOT_SUPPORTED, "only raw operations with an index key");
        }
        RSAPrivateKey k = (RSAPrivateKey) keys.rsaByIndex(keyIndex, keyUsage).getPrivate();
        int len = (k.getModulus().bitLength() + 7) / 8;
        BigInteger m = new BigInteger(1, data);
        if (data.length != len || m.compareTo(k.getModulus()) >= 0) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "data is not below the " + len + "-byte modulus");
        }
        return Reply.ok().l(BigIntegers.asUnsignedByteArray(len, m.modPow(k.getPrivateExponent(), k.getModulus())));
    }

    /** Reads {@code L0(label) I(hash) I(mgf1Hash)} and builds the OAEP encoding. */
    private static OAEPEncoding oaep(Req req) throws StandInException {
        byte[] label = req.nextL();
        Digest hash = digest(req.nextInt());
        return new OAEPEncoding(new RSAEngine(), hash, digest(req.nextInt()), label);
    }

    private static Keys.Entry rsaEntry(Keys keys, String container, int keyUsage) throws StandInException {
        if (Keys.algOfUsage(keyUsage) != Keys.Alg.RSA) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "not an RSA key usage 0x" + Integer.toHexString(keyUsage));
        }
        return keys.byUsage(container, keyUsage);
    }

    // ---------------------------------------------------------------- SM2

    /**
     * 0x328 {@code L(SPKI) I(alg) L(data)} and 0x330 {@code L(cert) I(keyUsage) L(data)} ->
     * L(cipher), the GM/T 0009 DER {@code SEQUENCE {x, y INTEGER, hash, cipher OCTET STRING}}.
     */
    static Reply sm2Encrypt(Req req, boolean byCert) throws Exception {
        byte[] key = req.nextL();
        req.nextInt();
        byte[] data = req.nextL();
        PublicKey pub;
        if (byCert) {
            pub = Keys.parseCertificate(key).getPublicKey();
        } else {
            try {
                pub = KeyFactory.getInstance("EC", Keys.BC).generatePublic(new X509EncodedKeySpec(key));
            } catch (Exception e) {
                throw new StandInException(StandInException.INVALID_PARAMETERS, "bad public key: " + e);
            }
        }
        if (!Keys.isSm2(pub)) {
            throw new StandInException(StandInException.ALG_NOT_SUPPORTED, "not an SM2 key");
        }
        if (data.length == 0) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "no data");
        }
        return Reply.ok().l(EnvelopeHandlers.encrypt(PublicKeyFactory.createKey(pub.getEncoded()), data));
    }

    /** 0x329 {@code L0(container) I(keyUsage 0x20200/0x20800) L(cipher)} -> L(plain). */
    static Reply sm2Decrypt(Req req, Keys keys) throws Exception {
        String container = req.nextLString();
        int keyUsage = req.nextInt();
        byte[] cipher = req.nextL();
        if (Keys.algOfUsage(keyUsage) != Keys.Alg.SM2) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "not an SM2 key usage 0x" + Integer.toHexString(keyUsage));
        }
        Keys.Entry e = keys.byUsage(container, keyUsage);
        try {
            return Reply.ok().l(EnvelopeHandlers.decrypt(PrivateKeyFactory.createKey(e.getPrivate().getEncoded()), cipher));
        } catch (InvalidCipherTextException ex) {
            throw new StandInException(PRIVATE_KEY_FAILED, "SM2 decryption failed with " + e + ": " + ex.getMessage());
        } catch (RuntimeException ex) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "not an SM2 cipher: " + ex);
        }
    }

    private static byte[] decrypt(AsymmetricBlockCipher c, Keys.Entry e, byte[] cipher) throws Exception {
        CipherParameters k = PrivateKeyFactory.createKey(e.getPrivate().getEncoded());
        c.init(false, new ParametersWithRandom(k, RANDOM));
        try {
            return c.processBlock(cipher, 0, cipher.length);
        } catch (InvalidCipherTextException | DataLengthException ex) {
            throw new StandInException(PRIVATE_KEY_FAILED, "RSA decryption failed with " + e + ": " + ex.getMessage());
        }
    }
}
