/*
 * Reads bytes as an unsigned number: FF gives 255, not -1, and an empty array gives 0.
 */
package com.quatetix.swsvs.util;

import java.math.BigInteger;

public class BigIntegerUtil {

    /** The bytes read as an unsigned big-endian number. */
    public static BigInteger toPositiveInteger(byte[] data) {
        return new BigInteger(1, data);
    }
}
