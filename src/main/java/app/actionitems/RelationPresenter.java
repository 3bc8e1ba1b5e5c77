/*
 * Contract for the presenter that drives a RelationView, implemented by RelationListPresenter:
 * audio calls, the archive filter and presence queries.
 */
package app.actionitems;

import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.Presenter;

import java.util.List;

public interface RelationPresenter extends Presenter<RelationView, Void> {

    void startAudioCall(UserBinder binder, UserRelation relation);

    void setArchivedOnly(boolean archivedOnly);

    void queryPresence(List<RelationItem> items);

}
