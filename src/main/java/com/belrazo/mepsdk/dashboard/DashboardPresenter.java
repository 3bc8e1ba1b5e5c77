/*
 * Presents the dashboard. It pulls relations, user binders, meets, templates, quick links, feeds,
 * teams, transactions and processing counts from shared managers and interactors, shapes them into
 * short sorted lists, and pushes them to a nullable DashboardView. initialize must run first,
 * because it creates or fetches the managers that onViewCreate, onResume and the listener
 * callbacks later read; cleanup unregisters what those calls registered. Between full reloads,
 * incremental binder and meet callbacks keep the three category lists and ongoingMeets up to date.
 * A call to a relation without a binder detours through ConfirmRelationCallback and
 * QueryBinderCallback before it reaches startAudioCallForPeer.
 */
package com.belrazo.mepsdk.dashboard;

import app.interactor.AppContext;
import app.settings.AppSettings;
import app.res.MEPClient;

import app.actionitems.AppItem;
import app.actionitems.BinderInfo;
import home.DashboardContract;
import app.actionitems.RelationItem;
import app.actionitems.RelationState;

import app.model.Payload;

import app.model2.ActionStep;
import app.model2.BinderEntity;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;

import app.interactor.MxTag;
import interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.SrChannelListInteractorImpl;
import interactor.UserBindersInteractor;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserMeetsInteractor;
import interactor.UserMeetsInteractorImpl;
import app.interactor.UserRelationInteractorImpl;

import app.util.GeneralFeedsUtil;
import app.util.AppUtils;
import app.util.QuickLinkUtils;
import app.util.QuickLinkUtils;
import app.util.TransactionUtils;

import app.media2.BinderUtil;
import app.media2.ConnectionMonitor;

import app.binder2.AclManager;
import app.binder2.CollectionListener;
import app.binder2.ConversationManager;
import app.binder2.GeneralSubscriptionManager;
import app.binder2.GroupRepository;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.PresenceManager;
import app.binder2.SubscriptionManager;
import app.binder2.TransactionManager;

import app.chat2.ProcessingManager;

import app.livechat.MEPClientDelegate;

import app.thumbnail.ThumbnailProvider;

import modules.ModuleManager;

import qrcode.QrCodeModule;

import broadcast.BroadcastSender;

import calls.CallListener;
import app.call.CallManager;

import app.callback.BooleanCallback;
import callback.ListCallback;

import meeting.MeetOptions;

import app.meet3.MeetParticipant;

import service.PeerInfo;

import templates.TemplateManager;

import watermark.WatermarkManager;

import app.workflow.ServiceLocator;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class DashboardPresenter
                                 implements
                                     DashboardContract,
                                     UserBindersInteractor.OnUserBindersListener,
                                     UserMeetsInteractor.OnMeetsListener,
                                     PresenceManager.PresenceListener,
                                     MyProfileInteractor.FlowListener,
                                     CollectionListener<ActionStep>,
                                     ProcessingManager.ResultListener,
                                     AclManager.Listener,
                                     MyProfileInteractor.UpgradeListener {

    private static final String TAG = "DashboardPresenter";
    /**
     * Relation rows shown in the relations section. When refreshRelations finds more than three
     * rows, it replaces this with a list of only the top three. In that case later readers such as
     * queryPresence and onPresenceUpdated see at most three rows.
     */
    private List<RelationItem> relationItems;
    private UserMeetsInteractor meetService;
    private TransactionManager orgService;
    private ProcessingManager processingMonitor;
    private GroupRepository relationManager;
    private UserBindersInteractor meetLoader;
    private UserRelationInteractorImpl binderSync;
    /**
     * Created in onViewCreate and handed to connectionStatusHelper only by
     * registerConnectionStatus.
     */
    private ResultCallback<Integer> connectionStatusCallback;
    private ConnectionMonitor connectionStatusHelper;
    /**
     * Team list last received through teamsCallback. removeInvalidTeams edits it in place, and
     * updateEmptyState reads it.
     */
    private List<BinderEntity> yourTeamDataList;
    /**
     * Package-visible so ConfirmRelationCallback and QueryBinderCallback can report errors. It is
     * set in onViewCreate and cleared in onViewDestroyed, so every callback checks it for null
     * before using it.
     */
    DashboardView view;
    /**
     * Meets currently in progress. addOngoingMeets, onMeetsCreated and updateOngoingMeets fill it,
     * and handleOngoingMeetDataChange prunes it before each display.
     */
    private final List<UserBinder> ongoingMeets = new ArrayList<>();
    /**
     * Category lists filled by categorizeMeets and patched by the onUserBinders callbacks. Each
     * categorizing pass puts a binder into at most one of them, testing inbox before pinned and
     * pinned before project.
     */
    private List<UserBinder> pinnedMeets = new ArrayList<>();
    private List<UserBinder> inboxMeets = new ArrayList<>();
    private List<UserBinder> projectMeets = new ArrayList<>();
    /**
     * new Handler() binds to the looper of the thread that constructs the presenter. startTimer
     * posts here so that refreshMeetList runs on that thread rather than on the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only between startTimer and stopTimer.
     */
    private Timer timer;
    private TemplateManager templateManager;
    private PresenceListener presenceListener;
    private ContactListener contactListener;
    private ConversationManager binderManager;
    private SrChannelListInteractorImpl meetHelper;
    private PresenceManager presenceService;
    /**
     * Group repository changes rebuild the relation rows. The initial load is ignored.
     */
    private final ObjectListener<UserRelation> projectListener = new ObjectListener<UserRelation>() {
        @Override
        public void onDeleted(Collection<UserRelation> collection) {
            refreshRelations();
        }

        @Override
        public void onLoaded(Collection<UserRelation> collection) {
        }

        @Override
        public void onCreated(Collection<UserRelation> collection) {
            refreshRelations();
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            refreshRelations();
        }
    };

    /**
     * Binder changes from the conversation manager also rebuild the relation rows, because each
     * row pairs a relation with its binder.
     */
    private final ObjectListener<UserBinder> binderListener = new ObjectListener<UserBinder>() {

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            refreshRelations();
        }

        @Override
        public void onLoaded(Collection<UserBinder> collection) {
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            refreshRelations();
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            refreshRelations();
        }
    };
    /**
     * Orders relation rows for display. Rows whose binder has a meet in progress sort after the
     * rest; then newer sort time comes first; then lower relation sequence comes first. Example:
     * idle rows with times 500 and 800 put 800 first. If both had time 800 with sequences 7 and 3,
     * sequence 3 would come first.
     */
    private final Comparator<RelationItem> relationComparator = new Comparator<RelationItem>() {
        @Override
        public int compare(RelationItem relation1, RelationItem relation2) {
            UserBinder binder1 = relation1.getBinder();
            UserBinder binder2 = relation2.getBinder();
            // A row without a binder counts as not in progress, so it sorts with the idle rows.
            boolean isMeetStart1 = binder1 != null ? BinderUtil.isMeetInProgress(binder1) : false;
            boolean isMeetStart2 = binder2 != null ? BinderUtil.isMeetInProgress(binder2) : false;
            if (isMeetStart1 && !isMeetStart2) {
                return 1;
            } else if (!isMeetStart1 && isMeetStart2) {
                return -1;
            }
            long quest1time = sortTimeOf(relation1);
            long quest2time = sortTimeOf(relation2);
            if (quest1time < quest2time) {
                // newer entries first
                return 1;
            } else if (quest1time > quest2time) {
                return -1;
            }

            UserRelation relation_1 = relation1.getRelation();
            UserRelation relation_2 = relation2.getRelation();
            // If either row lacks a relation and the times are equal, this falls through to 0.
            // Collections.sort is stable, so such rows keep their input order.
            if (relation_1 != null && relation_2 != null) {
                long rank1 = relation_1.getSequence();
                long rank2 = relation_2.getSequence();
                if (rank1 > rank2) {
                    return 1;
                } else if (rank1 < rank2) {
                    return -1;
                }
            }

            return 0;
        }

        // The binder's sort time takes precedence over the relation timestamp. A row with neither
        // sorts as time 0, which places it after every row with a positive time.
        public long sortTimeOf(RelationItem quest) {
            UserBinder binder = quest.getBinder();
            User user = quest.getRelation();
            if (binder != null) {
                return BinderUtil.getSortTime(binder);
            } else if (user != null) {
                return user.getTimestamp();
            }
            return 0;
        }
    };

    /**
     * Delegates to compareMeets, so sortMeets orders inactive meets last and then newest first.
     */
    private final Comparator<UserBinder> meetComparator = (binder1, binder2) -> compareMeets(binder1, binder2);

    /**
     * Forwards template additions, updates and removals from TemplateManager to the view as they
     * arrive, provided a view is attached.
     */
    ListCallback<BinderEntity> templateCallback = new ListCallback<BinderEntity>() {

        @Override
        public void onAdded(List<BinderEntity> quicklinks) {
            if (view != null) {
                view.showTemplates(quicklinks);
            }
        }

        @Override
        public void onUpdated(List<BinderEntity> binderInfoList) {
            if (view != null) {
                view.updateTemplates(binderInfoList);
            }
        }

        @Override
        public void onRemoved(List<BinderEntity> binderInfoList) {
            if (view != null) {
                view.removeTemplates(binderInfoList);
            }
        }
    };

    /**
     * A created template binder re-links templates to binders through refreshUserMeets. Deletions
     * and updates only pass null to showTemplates.
     */
    CollectionListener<UserBinder> templateBindersListener = new CollectionListener<UserBinder>() {
        @Override
        public void onCreated(Collection<UserBinder> collection) {
            refreshUserMeets();
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.showTemplates(null);
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.showTemplates(null);
            }
        }
    };

    /**
     * A created room reloads the full room list from the meet room manager. Deletions and updates
     * are sent to the view as deltas.
     */
    CollectionListener<UserBinder> orgMeetListener = new CollectionListener<UserBinder>() {
        @Override
        public void onCreated(Collection<UserBinder> collection) {
            refreshMeetRooms();
        }

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.onMeetRoomsDeleted(collection);
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {
            if (view != null) {
                view.onMeetRoomsUpdated(collection);
            }
        }
    };

    /**
     * Shared by fetchMembers and subscribeChannels in registerMeetListener. Each success replaces
     * yourTeamDataList with the received list and recomputes the teams empty state; any error
     * hides the teams section.
     */
    private ResultCallback<List<BinderEntity>> teamsCallback = new ResultCallback<List<BinderEntity>>() {
        @Override
        public void onSuccess(List<BinderEntity> teams) {
            yourTeamDataList = teams;
            updateEmptyState();
        }

        @Override
        public void onError(int errorCode, String message) {
            if (view != null) {
                view.showTeams(false);
            }
        }
    };

    /**
     * Copies each presence status onto the matching user and removes that user from targetUsers,
     * so a user is updated at most once even when several entries share its id. Returns true if
     * any user changed. Example: entries for u1 and u2 against users [u1, u3] set u1, leave u3,
     * and return true. targetUsers must be mutable because matches are removed from it.
     */
    private static boolean applyPresence(Collection<PresenceInteractor.PresenceData> dataList,
                                         List<User> targetUsers) {
        boolean dataHasUpdated = false;

        for (PresenceInteractor.PresenceData data : dataList) {

            Iterator<User> iterator = targetUsers.iterator();
            while (iterator.hasNext()) {
                User user = iterator.next();
                // Users without an id are logged and skipped but not removed, so they are checked
                // again for every presence entry.
                if (user == null || (user.getUserId() == null || TextUtils.isEmpty(user.getUserId()))) {
                    Log.e(TAG, "onPresentitiesUpdated user is null or userId is null");
                    continue;
                }

                if (data.userId.equals(user.getUserId())) {
                    user.setPresence(data.status);
                    iterator.remove();
                    dataHasUpdated = true;
                }
            }
        }

        return dataHasUpdated;
    }

    public class MenuItemData {
        @com.google.gson.annotations.SerializedName("label")
        public String itemLabel;

        @com.google.gson.annotations.SerializedName("id")
        public String itemId;

        @com.google.gson.annotations.SerializedName("mobile_order_number")
        public int mobileOrderNumber;

        @com.google.gson.annotations.SerializedName("is_customized")
        public boolean customized;
    }

    /**
     * Rebuilds the relation section from the group repository and the conversation manager. Each
     * row lands in one of two lists: relationItems, which is sorted and cut to three for display,
     * or a second list that is only counted. Pending requests with a binder, binders matched to no
     * relation, and meets in progress go to the counted list. Confirmed relations and idle meet
     * binders go to relationItems. Finally, it queries presence for the rows that remain.
     */
    private void refreshRelations() {
        Log.i(TAG, "handleRelationDataChange");
        // relationManager and binderManager are both set in initialize, so this returns early if
        // initialize has not run.
        if (relationManager == null) {
            return;
        }

        if (this.relationItems == null) {
            this.relationItems = new ArrayList<>();
        }
        // Cleared in place and refilled, so each call rebuilds the whole list instead of merging
        // into it.
        this.relationItems.clear();
        List<RelationItem> visibleVideoCallParticipants = new ArrayList<>();

        List<UserRelation> relations = relationManager.getRelations();
        // Binders matched to a relation below are removed from this collection, which leaves only
        // unmatched binders for the second loop.
        Collection<UserBinder> userBinders = binderManager.getAllBinders();
        if (relations != null) {
            for (UserRelation relation : relations) {
                RelationItem item = new RelationItem();
                item.setRelation(relation);

                // find the binder
                UserBinder binder = binderManager.findBinderByUser(relation.getUserId());
                // An active binder for the user is preferred. A pending binder is looked up only
                // when no active one exists, and a pending binder is not removed from userBinders.
                if (binder != null) {
                    item.setBinder(binder);
                    userBinders.remove(binder);
                }  else {
                    binder = binderManager.findPendingBinderByUser(relation.getUserId());
                    if (binder != null) {
                        item.setBinder(binder);
                    }
                }

                // A pending request with no binder is dropped. A confirmed relation with no binder
                // is kept, because isVisibleMeet treats null as visible.
                if (relation.isPendingRequest()) {
                    if (item.getBinder() != null) {
                        visibleVideoCallParticipants.add(item);
                    }
                } else if (isVisibleMeet(item.getBinder())) {
                    this.relationItems.add(item);
                }
            }

            // binders that were not matched to any relation
            for (UserBinder binder : userBinders) {
                // When the hide-inactive setting is on, inactive unmatched binders are skipped
                // before the visibility check. This loop runs only when the repository returned a
                // relation list.
                if (AppSettings.isInactiveBinderHidden() && binder.isInactive()) {
                    continue;
                }
                if (isVisibleMeet(binder)) {
                    RelationItem relation = new RelationItem();
                    relation.setBinder(binder);
                    visibleVideoCallParticipants.add(relation);
                }
            }
        }

        // Meet binders get a pass of their own. A meet binder is skipped when its board user
        // exists in the group repository but has no binder with that user.
        for (UserBinder binder : binderManager.getMeetBinders()) {
            User participant = MepCoreManager.getInstance().getGroupRepository().findUser(binder.getBoard().getUserId());

            if (participant != null && binderManager.findBinderByUser(participant.getUserId()) == null) {
                continue;
            }

            if (isVisibleMeet(binder)) {
                RelationItem relation = new RelationItem();
                relation.setBinder(binder);
                // A meet in progress is only counted, while an idle meet competes for the top
                // three rows.
                if (BinderUtil.isMeetInProgress(binder)) {
                    visibleVideoCallParticipants.add(relation);
                } else {
                    this.relationItems.add(relation);
                }
            }
        }

        // Sorted before the cut, so the three rows kept are the first three by relationComparator.
        sortRelations(this.relationItems);

        int count = this.relationItems.size();
        int meetCount = 0;
        // With three rows or fewer, the reported total is just the size of the counted list and
        // the unread sum stays 0. With more, rows from index 3 onward add their unread counts, and
        // the total is the overflow plus the counted list. Example: 5 sorted rows and 2 counted
        // entries give count 5 - 3 + 2 = 4, and meetCount sums the unread counts of rows 3 and 4.
        if (count <= 3) {
            count = visibleVideoCallParticipants.size();
        } else {
            int i = 3;
            while (i < this.relationItems.size()) {
                UserBinder binder = this.relationItems.get(i).getBinder();
                if (binder != null) {
                    meetCount += binder.getUnreadCount();
                }
                i++;
            }
            count = this.relationItems.size() - 3 + visibleVideoCallParticipants.size();
            // relationItems becomes a new list holding the top 3 of the sorted list. The next
            // refresh clears and refills that list.
            this.relationItems = new ArrayList<>(this.relationItems.subList(0, 3)); // limit to show top 3.
        }

        // The team empty state depends on relationItems, so it is recomputed here once teams have
        // arrived.
        if (view != null) {
            view.showRelations(this.relationItems, count, meetCount);
            if (yourTeamDataList != null) {
                updateEmptyState();
            }
        }

        // query the presence status of these relations.
        queryPresence();
    }

    /**
     * Reconciles ongoingMeets with a batch of updated meets. A meet counts as ongoing when it has
     * started and its RSVP status is not 20. A tracked meet that no longer qualifies is removed,
     * an untracked meet that now qualifies is added, and all others are left alone. Because of the
     * contains check, this method never adds the same meet twice.
     */
    private void updateOngoingMeets(List<UserBinder> meets) {
        for (UserBinder binder: meets) {
            if (ongoingMeets.contains(binder)) {
                if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                    continue;
                }
                ongoingMeets.remove(binder);
            } else {
                if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                    ongoingMeets.add(binder);
                }
            }
        }
    }

    /**
     * Shows meet loading and starts the scheduled meet. On success it shows the meet view and then
     * hands the room name to the view; a failure only hides loading.
     */
    private void startScheduledMeet(UserBinder binder) {
        if (view != null) {
            view.showMeetLoading();
        }
        LiveMeetManager.getInstance().startScheduledMeetSimple(binder, null, new LiveMeetManager.MeetStartListener() {
            @Override
            public void onStarted(String roomName) {
                LiveMeetManager.getInstance().showMeetView(true, false);

                if (view != null) {
                    view.openMeet(roomName);
                    view.hideLoading();
                }
            }

            @Override
            public void onStartFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    /**
     * Prunes ongoingMeets before display. An entry is removed if it is not a meet, has not
     * started, lacks a display name, or was dismissed at or after its start time. Example: a meet
     * started at 1000 and dismissed at 1000 is removed, while one dismissed at 900 stays.
     */
    private void handleOngoingMeetDataChange() {
        Log.i(TAG, "handleOngoingMeetDataChange");
        Iterator<UserBinder> iterator = ongoingMeets.iterator();
        while (iterator.hasNext()) {
            UserBinder info = iterator.next();
            if (!info.isMeet() || !info.isMeetStarted() || TextUtils.isEmpty(info.getDisplayName())
                    || info.getDismissedTime() >= info.getMeetStartTime()) {
                iterator.remove();
            } else if (info.isRecurringMeet()) {
                final Entity entity = info.copyForRecurrence(); //recurrent meets
                if (entity != null) {
                    if (!info.getId().equals(entity.getId())) {
                        iterator.remove();
                    }
                }
            }
        }
        if (view != null) {
            view.showOngoingMeets(ongoingMeets);
        }
    }

    /**
     * Adds every started meet whose RSVP status is not 20 to ongoingMeets, and removes expired
     * meets from the caller's list, trimming it in place. The ongoing test runs before the expiry
     * test for each binder. Null input does nothing.
     */
    private void addOngoingMeets(List<UserBinder> updatedMeets) {
        if (updatedMeets != null) {
            Iterator<UserBinder> iterator = updatedMeets.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (binder.isMeetStarted() && binder.getRsvpStatus() != 20) {
                    ongoingMeets.add(binder);
                }
                if (BinderUtil.isMeetExpired(binder)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Package-private so QueryBinderCallback can resume a call once the relation is confirmed. A
     * binder without a board fails with the call error. When the account's meet service type is
     * SERVICE_DEFAULT, the call goes through LiveMeetManager. Any other type is handed to the view
     * as an external call, and nothing happens if no view is attached.
     */
    final void startAudioCallForPeer(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "doStartAudioCall()");

        BoardCollaborator peer = binder.getBoard();
        if (peer == null) {
            Log.w(TAG, "Peer is null.");
            if (view != null) {
                view.showCallError();
                view.hideLoading();
            }
            return;
        }

        String meetServiceType = MepCoreManager.getInstance().getAccountManager().getSettings().getMeetServiceType();
        Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceType);
        if ("SERVICE_DEFAULT".equals(meetServiceType)) {
            startAudioCallForBinder(binder, peer);
        } else if (view != null) {
            view.startExternalCall(meetServiceType, binder, peer);
            view.hideLoading();
        }
    }

    /**
     * Builds audio-only, non-PSTN options for the current org and binder. On success, the returned
     * listener becomes CallManager's current call before the view is told.
     */
    private void startAudioCallForBinder(UserBinder binder, BoardCollaborator peer) {
        MeetOptions.Params params = new MeetOptions.Params();
        params.audioCall = true;
        params.videoEnabled = false;
        params.orgId = MepCoreManager.getInstance().getAclManager().getOrgId();
        params.userBinder = binder;
        params.isPstn = false;
        LiveMeetManager.getInstance().startAudioCall(null, new PeerInfo(peer), params,
                new BooleanCallback<CallListener>() {
                    @Override
                    public void onSuccess(CallListener listener) {
                        CallManager.getInstance().setCurrentCall(listener);
                        if (view != null) {
                            view.onAudioCallStarted(peer);
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            // Every error code except 258 shows the call error. Loading is hidden
                            // in both cases.
                            if (errorCode != 258) {
                                view.showCallError();
                            }
                            view.hideLoading();
                        }
                    }
                });
    }

    /**
     * Loads links through loadQuickLinks first, then fetches the subscribed links. On success, the
     * loaded links are appended after the subscribed ones; if the fetch returns null, the view
     * receives null. On error, the view shows only the loaded links.
     */
    private void loadSuggestions() {
        final List<AppItem> suggestions = QuickLinkUtils.loadQuickLinks(1);
        QuickLinkUtils.fetchSubscribedQuickLinks(new ResultCallback<List<AppItem>>() {
            @Override
            public void onSuccess(List<AppItem> quicklinks) {
                if (quicklinks != null) {
                    quicklinks.addAll(suggestions);
                }

                if (view != null) {
                    view.showQuickLinks(quicklinks);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showQuickLinks(suggestions);
                }
            }
        });
    }

    /**
     * Sorts the project list with compareMeets and shows at most three. With three or fewer, both
     * counts are 0. With more, the first three are shown and the rest are counted along with their
     * unread totals. Example: 5 projects with unread counts 2 and 4 at indexes 3 and 4 give
     * projectCounts 2 and projectMeetCount 6.
     */
    private void refreshProjectMeets() {
        Log.i(TAG, "handleProjectDataChange");
        sortMeets(projectMeets);
        int projectCounts = 0;
        int projectMeetCount = 0;
        if (projectMeets.size() <= 3) {
            if (view != null) {
                view.showProjects(projectMeets, projectCounts, projectMeetCount);
            }
        } else {
            List<UserBinder> binders = new ArrayList<>();
            for (int i = 0; i < projectMeets.size(); i++) {
                UserBinder project = projectMeets.get(i);
                if (i < 3) {
                    binders.add(project);
                } else {
                    projectCounts++;
                    projectMeetCount += project.getUnreadCount();
                }
            }
            if (view != null) {
                view.showProjects(binders, projectCounts, projectMeetCount);
            }
        }
    }

    /**
     * countActionStates returns the processing, failed and retrying counts, in that order. When
     * the processing count equals failed plus retrying, the view gets zeros; otherwise it gets the
     * raw counts. Example: 3, 1, 2 shows 0, 0, 0, while 4, 1, 2 shows 4, 1, 2.
     */
    private void refreshProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");

        int[] array = processingMonitor.countActionStates();
        int processingCount = array[0];
        int failedCount = array[1];
        int retryingCount = array[2];
        if (processingCount == (failedCount + retryingCount)) {
            if (view != null) {
                view.showProcessingInfo(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.showProcessingInfo(processingCount, failedCount, retryingCount);
            }
        }
    }

    /**
     * First step of a call to a relation with no binder. updateFlag confirms the relation,
     * ConfirmRelationCallback queries the binder by the returned id, and QueryBinderCallback
     * finally calls startAudioCallForPeer.
     */
    private void confirmRelation(UserRelation quest) {
        binderSync.updateFlag(quest, null, false, new ConfirmRelationCallback(this, quest));
    }

    /**
     * Fetches all feeds and shows them as org teams. Errors are only logged, so the section keeps
     * whatever it showed before.
     */
    private void loadOrgTeams() {
        GeneralFeedsUtil.fetchAllFeeds(new ResultCallback<List<BinderInfo>>() {
            @Override
            public void onSuccess(List<BinderInfo> orgTeams) {
                if (view != null) {
                    view.showOrgTeams(orgTeams);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Reloads the whole room list. orgMeetListener uses this for created rooms, and onViewCreate,
     * onResume and onAccountChanged use it when channels are enabled.
     */
    private void refreshMeetRooms() {
        List<UserBinder> rooms = MepCoreManager.getInstance().getMeetRoomManager().getBinders();
        if (view != null) {
            view.showMeetRooms(rooms);
        }
    }

    /**
     * Keeps list membership in step with the binder's hidden flag. A hidden binder is removed if
     * present and a visible one is added if absent; the other two cases leave the list unchanged.
     */
    private void toggleMeetInList(UserBinder binder, List<UserBinder> meets) {
        final boolean toggled = binder.isHidden();
        final boolean contained = meets.contains(binder);
        if (contained && toggled) {
            meets.remove(binder);
        } else if (!contained && !toggled) {
            meets.add(binder);
        }
    }

    /**
     * Queries meets in a time window, rebuilds ongoingMeets from the result, and shows the
     * scheduled meets as upcoming.
     */
    private void refreshMeetList() {
        Log.i(TAG, "refreshMeetList");
        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.add(Calendar.DATE, -2);
        long from = calendarFrom.getTimeInMillis();

        // calendarTo is the same Calendar object as calendarFrom, so adding 2 days undoes the
        // earlier minus 2. The window therefore runs from two days ago to four months from now.
        // Example: run on the 10th of a month, from is the 8th and to is the 10th four months
        // later.
        Calendar calendarTo = calendarFrom;
        calendarTo.add(Calendar.DATE, +2);
        calendarTo.add(Calendar.MONTH, 4);
        long to = calendarTo.getTimeInMillis();
        if (meetService != null) {
            meetService.queryMeets(from, to, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onSuccess(Collection<UserBinder> meets) {
                    // Ongoing meet
                    ongoingMeets.clear();
                    // Copied so that addOngoingMeets and filterInstantMeets can remove entries
                    // without touching the collection passed in. ongoingMeets was cleared just
                    // before, so it ends up holding only meets from this result.
                    List<UserBinder> updatedMeets = new ArrayList<>(meets);
                    addOngoingMeets(updatedMeets);
                    handleOngoingMeetDataChange();

                    if (view != null) {
                        view.showUpcomingMeets(filterInstantMeets(updatedMeets));
                    }
                }

                // Errors leave both ongoingMeets and the upcoming list unchanged, because the
                // clear happens only on success.
                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }

    }

    /**
     * Redraws every category after categorizeMeets refills the lists. Ongoing meets are pruned and
     * redrawn as well.
     */
    private void refreshAllLists() {
        refreshPinnedMeets();
        refreshInboxMeets();
        refreshProjectMeets();
        handleOngoingMeetDataChange();
    }

    /**
     * Removes meets with a scheduled start of 0 in place and returns the same list object. Null or
     * empty input is returned as is.
     */
    private List<UserBinder> filterInstantMeets(List<UserBinder> meets) {
        // Filter instant meet
        if (meets != null && !meets.isEmpty()) {
            Log.d(TAG, "filterInstantMeet meets:" + meets.size());
            Iterator<UserBinder> iterator = meets.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (binder.getScheduledStartTime() == 0) {
                    iterator.remove();
                    Log.d(TAG, "filterInstantMeet remove instant meet: " + binder);
                }
            }
            Log.d(TAG, "filterInstantMeet meets:" + meets.size());
        }
        return meets;
    }

    /**
     * Splits binders into inbox, pinned and project lists, skipping hidden ones. Inbox wins over
     * pinned and pinned over project, and binders in none of these are dropped. Null or empty
     * input returns early, so the old lists stay and nothing is redrawn.
     */
    private void categorizeMeets(List<UserBinder> meets) {
        // Group Meet and Inbox Meet
        if (meets != null && !meets.isEmpty()) {
            projectMeets.clear();
            pinnedMeets.clear();
            inboxMeets.clear();
            for (UserBinder binder : meets) {
                if (binder.isHidden()) {
                    continue;
                }
                if (binder.isInbox()) {
                    inboxMeets.add(binder);
                } else if (binder.isPinned()) {
                    pinnedMeets.add(binder);
                } else if (binder.isProject()) {
                    projectMeets.add(binder);
                }
            }
            refreshAllLists();
        }
    }

    /**
     * Drops invalid entries from yourTeamDataList in place, so later checks and updateEmptyState
     * see only valid teams.
     */
    private void removeInvalidTeams() {
        if (yourTeamDataList != null) {
            Iterator<BinderEntity> it = yourTeamDataList.iterator();
            while (it.hasNext()) {
                BinderEntity teamInfo = it.next();
                if (teamInfo.isInvalid()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Decides whether the teams section shows. With no relation rows, any team counts, hidden or
     * not. With relation rows, only a team that is not hidden counts. Example: a single hidden
     * team shows the section when there are no relations and hides it when there are.
     */
    private void updateEmptyState() {
        removeInvalidTeams();
        boolean hasData = false;
        if (relationItems == null || relationItems.size() == 0) {
            hasData = yourTeamDataList != null && yourTeamDataList.size() > 0;
        } else if (yourTeamDataList != null) {
            for (BinderEntity teamInfo : yourTeamDataList) {
                if (!teamInfo.isHidden()) {
                    hasData = true;
                    break;
                }
            }
        }

        if (view != null) {
            view.showTeams(hasData);
        }
    }

    /**
     * Returns before sorting when no view is attached. Otherwise it shows the first three pinned
     * binders, whether more exist, and the unread sum of the rest. Example: 4 pinned binders with
     * unread count 5 at index 3 show three binders, true and 5.
     */
    private void refreshPinnedMeets() {
        if (view == null) {
            return;
        }
        sortMeets(pinnedMeets);
        List<UserBinder> binders = new ArrayList<>(3);
        int meetCount = 0;
        for (int i = 0; i < pinnedMeets.size(); i++) {
            UserBinder binderInfo = pinnedMeets.get(i);
            if (i < 3) {
                binders.add(binderInfo);
            } else {
                meetCount += binderInfo.getUnreadCount();
            }
        }
        view.showPinnedBinders(binders, pinnedMeets.size() > 3, meetCount);
    }

    /**
     * Must run before onViewCreate, which uses meetLoader, meetService, orgService,
     * processingMonitor and presenceService set here. The relation, binder, template, quick link
     * and feed listeners are registered now, so updates can arrive before any view exists.
     * meetHelper is created only when channels are enabled, and registerMeetListener does nothing
     * without it.
     */
    @Override
    public void initialize(Void data) {
        Log.i(TAG, "initialize");
        meetLoader = new UserBindersInteractorImpl();
        meetLoader.init(this);
        presenceService = MepCoreManager.getInstance().getPresenceManager();
        meetService = new UserMeetsInteractorImpl();
        meetService.init(this);
        connectionStatusHelper = new ConnectionMonitor();
        orgService = MepCoreManager.getInstance().getTransactionManager();
        processingMonitor = ProcessingManager.getInstance();
        relationManager = MepCoreManager.getInstance().getGroupRepository();
        relationManager.addMemberListener(projectListener);
        binderManager = MepCoreManager.getInstance().getConversationManager();
        binderManager.addSharedListener(binderListener);
        binderSync = new UserRelationInteractorImpl();
        // Sent through the SDK client at setup; cleanup later unsubscribes this interactor.
        binderSync.sendRequest(ServiceLocator.getSdkClient(), null);
        templateManager = new TemplateManager();
        templateManager.addListener(templateCallback);
        MepCoreManager.getInstance().getTemplateBinderManager().addListener(templateBindersListener);
        presenceListener = new PresenceListener();
        // PresenceListener is registered on the quick link manager both as a binder collection
        // listener and as a feed listener.
        MepCoreManager.getInstance().getQuickLinkManager().addListener((CollectionListener<UserBinder>) presenceListener);
        MepCoreManager.getInstance().getQuickLinkManager().addFeedListener(presenceListener);
        contactListener = new ContactListener();
        // ContactListener plays the same two roles on the feed manager.
        MepCoreManager.getInstance().getFeedManager().addListener((CollectionListener<UserBinder>) contactListener);
        MepCoreManager.getInstance().getFeedManager().addFeedListener(contactListener);
        if (MepCoreManager.getInstance().getAccountManager().getSettings().isChannelsEnabled()) {
            meetHelper = new SrChannelListInteractorImpl();
        }
    }

    /**
     * Attaches the view and fills every section. Binders are categorized once loaded, meets are
     * subscribed, and listeners for profile flows, ACL, presence, transactions and processing are
     * added here and removed in cleanup.
     */
    @Override
    public void onViewCreate(DashboardView dashboardView) {
        Log.i(TAG, "onViewCreate");
        this.view = dashboardView;

        refreshRelations();
        if (meetLoader != null) {
            meetLoader.queryBinders(false, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onSuccess(Collection<UserBinder> binders) {
                    List<UserBinder> updatedMeets = new ArrayList<>(binders);
                    categorizeMeets(updatedMeets);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
        if (meetService != null) {
            meetService.subscribe(null);
        }
        // Created here but not registered until registerConnectionStatus runs, so that call
        // depends on onViewCreate having run first.
        connectionStatusCallback = new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                Log.i(TAG, "Connection status changed to {}", status);
                if (view != null) {
                    view.onConnectionStatusChanged(status);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, message);
            }
        };
        // 添加侦听器
        MyProfileInteractorImpl.getInstance().addFlowListener(this);
        MepCoreManager.getInstance().getAclManager().addListener(this);
        if (presenceService != null) presenceService.addListener(this);
        orgService.addListener(this);
        refreshOrgRelations();
        if (processingMonitor != null) {
            processingMonitor.addListener(this);
        }
        refreshProcessingInfo();
        loadSuggestions();
        // While the profile is upgrading, org teams, template binders and channel data are not
        // loaded here. onResume and onAccountChanged load them later.
        if (MyProfileInteractorImpl.getInstance().getUpgradeState() != MyProfileInteractor.UpgradeState.UPGRADING) {
            loadOrgTeams();
            refreshUserMeets();
            if (MepCoreManager.getInstance().getAccountManager().getSettings().isChannelsEnabled()) {
                registerMeetListener();
                MepCoreManager.getInstance().getMeetRoomManager().addListener(orgMeetListener);
                refreshMeetRooms();
            }
        }

        showQrCode();
        MyProfileInteractorImpl.getInstance().addUpgradeListener(this);
        showGreetingBanner();
    }

    /**
     * Both calls report to teamsCallback, so whichever answers last sets the stored team list.
     * Does nothing when channels were disabled at initialize.
     */
    private void registerMeetListener() {
        if (meetHelper != null) {
            meetHelper.fetchMembers(MyProfileInteractorImpl.getInstance().getOrgId(), teamsCallback);
            meetHelper.subscribeChannels(MyProfileInteractorImpl.getInstance().getOrgId(), teamsCallback);
        }
    }

    private void showGreetingBanner() {
        if (view != null) {
            String greeting = AppUtils.getGreeting();
            view.showGreeting(greeting);
        }
    }

    /**
     * Shows a QR code for the profile tag named qrcode_url. If the QR module is not installed yet
     * and an installer exists, it observes the install state and returns;
     * onModuleInstallStateChanged calls back here once the module is installed. Without the tag,
     * the QR code is cleared.
     */
    private void showQrCode() {
        MxTag qrcodeFlow = findQrCodeFeature();
        if (qrcodeFlow != null) {
            ThumbnailProvider provider = (ThumbnailProvider) ModuleManager.getModule(QrCodeModule.class);
            if (ModuleManager.getInstaller() != null && provider == null) {
                ModuleManager.getInstaller().observe("QRScanner", state -> onModuleInstallStateChanged(state));
                return;
            }
            if (view != null && provider != null) {
                view.setQrCode(provider.createThumbnail(qrcodeFlow.getValue(), 600), true);
            }
        } else {
            if (view != null) {
                view.setQrCode(null, false);
            }
        }
    }

    private void onModuleInstallStateChanged(ModuleManager.ModuleState state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        if (state == ModuleManager.ModuleState.INSTALLED) {
            showQrCode();
        }
    }

    /**
     * Returns the first profile tag named qrcode_url, or null if there is none.
     */
    private static MxTag findQrCodeFeature() {
        List<MxTag> MxTagList = MyProfileInteractorImpl.getInstance().getTags();
        for (MxTag MxTag : MxTagList) {
            if ("qrcode_url".equals(MxTag.getName())) {
                return MxTag;
            }
        }
        return null;
    }

    /**
     * Only drops the view. Listeners stay registered until cleanup, and their callbacks skip view
     * updates in the meantime.
     */
    @Override
    public void onViewDestroyed() {
        view = null;
    }

    @Override
    public void showEmptyState() {
        if (view != null) {
            view.showEmptyView();
        }
    }

    /**
     * Refreshes every ongoing meet and hides loading once all have answered. An AtomicInteger
     * counts the pending refreshes, and whichever callback, success or error, brings it to 0 hides
     * loading and prunes ongoingMeets. Example: 2 ongoing meets raise the count to 2; the first
     * reply drops it to 1 and the second to 0.
     */
    @Override
    public void onRefresh() {
        if (view != null) {
            view.showLoading();
        }
        if (!ongoingMeets.isEmpty()) {
            AtomicInteger atomicInteger = new AtomicInteger(0);
            Iterator<UserBinder> iterator = ongoingMeets.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                atomicInteger.incrementAndGet();
                meetService.refreshMeet(binder, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        if (atomicInteger.decrementAndGet() <= 0) {
                            hideLoading();
                            handleOngoingMeetDataChange();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (atomicInteger.decrementAndGet() <= 0) {
                            hideLoading();
                            handleOngoingMeetDataChange();
                        }
                    }
                });
            }
        } else {
            hideLoading();
            handleOngoingMeetDataChange();
        }
    }

    private void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public void onPause() {

    }

    /**
     * Calls the session listener's onSessionTimeout, then refreshes the watermark, quick links,
     * relations, and the pinned and inbox lists. Templates and channels follow according to the
     * account settings, and the view section of any disabled feature is cleared.
     */
    @Override
    public void onResume() {
        MEPClient.SessionListener listener = MEPClient.getSessionListener();
        if (listener != null) {
            listener.onSessionTimeout();
        }
        WatermarkManager.refresh();
        loadSuggestions();
        refreshRelations();
        refreshPinnedMeets();
        refreshInboxMeets();
        if (MepCoreManager.getInstance().getAccountManager().getSettings().isTemplatesEnabled()) {
            templateManager.addListener(templateCallback);
            refreshUserMeets();
        } else {
            if (view != null) {
                view.showTemplateBinders(null);
            }
        }
        if (MepCoreManager.getInstance().getAccountManager().getSettings().isChannelsEnabled()) {
            if (view != null) {
                view.showTeams(true);
            }
            registerMeetListener();
            MepCoreManager.getInstance().getMeetRoomManager().addListener(orgMeetListener);
            refreshMeetRooms();
        } else {
            if (view != null) {
                view.showTeams(false);
            }
        }
    }

    /**
     * Queries presence for the displayed rows, using a row's relation if it has one and otherwise
     * its binder's board. The raw List holds both types. Success asks the view to redraw presence;
     * failure is only logged.
     */
    private void queryPresence() {
        if (this.relationItems == null) {
            return;
        }
        List users = new ArrayList<>();
        for (RelationItem relation : this.relationItems) {
            if (relation.getRelation() != null) {
                users.add(relation.getRelation());
            } else if (relation.getBinder() != null) {
                users.add(relation.getBinder().getBoard());
            }
        }

        presenceService.queryPresence(users, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.refreshPresence();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    /**
     * Notifies the client delegate and shows call loading. It then either calls the binder's peer
     * directly or, when there is no binder, confirms the relation first to obtain one.
     */
    @Override
    public void startAudioCall(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "startAudioCall()");
        ((MEPClientDelegate) AppContext.getMepClientDelegate()).onPrepareCall();
        ((MEPClientDelegate) AppContext.getMepClientDelegate()).onStartCall();
        if (view != null) {
            view.showCallLoading();
        }
        if (binder == null) {
            Log.d(TAG, "confirmRelation()");
            confirmRelation(relation);
        } else {
            startAudioCallForPeer(binder, relation);
        }
    }

    /**
     * Wraps the binder as a MeetParticipant and joins its audio call. On success, the listener
     * becomes CallManager's current call before the view is told.
     */
    @Override
    public void joinAudioCall(UserBinder binder) {
        if (view != null) {
            view.showLoading();
        }
        MeetParticipant orgPeer = new MeetParticipant(binder);
        LiveMeetManager.getInstance().joinAudioCall(orgPeer, new BooleanCallback<CallListener>() {
            @Override
            public void onSuccess(CallListener callListener) {
                Log.i(TAG, "joinAudioCall: completed");
                CallManager.getInstance().setCurrentCall(callListener);
                if (view != null) {
                    view.hideLoading();
                    view.onAudioCallJoined(binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, message);
                hideLoading();
            }
        });
    }

    /**
     * Handles only meets. A started meet is joined; any other meet is started unless
     * LiveMeetManager already has a meet in progress.
     */
    @Override
    public void onBinderClick(UserBinder binder) {
        if (binder == null || !binder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }

        if (binder.isMeetStarted()) {
            joinMeet(binder);
        } else {
            if (LiveMeetManager.isMeetInProgress()) {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return;
            } else {
                Log.i(TAG, "startScheduledMeet: peer={}", BinderUtil.getPeerName(binder));
                startScheduledMeet(binder);
            }
        }
    }

    /**
     * Returns without showing loading when a meet is already in progress or the meet id is empty,
     * so loading appears only for a join that is actually attempted. State changes during the join
     * are ignored.
     */
    @Override
    public void joinMeet(UserBinder targetMeet) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + targetMeet.getMeetId());
        if (TextUtils.isEmpty(targetMeet.getMeetId())) {
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().joinMeet(targetMeet.getMeetId(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoinFailed(int errorCode, String message) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onJoined(String roomName) {
                LiveMeetManager.getInstance().showMeetView(true, false);
                if (view != null) {
                    view.openMeet(roomName);
                    view.hideLoading();
                }
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }
        }, null);
    }

    @Override
    public void onUserLoadCompleted() {
        Log.d(TAG, "onUserLoadCompleted");
    }

    @Override
    public void onUserUpgrading() {
        Log.d(TAG, "onUserUpgrading");
    }

    @Override
    public void onUserUpgradeStarted() {
        Log.d(TAG, "onUserUpgrading");
    }

    @Override
    public void onUserOrgUpdated() {
        Log.d(TAG, "onUserOrgUpdated");
    }

    /**
     * Stores the new org id in settings and broadcasts ACTION_SHOW_COLOR_MAIN_LOGO, then reloads
     * org teams, templates and channel data for that org.
     */
    @Override
    public void onAccountChanged() {
        MepCoreManager.getInstance().getAccountManager().getSettings().setOrgId(MyProfileInteractorImpl.getInstance().getOrgId());
        Intent intent = new Intent("ACTION_SHOW_COLOR_MAIN_LOGO");
        BroadcastSender.getInstance(AppContext.getAppContext()).sendBroadcast(intent);

        loadOrgTeams();
        if (MepCoreManager.getInstance().getAccountManager().getSettings().isTemplatesEnabled()) {
            templateManager.addListener(templateCallback);
            refreshUserMeets();
        }
        if (MepCoreManager.getInstance().getAccountManager().getSettings().isChannelsEnabled()) {
            registerMeetListener();
            MepCoreManager.getInstance().getMeetRoomManager().addListener(orgMeetListener);
            refreshMeetRooms();
        }
    }

    /**
     * Marks each row's binder as sorting for the duration of Collections.sort and clears the mark
     * afterwards. Rows without a binder are skipped both times.
     */
    private void sortRelations(List<RelationItem> relations) {
        for (RelationItem relation : relations) {
            Entity mvItem = relation.getBinder();
            if (mvItem != null)
                mvItem.setSorting(true); // mark sorting
        }
        Collections.sort(relations, relationComparator);
        for (RelationItem relation : relations) {
            Entity mvItem = relation.getBinder();
            if (mvItem != null)
                mvItem.setSorting(false); // reset sorting
        }
    }

    /**
     * Flags every binder as sorting while the sort runs and clears the flag afterwards.
     */
    private void sortMeets(List<UserBinder> meets) {
        for (UserBinder binder : meets) {
            binder.setSorting(true); // mark sorting
        }
        Collections.sort(meets, meetComparator);
        for (UserBinder binder : meets) {
            binder.setSorting(false); // reset sorting
        }
    }

    /**
     * Inactive meets sort after active ones; then newer sort time comes first. Equal keys return
     * 0, so Collections.sort keeps their order. Example: active meets at 100 and 200 put 200
     * first, and an inactive meet at 900 still follows both.
     */
    private static int compareMeets(UserBinder meet1, UserBinder meet2) {
        boolean inactive1 = meet1.isInactive();
        boolean inactive2 = meet2.isInactive();

        if (inactive1 && !inactive2) {
            return 1;
        } else if (!inactive1 && inactive2) {
            return -1;
        }

        long createdTime1 = BinderUtil.getSortTime(meet1);
        long createdTime2 = BinderUtil.getSortTime(meet2);
        if (createdTime1 < createdTime2) {
            return 1;
        } else if (createdTime1 > createdTime2) {
            return -1;
        }

        return 0;
    }

    /**
     * Adds started meets whose RSVP status is not 20 to ongoingMeets, prunes, and then sends the
     * view only the scheduled meets inside the time window. Unlike updateOngoingMeets, it does not
     * check whether a meet is already tracked. Both filters remove entries from refreshedMeets
     * itself.
     */
    @Override
    public void onMeetsCreated(List<UserBinder> refreshedMeets) {
        Log.i(TAG, "onMeetsCreated: " + refreshedMeets);
        Iterator<UserBinder> iterator = refreshedMeets.iterator();
        while (iterator.hasNext()) {
            UserBinder meet = iterator.next();
            if (meet.isMeetStarted() && meet.getRsvpStatus() != 20) {
                ongoingMeets.add(meet);
            }
        }
        handleOngoingMeetDataChange();

        if (view != null) {
            List<UserBinder> indicatorMeets = filterInstantMeets(refreshedMeets);
            view.addMeets(filterMeetsByTimeRange(indicatorMeets));
        }
    }

    /**
     * Removes, in place, meets that are expired or whose scheduled start lies outside the window,
     * and returns the same list.
     */
    private List<UserBinder> filterMeetsByTimeRange(List<UserBinder> meets) {

        if (meets != null && !meets.isEmpty()) {
            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());

            Calendar calendarFrom = Calendar.getInstance();
            calendarFrom.add(Calendar.DATE, -1);
            long from = calendarFrom.getTimeInMillis();

            // calendarTo is the same object as calendarFrom, so the +1 day cancels the -1. The
            // window therefore runs from one day ago to four months from now.
            Calendar calendarTo = calendarFrom;
            calendarTo.add(Calendar.DATE, +1);
            calendarTo.add(Calendar.MONTH, 4);
            long to = calendarTo.getTimeInMillis();

            Iterator<UserBinder> iterator = meets.iterator();
            while (iterator.hasNext()) {
                UserBinder binder = iterator.next();
                if (binder.getScheduledStartTime() > to || binder.getScheduledStartTime() < from || BinderUtil.isMeetExpired(binder)) {
                    iterator.remove();
                    Log.d(TAG, "filterMeetOutOfTimeRange remove instant meet: " + binder);
                }
            }
            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + meets.size());
        }
        return meets;
    }

    /**
     * ongoingMeets is reconciled from the full batch before any filtering. The batch is then split
     * in place: expired or out-of-window meets move to a removal list for removeMeets, and the
     * rest go to updateMeets. An empty half is not sent.
     */
    @Override
    public void onMeetsUpdated(List<UserBinder> updatedMeets) {
        Log.i(TAG, "onMeetsUpdated: " + updatedMeets);
        // Process ongoing meets
        updateOngoingMeets(updatedMeets);
        handleOngoingMeetDataChange();

        // Only meets from one day ago up to four months ahead stay in the list
        Calendar calendarFrom = Calendar.getInstance();
        calendarFrom.add(Calendar.DATE, -1);
        long from = calendarFrom.getTimeInMillis();

        // Same shared Calendar as in filterMeetsByTimeRange, so the window ends four months from
        // now.
        Calendar calendarTo = calendarFrom;
        calendarTo.add(Calendar.DATE, +1);
        calendarTo.add(Calendar.MONTH, 4);
        long to = calendarTo.getTimeInMillis();

        if (view != null && updatedMeets != null) {
            List<UserBinder> filteredMeets = new ArrayList<>();

            Iterator<UserBinder> it = updatedMeets.iterator();
            while (it.hasNext()) {
                UserBinder meet = it.next();
                if (BinderUtil.isMeetExpired(meet) || meet.getScheduledStartTime() > to || meet.getScheduledStartTime() < from) {
                    filteredMeets.add(meet);
                    it.remove();
                }
            }
            if (filteredMeets.size() > 0) {
                view.removeMeets(filteredMeets);
            }

            if (updatedMeets.size() > 0) {
                view.updateMeets(updatedMeets);
            }
        }
    }

    /**
     * Drops deleted meets from ongoingMeets before pruning, so the ongoing section never shows
     * them, and then removes them from the view.
     */
    @Override
    public void onMeetsDeleted(List<UserBinder> deletedMeets) {
        Log.i(TAG, "onMeetsDeleted: " + deletedMeets);
        for (UserBinder meet : deletedMeets) {
            ongoingMeets.remove(meet);
        }
        handleOngoingMeetDataChange();
        if (view != null) {
            view.removeMeets(deletedMeets);
        }
    }

    /**
     * Files each new binder into one category, testing inbox, then pinned, then project, and
     * redraws only the categories that grew. Unlike categorizeMeets, it does not skip hidden
     * binders or check for duplicates.
     */
    @Override
    public void onUserBindersCreated(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersCreated: " + binders);

        boolean inboxMeetsChanged = false;
        boolean pinnedMeetsChanged = false;
        boolean projectMeetsChanged = false;

        for (UserBinder binder : binders) {
            if (binder.isInbox()) {
                inboxMeets.add(binder);
                inboxMeetsChanged = true;
            } else if (binder.isPinned()) {
                pinnedMeets.add(binder);
                pinnedMeetsChanged = true;
            } else if (binder.isProject()) {
                projectMeets.add(binder);
                projectMeetsChanged = true;
            }
        }

        if (pinnedMeetsChanged) {
            refreshPinnedMeets();
        }
        if (inboxMeetsChanged) {
            refreshInboxMeets();
        }
        if (projectMeetsChanged) {
            refreshProjectMeets();
        }
    }

    /**
     * Inbox binders are added if absent, relation binders trigger a relation rebuild, and pinned
     * or project binders are toggled by their hidden flag. The checks run in that order, so a
     * binder takes the first branch it matches. Afterwards the whole batch is posted on the
     * default EventBus as a Payload with code 220.
     */
    @Override
    public void onUserBindersUpdated(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersUpdated: " + binders);

        boolean inboxMeetsChanged = false;
        boolean pinnedMeetsChanged = false;
        boolean projectMeetsChanged = false;
        boolean relationsChanged = false;

        for (UserBinder binder : binders) {
            if (binder.isInbox()) {
                if (!inboxMeets.contains(binder)) {
                    inboxMeets.add(binder);
                }
                inboxMeetsChanged = true;
            } else if (binder.isRelationBinder()) {
                relationsChanged = true;
            } else if (binder.isPinned()) {
                toggleMeetInList(binder, pinnedMeets);
                pinnedMeetsChanged = true;
            } else if (binder.isProject()) {
                toggleMeetInList(binder, projectMeets);
                projectMeetsChanged = true;
            }
        }

        if (relationsChanged) {
            refreshRelations();
        }
        if (pinnedMeetsChanged) {
            refreshPinnedMeets();
        }
        if (inboxMeetsChanged) {
            refreshInboxMeets();
        }
        if (projectMeetsChanged) {
            refreshProjectMeets();
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(binders, 220));
    }

    /**
     * Tries to remove each binder from all three lists. The |= keeps a flag true once any removal
     * from that list succeeds, so only lists that changed are redrawn.
     */
    @Override
    public void onUserBindersDeleted(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersDeleted: " + binders);
        boolean inboxMeetsChanged = false;
        boolean pinnedMeetsChanged = false;
        boolean projectMeetsChanged = false;

        for (UserBinder binder : binders) {
            inboxMeetsChanged |= inboxMeets.remove(binder);
            pinnedMeetsChanged |= pinnedMeets.remove(binder);
            projectMeetsChanged |= projectMeets.remove(binder);
        }

        if (pinnedMeetsChanged) {
            refreshPinnedMeets();
        }
        if (inboxMeetsChanged) {
            refreshInboxMeets();
        }
        if (projectMeetsChanged) {
            refreshProjectMeets();
        }
    }

    private void refreshInboxMeets() {
        Log.i(TAG, "handleInboxDataChange");
        if (view != null) {
            view.showInbox(inboxMeets);
        }
    }

    /**
     * A null binder counts as visible, so relations without a binder stay listed.
     */
    private boolean isVisibleMeet(UserBinder binder) {
        if (binder == null) {
            return true;
        }
        return !binder.isHidden();
    }

    /**
     * Any transaction change recomputes the transaction state from scratch.
     */
    @Override
    public void onDeleted(Collection<ActionStep> orgs) {
        refreshOrgRelations();
    }

    @Override
    public void onCreated(Collection<ActionStep> orgs) {
        refreshOrgRelations();
    }

    @Override
    public void onUpdated(Collection<ActionStep> orgs) {
        refreshOrgRelations();
    }

    /**
     * Copies the action steps before categorizing, so the categorizer works on its own list.
     */
    public void refreshOrgRelations() {
        List<ActionStep> relations = orgService.getActionSteps();
        RelationState rs = TransactionUtils.categorizeTransactions(new ArrayList<>(relations));
        if (view != null) {
            view.showTransactionState(rs);
        }
    }

    /**
     * Refreshes the meet list immediately and then every 300000 ms, which is five minutes, for as
     * long as the timer lives. The Timer thread only posts to handler, so refreshMeetList runs on
     * the handler's looper. A second call while the timer runs does nothing.
     */
    @Override
    public void startTimer() {
        Log.i(TAG, "startTimer");
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                private void refresh() {
                    refreshMeetList();
                }

                @Override
                public void run() {
                    handler.post(() -> refresh());

                }
            }, 0, 300000);
        }
    }

    /**
     * Cancels and purges the timer, then clears the field so a later startTimer creates a fresh
     * one. Expects startTimer to have run, because timer is used without a null check.
     */
    @Override
    public void stopTimer() {
        Log.i(TAG, "stopTimer");
        timer.cancel();
        timer.purge();
        timer = null;
    }

    @Override
    public void onChanged() {
        Log.d(TAG, "onOrgUpToDate");
    }

    /**
     * Any change to profile flows re-evaluates the QR code from the current tags.
     */
    @Override
    public void onFlowStateChanged(MxTag flow) {
        showQrCode();
    }

    @Override
    public void onFlowUpdated(MxTag flow) {
        showQrCode();
    }

    @Override
    public void onFlowRemoved(MxTag flow) {
        showQrCode();
    }

    private void updateProcessing(int successCount, int retryingCount, int failedCount) {
        if (view != null) {
            view.showProcessingInfo(successCount, retryingCount, failedCount);
        }
    }

    /**
     * Posts to the main looper so that the view is updated on the main thread whatever thread
     * called in.
     */
    @Override
    public void onProgress(int successCount, int retryingCount, int failedCount) {
        Log.d(TAG, "onProcessResult");
        new Handler(Looper.getMainLooper()).post(() -> updateProcessing(successCount, retryingCount, failedCount));
    }

    /**
     * Links each template to the template binder with the same board id, then shows the templates.
     * Each match calls setUserBinder, so when several binders share a board id, the last one wins.
     * Returns early if initialize has not run.
     */
    private void refreshUserMeets() {
        if (templateManager == null) {
            return;
        }
        List<UserBinder> myMeets = MepCoreManager.getInstance().getTemplateBinderManager().getBinders();
        List<BinderEntity> myBoards = templateManager.getTemplates();
        if (myMeets != null && myBoards.size() > 0) {
            for (UserBinder meet : myMeets) {
                for (BinderEntity board : myBoards) {
                    if (Objects.equals(meet.getBoardId(), board.getBoardId())) {
                        board.setUserBinder(meet);
                    }
                }
            }
        }
        if (view != null) {
            view.showTemplateBinders(myBoards);
        }
    }

    /**
     * Asks the processing manager to resume pending work. refreshProcessingInfo is not called
     * here; progress arrives through onProgress.
     */
    @Override
    public void retryProcessing() {
        if (processingMonitor != null) {
            processingMonitor.resumePending();
        }
    }

    public void onMeetRoomUpdated(Board meetRoom) {
        Log.d(TAG, "onMeetRoomUpdated");
    }

    /**
     * Releases what initialize and onViewCreate set up: interactors are cleaned up and set to
     * null, and the listeners registered in those two methods are removed.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        if (meetLoader != null) {
            meetLoader.cleanup();
            meetLoader = null;
        }
        if (meetService != null) {
            meetService.cleanup();
            meetService = null;
        }
        if (connectionStatusHelper != null) {
            connectionStatusHelper.stopListening();
            connectionStatusHelper = null;
        }
        if (presenceService != null) presenceService.removeListener(this);
        if (orgService != null) orgService.removeListener(this);
        if (processingMonitor != null) {
            processingMonitor.removeListener(this);
        }
        // binderManager is set right after relationManager in initialize, so a single check covers
        // both.
        if (relationManager != null) {
            relationManager.removeMemberListener(projectListener);
            binderManager.removeSharedListener(binderListener);
        }
        if (binderSync != null) {
            binderSync.unsubscribe();
            binderSync = null;
        }
        if (templateManager != null) {
            templateManager.cleanup();
        }
        if (meetHelper != null) {
            meetHelper.cancel();
        }
        MepCoreManager.getInstance().getTemplateBinderManager().removeListener(templateBindersListener);
        MyProfileInteractorImpl.getInstance().removeFlowListener(this);
        MepCoreManager.getInstance().getAclManager().removeListener(this);
        MepCoreManager.getInstance().getQuickLinkManager().removeListener((CollectionListener<UserBinder>) presenceListener);
        MepCoreManager.getInstance().getQuickLinkManager().removeFeedListener(presenceListener);
        MepCoreManager.getInstance().getFeedManager().removeListener((CollectionListener<UserBinder>) contactListener);
        MepCoreManager.getInstance().getFeedManager().removeFeedListener(contactListener);
        MepCoreManager.getInstance().getMeetRoomManager().removeListener(orgMeetListener);
        MyProfileInteractorImpl.getInstance().removeUpgradeListener(this);
    }

    /**
     * Starts monitoring with the callback built in onViewCreate. Status changes reach the view
     * only while one is attached.
     */
    @Override
    public void registerConnectionStatus() {
        Log.d(TAG, "registerConnectionStatus: ");
        if (connectionStatusHelper != null) {
            connectionStatusHelper.startListening(connectionStatusCallback);
        }
    }

    @Override
    public void unregisterConnectionStatus() {
        Log.d(TAG, "unregisterConnectionStatus: ");
        if (connectionStatusHelper != null) {
            connectionStatusHelper.stopListening();
        }
    }

    /**
     * Applies pushed presence only to displayed rows that have a relation; rows with only a binder
     * are ignored here. The view redraws only when at least one user changed.
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> collection) {
        if (collection == null || collection.isEmpty() || this.relationItems == null) {
            Log.e(TAG, "onPresentitiesUpdated data or mYourTeamDataList is null or empty");
            return;
        }

        Log.i(TAG, "PresenceData: " + collection);
        List<User> userList = new ArrayList<>();
        for (RelationItem item : this.relationItems) {
            UserRelation user = item.getRelation();
            if (user != null) {
                userList.add(user);
            }
        }

        boolean dataHasUpdated = applyPresence(collection, userList);
        if (dataHasUpdated) {
            if (view != null) {
                Log.i(TAG, "updateRelationData");
                view.refreshPresence();
            }
        }
    }

    /**
     * Bridges the feed manager to the view. New binders fetch their feeds, feed changes are
     * converted to BinderInfo items, and binder updates pass straight through; binder deletions
     * are ignored.
     */
    private class ContactListener implements CollectionListener<UserBinder>, GeneralSubscriptionManager.FeedListener {


        @Override
        public void onDeleted(Collection<UserBinder> collection) {

        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            if (collection != null) {
                for (UserBinder meet : collection) {
                    // Each created binder triggers its own fetch, and each result updates the view
                    // independently. Errors are ignored.
                    GeneralFeedsUtil.fetchFeedsOf(meet, new ResultCallback<List<BinderInfo>>() {
                        @Override
                        public void onSuccess(List<BinderInfo> info) {
                            if (view != null) {
                                view.updateFeedItems(info);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        }

        /**
         * Feeds that convert to null or empty lists add nothing. The view still receives the list
         * even when it ends up empty.
         */
        @Override
        public void onRemoved(List<Feed> feeds) {
            if (feeds != null) {
                List<BinderInfo> infos = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<BinderInfo> quicklinks = GeneralFeedsUtil.toFeedData(feed);
                    if (quicklinks != null && !quicklinks.isEmpty()) {
                        infos.addAll(quicklinks);
                    }
                }
                if (view != null) {
                    view.removeFeedItems(infos);
                }
            }
        }

        @Override
        public void onAdded(List<Feed> feeds) {
            if (view != null) {
                view.onFeedItemsAdded(feeds);
            }
        }

        @Override
        public void onUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<BinderInfo> infos = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<BinderInfo> quicklinks = GeneralFeedsUtil.toFeedData(feed);
                    if (quicklinks != null && !quicklinks.isEmpty()) {
                        infos.addAll(quicklinks);
                    }
                }
                if (view != null) {
                    view.updateFeedItems(infos);
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> modules) {
            if (view != null) {
                view.onFeedBindersUpdated(modules);
            }
        }
    }

    /**
     * Bridges the quick link manager to the view. New binders fetch their quick links, feed
     * changes become AppItem lists, and binder updates pass straight through; binder deletions are
     * ignored.
     */
    private class PresenceListener implements CollectionListener<UserBinder>, SubscriptionManager.FeedListener {


        @Override
        public void onDeleted(Collection<UserBinder> collection) {

        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            if (collection != null) {
                for (UserBinder meet : collection) {
                    QuickLinkUtils.fetchQuickLinks(meet, new ResultCallback<List<AppItem>>() {
                        @Override
                        public void onSuccess(List<AppItem> info) {
                            if (view != null) {
                                view.updateQuickLinks(info);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed> feeds) {
            if (feeds != null) {
                List<AppItem> infos = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<AppItem> quicklinks = QuickLinkUtils.feedToQuickLinks(feed);
                    if (quicklinks != null && !quicklinks.isEmpty()) {
                        infos.addAll(quicklinks);
                    }
                }
                if (view != null) {
                    view.removeQuickLinks(infos);
                }
            }
        }

        @Override
        public void onFeedsAdded(List<Feed> feeds) {
            if (view != null) {
                view.onQuickLinkFeedsAdded(feeds);
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> feeds) {
            if (feeds != null) {
                List<AppItem> infos = new ArrayList<>();
                for (Feed feed : feeds) {
                    List<AppItem> quicklinks = QuickLinkUtils.feedToQuickLinks(feed);
                    // Updated feeds go through filterForPlatform before they are collected;
                    // removed feeds do not.
                    QuickLinkUtils.filterForPlatform(quicklinks);
                    if (quicklinks != null && !quicklinks.isEmpty()) {
                        infos.addAll(quicklinks);
                    }
                }
                if (view != null) {
                    view.updateQuickLinks(infos);
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> modules) {
            if (view != null) {
                view.onQuickLinkBindersUpdated(modules);
            }
        }
    }
}
