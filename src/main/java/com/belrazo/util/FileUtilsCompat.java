package com.belrazo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers over java.io and java.nio.
 */
public final class FileUtilsCompat {

    private FileUtilsCompat() {
    }

    /**
     * The length of a file, or the summed length of every file under a directory; 0 for a missing
     * path.
     */
    public static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    public static void copyFile(File source, File target) throws IOException {
        copyFile(source, target, true);
    }

    /**
     * Copies source over target, creating target's folders. With preserveDate the copy takes the
     * source's modification time.
     */
    public static void copyFile(File source, File target, boolean preserveDate) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (preserveDate && !target.setLastModified(source.lastModified())) {
            throw new IOException("Cannot set the modification time of " + target);
        }
    }

    /**
     * Opens a stream that replaces the file's content, creating its folders first.
     */
    public static OutputStream openOutputStream(File file) throws IOException {
        if (file.isDirectory()) {
            throw new IOException(file + " is a folder");
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        return new FileOutputStream(file);
    }

    /**
     * Deletes a file, or a folder with everything in it; fails when the path is missing or
     * anything stays.
     */
    public static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    forceDelete(child);
                }
            }
        }
        if (!file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }
}
