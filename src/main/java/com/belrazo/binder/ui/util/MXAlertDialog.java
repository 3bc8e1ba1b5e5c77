/*
 * Shows alert dialogs from any context by starting this activity in a new task, which hosts one
 * AlertFragment built from the intent's extras. A caller's listener goes into the static callbacks
 * list, and its hashCode travels in the intent. When a button is pressed, the fragment finds the
 * listener by that hash, calls it, finishes the activity and drops the listener and any custom
 * view. The type extra selects a message (0, also the default), confirm (1), list (2) or
 * custom-view (3) dialog. showCancelable and dismiss work apart from this: they show a plain
 * dialog on the caller's own context, tracked per listener in cancelables.
 */
package com.belrazo.binder.ui.util;

import app.interactor.AppContext;

import app.media2.FragmentDialogs;
import app.res.R;

import branding.OrgBranding;

import app.dialog.AlertDialogBuilder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MXAlertDialog extends AppCompatActivity {
    private static final String TAG = "MXAlertDialog";
    /**
     * Listeners of launched dialogs, matched by hashCode and shared by all instances; an entry
     * lives until its dialog closes or the activity is destroyed outside a configuration change.
     */
    private static Vector<AlertCallback> callbacks = new Vector<>();
    /**
     * Key of the listener's hashCode, both in the launch intent and in the fragment's saved state.
     */
    public static final String CALLBACK_HASHID = "@mxalertactivity_callback_hashid@";
    /**
     * Argument key holding the hash under which the list or custom-view dialog finds its view in
     * customViews.
     */
    public static final String CUSTOMIZE_VIEW_HASHID = "@mxalertactivity_customize_view_hashid@";
    /**
     * The most recently created instance, cleared in onDestroy and finished by dismissAlert.
     */
    private static MXAlertDialog activeInstance;

    /**
     * dismissDialog removes entries by the view's own hashCode.
     */
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();

    /**
     * Builds the dialog described by its arguments and routes every button to the listener found
     * by callbackHashId; each handler calls the listener and then dismissDialog, which closes the
     * whole activity.
     */
    public static class AlertFragment extends DialogFragment {
        /**
         * Stays 0 when no listener was passed; restored from saved state after recreation.
         */
        private int callbackHashId = 0;
        private View customView;
        private View listCustomView;
        /**
         * Kept so onDestroy can detach a custom view or custom title; the confirm dialog does not
         * set it.
         */
        private AlertDialog alertDialog;

        /**
         * Message type: a single positive button and an optional title. A positive id of 0,
         * meaning none was given, falls back to the platform OK string.
         */
        private Dialog createMessageDialog(Bundle args) {
            Log.d(TAG, "createAlertDialog args=" + args);

            String strMessage = args.getString("@alert_dialog_param_message@");
            String strTitle = args.getString("@alert_dialog_param_title@");
            int positiveMsg = args.getInt("@alert_dialog_param_positive_msg@");

            if (positiveMsg == 0) {
                positiveMsg = android.R.string.ok;
            }

            // create org-branding theme
            int theme = OrgBranding.getInstance().getThemeRes(requireContext());
            Context themedContext = new ContextThemeWrapper(requireContext(), theme);

            AlertDialogBuilder builder =
                    new AlertDialogBuilder(themedContext)
                            .withMessage(strMessage)
                            .withPositiveButton(
                                    getString(positiveMsg),
                                    (dialog, id) -> AlertFragment.this.onMessagePositive(dialog, id));

            if (!TextUtils.isEmpty(strTitle)) {
                builder.setTitle(strTitle);
            }
            alertDialog = builder.create();
            return alertDialog;
        }

        private Dialog createConfirmDialog(Bundle args) {
            String strTitle = args.getString("@alert_dialog_param_title@");
            String strMessage = args.getString("@alert_dialog_param_message@");
            int positiveMsg = args.getInt("@alert_dialog_param_positive_msg@");
            // A negative id that was never put reads as -1 and falls back to the Cancel string.
            int negativeMsg = args.getInt("@alert_dialog_param_negative_msg@", -1);

            // create org-branding theme
            int theme = OrgBranding.getInstance().getThemeRes(requireContext());
            Context themedContext = new ContextThemeWrapper(requireContext(), theme);

            AlertDialogBuilder builder =
                    new AlertDialogBuilder(themedContext)
                            .withMessage(strMessage)
                            .withPositiveButton(
                                    AppContext.getResourceString(positiveMsg),
                                    (dialog, id) -> AlertFragment.this.onConfirmPositive(dialog, id))
                            .withNegativeButton(
                                    AppContext.getResourceString(negativeMsg == -1 ? R.string.Cancel : negativeMsg),
                                    (dialog, id) -> AlertFragment.this.onConfirmNegative(dialog, id));

            AlertDialog d = builder.create();
            // The title is set on the built dialog, and only when it is non-empty.
            if (!TextUtils.isEmpty(strTitle)) {
                d.setTitle(strTitle);
            }
            return d;
        }

        /**
         * Custom-view type: the view found in customViews fills the dialog body; positive calls
         * onConfirm and the fixed Cancel button calls onClick.
         */
        private Dialog createCustomViewDialog(Bundle args) {
            String strTitle = args.getString("@alert_dialog_param_title@");
            Bundle bundle = getArguments();
            // getArguments is the same bundle onCreateDialog passes in as args.
            int hashCode = bundle.getInt(CUSTOMIZE_VIEW_HASHID);
            customView = (View) customViews.get(hashCode);
            int positiveMsg = args.getInt("@alert_dialog_param_positive_msg@");

            // create org-branding theme
            int theme = OrgBranding.getInstance().getThemeRes(requireContext());
            Context themedContext = new ContextThemeWrapper(requireContext(), theme);

            AlertDialogBuilder builder =
                    new AlertDialogBuilder(themedContext)
                            .withPositiveButton(
                                    AppContext.getResourceString(positiveMsg),
                                    (dialog, id) -> AlertFragment.this.onCustomPositive(dialog, id)
                            )
                            .setNegativeButton(
                                    R.string.Cancel,
                                    (dialog, id) -> AlertFragment.this.onCustomNegative(dialog, id)
                            );

            AlertDialog d = builder.create();
            if (!TextUtils.isEmpty(strTitle)) {
                d.setTitle(strTitle);
            }
            if (customView != null) {
                ViewParent parentView = customView.getParent();
                // A view reused from an earlier dialog may still have a parent, and Android
                // refuses to add a view that already has one; removeAllViews clears every child of
                // that parent, not only this view.
                if ((parentView != null) && (parentView instanceof ViewGroup)) {
                    ViewGroup vg = (ViewGroup) parentView;
                    vg.removeAllViews();
                }
                d.setView(customView);
            }

            alertDialog = d;

            return d;
        }

        /**
         * List type: the items extra holds string resource ids, each turned into a label, and a
         * tap maps its position back to that id. When a view is found in customViews it replaces
         * the plain title.
         */
        private Dialog createListDialog(Bundle args) {
            ArrayList items = args.getIntegerArrayList("@alert_dialog_param_items@");
            String strTitle = args.getString("@alert_dialog_param_title@");
            Bundle bundle = getArguments();
            int hashCode = bundle.getInt(CUSTOMIZE_VIEW_HASHID);
            listCustomView = (View) customViews.get(hashCode);

            String[] cs = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                // For example items holding ids X and Y give two labels, and tapping position 1
                // reports Y.
                cs[i] = getString((int) items.get(i));
            }

            // create org-branding theme
            int theme = OrgBranding.getInstance().getThemeRes(requireContext());
            Context themedContext = new ContextThemeWrapper(requireContext(), theme);

            AlertDialogBuilder builder =
                    new AlertDialogBuilder(themedContext)
                            .withItems(cs, (d, id) -> AlertFragment.this.onListItemClicked(items, d, id))
                            .withNegativeButton(
                                    getText(R.string.Cancel),
                                    (d, id) -> AlertFragment.this.onListCancelled(d, id));

            alertDialog = builder.create();
            if (listCustomView != null) {
                ViewParent parentView = listCustomView.getParent();
                if ((parentView != null) && (parentView instanceof ViewGroup)) {
                    ViewGroup vg = (ViewGroup) parentView;
                    vg.removeAllViews();
                }
                alertDialog.setCustomTitle(listCustomView);
            } else {
                alertDialog.setTitle(strTitle);
            }

            // Marks a dialog as showing for the activity; the list's click and cancel handlers
            // clear the mark again.
            DialogUtils.setDialogShowing(true, requireActivity());

            return alertDialog;
        }

        /**
         * The message dialog's OK button reports through onClick.
         */
        private void onMessagePositive(DialogInterface dialog, int id) {
            if (findCallback(this.callbackHashId) != null) {
                findCallback(this.callbackHashId).onClick();
            }
            this.dismissDialog();
        }

        /**
         * Confirm and custom-view positives cast the listener to AlertListener and call onConfirm,
         * so the listener registered for them must be an AlertListener.
         */
        private void onConfirmPositive(DialogInterface dialog, int id) {
            if (findCallback(this.callbackHashId) != null) {
                ((AlertListener) findCallback(this.callbackHashId)).onConfirm();
            }
            this.dismissDialog();
        }

        /**
         * Negative buttons and cancels report through onClick.
         */
        private void onConfirmNegative(DialogInterface dialog, int id) {
            if (findCallback(this.callbackHashId) != null) {
                findCallback(this.callbackHashId).onClick();
            }
            this.dismissDialog();
        }

        private void onCustomPositive(DialogInterface dialog, int id) {
            if (findCallback(this.callbackHashId) != null) {
                ((AlertListener) findCallback(this.callbackHashId)).onConfirm();
            }
            this.dismissDialog();
        }

        private void onCustomNegative(DialogInterface dialog, int id) {
            if (findCallback(this.callbackHashId) != null) {
                findCallback(this.callbackHashId).onClick();
            }
            this.dismissDialog();
        }

        /**
         * The tapped position indexes items, giving back the resource id of the chosen label; the
         * listener must be an ItemSelectCallback.
         */
        private void onListItemClicked(final ArrayList items, DialogInterface dialog, int id) {
            DialogUtils.setDialogShowing(false, requireActivity());
            if (findCallback(this.callbackHashId) != null) {
                ((ItemSelectCallback) findCallback(this.callbackHashId))
                        .onItemSelected((int) items.get(id));
            }
            this.dismissDialog();
        }

        private void onListCancelled(DialogInterface dialog, int id) {
            DialogUtils.setDialogShowing(false, requireActivity());
            if (findCallback(this.callbackHashId) != null) {
                findCallback(this.callbackHashId).onClick();
            }
            this.dismissDialog();
        }

        /**
         * Returns true, consuming the key, only for a Back key released and not cancelled; every
         * other key is passed on.
         */
        private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean isBackKey = (keyCode == KeyEvent.KEYCODE_BACK);
            boolean doConsume = isBackKey && (event.getAction() == KeyEvent.ACTION_UP);
            doConsume = doConsume && !event.isCanceled();
            return doConsume;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog;
            // A missing type reads as 0, the message dialog.
            int dialogType = getArguments().getInt("@alert_dialog_type@");

            Log.d(TAG, "onCreateDialog args=" + getArguments());

            switch (dialogType) {
                case 0:
                    dialog = this.createMessageDialog(this.getArguments());
                    break;
                case 1:
                    dialog = this.createConfirmDialog(this.getArguments());
                    break;
                case 2:
                    dialog = this.createListDialog(this.getArguments());
                    break;
                case 3:
                    dialog = this.createCustomViewDialog(this.getArguments());
                    break;
                default:
                    dialog = this.createMessageDialog(this.getArguments());
                    break;
            }
            dialog.setOnKeyListener((d, id, event) -> isBackKey(d, id, event));

            // With outside taps and Back both unable to cancel, the dialog closes only through its
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            return dialog;
        }

        /**
         * Finishes the host activity with no exit animation, then removes this dialog's listener
         * and custom views from the static stores.
         */
        void dismissDialog() {
            requireActivity().finish();
            requireActivity().overridePendingTransition(0, 0);
            MXAlertDialog.removeCallback(this.callbackHashId);
            if (listCustomView != null) {
                MXAlertDialog.removeCustomView(listCustomView.hashCode());
            }
            if (customView != null) {
                MXAlertDialog.removeCustomView(customView.hashCode());
            }
        }

        /**
         * Called before show, so the first build already knows its listener.
         */
        public void setCallbackHashId(int callbackHashId) {
            this.callbackHashId = callbackHashId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.d(TAG, "showNormalDialog savedInstance=" + savedInstanceState);

            // A fragment recreated by the framework is built without setCallbackHashId, so the id
            // is restored from saved state.
            if (savedInstanceState != null) {
                this.callbackHashId = savedInstanceState.getInt(CALLBACK_HASHID);
            }

            // Without arguments there is nothing to build, so the host activity finishes.
            if (this.getArguments() == null) {
                this.requireActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            // Detaches the custom view and custom title from this dialog before it is destroyed.
            if(alertDialog!=null){
                alertDialog.setView(null);
                alertDialog.setCustomTitle(null);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(CALLBACK_HASHID, this.callbackHashId);
        }
    }

    /**
     * Builds the launch intent with the type, the optional title and message, and the positive id.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it. A null context only
     * logs.
     */
    private static void showDialog(
            Context context,
            int type,
            String strTitle,
            String strMessage,
            int positive,
            AlertCallback listener) {
        if (context == null) {
            Log.w(TAG, "showDialog: no context!");
            return;
        }
        Log.d(TAG, "showDialog type=" + type + " title=" + strTitle + " message=" + strMessage);
        Intent intent = new Intent(context, MXAlertDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("@alert_dialog_type@", type);
        if (strTitle != null) {
            bundle.putString("@alert_dialog_param_title@", strTitle);
        }
        if (strMessage != null) {
            bundle.putString("@alert_dialog_param_message@", strMessage);
        }
        bundle.putInt("@alert_dialog_param_positive_msg@", positive);
        intent.putExtras(bundle);
        if (listener != null) {
            callbacks.add(listener);
            // The fragment uses this hash to find the listener again; when two listeners have
            // equal hashCodes, the first one registered is the one found.
            intent.putExtra(CALLBACK_HASHID, listener.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * Message dialog without a title, whose positive button uses the given label id.
     */
    public static void showMessageWithPositive(
            Context context, String message, int positive, AlertCallback listener) {
        showDialog(
                context, 0, null, message, positive, listener);
    }

    /**
     * Passing 0 as the positive id gives the OK label.
     */
    public static void showMessage(Context context, String message, AlertCallback listener) {
        showDialog(
                context, 0, null, message, 0, listener);
    }

    public static void showTitledMessage(
                    Context context,
                    String strTitle,
                    String strMessage,
                    int positive,
                    AlertCallback listener) {
            showDialog(context, 0, strTitle, strMessage, positive, listener);
        }

    /**
     * Confirm dialog launched directly, without showDialog's null-context check. The title and
     * message are always written, null included, and a negative of -1 is left out so the fragment
     * falls back to Cancel.
     */
    public static void showConfirm(
            Context context,
            String strTitle,
            String strMessage,
            int positive,
            int negative,
            AlertListener alertListener) {
        Intent i = new Intent(context, MXAlertDialog.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("@alert_dialog_type@", 1);
        bundle.putString("@alert_dialog_param_title@", strTitle);
        bundle.putString("@alert_dialog_param_message@", strMessage);
        bundle.putInt("@alert_dialog_param_positive_msg@", positive);
        if (negative != -1) {
            bundle.putInt("@alert_dialog_param_negative_msg@", negative);
        }
        i.putExtras(bundle);
        if (alertListener != null) {
            callbacks.add(alertListener);
            i.putExtra(CALLBACK_HASHID, alertListener.hashCode());
        }

        context.startActivity(i);
    }

    public static void showConfirmWithoutNegative(
            Context context,
            String strTitle,
            String strMessage,
            int positive,
            AlertListener alertListener) {
        MXAlertDialog.showConfirm(context, strTitle, strMessage, positive, -1, alertListener);
    }

    /**
     * Finishes the current alert activity whatever dialog it shows, then removes the listener from
     * callbacks; a listener never registered leaves callbacks unchanged.
     */
    public static void dismissAlert(AlertCallback alertCallbackListener) {
        Log.i(TAG, "dismissAlertByListener: gAlertActivity={}", activeInstance);
        if (activeInstance != null) {
            activeInstance.finish();
            activeInstance = null;
        }

        if (callbacks != null) {
            callbacks.remove(alertCallbackListener);
        }
    }

    /** The progress messages that showCancelable shows, by their listener. */
    private static final HashMap<AlertCallback, Dialog> cancelables = new HashMap<>();

    /**
     * A progress message shown at once over the context's screen: its Cancel (or backing out)
     * cancels it, which the listener hears, and dismiss closes it. A null context only logs.
     */
    public static void showCancelable(Context context, String message, AlertCallback listener) {
        if (context == null) {
            Log.w(TAG, "showCancelable: no context!");
            return;
        }
        // Any dialog already shown for this listener is closed first, so each listener has at most
        // one.
        dismiss(listener);
        Dialog dialog = new AlertDialogBuilder(context).withMessage(message)
                .withNegativeButton(context.getString(R.string.Cancel), (d, which) -> d.cancel()).create();
        // Dialog.dismiss does not count as a cancel, so dismiss never reaches this listener; the
        // entry is removed before onClick runs.
        dialog.setOnCancelListener(d -> {
            cancelables.remove(listener);
            listener.onClick();
        });
        cancelables.put(listener, dialog);
        dialog.show();
    }

    /** Closes the listener's progress message (showCancelable), if it shows. */
    public static void dismiss(AlertCallback listener) {
        Dialog dialog = cancelables.remove(listener);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Linear scan that returns the first listener whose hashCode matches, or null.
     */
    private static AlertCallback findCallback(int hashCode) {
        Iterator<AlertCallback> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            AlertCallback l = iterator.next();
            if (l.hashCode() == hashCode) {
                return l;
            }
        }
        return null;
    }

    private static void removeCallback(int hashCode) {
        if (findCallback(hashCode) != null) {
            callbacks.remove(findCallback(hashCode));
        }
    }

    private static void removeCustomView(int hashCode) {
        if (customViews != null) {
            customViews.remove(hashCode);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the dialog only on a first launch; after recreation the FragmentManager restores the
     * AlertFragment itself, and showing it again would add a second one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded so dismissAlert can finish it.
        MXAlertDialog.activeInstance = this;
        Log.d(TAG, "onCreate");
        Intent i = super.getIntent();
        if (i != null && savedInstanceState == null) {
            showNormalDialog(i.getIntExtra(CALLBACK_HASHID, 0), i.getExtras());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        MXAlertDialog.activeInstance = null;
        // Every pending listener is dropped, including ones whose dialogs were never shown; a
        // recreation (a rotation) keeps them for the restored dialog.
        if (!isChangingConfigurations()) {
            callbacks.clear();
        }
    }

    /**
     * When this activity receives another alert intent, it dismisses the dialogs of all other
     * registered listeners. It shows a new fragment unless one tagged with this intent's hash is
     * still present.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        int callbackHashId = intent.getIntExtra(CALLBACK_HASHID, 0);
        Iterator<AlertCallback> iterator = callbacks.iterator();
        boolean shown = false;
        // Dismiss dialogs of other callbacks; only reuse the one for this callback if it is still shown
        while (iterator.hasNext()) {
            AlertCallback l = iterator.next();
            if (l.hashCode() == callbackHashId) {
                // A registered listener with no fragment under its tag, its dialog already gone,
                // leaves shown false.
                if (FragmentDialogs.findFragment(this.getSupportFragmentManager(), String.valueOf(callbackHashId)) == null) {
                    shown = false;
                    continue;
                }
                shown = true;
                continue;
            }
            FragmentDialogs.dismissFragment(this.getSupportFragmentManager(), String.valueOf(l.hashCode()));
        }
        if (!shown) {
            showNormalDialog(callbackHashId, intent.getExtras());
        }
    }

    /**
     * The fragment tag is the listener hash, which onNewIntent uses to find or dismiss it; a hash
     * of 12345 gives the tag "12345", and no listener gives "0".
     */
    private void showNormalDialog(int callbackHashId, Bundle extras) {
        Log.d(TAG, "showNormalDialog args=" + extras);
        FragmentManager supportFragmentManager = this.getSupportFragmentManager();

        AlertFragment dialogFragment = new AlertFragment();
        dialogFragment.setCallbackHashId(callbackHashId);
        dialogFragment.setArguments(extras);
        dialogFragment.show(supportFragmentManager, String.valueOf(callbackHashId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.setCurrentActivity(this);
    }

    /**
     * Base listener: onClick reports OK, negative buttons and cancels.
     */
    public interface AlertCallback {
        void onClick();
    }

    /**
     * Confirm and custom-view positive buttons call onConfirm.
     */
    public interface AlertListener extends AlertCallback {
        void onConfirm();
    }

    /**
     * List dialogs report the chosen label's resource id.
     */
    public interface ItemSelectCallback extends AlertCallback {
        void onItemSelected(int item);
    }
}
