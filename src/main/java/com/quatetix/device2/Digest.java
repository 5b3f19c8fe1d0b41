/*
 * Contract shared by the SM3 and BouncyCastle-backed digests: feed bytes with update, finish with
 * doFinal, and reset to discard unfinished input.
 */
package com.quatetix.device2;

/**
 * A message digest: data in, a fixed-size hash out.
 */
public interface Digest
{
    String getAlgorithmName();

    int getDigestSize();

    void update(byte in);

    void update(byte[] in, int inOff, int len);

    /**
     * Writes the hash at outOff and resets the digest.
     *
     * @return the number of bytes written
     */
    int doFinal(byte[] out, int outOff);

    void reset();
}
