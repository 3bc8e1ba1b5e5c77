/*
 * Declares the contract for another user's profile screen: an abstract presenter, the view it
 * drives, and a shared comparator for ordering shared binders. After initialize(user), the
 * presenter listens to flow state (only when the profiled user is the current user), to relation
 * deletion (only when the two users' internal flags differ), to chat-list changes and to ACL
 * changes, and forwards each result to the view field. Call and chat actions first look up an
 * existing chat with the user so that a call can be attached to it. loadRelatedUsers() fetches
 * binders shared with the user and sorts them with userComparator.
 */
package com.belrazo.mepsdk.profile;

import app.actionitems.AppItem;
import app.call.CallManager;
import calls.CallListener;
import app.chat.CreatePrivateChatTask;
import app.core.UserModel;
import app.home.SortOrder;
import app.interactor.BoardFlowService;
import app.interactor.ChatLifecycle;
import app.interactor.MemberProfileInteractor;
import app.interactor.MemberProfileInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserTeamsInteractor;
import app.livechat.MEPClientDelegate;
import app.binder2.AclManager;
import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.binder2.RelationManager;
import app.meet.MeetServiceOptions;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.CurrentUser;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.BaseView;
import app.page.Presenter;
import app.interactor.AppContext;
import app.res.MEPClient;
import app.callback.BooleanCallback;
import app.workflow.ServiceLocator;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.quicklink.QuickLinkProviderFactory;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface UserProfileContract {
    /**
     * initialize(user) must run before any other method, because most of them dereference user or
     * the interactors it creates. attachView() may follow afterwards.
     */
    abstract class UserProfilePresenter implements Presenter<UserProfileView, User>, ChatLifecycle.ChatLifecycleListener {

        private static final String TAG = "UserProfile";

		/**
		 * Created in initialize() and set to null in cleanup(). loadRelatedUsers() throws while it
		 * is null.
		 */
		private MemberProfileInteractor userListInteractor;
        private BoardFlowService sessionManager;
        private RelationManager relationManager;
        private UserBindersInteractorImpl feedController;

        /**
         * Holds null before attachView() and after detachView(). Every callback checks it when the
         * result arrives.
         */
        UserProfileView view;
        private CurrentUser currentUser;
        /**
         * Set only by observeRelation(), when the internal flags differ and the connection manager
         * finds the user. When it is set, startChat() hands the relation to the task instead of
         * the user.
         */
        private UserRelation userRelation;
        /**
         * Filled by a successful chat lookup in startMeet() or attachView(), and kept unchanged
         * when a lookup fails. When set, it makes isChatAvailable() return true and becomes the
         * binder in the meeting options.
         */
        private UserBinder existingChat;
        User user;

        /**
         * Registered only when the profiled user is the current user. It renders currentUser, not
         * user.
         */
        private final BoardFlowService.FlowStateListener sessionListener = new BoardFlowService.FlowStateListener() {
            @Override
            public void onFlowLoaded() {
                if (view != null) {
                    view.showUserState(currentUser);
                }
            }

            @Override
            public void onStepsChanged() {

            }

            @Override
            public void onFlowDeleted() {

            }

            @Override
            public void onFlowUpdated() {
                if (view != null) {
                    view.showUserState(currentUser);
                }
            }

            @Override
            public void onFlowStarted() {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onBoardChanged(Board binder) {

            }

            @Override
            public void onFlowCanceled() {
                if (view != null) {
                    view.showUserState(currentUser);
                }
            }

            @Override
            public void onMembersChanged() {

            }
        };

        /**
         * Relation updates are ignored. Only a deletion is passed to the view.
         */
        private final RelationManager.RelationListener relationListener = new RelationManager.RelationListener() {
            @Override
            public void onRelationUpdated(UserRelation relation) {

            }

            @Override
            public void onRelationDeleted(UserRelation relation) {
                Log.i(TAG, "onRelationDeleted(), userRelation: {}", relation == null ? "" : relation.toString());
                if (view != null) {
                    view.onRelationDeleted();
                }
            }
        };

        /**
         * Holds a MeetingEndListener, which turns ACL changes into onMeetingReady() calls on the
         * view.
         */
        private MeetingEndListener profilePresenter;

        /**
         * Returns false, so options.audioOnly is false for every default-service call.
         */
        private boolean isAudioOnly() {
            return false;
        }

        private void refreshUserState() {
            if (view != null) {
                view.showUserState(currentUser);
            }
        }

        /**
         * Requires the ACL manager's canDelete() permission and a user without the social flag.
         * Like most methods here, it dereferences user.
         */
        public boolean isMeetAvailable() {
            AclManager aclManager = MepCoreManager.getInstance().getNotificationManager();
            return aclManager.canDelete() && !user.hasSocial();
        }

        /**
         * An existing chat returns true at once. Otherwise the result needs meetings enabled and a
         * non-social user. Example: with no chat, meetings enabled and a social user, it returns
         * false.
         */
        public boolean isChatAvailable() {
            if (existingChat != null) {
                return true;
            }
            return MEPClient.isMeetEnabled() && !user.hasSocial();
        }

        /**
         * For the service type "SERVICE_DEFAULT" the call starts in-process with options built
         * from the ACL and existingChat. For any other type, the view is handed that type string
         * to start the call itself.
         */
        private void doStartAudioCall(String toAddr) {
            String meetServiceType = MepCoreManager.getInstance().getSessionManager().getServiceOptions().getServiceType();
            Log.d(TAG, "doStartAudioCall: meetServiceType={}", meetServiceType);

            if ("SERVICE_DEFAULT".equals(meetServiceType)) {
                if (view != null) {
                    view.showCallLoading();
                }
                AclManager aclManager = MepCoreManager.getInstance().getNotificationManager();

                MeetServiceOptions.MeetOptions options = new MeetServiceOptions.MeetOptions();
                options.autoRecord = aclManager.canAutoRecord();
                options.binder = existingChat;
                options.audioOnly = isAudioOnly();

                LiveMeetManager.getInstance().startAudioCallNow(toAddr, new UserModel(this.user), options, new BooleanCallback<CallListener>() {
                    @Override
                    public void onSuccess(CallListener call) {
                        // The call is stored in CallManager before the view is told, so it is
                        // registered even when the view has since detached.
                        CallManager.getInstance().setCurrentCall(call);
                        if (view != null) {
                            view.onMeetStarted(user);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.showMeetError();
                            view.hideProgress();
                        }
                    }
                });
            } else {
                if (view != null) {
                    view.startAudioCall(meetServiceType, existingChat, user);
                }
            }
        }

        private void fetchChat(final ResultCallback<UserBinder> callback) {
            // Looks the chat up by the user's id and by a conversation type derived from the same
            // user.
            MepCoreManager.getInstance().getMessageManager().findChat(user.getUserId(), ConversationManager.getConversationType(user), callback);
        }

        public boolean clearCachedSession() {
            ((MEPClientDelegate) AppContext.getMepClientDelegate()).getChatSettingsListener();
            ((MEPClientDelegate) AppContext.getMepClientDelegate()).getDeleteChatListener();
            return false;
        }

        @Override
        public void onBindersAdded(List<UserBinder> chatList) {

        }

        @Override
        public void onBindersUpdated(List<UserBinder> chatList) {
            // Any chat update reloads the related binders, unless the profile is the current
            // user's own.
            if (!user.isMyself2()) {
                loadRelatedUsers();
            }
        }

        @Override
        public void onBindersRemoved(List<UserBinder> chatlist) {
            if (!user.isMyself2()) {
                onChatListChanged(chatlist);
            }
        }

        private void onChatListChanged(List<UserBinder> chatlist) {
            // The labelled break caps the work at one reload per event. Example: if three chats
            // are removed and the second contains the user, loadRelatedUsers() runs once and the
            // third chat is never examined.
            outer:
            for (UserBinder chat : chatlist) {
                Collection<BoardCollaborator> members = chat.getMembers();
                for (BoardCollaborator member : members) {
                    if (member.getUserId().equals(user.getUserId())) {
                        loadRelatedUsers();
                        break outer;
                    }
                }
            }
        }

        public void openQuickLink(AppItem item, BooleanCallback<String> callback) {
            // The provider is chosen for each item, and the link arrives asynchronously through
            // the callback.
            QuickLinkProviderFactory.getProvider(item).generateLink(item, callback);
        }

        /**
         * Reverses initialize. Because user is dereferenced here, initialize must have run first.
         */
        @Override
        public void cleanup() {
            Log.d(TAG, "cleanup: ");
            if (userListInteractor != null) {
                userListInteractor.clear();
                userListInteractor = null;
            }
            // The flow listener is removed only under the same isMyself2() condition that added it
            // in initialize().
            if (user.isMyself2()) {
                sessionManager.removeFlowStateListener(sessionListener);
            }
            if (userRelation != null) {
                relationManager.removeListener(userRelation, relationListener);
            }
            if (feedController != null) {
                feedController.release();
                feedController = null;
            }
            // Removes the MeetingEndListener registered at the end of initialize().
            MepCoreManager.getInstance().getNotificationManager().removeUserBoardListener(profilePresenter);
        }

        /**
         * Also removes the flow listener. attachView adds it back.
         */
        @Override
        public void detachView() {
            Log.d(TAG, "onViewDestroy: ");
            // Dereferences user, so initialize() must have run first.
            if (user.isMyself2()) {
                sessionManager.removeFlowStateListener(sessionListener);
            }
            view = null;
        }

        public void initialize(User user) {
            this.user = user;
            userListInteractor = new MemberProfileInteractorImpl();
            // The member interactor is bound to the SDK client and the profiled user before any
            // fetch.
            userListInteractor.init(ServiceLocator.getSdkClient(), this.user);
            sessionManager = MyProfileInteractorImpl.getInstance();
            relationManager = MepCoreManager.getInstance().getStatus();

            feedController = new UserBindersInteractorImpl();
            feedController.setListener(this);
            // This presenter is set as the listener before subscribing, so chat-list events go to
            // onBindersUpdated and onBindersRemoved.
            feedController.subscribe(true, null);

            if (this.user.isMyself2()) {
                sessionManager.addFlowStateListener(sessionListener);
            }

            // Must follow the sessionManager and relationManager assignments above, because
            // observeRelation() reads both.
            observeRelation();
            currentUser = sessionManager.getCurrentUser();

            profilePresenter = new MeetingEndListener();
            MepCoreManager.getInstance().getNotificationManager().addUserBoardListener(profilePresenter);
        }

        private void loadMeetAvailability() {
            // Org admins get meetings enabled without a request. Other users get them only when
            // they manage at least one team, and a failed request disables them.
            if (MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin()) {
                if (view != null) {
                    view.setMeetEnabled(true);
                }
            } else {
                new UserTeamsInteractor().retrieveManagedTeams(new ResultCallback<Collection<Team>>() {
                    @Override
                    public void onSuccess(Collection<Team> teams) {
                        if (view != null) {
                            view.setMeetEnabled(teams != null && !teams.isEmpty());
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (view != null) {
                            view.setMeetEnabled(false);
                        }
                    }
                });
            }
        }

        private void observeRelation() {
            // The variable is true when both users share the same internal flag. A relation is
            // observed only when the flags differ.
            boolean isInternal = sessionManager.getCurrentUser().isInternalUser() == user.isInternalUser();
            if (!isInternal) {
                userRelation = MepCoreManager.getInstance().getConnectionManager().findUser(user.getUserId());
                if (userRelation != null) {
                    relationManager.addListener(userRelation, relationListener);
                }
            }
        }

        private class MeetingEndListener implements AclManager.Listener {
            @Override
            public void onChanged() {
                if (view != null) {
                    view.onMeetingReady();
                }
            }
        }

        /**
         * Throws if called before initialize or after cleanup, since both leave the interactor null.
         */
        public void loadRelatedUsers() {
            // Guards against calls before initialize() or after cleanup().
            if (userListInteractor == null) {
                throw new IllegalStateException("mInteractor must not be null");
            }

            userListInteractor.fetchSharedBinders(new ResultCallback<List<UserBinder>>() {
                @Override
                public void onSuccess(List<UserBinder> chats) {
                    Log.i(TAG, "onCompleted()");
                    // Sorts the received list in place with userComparator before showing it. An
                    // error passes null to showRelatedUsers.
                    Collections.sort(chats, userComparator);
                    if (view != null) {
                        view.showRelatedUsers(chats);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showRelatedUsers(null);
                    }
                }
            });
        }

        public void startMeet(final String addr) {
            if (user == null) {
                Log.w(TAG, "startMeet: mUserObject is null!");
                return;
            }

            // The call starts whether or not a chat is found. On failure, existingChat keeps
            // whatever value it held before.
            final Runnable startAudioCall = () -> doStartAudioCall(addr);
            fetchChat(new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    existingChat = binder;
                    startAudioCall.run();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    startAudioCall.run();
                }
            });
        }

        public void startChat() {
            Log.d(TAG, "startChat: ");
            if (view != null) {
                view.showProgress();
            }

            // The view is told of success or failure only if it is still attached when the task
            // reports back.
            CreatePrivateChatTask task = new CreatePrivateChatTask(new BooleanCallback<String>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                        view.showChatError(errorCode, errorMessage);
                    }
                }

                @Override
                public void onSuccess(final String binderId) {
                    if (view != null) {
                        view.hideProgress();
                        view.openChat(binderId);
                        view.onInviteFinished();
                    }
                }
            });
            if (userRelation != null) {
                task.execute(userRelation);
            } else {
                task.execute(user);
            }
        }

        /**
         * Re-adds the flow listener that detachView() removed, and renders the user state at once
         * and again after the chat lookup.
         */
        public void attachView(final UserProfileView view) {
            this.view = view;
            if (user.isMyself2()) {
                sessionManager.addFlowStateListener(sessionListener);
            }
            loadMeetAvailability();
            final Runnable refresh = () -> refreshUserState();
            refresh.run();

            fetchChat(new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                    existingChat = binder;
                    refresh.run();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "checkExistingChat: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Declared in an interface, so the field is implicitly public, static and final. It delegates
     * ordering to SortOrder.compare.
     */
    Comparator<UserBinder> userComparator = (ug, vg) -> {
        return SortOrder.compare(ug, vg);
    };

    interface UserProfileView extends BaseView {

        void showUserState(User userState);

        void showRelatedUsers(final List<UserBinder> taskList);

        void setMeetEnabled(boolean enabled);

        /**
         * Called after the call has been stored in CallManager.
         */
        void onMeetStarted(User user);

        void onMeetingReady();

        /**
         * Called for every service type other than "SERVICE_DEFAULT". existingChat is null when no
         * lookup has succeeded.
         */
        void startAudioCall(String meetServiceType, UserBinder existingChat, User userObject);

        void onRelationDeleted();

        void showMeetError();

        void showChatError(int errorCode, String errorMessage);

        void openChat(String binderId);

        void showCallLoading();

        /** A message of a failed request; screens that show none keep this no-op. */
        default void showError(String errorMsg) {
        }

        /** The chat with the user is open, so a screen that invited the user may close. */
        default void onInviteFinished() {
        }
    }
}
