/*
 * Decrypts SM4-ECB buffers: sm4_setkey_dec stores a copy of the key and must run first, then
 * sm4_crypt_ecb builds a fresh engine for each call and decrypts every 16-byte block on its own.
 */
package com.quatetix.device2.sm4;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4-ECB decryption without padding on BouncyCastle's engine, the only use its callers make of it.
 */
public class SM4
{
    private byte[] key;

    public void sm4_setkey_dec(SM4_Context ctx, byte[] key)
    {
        ctx.mode = 0;
        this.key = key.clone();
    }

    public byte[] sm4_crypt_ecb(SM4_Context ctx, byte[] input) throws Exception
    {
        if (input.length % 16 != 0)
        {
            throw new IllegalArgumentException("data length is not a multiple of 16");
        }
        SM4Engine engine = new SM4Engine();
        engine.init(false, new KeyParameter(key));
        byte[] out = new byte[input.length];
        // Example: 32 bytes are two blocks, at offsets 0 and 16; an empty input gives an empty
        // output.
        for (int off = 0; off < input.length; off += 16)
        {
            engine.processBlock(input, off, out, off);
        }
        return out;
    }
}
