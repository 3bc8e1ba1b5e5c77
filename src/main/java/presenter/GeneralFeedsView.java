/*
 * View contract that a presenter drives to show feed and session data: whole lists of items or
 * sessions, groups to set, and incremental additions, removals and session changes.
 */
package presenter;

import app.page.BaseView;

import app.actionitems.BinderInfo;

import java.util.Collection;
import java.util.List;

import app.model2.UserBinder;
import app.model2.Feed;

public interface GeneralFeedsView extends BaseView {
    void showItems(List<BinderInfo> binderInfos);

    void showSessionList(List<UserBinder> boards);

    void setGroups(List<BinderInfo> binderInfos);

    void showAddedGroups(List<Feed> feeds);

    void showRemovedItems(List<BinderInfo> binderInfos);

    void showAddedSessions(Collection<UserBinder> items);

    void showChangedSessions(Collection<UserBinder> items);
}
