/*
 * Variant of the binder picker that forwards to a chosen binder instead of opening its folders or
 * files. Picking a binder stores it and asks for confirmation in a dialog; confirming finishes the
 * activity and hands the binder and the fragment arguments to the presenter's forwardBinder. The
 * chosen binder is saved in the instance state under UserBinderVO and read back in onCreate, so a
 * confirm after recreation still has it.
 */
package app.binder;

import android.content.DialogInterface;
import android.os.Bundle;

import app.media2.BinderUtil;
import app.model2.UserBinder;
import app.page.Presenter;
import app.res.R;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import parcel.ParcelUtils;

import app.dialog.AlertDialogBuilder;

public class ForwardBinderFragment extends SelectBinderFragment {
    private UserBinder binder;

    private void onConfirmForward(DialogInterface dialog, int which) {
        // The activity is finished before the forward call, and the call is skipped when no
        // presenter is set.
        UiUtils.finishActivity(getActivity());
        Presenter presenter = this.presenter;
        if (presenter != null) {
            ((BinderListPresenter) presenter).forwardBinder(this.binder, getArguments());
        }
    }

    private void showConfirmDialog(UserBinder binder) {
        if (binder == null) {
            Log.w("forward_binder_fragment", "showActionConfirmDialog: invalid binder!");
            return;
        }
        new AlertDialogBuilder(requireContext()).setTitle(R.string.confirm_dialog_title).setMessage(BinderUtil.getDisplayName(binder)).setPositiveButton(R.string.action_confirm, (dialog, which) -> onConfirmForward(dialog, which)).setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) null).show();
    }

    @Override // app.binder.SelectBinderFragment
    protected boolean canSelectBinder(UserBinder binder) {
        // Returning false hides the select icon on every row; eligibility for forwarding is
        // checked in onBinderSelected with isSelectableBinder instead.
        return false;
    }

    @Override // app.binder.SelectBinderFragment
    protected void onBinderSelected(UserBinder binder) {
        if (!BinderListPresenterImpl.isSelectableBinder(binder)) {
            Log.w("forward_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }
        this.binder = binder;
        showConfirmDialog(binder);
    }

    @Override // app.binder.SelectBinderFragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only restores when saved state exists; a first creation leaves binder null until a
            // row is picked.
            UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(savedInstanceState.getParcelable("UserBinderVO"));
            if (binderVO != null) {
                this.binder = binderVO.toUserBinder();
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onSaveInstanceState(Bundle outState) {
        if (this.binder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(this.binder);
            outState.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
        }
        super.onSaveInstanceState(outState);
    }
}
