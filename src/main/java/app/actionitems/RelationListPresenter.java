/*
 * Builds the sorted list of relations and their conversations shown by a RelationView, and starts
 * audio calls from it. initialize gets the managers from MepCoreManager and registers listeners.
 * Member events, shared-conversation events, relation-conversation events and attachView itself
 * each rebuild the whole list in handleRelationDataChange. startAudioCall calls directly when it
 * has a binder; otherwise it first confirms the relation through ConfirmRelationCallback and
 * QueryBinderCallback, which both end in doStartAudioCall. Presence updates change relation order
 * values, and cleanup removes the listeners and releases the interactors.
 */
package app.actionitems;

import com.belrazo.util.Log;

import app.callback.BooleanCallback;
import app.binder2.ConversationManager;
import app.binder2.GroupRepository;
import app.binder2.MepCoreManager;
import app.binder2.ObjectListener;
import app.binder2.PresenceManager;
import app.call.CallManager;
import calls.CallListener;
import app.core.UserModel;
import app.interactor.EntityInteractor;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.livechat.MEPClientDelegate;
import app.media2.BinderUtil;
import app.meet.MeetServiceOptions;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.interactor.AppContext;
import app.res.FeatureFlags;
import app.util.AppUtils;
import app.workflow.ServiceLocator;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RelationListPresenter implements RelationPresenter, ObjectListener<UserBinder>, PresenceManager.PresenceListener {
    static final String TAG = "w0";
    private PresenceManager presenceManager;
    private GroupRepository relationManager;
    private ConversationManager binderManager;
    /**
     * Package-visible so ConfirmRelationCallback and QueryBinderCallback can report errors; null
     * while no view is attached, so every use is guarded.
     */
    RelationView view;
    /**
     * Rebuilt from scratch on each data change; null until the first rebuild.
     */
    private List<RelationItem> relations;
    private UserRelationInteractorImpl statusSubscriber;
    private EntityInteractor loader;
    /**
     * When true only entries with an archived binder are listed (see shouldShowRelation); a change
     * takes effect at the next rebuild.
     */
    private boolean archivedOnly = false;

    /**
     * Any member change rebuilds the list, while the initial load callback does nothing.
     */
    private final ObjectListener<UserRelation> presenceListener = new ObjectListener<UserRelation>() {
        @Override
        public void onLoaded(Collection<UserRelation> loaded) {

        }

        @Override
        public void onCreated(Collection<UserRelation> created) {
            handleRelationDataChange();
        }

        @Override
        public void onUpdated(Collection<UserRelation> updated) {
            handleRelationDataChange();
        }

        @Override
        public void onDeleted(Collection<UserRelation> deleted) {
            handleRelationDataChange();
        }
    };

    /**
     * Entries without a binder count as available. When times are equal, the order number decides
     * only if both sides have a relation; otherwise the entries compare as equal.
     */
    private final Comparator<RelationItem> relationComparator = new Comparator<RelationItem>() {

        @Override
        public int compare(RelationItem r1, RelationItem r2) {
            boolean r1Unsupported = false;
            boolean r2Unsupported = false;

            UserBinder it1 = r1.getBinder();
            UserBinder it2 = r2.getBinder();
            if (it1 != null) {
                r1Unsupported = BinderUtil.isUnavailableMeet(it1);
            }
            if (it2 != null) {
                r2Unsupported = BinderUtil.isUnavailableMeet(it2);
            }

            if (r1Unsupported && !r2Unsupported) {
                return 1;
            } else if (!r1Unsupported && r2Unsupported) {
                return -1;
            }

            long r1Time = this.timeOf(r1);
            long r2Time = this.timeOf(r2);

            if (r1Time < r2Time) {
                return 1;
            } else if (r1Time > r2Time) {
                return -1;
            } else {
                UserRelation relation1 = r1.getRelation();
                UserRelation relation2 = r2.getRelation();
                if (relation1 != null && relation2 != null) {
                    int order1 = relation1.getOrderNumberInt();
                    int order2 = relation2.getOrderNumberInt();

                    if (order1 > order2) {
                        return 1;
                    } else if (order1 < order2) {
                        return -1;
                    }
                }

                return 0;
            }
        }

        // Uses the binder's meet effective time, else the relation's creation time, else 0, so an
        // entry with neither sorts after entries with positive times. UserRelation is assigned to
        // User here, so it is a User subtype.
        public long timeOf(RelationItem element) {
            UserBinder it = element.getBinder();
            User relation = element.getRelation();
            long ret = 0;
            if (it != null) {
                ret = BinderUtil.getMeetEffectiveTime(it);
            } else if (relation != null) {
                ret = relation.getCreatedTime();
            }

            return ret;
        }
    };

    /**
     * Shared conversation events trigger the same full rebuild as member events.
     */
    private final ObjectListener<UserBinder> binderListener = new ObjectListener<UserBinder>() {
        @Override
        public void onLoaded(Collection<UserBinder> loaded) {

        }

        @Override
        public void onCreated(Collection<UserBinder> created) {
            handleRelationDataChange();
        }

        @Override
        public void onUpdated(Collection<UserBinder> updated) {
            handleRelationDataChange();
        }

        @Override
        public void onDeleted(Collection<UserBinder> deleted) {
            handleRelationDataChange();
        }
    };

    @Override
    public void setArchivedOnly(boolean archivedOnly) {
        this.archivedOnly = archivedOnly;
    }

    @Override
    public void startAudioCall(final UserBinder binder, final UserRelation relation) {
        Log.d(TAG, "startAudioCall()");

        ((MEPClientDelegate) AppContext.getMepClientDelegate()).getChatSettingsListener();
        ((MEPClientDelegate) AppContext.getMepClientDelegate()).getDeleteChatListener();

        if (this.view != null) {
            this.view.showLoading();
        }

        if (binder == null) {
            Log.d(TAG, "confirmRelation()");
            this.confirmRelation(relation);
        } else {
            doStartAudioCall(binder, relation);
        }
    }

    private void confirmRelation(final UserRelation relation) {
        // Sends the invitation message with the relation update; ConfirmRelationCallback continues
        // with the returned binder id.
        statusSubscriber.updateFlag(relation,
                AppUtils.getInvitationMessage(),
                false,
                new ConfirmRelationCallback(this, relation));
    }

    /**
     * Package-visible so QueryBinderCallback can resume here. The peer comes from the binder's
     * board, and without one the call fails with a call error. The meet service type from session
     * settings selects the built-in audio call for SERVICE_DEFAULT; any other type is handed to
     * the view to start.
     */
    final void doStartAudioCall(UserBinder binder, UserRelation relation) {

        Log.d(TAG, "doStartAudioCall()");

        BoardCollaborator peer = binder.getBoard();
        if (null != peer) {

            //
            // 从相关参数设置中读取服务类型
            //
            String meetServiceType = MepCoreManager.getInstance().getSessionManager().getSettings().getMeetServiceType();
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceType);

            if ("SERVICE_DEFAULT".equals(meetServiceType)) {
                //
                // 走通用流程
                //
                startMeetAudioCall(binder, peer);
            } else {
                //
                // 使用指定服务
                //

                if (null != this.view) {
                    this.view.startMeetCall(meetServiceType, binder, peer);
                    this.view.hideProgress();
                }
            }
        } else {
            Log.w(TAG, "Peer is null.");

            if (null != this.view) {
                this.view.showCallError();
                this.view.hideProgress();
            }
        }
    }

    /**
     * Prefers the user's first conversation and falls back to the relation conversation; may
     * return null.
     */
    private UserBinder findBinder(UserRelation relation) {
        UserBinder binder = this.binderManager.getFirstConversation(relation.getUserId());
        if (binder == null) {
            binder = this.binderManager.findRelationConversation(relation.getUserId());
        }
        return binder;
    }

    /**
     * Example: with archivedOnly false, a relation with no binder or a non-archived binder is
     * shown; with archivedOnly true, only an archived binder qualifies.
     */
    private boolean shouldShowRelation(UserBinder binder) {
        if (archivedOnly) {
            return binder != null && binder.isArchive();
        }

        if (binder == null) {
            return true;
        }

        return !binder.isArchive();
    }

    /**
     * Appends binder-only entries for pending conversations. It skips those whose board user is
     * known locally but has no first conversation, and those failing the archive filter.
     */
    private void collectBinderRelations() {
        for (final UserBinder binder : this.binderManager.getPendingConversations()) {
            User user;
            user = MepCoreManager.getInstance().getStatus().getUser(binder.getBoard().getUserId());
            if (user != null) {
                if (this.binderManager.getFirstConversation(user.getUserId()) == null) {
                    continue;
                }
            }

            if (!shouldShowRelation(binder)) {
                continue;
            }

            RelationItem relationItem = new RelationItem();
            relationItem.setBinder(binder);
            relations.add(relationItem);
        }
    }

    /**
     * Returns early before initialize, because relationManager is still null. Entries are gathered
     * as member relations with their binders, then unattached member conversations, then pending
     * conversations, and are then sorted and pushed to the view.
     */
    private void handleRelationDataChange() {
        Log.i(TAG, "handleRelationDataChange");

        if (this.relationManager == null) {
            return;
        }

        if (this.relations == null) {
            this.relations = new ArrayList<>();
        }
        this.relations.clear();

        List<UserRelation> members = this.relationManager.getMembers();
        // A copy of the member conversations, which addPresenceRelations iterates.
        List<UserBinder> pinBinders = new ArrayList<>(this.binderManager.getMemberConversations());

        //
        // insert has presence relations
        //
        if (members != null) {
            addPresenceRelations(members, pinBinders);
        }
        collectBinderRelations();

        sortRelations(relations);

        if (this.view != null) {
            this.view.showRelations(this.relations);
        }
    }

    private void addPresenceRelations(List<UserRelation> members,
                                       List<UserBinder> binders) {
        Set<UserBinder> attachedBinders = new HashSet<>();
        for (final UserRelation it : members) {
            UserBinder binder = findBinder(it);
            if (binder == null && it.isDisabled()) {
                continue;
            }

            if (!shouldShowRelation(binder)) {
                continue;
            }

            RelationItem relationItem = new RelationItem();
            relationItem.setRelation(it);
            if (binder != null && !attachedBinders.contains(binder)) {
                relationItem.setBinder(binder);
                attachedBinders.add(binder);
            }
            this.relations.add(relationItem);
        }

        for (UserBinder binder : binders) {
            if (!attachedBinders.contains(binder)) {
                if (!FeatureFlags.isInactiveFilterEnabled() || !binder.isInactive()) {
                    if (!shouldShowRelation(binder)) {
                        continue;
                    }
                    RelationItem relationItem = new RelationItem();
                    relationItem.setBinder(binder);
                    this.relations.add(relationItem);
                    attachedBinders.add(binder);
                }
            }
        }
    }

    /**
     * Sorts the relations: unavailable meets last, then newest first,
     * then by relation order number.
     *
     * @param input collected relation data
     */
    private void sortRelations(List<RelationItem> input) {
        // Binders are flagged as sorting while the comparator runs and unflagged afterwards.
        for (final RelationItem it : input) {
            final Entity go = it.getBinder();
            if (null != go) {
                go.setSorting(true);
            }
        }

        Collections.sort(input, this.relationComparator);

        for (final RelationItem it : input) {
            final Entity go = it.getBinder();
            if (null != go) {
                go.setSorting(false);
            }
        }

    }

    private void startMeetAudioCall(final UserBinder binder, final BoardCollaborator peer) {
        // Audio-only call without recording, with notifications following the current notification
        // setting.
        MeetServiceOptions.MeetOptions options = new MeetServiceOptions.MeetOptions();
        options.audio = true;
        options.video = false;
        options.notifyEnabled = MepCoreManager.getInstance().getNotificationManager()
                .getCurrentSetting();
        options.binder = binder;
        options.autoRecord = false;
        LiveMeetManager.getInstance().startAudioCallNow(null, new UserModel(peer), options, new BooleanCallback<CallListener>() {
            @Override
            public void onSuccess(CallListener callListener) {

                // Stores the call as the current one before showing the confirmation for the peer.
                CallManager.getInstance().setCurrentCall(callListener);

                if (null != RelationListPresenter.this.view) {
                    RelationListPresenter.this.view.showCallConfirm(peer);
                    RelationListPresenter.this.view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, errorMessage);

                if (null != RelationListPresenter.this.view) {
                    // Error code 258 skips the error message, but progress is still hidden.
                    if (errorCode != 258) {
                        RelationListPresenter.this.view.showCallError();
                    }
                    RelationListPresenter.this.view.hideProgress();
                }
            }
        });
    }

    /**
     * Sums feed unread counts over entries that have a binder; returns 0 when the list is empty or
     * not built yet.
     */
    public int getTotalUnread() {
        int count = 0;
        if (this.relations == null || this.relations.isEmpty()) {
            return count;
        }

        for (final RelationItem item : this.relations) {
            final UserBinder binder = item.getBinder();
            if (binder != null) {
                count += binder.getFeedUnreadCount();
            }
        }
        return count;
    }

    @Override
    public void queryPresence(List<RelationItem> items) {
        if (items != null && !items.isEmpty()) {
            List<UserRelation> relations = new ArrayList<>();
            for (final RelationItem item : items) {
                relations.add(item.getRelation());
            }
            this.presenceManager.refreshPresence(relations, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void ignored) {
                    Log.d(TAG, "query presence status successfully.");
                    if (RelationListPresenter.this.view != null) {
                        RelationListPresenter.this.view.refreshPresence();
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);

        if (data == null || data.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }

        if (this.relations == null) {
            return;
        }

        List<UserRelation> relations = new ArrayList<>();
        for (final RelationItem item : this.relations) {
            final UserRelation relation = item.getRelation();
            if (relation != null) {
                relations.add(relation);
            }
        }

        for (final PresenceInteractor.PresenceData p : data) {
            Iterator<UserRelation> iterator = relations.iterator();
            while (iterator.hasNext()) {
                final UserRelation relation1 = iterator.next();
                if (p.userId.equals(relation1.getUserId())) {
                    relation1.setOrder(p.order);
                    iterator.remove();
                }
            }
        }

        if (this.view != null) {
            this.view.refreshPresence();
        }
    }

    @Override
    public void onCreated(Collection<UserBinder> created) {
        Log.i(TAG, "onUserBindersCreated: " + created);

        this.handleRelationDataChange();
    }

    @Override
    public void onLoaded(Collection<UserBinder> loaded) {

    }

    @Override
    public void onUpdated(Collection<UserBinder> updated) {
        Log.i(TAG, "onUserBindersUpdated: " + updated);

        this.handleRelationDataChange();
    }

    @Override
    public void onDeleted(Collection<UserBinder> deleted) {
        Log.i(TAG, "onUserBindersDeleted: " + deleted);

        this.handleRelationDataChange();
    }

    @Override
    public void cleanup() {
        if (null != this.relationManager) {
            this.relationManager.removeMemberListener(this.presenceListener);
        }

        if (null != this.binderManager) {
            this.binderManager.removeRelationListener(this);
            this.binderManager.removeSharedListener(this.binderListener);
        }

        if (null != this.presenceManager) {
            this.presenceManager.removePresenceListener(this);
        }

        if (null != this.loader) {
            this.loader.init();
            this.loader = null;
        }

        if (null != this.statusSubscriber) {
            this.statusSubscriber.init();
            this.statusSubscriber = null;
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void attachView(RelationView view) {
        this.view = view;

        this.handleRelationDataChange();

        if (this.presenceManager != null) {
            this.presenceManager.addPresenceListener(this);
        }
    }

    public boolean hasRelations() {
        return this.relations != null && !this.relations.isEmpty();
    }

    @Override
    public void initialize(Void param) {
        this.presenceManager = MepCoreManager.getInstance().getPinManager();

        this.relationManager = MepCoreManager.getInstance().getConnectionManager();
        this.relationManager.addMemberListener(this.presenceListener);
        this.binderManager = MepCoreManager.getInstance().getMessageManager();
        this.binderManager.addRelationListener(this);
        this.binderManager.addSharedListener(this.binderListener);

        this.statusSubscriber = new UserRelationInteractorImpl();
        this.statusSubscriber.sendRequest(ServiceLocator.getSdkClient(), null);
    }
}
