package app.util;

import android.net.Uri;
import android.text.TextUtils;

import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.SignDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers over local files.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes everything inside the folder and keeps the folder; what cannot be deleted stays. */
    public static void clearDirectory(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            try {
                com.belrazo.util.FileUtilsCompat.forceDelete(child);
            } catch (IOException e) {
                com.belrazo.util.Log.w("FileUtils", "clearDirectory: {}", e.getMessage());
            }
        }
    }

    /**
     * The local path of the file's original resource, or null when it has none.
     */
    public static String getLocalPath(FileItem item) {
        if (item == null) {
            return null;
        }
        FileResource resource = item.getOriginalResource();
        return resource != null ? resource.getContentPath() : null;
    }

    /**
     * The file's type: the extension of its name, in lower case ("pdf", "mp3"); "" without one.
     */
    public static String getFileType(FileItem item) {
        String name = item != null ? item.getName() : null;
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }

    /** The file's extension, as getFileType. */
    public static String getFileExtension(FileItem item) {
        return getFileType(item);
    }

    /** The image that stands for the file in a list: its type's icon. */
    public static Object getThumbnailModel(FileItem item) {
        return getFileIconRes(item, false);
    }

    /**
     * The local path of the signed (converted) copy of a sign document.
     */
    public static String getSignedPath(SignDocument document) {
        return document != null ? document.getConvertedFile() : null;
    }

    /**
     * Copies the file into the given cache directory (under its own name) and returns the copy.
     * When the copy fails, the original file is returned.
     */
    public static File toCacheFile(String filePath, File cacheDir) {
        File source = new File(filePath);
        if (cacheDir == null || TextUtils.isEmpty(filePath)) {
            return source;
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File target = new File(cacheDir, source.getName());
        if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
            return source;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target;
        } catch (IOException e) {
            return source;
        }
    }

    /**
     * The local file that a path or a file:// uri names, for a request of the SDK client signed in
     * with token. That client reads files where they lie, so the token moves nothing.
     */
    public static File getFile(String path, String token) {
        Uri uri = Uri.parse(path);
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return new File(path);
    }

    /**
     * The icon of the file's type (audio, archive, or the default). The icons come in one size, so
     * {@code large} picks the same one.
     */
    public static int getFileIconRes(FileItem item, boolean large) {
        return app.media2.MediaUtils.getMediaTypeCode(getFileType(item));
    }

    /** The extension of the file's name, without the dot; empty when it has none. */
    public static String getExtension(FileItem item) {
        return PathUtils.getExtension(item.getName());
    }
}
