package com.quatetix.device2.digests;

import com.quatetix.device2.Digest;

/**
 * A Digest that also reports the byte length of its internal buffer.
 */
public interface ExtendedDigest
    extends Digest
{
    /**
     * return the size, in bytes, of the internal buffer used by this digest.
     *
     * @return byte length of an internal buffer.
     */
    int getByteLength();
}
