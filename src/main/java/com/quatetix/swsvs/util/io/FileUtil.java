/*
 * Reads or writes a whole file in one call, closing the stream in every case.
 */
package com.quatetix.swsvs.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.bouncycastle.util.io.Streams;

/**
 * Whole-file reads and writes.
 */
public class FileUtil {

    public static byte[] readFileByBytes(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            // readAll reads to the end of the stream, so the whole file is held in memory.
            return Streams.readAll(in);
        } finally {
            in.close();
        }
    }

    public static void writeFile(String path, byte[] data) throws IOException {
        // Creates the file or truncates an existing one; missing parent folders are not created.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Like writeFile, with a failure thrown unchecked. */
    public static void writeFileByBytes(String path, byte[] data) {
        try {
            writeFile(path, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean checkFileExists(String path) {
        // A directory or a null path gives false.
        return path != null && new File(path).isFile();
    }

    /** True when the folder that the output file goes into exists; a bare name means the working folder. */
    public static boolean checkDirExist(String filePath) {
        // getAbsoluteFile resolves a bare name such as out.bin against the working folder; only a
        // root path has no parent.
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        return parent != null && parent.isDirectory();
    }
}
