package app.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.dialog.AlertDialogBuilder;
import app.model2.Entity;
import app.res.R;
import com.belrazo.binder.ui.util.UiUtils;

/**
 * The one dialog that offers a fetched public link of a page or file: open it, or share it with
 * another app. reset() clears what an earlier item left; the presenter, the screen and the item
 * are set before show().
 */
public final class ShareDialogLauncher {

    private static final ShareDialogLauncher INSTANCE = new ShareDialogLauncher();

    private Object presenter;
    private Activity context;
    private Entity item;

    private ShareDialogLauncher() {
    }

    public static ShareDialogLauncher getInstance() {
        return INSTANCE;
    }

    public void reset() {
        presenter = null;
        context = null;
        item = null;
    }

    public void setPresenter(Object presenter) {
        this.presenter = presenter;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    public void setItem(Entity item) {
        this.item = item;
    }

    /**
     * Shows the choices for url. canOpen offers opening it; hasExtras and type (1 page, 2 signed
     * document, 3 file) tell what the item holds beside the link and do not change the choices.
     */
    public void show(boolean canOpen, boolean hasExtras, String url, int type) {
        final Activity activity = context;
        if (activity == null || activity.isFinishing() || url == null) {
            return;
        }
        final String[] labels = canOpen
                ? new String[]{activity.getString(R.string.open), activity.getString(R.string.share)}
                : new String[]{activity.getString(R.string.share)};
        new AlertDialogBuilder(activity)
                .setItems(labels, (dialog, which) -> {
                    if (canOpen && which == 0) {
                        open(activity, url);
                    } else {
                        share(activity, url);
                    }
                })
                .show();
    }

    private static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            UiUtils.showShortToastRes(activity, R.string.open_file_failed);
        }
    }

    private static void share(Activity activity, String url) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
    }
}
