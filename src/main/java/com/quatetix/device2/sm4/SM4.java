package com.quatetix.device2.sm4;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 in ECB mode on BouncyCastle's engine. The context keeps the key schedule and the direction
 * (mode 1 encrypt, 0 decrypt); isPadding adds or strips PKCS#7 padding.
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
        boolean encrypt = ctx.mode == 1;
        byte[] in = input;
        if (encrypt && ctx.isPadding)
        {
            int pad = 16 - in.length % 16;
            in = new byte[input.length + pad];
            System.arraycopy(input, 0, in, 0, input.length);
            for (int i = input.length; i < in.length; i++)
            {
                in[i] = (byte) pad;
            }
        }
        if (in.length % 16 != 0)
        {
            throw new IllegalArgumentException("data length is not a multiple of 16");
        }
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[in.length];
        for (int off = 0; off < in.length; off += 16)
        {
            engine.processBlock(in, off, out, off);
        }
        if (!encrypt && ctx.isPadding)
        {
            int pad = out[out.length - 1] & 0xFF;
            if (pad < 1 || pad > 16)
            {
                throw new IllegalArgumentException("bad padding");
            }
            byte[] plain = new byte[out.length - pad];
            System.arraycopy(out, 0, plain, 0, plain.length);
            return plain;
        }
        return out;
    }
}
