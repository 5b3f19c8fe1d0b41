/*
 * Replacement for the maker's hardware-backed JCE provider "SwxaJCE", which can't be had. It hands
 * the algorithms its callers (PKCS7, MOFCustomClient, RecipientInfo) ask of that name on to
 * BouncyCastle's software classes, and holds the SM2 public-key cipher BouncyCastle lacks in the
 * GM/T 0009 ciphertext form. SM1 exists only in hardware: nothing is registered for it, so
 * requests for it fail as not supported.
 */
package com.quatetix.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Each algorithm is a string entry mapping a JCA service name to a class name, so the JCA loads
 * BouncyCastle's SPI classes by reflection when a caller asks for this provider by name, and OID
 * names reach them through Alg.Alias entries. Two SPI classes are nested here. SM4CBC wraps
 * BouncyCastle's SM4 engine in CBC for the SM4 OID. SM2Cipher buffers all input until doFinal, and
 * each init discards what was buffered. It converts between BouncyCastle's C1C3C2 byte string
 * (0x04, 32-byte x, 32-byte y, 32-byte C3, then C2) and the DER SEQUENCE: a 5-byte plaintext gives
 * a 102-byte string whose last 5 bytes become the cipherText octets. Any failure inside SM2
 * encryption or decryption surfaces as BadPaddingException.
 */
public class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String BC = "org.bouncycastle.jcajce.provider.";

    /** SM4 in CBC mode with PKCS#5 padding, the cipher of the SM4 content-encryption OID. */
    public static final class SM4CBC extends BaseBlockCipher {
        public SM4CBC() {
            super(CBCBlockCipher.newInstance(new SM4Engine()), 128);
        }
    }

    /**
     * SM2 public-key encryption (1.2.156.10197.1.301.3). The ciphertext is GM/T 0009's DER
     * SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING, cipherText OCTET STRING }.
     */
    public static final class SM2Cipher extends CipherSpi {
        private final ByteArrayOutputStream input = new ByteArrayOutputStream();
        private boolean encrypt;
        private CipherParameters key;

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
            if (encrypt ? !(key instanceof PublicKey) : !(key instanceof PrivateKey)) {
                throw new InvalidKeyException("SM2 " + (encrypt ? "encryption takes a public key" : "decryption takes a private key"));
            }
            this.key = encrypt ? new ParametersWithRandom(ECUtil.generatePublicKeyParameter((PublicKey) key), random)
                    : ECUtil.generatePrivateKeyParameter((PrivateKey) key);
            input.reset();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] in, int off, int len) {
            input.write(in, off, len);
            return new byte[0];
        }

        @Override
        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) {
            input.write(in, off, len);
            return 0;
        }

        @Override
        protected byte[] engineDoFinal(byte[] in, int off, int len) throws BadPaddingException {
            input.write(in, off, len);
            byte[] data = input.toByteArray();
            input.reset();
            try {
                return encrypt ? encrypt(key, data) : decrypt(key, data);
            } catch (Exception e) {
                throw new BadPaddingException("SM2 " + (encrypt ? "encryption" : "decryption") + " failed: " + e.getMessage());
            }
        }

        /** Encrypts to the DER form; pub is the public key with its random. */
        public static byte[] encrypt(CipherParameters pub, byte[] data) throws IOException, InvalidCipherTextException {
            SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
            sm2.init(true, pub);
            byte[] c = sm2.processBlock(data, 0, data.length);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
            v.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
            v.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        }

        /** Decrypts the DER form. */
        public static byte[] decrypt(CipherParameters key, byte[] data) throws InvalidCipherTextException {
            ASN1Sequence s = ASN1Sequence.getInstance(data);
            byte[] c = Arrays.concatenate(new byte[] {4},
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue()),
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue()));
            c = Arrays.concatenate(c, ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets(),
                    ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets());
            SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
            sm2.init(false, key);
            return sm2.processBlock(c, 0, c.length);
        }

        @Override
        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws ShortBufferException, BadPaddingException {
            byte[] result = engineDoFinal(in, off, len);
            if (out.length - outOff < result.length) {
                throw new ShortBufferException("SM2 output needs " + result.length + " bytes");
            }
            System.arraycopy(result, 0, out, outOff, result.length);
            return result.length;
        }

        @Override
        protected int engineGetOutputSize(int len) {
            // C1 (65), C3 (32) and the DER framing around C2.
            return input.size() + len + 128;
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException("SM2 has no mode " + mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException("SM2 has no padding " + padding);
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }
    }

    public SwxaProvider() {
        this(null, null);
    }

    /** Both arguments are ignored (the hardware provider's settings). */
    public SwxaProvider(String a, String b) {
        super("SwxaJCE", 1.0, "SwxaJCE replacement on BouncyCastle");

        put("MessageDigest.SM3", BC + "digest.SM3$Digest");
        put("Alg.Alias.MessageDigest.1.2.156.10197.1.401.1", "SM3");
        put("MessageDigest.SHA-1", BC + "digest.SHA1$Digest");
        put("MessageDigest.SHA-256", BC + "digest.SHA256$Digest");

        put("Signature.SM3WITHSM2", BC + "asymmetric.ec.GMSignatureSpi$sm3WithSM2");
        put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WITHSM2");
        put("Signature.SHA1WITHRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA1");
        put("Signature.SHA256WITHRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA256");
        put("Signature.SHA1WITHECDSA", BC + "asymmetric.ec.SignatureSpi$ecDSA");
        put("Signature.SHA256WITHECDSA", BC + "asymmetric.ec.SignatureSpi$ecDSA256");
        put("CertificateFactory.X.509", BC + "asymmetric.x509.CertificateFactory");
        put("Alg.Alias.CertificateFactory.X509", "X.509");

        // RSA key transport of the content-encryption key (PKCS#1 v1.5).
        put("Cipher.RSA", BC + "asymmetric.rsa.CipherSpi$NoPadding");
        put("Cipher.SM2", SM2Cipher.class.getName());
        put("Alg.Alias.Cipher.1.2.156.10197.1.301.3", "SM2");

        put("KeyGenerator.SM4", BC + "symmetric.SM4$KeyGen");
        put("Cipher.SM4", BC + "symmetric.SM4$ECB");
        put("AlgorithmParameters.SM4", BC + "symmetric.SM4$AlgParams");
        put("Cipher.1.2.156.10197.1.104", SM4CBC.class.getName());
        put("Alg.Alias.KeyGenerator.1.2.156.10197.1.104", "SM4");
        put("Alg.Alias.AlgorithmParameters.1.2.156.10197.1.104", "SM4");

        put("KeyGenerator.AES", BC + "symmetric.AES$KeyGen");
        put("Cipher.AES", BC + "symmetric.AES$ECB");
        put("AlgorithmParameters.AES", BC + "symmetric.AES$AlgParams");
        put("KeyGenerator.DESEDE", BC + "symmetric.DESede$KeyGenerator");
        put("Cipher.DESEDE", BC + "symmetric.DESede$ECB");
        put("AlgorithmParameters.DESEDE", BC + "symmetric.util.IvAlgorithmParameters");
    }
}
