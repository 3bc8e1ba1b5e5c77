package app.media2;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.interactor.AppContext;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.res.R;

/**
 * Checks on the binder models (the user's binder entry, UserBinder, and the board behind it,
 * Board) that the screens share: channel, conversation and meet kinds, titles, peers and members.
 * A channel is a relation binder that came from a social network (its social type is not 0); a
 * conversation is a one-to-one chat whose peer is the one member other than the current user.
 */
public final class BinderUtil {

    /** How long after its scheduled end a meet still counts as the running occurrence. */
    public static final long MEET_END_GRACE_MILLIS = 30 * 60 * 1000L;

    private BinderUtil() {
    }

    // ---- kinds

    public static boolean isChannelMeet(UserBinder binder) {
        return binder != null && binder.isRelation() && binder.getSocialType() != 0;
    }

    public static boolean isChannelRoom(Board board) {
        return board != null && board.isRelation() && board.getSocialType() != 0;
    }

    /** Whether chat in the binder is open: the binder is neither deleted nor inactive. */
    public static boolean isChatRestricted(UserBinder binder) {
        return !isUnavailableMeet(binder);
    }

    /** Whether the org takes meet requests. */
    public static boolean isMeetRequestEnabled() {
        return app.binder2.MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isMeetRequestEnabled();
    }

    /** A relation (one-to-one) conversation. */
    public static boolean isCallConversation(Board board) {
        return board != null && board.isRelation();
    }

    /** Users can be added to the conversation: the current user may write to it. */
    public static boolean canAddUserToChat(Board board) {
        return isNotRestricted(board);
    }

    /** A channel shared with a social app. */
    public static boolean isActiveChannel(Board board) {
        return board != null && board.getSocialType() != 0;
    }

    /** A one-to-one conversation: its cover and presence are the peer's. */
    public static boolean isMultiPartyMeet(UserBinder binder) {
        return binder != null && binder.isConversation();
    }

    /** A one-to-one conversation: its cover and presence are the peer's. */
    public static boolean isMultiPartyChat(Board board) {
        return board != null && board.isConversation();
    }

    /** A call in a conversation, as the share screens check it: same as isMultiPartyChat. */
    public static boolean isMultiPartyCall(Board board) {
        return isMultiPartyChat(board);
    }

    public static boolean isGroupCall(Board board) {
        return isMultiPartyChat(board);
    }

    /** A call can take another user in a meet the current user owns, or in a group binder. */
    public static boolean isCallMeet(UserBinder binder) {
        return binder != null && !binder.isConversation() && !isChannelMeet(binder);
    }

    /** Users may be added unless the binder is a one-to-one conversation, a channel or inactive. */
    public static boolean canAddUserToMeet(UserBinder binder) {
        return binder != null && !binder.isConversation() && !isChannelMeet(binder) && !binder.isInactive();
    }

    /** A binder is not opened when it is deleted or inactive. */
    public static boolean isOpenBlocked(Board board) {
        return board == null || board.isDeleted() || board.isInactive();
    }

    /**
     * Whether a meet is offered to be joined: it is in progress (started and not ended). The
     * flags that the callers pass (whether the meet is unscheduled, and a second option) give the
     * same answer.
     */
    public static boolean shouldShowJoinButton(UserBinder meet, boolean unscheduled, boolean option) {
        return meet != null && meet.isMeetStarted() && !meet.isMeetEnded();
    }

    /** The owner of a meet that has not ended may start it (vendor meets: with the start URL). */
    public static boolean isReadyToJoin(UserBinder meet) {
        return meet != null && meet.isOwner() && !meet.isMeetEnded();
    }

    // ---- meet times and states

    /** The time a meet is listed by: its scheduled start, else its actual start, else its creation. */
    public static long getMeetSortTime(UserBinder meet) {
        if (meet == null) {
            return 0;
        }
        if (meet.getScheduledStartTime() > 0) {
            return meet.getScheduledStartTime();
        }
        if (meet.getMeetStartTime() > 0) {
            return meet.getMeetStartTime();
        }
        return meet.getCreatedTime();
    }

    /** When the meet started, or, before it has, when it is scheduled to. */
    public static long getMeetStartTime(UserBinder meet) {
        if (meet == null) {
            return 0;
        }
        return meet.getMeetStartTime() > 0 ? meet.getMeetStartTime() : meet.getScheduledStartTime();
    }

    /** When the meet ended, or, before it has, when it is scheduled to. */
    public static long getMeetEndTime(UserBinder meet) {
        if (meet == null) {
            return 0;
        }
        return meet.getMeetEndTime() > 0 ? meet.getMeetEndTime() : meet.getScheduledEndTime();
    }

    /** A meet with no scheduled start. */
    public static boolean isUnscheduled(UserBinder meet) {
        return meet != null && meet.getScheduledStartTime() <= 0;
    }

    /** A meet that has ended, or whose scheduled end has passed. */
    public static boolean isOutdated(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (meet.isMeetEnded()) {
            return true;
        }
        long end = meet.getScheduledEndTime();
        return end > 0 && end < System.currentTimeMillis();
    }

    public static boolean isNotOutdated(UserBinder meet) {
        return !isOutdated(meet);
    }

    /** A meet that has neither started nor ended. */
    public static boolean isMeetPending(UserBinder meet) {
        return meet != null && !meet.isMeetStarted() && !meet.isMeetEnded();
    }

    /** An invitee who has not answered a meet that has not ended may accept or decline it. */
    public static boolean canAutoStartMeet(UserBinder meet) {
        return meet != null && !meet.isOwner() && meet.getRsvpStatus() == 0 && !meet.isMeetEnded();
    }

    /** A meet that repeats, or one scheduled that has neither started nor ended. */
    public static boolean isRecurringOrScheduled(UserBinder meet) {
        return isRepeatingOrSeries(meet) || isScheduledWaiting(meet);
    }

    /** A scheduled meet that has neither started nor ended. */
    public static boolean isScheduledWaiting(UserBinder meet) {
        return !isUnscheduled(meet) && isMeetPending(meet);
    }

    /** A scheduled meet that has started and not ended. */
    public static boolean isScheduledAndActive(UserBinder meet) {
        return !isUnscheduled(meet) && isMeetInProgress(meet);
    }

    /**
     * An invitation the meet's card offers to answer (its Start accepts, its Modify declines) or
     * to take off the calendar (its More): as canAutoStartMeet, for a meet that has not started.
     */
    public static boolean isStartable(UserBinder meet) {
        return canAutoStartMeet(meet) && isMeetPending(meet);
    }

    /** A meet that has started and not ended. */
    public static boolean isMeetInProgress(UserBinder meet) {
        return meet != null && meet.isMeetStarted() && !meet.isMeetEnded();
    }

    /**
     * A meet whose session ended before its scheduled end may be started again, unless another
     * entry of the same session (sameSession) has not ended.
     */
    public static boolean isMeetCanRestart(UserBinder meet, List<UserBinder> sameSession) {
        if (meet == null || !meet.isMeetEnded()) {
            return false;
        }
        long end = meet.getScheduledEndTime();
        if (end <= 0 || end < System.currentTimeMillis()) {
            return false;
        }
        if (sameSession != null) {
            for (UserBinder other : sameSession) {
                if (other != null && other != meet && !other.isMeetEnded()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isActiveMeet(UserBinder meet) {
        return isMeetInProgress(meet);
    }

    /**
     * The user's binder entry of a binder, by the binder's id; the callback gets it, or an error
     * when the binder names none.
     */
    public static void fetchMeetById(String binderId, ResultCallback<UserBinder> callback) {
        String userBoardId = TextUtils.isEmpty(binderId) ? null : new Board(binderId).getStringProperty("user_board");
        if (TextUtils.isEmpty(userBoardId)) {
            if (callback != null) {
                callback.onError2(404, "no binder " + binderId);
            }
            return;
        }
        UserBinder binder = new UserBinder();
        binder.setId(userBoardId);
        binder.setObjectId(ServiceLocator.getSdkClient().getSessionId());
        if (callback != null) {
            callback.onSuccess(binder);
        }
    }

    // ---- chats

    public static String getChatTitle(Board board) {
        return getDisplayTitle(board);
    }

    public static String getChatTitle(UserBinder binder) {
        return getMeetTitle(binder);
    }

    public static String getDisplayName(UserBinder binder) {
        return getMeetTitle(binder);
    }

    /** A one-to-one conversation, whose members are not shared or changed. */
    public static boolean isUnavailableChat(Board board) {
        return board != null && board.isConversation();
    }

    /**
     * A plain group chat: no conversation, live chat, inbox, meet, relation, service request,
     * subscription, transaction or board of type 100 or 200 (as UserBinder.isPlainBoard).
     */
    public static boolean isPlainConversation(Board board) {
        return board != null && !board.isAcd() && !board.isConversation() && !board.isInbox()
                && !board.getBooleanProperty("is_meet") && !board.isRelation() && !board.isSr()
                && !board.isSubscription() && !board.isTransaction() && !board.isTypeOneHundred()
                && !board.isTypeTwoHundred();
    }

    /** A binder entry that can no longer be used: deleted or inactive. */
    public static boolean isUnavailableMeet(UserBinder binder) {
        return binder == null || binder.isDeleted() || binder.isInactive();
    }

    /** Whether the binder is enabled: neither deleted nor inactive. */
    public static boolean isChannelClosed(Board board) {
        return board != null && !board.isDeleted() && !board.isInactive();
    }

    public static boolean isChannelClosed(UserBinder binder) {
        return binder != null && !binder.isDeleted() && !binder.isInactive();
    }

    /** Whether the binder can still be picked: neither deleted nor inactive, as isChannelClosed. */
    public static boolean isClosed(UserBinder binder) {
        return isChannelClosed(binder);
    }

    /** A transaction binder, whose steps are assigned to invited users. */
    public static boolean isInviteRequired(Board board) {
        return board != null && board.isTransaction();
    }

    /** When the channel was first used: its creation time. */
    public static long getChannelUsage(Board channel) {
        return channel.getCreatedTime();
    }

    /** When the conversation was first used: its creation time. */
    public static long getMeetUsage(UserBinder meet) {
        return meet.getCreatedTime();
    }

    /** A transaction binder, as isInviteRequired tells it for the board. */
    public static boolean isCallPending(UserBinder binder) {
        return binder != null && binder.isTransaction();
    }

    public static boolean isChannelRoom(UserBinder binder) {
        return isChannelMeet(binder);
    }

    /** A social channel binder has no actions. */
    public static boolean isActionsHidden(UserBinder binder) {
        return isChannelMeet(binder);
    }

    /** Opening a binder's conversation marks it read. */
    public static void openConversation(UserBinder binder) {
        if (binder != null) {
            binder.markAsRead(null);
        }
    }

    /** The binder's service request status: 10 and 20 are open, 30 and 40 closed. */
    public static int getMeetChannelStatus(UserBinder binder) {
        return (int) binder.getAcdSrStatus();
    }

    /** The same binder: the same board id. */
    public static boolean isSameBinder(UserBinder a, UserBinder b) {
        return a != null && b != null && !TextUtils.isEmpty(a.getBoardId()) && a.getBoardId().equals(b.getBoardId());
    }

    public static boolean isSameBinder(Board board, UserBinder binder) {
        return board != null && binder != null && !TextUtils.isEmpty(board.getBoardId()) && board.getBoardId().equals(binder.getBoardId());
    }

    /** The same meet: the same binder entry, or the same board. */
    public static boolean isSameMeet(UserBinder a, UserBinder b) {
        if (a == null || b == null) {
            return false;
        }
        if (!TextUtils.isEmpty(a.getId()) && a.getId().equals(b.getId())) {
            return true;
        }
        return isSameBinder(a, b);
    }

    /** The editor's fields for a meet edited as one (isRepeatingOrSeries). */
    public static boolean isRecurringMeet(UserBinder meet) {
        return isRepeatingOrSeries(meet);
    }

    /**
     * A meet edited as one, as the meet card's Edit and the editor's single-meet scope ask: a series
     * (a recurring meet, one with a repeat rule), or a scheduled meet of its host that has neither
     * started nor ended.
     */
    public static boolean isRepeatingOrSeries(UserBinder meet) {
        return meet != null && (meet.isRecurringMeet() || !TextUtils.isEmpty(meet.getRrule()) || (meet.isOwner() && isScheduledWaiting(meet)));
    }

    /** The time a binder counts from in lists: a meet's start, else its last update. */
    public static long getMeetEffectiveTime(UserBinder binder) {
        if (binder == null) {
            return 0;
        }
        return binder.isMeet() ? getMeetStartTime(binder) : binder.getUpdatedTime();
    }

    /** The current user may only read the binder. */
    public static boolean isReadOnly(Board board) {
        if (board == null) {
            return false;
        }
        BoardCollaborator self = board.getSelfMember();
        return self != null && self.isReadOnly();
    }

    // ---- titles

    /** A conversation is titled by its peer; any other binder by its display name. */
    public static String getMeetTitle(UserBinder binder) {
        if (binder == null) {
            return "";
        }
        if (binder.isConversation()) {
            BoardCollaborator peer = findMeetPeerContact(binder);
            if (peer != null && !TextUtils.isEmpty(peer.getDisplayName())) {
                return peer.getDisplayName();
            }
        }
        String name = binder.getDisplayName();
        return name == null ? "" : name;
    }

    /** A conversation is titled by its peer; any other board by its name. */
    public static String getDisplayTitle(Board board) {
        if (board == null) {
            return "";
        }
        if (board.isConversation()) {
            User peer = resolvePeerContact(board);
            if (peer != null && !TextUtils.isEmpty(peer.getDisplayName())) {
                return peer.getDisplayName();
            }
        }
        String name = board.getName();
        return name == null ? "" : name;
    }

    // ---- peers and members

    /** The first member other than the current user who is not deleted, or null. */
    private static BoardCollaborator otherMember(List<BoardCollaborator> members) {
        if (members == null) {
            return null;
        }
        for (BoardCollaborator member : members) {
            if (member != null && !member.isMyself2() && !member.isBoardUserDeleted()) {
                return member;
            }
        }
        return null;
    }

    private static List<BoardCollaborator> membersOf(UserBinder binder) {
        return binder == null ? Collections.<BoardCollaborator>emptyList() : binder.getMembers();
    }

    private static List<BoardCollaborator> usersOf(Board board) {
        return board == null ? Collections.<BoardCollaborator>emptyList() : board.getUsers();
    }

    public static BoardCollaborator findMeetPeerContact(UserBinder binder) {
        return otherMember(membersOf(binder));
    }

    public static BoardCollaborator resolveMeetPeerContact(UserBinder binder) {
        return findMeetPeerContact(binder);
    }

    /** The other party of a relation binder. */
    public static User resolveMeetPeer(UserBinder binder) {
        return otherMember(membersOf(binder));
    }

    public static User getPeerUser(UserBinder binder) {
        return resolveMeetPeer(binder);
    }

    /** Whether the binder is a relation (one-to-one) conversation. */
    public static boolean isRelationConversation(UserBinder binder) {
        return binder.isRelation();
    }

    public static User resolvePeerContact(Board board) {
        return otherMember(usersOf(board));
    }

    /** The other party of a relation board. */
    public static User resolveChannelPeer(Board board) {
        return otherMember(usersOf(board));
    }

    /** The member of a conversation other than the current user, or null. */
    public static BoardCollaborator findPeerContact(Board board) {
        return otherMember(usersOf(board));
    }

    /** The list holds a user with the user's id. */
    public static boolean containsMember(List<? extends User> users, User user) {
        if (users == null || user == null || user.getUserId() == null) {
            return false;
        }
        for (User u : users) {
            if (u != null && user.getUserId().equals(u.getUserId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsUser(List<? extends User> users, User user) {
        return containsMember(users, user);
    }

    /** The first member of the board, the current user included, who is not deleted. */
    public static BoardCollaborator findFirstActiveMember(Board board) {
        for (BoardCollaborator member : usersOf(board)) {
            if (member != null && !member.isBoardUserDeleted()) {
                return member;
            }
        }
        return null;
    }

    /** The first member of the binder, the current user included, who is not deleted. */
    public static BoardCollaborator findActiveMemberOf(UserBinder binder) {
        for (BoardCollaborator member : membersOf(binder)) {
            if (member != null && !member.isBoardUserDeleted()) {
                return member;
            }
        }
        return null;
    }

    // ---- resources

    /**
     * Asks for the local path of a resource of a binder; the callback gets the path (null when
     * the response holds none) or the error.
     */
    public static void downloadResource(String binderId, String resourceName, final ResultCallback<String> callback) {
        Request req = new Request("GET_RESOURCE_PATH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.put("resource_name", resourceName);
        ServiceLocator.getSdkClient().sendRequest(req, (ApiResponse resp, String reqId) -> {
            if (callback == null) {
                return;
            }
            if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                String path = null;
                ResponseData data = resp.getData();
                if (data != null && data.getObject("properties") != null) {
                    path = data.getObject("properties").getString("resource_path");
                }
                callback.onSuccess(path);
            } else {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /**
     * Tells the server that a content-library item (a file, signature or transaction) was used once
     * more; the callback, which may be null, gets the outcome.
     */
    public static void increaseContentLibraryUsedCount(app.model2.Entity item, final ResultCallback<Void> callback) {
        Request req = new Request("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(item.getObjectId());
        req.put("item_id", item.getId());
        ServiceLocator.getSdkClient().sendRequest(req, (ApiResponse resp, String reqId) -> {
            if (callback == null) {
                return;
            }
            if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                callback.onSuccess(null);
            } else {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }

    /**
     * Accepts the binder for the user when it is still an invitation (status 10), as a chat's
     * settings do; any other binder answers success at once.
     */
    public static void autoJoinMeet(UserBinder binder, ResultCallback<Void> callback) {
        if (binder != null && binder.getStatus() == 10) {
            new app.interactor.UserBindersInteractorImpl().acceptBinder(binder, callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * The chosen contacts are the binder's members other than the current user: each contact's user
     * id belongs to a member and each such member is chosen.
     */
    public static boolean membersMatch(List<BoardCollaborator> members, List<app.contact.ContactInfo> contacts) {
        if (members == null || contacts == null) {
            return false;
        }
        List<String> chosen = new java.util.ArrayList<>();
        for (app.contact.ContactInfo contact : contacts) {
            String userId = contact == null ? null : contact.getUserId2();
            if (TextUtils.isEmpty(userId)) {
                return false;
            }
            chosen.add(userId);
        }
        int others = 0;
        for (BoardCollaborator member : members) {
            if (member == null || member.isMyself2() || member.isBoardUserDeleted()) {
                continue;
            }
            if (!chosen.contains(member.getUserId())) {
                return false;
            }
            others++;
        }
        return others == chosen.size();
    }

    /** The opposite of isNotRestricted: a null board counts as restricted. */
    public static boolean isRestricted(Board board) {
        return !isNotRestricted(board);
    }

    /** The loaded board exists and the current user may write to it. */
    public static boolean isBoardEditable(Board board) {
        return board != null && !isReadOnly(board);
    }

    /** From the binder summary: read-only access is access type 300. */
    public static boolean isBinderReadOnly(UserBinder binder) {
        return binder != null && binder.getAccessType() == 300;
    }

    /** What the feed's comment was made on (a step, action, to-do or signature); "" for the chat. */
    public static String getSourceName(app.model2.Feed feed) {
        return StatusMessages.getTitle(feed);
    }

    public static boolean isBinderEditable(UserBinder binder) {
        return binder != null && !isBinderReadOnly(binder);
    }

    /** The current user's role in the board (10, 20 or 30), 0 when the user is no member. */
    public static int getRole(Board board) {
        if (board == null) {
            return 0;
        }
        BoardCollaborator self = board.getSelfMember();
        return self == null ? 0 : self.getIntProperty("role");
    }

    /** The current user invited the others to the board. */
    public static boolean isInviter(Board board) {
        if (board == null) {
            return false;
        }
        BoardCollaborator inviter = board.getInviter();
        return inviter != null && inviter.isMyself2();
    }

    /** The word for the kind of binder, as feed messages name it. */
    public static String getBinderTypeName(UserBinder binder) {
        if (binder != null && binder.isConversation()) {
            return AppContext.getResourceString(R.string.binder_type_conversation);
        }
        return AppContext.getResourceString(R.string.binder_type_binder);
    }

    /** True unless the current user's membership of the board is restricted; a null board counts as restricted. */
    public static boolean isNotRestricted(Board board) {
        if (board == null) {
            return false;
        }
        BoardCollaborator self = board.getSelfMember();
        return self == null || !self.isRestricted();
    }

    /**
     * Creates a view token for the binder and hands on its token string; an empty binder id is an
     * error.
     */
    public static void generateViewToken(String binderId, final ResultCallback<String> callback) {
        if (TextUtils.isEmpty(binderId)) {
            callback.onError2(404, "object not found");
            return;
        }
        new app.interactor.BoardCreator(new Board(binderId)).createViewToken(false, false, new ResultCallback<app.model2.ShareLink>() {
            @Override
            public void onSuccess(app.model2.ShareLink link) {
                callback.onSuccess(link.getToken());
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }

    /**
     * The time before which a chat's messages can no longer be deleted: now less the window that
     * the user's role sets (AclManager.getQuota, -1 for none); 0 sets no bound.
     */
    public static long getDeleteCutoff(app.controller.ChatHelper chat) {
        long window = app.binder2.MepCoreManager.getInstance().getNotificationManager().getQuota();
        return window < 0 ? 0 : System.currentTimeMillis() - window;
    }

    /** The time before which a chat's messages can no longer be archived; 0 sets no bound. */
    public static long getArchiveCutoff(app.controller.ChatHelper chat) {
        return 0;
    }

    /** The time the chat was archived at, before which its files stay; 0 when it was not. */
    public static long getChannelArchivedAt(app.controller.ChatHelper chat) {
        return 0;
    }

    /** The binder's owner and admins may delete its messages. */
    public static boolean canDeleteMessages(UserBinder binder) {
        return binder != null && (binder.isOwner() || binder.isAdmin());
    }

    /** Whether files may be attached in chats (the SHARING switch). */
    public static boolean isAttachmentEnabled() {
        return app.config.BooleanResourceCache.getInstance().isEnabled(R.bool.SHARING);
    }

    /** An archived binder shows the archive banner. */
    public static boolean isPresentedMeet(UserBinder binder) {
        return binder != null && binder.isArchive();
    }

    /** Whether the signed-in account is connected to its server, so its services can be used. */
    public static boolean isAccountReady() {
        return app.binder2.MepCoreManager.getInstance().isConnected();
    }

    private static final int[] FREQUENCY_LABELS = {R.string.repeat_never, R.string.repeat_daily,
            R.string.repeat_weekly, R.string.repeat_monthly, R.string.repeat_yearly};

    /** The label of a repeat frequency: RepeatEntity's freqType, 0 (none) to 4 (yearly). */
    public static String getFrequencyLabel(int freqType) {
        int index = freqType >= 0 && freqType < FREQUENCY_LABELS.length ? freqType : 0;
        return AppContext.getResourceString(FREQUENCY_LABELS[index]);
    }

    /** How a meet repeats, as its repeat row shows it. */
    public static String getRepeatDescription(com.belrazo.binder.ui.vo.RepeatEntity entity) {
        return getFrequencyLabel(entity.getFreqType());
    }

    /** How long after posting a message may be edited, from the chat's helper; 0 is no limit. */
    public static long getEditTimeLimit(app.controller.ChatHelper config) {
        return config == null ? 0 : config.getEditTimeLimit();
    }

    /** How long after posting a message may be deleted, from the chat's helper; 0 is no limit. */
    public static long getDeleteTimeLimit(app.controller.ChatHelper config) {
        return config == null ? 0 : config.getDeleteTimeLimit();
    }

    /** How long after posting a flow comment may be edited, from the chat's helper; 0 is no limit. */
    public static long getFlowEditTimeLimit(app.controller.ChatHelper config) {
        return config == null ? 0 : config.getFlowEditTimeLimit();
    }

    /** The window (ms) in which a message may still be edited; -1 when the chat sets no limit. */
    public static long getEarliestExpiryIfEnabled(app.controller.ChatHelper helper) {
        return helper != null && helper.getEditTimeLimit() > 0 ? helper.getEditTimeLimit() : -1;
    }

    /** The window (ms) in which a message may still be deleted; -1 when the chat sets no limit. */
    public static long getEarliestExpiry(app.controller.ChatHelper helper) {
        return helper != null && helper.getDeleteTimeLimit() > 0 ? helper.getDeleteTimeLimit() : -1;
    }

    /** The window (ms) in which an item may still be deleted: the same as getEarliestExpiry. */
    public static long getEarliestStart(app.controller.ChatHelper helper) {
        return getEarliestExpiry(helper);
    }

    /** True when the board has users and every one of them has joined it. */
    public static boolean allMembersReady(Board board) {
        if (board == null || board.getUsers().isEmpty()) {
            return false;
        }
        for (BoardCollaborator user : board.getUsers()) {
            if (!user.isJoined()) {
                return false;
            }
        }
        return true;
    }

    /** True when a member of the board holds it through an admin's access. */
    public static boolean hasAdminMember(Board board) {
        if (board == null) {
            return false;
        }
        for (BoardCollaborator user : board.getUsers()) {
            if (user.isAdminAccess()) {
                return true;
            }
        }
        return false;
    }

    /** The number grouped for reading, as PhoneFormatter gives it. */
    public static String formatPhoneNumber(String phone) {
        return PhoneFormatter.formatPhoneNumber(phone);
    }

    /** The start of the meet session: its scheduled start. */
    public static long getSessionStartTime(UserBinder binder) {
        return binder.getScheduledStartTime();
    }

    /** The end of the meet session: its scheduled end. */
    public static long getSessionEndTime(UserBinder binder) {
        return binder.getScheduledEndTime();
    }

    /** The same as getRepeatDescription. */
    public static String getRepeatSummary(com.belrazo.binder.ui.vo.RepeatEntity entity) {
        return getRepeatDescription(entity);
    }

    /** The title of the binder, as getChatTitle gives it. */
    public static String getDisplayTitle(UserBinder binder) {
        return getChatTitle(binder);
    }

    /** The meet's sort time (getMeetSortTime). */
    public static long getSortTime(UserBinder binder) {
        return getMeetSortTime(binder);
    }

    /** A meet that has ended. */
    public static boolean isMeetExpired(UserBinder binder) {
        return binder.isMeetEnded();
    }

    /** The display name of the binder's peer, or null without one. */
    public static String getPeerName(UserBinder binder) {
        User peer = getPeerUser(binder);
        return peer != null ? peer.getDisplayName() : null;
    }
}
