/*
 * Static byte helpers for the network layer. Int conversions go to ConvertUtil, with a length
 * check before reading, and hex decoding goes to Bytes; hex encoding and concatenation are done
 * here.
 */
package com.quatetix.net.util;

import com.quatetix.swsvs.util.Bytes;
import com.quatetix.swsvs.util.ConvertUtil;

/**
 * Byte helpers. Ints are 4 bytes little-endian: ConvertUtil's conversions.
 */
public class BytesUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return 4 bytes, little-endian, e.g. 1 gives 01 00 00 00
	 */
	public static byte[] int2bytes(int value) {
		return ConvertUtil.IntToByte(value);
	}

	/**
	 * Reads the first 4 bytes little-endian; extra bytes are ignored.
	 */
	public static int bytes2int(byte[] data) {
		// Checked here so that a short or null array fails with a clear message before ConvertUtil
		// reads it.
		if (data == null || data.length < 4) {
			throw new IllegalArgumentException("need 4 bytes to make an int");
		}
		return ConvertUtil.ByteToInt(data);
	}

	/**
	 * Decodes a hex string, as Bytes.hex2bytes.
	 */
	public static byte[] hex2bytes(String hex) {
		return Bytes.hex2bytes(hex);
	}

	/**
	 * @return upper-case hex, "" for null
	 */
	public static String bytes2hex(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask undoes sign extension: byte 0xAB is -85, >> 4 gives -6, and & 0x0F gives
			// 10, so 'A'; the low nibble then gives 'B'.
			chars[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			chars[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * @return first followed by second; null counts as empty
	 */
	public static byte[] combineBytes(byte[] first, byte[] second) {
		int firstLength = first == null ? 0 : first.length;
		int secondLength = second == null ? 0 : second.length;
		// Two nulls give an empty array, never null.
		byte[] data = new byte[firstLength + secondLength];
		if (firstLength > 0) {
			System.arraycopy(first, 0, data, 0, firstLength);
		}
		if (secondLength > 0) {
			System.arraycopy(second, 0, data, firstLength, secondLength);
		}
		return data;
	}
}
