package app.page;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;


/**
 * Base of the app's screens. The back key goes first to a shown fragment that implements
 * ActionListener; screens that allow no landscape stay in portrait.
 */
public class BaseActivity extends AppCompatActivity implements BaseView, com.belrazo.binder.ui.common.AlertDialogFragment.DialogListener {

    /** A fragment that handles the back key itself; true means it was handled. */
    public interface ActionListener {
        boolean handleBackPressed();
    }

    /** Taps on a list row and on its buttons, with the row's position and id. */
    public interface Listener {
        void onItemClick(android.view.View view, int position, long id);

        void onItemSelectionChanged(android.view.View view, int position, long id, boolean checked);

        void onIconClick(android.view.View view, int position, long id);

        void onInfoClick(android.view.View view, int position, long id);

        void onShareClick(android.view.View view, int position, long id);

        void onAcceptClick(int position);

        void onDeclineClick(int position);
    }

    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!allowsLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Screens that may turn to landscape return true. */
    protected boolean allowsLandscape() {
        return false;
    }

    @Override
    public void onBackPressed() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActionListener && fragment.isVisible()
                    && ((ActionListener) fragment).handleBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = ProgressDialogFactory.create(this);
        }
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
    }

    /** Shows the dialog fragment under the tag, unless the activity's state is already saved. */
    public void showDialog(androidx.fragment.app.DialogFragment dialog, String tag) {
        if (!getSupportFragmentManager().isStateSaved()) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    /** Shows the dialog fragment under the tag (showDialog). */
    public void showDialogFragment(androidx.fragment.app.DialogFragment dialog, String tag) {
        showDialog(dialog, tag);
    }

    /**
     * An alert this screen showed went away after its positive button; as after any other
     * answer, the screen hears it as onDialogDismissed.
     */
    @Override
    public void onDialogResult(com.belrazo.binder.ui.common.AlertDialogFragment dialog) {
        onDialogDismissed(dialog);
    }

    /** An alert this screen showed went away; screens that wait for it override this. */
    @Override
    public void onDialogDismissed(com.belrazo.binder.ui.common.AlertDialogFragment dialog) {
    }

    @Override
    public android.view.View createRecurringMeetConfirmView(com.belrazo.binder.ui.common.AlertDialogFragment dialog) {
        return null;
    }

    /** Shows a request's error message in the app's error dialog. */
    public void showErrorMessage(String message) {
        com.belrazo.binder.ui.util.DialogUtils.showError(this, 0, message);
    }
}
