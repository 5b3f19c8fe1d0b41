/*
 * Turns a classpath resource into an absolute file path.
 */
package com.quatetix.svs.util;

import java.io.File;
import java.net.URL;

public class ConfigFileUtil {

    /** The file's path at the classpath root of the class, or null when it is not there as a file. */
    public static String getPath(Class<?> c, String fileName) {
        URL url = c.getClassLoader() == null ? null : c.getClassLoader().getResource(fileName);
        // A resource inside a jar, or a class from the bootstrap loader, which has no class
        // loader, gives null.
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(url.toURI()).getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
