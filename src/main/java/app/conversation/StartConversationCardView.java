/*
 * Declares the two callbacks the start-conversation presenter uses: show an error dialog and
 * publish a binder.
 */
package app.conversation;

import app.model2.UserBinder;
import app.page.BaseView;

public interface StartConversationCardView extends BaseView {
    void showConfirmDialog();

    void postBinderEvent(UserBinder binder);
}
