/*
 * Reads a binder (board) from its entity's properties and turns stored id lists into collaborator,
 * session, workflow, roster and team objects tied to the board's object id. Users and workflows
 * are cached by id in maps that only grow, so repeated calls return the same instances. Owner,
 * self member, self board user, user board and last feed are cached in single fields and rebuilt
 * when their stored id changes. The member views come from getUsers or from the deleted_users
 * list. Tag reads and findBoardUser send requests through apiClient and return whatever their
 * callback has added by the time sendRequest returns.
 */
package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.workflow.ResponseCallback;

import app.network.SdkClient;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import app.interactor.MyProfileInteractorImpl;

import app.util.CollectionUtils;

public class Board extends Entity {
    /**
     * This and the later single-object fields are caches for getUserBoard, getLastFeed, getOwner,
     * getSelfMember and getSelfBoardUser; each getter rebuilds its value when the stored id
     * changes.
     */
    private UserBinder userBoard;
    /**
     * These hold the request ids of the cover and banner path fetches, not the paths; getCoverPath
     * reads the property instead.
     */
    private String coverPath;
    private String bannerPath;
    private Feed lastFeed;
    private BoardCollaborator owner;
    private BoardCollaborator selfMember;
    private BoardCollaborator selfBoardUser;

    /**
     * Collaborators and workflows by id. Entries are added but never removed, so an id that leaves
     * the board keeps its instance here.
     */
    private Map<String, BoardCollaborator> usersCache = new HashMap<>();
    private Map<String, Workflow> workflowsCache = new HashMap<>();

    /**
     * Orders by getUpdatedTime, newest first, so times 100 and 200 sort as 200, 100.
     */
    private static int compareByCreatedTimeDesc(BoardCollaborator boardUser1, BoardCollaborator boardUser2) {
        return Long.compare(boardUser2.getUpdatedTime(), boardUser1.getUpdatedTime());
    }

    /**
     * Walks deleted_users in reverse stored order and skips any entry equal to a current user from
     * getUsers. With onlyActive it also skips an entry already taken. If collaborators with the
     * same id compare equal, deleted_users [a, b, a] with users [b] gives [a] with onlyActive and
     * [a, a] without.
     */
    private List<BoardCollaborator> getDeletedUsers(boolean onlyActive) {
        List<BoardCollaborator> boardUsers = new ArrayList<>();
        final ArrayList<String> users = getStringListProperty("deleted_users");
        if (!CollectionUtils.isEmpty(users)) {
            final List<BoardCollaborator> activeUsers = getUsers();
            // Reverses the list returned by getStringListProperty in place.
            Collections.reverse(users);
            for (String user : users) {
                final BoardCollaborator boardUser = new BoardCollaborator(objectId, user);
                if (activeUsers.contains(boardUser)) {
                    // same board user id, ignore it
                    continue;
                } else if (boardUsers.contains(boardUser) && onlyActive) {
                    // ignore deleted duplicated users
                    continue;
                }
                boardUsers.add(boardUser);
            }
        }
        return boardUsers;
    }

    /**
     * Adds a collaborator for the response's item_id only when the response succeeded, has data
     * and a non-empty id; any other response leaves the list unchanged.
     */
    private void addItemIdIfValid(List<BoardCollaborator> boardUsers, ApiResponse resp, String reqId) {
        if (!resp.isSuccess()) {
            return;
        }
        ResponseData data = resp.getData();
        if (data == null) {
            return;
        }
        String itemId = data.getString("item_id");
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        boardUsers.add(new BoardCollaborator(objectId, itemId));
    }

    /**
     * Cached per stored id and rebuilt when the id changes; null when self_board_user is empty.
     * getSelfMember works the same way.
     */
    public BoardCollaborator getSelfBoardUser() {
        String id = super.getStringProperty("self_board_user");
        if (!TextUtils.isEmpty(id)) {
            if ((selfBoardUser == null) || !Objects.equals(selfBoardUser.getId(), id)) {
                selfBoardUser = new BoardCollaborator();
                selfBoardUser.setId(id);
                selfBoardUser.setObjectId(objectId);
            }
        } else {
            selfBoardUser = null;
        }
        return selfBoardUser;
    }

    /**
     * Looks only at the prefix of the object id; no property is read.
     */
    public boolean isAccess() {
        return getObjectId().startsWith("access_");
    }

    public BoardCollaborator getSelfMember() {
        String id = super.getStringProperty("self_member");
        if (!TextUtils.isEmpty(id)) {
            if (selfMember == null || !Objects.equals(selfMember.getId(), id)) {
                selfMember = new BoardCollaborator();
                selfMember.setId(id);
                selfMember.setObjectId(objectId);
            }
        } else {
            selfMember = null;
        }
        return selfMember;
    }

    public boolean isTransaction() {
        return super.getBooleanProperty("is_transaction");
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public boolean isTypeOneHundred() {
        return getIntProperty("type") == 100;
    }

    /** Whether one of the board's meet sessions runs: started and not ended. */
    public boolean isMeetInProgress() {
        for (UserBinder session : getSessions()) {
            if (session.isLiveMeet()) {
                return true;
            }
        }
        return false;
    }

    public String getOriginalSessionKey() {
        return super.getStringProperty("original_session_key");
    }

    public boolean isTypeTwoHundred() {
        return getIntProperty("type") == 200;
    }

    /**
     * Never returns null. With a stored owner id it returns the cached collaborator for that id.
     * Otherwise it returns the subscribed user with the latest updated time, which is not kept in
     * owner. If there is none, a new empty collaborator is stored and returned.
     */
    public BoardCollaborator getOwner() {
        String id = super.getStringProperty("owner");
        if (!TextUtils.isEmpty(id)) {
            if (owner == null || !Objects.equals(owner.getId(), id)) {
                owner = new BoardCollaborator();
                owner.setId(id);
                owner.setObjectId(objectId);
            }
        } else {
            final List<BoardCollaborator> subscribedUsers = getSubscribedUsers();
            if (!subscribedUsers.isEmpty()) {
                // Sorts the fresh list from getSubscribedUsers, so the board's data is untouched.
                Collections.sort(subscribedUsers, (o1, o2) -> compareByCreatedTimeDesc(o1, o2));
                return subscribedUsers.get(0);
            }
            owner = new BoardCollaborator();
        }
        return owner;
    }

    /** A live chat: the ACD binder that isAcd reads. */
    public boolean isLiveChat() {
        return isAcd();
    }

    /** The live chat's routing status as given (60 kept, unlike getAcdSrStatus). */
    public long getAddOnType() {
        return super.getLongProperty("acd_sr_status");
    }

    /**
     * Null when no inviter is stored.
     */
    public BoardCollaborator getInviter() {
        String id = super.getStringProperty("inviter");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        BoardCollaborator inviter = new BoardCollaborator();
        inviter.setId(id);
        inviter.setObjectId(objectId);
        return inviter;
    }

    public int getPendingDelegateFeedCount() {
        return (int) super.getLongProperty("pending_delegate_feed_count");
    }

    public int getPinEditorType() {
        return getIntProperty("pin_editor_type");
    }

    /**
     * Unlike getDeletedUsers, this keeps the stored order and any duplicates and does not drop
     * current users; only entries whose isOwner is true remain.
     */
    public List<BoardCollaborator> getActiveDeletedUsers() {
        List<BoardCollaborator> boardUsers = new ArrayList<>();
        final ArrayList<String> users = getStringListProperty("deleted_users");
        if (!CollectionUtils.isEmpty(users)) {
            for (String user : users) {
                final BoardCollaborator boardUser = new BoardCollaborator(objectId, user);
                if (boardUser.isOwner()) {
                    boardUsers.add(boardUser);
                }
            }
        }
        return boardUsers;
    }

    /**
     * Reports 60 as 40; every other value passes through, so 60 gives 40 and 50 gives 50.
     */
    public long getAcdSrStatus() {
        long acdStatus = getLongProperty("acd_sr_status");
        if (acdStatus == 60L) {
            acdStatus = 40L;
        }
        return acdStatus;
    }

    /**
     * Gives an empty list when there are no sessions. Otherwise it builds one UserBinder per
     * session id, each with the signed-in user's object id rather than this board's.
     */
    public List<UserBinder> getSessions() {
        final ArrayList<String> sessions = super.getStringListProperty("sessions");
        if (CollectionUtils.isEmpty(sessions)) {
            return new ArrayList<>();
        }

        final String self = MyProfileInteractorImpl.getInstance().getCurrentUser().getObjectId();
        List<UserBinder> userBinders = new ArrayList<>(sessions.size());
        for (String session : sessions) {
            userBinders.add(new UserBinder(self, session));
        }
        return userBinders;
    }

    public int getSocialType() {
        return getIntProperty("social_type");
    }

    /**
     * Sends RETRIEVE_LIST for the tags property and returns the list the callback fills. The list
     * holds entries only if the callback has run before sendRequest returns. A failed response,
     * missing data or a missing tags list leaves it empty. Each tag gets only its id and this
     * board's object id.
     */
    public List<KeyValue> getTags() {
        final List<KeyValue> tags = new ArrayList<>();
        final Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.put("property", "tags");
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String reqId) {
                if (!resp.isSuccess()) {
                    return;
                }

                final ResponseData data = resp.getData();
                if (data == null) {
                    return;
                }

                final List<ResponseData> items = data.getList("tags");
                if (items == null) {
                    return;
                }

                for (ResponseData item : items) {
                    final KeyValue kv = new KeyValue();
                    kv.setId(item.getString("id"));
                    kv.setObjectId(objectId);
                    tags.add(kv);
                }
            }
        });
        return tags;
    }

    public List<BoardCollaborator> getTeams() {
        final ArrayList<String> teams = getStringListProperty("teams");
        if (CollectionUtils.isEmpty(teams)) {
            return new ArrayList<>();
        }

        List<BoardCollaborator> boardUsers = new ArrayList<>(teams.size());
        for (String team : teams) {
            boardUsers.add(new BoardCollaborator(objectId, team));
        }
        return boardUsers;
    }

    public String getCoverPath() {
        return super.getStringProperty("cover_path");
    }

    public long getArchiveAfter() {
        return getLongProperty("archive_after");
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public long getTotalSize() {
        return super.getLongProperty("total_size");
    }

    /** The note of a meet's binder: the agenda of its user board. */
    public String getNote() {
        return getUserBoard().getMeetAgenda();
    }

    /**
     * Never null. With no user_board id, each call puts a new empty UserBinder in the cache. With
     * an id, the cached binder is reused while its id matches, and its object id is the client's
     * session id, not the board's.
     */
    public UserBinder getUserBoard() {
        final String id = super.getStringProperty("user_board");
        if (TextUtils.isEmpty(id)) {
            userBoard = new UserBinder();
        } else {
            if (userBoard == null || !Objects.equals(userBoard.getId(), id)) {
                userBoard = new UserBinder();
                userBoard.setId(id);
                userBoard.setObjectId(apiClient.getSessionId());
            }
        }
        return userBoard;
    }

    /**
     * Scans getTags for the vendor_recording_type key and returns its value; returns "none" when
     * the key is absent or the list is empty.
     */
    public String getVendorRecordingType() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv == null) continue;

                if ("vendor_recording_type".equals(kv.getKey())) {
                    return kv.getValue();
                }
            }
        }
        return "none";
    }

    /**
     * Returns instances from workflowsCache in stored order and creates and caches any id not seen
     * before; empty list when workflows is empty.
     */
    public List<Workflow> getWorkflows() {
        final ArrayList<String> items = super.getStringListProperty("workflows");
        if (CollectionUtils.isEmpty(items)) {
            return new ArrayList<>();
        }

        List<Workflow> workflows = new ArrayList<>(items.size());
        for (String item : items) {
            Workflow workflow = workflowsCache.get(item);
            if (workflow == null) {
                workflow = new Workflow(objectId, item);
                workflowsCache.put(item, workflow);
            }
            workflows.add(workflow);
        }
        return workflows;
    }

    public String getWorkspaceId() {
        return getStringProperty("workspace_id");
    }

    public boolean hasBanner() {
        return super.getBooleanProperty("has_banner");
    }

    public boolean hasCover() {
        return getBooleanProperty("has_cover");
    }

    public boolean hasFile() {
        return getBooleanProperty("has_file");
    }

    /**
     * True only when some API_host_video_on tag has exactly the value "1"; an absent key or any
     * other value gives false. isMuteParticipantsUponEntry, isParticipantVideoOn and
     * isHideRecordingCtrl test their own keys the same way.
     */
    public boolean isHostVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv == null) continue;

                if ("API_host_video_on".equals(kv.getKey())) {
                    if (kv.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public boolean isMuteParticipantsUponEntry() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv == null) continue;

                if ("API_mute_participants_upon_entry".equals(kv.getKey())) {
                    if (kv.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Starts the banner path fetch once. While bannerPath holds a request id, calls do nothing and
     * their callbacks are not used. A finished error clears it so the next call retries.
     */
    public void setBannerPath(Callback cb) {
        if (TextUtils.isEmpty(bannerPath)) {
            bannerPath = UUID.randomUUID().toString();
            super.fetchPath("banner_path", bannerPath, new ResponseCallback("banner_path", cb) {
                @Override
                public void onError(ApiResponse resp, String reqId) {
                    super.onError(resp, reqId);
                    if (resp.isFinished()) {
                        bannerPath = null;
                    }
                }
            });
        }
    }

    public boolean isParticipantVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv == null) continue;

                if ("API_participant_video_on".equals(kv.getKey())) {
                    if (kv.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The same one-time fetch as setBannerPath, keyed on coverPath.
     */
    public void setCoverPath(Callback cb) {
        if (TextUtils.isEmpty(coverPath)) {
            coverPath = UUID.randomUUID().toString();
            super.fetchPath("cover_path", coverPath, new ResponseCallback("cover_path", cb) {
                @Override
                public void onError(ApiResponse resp, String reqId) {
                    super.onError(resp, reqId);
                    if (resp.isFinished()) {
                        coverPath = null;
                    }
                }
            });
        }
    }

    public boolean isAcd() {
        return getBooleanProperty("is_acd");
    }

    /**
     * Read as an int and widened to long.
     */
    public long getRoutingChannel() {
        return getIntProperty("routing_channel");
    }

    public boolean isAnonymousBoard() {
        return super.getBooleanProperty("is_anonymous_board");
    }

    public int getAccessType() {
        return super.getIntProperty("access_type");
    }

    public boolean isNotSupported() {
        return false;
    }

    public int getAssignToMeTodoCount() {
        return (int) super.getLongProperty("assign_to_me_todo_count");
    }

    public String getBoardId() {
        return super.getStringProperty("id");
    }

    public boolean isContentLibrary() {
        return getBooleanProperty("is_content_library");
    }

    public boolean isConversation() {
        return super.getBooleanProperty("isconversation");
    }

    public boolean isDefault() {
        return super.getBooleanProperty("is_default");
    }

    public String getClientUuid() {
        return getStringProperty("client_uuid");
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    /** A binder an action can go to: it has an id and is not deleted. */
    public boolean isValid() {
        return !TextUtils.isEmpty(getObjectId()) && !isDeleted();
    }

    /** A binder opened to sign a document. */
    public boolean isSignatureFlow() {
        return getBooleanProperty("is_signature_flow");
    }

    /** A binder opened to assign the fields of a document to its signers. */
    public boolean isAssignFieldsFlow() {
        return getBooleanProperty("is_assign_fields_flow");
    }

    /** A binder whose document is still a draft. */
    public boolean isDraft() {
        return getBooleanProperty("is_draft");
    }

    /** A stand-in binder that the app shows until the real one is made on the server. */
    public boolean isMock() {
        return getBooleanProperty("is_mock");
    }

    public List<BoardCollaborator> getActiveUsers() {
        return getDeletedUsers(true);
    }

    public List<BoardCollaborator> getDeletedUsers() {
        return getDeletedUsers(true);
    }

    /** The deleted-users list with current users removed and repeated entries kept, newest first. */
    public List<BoardCollaborator> getDeletedMembers() {
        return getDeletedUsers(false);
    }

    public boolean isInactive() {
        return getBooleanProperty("is_inactive");
    }

    /**
     * Starts from getDeletedUsers(false), so it keeps that newest-first order and any repeats,
     * then keeps only entries whose isOwner is true. getOwner takes its fallback from this list.
     */
    public List<BoardCollaborator> getSubscribedUsers() {
        List<BoardCollaborator> boardUsers = getDeletedUsers(false);
        for (Iterator<BoardCollaborator> iterator = boardUsers.listIterator(); iterator.hasNext(); ) {
            final BoardCollaborator boardUser = iterator.next();
            if (!boardUser.isOwner()) {
                iterator.remove();
            }
        }
        return boardUsers;
    }

    public boolean isInbox() {
        return super.getBooleanProperty("is_inbox");
    }

    /**
     * Keeps only the entries from getActiveUsers whose isShared is true; removal works on a fresh
     * list.
     */
    public List<BoardCollaborator> getSharedUsers() {
        List<BoardCollaborator> boardUsers = getActiveUsers();
        for (Iterator<BoardCollaborator> iterator = boardUsers.listIterator(); iterator.hasNext(); ) {
            final BoardCollaborator boardUser = iterator.next();
            if (!boardUser.isShared()) {
                iterator.remove();
            }
        }
        return boardUsers;
    }

    public boolean isLocal() {
        return super.getBooleanProperty("is_local");
    }

    public String getDescription() {
        return super.getStringProperty("description");
    }

    public boolean isHideRecordingCtrl() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue kv : tags) {
                if (kv == null) continue;

                if ("API_sdk_hide_recording_ctrl".equals(kv.getKey())) {
                    if (kv.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String getEmailAddress() {
        return super.getStringProperty("email_address");
    }

    public boolean isLocked() {
        return super.getBooleanProperty("is_locked");
    }

    public long getInactiveTime() {
        return getLongProperty("inactive_time");
    }

    public boolean isPasswordProtectedAny() {
        return isPasswordProtected() ? true : isPasswordRequired();
    }

    public String getInviteCode() {
        return getStringProperty("invite_code");
    }

    public boolean isOwnerDelegateEnabled() {
        return super.getBooleanProperty("is_owner_delegate_enabled");
    }

    /**
     * Never null: when no last_feed id is stored, each call builds a new empty Feed.
     */
    public Feed getLastFeed() {
        final String id = super.getStringProperty("last_feed");
        if (!TextUtils.isEmpty(id)) {
            // update the feed only when feed id changed
            if (lastFeed == null || !Objects.equals(lastFeed.getId(), id)) {
                lastFeed = new Feed();
                lastFeed.setId(id);
                lastFeed.setObjectId(objectId);
            }
        } else {
            lastFeed = new Feed();
        }
        return lastFeed;
    }

    public boolean isPasswordRequired() {
        return getBooleanProperty("is_password_protected");
    }

    /**
     * The last entry of getWorkflows, which is the one stored last; null when there are none.
     */
    public Workflow getLastWorkflow() {
        final List<Workflow> workflows = getWorkflows();
        if (!workflows.isEmpty()) {
            return workflows.get(workflows.size() - 1);
        }
        return null;
    }

    public boolean isPasswordProtected() {
        return getBooleanProperty("is_password_protected");
    }

    /** Whether the meet binder's waiting room is on (enable_waiting_room), which the meet editor's Waiting room switch starts from. */
    public boolean isReminderTabEnabled() {
        return getBooleanProperty("enable_waiting_room");
    }

    public String getPassword() {
        return getStringProperty("password");
    }

    public boolean isPersonalRoom() {
        return super.getBooleanProperty("is_personal_room");
    }

    /**
     * Builds a new SessionParticipant per roster id on every call; unlike users, these are not
     * cached.
     */
    public List<SessionParticipant> getRosters() {
        final ArrayList<String> items = getStringListProperty("rosters");
        if (CollectionUtils.isEmpty(items)) {
            return new ArrayList<>();
        }

        List<SessionParticipant> rosters = new ArrayList<>(items.size());
        for (String item : items) {
            rosters.add(new SessionParticipant(apiClient, objectId, item));
        }
        return rosters;
    }

    public boolean isPrivate() {
        return super.getBooleanProperty("is_private");
    }

    /** Whether the host of the binder's meet may remove participants from it. */
    public boolean isRemoveParticipantEnabled() {
        return super.getBooleanProperty("is_remove_participant_enabled");
    }

    /**
     * Returns null for an empty user id. Otherwise sends QUERY_BOARD_USER and returns the
     * collaborator that addItemIdIfValid has added by the time sendRequest returns, or null when
     * none was added.
     */
    public BoardCollaborator findBoardUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        final List<BoardCollaborator> boardUsers = new ArrayList<>(1);
        Request req = new Request("QUERY_BOARD_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.put("user_id", userId);
        apiClient.sendRequest(req, (resp, reqId) -> addItemIdIfValid(boardUsers, resp, reqId));
        return boardUsers.isEmpty() ? null : boardUsers.get(0);
    }

    public boolean isRelation() {
        return getBooleanProperty("is_relation");
    }

    public int getMembersCount() {
        return (int) super.getLongProperty("members_count");
    }

    public boolean isSr() {
        return getBooleanProperty("is_sr");
    }

    public List<BoardCollaborator> getUsers() {
        return getUsers(false);
    }

    public boolean isSubscription() {
        return getBooleanProperty("is_subscription");
    }

    /**
     * Builds or reuses a cached collaborator for every stored user id, caching even those skipped.
     * With exceptTypeOneHundred, users whose getUserType is 100 are left out.
     */
    public List<BoardCollaborator> getUsers(boolean exceptTypeOneHundred) {
        final ArrayList<String> users = getStringListProperty("users");
        if (CollectionUtils.isEmpty(users)) {
            return new ArrayList<>();
        }

        List<BoardCollaborator> boardUsers = new ArrayList<>(users.size());
        for (String user : users) {
            BoardCollaborator bc = usersCache.get(user);
            if (bc == null) {
                bc = new BoardCollaborator(objectId, user);
                usersCache.put(user, bc);
            }
            if (exceptTypeOneHundred && bc.getUserType() == 100)
                continue;
            boardUsers.add(bc);
        }
        return boardUsers;
    }

    /** The board's users who have joined, or are not waiting on an invitation. */
    public List<BoardCollaborator> getMembers() {
        // getUsers returns a new list on each call, so removing pending entries here leaves
        // usersCache intact.
        List<BoardCollaborator> members = getUsers();
        for (Iterator<BoardCollaborator> iterator = members.iterator(); iterator.hasNext(); ) {
            if (iterator.next().isInvitePending()) {
                iterator.remove();
            }
        }
        return members;
    }

    /** getMembers, leaving out the type-100 users when exceptTypeOneHundred. */
    public List<BoardCollaborator> getMembers(boolean exceptTypeOneHundred) {
        List<BoardCollaborator> members = getUsers(exceptTypeOneHundred);
        for (Iterator<BoardCollaborator> iterator = members.iterator(); iterator.hasNext(); ) {
            if (iterator.next().isInvitePending()) {
                iterator.remove();
            }
        }
        return members;
    }

    /** The board's users who are invited and have not joined yet. */
    public List<BoardCollaborator> getPendingMembers() {
        List<BoardCollaborator> pending = getUsers();
        for (Iterator<BoardCollaborator> iterator = pending.iterator(); iterator.hasNext(); ) {
            if (!iterator.next().isInvitePending()) {
                iterator.remove();
            }
        }
        return pending;
    }

    public boolean isTemp() {
        return getBooleanProperty("istemp");
    }

    public Board(String id) {
        super(id);
    }

    public Board() {
        super();
    }

    /** Names the board this entity reads: the board id is its object id. */
    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    /** True when the current user's own member entry of this board is read-only. */
    public boolean isReadOnly() {
        BoardCollaborator self = getSelfMember();
        return self != null && self.isReadOnly();
    }

    /** True when the current user's own member entry of this board is restricted. */
    public boolean isRestricted() {
        BoardCollaborator self = getSelfMember();
        return self != null && self.isRestricted();
    }

    /** A binder's id is its object id, as new Board(id) sets it; callers set it through setId. */
    @Override
    public void setId(String id) {
        setObjectId(id);
    }

    /** True when the board runs a workflow. */
    public boolean isWorkflow() {
        return !getWorkflows().isEmpty();
    }

    /** True when the board runs a workflow, as isWorkflow. */
    public boolean isWorkflowBinder() {
        return isWorkflow();
    }

    /** The board's workflow: the last of getWorkflows, or null when there is none. */
    public Workflow getWorkflow() {
        return getLastWorkflow();
    }

    /** The member entry of the given user, or null when the user is not a member. */
    public BoardCollaborator getMemberByUserId(String userId) {
        // Scans getUsers, so pending invitees match too. A null userId matches nobody, and the
        // first match wins.
        for (BoardCollaborator member : getUsers()) {
            if (userId != null && userId.equals(member.getUserId())) {
                return member;
            }
        }
        return null;
    }

    public boolean isAdminView() {
        return getBooleanProperty("is_admin_view");
    }

    /** Feeds of an org's public board name the org for a group actor. */
    public boolean showsGroupName() {
        return getBooleanProperty("is_org_public_board");
    }

    public int getUnreadCount() {
        return getIntProperty("unread_count");
    }

    public boolean hasInputBar() {
        return getBooleanProperty("has_input_bar");
    }

    public boolean ignoresSuspension() {
        return getBooleanProperty("ignore_suspension");
    }

    public boolean isPreview() {
        return getBooleanProperty("is_preview");
    }

    /** A relation chat's member who is not the signed-in user (its other party); another board's owner (getOwner), a meet's host. */
    public BoardCollaborator getCollaborator() {
        // Falls back to getOwner when the board is not a relation or no peer is found, so the
        // result is never null.
        BoardCollaborator peer = isRelation() ? app.media2.BinderUtil.findPeerContact(this) : null;
        return peer != null ? peer : getOwner();
    }
}
