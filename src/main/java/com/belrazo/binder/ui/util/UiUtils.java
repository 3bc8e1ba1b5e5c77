/*
 * Static helpers for Android UI work: opening uris, files and urls through view, share and player
 * intents; starting stack activities with a primary fragment; showing toasts, snackbars and alert
 * dialogs; and showing or hiding the soft keyboard. The stack-start methods feed a few intent
 * builders that put the fragment class name under "primary_fragment_clazz" and its Bundle under
 * "primary_fragment_args" for the started MXStackActivity. Methods that push, pop or finish act
 * only when the activity is an MXStackActivity. State kept between calls is the last replaceable
 * toast in a static field and the device id stored in PreferenceStore.
 */
package com.belrazo.binder.ui.util;

import core.AccountEvent;
import app.interactor.AppContext;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.util.Log;

import app.media2.ActivityStack;
import app.media2.PreferenceStore;
import com.belrazo.binder.ui.common.ScreenSize;
import app.media2.SnackbarUtils;
import app.media2.UrlConverter;

import app.model.Envelope;

import org.greenrobot.eventbus.EventBus;

import files.FileOpener;

import floating.FloatingWindow;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

/**
 * Holds no instances; every member is static, and lastToast is the only mutable static state.
 */
public class UiUtils {

    private static final String logTag = "c";
    /**
     * Set and read only by showToastReplacing, so that each call can cancel the toast shown by the
     * call before it.
     */
    private static Toast lastToast = null;

    /**
     * Delegates with no package or component name, so any activity that resolves ACTION_VIEW for
     * the uri may open it; the flag and resolve handling live in openUriWithComponent.
     */
    public static void openUri(Context context, Uri uri) {
        openUriWithComponent(context, uri, null, null);
    }

    /** Opens the uri with an app that views the given MIME type. */
    public static void openUri(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Grants the receiving app read access to the uri, which content uris need; when nothing
        // resolves the intent, the method returns without starting or logging anything.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * The explicit component is set only when both names are non-empty; if either is missing, the
     * system chooses the handler from the uri alone.
     */
    public static void openUriWithComponent(Context context, Uri uri, String packageName, String componentName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context instanceof Application) {
            // An Application context has no task of its own, so the activity is started in a new
            // task; an Activity context starts it in its current task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(componentName)) {
            intent.setComponent(new ComponentName(packageName, componentName));
        }
        // ensure that there is an activity that can handle the VIEW intent
        if (canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            // Only logs, so callers get no signal that the uri was not opened.
            Log.w(logTag, "Intent {} not found", intent);
        }
    }

    /**
     * A null context or url, or a url that UrlConverter cannot turn into a Uri, makes this a
     * no-op. NEW_TASK is always added, so any context can start it, and a missing handler is
     * caught after the fact rather than checked beforehand as openUriWithComponent does.
     */
    public static void openUrl(Context context, URL url) {
        if (context != null && url != null) {
            Uri uri = UrlConverter.toUri(url);
            if (uri == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an explicit intent to PlayerActivity from the application context, limited to the
     * caller's package, with the custom player VIEW action and a null "extension" extra. setFlags
     * leaves NEW_TASK as the only flag. There is no resolve check, so a failure to start surfaces
     * as an exception from startActivity.
     */
    public static void launchPlayer(Context context, Uri uri) {
        final Intent intent = new Intent(AppContext.getAppContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String) null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    /**
     * Goes through the private startPlayer, which builds the same intent as launchPlayer.
     */
    public static void openMedia(Context context, Uri uri) {
        startPlayer(context, uri);
    }

    /**
     * Checks if the device supports download service and if it's not disabled
     *
     * @return true if it possible to download files
     */
    public static boolean isDownloadsEnabled(Context context) {
        // A device without the download provider package, or with it in any of the three disabled
        // states, returns false, whatever the storage state.
        int setting;
        try {
            setting = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED &&
                setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            // With the provider enabled or in its default state, downloads also need external
            // storage in the MEDIA_MOUNTED state; any other state, read-only mount included, gives
            // false.
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }
        return false;
    }

    /**
     * A null intent or context returns false before the PackageManager is queried; otherwise this
     * is true when at least one activity would take the intent.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        return (intent != null) && (context != null) && (intent.resolveActivity(context.getPackageManager()) != null);
    }

    public static void openFile(Context context, final String path) {
        // The suffix check ignores case, so "clip.MOV" also gets the notice first and opens only
        // after its button is clicked; path must be non-null because it is lowercased before any
        // check.
        if (path.toLowerCase().endsWith(".mov")) {
            MXAlertDialog.showMessage(context, context.getString(R.string.mov_file_notice), new MXAlertDialog.AlertCallback() {
                @Override
                public void onClick() {
                    openFileOrFallback(context, path);
                }
            });
        } else {
            openFileOrFallback(context, path);
        }
    }

    /**
     * Used by both branches of openFile, so a .mov file that fails to open also ends in the toast,
     * shown through showToastMessage.
     */
    private static void openFileOrFallback(Context context, String path) {
        // the system cannot open this file
        if (!FileOpener.openFile(context, path, true)) {
            showToastMessage(context, context.getString(R.string.cannot_open_file));
        }
    }

    /** Tells that the call could not be started, as the call screen does when a call fails. */
    public static void showCallFailedDialog(Context context) {
        MXAlertDialog.showMessage(context, context.getString(R.string.callFailedMessage), null);
    }

    /**
     * Any activity that is not an MXStackActivity, including null, is ignored.
     */
    public static void popStackFragment(Activity activity) {
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).popFragment();
        }
    }

    public static void showFragment(Activity activity, Fragment fragment, Bundle args, boolean replace) {
        // Pushes with a null tag.
        showFragmentTagged(activity, fragment, args, replace, null);
    }

    /**
     * A null activity or fragment returns before anything changes; a non-stack activity leaves the
     * fragment with its arguments set but not shown.
     */
    public static void showFragmentTagged(Activity activity, Fragment fragment, Bundle args, boolean replace, String tag) {
        if (activity == null || fragment == null) {
            return;
        }
        // Arguments are attached before the push because a fragment's arguments cannot be set once
        // it has been added to a manager.
        fragment.setArguments(args);
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).pushFragment(fragment, tag);
        }
    }

    /**
     * Instantiates the fragment class and shows it with optional arguments in the stack activity
     *
     * @param primaryFragmentClazz - fragment class
     * @param args                 - fragment arguments
     * @param animate              ignored now, do not use it
     * @param fragmentTag          - fragment tag
     */
    public static void showFragmentClass(Activity context,
                                         Class<? extends Fragment> primaryFragmentClazz,
                                         Bundle args, boolean animate, String fragmentTag) {
        // The fragment is created with no arguments; args are attached in showFragmentTagged, and
        // animate is passed into its replace parameter.
        Fragment fragment = Fragment.instantiate(context, primaryFragmentClazz.getName(), null);
        showFragmentTagged(context, fragment, args, animate, fragmentTag);
    }

    /**
     * A null context does nothing; null title or text are put as null extras.
     */
    public static void shareText(Context context, String title, String text) {
        if (context == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // This flag sits on the inner share intent, marking the receiving app's screen to be
        // cleared if the task is reset, while NEW_TASK sits on the chooser so that a non-activity
        // context can start it.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, text);

        Intent intent = Intent.createChooser(share, context.getString(R.string.share_chooser_title));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Start new activity with primary fragment and optional arguments
     *
     * @param primaryFragmentClazz - fragment class
     * @param args                 - fragment arguments
     */
    public static void startStackWithFragmentClass(Context context,
                                                   Class<? extends MXStackActivity> activityClazz,
                                                   Class<? extends Fragment> primaryFragmentClazz,
                                                   Bundle args) {
        // Only the class name travels, since the intent extra holds the name as a string.
        startStackWithFragment(context, activityClazz, primaryFragmentClazz.getName(), args);
    }

    public static void startStackWithFragment(Context context,
                                              Class<? extends MXStackActivity> activityClazz,
                                              String primaryFragmentClassName,
                                              Bundle args) {
        // Starts with animate false and no extra flags, through startStack and then
        // startStackActivityFlags.
        startStack(context, activityClazz, primaryFragmentClassName, args, false);
    }

    /**
     * Same result as startStackWithFragment, to which it forwards unchanged.
     */
    public static void startFragment(Context context, Class<? extends MXStackActivity> activityClazz,
                                     String primaryFragmentClassName, Bundle args) {
        startStackWithFragment(context, activityClazz, primaryFragmentClassName, args);
    }

    public static void startStackActivity(Context context,
                                          Class<? extends MXStackActivity> activityClazz,
                                          String primaryFragmentClassName,
                                          Bundle args, String toastMessage) {
        // Forwards with animate false and flags 0.
        startStackActivityFlags(context, activityClazz, primaryFragmentClassName, args, toastMessage, false, 0);
    }

    /**
     * The builder behind every stack starter that does not return a result.
     */
    public static void startStackActivityFlags(Context context,
                                               Class<? extends MXStackActivity> activityClazz,
                                               String primaryFragmentClassName,
                                               Bundle args, String toastMessage, boolean animate, int flags) {
        Intent intent = new Intent(context, activityClazz);
        // An empty class name or a null Bundle leaves that extra absent rather than empty, so the
        // started activity sees no primary fragment or no arguments.
        if (!TextUtils.isEmpty(primaryFragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", primaryFragmentClassName);
        }

        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        // Caller flags are added on top of NEW_TASK rather than replacing it. Example: an
        // Application context with flags FLAG_ACTIVITY_CLEAR_TOP yields NEW_TASK | CLEAR_TOP; a
        // flags value of 0 adds nothing.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (flags != 0) {
            intent.addFlags(flags);
        }
        context.startActivity(intent);
    }

    public static void startStack(Context context,
                                  Class<? extends MXStackActivity> activityClazz,
                                  String primaryFragmentClassName,
                                  Bundle args, boolean animate) {
        // Forwards with no toast message and flags 0.
        startStackActivityFlags(context, activityClazz, primaryFragmentClassName, args, null, animate, 0);
    }

    public static void startStackForResultWithTag(Activity activity, int requestCode,
                                                  Class<? extends MXStackActivity> activityClazz,
                                                  String primaryFragmentClassName,
                                                  Bundle args, String toastMessage) {
        // Forwards with noAnimation false, so the default transition is used.
        startStackForResultFull(activity, requestCode, activityClazz, primaryFragmentClassName, args, toastMessage, false);
    }

    /**
     * The result reaches that activity's onActivityResult under requestCode. A null activity makes
     * this a no-op, and noAnimation adds FLAG_ACTIVITY_NO_ANIMATION; no NEW_TASK is added, since
     * an Activity is required here.
     */
    public static void startStackForResultFull(Activity activity, int requestCode,
                                               Class<? extends MXStackActivity> activityClazz,
                                               String primaryFragmentClassName,
                                               Bundle args, String toastMessage, boolean noAnimation) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, activityClazz);
        if (!TextUtils.isEmpty(primaryFragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", primaryFragmentClassName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Puts the same extras as the other builders but hands the intent to an Activity Result API
     * launcher, so the result goes to the callback that resultLauncher was registered with; no
     * flags are added. resultLauncher must be non-null.
     */
    public static void launchStackActivity(Context context, ActivityResultLauncher<Intent> resultLauncher,
                                           Class<? extends MXStackActivity> activityClazz,
                                           String primaryFragmentClassName,
                                           Bundle args) {
        Intent intent = new Intent(context, activityClazz);
        if (!TextUtils.isEmpty(primaryFragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", primaryFragmentClassName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        resultLauncher.launch(intent);
    }

    public static void startStackForResultFlag(Activity activity, int requestCode,
                                               Class<? extends MXStackActivity> activityClazz,
                                               String primaryFragmentClassName,
                                               Bundle args, boolean noAnimation) {
        // Forwards with no toast message, keeping the caller's noAnimation choice.
        startStackForResultFull(activity, requestCode, activityClazz, primaryFragmentClassName, args, null, noAnimation);
    }

    public static void startStackForResult(Activity activity, int requestCode,
                                           Class<? extends MXStackActivity> activityClazz,
                                           String primaryFragmentClassName,
                                           Bundle args) {
        // Forwards with a null toast message, which reaches startStackForResultFull with
        // noAnimation false.
        startStackForResultWithTag(activity, requestCode, activityClazz, primaryFragmentClassName, args, null);
    }

    public static void startStackFromFragment(Context currentActivity,
                                              Fragment fragment,
                                              int requestCode,
                                              Class<? extends MXStackActivity> activityClazz,
                                              String primaryFragmentClassName,
                                              Bundle args) {
        // Forwards with a null toast message.
        startStackFromFragmentTagged(currentActivity, fragment, requestCode, activityClazz, primaryFragmentClassName, args, null);
    }

    /**
     * Starting through the fragment sends the result to that fragment's onActivityResult with
     * requestCode; currentActivity only serves as the intent's source context, and fragment must
     * be non-null.
     */
    public static void startStackFromFragmentTagged(Context currentActivity,
                                                    Fragment fragment,
                                                    int requestCode,
                                                    Class<? extends MXStackActivity> activityClazz,
                                                    String primaryFragmentClassName,
                                                    Bundle args, String toastMessage) {
        Intent intent = new Intent(currentActivity, activityClazz);
        if (!TextUtils.isEmpty(primaryFragmentClassName)) {
            intent.putExtra("primary_fragment_clazz", primaryFragmentClassName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Inflates custom_toast with no parent and sets the message view's width to the screen width
     * minus 48dp. Example: a 1080 px wide screen at density 3.0 gives 48dp = 144 px, so the text
     * is 936 px wide. The view is then shown through showToastView for LENGTH_SHORT.
     */
    public static void showCustomToast(Context context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        TextView text = layout.findViewById(R.id.toast_message);

        ScreenSize size = getScreenSize(context);
        int padding = dpToPx(context, 16 * 3);
        float textLayoutWidth = size.width - padding;
        text.getLayoutParams().width = (int) textLayoutWidth;

        text.setText(message);
        showToastView(context, layout);
    }

    /**
     * The click callback only calls doNothing, so the button adds no behaviour of its own to the
     * alert.
     */
    public static void showDialog(Context context) {
        MXAlertDialog.showMessage(context, AppContext.getResourceString(R.string.alert_message), new MXAlertDialog.AlertCallback() {
            @Override
            public void onClick() {
                doNothing();
            }
        });
    }

    public static void showToastMessage(Context context, String message) {
        // showLongToast shows for Toast.LENGTH_SHORT.
        showLongToast(context, message);
    }

    public static void showToastView(Context context, View view) {
        // The empty-text toast only provides a Toast object; its content view is then replaced by
        // the given view.
        Toast toar = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toar.setView(view);
        toar.show();
    }

    /**
     * The two Res/CharSequence pairs below differ only in how the text is supplied; the duration
     * comes from each call's constant, which is LENGTH_LONG for the two short-named methods and
     * LENGTH_SHORT for the two long-named ones.
     */
    public static void showShortToastRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showLongToastRes(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showCenteredToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Centres the toast on screen with no x or y offset.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** Shows message in the app's alert, with an OK button. */
    public static void showAlert(Context context, String message) {
        MXAlertDialog.showMessage(context, message, null);
    }

    public static void exitFloatingWindow() {
        Log.i(logTag, "exitFloating");
        // Logs first, then closes the FloatingWindow singleton.
        FloatingWindow.getInstance().close();
    }

    /**
     * Only an MXStackActivity is finished; any other activity or null is left alone.
     */
    public static void finishActivity(Activity activity) {
        if (isStackActivity(activity)) {
            activity.finish();
            if (DialogUtils.shouldSkipTransition(activity)) {
                // Has to follow finish() to replace that activity's exit animation, and runs only
                // when DialogUtils.shouldSkipTransition says so.
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /** Closes what a panel's back leaves: a stack screen, else the live meet's participants panel that it sits in. */
    public static void closeActivity(Activity activity) {
        if (isStackActivity(activity)) {
            finishActivity(activity);
        } else if (activity instanceof androidx.fragment.app.FragmentActivity) {
            // Walks only the fragments added directly to the activity's support FragmentManager,
            // not their child fragments, and hides the participant list of each LiveMeetView
            // found; the activity itself stays open.
            for (Fragment screen : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (screen instanceof com.belrazo.binder.ui.meet.LiveMeetView) {
                    ((com.belrazo.binder.ui.meet.LiveMeetView) screen).hideParticipantList();
                }
            }
        }
    }

    /**
     * Shows toast if forced or if the app is in foreground
     */
    public static void showToastIfForeground(Context context, CharSequence text, boolean always) {
        // With always true the toast shows in any state; otherwise a background app shows nothing.
        if (always || Foreground.get().isForeground()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-stack activities are neither given a result nor finished.
     */
    public static void finishWithResult(Activity activity, int resultCode, Intent intent) {
        if (isStackActivity(activity)) {
            // The result is set before finish so that the caller receives resultCode and intent;
            // the transition skip then works as in finishActivity.
            activity.setResult(resultCode, intent);
            activity.finish();
            if (DialogUtils.shouldSkipTransition(activity)) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Cancels the previous toast from this method before showing the new one, so quick repeated
     * calls show only the latest message instead of queueing them; toasts from other methods are
     * not affected.
     */
    public static void showToastReplacing(Context context, int resId) {
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        lastToast.show();
    }

    /**
     * Same as finishWithResult but never overrides the exit transition.
     */
    public static void setResultAndFinish(Activity activity, int resultCode, Intent data) {
        if (isStackActivity(activity)) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * instanceof is false for null, so every caller above does nothing on a null activity.
     */
    private static boolean isStackActivity(Activity activity) {
        return activity instanceof MXStackActivity;
    }

    /**
     * Shows the message as a long Snackbar on the top activity's root view. A
     * MultiMeetRingActivity or MeetRingActivity on top is removed from ActivityStack's list and
     * the method recurses to the next one. Example: [Main, MeetRing] loses MeetRing and the
     * snackbar goes on Main; with no tracked activity, nothing is shown.
     */
    public static void showToastOnTop(String message) {
        Activity mActivity = ActivityStack.getInstance().getTopActivity();
        if(mActivity != null){
            if((mActivity instanceof MultiMeetRingActivity)||(mActivity instanceof MeetRingActivity)) {
                ActivityStack.getInstance().removeActivity(mActivity);
                showToastOnTop(message);
            }else {
                SnackbarUtils.makeTextSnackbar(ActivityStack.getInstance().getTopActivity().getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    public static void postRefreshEvent() {
        // Posts an Envelope built from the current time, 505 and two zeros; each Envelope
        // subscriber on the default EventBus receives it on the thread its own subscription asks
        // for.
        Envelope env = Envelope.createRange(System.currentTimeMillis(), 505,
                0, 0);
        EventBus.getDefault().post(env);
    }

    /**
     * SHOW_IMPLICIT is a request the input method may ignore, for example when the view lacks
     * focus or its window is not ready yet; showKeyboardDelayed sends the same request later.
     */
    public static void showKeyboard(Context context, EditText editText) {
        if (context != null && editText != null) {
            InputMethodManager mgr = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the soft keyboard
     *
     * @param activity what activity to use to obtain InputMethodManager
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Only when a view has focus
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was first shown with SHOW_FORCED.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A view that is not attached has no window token, so the hide is sent 50 ms later using the
     * current activity's root view token instead; an attached view is hidden at once with its own
     * token. With neither a token nor a current activity, nothing happens.
     */
    public static void hideKeyboardFromView(Context context, View view) {
        if (context != null && view != null) {
            if (view.getWindowToken() == null) {
                if (AppContext.getCurrentActivity() != null) {
                    View decorView = AppContext.getCurrentActivity().getWindow().getDecorView().getRootView();
                    decorView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSoftInputDelayed(context, decorView);
                        }
                    }, 50);
                }
            } else {
                InputMethodManager mgr = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Scales by the display density and rounds to the nearest pixel by adding 0.5 before
     * truncating. Example: 7dp at density 2.625 is 18.375 px, plus 0.5 is 18.875, which gives 18;
     * 10dp at 1.5 gives exactly 15.
     */
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return (int) (px + 0.5f);
    }

    public static void showKeyboardDelayed(EditText editText, Context context, long delay) {
        if (context != null && editText != null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, usually the main thread; delay is in milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(() -> showSoftInputDelayed(context, editText), delay);
        }
    }

    /**
     * Launch the player for the given audio / video uri.
     */
    private static void startPlayer(Context context, Uri uri) {
        // Builds the same intent as launchPlayer: application context, caller's package, custom
        // VIEW action and only NEW_TASK as flag.
        Intent intent = new Intent(AppContext.getAppContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String) null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    /**
     * Runs from the runnable posted by hideKeyboardFromView, using the decor view's token; flag 0
     * sets no hide restriction.
     */
    private static void hideSoftInputDelayed(Context context, View decorView) {
        InputMethodManager mgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
    }

    /**
     * Target of the lambda that showKeyboardDelayed posts.
     */
    private static void showSoftInputDelayed(Context context, EditText editText) {
        InputMethodManager mgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Empty on purpose as the click action of showDialog's alert.
     */
    private static void doNothing() {
    }

    /**
     * A non-empty link tag wins and the method returns even if parsing fails; url then stays null
     * and openUrl does nothing. Otherwise a non-empty image tag is passed as "img_url" to a new
     * MXStackActivity with AccountEvent as its primary fragment. With both tags empty, nothing
     * happens.
     */
    public static void openImageTag(Context context, ImageView view) {
        String strUrl = (String) view.getTag(R.id.tag_link_url);
        if (!TextUtils.isEmpty(strUrl)) {
            URL url = null;
            try {
                url = new URL(strUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            openUrl(context, url);
            return;
        }

        String imgUrl = (String) view.getTag(R.id.tag_image_url);
        if (!TextUtils.isEmpty(imgUrl)) {
            Bundle args = new Bundle();
            args.putString("img_url", imgUrl);
            startStackWithFragmentClass(context, MXStackActivity.class, AccountEvent.class, args);
        }
    }

    public static float getDensity(Context context) {
        if (context == null) {
            // 1.0 is the baseline mdpi density, so callers can scale by the result without a null
            // check.
            return 1.0F;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * A random UUID is made on the first call and saved under "device_id"; later calls return the
     * stored value, so the id changes only if that preference is cleared.
     */
    public static String getDeviceId(Context context) {
        String deviceId = (String) PreferenceStore.get(context, "device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            PreferenceStore.put(context, "device_id", deviceId);
        }
        return deviceId;
    }

    public static ScreenSize getScreenSize(Context context) {
        ScreenSize screenSize = new ScreenSize();
        // Pixel sizes come from the resources' display metrics, which follow the current
        // orientation.
        screenSize.width = context.getResources().getDisplayMetrics().widthPixels;
        screenSize.height = context.getResources().getDisplayMetrics().heightPixels;
        return screenSize;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        // Looks up the framework's status_bar_height dimension by name; an id of 0 means none was
        // found, leaving the height at 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().
                    getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Returns the empty string when the package lookup fails; otherwise returns versionName as it
     * is, which can be null when the manifest sets none.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // Opens a Zoom url in the Zoom app when it is installed
    public static void launchZoomUrl(Context context,String url, boolean isJoin) {
        // Probes only the bare scheme to learn whether the app is installed; the url itself plays
        // no part in choosing the branch.
        Uri uri = Uri.parse("zoomus://");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Log.d(logTag, "launchZoomUrl: app installed, isJoin={}", isJoin);
            // Joins go to the app's join-by-url activity by explicit component; other urls and the
            // not-installed case both take the generic view path through openUri.
            if (isJoin) {
                UiUtils.openUriWithComponent(context, Uri.parse(url),
                        "us.zoom.videomeetings", "com.zipow.videobox.JoinByURLActivity");
            } else {
                UiUtils.openUri(context, Uri.parse(url));
            }
        } else {
            UiUtils.openUri(context, Uri.parse(url));
        }
    }
}
