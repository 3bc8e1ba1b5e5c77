/*
 * Completes the join step for a relation channel. With a board id it sends the welcome message
 * first and then has the presenter load and show the channel. Errors go to the presenter's view
 * when one is attached.
 */
package app.channel;

import app.interactor.ResultCallback;

class WelcomeCallback implements ResultCallback<String> {
    final ChannelPresenter presenter;
    final String message;

    WelcomeCallback(final ChannelPresenter presenter, final String message) {
        this.presenter = presenter;
        this.message = message;
    }

    @Override
    public void onSuccess(String boardId) {
        ChannelPresenter.sendWelcomeMessage(boardId, message);
        presenter.loadChannel(boardId);
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        if (presenter.view != null) {
            presenter.view.showError(errorCode, errorMessage);
        }
    }
}
