/*
 * Receives the result of opening a signature row's binder from
 * ActionItemsAdapter.onSignatureClick. Success queues a TransactionChatListener; the not-found
 * error shows the adapter's dialog, and other errors are dropped.
 */
package app.actionitems;

import app.media2.ActionQueue;
import app.model2.UserBinder;
import app.res.MEPError;

import app.callback.BooleanCallback;

class TransactionCallback implements BooleanCallback<Void> {
    final ActionItemsAdapter adapter;
    final UserBinder binder;

    TransactionCallback(ActionItemsAdapter adapter, UserBinder binder) {
        this.adapter = adapter;
        this.binder = binder;
    }

    @Override
    public void onSuccess(Void param) {
        ActionQueue.getInstance().add(
            new TransactionChatListener(this)
        );
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (errorCode == MEPError.MEPObjectNotFoundError.getCode()) {
            adapter.showNotFoundDialog();
        }
    }
}
