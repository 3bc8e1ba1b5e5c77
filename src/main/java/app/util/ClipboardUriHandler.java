package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.dialog.AlertDialogBuilder;
import app.res.R;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

/**
 * Handle URI from clipboard including the "join meet".
 */
public class ClipboardUriHandler {
    static final String TAG = "u";

    public enum UriAction {
        NONE,
        JOIN_MEET,
        VIEW_MEET,
    }

    public static boolean sEnabled = false;

    private Uri uri;
    private String sessionCode;
    private String host;
    private boolean processing = false;
    private boolean dialogShowing = false;

    /**
     * Handler() binds to the looper of the thread that first calls getInstance(), and every posted
     * task runs on that thread.
     */
    Handler handler = new Handler();

    public static ClipboardUriHandler getInstance() {
        return ClipboardUriHandler.InstanceHolder.INSTANCE;
    }

    /**
     * Parse the uri scheme and return the corresponding action.
     *
     * @return corresponding action, return {@link UriAction#NONE} if not support the uri.
     */
    public static UriAction parseAction(Uri uri) {
        UriAction action = UriAction.NONE;
        // getQueryParameter throws on opaque URIs such as "mailto:x", so only hierarchical ones
        // are read.
        if (!isValidUri(uri)) {
            return action;
        }
        String scheme = uri.getScheme();
        String actionStr = uri.getQueryParameter("action");
        // Only https is recognized. The action match ignores case, and a non-empty sessioncode is
        // required.
        if ("https".equals(scheme)) {
            String sessionCode = uri.getQueryParameter("sessioncode");
            if ("join".equalsIgnoreCase(actionStr)) {
                if (!TextUtils.isEmpty(sessionCode)) {
                    action = UriAction.JOIN_MEET;
                }
            } else if ("view".equalsIgnoreCase(actionStr)) {
                if (!TextUtils.isEmpty(sessionCode)) {
                    action = UriAction.VIEW_MEET;
                }
            }
        }
        return action;
    }

    public static boolean isValidUri(Uri uri) {
        return uri != null && uri.isHierarchical();
    }

    private void showJoinDialog(final Activity activity, final Uri uri, final String host, final String sessionCode, final ProcessCallback callback) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.join_meet_title).setMessage(R.string.join_meet_message).setPositiveButton(R.string.join_meet_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onUriMatched(activity, uri, host, sessionCode);
                }
                dialogShowing = false;
            }
        }).setNegativeButton(R.string.button_dismiss, null).
                setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });
        builder.show();
    }
    public Uri getUri() {
        return this.uri;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Same as postCheckClipboard() with interactive set to true.
     * @param activity the current activity as context.
     * @param callback the handler whenever joining meeting uri detected and success matched.
     */
    public void checkClipboard(Activity activity, ProcessCallback callback) {
        postCheckClipboard(activity, true, callback);
    }

    /**
     * Posts a delayed check of the clipboard content; a matching meet URI is handed to processUri().
     *
     * @param activity the current activity as context.
     * @param interactive true to show the join dialog before calling back
     * @param callback the handler whenever joining meeting uri detected and success matched.
     */
    public void postCheckClipboard(Activity activity, boolean interactive, ProcessCallback callback) {
        Log.d(TAG, "postCheckUriFromClipboard()");
        // While a check is queued under what 256, further calls are ignored until it runs.
        if (handler.hasMessages(256)) {
            Log.i(TAG, "CheckClipboard has been posted.");
            return;
        }
        Message msg = Message.obtain(handler, new PostCheckTask(this, activity, interactive, callback));
        msg.what = 256;
        handler.sendMessageDelayed(msg, 100 /*100 ms*/);
    }

    /**
     * Processes a meet URI; in interactive mode the join dialog is shown before calling back.
     *
     * @param activity the current activity as context.
     * @param uri to be processed URI
     * @param interactive true to show the join dialog before calling back
     * @param callback the handler whenever joining meeting uri detected and success matched.
     * @return false if the URI is not supported.
     */
    public boolean processUri(final Activity activity, final Uri uri, boolean interactive, final ProcessCallback callback) {
        if (uri == null) {
            Log.w(TAG, "process(), uri is empty");
            return false;
        }
        // processing turns true for any non-null URI, even an unsupported one, and is reset only
        // when the app goes to the background.
        processing = true;
        UriAction act = parseAction(uri);
        boolean support = false;
        switch (act) {
            case NONE:
                break;
            case VIEW_MEET:
            case JOIN_MEET:
                final String sessionCode = uri.getQueryParameter("sessioncode");
                final String host = uri.getHost();
                if (TextUtils.isEmpty(sessionCode)) {
                    break;
                }
                support = true;
                this.uri = uri;
                this.host = host;
                this.sessionCode = sessionCode;
                // Set before the dialog exists. Positive click or dismiss clears it; in
                // non-interactive mode it is cleared only when a callback is present.
                this.dialogShowing = true;
                if (interactive) {
                    // While StateHolder reports an active state, the dialog waits until it is
                    // deactivated.
                    if (StateHolder.getInstance().isActiveState()) {
                        StateHolder.getInstance().setListener(new StateHolder.StateListener() {
                            @Override
                            public void onDeactivated() {
                                showJoinDialog(activity, uri, host, sessionCode, callback);
                            }
                        });
                    } else {
                        showJoinDialog(activity, uri, host, sessionCode, callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onUriMatched(activity, uri, host, sessionCode);
                        this.dialogShowing = false;
                    }
                }
                break;
            default:
                support = false;
        }

        return support;
    }

    public void cancelPendingChecks() {
        // Removes both a queued check and a pending clipboard read.
        handler.removeCallbacksAndMessages(null);
    }

    static class PostCheckTask implements Runnable {
        final ClipboardUriHandler owner;
        final Activity activity;
        final boolean interactive;
        final ProcessCallback callback;
        PostCheckTask(ClipboardUriHandler owner, Activity activity, boolean interactive, ProcessCallback callback) {
            this.owner = owner;
            this.activity = activity;
            this.interactive = interactive;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The clipboard read is posted once more without what 256, so a new check can be
            // queued while this read is pending.
            owner.handler.post(new ClipboardReadTask(this));
        }

        static class ClipboardReadTask implements Runnable {
            final PostCheckTask task;
            ClipboardReadTask(PostCheckTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                String txt = ToastHelper.getClipboardText(task.activity);
                Log.v(TAG, "clipboard text={}", txt);
                if (!TextUtils.isEmpty(txt)) {
                    Uri uri = Uri.parse(Uri.decode(Uri.parse(txt).toString()));
                    Log.d(TAG, "Uri from clipboard: {}", uri);
                    // The clipboard is cleared only when the URI was accepted, so the same link is
                    // not offered again.
                    if (task.owner.processUri(task.activity, uri, task.interactive, task.callback)) {
                        ToastHelper.clearClipboard(task.activity);
                    }
                }
            }
        }
    }

    public interface ProcessCallback {
        void onUriMatched(Activity activity, Uri uri, String host, String sessionCode);
    }


    private ClipboardUriHandler() {
        // The singleton registers this listener once, for the life of the process.
        Foreground.getInstance().addListener(new Foreground.ForegroundListener() {
            @Override
            public void onBecameBackground() {
                Log.d(TAG, "onBecameBackground: ");
                processing = false;
            }

            @Override
            public void onBecameForeground() {
                Log.d(TAG, "onBecameForeground: ");
            }
        });
    }

    private static class InstanceHolder
    {
        public static final ClipboardUriHandler INSTANCE = new ClipboardUriHandler();
    }
}
