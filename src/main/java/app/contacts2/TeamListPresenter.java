/*
 * Loads one team's full member list for a ContactDataView, sorts it with the current user first,
 * then admins, then by name, and shows every member through showInviteList. initialize must come
 * before attachView, because it creates the group interactor that the fetch needs. Presence
 * updates write each member's status into the stored members and ask the view to redraw.
 * queryPresence requests fresh presence for any list of users and redraws on success.
 */
package app.contacts2;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.GroupInteractor;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;
import app.page.Presenter;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamListPresenter implements Presenter<ContactDataView, Team>, PresenceManager.PresenceListener {
    private static final String TAG = TeamListPresenter.class.getSimpleName();
    private Team team;
    private List<GroupMember> members;
    private ContactDataView view;
    private GroupInteractor interactor;

    /**
     * Applied to each successful member fetch before the list reaches the view.
     */
    private Comparator<GroupMember> comparator = (member1, member2) -> compareTeams(member1, member2);

    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");
        if (interactor != null) {
            if (view != null)
                view.showProgress();
            interactor.fetchTeamMembers2(team, new ResultCallback<List<GroupMember>>() {
                @Override
                public void onSuccess(List<GroupMember> teams) {
                    // The whole sorted list is shown, with no cap, and it is stored even when no
                    // view is attached.
                    Collections.sort(teams, comparator);
                    if (view != null) {
                        view.showInviteList(teams);
                        view.hideProgress();
                    }
                    members = teams;
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.d(TAG, "errorCode = {} message ={}", errorCode, errorMsg);
                    if (view != null)
                        view.hideProgress();
                }
            });
        }
    }

    /**
     * Same order as the detail screen's member sort. For example, self, an admin named "bob",
     * "Alice", then "carol".
     */
    private static int compareTeams(final GroupMember user1, final GroupMember user2) {
        if (user1.isMyself2() && !user2.isMyself2()) {
            return -1;
        }

        if (!user1.isMyself2() && user2.isMyself2()) {
            return 1;
        }

        if (user1.isAdminUser() && !user2.isAdminUser()) {
            return -1;
        }
        if (!user1.isAdminUser() && user2.isAdminUser()) {
            return 1;
        }
        return DisplayNames.fallbackName(user1).compareToIgnoreCase(DisplayNames.fallbackName(user2));
    }

    /**
     * initialize must run first. Without it the interactor is null and no fetch happens. The fetch
     * starts before the presence listener is registered.
     */
    public void attachView(ContactDataView view) {
        this.view = view;
        fetchTeamList();
        // The presence listener stays registered until detachView.
        MepCoreManager.getInstance().getPinManager().addPresenceListener(this);
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        // Stops without redrawing if members have not loaded yet. An empty data collection skips
        // the loop and still redraws.
        for (PresenceInteractor.PresenceData eatt : data) {
            if (members == null) {
                Log.d(TAG, "mShowMembers  is null");
                return;
            }
            for (User member : members) {
                // Only the first member with a matching user id gets the status.
                if (eatt.userId.equals(member.getUserId())) {
                    member.setOrder(eatt.status);
                    break;
                }
            }
        }
        if (view != null) {
            view.showItems(null);
        }
    }

    public void initialize(Team team) {
        this.team = team;
        interactor = new BizGroupInteractorImpl();
    }

    @Override
    public void cleanup() {
        // After cleanup the interactor is gone, so fetchTeamList does nothing. detachView only drops
        // the view and the presence listener.
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
        MepCoreManager.getInstance().getPinManager().removePresenceListener(this);
    }

    /**
     * Takes any list of User subtypes. Null or empty lists make no request.
     */
    public <T extends User> void queryPresence(List<T> users) {
        if (users != null && users.size() > 0) {
            MepCoreManager.getInstance().getPinManager().refreshPresence(users, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        view.showItems(users);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }
}
