/*
 * Callbacks MeetEditPresenter uses to drive the meet edit screen: loading and progress states, the
 * member, resource, owner and conference listings, the join URL, editability, and the results of
 * save, delete and copy operations.
 */
package app.meet.flow;

import app.action2.FeedView;

import java.util.List;

import app.model2.BoardCollaborator;
import app.model2.ElementRef;
import app.model2.FileResource;
import app.model2.User;

public interface MeetEditView extends FeedView {
    void onDeleteSuccess();

    void onError5(int errorCode, String message);

    void onSaveSuccess();

    void refreshView();

    void setCanEdit(boolean canEdit);

    void showJoinUrl(String url);

    void showLoadingBinder();

    void showMeetInfo(BoardCollaborator boardCollaborator);

    void showMeetMembers(List<User> members);

    void showMemberError();

    void showMembersAndJoin(List<FileResource> resources, boolean canJoin);

    void showTelConf(List<ElementRef> telConfInfos);
}
