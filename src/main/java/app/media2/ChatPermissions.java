/*
 * Answers chat permission questions for one binder from flags computed once in the constructor,
 * combined with live calls. The constructor captures several binder-state checks, the notification
 * manager as the role source, a ChatOptions wrapper over a ChatController's helper, and the self
 * user's delegate or read-only status. Each can method then mixes these with binder type tests,
 * BooleanResourceCache feature flags and the current user's admin status. The long-press menu
 * checks at the end only delegate to the core checks, so changing a core check changes every menu
 * item built on it.
 */
package app.media2;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import app.chat3.ChatController;
import app.chat3.ChatImpl;
import app.config.BooleanResourceCache;
import app.core.ValueCache;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Note;
import app.model2.Todo;
import app.model2.Transaction;
import app.res.R;

import app.controller.ChatHelper;

import app.text.StringUtils;

/**
 * <p>A controller that defines the behavior of a Chat with Binder depending on:</p>
 * <ul>
 *     <li>
 *         The user role
 *     </li>
 *     <li>
 *         The binder type
 *     </li>
 * </ul>
 */
public final class ChatPermissions {

    /** The binder on which this Chat exist */
    private final Board binder;

    /** Check for binders detail */
    private final boolean checkDetail;

    /** The 'operation' the user gets assign, based on his chat role */
    private final ChatOptions chatOptions;

    /** The chat role of the user */
    private final AclManager chatState;

    /**
     * Result of BinderUtil.isChannelClosed at construction; most of the active-state checks below
     * require it to be true.
     */
    private final boolean isEnabled;

    /**
     * Result of BinderUtil.isUnavailableChat; only canVote, canComment and canAttach read it, and
     * each requires it to be false.
     */
    private final boolean isPublic;

    /**
     * Result of BinderUtil.isChannelRoom at construction; nearly every check below requires it to
     * be false.
     */
    private final boolean isLocked;

    private final boolean isMuted;

    /**
     * True whenever checkDetail is false; otherwise it records whether the self user is an owner
     * delegate or read-only. Checks read it as (!checkDetail || allowedByDetail).
     */
    private final boolean allowedByDetail;

    /**
     * Constructor
     * @param binder the binder
     * @param checkDetail if binder detail needs to be check
     */
    public ChatPermissions(Board binder, boolean checkDetail) {

        this.binder = binder;
        this.checkDetail = checkDetail;

        // Initialize the chat role
        this.chatState = MepCoreManager.getInstance().getNotificationManager();

        // Get the chat controller
        ChatController controller = (ChatController) ValueCache.getInstance().get(binder.getId(), ChatController.class.getSimpleName());
        // No ChatController is cached under this binder id, so a fresh one with a new ChatHelper
        // is built for this object alone; it is not put into ValueCache here.
        if (controller == null) {
            final ChatImpl chatImpl = new ChatImpl(binder.getUserBoard());
            ChatHelper chatHelper = new ChatHelper();
            controller = new ChatController(chatImpl);
            controller.setChatHelper(chatHelper);
        }

        // Cache the operation the user can do
        this.chatOptions = new ChatOptions(controller.getChatHelper());
        // Cache if the binder is enable or not
        this.isEnabled = BinderUtil.isChannelClosed(binder);
        this.isPublic = BinderUtil.isUnavailableChat(binder);
        // Cache if the binder is lock or not
        this.isLocked = BinderUtil.isChannelRoom(binder);
        // Cache the mute state
        this.isMuted = binder.isAnonymousBoard();

        // Prefers the self board user and falls back to the self member. That fallback is
        // dereferenced without a null check, so one of the two must exist whenever checkDetail is
        // true.
        if (checkDetail) {
            BoardCollaborator collaborator = binder.getSelfBoardUser();
            if (collaborator != null) {
                final boolean isDelegate = collaborator.isOwnerDelegate() || collaborator.isReadOnly();
                this.allowedByDetail = isDelegate;
            } else {
                BoardCollaborator member = binder.getSelfMember();
                final boolean isDelegate = member.isOwnerDelegate() || member.isReadOnly();
                this.allowedByDetail = isDelegate;
            }
        } else {
            this.allowedByDetail = true;
        }
    }

    /**
     * Used only by canShowPanel; true for an SR binder whose ACD SR status is 40 or 30.
     */
    private boolean isSrInProgress() {
        boolean isSr = binder.isSr();
        return isSr && (binder.getAcdSrStatus() == 40L || binder.getAcdSrStatus() == 30L);
    }

    /**
     * Whether the transaction item can be acted on.
     *
     * @param transaction The transaction chat item
     */
    public boolean isActionable(final Transaction transaction) {
        // Only type 79 transactions qualify. The user also needs an org role, the status must not
        // be 30, and the binder must exist and not be type one hundred. It is then actionable when
        // the content cannot be edited or isEnabled is false. Example: type 79, status 10,
        // editable content and isEnabled true give false.
        if (transaction.getType() != 79)
            return false;

        if (MyProfileInteractorImpl.getInstance().getSession().hasOrgRole() && transaction.getStatus() != 30) {
            if (binder != null && !binder.isTypeOneHundred() &&
                    (!WorkflowUtil.canEditContent(transaction) || !isEnabled)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starting needs notifications allowed. canManageChat swaps that for publish rights, and
     * canJoinChat drops the isEnabled requirement.
     */
    public boolean canStartChat() {
        return isEnabled && !isLocked && chatState.isShareable() && chatOptions.allowsMessaging() && chatOptions.allowsNotifications();
    }

    public boolean canManageChat() {
        return isEnabled && !isLocked && chatState.isShareable() && chatState.canPublish() && chatOptions.allowsMessaging();
    }

    public boolean canJoinChat() {
        return !isLocked && chatState.isShareable() && chatOptions.allowsMessaging() && chatOptions.allowsNotifications();
    }

    public boolean canEdit(Todo todo) {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin() || todo != null && todo.getEditableEditorType() == 0;
    }

    public boolean canCreateChat() {
        return !isLocked && !binder.isSr();
    }

    public boolean canUseChatPrivileges() {
        return chatOptions.allowsSharing();
    }

    public boolean canSendMessage() {
        return !isLocked && chatState.canAnnotate();
    }

    public boolean canEditSettings() {
        return chatState.canLock() && canAccessChat();
    }

    /**
     * Base of canEditSettings, canInvite and canShowOnlineFeature. A binder where all members are
     * ready, or where an admin member exists, is refused before the cached flags are looked at.
     */
    public boolean canAccessChat() {
        if (BinderUtil.allMembersReady(binder)) {
            return false;
        }

        if (BinderUtil.hasAdminMember(binder)) {
            return false;
        }
        return isEnabled && !isLocked && !binder.isAcd()
                && !binder.isSr() && !binder.isTypeOneHundred();
    }

    public boolean canInvite() {
        return chatState.canShare() && canAccessChat();
    }

    public boolean canShowOnlineFeature() {
        return chatState.canManageMembers()
                && BooleanResourceCache.getInstance().isEnabled(R.bool.ONLINE)
                && canAccessChat();
    }

    public boolean isFeatureEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.CHAT);
    }

    /**
     * canReply and canReplyInThread test the same two conditions.
     */
    public boolean canReply() {
        return chatState.isShareable() && chatOptions.allowsNotifications();
    }

    public boolean canReplyInThread() {
        return chatState.isShareable() && chatOptions.allowsNotifications();
    }

    public boolean canShowFiles() {
        return isEnabled && !isLocked && BooleanResourceCache.getInstance().isEnabled(R.bool.FILES);
    }

    /**
     * The same as isAvailable, plus the FILES feature flag and no SR in progress.
     */
    public boolean canShowPanel() {
        return isEnabled && !isLocked && (!checkDetail || allowedByDetail)
                && BooleanResourceCache.getInstance().isEnabled(R.bool.FILES)
                && !isSrInProgress();
    }
    public boolean isAvailable() {
        return isEnabled && !isLocked && (!checkDetail || allowedByDetail);
    }

    public boolean canPost() {
        return !binder.isTypeOneHundred() && !isLocked && (!checkDetail || allowedByDetail);
    }

    public boolean isActive() {
        return (isEnabled && !isLocked);
    }

    public boolean canUseAnnotations() {
        return !isLocked && chatOptions.allowsEditing()
                && BooleanResourceCache.getInstance().isEnabled(R.bool.COMMENTS);
    }

    public boolean canPublish() {
        return !isLocked && chatState.canMarkup() && chatOptions.allowsExport();
    }

    public boolean canSync() {
        return isEnabled && !isLocked && (!checkDetail || allowedByDetail) && !binder.isSr();
    }

    /**
     * These binder kinds can never delete. Otherwise pin editor type 0 lets anyone delete, and any
     * other type limits it to org admins. canArchive, canDeleteFile, canRecallSignDocument and
     * canDeleteTodo build on this.
     */
    public boolean canDelete() {
        // Hide for binders as SR/ACD

        if (isLocked || binder.isAcd() || binder.isSr() || binder.isTypeOneHundred() || binder.isAccess()) return false;

        if (binder.getPinEditorType() == 0) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin();
    }

    public boolean canExport() {
        return isEnabled && !isLocked && !binder.isSr();
    }

    /**
     * Needs a note with a non-empty preview URL. The note's own actor may open it; anyone else
     * needs to be an org admin. canQuote reuses this check.
     */
    public boolean canOpenFile(Note note) {
        if (note == null || StringUtils.isEmpty(note.getUrlPreview())) {
            return false;
        }
        if (note.getActor().isMyself2()) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin();
    }


    /**
     * isOpen, isLive and isActive return the same value.
     */
    public boolean isOpen() {
        return isEnabled && !isLocked;
    }

    public boolean isLive() {
        return isEnabled && !isLocked;
    }

    public boolean canVote() {
        return !isLocked && !isPublic && chatState.canMarkup();
    }

    public boolean canComment() {
        return !isLocked && !isPublic && chatState.canMarkup()
                && BooleanResourceCache.getInstance().isEnabled(R.bool.PANEL);
    }

    public boolean canAttach() {
        return !isLocked && !isPublic && chatState.canMarkup()
                && BooleanResourceCache.getInstance().isEnabled(R.bool.SHARING);
    }

    // The item checks of the chat's long-press menu, from the flags above.
    public boolean canCopy() { return !app.res.FeatureFlags.isCopyDisabled(); }
    public boolean canCopyItem() { return canCopy() && canUseChatPrivileges(); }
    public boolean canCopySignDocument() { return canCopyItem(); }
    public boolean canBookmark() { return isActive(); }
    public boolean canStar() { return !isLocked; }
    public boolean canShareMessage() { return canUseChatPrivileges(); }
    public boolean canForward() { return canShareMessage(); }
    public boolean canShareNote() { return canUseChatPrivileges(); }
    /**
     * Needs both the sharing permission and canExport, so a locked, SR or not-enabled binder
     * blocks it.
     */
    public boolean canShareTo() { return canUseChatPrivileges() && canExport(); }
    public boolean canAdd() { return canPost(); }
    public boolean canFileTo() { return canExport(); }
    public boolean canSaveTo() { return canExport(); }
    public boolean canExportTo() { return canExport(); }
    public boolean canDownload() { return canExport(); }
    public boolean canOpenIn() { return canExport(); }
    public boolean canShowMore() { return isActive(); }
    public boolean canEditSubject() { return canPost(); }
    // The message menu's item 144 takes a comment's link preview away: the check written for it.
    public boolean canQuote(Note note) { return canOpenFile(note); }
    public boolean canArchive() { return canDelete(); }
    public boolean canDeleteFile() { return canDelete(); }
    public boolean canDeleteTodo(Todo todo) { return canDelete() && canEdit(todo); }
    public boolean canRecallSignDocument() { return canDelete(); }
    /**
     * A null transaction is refused before the active state is checked.
     */
    public boolean canRemind(Transaction transaction) { return transaction != null && isActive(); }

    /**
     * Data class just to easily represent what the user can do on Chat
     */
    private static class ChatOptions {

        private final ChatHelper controller;

        ChatOptions(ChatHelper controller) {
            this.controller = controller;
        }

        boolean allowsSharing() {
            return controller == null || controller.isSharingAllowed();
        }

        boolean allowsNotifications() {
            return controller == null || controller.isNotificationAllowed();
        }

        boolean allowsEditing() {
            return controller == null || controller.isEditingAllowed();
        }

        boolean allowsExport() {
            return controller == null || controller.isExportAllowed();
        }

        boolean allowsMessaging() {
            return controller == null || controller.isMessagingAllowed();
        }
    }
}
