package app.image;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * What the image and video pickers hand on for upload.
 */
public final class ImageProcessor {

    private ImageProcessor() {
    }

    /**
     * A picked image: the file to upload, the picked source and original (kept for GIFs), its size,
     * orientation and tags (such as "geo_location").
     */
    public static class BitmapInfo {
        public String sourcePath;
        public String filePath;
        public String originalPath;
        public boolean isGif;
        public int width;
        public int height;
        public String orientation;
        /** The picked file's display name and mime type, where the source gives them. */
        public String name;
        public String mimeType;
        /** A smaller picture of the file, where one was made. */
        public String thumbnailPath;
        public Map<String, String> tags = new HashMap<>();

        public String getPath() {
            return filePath;
        }
    }

    /**
     * A picked or recorded video, by content uri and, where known, by path.
     */
    public static class PickedVideo {
        public Uri uri;
        public String path;

        public String getFilePath() {
            return path;
        }

        public long getSize() {
            return TextUtils.isEmpty(path) ? 0 : new File(path).length();
        }

        public String getFileName() {
            if (!TextUtils.isEmpty(path)) {
                return new File(path).getName();
            }
            return uri != null ? uri.getLastPathSegment() : null;
        }
    }
}
