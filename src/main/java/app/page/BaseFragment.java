package app.page;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.interactor.AppContext;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.DialogUtils;

/**
 * Base of the app's fragments: the host activity, a context that is there after detach, and the
 * progress dialog of BaseView. It answers the alerts it shows (AlertDialogFragment): a subclass
 * overrides the answers it waits for.
 */
public class BaseFragment extends Fragment implements BaseView, AlertDialogFragment.DialogListener {

    /** Asks for the runtime permissions of the fragment's actions. */
    protected final runtime.BinderSource<BaseFragment> permissionRequester = runtime.BinderSource.create(this, true);

    /** The answer to a permission request goes on to the permission requester. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionRequester.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    private AlertDialog progressDialog;

    /** The activity this fragment is attached to, or null. */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    /** The same as getHostActivity. */
    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    /** The fragment's context, or the application's once the fragment is detached. */
    public Context getSafeContext() {
        Context context = getContext();
        return context != null ? context : AppContext.getAppContext();
    }

    /** The context that the fragment's dialogs and screens start from: getSafeContext's. */
    public Context getHostContext() {
        return getSafeContext();
    }

    /** Shows the dialog fragment under the tag, unless the fragment's state is already saved. */
    public void showDialog(DialogFragment dialog, String tag) {
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            dialog.show(getParentFragmentManager(), tag);
        }
    }

    @Override
    public void showProgress() {
        if (getContext() == null) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = ProgressDialogFactory.create(requireContext());
        }
        progressDialog.show();
    }

    /** A change is being sent: the progress shows until commitFinished. */
    public void commitStarted() {
        showProgress();
    }

    public void commitFinished() {
        hideProgress();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        hideProgress();
        progressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
    }

    @Override
    public View createRecurringMeetConfirmView(AlertDialogFragment dialog) {
        return null;
    }

    /** Shows the dialog over this fragment under the tag. */
    public void showDialogFragment(DialogFragment dialog, String tag) {
        DialogUtils.showDialogFragment(this, dialog, tag);
    }

    /** The view the fragment's onCreateView made, kept by the subclasses that inflate it. */
    protected View rootView;

    private LayoutInflater lazyInflater;
    private ViewGroup lazyContainer;
    private View lazyView;

    /**
     * Runs onLazyCreateView; the layout it sets with setContentLayout is the fragment's view, else
     * the fragment's own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lazyInflater = inflater;
        lazyContainer = container;
        lazyView = null;
        onLazyCreateView(savedInstanceState);
        return lazyView != null ? lazyView : super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Builds the fragment's views; a subclass calls setContentLayout first. */
    protected void onLazyCreateView(Bundle savedInstanceState) {
    }

    /** Inflates the layout as the fragment's view. */
    protected void setContentLayout(int layoutId) {
        lazyView = lazyInflater.inflate(layoutId, lazyContainer, false);
        rootView = lazyView;
    }

    /** A view of the layout set with setContentLayout, or null before it. */
    protected View findView(int id) {
        return lazyView != null ? lazyView.findViewById(id) : null;
    }
}
