package app.inbox;

import app.interactor.ResultCallback;

/**
 * A callback to open a conversation.
 */
class ConversationCallback implements ResultCallback<String> {
    /**
     * The view is read from the presenter at callback time, so nothing is shown once it has been
     * detached.
     */
    final InboxEntryPresenter presenter;

    ConversationCallback(InboxEntryPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * The callback when an operation is completed successfully with result
     *
     * @param binderId the id of the conversation
     */
    @Override
    public void onSuccess(String binderId) {
        if (presenter.view != null) {
            presenter.view.showToast(binderId);
        }
    }

    @Override
    public void onError2(int errorCode, String message) {
        if (presenter.view != null) {
            presenter.view.showToast(message);
        }
    }
}
