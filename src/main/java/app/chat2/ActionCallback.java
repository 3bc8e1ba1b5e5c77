/*
 * Receives the user picked to reassign a step, and asks the presenter to update the fragment's
 * selectedMember with that user's id. It passes a SuccessCallback to handle the outcome. On
 * failure it shows either a restricted dialog or a retry dialog whose confirm reopens the picker
 * for the same step, so selectedMember must still be set when a retry runs.
 */
package app.chat2;

import android.content.DialogInterface;

import app.interactor.ResultCallback;
import app.media2.ErrorDialogUtil;
import app.meet2.TransactionPresenter;
import app.model2.BoardCollaborator;
import app.model2.User;

import com.belrazo.binder.ui.util.DialogUtils;

class ActionCallback implements ResultCallback<User> {
    final FlowDetailFragment fragment;

    ActionCallback(FlowDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(final User user) {
        String boardId = "";
        // Only an owner BoardCollaborator sends its group id; any other user leaves boardId empty.
        if ((user instanceof BoardCollaborator bc) && bc.isOwner()) {
            boardId = user.getGroupId();
        }
        fragment.getTransactionPresenter().updateStepField(fragment.selectedMember,
                user.getUserId(), boardId, false,
                new SuccessCallback(this));
    }

    @Override
    public void onError2(int errorCode, String errorMsg) {
        // Error 120 shows the restricted dialog with no retry. For every other code, 3000 alone sets
        // the dialog's overflow flag.
        if (errorCode == 120) {
            ErrorDialogUtil.showRestrictedDialog(fragment.requireActivity());
            return;
        }
        showErrorDialog(errorCode == 3000);
    }

    /**
     * Confirming the retry reruns onFileSelected with the stored step, which launches the picker
     * again.
     */
    private void retryAfterConfirm(DialogInterface dialog, int which) {
        fragment.onFileSelected(fragment.selectedMember);
    }

    final void showErrorDialog(final boolean overflow) {
        DialogUtils.showRetryDialog(fragment.requireActivity(), overflow, this::retryAfterConfirm, null);
    }
}
