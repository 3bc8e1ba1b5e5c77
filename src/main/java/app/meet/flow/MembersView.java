/*
 * Callbacks the member presenter uses to deliver lists, deletion and presence changes.
 */
package app.meet.flow;

import app.page.BaseView;

import java.util.List;

public interface MembersView extends BaseView {
    void showMembers(List<MemberItem> members);

    void onBinderDeleted();

    void onPresenceUpdated(List<MemberItem> list);
}
