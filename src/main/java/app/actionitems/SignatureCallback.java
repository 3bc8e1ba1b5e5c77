package app.actionitems;

import app.media2.ActionQueue;
import app.model2.Todo;
import app.model2.UserBinder;
import app.res.MEPError;

import app.callback.BooleanCallback;

/**
 * Handles the chat-open result for a task row. On success it queues a SignatureChatListener to run
 * once the chat activity is up.
 */
class SignatureCallback implements BooleanCallback<Void> {
    final ActionItemsAdapter adapter;
    final UserBinder binder;
    final Todo todo;

    SignatureCallback(ActionItemsAdapter adapter, UserBinder binder, Todo todo) {
        this.adapter = adapter;
        this.binder = binder;
        this.todo = todo;
    }

    @Override
    public void onSuccess(Void param) {
        ActionQueue.getInstance().add(
            new SignatureChatListener(this)
        );
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Only not-found errors show a dialog. Other errors are ignored.
        if (errorCode == MEPError.MEPObjectNotFoundError.getCode()) {
            adapter.showNotFoundDialog();
        }
    }
}
