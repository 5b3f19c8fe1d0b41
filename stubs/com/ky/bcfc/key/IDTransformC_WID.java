/*
 * Replacement for an outside product that can't be had: the maker's "TransformC" work-ID
 * transform, whose algorithm the SDK does not carry. This stand-in derives the 16 bytes that its
 * callers need from its three inputs: the first 16 bytes of SM3(workId || keyType || keyVer).
 * It is not the product's transform, so its results match no other installation.
 */
package com.ky.bcfc.key;

import java.nio.charset.Charset;

import org.bouncycastle.crypto.digests.SM3Digest;

public class IDTransformC_WID {

    private final String workId;
    private final byte keyType;
    private final byte keyVer;

    public IDTransformC_WID(String workId, byte keyType, byte keyVer) {
        this.workId = workId;
        this.keyType = keyType;
        this.keyVer = keyVer;
    }

    /** The 16 derived bytes. */
    public byte[] Process() {
        SM3Digest sm3 = new SM3Digest();
        byte[] id = workId.getBytes(Charset.forName("UTF-8"));
        sm3.update(id, 0, id.length);
        sm3.update(keyType);
        sm3.update(keyVer);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        byte[] out = new byte[16];
        System.arraycopy(hash, 0, out, 0, 16);
        return out;
    }
}
