package app.media2;

import android.text.TextUtils;

import com.google.gson.Gson;

import app.model2.Note;

/**
 * Reads the link preview kept on a note (its URL preview JSON) for the chat row that shows it.
 */
public class TagHelper {

    /** The note has a preview that is still being read: only its URL is known. */
    public static final int TAG_LOADING = 1;
    /** The preview is of a video page. */
    public static final int TAG_VIDEO = 2;
    /** The preview is complete. */
    public static final int TAG_PAGE = 3;
    /** The note has no preview. */
    public static final int TAG_NONE = 4;

    public static int getTagType(Note note) {
        MediaUtils.MediaInfo info = getTagInfo(note);
        if (info == null || TextUtils.isEmpty(info.getUrl())) {
            return TAG_NONE;
        }
        if (TextUtils.isEmpty(info.getLabel()) && TextUtils.isEmpty(info.getExpiry())
                && TextUtils.isEmpty(info.getIconUrl())) {
            return TAG_LOADING;
        }
        String type = info.getType();
        if (type != null && type.startsWith("video")) {
            return TAG_VIDEO;
        }
        return TAG_PAGE;
    }

    public static MediaUtils.MediaInfo getTagInfo(Note note) {
        if (note == null || TextUtils.isEmpty(note.getUrlPreview())) {
            return null;
        }
        try {
            return new Gson().fromJson(note.getUrlPreview(), MediaUtils.MediaInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** The label on one line, without surrounding blanks; "" for none. */
    public static String formatLabel(String label) {
        if (label == null) {
            return "";
        }
        return label.replaceAll("\\s+", " ").trim();
    }
}
