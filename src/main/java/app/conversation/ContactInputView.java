package app.conversation;

import app.model2.Board;
import app.model2.GroupMember;
import app.model2.UserRelation;
import app.page.BaseView;

/**
 * View side of the contact input screen: shows the conversation, flags contacts that are already
 * registered, reports errors and closes with a result.
 */
public interface ContactInputView extends BaseView {
    void closeWithResult(boolean addedMember);

    void showExistingEmailMember(GroupMember bizUserInfo);

    void showExistingPhoneMember(GroupMember bizUserInfo);

    void showConversation(Board channel, UserRelation relation);

    void showError(int errorCode);
}
