package util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import app.model2.BinderPage;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.FileResource;
import app.res.R;
import share.SharePresenter;
import share.ShareTask;

/**
 * Shares a chat feed, a file or a page with other apps through the system share sheet, when the
 * presenter allows sharing. A refused share is told to the callback.
 */
public final class ShareUtils {

    /** Hears a share the presenter refused. */
    public interface Callback {
        void onShareRefused();
    }

    private ShareUtils() {
    }

    /** Shares the feed's text. */
    public static void shareFeed(Activity activity, SharePresenter presenter, Feed feed, Callback callback) {
        if (activity == null || feed == null) {
            return;
        }
        if (!presenter.isShowShareEnabled()) {
            callback.onShareRefused();
            return;
        }
        String text = feed.getContent();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_chooser_title)));
    }

    /** Shares the file's original resource: its downloaded copy, else its link. */
    public static void shareFile(Activity activity, SharePresenter presenter, FileItem file, Callback callback) {
        if (activity == null || file == null) {
            return;
        }
        shareResource(activity, presenter, file.getOriginalResource(), callback);
    }

    /** Shares the page's original resource: its downloaded copy, else its link. */
    public static void sharePage(Activity activity, SharePresenter presenter, BinderPage page, Callback callback) {
        if (activity == null || page == null) {
            return;
        }
        shareResource(activity, presenter, page.getOriginalResource(), callback);
    }

    private static void shareResource(Activity activity, SharePresenter presenter, FileResource resource, Callback callback) {
        if (!presenter.isShowShareEnabled()) {
            callback.onShareRefused();
            return;
        }
        if (resource != null) {
            new ShareTask(activity, resource, false, null).execute(null);
        }
    }
}
