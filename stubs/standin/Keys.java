// Project stand-in for the signature-verification server appliance (SVS). The appliance is a
// device and is not rebuilt here; this plain server only speaks its wire protocol on loopback.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * The stand-in's key store, generated at start: two root CAs (RSA-2048 signing RSA/ECDSA/Ed25519
 * certificates with SHA256withRSA; SM2 signing SM2 certificates with SM3withSM2), and for every
 * container of {@code [Containers]} RSA-2048, SM2 (sm2p256v1), ECDSA (secp256r1) and Ed25519
 * sign + enc key pairs with X.509 v3 certificates (CN = container name). Also the PIN store,
 * the symmetric key index store and the RSA key index. Lookups that a handler answers with
 * "key not found" throw {@link StandInException#KEY_NOT_EXIST}.
 */
public final class Keys {
    public static final String BC = "BC";

    /** Key families. */
    public enum Alg {
        RSA, SM2, ECDSA, EDDSA
    }

    // Key usage ids sent on the wire.
    public static final int RSA_SIGN = 1;
    public static final int RSA_ENC = 2;
    public static final int RSA_SIGN_USAGE = 0x10100;
    public static final int RSA_ENC_USAGE = 0x10200;
    public static final int SM2_SIGN = 0x20200;
    public static final int SM2_ENC = 0x20800;
    public static final int ECDSA_SIGN = 0x80100;
    public static final int ECDSA_ENC = 0x80200;
    public static final int EDDSA_SIGN = 0x200200;
    public static final int EDDSA_ENC = 0x200400;
    // keyType ids (0x10000042, 0x10000901): 17..24 = RSA/SM2/ECDSA/EdDSA sign, enc.
    public static final int KEYTYPE_RSA_SIGN = 17;
    /** keyType of the "server" sign / enc certificate; family = {@code [Server] certTypeAlg}. */
    public static final int CERT_TYPE_SIGN = 0x0F000001;
    public static final int CERT_TYPE_ENC = 0x0F000002;
    /** Default SM2 signer ID (GM/T 0009) used with SM3withSM2. */
    public static final byte[] SM2_DEFAULT_ID = "1234567812345678".getBytes();

    /** One key pair with its certificate. */
    public static final class Entry {
        private final String container;
        private final Alg alg;
        private final boolean sign;
        private final KeyPair keyPair;
        private final X509Certificate cert;
        private final X509Certificate issuerCert;

        Entry(String container, Alg alg, boolean sign, KeyPair keyPair, X509Certificate cert, X509Certificate issuer) {
            this.container = container;
            this.alg = alg;
            this.sign = sign;
            this.keyPair = keyPair;
            this.cert = cert;
            this.issuerCert = issuer;
        }

        public String getContainer() {
            return container;
        }

        public Alg getAlg() {
            return alg;
        }

        public PrivateKey getPrivate() {
            return keyPair.getPrivate();
        }

        public PublicKey getPublic() {
            return keyPair.getPublic();
        }

        public X509Certificate getCertificate() {
            return cert;
        }

        /** DER of the certificate. */
        public byte[] getCertDer() {
            try {
                return cert.getEncoded();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The CA certificate that issued this one. */
        public X509Certificate getIssuerCert() {
            return issuerCert;
        }

        /** The wire key usage id (RSA: 0x10100 / 0x10200). */
        public int getKeyUsage() {
            return usageOf(alg, sign);
        }

        /** The keyType id 17..24. */
        public int getKeyType() {
            return KEYTYPE_RSA_SIGN + alg.ordinal() * 2 + (sign ? 0 : 1);
        }

        /** e.g. "SVS_KEY_sm2_sign". */
        public String getName() {
            return container + "_" + alg.name().toLowerCase(Locale.ROOT) + "_" + (sign ? "sign" : "enc");
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /** A named key holder: eight entries plus its PIN. */
    public static final class Container {
        private final String name;
        private final Entry[] entries = new Entry[8];
        private final int maxRetries;
        private byte[] pinHash;
        private int retriesLeft;

        Container(String name, String pin, int maxRetries) {
            this.name = name;
            this.maxRetries = maxRetries;
            this.pinHash = sm3(pin.getBytes());
            this.retriesLeft = maxRetries;
        }

        public String getName() {
            return name;
        }

        public Entry get(Alg alg, boolean sign) {
            return entries[alg.ordinal() * 2 + (sign ? 0 : 1)];
        }

        public List<Entry> entries() {
            List<Entry> l = new ArrayList<Entry>();
            Collections.addAll(l, entries);
            return l;
        }

        /** Subject DN shared by all of this container's certificates. */
        public X500Name getSubject() {
            return X500Name.getInstance(entries[0].cert.getSubjectX500Principal().getEncoded());
        }

        /**
         * Checks SM3(PIN) as the client sends it. A match resets the retry counter; a miss
         * decrements it. Once it reaches 0 the container is locked and every check fails.
         */
        public synchronized boolean verifyPin(byte[] sm3Pin) {
            if (retriesLeft <= 0) {
                return false;
            }
            if (sm3Pin != null && MessageDigest.isEqual(pinHash, sm3Pin)) {
                retriesLeft = maxRetries;
                return true;
            }
            retriesLeft--;
            return false;
        }

        public synchronized int getRetriesLeft() {
            return retriesLeft;
        }

        /** Sets a new SM3(PIN) and resets the retry counter. */
        public synchronized void setPinHash(byte[] sm3Pin) {
            pinHash = sm3Pin.clone();
            retriesLeft = maxRetries;
        }
    }

    private final Map<String, Container> containers = new LinkedHashMap<String, Container>();
    private final KeyPair rsaCaKeys;
    private final KeyPair sm2CaKeys;
    private final X509Certificate rsaCa;
    private final X509Certificate sm2Ca;
    private final List<X509Certificate> trusted = new CopyOnWriteArrayList<X509Certificate>();
    private final Map<Integer, byte[]> symmKeys = new ConcurrentHashMap<Integer, byte[]>();
    private final Map<Integer, String> rsaIndex = new ConcurrentHashMap<Integer, String>();
    private final Alg certTypeAlg;
    private final SecureRandom random = new SecureRandom();

    /** Adds the BouncyCastle provider (as the last provider) if it is not there yet. */
    public static void ensureProvider() {
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Generates the whole key store from the settings. */
    public static Keys generate(Settings settings) throws Exception {
        ensureProvider();
        return new Keys(settings);
    }

    private Keys(Settings settings) throws Exception {
        int maxRetries = settings.getInt("Server", "pinRetries", 10);
        certTypeAlg = parseAlg(settings.get("Server", "certTypeAlg", "SM2"));
        List<String> names = new ArrayList<String>(settings.getSection("Containers").keySet());

        // Key pairs: [0] RSA CA, [1] SM2 CA, then 8 per container in Entry order. RSA is the slow
        // part, so everything is generated on a small pool.
        List<Callable<KeyPair>> jobs = new ArrayList<Callable<KeyPair>>();
        jobs.add(keyJob(Alg.RSA));
        jobs.add(keyJob(Alg.SM2));
        for (int c = 0; c < names.size(); c++) {
            for (Alg a : Alg.values()) {
                jobs.add(keyJob(a));
                jobs.add(keyJob(a));
            }
        }
        int threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors()));
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        List<KeyPair> pairs = new ArrayList<KeyPair>();
        try {
            for (Future<KeyPair> f : pool.invokeAll(jobs)) {
                pairs.add(f.get());
            }
        } finally {
            pool.shutdown();
        }

        Date from = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        Date caTo = new Date(from.getTime() + 20L * 365 * 24 * 3600 * 1000);
        Date eeTo = new Date(from.getTime() + 10L * 365 * 24 * 3600 * 1000);
        rsaCaKeys = pairs.get(0);
        sm2CaKeys = pairs.get(1);
        rsaCa = selfSigned(dn("StandIn RSA Root CA", true), rsaCaKeys, "SHA256withRSA", from, caTo);
        sm2Ca = selfSigned(dn("StandIn SM2 Root CA", true), sm2CaKeys, "SM3withSM2", from, caTo);
        trusted.add(rsaCa);
        trusted.add(sm2Ca);

        Map<String, String> pins = settings.getSection("Containers");
        int k = 2;
        for (String name : names) {
            String pin = pins.get(name);
            Container c = new Container(name, pin == null || pin.isEmpty() ? "11111111" : pin, maxRetries);
            X500Name subject = dn(name, false);
            for (Alg a : Alg.values()) {
                for (int s = 0; s < 2; s++) {
                    boolean sign = s == 0;
                    KeyPair kp = pairs.get(k++);
                    X509Certificate cert = issue(subject, kp.getPublic(), sign, from, eeTo);
                    X509Certificate issuer = a == Alg.SM2 ? sm2Ca : rsaCa;
                    c.entries[a.ordinal() * 2 + s] = new Entry(name, a, sign, kp, cert, issuer);
                }
            }
            containers.put(name, c);
        }

        for (Map.Entry<String, String> e : settings.getSection("SymmKeys").entrySet()) {
            symmKeys.put(Settings.parseInt(e.getKey()), Hex.decode(e.getValue().replace(" ", "")));
        }
        for (Map.Entry<String, String> e : settings.getSection("RsaKeys").entrySet()) {
            rsaIndex.put(Settings.parseInt(e.getKey()), e.getValue());
        }
    }

    // ---------------------------------------------------------------- lookups

    /** Container names in settings order. */
    public List<String> containerNames() {
        return new ArrayList<String>(containers.keySet());
    }

    /** The container of that exact name, or null. */
    public Container container(String name) {
        return name == null ? null : containers.get(name);
    }

    /**
     * Resolves a label the client may send as a container name: the exact name, a subject DN
     * of one of its certificates (any RDN order), or {@code "<issuerDN>;<serial hex>"} (MOF).
     * Returns null if nothing matches.
     */
    public Container findContainer(String label) {
        if (label == null) {
            return null;
        }
        Container c = containers.get(label);
        if (c != null) {
            return c;
        }
        int semi = label.lastIndexOf(';');
        if (semi > 0) {
            try {
                X500Name issuer = new X500Name(BCStyle.INSTANCE, label.substring(0, semi).trim());
                Entry e = byIssuerSerial(issuer, new BigInteger(label.substring(semi + 1).trim(), 16));
                return e == null ? null : containers.get(e.getContainer());
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        if (label.indexOf('=') > 0) {
            try {
                return bySubject(new X500Name(BCStyle.INSTANCE, label));
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Entry by container label (see {@link #findContainer}) and key usage id: RSA 1/0x10100 sign,
     * 2/0x10200 enc; SM2 0x20200/0x20800; ECDSA 0x80100/0x80200; EdDSA 0x200200/0x200400.
     */
    public Entry byUsage(String container, int keyUsage) throws StandInException {
        Alg a = algOfUsage(keyUsage);
        if (a == null) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "unknown key usage 0x" + Integer.toHexString(keyUsage));
        }
        return need(container).get(a, isSignUsage(keyUsage));
    }

    /** Entry by container label and keyType id 17..24 or 0x0F000001 / 0x0F000002. */
    public Entry byKeyType(String container, int keyType) throws StandInException {
        Container c = need(container);
        if (keyType == CERT_TYPE_SIGN || keyType == CERT_TYPE_ENC) {
            return c.get(certTypeAlg, keyType == CERT_TYPE_SIGN);
        }
        int i = keyType - KEYTYPE_RSA_SIGN;
        if (i < 0 || i > 7) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "unknown key type " + keyType);
        }
        return c.entries[i];
    }

    /** Entry whose certificate has this issuer and serial number, or null. */
    public Entry byIssuerSerial(X500Name issuer, BigInteger serial) {
        String key = dnKey(issuer);
        for (Container c : containers.values()) {
            for (Entry e : c.entries) {
                if (e.cert.getSerialNumber().equals(serial)
                        && dnKey(X500Name.getInstance(e.cert.getIssuerX500Principal().getEncoded())).equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Container whose certificates carry this subject DN (RDN order ignored), or null. */
    public Container bySubject(X500Name subject) {
        String key = dnKey(subject);
        for (Container c : containers.values()) {
            if (dnKey(c.getSubject()).equals(key)) {
                return c;
            }
        }
        return null;
    }

    /** Entry whose certificate is this one (same DER), or null. */
    public Entry byCertificate(X509Certificate cert) {
        try {
            byte[] der = cert.getEncoded();
            for (Container c : containers.values()) {
                for (Entry e : c.entries) {
                    if (java.util.Arrays.equals(der, e.cert.getEncoded())) {
                        return e;
                    }
                }
            }
        } catch (Exception ignored) {
            // unreadable certificate: no match
        }
        return null;
    }

    /** RSA key by index ({@code [RsaKeys]}); keyUsage 1/0x10100 = sign pair, 2/0x10200 = enc pair. */
    public Entry rsaByIndex(int index, int keyUsage) throws StandInException {
        String name = rsaIndex.get(index);
        if (name == null || containers.get(name) == null) {
            throw new StandInException(StandInException.KEY_NOT_EXIST, "no RSA key at index " + index);
        }
        if (algOfUsage(keyUsage) != Alg.RSA) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "not an RSA key usage 0x" + Integer.toHexString(keyUsage));
        }
        return containers.get(name).get(Alg.RSA, isSignUsage(keyUsage));
    }

    /** Symmetric key at an index ({@code [SymmKeys]} or set at run time). */
    public byte[] getSymmKey(int index) throws StandInException {
        byte[] k = symmKeys.get(index);
        if (k == null) {
            throw new StandInException(StandInException.KEY_NOT_EXIST, "no symmetric key at index " + index);
        }
        return k.clone();
    }

    public void setSymmKey(int index, byte[] key) {
        symmKeys.put(index, key.clone());
    }

    // ---------------------------------------------------------------- CAs and trust

    public X509Certificate getRsaCaCert() {
        return rsaCa;
    }

    public X509Certificate getSm2CaCert() {
        return sm2Ca;
    }

    /**
     * Chain check: the certificate is within its validity dates and is a trusted certificate or
     * is signed by one (itself within its dates). Returns the trusted certificate that vouches
     * for it; otherwise throws {@link StandInException#VERIFY_FAILED}.
     */
    public X509Certificate verifyCertificate(X509Certificate cert) throws StandInException {
        Date now = new Date();
        if (now.before(cert.getNotBefore())) {
            throw new StandInException(StandInException.VERIFY_FAILED, "certificate not yet valid");
        }
        if (now.after(cert.getNotAfter())) {
            throw new StandInException(StandInException.VERIFY_FAILED, "certificate expired");
        }
        try {
            X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
            for (X509Certificate ca : trusted) {
                if (java.util.Arrays.equals(ca.getEncoded(), cert.getEncoded())) {
                    return ca;
                }
            }
            for (X509Certificate ca : trusted) {
                if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
                        || now.before(ca.getNotBefore()) || now.after(ca.getNotAfter())) {
                    continue;
                }
                try {
                    if (holder.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(ca.getPublicKey()))) {
                        return ca;
                    }
                } catch (Exception ignored) {
                    // key of another family: try the next CA
                }
            }
        } catch (Exception e) {
            throw new StandInException(StandInException.VERIFY_FAILED, "unreadable certificate: " + e);
        }
        throw new StandInException(StandInException.VERIFY_FAILED, "not issued by a trusted CA");
    }

    /** Parses a certificate sent as DER, PEM or Base64 text (BC provider, so SM2 keys work). */
    public static X509Certificate parseCertificate(byte[] data) throws StandInException {
        if (data == null || data.length == 0) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "empty certificate");
        }
        try {
            byte[] der = data;
            if (data[0] != 0x30) {
                String text = new String(data, "US-ASCII").replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
                der = Base64.decode(text);
            }
            X509CertificateHolder holder = new X509CertificateHolder(der);
            return new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
        } catch (Exception e) {
            throw new StandInException(StandInException.INVALID_PARAMETERS, "bad certificate: " + e);
        }
    }

    /**
     * Issues an end-entity certificate from the matching CA (SM2 keys from the SM2 CA, all
     * others from the RSA CA). Tests can use it for extra, expired or not-yet-valid certificates.
     */
    public X509Certificate issue(X500Name subject, PublicKey pub, boolean sign, Date notBefore, Date notAfter) throws Exception {
        boolean sm2 = isSm2(pub);
        X509Certificate ca = sm2 ? sm2Ca : rsaCa;
        KeyPair caKeys = sm2 ? sm2CaKeys : rsaCaKeys;
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, serial(), notBefore, notAfter, subject, pub);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(sign ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));
        b.addExtension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(pub));
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(ca));
        ContentSigner signer = new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC).build(caKeys.getPrivate());
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(signer));
    }

    /** Writes ca_rsa.cer, ca_sm2.cer and {@code <container>_<rsa|sm2|ecdsa|eddsa>_<sign|enc>.cer} (DER). */
    public void writeCertificates(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try {
            write(new File(dir, "ca_rsa.cer"), rsaCa.getEncoded());
            write(new File(dir, "ca_sm2.cer"), sm2Ca.getEncoded());
            for (Container c : containers.values()) {
                for (Entry e : c.entries) {
                    write(new File(dir, e.getName().replaceAll("[^A-Za-z0-9_.-]", "_") + ".cer"), e.cert.getEncoded());
                }
            }
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Family of a key usage id, or null if unknown. */
    public static Alg algOfUsage(int keyUsage) {
        switch (keyUsage) {
            case RSA_SIGN:
            case RSA_ENC:
            case RSA_SIGN_USAGE:
            case RSA_ENC_USAGE:
                return Alg.RSA;
            case SM2_SIGN:
            case SM2_ENC:
                return Alg.SM2;
            case ECDSA_SIGN:
            case ECDSA_ENC:
                return Alg.ECDSA;
            case EDDSA_SIGN:
            case EDDSA_ENC:
                return Alg.EDDSA;
            default:
                return null;
        }
    }

    /** True for the sign usages (1, 0x10100, 0x20200, 0x80100, 0x200200). */
    public static boolean isSignUsage(int keyUsage) {
        return keyUsage == RSA_SIGN || keyUsage == RSA_SIGN_USAGE || keyUsage == SM2_SIGN
                || keyUsage == ECDSA_SIGN || keyUsage == EDDSA_SIGN;
    }

    /** Wire key usage id of a family and role (RSA gives 0x10100 / 0x10200). */
    public static int usageOf(Alg alg, boolean sign) {
        switch (alg) {
            case RSA:
                return sign ? RSA_SIGN_USAGE : RSA_ENC_USAGE;
            case SM2:
                return sign ? SM2_SIGN : SM2_ENC;
            case ECDSA:
                return sign ? ECDSA_SIGN : ECDSA_ENC;
            default:
                return sign ? EDDSA_SIGN : EDDSA_ENC;
        }
    }

    public static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /** True if the public key is on sm2p256v1. */
    public static boolean isSm2(PublicKey pub) {
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(pub.getEncoded());
            return spki.getAlgorithm().getParameters() != null
                    && GMObjectIdentifiers.sm2p256v1.equals(spki.getAlgorithm().getParameters().toASN1Primitive());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Canonical form of a DN for comparisons: sorted "oid=value" pairs, case-folded. */
    static String dnKey(X500Name name) {
        List<String> parts = new ArrayList<String>();
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                parts.add(tv.getType().getId() + "=" + IETFUtils.valueToString(tv.getValue()).toLowerCase(Locale.ROOT));
            }
        }
        Collections.sort(parts);
        return parts.toString();
    }

    private Container need(String label) throws StandInException {
        Container c = findContainer(label);
        if (c == null) {
            throw new StandInException(StandInException.KEY_NOT_EXIST, "no container '" + label + "'");
        }
        return c;
    }

    private static Alg parseAlg(String s) {
        String u = s.trim().toUpperCase(Locale.ROOT);
        return "ED25519".equals(u) ? Alg.EDDSA : Alg.valueOf(u);
    }

    private static Callable<KeyPair> keyJob(final Alg alg) {
        return new Callable<KeyPair>() {
            @Override
            public KeyPair call() throws Exception {
                return newKeyPair(alg);
            }
        };
    }

    /** A fresh key pair of a family (RSA-2048, sm2p256v1, secp256r1, Ed25519). */
    public static KeyPair newKeyPair(Alg alg) throws Exception {
        ensureProvider();
        KeyPairGenerator g;
        switch (alg) {
            case RSA:
                // the JDK's generator: about twice as fast as BC's, and BC signs with its keys
                g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                break;
            case SM2:
                g = KeyPairGenerator.getInstance("EC", BC);
                g.initialize(new ECGenParameterSpec("sm2p256v1"));
                break;
            case ECDSA:
                g = KeyPairGenerator.getInstance("EC", BC);
                g.initialize(new ECGenParameterSpec("secp256r1"));
                break;
            default:
                g = KeyPairGenerator.getInstance("Ed25519", BC);
                break;
        }
        return g.generateKeyPair();
    }

    private static X500Name dn(String cn, boolean ca) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        b.addRDN(BCStyle.C, "CN");
        b.addRDN(BCStyle.ST, "Beijing");
        b.addRDN(BCStyle.L, "Haidian");
        b.addRDN(BCStyle.O, "Quatetix StandIn");
        b.addRDN(BCStyle.OU, ca ? "StandIn CA" : "SVS StandIn");
        b.addRDN(BCStyle.CN, cn);
        if (ca) {
            b.addRDN(BCStyle.EmailAddress, "ca@standin.invalid");
        }
        return b.build();
    }

    private X509Certificate selfSigned(X500Name name, KeyPair kp, String sigAlg, Date from, Date to) throws Exception {
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), from, to, name, kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
        ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(kp.getPrivate());
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(signer));
    }

    private BigInteger serial() {
        return new BigInteger(64, random).setBit(62);
    }

    private static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
