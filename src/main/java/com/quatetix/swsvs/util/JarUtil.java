/*
 * getJarPath turns the class's code source location into a folder path, with the working folder as
 * a fallback.
 */
package com.quatetix.swsvs.util;

import java.io.File;

/**
 * Finds the folder of the jar, or classes folder, that a class was loaded from.
 */
public class JarUtil {

    private final Class<?> clazz;

    public JarUtil(Class<?> clazz) {
        this.clazz = clazz;
    }

    /** The folder holding the jar or the classes root, with no trailing separator. */
    public String getJarPath() {
        try {
            File file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A jar file gives its parent folder; a classes directory is returned as it is.
            return file.isDirectory() ? file.getAbsolutePath() : file.getParentFile().getAbsolutePath();
        } catch (Exception e) {
            // Any failure, such as a missing code source, gives the working folder, whose path
            // ends in a "." segment.
            return new File(".").getAbsolutePath();
        }
    }
}
