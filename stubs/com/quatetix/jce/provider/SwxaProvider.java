/*
 * Replacement for the maker's hardware-backed JCE provider "SwxaJCE", which can't be had. It hands
 * the algorithms its callers (PKCS7, MOFCustomClient, RecipientInfo) ask of that name on to
 * BouncyCastle's software classes. SM1 exists only in hardware: nothing is registered for it, so
 * requests for it fail as not supported.
 */
package com.quatetix.jce.provider;

import java.security.Provider;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;

public class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String BC = "org.bouncycastle.jcajce.provider.";

    /** SM4 in CBC mode with PKCS#5 padding, the cipher of the SM4 content-encryption OID. */
    public static final class SM4CBC extends BaseBlockCipher {
        public SM4CBC() {
            super(CBCBlockCipher.newInstance(new SM4Engine()), 128);
        }
    }

    public SwxaProvider() {
        this(null, null);
    }

    /** Both arguments are ignored (the hardware provider's settings). */
    public SwxaProvider(String a, String b) {
        super("SwxaJCE", 1.0, "SwxaJCE replacement on BouncyCastle");

        put("MessageDigest.SM3", BC + "digest.SM3$Digest");
        put("MessageDigest.SHA-1", BC + "digest.SHA1$Digest");
        put("MessageDigest.SHA-256", BC + "digest.SHA256$Digest");

        put("Signature.SM3WITHSM2", BC + "asymmetric.ec.GMSignatureSpi$sm3WithSM2");
        put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WITHSM2");
        put("Signature.SHA1WITHRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA1");
        put("Signature.SHA256WITHRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA256");
        put("CertificateFactory.X.509", BC + "asymmetric.x509.CertificateFactory");
        put("Alg.Alias.CertificateFactory.X509", "X.509");

        // RSA key transport of the content-encryption key (PKCS#1 v1.5).
        put("Cipher.RSA", BC + "asymmetric.rsa.CipherSpi$NoPadding");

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
