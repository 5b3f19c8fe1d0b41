/*
 * Computes the SM2 signer's SM3 hash on the client side. sm3ByKey passes the public key's point
 * coordinates and the default user ID to SM3Digest.addId, then hashes the data. sm3ByCert first
 * takes the key from a certificate, and getCertFromSignedData pulls a certificate out of a
 * SignedData blob. loadJCE registers BouncyCastle for this work.
 */
package com.quatetix.svs;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.digests.SM3Digest;
import com.quatetix.swsvs.util.BigIntegerUtil;
import com.quatetix.swsvs.util.Bytes;

import java.security.Security;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Client-side SM3 with the SM2 Z value (used when [Sign] signdigest = 1) and the provider it needs.
 */
public class JCEUtils {

    /** Registers BouncyCastle when it is not yet registered. */
    public static void loadJCE() {
        // The check means repeated calls add the provider only once.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** SM3(Z_A || data), Z_A from the default user ID and the SM2 public key (SubjectPublicKeyInfo DER). */
    public static byte[] sm3ByKey(byte[] data, byte[] pubKey) throws SVSException {
        byte[] point = SVSUtils.d2i_sm2Pubkey(pubKey);
        SM3Digest sm3 = new SM3Digest();
        // Bytes 1 to 32 and 33 to 64 of the point are read as x and y, so the point must be at
        // least 65 bytes, or subbytes throws IndexOutOfBoundsException. They are read unsigned, so
        // a high first bit does not make a coordinate negative.
        sm3.addId(BigIntegerUtil.toPositiveInteger(Bytes.subbytes(point, 1, 32)),
                BigIntegerUtil.toPositiveInteger(Bytes.subbytes(point, 33, 32)),
                GlobalData.DEFAULT_SM3_USER_ID.getBytes());
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        return hash;
    }

    /** sm3ByKey with the public key of a DER certificate. */
    public static byte[] sm3ByCert(byte[] data, byte[] cert) throws SVSException {
        try {
            // An SVSException from sm3ByKey passes through unchanged; any other failure, such as
            // bad certificate DER or a short point, becomes an SVSException with
            // SWR_INVALID_PARAMETERS.
            return sm3ByKey(data, Certificate.getInstance(cert).getSubjectPublicKeyInfo().getEncoded());
        } catch (SVSException e) {
            throw e;
        } catch (Exception e) {
            throw new SVSException("证书格式错误", e, SwError.SWR_INVALID_PARAMETERS);
        }
    }

    /** The DER of the first certificate of a PKCS#7 or GM/T 0010 SignedData. */
    public static byte[] getCertFromSignedData(byte[] derP7) throws SVSException {
        try {
            SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(derP7).getContent());
            ASN1Set certs = signedData.getCertificates();
            // A missing or empty certificate set is refused with the same error code as a parse
            // failure.
            if (certs == null || certs.size() == 0) {
                throw new SVSException("签名数据中没有证书", SwError.SWR_INVALID_PARAMETERS);
            }
            ASN1Encodable first = certs.getObjectAt(0);
            // Takes the first element in encoded order and re-encodes it on its own.
            return first.toASN1Primitive().getEncoded();
        } catch (SVSException e) {
            throw e;
        } catch (Exception e) {
            throw new SVSException("签名数据格式错误", e, SwError.SWR_INVALID_PARAMETERS);
        }
    }
}
