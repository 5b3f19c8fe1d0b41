/*
 * Splits a hex-encoded BER header into tag and length. ConfigValidator passes it the hex of 8
 * header bytes and starts the length read at the tag's hex length.
 */
package cn.com.talvevo.mof.utils;

/**
 * Reads BER tags and lengths from a hex string; positions are hex-digit indexes.
 */
public class TlvUtils {

	/** The tag at pos, as hex; a low-tag-number form 1F is followed by bytes up to one without bit 8. */
	public static String getTag(String hex, int pos) {
		int end = pos + 2;
		if ((Integer.parseInt(hex.substring(pos, end), 16) & 0x1F) == 0x1F) {
			// For example, BF 81 02: byte 81 has bit 8 set and continues, 02 ends the tag, and the
			// result is "bf8102".
			while ((Integer.parseInt(hex.substring(end, end + 2), 16) & 0x80) == 0x80) {
				end += 2;
			}
			end += 2;
		}
		return hex.substring(pos, end);
	}

	/** The length at pos and the hex index just after it: 82 12 34 gives {0x1234, pos + 6}. */
	public static int[] getLengthAndPosition(String hex, int pos) {
		int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
		if ((first & 0x80) == 0) {
			return new int[] { first, pos + 2 };
		}
		int count = first & 0x7F;
		int length = Integer.parseInt(hex.substring(pos + 2, pos + 2 + count * 2), 16);
		return new int[] { length, pos + 2 + count * 2 };
	}
}
