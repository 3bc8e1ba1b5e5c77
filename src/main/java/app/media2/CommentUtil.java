/*
 * Static checks and text helpers for binder comments (notes). They decide who may pin or open a
 * note, which text stands for it, and whether it falls inside a time window. The text getters
 * return an empty string in place of a null or empty value.
 */
package app.media2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.interactor.MyProfileInteractorImpl;
import app.model2.Board;
import app.model2.Note;

public class CommentUtil {

    /**
     * A null binder logs a warning and returns false, and channel room, ACD and type one hundred
     * binders also refuse. Otherwise pin editor type 0 allows anyone, and any other type allows
     * only admin users.
     */
    public static boolean canPin(Board b) {
        if (b == null) {
            Log.w("BinderCommentUtil", "canPin: invalid binder object!");
            return false;
        }

        if (BinderUtil.isChannelRoom(b) || b.isAcd() || b.isTypeOneHundred()) return false;

        if (b.getPinEditorType() == 0) return true;
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser();
    }

    public static boolean canAccessItem(Note note) {
        if (note == null || UrlUtils.isBlank(note.getUrlPreview())) return false;

        if (note.getActor().isMyself2()) return true;
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser();
    }

    /**
     * Prefers rich text over plain text, the reverse order of getDescription.
     */
    public static String getTitle(Note note) {
        String title;
        if (!TextUtils.isEmpty(note.getRichText())) {
            title = note.getRichText();
        } else {
            title = note.getText();
        }

        if (TextUtils.isEmpty(title)) return "";
        return title;
    }

    /** The note's text for matching: its plain text, else its rich text; "" when neither is set. */
    public static String getText(Note note) {
        return getDescription(note);
    }

    public static String getDescription(Note note) {
        String desc;
        desc = note.getText();
        if (TextUtils.isEmpty(desc)) {
            desc = note.getRichText();
        }

        if (TextUtils.isEmpty(desc)) return "";
        return desc;
    }

    /** A note with neither text nor rich text (or no note). */
    public static boolean isEmpty(Note note) {
        return note == null || TextUtils.isEmpty(getDescription(note));
    }

    /**
     * A note counts as pinned when it has media.
     */
    public static boolean isPinned(Note note) {
        return note != null && note.hasMedia();
    }

    /**
     * A window of -1 accepts any note. Otherwise the absolute gap is compared, so notes
     * timestamped after the server time also pass. Example: now 10000, created 9500 and window 600
     * give 500 <= 600, which is true.
     */
    public static boolean isWithinWindow(Note note, long window) {
        if (note == null) return false;

        long now = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppproxyServerTime();
        return window == -1 || Math.abs(now - note.getCreatedTime()) <= window;
    }
}
