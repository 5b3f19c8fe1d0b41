/*
 * Thin wrapper over System.getenv; a null name throws NullPointerException.
 */
package com.quatetix.swsvs.util;

public class ReadEnv {

    /** The environment variable's value, or null when it is not set. */
    public static String getValue(String name) {
        return System.getenv(name);
    }
}
