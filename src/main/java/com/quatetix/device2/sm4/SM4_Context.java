/*
 * Holds the SM4 mode, a padding flag and 32 round-key slots.
 */
package com.quatetix.device2.sm4;

public class SM4_Context {
	public int mode;

	public long[] sk;

	public boolean isPadding;

	public SM4_Context() {
		this.mode = 1;
		this.isPadding = true;
		this.sk = new long[32];
	}
}
