/*
 * Decrypts a whole cipher buffer with SM4-ECB under the given key, returning output of the same
 * length as the input.
 */
package com.quatetix.device2.socket;

import com.quatetix.device2.sm4.SM4;
import com.quatetix.device2.sm4.SM4_Context;

/**
 * SM4-ECB decryption of a password cipher, padding left in place.
 */
public class SMS4 {

	public static byte[] decodeSMS4(byte[] cipher, byte[] key) throws Exception {
		SM4_Context ctx = new SM4_Context();
		ctx.isPadding = false;
		SM4 sm4 = new SM4();
		sm4.sm4_setkey_dec(ctx, key);
		return sm4.sm4_crypt_ecb(ctx, cipher);
	}
}
