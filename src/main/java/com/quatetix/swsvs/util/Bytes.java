/*
 * Static helpers for server frames: slicing, int reading through ConvertUtil, hex decoding with
 * BouncyCastle's Hex, and format checks for hex and Base64 text held as bytes.
 */
package com.quatetix.swsvs.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * Byte helpers for the server frames. Ints are 4 bytes, little-endian: ConvertUtil's conversions.
 */
public class Bytes {

    public static byte[] int2bytes(int value) {
        return ConvertUtil.IntToByte(value);
    }

    public static int bytes2int(byte[] src) {
        return ConvertUtil.ByteToInt(src);
    }

    public static int bytes2int(byte[] src, int off) {
        // Reads the 4 bytes starting at off; for example, off 4 of an 8-byte array reads bytes 4
        // to 7.
        return ConvertUtil.ByteToInt(subbytes(src, off, 4));
    }

    public static byte[] subbytes(byte[] src, int off, int len) {
        // A negative len throws NegativeArraySizeException here; a range past the end throws
        // IndexOutOfBoundsException from arraycopy.
        byte[] dst = new byte[len];
        System.arraycopy(src, off, dst, 0, len);
        return dst;
    }

    public static byte[] hex2bytes(String hex) {
        return Hex.decode(hex);
    }

    /** True when every byte is an ASCII hex digit. */
    public static boolean checkBytesHex(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        for (byte b : data) {
            // For example, "1a" passes and "1g" fails; bytes above 127 become chars that match no
            // hex digit.
            if (Character.digit((char) b, 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** True for standard Base64: its alphabet, a length that is a multiple of 4, at most 2 trailing '='. */
    public static boolean checkBytesBase64(byte[] data) {
        if (data == null || data.length == 0 || data.length % 4 != 0) {
            return false;
        }
        // Once an '=' is seen, any later non-'=' byte fails, so "QQ==" passes, "QQ=A" fails, and
        // "Q===" fails on the final pad count.
        int pad = 0;
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            if (b == '=') {
                pad++;
            } else if (pad > 0 || !((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/')) {
                return false;
            }
        }
        return pad <= 2;
    }
}
