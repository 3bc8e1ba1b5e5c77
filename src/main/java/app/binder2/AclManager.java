package app.binder2;

import androidx.collection.ArraySet;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Set;

import app.interactor.BoardFlowService;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.model2.CurrentUser;
import app.model2.UserRole;
import policy.AccessPolicy;

/**
 * Answers capability checks by combining group-level switches with the current member's role;
 * listeners hear role changes and group updates separately.
 */
public final class AclManager implements AccessPolicy {
    private static final String TAG = "ACLManager";
    private final GroupManager session;
    private final BoardFlowService accountManager;
    private UserRole permissions;
    private Group2 settings;

    private final Set<Listener> boardListeners = new ArraySet<>();
    private final Set<Listener> userBoardListeners = new ArraySet<>();

    private final BoardFlowService.FlowCallback accountListener =
            new BoardFlowService.FlowCallback() {
                @Override
                public void onAlert(UserRole permissions) {
                    AclManager.this.permissions = permissions;

                    // Iterates a copy so a listener may add or remove listeners from inside
                    // onChanged.
                    for (Listener listener : new ArrayList<>(boardListeners)) {
                        listener.onChanged();
                    }
                }
            };

    private final Group2.GroupListener settingsListener =
            new Group2.GroupListener() {
                @Override
                public void onSubscribed() {}

                @Override
                public void onGroupUpdated() {
                    // Same copy-before-iterate as the role listener; only user board listeners are
                    // told of group updates.
                    for (Listener listener : new ArrayList<>(userBoardListeners)) {
                        listener.onChanged();
                    }
                }

                @Override
                public void onError(int errCode, String reason) {}
            };

    AclManager(GroupManager session, BoardFlowService accountManager) {
        this.session = session;

        settings = session.getCurrentGroup();
        // With an empty org domain the group is refreshed and settings replaced on success;
        // settingsListener is attached to the refreshed group then, or at once otherwise.
        if (TextUtils.isEmpty(settings.getOrgDomain())) {
            session.refreshGroup(
                    new ResultCallback<Group2>() {
                        @Override
                        public void onSuccess(Group2 value) {
                            settings = value;
                            settings.addListener(settingsListener);
                        }

                        @Override
                        public void onError2(int errCode, String errMsg) {}
                    });
        } else {
            settings.addListener(settingsListener);
        }

        this.accountManager = accountManager;

        final CurrentUser me = accountManager.getCurrentUser();
        // Taken synchronously; reloadSettings below may replace it later when no member or no user
        // id is known yet.
        permissions = accountManager.getFlowSettings();

        if (me == null || TextUtils.isEmpty(me.getUserId())) {
            reloadSettings();
        }

        accountManager.addFlowCallback(accountListener);
    }

    /**
     * Reads the session's current group on each call, whereas settings holds the group captured in
     * the constructor or delivered by the refresh.
     */
    private Group2 getGroup() {
        return session.getCurrentGroup();
    }

    public boolean isTemplate() {
        return settings.isCalendarEnabled();
    }

    public boolean canNotify() {
        return permissions.canCreateWhiteboard();
    }

    public boolean canRecord() {
        return getGroup().isESignEnabled() && permissions.canCreateSign();
    }

    public boolean canEdit() {
        return permissions.canAddFile();
    }

    public boolean canView() {
        return permissions.canAccessBusinessDirectory();
    }

    public boolean canInviteMembers() {
        return getGroup().isCallEnabled()
                && getGroup().isScheduleMeetingEnabled()
                && permissions.canSchedule();
    }

    public boolean canManageMembers() {
        return getGroup().isTodoShown() && permissions.canCreateTodo();
    }

    public boolean canEditMembers() {
        return permissions.canInviteFromContact();
    }

    public boolean canEditContent() {
        return getGroup().isCallEnabled();
    }

    public boolean isSharingAllowed() {
        return canShareLink();
    }

    public boolean isShareEnabled() {
        return isSharingAllowed();
    }

    /** Whether conversations show their email address, to which mail can be sent into them. */
    public boolean isEmailEnabled() {
        return getGroup().isBinderEmailAddressShown();
    }

    /** Whether the user may schedule a meet with invitees (canInviteMembers). */
    public boolean isMeetAllowed() {
        return canInviteMembers();
    }

    /** Whether the Call Now screen is offered: calls are allowed and the user may start a meet (canDelete). */
    public boolean isCallNowEnabled() {
        return canDelete();
    }

    /** Whether a call can be started: the org allows calls (isEnabled). */
    public boolean canCall() {
        return isEnabled();
    }

    /** The session key of the meet in progress, or null when none is. */
    public String currentSessionKey() {
        return com.belrazo.binder.ui.meet.LiveMeetManager.isMeetInProgress()
                ? com.belrazo.binder.ui.meet.LiveMeetManager.getInstance().getSessionKey() : null;
    }

    /** Whether the org allows calls. */
    public boolean isEnabled() {
        return getGroup().isCallEnabled();
    }

    /**
     * False while the org shows users' presence: the contacts filter (its one caller) then offers
     * all clients or the available ones alone.
     */
    public boolean isPresenceAvailable() {
        return !getGroup().isPresenceStatusEnabled();
    }

    /** Whether the user may invite from the contacts. */
    public boolean isAllowed() {
        return permissions.canInviteFromContact();
    }

    public boolean canOpen() {
        return permissions.canAddSpotComment();
    }

    public boolean isReadOnly() {
        return settings.isIdleAlertEnabled();
    }

    public boolean canDelete() {
        return getGroup().isCallEnabled() && permissions.canStartMeet();
    }

    public boolean canSearch() {
        return getGroup().isDocuSignEnabled() && permissions.canCreateSign();
    }

    public boolean canLock() {
        return permissions.canCreateNote();
    }

    public boolean canUnlock() {
        return permissions.canAcceptAcd();
    }

    public boolean canAssign() {
        return getGroup().isMeetingFilesharingAllowed() && permissions.canShareFile();
    }

    public boolean canLeave() {
        return getGroup().isAddFileShown();
    }

    public boolean canUpload() {
        return getGroup().isMeetRequestEnabled() && permissions.canCreateMeetRequest();
    }

    public boolean canArchive() {
        return getGroup().isESignEnabled() && permissions.canSignFiles();
    }

    /** Whether the user may submit a signature: the same check as canArchive. */
    public boolean isSubmitAllowed() {
        return canArchive();
    }

    /** Whether signatures are on for the user: the same check as canRecord. */
    public boolean isPushEnabled() {
        return canRecord();
    }

    @Override
    public boolean canAnnotate() {
        // Without settings, only the role decides.
        if (settings == null) return permissions.canShareInternally();
        else return settings.isCopyToEnabled() && permissions.canShareInternally();
    }

    public boolean canRename() {
        return getGroup().isMeetShareScreenShown() && permissions.canShareScreen();
    }

    public boolean canRestore() {
        return permissions.canCreateLocation();
    }

    public boolean canDownload() {
        return permissions.canOwnerRemoveMember();
    }

    public boolean canPrint() {
        return permissions.canViewAllClients();
    }

    public boolean canExport() {
        return getGroup().isBinderEmailAddressShown();
    }

    public boolean canShare() {
        return getGroup().isApprovalEnabled() && permissions.canCreateApproval();
    }

    public boolean canShareLink() {
        return permissions.showReadReceipt();
    }

    public boolean canRemove() {
        return getGroup().isAcknowledgementEnabled() && permissions.canCreateAcknowledge();
    }

    public boolean canMove() {
        return getGroup().isFormEnabled() && permissions.canCreateForm();
    }

    public boolean canCopy() {
        return permissions.isTemplateBasic();
    }

    public boolean canFilter() {
        return getGroup().isFileRequestEnabled() && permissions.canCreateFileRequest();
    }

    public boolean isShareable() {
        return permissions.canDownloadFile();
    }

    public boolean canFavorite() {
        return permissions.canCreateClip();
    }

    public boolean canReorder() {
        return getGroup().isWeblinkUploadEnabled();
    }

    public boolean canSort() {
        return permissions.canCreateFolder();
    }

    public boolean canSelect() {
        return getGroup().isVcfEnabled();
    }

    public boolean canComment() {
        return getGroup().isVoiceMessageEnabled() && permissions.canSendMessage();
    }

    public boolean canMarkup() {
        return permissions.canSendMessage();
    }

    /** Whether the chat's hold-to-record button is enabled: the voice message permission. */
    public boolean isPromptEnabled() {
        return canComment();
    }

    /** Whether the role may edit and complete e-sign documents it does not own. */
    public boolean isNotificationsEnabled() {
        return permissions.canCreateSign();
    }

    public boolean canSend() {
        return permissions.canCreate();
    }

    public boolean canTransfer() {
        return permissions.canCreate() && permissions.canInviteFromContact();
    }

    public boolean isSharable() {
        return getGroup().isJumioEnabled();
    }

    public boolean canSubscribe() {
        return getGroup().isRecordingMeetingsEnabled();
    }

    public boolean isAlwaysEnabled() {
        return true;
    }

    public boolean isAutoRecordMeetEnable() {
        // The explicit auto-recording flag wins when the group carries it; otherwise the
        // start-with-recording setting is used.
        boolean autoRecording;
        if (getGroup().hasMeetAutoRecording()) {
            autoRecording = getGroup().isMeetAutoRecordingEnabled();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}", autoRecording);
        } else {
            autoRecording = getGroup().isStartWithRecording();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}", autoRecording);
        }
        return autoRecording;
    }

    public long getQuota() {
        return getGroup().getEffectiveInterval();
    }

    public boolean canRequest() {
        return getGroup().isContentLibraryEnabled();
    }

    public boolean canPublish() {
        return getGroup().isMeetLinkShown();
    }

    /**
     * True only when both the subscribe switch and the auto-record setting are on.
     */
    public boolean canAutoRecord() {
        return canSubscribe() && isAutoRecordMeetEnable();
    }

    /** Whether the org lets meets use VoIP audio. */
    public boolean isVoipEnabled() {
        return getGroup().isMeetAudioShown();
    }

    /** Whether the org lets files be presented in meets. */
    public boolean isFilePresenterEnabled() {
        return getGroup().isMeetingFilesharingAllowed();
    }

    /** Whether the org lets meets use video. */
    public boolean isVideoEnabled() {
        return getGroup().isMeetVideoShown();
    }

    /** Whether the role may create folders. */
    public boolean canCreateFolder() {
        return permissions.canCreateFolder();
    }

    public boolean canAccessInfo() {
        return getGroup().isMeetVideoShown() && permissions.canTurnOnCamera();
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Asynchronous: permissions is replaced when the response arrives. The default group's guest
     * role is preferred; a missing role or a failed request falls back to the account manager's
     * flow settings. Nothing happens without a session.
     */
    public void reloadSettings() {
        if (session == null) {
            return;
        }

        session.getDefaultGroup(
                new ResultCallback<Group2>() {
                    @Override
                    public void onSuccess(Group2 group2) {
                        permissions = group2.getGuestRole();
                        if (permissions == null) {
                            permissions = accountManager.getFlowSettings();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        permissions = accountManager.getFlowSettings();
                    }
                });
    }

    public void addBoardListener(Listener listener) {
        boardListeners.add(listener);
    }

    public void addUserBoardListener(Listener listener) {
        userBoardListeners.add(listener);
    }

    public void removeBoardListener(Listener listener) {
        boardListeners.remove(listener);
    }

    public void removeUserBoardListener(Listener listener) {
        userBoardListeners.remove(listener);
    }

    /**
     * Clears both listener sets and detaches from settings and the account manager, so no further
     * change notifications go out after this.
     */
    void unregister() {
        boardListeners.clear();
        userBoardListeners.clear();
        settings.removeListener(settingsListener);
        accountManager.removeFlowCallback(accountListener);
    }

    public interface Listener {
        void onChanged();
    }

    /** Whether the user's role has been loaded. */
    public boolean isReady() {
        return permissions != null;
    }

    /** Whether the user may start a meet now (canDelete). */
    public boolean hasActiveMeet() {
        return canDelete();
    }

    /** Whether the user may schedule a meet (canInviteMembers). */
    public boolean hasPendingMeet() {
        return canInviteMembers();
    }

    // The names that the dashboard calls.

    public void addListener(Listener listener) {
        addBoardListener(listener);
    }

    public void removeListener(Listener listener) {
        removeBoardListener(listener);
    }

    /** The org of the signed-in user. */
    public String getOrgId() {
        return app.interactor.MyProfileInteractorImpl.getInstance().getOrgId();
    }

    /** Whether notifications are on (isNotificationsEnabled), under the name the relation list calls. */
    public boolean getCurrentSetting() {
        return isNotificationsEnabled();
    }
}
