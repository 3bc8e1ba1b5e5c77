/*
 * Receives DuplicateConversationPresenter's outcome: an error code and message, or the new binder.
 */
package app.conversation;

import app.page.BaseView;

import app.model2.UserBinder;

public interface DuplicateConversationView extends BaseView {
    void showError(int errorCode, String message);

    void onConversationCreated(UserBinder binder);
}
