/*
 * Loads data for the team detail screen and pushes it to a TeamListView. initialize stores the
 * team, creates the group interactor and subscribes to chat-list changes. attachView then shows
 * the team info, fetches the sorted member preview, loads the shared recent sessions and registers
 * for presence. Every chat add, update or removal triggers a fresh load of recent sessions, and
 * presence updates write each member's status into the shown member objects before asking the view
 * to redraw. Each async result checks the view for null, so results that arrive after detachView
 * are dropped.
 */
package app.contacts2;

import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.ChatLifecycle;
import app.interactor.GroupInteractor;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.media2.DisplayNames;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import app.page.Presenter;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamDetailPresenter implements Presenter<TeamListView, Team>, ChatLifecycle.ChatLifecycleListener, PresenceManager.PresenceListener {
    private static final String TAG = TeamDetailPresenter.class.getSimpleName();
    private Team team;
    private TeamListView view;
    private GroupInteractor interactor;
    private UserBindersInteractorImpl recentChatsManager;
    private List<GroupMember> members;

    /**
     * Package-visible and passed to Collections.sort on each recent-sessions result.
     */
    Comparator<UserBinder> recentComparator = (chat1, chat2) -> compareRecentChats(chat1, chat2);
    private Comparator<GroupMember> memberComparator = (user1, user2) -> compareMembers(user1, user2);

    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");
        if (interactor != null) {
            if (view != null)
                view.showProgress();
            // On success the members are sorted with compareMembers and at most ten are shown. For
            // 25 members the view gets the first 10, showMore is true and the total is 25. For 7
            // members it gets all 7 with showMore false.
            interactor.fetchTeamMembers2(team, new ResultCallback<List<GroupMember>>() {
                @Override
                public void onSuccess(List<GroupMember> teams) {
                    Collections.sort(teams, memberComparator);
                    boolean showMore = false;
                    List<GroupMember> items = teams;
                    if (!teams.isEmpty() && teams.size() > 10) {
                        showMore = true;
                        items = teams.subList(0, 10);
                    }
                    if (view != null) {
                        view.showTeamMembers(items, showMore, teams.size());
                        // Kept only while a view is attached, so later presence updates have rows
                        // to change. The stored list is the one handed to the view, not the full
                        // result.
                        members = items;
                        view.hideProgress();
                    }
                    // Presence is requested only for the shown members, and the request runs even
                    // when no view is attached.
                    queryPresence(items);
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
     * Branches are tried in order and the first match decides. Conversations and relations whose
     * social type is 0 come first, then social relations, then the rest; within each group the
     * newest last-feed timestamp comes first.
     */
    private static int compareRecentChats(final UserBinder chats1, final UserBinder chats2) {
        // A pair of social relations, meaning relations whose social type is not 0, is ordered by
        // the newer last-feed timestamp first.
        if (chats1.isRelation() && chats1.getSocialType() != 0 && chats2.isRelation() && chats2.getSocialType() != 0) {
            return Long.compare(chats2.getLastFeedTimestamp(), chats1.getLastFeedTimestamp());
        } else if (chats1.isConversation() && chats2.isRelation() && chats2.getSocialType() == 0) {
            return Long.compare(chats2.getLastFeedTimestamp(), chats1.getLastFeedTimestamp());
        } else if (chats2.isConversation() && (chats1.isConversation() || chats1.isRelation() && chats1.getSocialType() == 0)) {
            return Long.compare(chats2.getLastFeedTimestamp(), chats1.getLastFeedTimestamp());
        } else if (chats1.isRelation() && chats1.getSocialType() == 0 && chats2.isRelation() && chats2.getSocialType() == 0) {
            return Long.compare(chats2.getLastFeedTimestamp(), chats1.getLastFeedTimestamp());
        } else if (chats1.isConversation() || (chats1.isRelation() && chats1.getSocialType() == 0)) {
            return -1;
        } else if (!chats1.isConversation() && !chats1.isRelation() && !chats2.isConversation() && !chats2.isRelation()) {
            return Long.compare(chats2.getLastFeedTimestamp(), chats1.getLastFeedTimestamp());
        } else {
            // Returns 1 when chats1 is neither a conversation nor a relation, or is a social
            // relation before a conversation or a relation; a social relation goes before the rest.
            return !chats1.isConversation() && !chats1.isRelation() || chats2.isConversation() || chats2.isRelation() ? 1 : -1;
        }
    }

    /**
     * Orders the current user first, then admins, then everyone else by fallback display name,
     * ignoring case. For example: self, an admin named "bob", then "Alice" and "carol".
     */
    private static int compareMembers(final GroupMember user1, final GroupMember user2) {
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

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        // For each presence entry, finds the first member with the same user id and stores the
        // status through setOrder. The view is asked to redraw even when no member is stored.
        if (members != null && !members.isEmpty()) {
            for (PresenceInteractor.PresenceData eatt : data) {
                for (User member : members) {
                    if (eatt.userId.equals(member.getUserId())) {
                        member.setOrder(eatt.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            view.showMembers(null);
        }
    }

    /**
     * Must run before attachView. It creates the interactor that fetchTeamList and loadRecentChats
     * depend on, and subscribes this presenter to chat-list changes.
     */
    public void initialize(Team team) {
        this.team = team;
        interactor = new BizGroupInteractorImpl();
        recentChatsManager = new UserBindersInteractorImpl();
        recentChatsManager.setListener(this);
        // The listener set on the line above gets onBindersAdded, onBindersUpdated and
        // onBindersRemoved. Each of them reloads the shared sessions.
        recentChatsManager.subscribe(true, null);
    }

    @Override
    public void onBindersUpdated(List<UserBinder> chats) {
        loadRecentChats();
    }

    public void attachView(TeamListView view) {
        this.view = view;
        // The team info is shown synchronously, before either fetch starts.
        if (view != null)
            view.showTeamInfo(team);
        fetchTeamList();
        loadRecentChats();
        // Presence listening starts only once a view is attached, and detachView stops it.
        MepCoreManager.getInstance().getPinManager().addPresenceListener(this);
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            // Releasing and nulling the interactor makes later fetchTeamList calls do nothing,
            // while loadRecentChats throws.
            interactor.release();
            interactor = null;
        }
        if (recentChatsManager != null) {
            // The chat subscription set up in initialize lasts until here; detachView does not stop it.
            recentChatsManager.release();
            recentChatsManager = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
        // Dropping the view makes the pending callbacks skip their UI updates. The recent-chat
        // subscription stays active.
        MepCoreManager.getInstance().getPinManager().removePresenceListener(this);
    }

    public void queryPresence(List<GroupMember> users) {
        if (users != null && !users.isEmpty()) {
            // Asks the presence manager to refresh these members. Only on success is the view told
            // to redraw them; failures are just logged.
            MepCoreManager.getInstance().getPinManager().refreshPresence(users, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        view.showMembers(users);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onBindersAdded(List<UserBinder> chats) {
        loadRecentChats();
    }

    @Override
    public void onBindersRemoved(List<UserBinder> users) {
        loadRecentChats();
    }

    public void loadRecentChats() {
        // Throws before initialize() or after cleanup(), unlike fetchTeamList, which skips silently when
        // the interactor is null.
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        // The fetch scope is the team given to initialize. Results are sorted with
        // compareRecentChats before they are shown.
        interactor.fetchSharedBinders(team, new ResultCallback<List<UserBinder>>() {

            @Override
            public void onSuccess(List<UserBinder> items) {
                Log.i(TAG, "onCompleted()");
                Collections.sort(items, recentComparator);
                if (view != null) {
                    view.showRecentSessions(items);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);

                if (view != null) {
                    // On failure the view gets null, which showRecentSessions treats as an empty
                    // list and shows its empty label.
                    view.showRecentSessions(null);
                }
            }
        });
    }
}
