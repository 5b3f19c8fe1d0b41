/*
 * Converts between String and bytes in UTF-8 and copies arrays; the checked encoding exception is
 * rethrown as SVSException.
 */
package com.quatetix.swsvs.util;

import com.quatetix.svs.SVSException;

import java.io.UnsupportedEncodingException;

/**
 * Text and byte conversions in UTF-8.
 */
public class ByteUtil {

    private static final String CHARSET = "UTF-8";

    public static byte[] getBytesByCharset(String text) throws SVSException {
        try {
            // A null text throws NullPointerException, which is not wrapped.
            return text.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new SVSException(e.getMessage(), e);
        }
    }

    public static String getStringByCharset(byte[] data) throws SVSException {
        try {
            return new String(data, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new SVSException(e.getMessage(), e);
        }
    }

    /** A copy of data, or null for null. */
    public static byte[] getBytes(byte[] data) {
        // clone gives an independent array, so later writes to either array do not reach the
        // other.
        return data == null ? null : data.clone();
    }
}
