/*
 * Maps a numeric algorithm id to a digest. SM3 comes from this package and the other algorithms
 * come from BouncyCastle behind a forwarding adapter, so callers see one Digest type.
 */
package com.quatetix.device2;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.SwError;
import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.digests.ExtendedDigest;
import com.quatetix.device2.digests.SM3Digest;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * Digests by algorithm id: 1 SM3, 2 SHA-1, 4 SHA-256, 8 SHA-512, 16 SHA-384, 32 SHA-224, 128 MD5.
 */
public class HashFactory
{
    /**
     * Each call builds a new digest, so instances are never shared between callers; an unknown id
     * throws with SDR_ALGNOTSUPPORT, and 64, for example, is shown as [0x00000040].
     */
    public static Digest getInstance(int algorithmId) throws CryptoException
    {
        switch (algorithmId)
        {
        case GlobalData.SGD_SM3:
            // Returned directly because this SM3Digest already implements the package's
            // ExtendedDigest; a caller needing addId must cast.
            return new SM3Digest();
        case GlobalData.SGD_SHA1:
            return new Adapter(new SHA1Digest());
        case GlobalData.SGD_SHA256:
            return new Adapter(new SHA256Digest());
        case GlobalData.SGD_SHA512:
            return new Adapter(new SHA512Digest());
        case GlobalData.SGD_SHA384:
            return new Adapter(new SHA384Digest());
        case GlobalData.SGD_SHA224:
            return new Adapter(new SHA224Digest());
        case GlobalData.SGD_MD5:
            return new Adapter(new MD5Digest());
        default:
            throw new CryptoException(String.format("不支持的摘要算法[0x%08x]", algorithmId), SwError.SDR_ALGNOTSUPPORT);
        }
    }

    /**
     * Needed because BouncyCastle's digests implement BouncyCastle's ExtendedDigest, not this
     * package's; every method forwards unchanged.
     */
    private static class Adapter implements ExtendedDigest
    {
        private final org.bouncycastle.crypto.ExtendedDigest digest;

        Adapter(org.bouncycastle.crypto.ExtendedDigest digest)
        {
            this.digest = digest;
        }

        public String getAlgorithmName() { return digest.getAlgorithmName(); }
        public int getDigestSize() { return digest.getDigestSize(); }
        /**
         * The internal block size the digest compresses, e.g. 64 for SHA-256 and 128 for SHA-384
         * and SHA-512.
         */
        public int getByteLength() { return digest.getByteLength(); }
        public void update(byte in) { digest.update(in); }
        public void update(byte[] in, int inOff, int len) { digest.update(in, inOff, len); }
        public int doFinal(byte[] out, int outOff) { return digest.doFinal(out, outOff); }
        public void reset() { digest.reset(); }
    }
}
