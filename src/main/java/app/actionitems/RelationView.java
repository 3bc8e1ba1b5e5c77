/*
 * Calls RelationListPresenter makes on its screen: the sorted list, presence refresh, loading and
 * call states, and calls through a non-default meet service.
 */
package app.actionitems;

import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.page.BaseView;

import java.util.List;

public interface RelationView extends BaseView {

    void showRelations(List<RelationItem> items);

    void refreshPresence();

    void showCallError();

    void showLoading();

    void showCallConfirm(BoardCollaborator peer);

    void startMeetCall(String meetServiceType, UserBinder binder, BoardCollaborator peer);

}
