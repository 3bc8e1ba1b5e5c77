package app.util;

import android.text.TextUtils;

import java.io.File;

/**
 * Helpers over file names and paths.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * The extension after the last dot of the name, without the dot; "" when there is none.
     */
    public static String getExtension(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String base = new File(name).getName();
        int dot = base.lastIndexOf('.');
        return dot < 0 || dot == base.length() - 1 ? "" : base.substring(dot + 1);
    }

    /**
     * The last segment of the name without its extension (what getExtension returns, and the dot).
     */
    public static String getBaseName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        String base = new File(name).getName();
        int dot = base.lastIndexOf('.');
        return dot < 0 || dot == base.length() - 1 ? base : base.substring(0, dot);
    }

    public static String join(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /**
     * A file name as shown: surrounding blanks trimmed, path separators and line breaks turned into
     * spaces.
     */
    public static String formatName(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[/\\\\\\r\\n]", " ").trim();
    }

    /**
     * The last segment of a path, so that a name never carries a folder.
     */
    public static String normalizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        String normalized = name.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash < 0 ? normalized : normalized.substring(slash + 1);
    }

    /**
     * Whether the extension (without the dot, lower case) names an audio or video file.
     */
    public static boolean isMediaExtension(String extension) {
        return java.util.Arrays.asList("wav", "mp3", "wma", "ra", "midi", "ogg", "ape", "flac", "m4a", "aac",
                "mp4", "m4v", "mov", "3gp", "avi", "mkv", "webm", "wmv").contains(extension);
    }
}
