/*
 * Contract for a presenter bound to a DashboardView: refresh, dialog dismissal, binder selection,
 * menu and click handling, starting audio calls, and the error, loading, empty and content states.
 */
package app.actionitems;

import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.Presenter;

import com.belrazo.mepsdk.dashboard.DashboardView;

public interface RelationListView extends Presenter<DashboardView, Void> {

    void onRefresh();

    void dismissDialog();

    void onBinderSelected(UserBinder binder);

    void showBinderMenu(UserBinder binder);

    void onBinderClick(UserBinder binder);

    void startAudioCall(UserBinder binder, UserRelation relation);

    void showError();

    void hideLoading();

    void showEmptyView();

    void showContent();

}
