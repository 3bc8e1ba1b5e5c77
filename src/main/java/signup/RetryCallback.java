/*
 * Finishes replacing the single account: once logout succeeds it reconnects the presenter with the
 * saved token, and if logout fails it shows the info dialog when a view is attached.
 */
package signup;

import app.callback.BooleanCallback;

class RetryCallback implements BooleanCallback<Void>  {
    final BinderLoginPresenter presenter;
    final String binderToken;

    RetryCallback(BinderLoginPresenter p, String token) {
        presenter = p;
        binderToken = token;
    }

    @Override
    public void onSuccess(Void result) {
        presenter.connectBinder(binderToken);
    }

    @Override
    public void onError(int errorCode, String message) {
        if(presenter.view == null) {
            return;
        }

        presenter.view.showInfoDialog();
    }
}
