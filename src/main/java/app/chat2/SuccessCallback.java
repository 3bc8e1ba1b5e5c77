/*
 * Finishes a step reassignment. On success it clears the fragment's selectedMember and, when the
 * view exists, shows a step-updated snackbar. On failure it reuses ActionCallback's retry dialog,
 * with the overflow flag set only for code 3000.
 */
package app.chat2;

import app.interactor.ResultCallback;
import app.media2.SnackbarUtils;
import app.res.R;
import com.google.android.material.snackbar.Snackbar;

class SuccessCallback implements ResultCallback<Void> {
    final ActionCallback actionCallback;

    SuccessCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    @Override
    public void onSuccess(Void result) {
        actionCallback.fragment.selectedMember = null;
        if (actionCallback.fragment.getView() != null)
            SnackbarUtils.showSnackbarFromResId(actionCallback.fragment.getView(), R.string.step_updated, Snackbar.LENGTH_SHORT);
    }

    @Override
    public void onError2(int i, String errorMsg) {
        actionCallback.showErrorDialog(i == 3000);
    }
}
