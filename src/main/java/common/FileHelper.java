package common;

import android.text.TextUtils;

import java.io.File;

/**
 * Names of files that are added to a binder.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * An explicit name wins. Otherwise the text after the last separator of the path is used:
     * "/a/b/c.jpg" gives "c.jpg", a path with no separator is returned whole, and when both are
     * empty the result is "".
     */
    public static String getFileName(String filePath, String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        if (!TextUtils.isEmpty(filePath)) {
            int pos = filePath.lastIndexOf(File.separator);
            return pos >= 0 ? filePath.substring(pos + 1) : filePath;
        }
        return "";
    }
}
