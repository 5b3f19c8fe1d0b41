package com.quatetix.net.util;

/**
 * Byte helpers. Ints are 4 bytes little-endian, the same order as swsvs.util.Bytes and
 * ConvertUtil, since they read the same server frames.
 */
public class BytesUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return 4 bytes, little-endian, e.g. 1 gives 01 00 00 00
	 */
	public static byte[] int2bytes(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8),
				(byte) (value >>> 16), (byte) (value >>> 24) };
	}

	/**
	 * Reads the first 4 bytes little-endian; extra bytes are ignored.
	 */
	public static int bytes2int(byte[] data) {
		if (data == null || data.length < 4) {
			throw new IllegalArgumentException("need 4 bytes to make an int");
		}
		return (data[0] & 0xFF) | (data[1] & 0xFF) << 8
				| (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
	}

	/**
	 * Decodes a hex string (upper or lower case, even length).
	 * 
	 * @throws IllegalArgumentException
	 *             on an odd length or a non-hex character
	 */
	public static byte[] hex2bytes(String hex) {
		if (hex == null) {
			throw new IllegalArgumentException("hex string is null");
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("hex string has an odd length");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not a hex string");
			}
			data[i] = (byte) (high << 4 | low);
		}
		return data;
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
