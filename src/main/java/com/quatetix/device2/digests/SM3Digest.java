/*
 * Extends BouncyCastle's SM3 with addId, which must run on a new or reset digest before any
 * message bytes; doFinal resets, so each new hash needs addId again.
 */
package com.quatetix.device2.digests;

import com.quatetix.device2.bean.GlobalData;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * SM3, with addId to hash the SM2 signer's Z value first.
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest implements ExtendedDigest
{
    /**
     * Feeds Z = SM3(ENTL || ID || a || b || Gx || Gy || x || y) on the SM2 curve of GlobalData,
     * so that the data hashed next gives e = SM3(Z || M).
     */
    public void addId(BigInteger x, BigInteger y, byte[] userId)
    {
        org.bouncycastle.crypto.digests.SM3Digest z = new org.bouncycastle.crypto.digests.SM3Digest();
        // ENTL is the ID length in bits as two big-endian bytes, so a 16-byte ID gives 128, fed as
        // 0x00 then 0x80; only the low 16 bits are kept.
        int bits = userId.length * 8;
        z.update((byte) (bits >> 8));
        z.update((byte) bits);
        z.update(userId, 0, userId.length);
        for (BigInteger v : new BigInteger[] {GlobalData.a, GlobalData.b, GlobalData.Gx, GlobalData.Gy, x, y})
        {
            // Each curve value and key coordinate is left-padded with zeros to exactly 32 bytes.
            byte[] b = BigIntegers.asUnsignedByteArray(32, v);
            z.update(b, 0, b.length);
        }
        byte[] za = new byte[32];
        z.doFinal(za, 0);
        // Only the 32-byte Z enters this digest's state; the helper digest z is then discarded.
        update(za, 0, za.length);
    }
}
