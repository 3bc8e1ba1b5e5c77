package app.conversation;

import app.page.BaseView;

import android.content.DialogInterface;

import java.util.List;

import app.model2.BoardCollaborator;
import app.model2.User;

public interface ConversationSettingsView extends BaseView {

    void refreshMembers(List<? extends User> members);

    /**
     * ConversationMembersFragment shows limit wording for requestId 3000 and generic confirm
     * wording for any other id.
     */
    void showConfirmDialog(int requestId, DialogInterface.OnClickListener listener);

    void showMembers(List<BoardCollaborator> members, int totalLicenseNumbers);

    void showRestrictedMessage();

    /** Tells the user, after a member was removed, that the binder has an owner delegate. */
    void promptOwnerDelegate();
}
