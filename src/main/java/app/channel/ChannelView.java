/*
 * Callbacks through which ChannelPresenter hands channels, errors, invitation text, member checks
 * and sync notices to the screen.
 */
package app.channel;

import app.model2.GroupMember;
import app.model2.UserBinder;
import app.page.BaseView;

public interface ChannelView extends BaseView {

    void showChannel(UserBinder binder);

    void showError(int errorCode, String errorMessage);

    void showInvitationMessage(String message);

    void onMemberChecked(GroupMember member);

    void onSyncCompleted();
}
