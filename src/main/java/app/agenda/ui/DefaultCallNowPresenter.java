/*
 * Presenter for the call-now screen. initialize sorts the invitees into members to invite, team
 * members kept apart, and the binder's own members, and attachView pushes the invite list to the
 * view and starts listening for presence. startCall starts a one-to-one audio call when exactly
 * one User is chosen and the notification manager is enabled, and a meet otherwise. For a single
 * user with no binder it first looks up the conversation with that user. The static callback
 * classes keep a reference to the presenter and reach the UI only through its view field, which
 * detachView clears; cleanup releases what initialize created.
 */
package app.agenda.ui;

import app.meet.MeetServiceOptions;

import com.belrazo.binder.ui.common.Toaster;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import android.text.TextUtils;

import app.media2.BinderUtil;
import app.media2.ErrorDialogUtil;

import app.contact.ContactInfo;
import app.model2.BoardCollaborator;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import app.interactor.BoardCreator;
import app.interactor.BinderListInteractor;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.UserMeetsInteractor;
import app.binder2.ConversationManager;
import app.binder2.MepCoreManager;
import app.binder2.PresenceManager;
import app.util.MeetUtil;
import app.core.UserModel;
import app.call.CallManager;

import app.request.ChatSearchRequest;
import app.meet.MeetRoleChecker;
import app.callback.BooleanCallback;
import calls.CallListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds invitee lists once in initialize, starts a call or meet, and tracks presence of queried
 * users while a view is attached.
 */
public class DefaultCallNowPresenter implements CallNowPresenter, PresenceManager.PresenceListener {

    final static String TAG = "G";

    /**
     * Taken when the presenter is built; the listener registration is added in attachView and
     * removed in detachView.
     */
    private PresenceManager presenceManager = MepCoreManager.getInstance().getPinManager();

    /**
     * Null before attach and after detach; every callback checks it before touching the UI.
     */
    CallNowView view;

    /**
     * Created in initialize and set to null by cleanup; MeetQueryCallback renames a meet only
     * while it is set.
     */
    BinderListInteractor meetingService;

    private BoardFlowService sessionManager;
    private BoardCreator subscription;

    /**
     * Team members from binder invitees while includeAll is true. They are not put on screen, but
     * the fragment adds them to the picker's member list.
     */
    List<ContactInfo> selectedMembers = new ArrayList<>();
    /**
     * Pushed to the view on every attachView, so a recreated view gets the same starting list.
     */
    List<ContactInfo> inviteMembers = new ArrayList<>();
    /**
     * Compared with the chosen members in dispatchCall to decide whether the caller's binder is
     * kept.
     */
    List<BoardCollaborator> binderMembers = new ArrayList<>();

    /**
     * Every invitee's User, including the current user, used to seed the fragment's count model.
     */
    List<User> users = new ArrayList<>();
    private boolean includeAll = true;
    /**
     * Grows on every queryPresence call without removing earlier entries; onPresenceUpdated
     * matches updates against it.
     */
    private List<User> queriedUsers = new ArrayList<>();

    /**
     * Package-private factory, so a subclass can supply another service.
     */
    BinderListInteractor createMeetService() {
        return new UserMeetsInteractor();
    }

    private boolean isExcluded(User user) {
        return false;
    }

    @Override
    public void attachView(CallNowView view) {
        // Members are pushed before the presence listener is added, so the view is filled before
        // any presence update can arrive.
        this.view = view;
        if (null != view) {
            this.view.onMembersAdded(inviteMembers);
        }
        presenceManager.addPresenceListener(this);
    }

    private void startMeet(String topic, String binderObject, List<ContactInfo> members, String title, MeetServiceOptions.MeetOptions meetOptions) {

        // Null options mean video off and no auto-join.
        boolean videoOn = meetOptions != null && meetOptions.video;
        boolean isAutoJoin = meetOptions != null && meetOptions.autoJoin;
        LiveMeetManager.getInstance().startMeet(topic, null, binderObject, false, videoOn, isAutoJoin, new CreateMeetListener(this, members, title, videoOn));
    }

    private void dispatchCall(boolean singleUser, List<ContactInfo> members, UserBinder binder, MeetServiceOptions.MeetOptions options, String topic) {
        // isSingleUserSelection guarantees one item that is a User, so user is non-null here.
        if (singleUser && MepCoreManager.getInstance().getNotificationManager().isEnabled()) {
            User user = null;
            Object userObj = members.get(0).getItem();
            if (userObj instanceof User) {
                user = (User) userObj;
            }
            // The toast shown here stays up while the call starts; the meet path clears its toast
            // in onStartFailed.
            if (view != null) {
                view.showNetworkError();
            }
            // The binder is kept only when the chosen members match the binder's members;
            // otherwise the call starts without it.
            if (binder != null) {
                if (BinderUtil.membersMatch(binderMembers, members)) {
                    options.binder = binder;
                } else {
                    options.binder = null;
                    options.skipConfirm = isExcluded(user);
                }
            }
            LiveMeetManager.getInstance().startAudioCallNow(topic, new UserModel(user), options, new StartMeetCallback(this, user));
        } else {
            if (view != null) {
                view.showInviteError();
            }
            // The meet path passes only the board id of a matching binder, and null otherwise.
            String binderObject = null;
            if (binder != null) {
                if (BinderUtil.membersMatch(binderMembers, members)) {
                    binderObject = binder.getBoardId();
                } else {
                    options.binder = null;
                }
            }
            startMeet(topic, binderObject, members, null, options);
        }
    }

    /**
     * Finishes the one-to-one path: success makes the returned listener the current call, opens
     * the peer call screen, hides progress and closes the screen; failure only hides progress,
     * after a dialog for code 413.
     */
    static class StartMeetCallback implements BooleanCallback<CallListener> {
        final DefaultCallNowPresenter presenter;
        final User user;

        StartMeetCallback(DefaultCallNowPresenter presenter, User user) {
            this.presenter = presenter;
            this.user = user;
        }

        @Override
        public void onSuccess(CallListener callListener) {
            CallManager.getInstance().setCurrentCall(callListener);
            if (presenter.view != null) {
                presenter.view.onCallPeerSelected(user);
                presenter.view.hideProgress();
                presenter.view.onFinish();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == 413 && presenter.view != null) {
                presenter.view.showMaxMembersDialog();
            }
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }
    }

    /**
     * Invites the selected members once the meet has started and optionally renames it.
     */
    static class CreateMeetListener implements LiveMeetManager.MeetStartListener {
        final DefaultCallNowPresenter presenter;
        final List members;
        final String title;
        final boolean videoOn;

        CreateMeetListener(DefaultCallNowPresenter presenter, List members, String title, boolean videoOn) {
            this.presenter = presenter;
            this.members = members;
            this.title = title;
            this.videoOn = videoOn;
        }

        @Override
        public void onStarted(String meetId) {
            // Each contact gives one id. A Team gives its team id; an owner collaborator gives its
            // permissions team id if present; any other contact gives the first non-empty of user
            // id, avatar URL, email, phone. A contact with no user id but an avatar URL and an
            // email adds only the URL, and a contact with none of them adds nothing.
            if (members != null && !members.isEmpty()) {
                List<String> emails = new ArrayList<>();
                List<String> phones = new ArrayList<>();
                List<String> userIds = new ArrayList<>();
                List<String> teamIds = new ArrayList<>();
                List<String> avatarUrls = new ArrayList<>();
                for (ContactInfo item : (List<ContactInfo>) members) {
                    if (item == null) {
                        continue;
                    }
                    Object realItem = item.getItem();
                    if (realItem instanceof Team) {
                        String teamId = ((Team) realItem).getTeamId();
                        teamIds.add(teamId);
                    } else if ((realItem instanceof BoardCollaborator) && ((BoardCollaborator) realItem).isOwner()) {
                        Team teamObject = ((BoardCollaborator) realItem).getPermissions();
                        if (teamObject != null) {
                            teamIds.add(teamObject.getTeamId());
                        }
                    } else {
                        String email = item.getEmail2();
                        String phone = item.getPhoneNumber();
                        String userId = item.getUserId2();
                        String avatarUrl = item.getAvatarUrl();

                        if (!TextUtils.isEmpty(userId)) {
                            userIds.add(userId);
                        } else if (!TextUtils.isEmpty(avatarUrl)) {
                            avatarUrls.add(avatarUrl);
                        } else if (!TextUtils.isEmpty(email)) {
                            emails.add(email);
                        } else if (!TextUtils.isEmpty(phone)) {
                            phones.add(phone);
                        }
                    }
                }

                ChatSearchRequest request = new ChatSearchRequest();
                request.setEmails(emails);
                request.setPhoneNumbers(phones);
                request.setUserIds(userIds);
                request.setTeamIds(teamIds);
                request.setUniqueIds(avatarUrls);

                // Progress is hidden later by MeetCompleteCallback, once the invite finishes.
                LiveMeetManager.getInstance().inviteToMeetFrom(request, null, new MeetCompleteCallback(this));
            } else if (presenter.view != null) {
                presenter.view.hideProgress();
            }
            // The meet is looked up for renaming only when a non-empty title was given.
            if (!TextUtils.isEmpty(title)) {
                new UserBindersInteractorImpl().queryMeet(meetId, new MeetQueryCallback(this));
            }
            // The screen moves to the live meet and closes without waiting for the invite or the
            // rename.
            if (presenter.view != null) {
                presenter.view.onStartMeet();
                presenter.view.onFinish();
            }
        }

        @Override
        public void onStartFailed(int errorCode, String errorMessage) {
            if (errorCode == 413 && presenter.view != null) {
                presenter.view.showMaxMembersDialog();
            }
            // Clears the toast dispatchCall showed before the meet started.
            Toaster.cancelAll();
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }

        static class MeetCompleteCallback implements MeetCallback<Void> {
            final CreateMeetListener listener;

            MeetCompleteCallback(CreateMeetListener listener) {
                this.listener = listener;
            }

            @Override
            public void onFailed(MeetError meetSDKError) {
                if (listener.presenter.view != null) {
                    listener.presenter.view.hideProgress();
                }
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", meetSDKError.getCode(), meetSDKError.getMessage());
                // A failed invite shows an error dialog for the code, even when no view is
                // attached.
                ErrorDialogUtil.showError(meetSDKError.getCode());
            }

            @Override
            public void onCompleted(Void res) {
                if (listener.presenter.view != null) {
                    listener.presenter.view.hideProgress();
                }
            }
        }

        static class MeetQueryCallback implements ResultCallback<UserBinder> {
            final CreateMeetListener listener;

            MeetQueryCallback(CreateMeetListener listener) {
                this.listener = listener;
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                // Renames the meet to the title and passes the videoOn flag, keeping the queried
                // binder's waiting-room setting; nothing happens after cleanup has cleared
                // meetingService.
                if (listener.presenter.meetingService != null && !TextUtils.isEmpty(listener.title)) {
                    listener.presenter.meetingService.updateBinderSettings(userBinder,
                            null,
                            0L,
                            0L,
                            null,
                            listener.title,
                            listener.videoOn,
                            null,
                            null,
                            null,
                            false,
                            false,
                            userBinder.isWaitingRoomEnabled(),
                            new MeetUpdateCallback(this));
                }
            }

            @Override
            public void onError2(int i, String s) {
                Log.e(TAG, "onError queryMeet: errorCode = {}, message = {}", i, s);
            }

            static class MeetUpdateCallback implements ResultCallback<UserBinder> {
                final MeetQueryCallback queryCallback;

                MeetUpdateCallback(MeetQueryCallback queryCallback) {
                    this.queryCallback = queryCallback;
                }

                @Override
                public void onSuccess(UserBinder userBinder) {

                }

                @Override
                public void onError2(int i, String s) {
                    // A failed rename is only logged; the meet keeps running.
                    Log.e(TAG, "onError updateMeet: errorCode = {}, message = {}", i, s);
                }
            }
        }
    }

    @Override
    public void startCall(String topic,
                          UserBinder binder, MeetServiceOptions.MeetOptions options,
                          List<ContactInfo> members) {
        // Computed once and captured, so the lookup below cannot change which path dispatchCall
        // takes.
        boolean singleUser = isSingleUserSelection(members);

        // Wrapping the call lets it run now or after the binder lookup returns.
        Runnable dispatcher = () -> dispatchCall(singleUser, members, binder, options, topic);

        if (singleUser) {
            Object item = members.get(0).getItem();
            // Only a single User with no caller binder triggers the lookup. On success
            // options.binder is the found binder, and because binder stays null, dispatchCall
            // skips the member check and keeps it; on error the call starts without a binder.
            if (item instanceof User && binder == null) {
                queryUserBinder((User) item, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder userBinder) {
                        options.binder = userBinder;
                        dispatcher.run();
                    }

                    @Override
                    public void onError2(int i, String s) {
                        dispatcher.run();
                    }
                });
            } else {
                dispatcher.run();
            }
        } else {
            dispatcher.run();
        }
    }

    public void queryUserBinder(User user, final ResultCallback<UserBinder> callback) {
        // The user's id is passed as the binder id, with the conversation type derived from the
        // user.
        String binderId = user.getUserId();
        int conversationType = ConversationManager.getConversationType(user);
        MepCoreManager.getInstance().getMessageManager().queryMyRelationConversation(binderId, conversationType, callback);
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> list) {
        // Each update sets the status on the first queried user with the same id; the view is
        // told, with a null list, only when at least one user matched.
        boolean changed = false;
        for (PresenceInteractor.PresenceData pd : list) {
            for (User obj : queriedUsers) {
                if (pd.userId.equals(obj.getUserId())) {
                    obj.setOrder(pd.status);
                    changed = true;
                    break;
                }
            }
        }
        if (changed && view != null) {
            view.onMembersChanged(null);
        }
    }

    @Override
    public boolean isSingleUserSelection(List<ContactInfo> list) {
        // Collaborators are stored as Users in initialize, so a single binder member also counts.
        return list != null && list.size() == 1 && list.get(0).getItem() instanceof User;
    }

    @Override
    public boolean isMeetRunning() {
        // Delegates to MeetUtil with LiveMeetManager's current binder object.
        return MeetUtil.canDeleteBinderMeet(LiveMeetManager.getInstance().getBinderObject());
    }

    @Override
    public void queryPresence(List<ContactInfo> list) {
        // Only User items are queried, in pages of 500. For example, 1200 users make requests for
        // 0–500, 500–1000 and 1000–1200, and each success passes the original list to the view.
        if (list != null && !list.isEmpty()) {
            List<User> userList = new ArrayList<>();
            for (ContactInfo contactInfo : list) {
                if (contactInfo.getItem() instanceof User) {
                    userList.add((User) contactInfo.getItem());
                }
            }
            queriedUsers.addAll(userList);
            int total = userList.size();
            int page_size = 500;
            for (int index = 0; index < total; index += page_size) {
                int end = Math.min(total, index + page_size);
                List<User> pagination = userList.subList(index, end);
                Log.d(TAG, "query presence pagination, {} - {}...", index, end);
                presenceManager.refreshPresence(pagination, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void r) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.onMembersChanged(list);
                        }
                    }

                    @Override
                    public void onError2(int i, String s) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", i, s);
                    }
                });
            }
        }
    }

    @Override
    public List<User> getUserObjects() {
        return users;
    }

    @Override
    public List<ContactInfo> getSelectedMembers() {
        return selectedMembers;
    }

    @Override
    public void initialize(List<EntityVO> invitees) {

        // Created here rather than in the constructor; cleanup releases them.
        meetingService = createMeetService();
        // Stored here and cleared by cleanup.
        sessionManager = MyProfileInteractorImpl.getInstance();

        // Null invitees leave every list empty; EntityVO types other than the two below are
        // ignored.
        if (null != invitees) {
            for (EntityVO entityVO : invitees) {
                if (entityVO instanceof BinderMemberVO) {
                    BoardCollaborator member = ((BinderMemberVO) entityVO).toBinderMember();
                    // Every binder member is counted in users before the skip, so the current user
                    // is included in the count even when left off the invite lists.
                    users.add(member);
                    if (!member.isOwner() && member.isMyself2()) {
                        continue;
                    }
                    // While includeAll is true, team members go only to selectedMembers; all other
                    // binder members go to both binderMembers and inviteMembers.
                    if (includeAll && member.isFromTeam()) {
                        selectedMembers.add(ContactInfo.createFromUser(member));
                    } else {
                        binderMembers.add(member);
                        inviteMembers.add(ContactInfo.createFromUser(member));
                    }
                } else if (entityVO instanceof UserObjectVO) {
                    // Plain users are invited but not added to binderMembers, so a selection that
                    // includes them can fail the binder member match.
                    User user = ((UserObjectVO) entityVO).toUserObject();
                    ContactInfo friend = ContactInfo.createFromUser(user);
                    inviteMembers.add(friend);
                    users.add(user);
                }
            }
        }
    }


    @Override
    public void detachView() {
        // Clearing the view first makes late callbacks skip the UI; presence updates stop once the
        // listener is removed.
        this.view = null;
        presenceManager.removePresenceListener(this);
    }

    @Override
    public void cleanup() {
        // Releases the service made in initialize; sessionManager is only dropped, not released.
        if (meetingService != null) {
            meetingService.release();
            meetingService = null;
        }
        if (sessionManager != null) {
            sessionManager = null;
        }
        if (subscription != null) {
            subscription.release();
            subscription = null;
        }
    }
}
