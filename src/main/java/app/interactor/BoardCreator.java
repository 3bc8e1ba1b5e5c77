/*
 * Wraps one board for the app: each operation builds a protocol Request with an action name, the
 * board id as object id and a payload, sends it through the SdkClient taken from ServiceLocator,
 * and hands the reply to a handler that turns the ApiResponse into model objects for a
 * ResultCallback. Subscriptions for the board, members, teams, tags, transactions, waiting users,
 * requesting users and workflows register a client listener under a generated request id kept in a
 * field. One listener path rebuilds a cached map from a full list; the other applies ADD, UPDATE
 * and DELETE items to that map and reports each group to a listener field. Some results also go
 * out on the EventBus as Envelopes carrying the board id and a sequence. joinBoard or
 * joinBoardById sets the board id and subscribes, later calls address that id, and release()
 * closes every subscription; the tail of the class maps BoardFlowApi's method names onto these
 * operations.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.binder2.ObjectListener;
import android.util.ArrayMap;
import java.util.concurrent.CopyOnWriteArraySet;
import app.request.ChatSearchRequest;
import app.common.Privileges;
import org.greenrobot.eventbus.EventBus;
import app.model.Envelope;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.GroupMember;
import app.model2.KeyValue;
import app.model2.SessionParticipant;
import app.model2.ShareLink;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.util.CollectionUtils;
import factory.TodoFactory;
import app.workflow.MeetLoadResult;
import app.workflow.ServiceLocator;
import app.workflow.WaitingUserStatus;

import app.network.SdkClient;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardCreator implements BoardFlowApi {
    /**
     * The board every request addresses. It is assigned only in the constructor, which swaps a
     * null argument for a new Board, so the field is never null afterwards; joinBoard and setName
     * change the board's id, not the object itself.
     */
    private Board binder;
    /**
     * Fetched once at construction; every request, reply handler and listener of this instance
     * goes through this one client.
     */
    private SdkClient client;
    /**
     * The last state onSubscribeResponse reached: null before the first board reply and again
     * after release(), NONE after an error reply with no data. onSubscribeResponse compares
     * against it to tell a first up-to-date reply from a later one.
     */
    private MeetLoadResult boardState;
    /**
     * Receives board-level news: online state, subscribe errors, board events and member deltas.
     * setCallback and setCallbacks replace it and release() clears it.
     */
    private FlowChangeListener boardCallback;
    /**
     * Receives the team groups processTeamsUpdate builds; set by setTeamsCallback and
     * addFlowEventListener.
     */
    private FlowEventListener teamsCallback;
    /**
     * Receives the tag groups handleTagsUpdate builds. setCallbacks sets it, and setCallback sets
     * it to null because it passes null as the move callback.
     */
    private FlowMoveListener updateCallback;
    /**
     * Receives waiting-user groups from handleWaitingUsersUpdate, whichever of the two
     * waiting-room subscriptions is open; release() clears it.
     */
    private FlowUpdateListener waitingRoomCallback;
    /**
     * Receives one call per workflow item from handleWorkflowUpdate; set by setWorkflowCallback
     * and the methods that forward to it.
     */
    private FlowRefreshListener workflowCallback;
    /**
     * Receives the transaction groups processTransactionsUpdate builds; set by
     * setTransactionsCallback.
     */
    private FlowDeleteListener transactionsCallback;
    /**
     * Each request-id field is non-null only while its listener is registered with the client; the
     * matching unsubscribe helper unregisters it and sets it back to null. The members, teams,
     * tags, transactions, waiting-room and workflow subscribe methods call that helper first, so a
     * new call replaces the old listener instead of adding a second one.
     */
    private String membersRequestId;
    /**
     * Created by subscribe only when empty and reused afterwards, so one client listener serves
     * every SUBSCRIBE_BOARD this instance sends until unsubscribeBoard clears the id.
     */
    private String subscribeRequestId;
    private String tagsRequestId;
    private String waitingRoomRequestId;
    private String teamsRequestId;
    private String transactionsRequestId;
    private String workflowRequestId;
    /**
     * Shared by every listener in requestingUsersListeners; set when the first
     * subscribeRequestingUsers call opens the subscription.
     */
    private String requestingUsersRequestId;
    /**
     * Members by board-user id. processMembersResponse clears and refills it, handleMembersUpdate
     * adds and removes, and the typing and enter-board events add the users they name.
     */
    private Map<String, BoardCollaborator> membersMap;
    /**
     * Teams by id, cleared and refilled by processTeamsResponse and edited item by item by
     * processTeamsUpdate; retrieveTeams and subscribeTeams both write it.
     */
    private Map<String, BoardCollaborator> teamsMap;
    /**
     * Waiting users by id. The full-list handler only adds, so entries from an earlier waiting
     * room stay until a DELETE item removes them.
     */
    private Map<String, SessionParticipant> waitingUsersMap;
    /**
     * Transactions by id. The full-list handler adds without clearing, so only DELETE items shrink
     * it.
     */
    private Map<String, Transaction> transactionsMap;
    /**
     * Copy-on-write, so the delta loop in subscribeRequestingUsers can iterate while listeners are
     * added or removed; as a set, a listener added twice is stored once.
     */
    private final CopyOnWriteArraySet<ObjectListener<BoardCollaborator>> requestingUsersListeners = new CopyOnWriteArraySet<>();
    /**
     * Tags by id. The full-list handler adds without clearing, and DELETE items remove.
     */
    private Map<String, KeyValue> tagsMap;
    /**
     * Static, so it counts board subscriptions across every instance: subscribe increments it for
     * each SUBSCRIBE_BOARD it sends and unsubscribeBoard decrements it once per open subscription.
     * It is only written to the log.
     */
    private static int subscribeCount;

    /**
     * A creator for a fresh, empty Board; callers give it an id later through joinBoard,
     * joinBoardById or setName.
     */
    public BoardCreator() {
        this(new Board());
    }

    /** The type of a file: the extension of its name, in lower case; "" without one. */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        // lastIndexOf finds the final dot, so "a.tar.gz" gives "gz" and "Report.PDF" gives "pdf";
        // a leading dot counts, so ".bashrc" gives "bashrc", while "notes." and "notes" both give
        // "".
        int dot = fileName.lastIndexOf('.');
        // Locale.ROOT keeps the lower-casing independent of the device locale, so an extension
        // such as "TIF" becomes "tif" on every device.
        return dot < 0 || dot == fileName.length() - 1 ? "" : fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }

    /** Images, which are shown as they are, with no conversion into pages. */
    public static boolean isStaticFileType(String fileType) {
        // The match is exact and case-sensitive, so pass the value from getFileType rather than a
        // raw extension: "png" matches but "PNG" does not. A null type simply gives false.
        return Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(fileType);
    }

    /** Documents that the server converts into pages. */
    public static boolean isConvertibleFile(String fileName) {
        // Goes through getFileType, so the case of the name does not matter: "Scan.TIFF" matches,
        // while a null name or one with no extension gives "" and no match.
        return Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "txt", "tif", "tiff")
                .contains(getFileType(fileName));
    }

    public BoardCreator(Board board) {
        this.tagsMap = new HashMap<>();
        // Every request and listener of this instance goes through this client, so it must be
        // available from ServiceLocator before a BoardCreator is built.
        this.client = ServiceLocator.getSdkClient();
        this.binder = board;
        // A null board is replaced by an empty one, which keeps binder non-null for the getId()
        // calls made throughout the class.
        if (board == null) {
            this.binder = new Board();
        }
        this.membersMap = new HashMap<>();
        this.teamsMap = new HashMap<>();
        this.waitingUsersMap = new HashMap<>();
        this.transactionsMap = new HashMap<>();
    }

    /**
     * Reply handler shared by removeMember and leaveBinder. A null callback makes both outcomes
     * silent; on error the server's code and message are passed on unchanged.
     */
    private static void handleRemoveMemberResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Turns a FEED_GET_READ_STATUS reply into one FlowHolder per member entry: the collaborator id
     * from boarduser_id, version from timestamp and changed from is_exact_time. A success with no
     * data or no members list still calls onSuccess with an empty list.
     */
    private void handleFeedReadStatusResponse(final ResultCallback<List<FlowHolder>> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final List<FlowHolder> flows = new ArrayList<FlowHolder>();
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> list = data.getList("members");
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); ++i) {
                        final BoardCollaborator collaborator = new BoardCollaborator();
                        collaborator.setId(list.get(i).getString("boarduser_id"));
                        collaborator.setObjectId(this.binder.getId());
                        // Entries for which isEmpty() is true are dropped, so the delivered list
                        // can be shorter than the members array.
                        if (!collaborator.isEmpty()) {
                            final FlowHolder holder = new FlowHolder();
                            holder.flow = collaborator;
                            // The timestamp arrives as a string and is parsed here; a value that
                            // is not a decimal long makes Long.parseLong throw
                            // NumberFormatException, which ends the loop before the callback is
                            // reached.
                            holder.version = Long.parseLong(list.get(i).getString("timestamp"));
                            holder.changed = list.get(i).getBoolean("is_exact_time");
                            flows.add(holder);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(flows);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for renameBinder and for the BoardFlowApi method that forwards to it; a null
     * callback makes both outcomes silent.
     */
    private static void handleRenameBinderResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Builds a FeedEntry from flow_id on this board. A success with no data or an empty flow_id
     * yields onSuccess(null), so callers get null rather than an error when the reply names no
     * flow.
     */
    private void handleFetchFlowResponse(final ResultCallback<FeedEntry> callback, final ApiResponse response, final String requestId) {
        Log.i("BinderInteractor", "fetchFlow: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            FeedEntry flow = null;
            if (data != null) {
                final String flowId = data.getString("flow_id");
                if (!TextUtils.isEmpty(flowId)) {
                    flow = new FeedEntry();
                    flow.setId(flowId);
                    flow.setObjectId(this.binder.getId());
                }
            }
            if (callback != null) {
                callback.onSuccess(flow);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Returns before anything else when the callback is null. A success passes workspace_id, or
     * null when the reply carries no data.
     */
    private static void handleRenewWorkspaceResponse(final ResultCallback<String> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "renewWorkspaceId, resp={}", response);
        if (callback == null) {
            return;
        }
        String id = null;
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
        else {
            final ResponseData data = response.getData();
            if (data != null) {
                id = data.getString("workspace_id");
            }
            callback.onSuccess(id);
        }
    }

    /**
     * Reply handler for finalizeSignatureFile; unlike the submit and decline handlers it posts no
     * EventBus envelope.
     */
    private static void handleFinalizeSignatureResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for reorderSignees; a null callback makes both outcomes silent.
     */
    private static void handleReorderSigneesResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * The success callback runs before the envelope is posted, and the envelope carries the
     * sequence deleteTodo captured when it sent the request, not one read from the entry now.
     * Nothing is posted on error.
     */
    private void handleDeleteTodoResponse(final ResultCallback<Void> callback, final long seq, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            EventBus.getDefault().post(Envelope.createWithExtra(this.binder.getId(), 512, seq));
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Runs only while a board subscription is open. It sends UNSUBSCRIBE_BOARD under the same
     * request id with no reply handler, then unregisters that id's listener, so later replies for
     * the old subscription no longer reach onSubscribeResponse.
     */
    private void unsubscribeBoard() {
        if (!TextUtils.isEmpty(subscribeRequestId)) {
            final Request request = new Request("UNSUBSCRIBE_BOARD");
            request.setObjectId(binder.getId());
            request.setRequestId(subscribeRequestId);
            client.sendRequest(request, null);
            Log.i("BinderInteractor", "cleanup(), mBinderSubscribeRequestId={}", subscribeRequestId);
            client.unregisterListener(subscribeRequestId);
            // Clearing the id makes the next subscribe create a fresh id and register a new
            // listener bound to that call's callback.
            subscribeRequestId = null;
            subscribeCount--;
            Log.i("BinderInteractor", "unsubscribe(), mSubscribeCount={}", subscribeCount);
        }
    }

    /**
     * Reply handler for resendInvitation; the reply is logged before the callback, and a null
     * callback makes both outcomes silent.
     */
    private static void handleResendInvitationResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        Log.i("BinderInteractor", "resendInvitation(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * file must be a SignDocument, since it is cast after the success callback runs. The envelope
     * goes out only while the document reports isSigning(), and carries the file's sequence as
     * read when the reply arrives.
     */
    private void handleSubmitSignatureResponse(final ResultCallback<Void> callback, final FileItem file, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            if (((SignDocument)file).isSigning()) {
                EventBus.getDefault().post(Envelope.createWithExtra(this.binder.getId(), 511, file.getSequence()));
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Returns before anything else when the callback is null. A success passes invite_code, or
     * null when the reply carries no data.
     */
    private static void handleResetInviteCodeResponse(final ResultCallback<String> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "resetInviteCode, resp={}", response);
        if (callback == null) {
            return;
        }
        String code = null;
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
        else {
            final ResponseData data = response.getData();
            if (data != null) {
                code = data.getString("invite_code");
            }
            callback.onSuccess(code);
        }
    }

    /**
     * Sends one BOARD_INVITE per recipient instead of one for all, in the order emails, user ids,
     * unique ids, team ids, then cross-org ids. The same callback goes to every request, so it
     * runs once per reply: two emails and one team id send three requests and give three calls.
     * Empty input sends nothing and never calls back.
     */
    private void sendSeparatedInvites(final ChatSearchRequest invitees, final int accessType, final String message, final boolean emailOff, final boolean inviteDirectly, final boolean outOfOfficeBackup, final ResultCallback<Void> callback) {
        Log.i("BinderInteractor", "sendSeparatedInvites()");
        final List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            for (final String email : emails) {
                // Arrays.asList wraps the single recipient as the one-element list
                // sendSingleInvite puts into the request.
                final List<String> ids = Arrays.asList(email);
                this.sendSingleInvite(ids, null, null, null, null, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, callback);
            }
        }
        final List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            for (final String userId : userIds) {
                final List<String> ids2 = Arrays.asList(userId);
                this.sendSingleInvite(null, ids2, null, null, null, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, callback);
            }
        }
        final List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            for (final String uniqueId : uniqueIds) {
                final List<String> ids3 = Arrays.asList(uniqueId);
                this.sendSingleInvite(null, null, ids3, null, null, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, callback);
            }
        }
        final List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            for (final String teamId : teamIds) {
                final List<String> ids4 = Arrays.asList(teamId);
                this.sendSingleInvite(null, null, null, ids4, null, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, callback);
            }
        }
        final Map<String, List<String>> crossOrgUniqueIds = invitees.getCrossOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            for (final String orgId : crossOrgUniqueIds.keySet()) {
                final List<String> ids = crossOrgUniqueIds.get(orgId);
                if (ids != null && !ids.isEmpty()) {
                    for (String id : ids) {
                        final List<String> uIds = Arrays.asList(id);
                        // Each cross-org id gets its own list holding one map, org_id plus a
                        // one-element unique_ids list: org X with ids a and b gives two requests,
                        // each naming X with one id.
                        final List<Map<String, Object>> crossOrgUniqueIdList = new ArrayList<Map<String, Object>>();
                        final Map<String, Object> orgUserIds = new HashMap<String, Object>();
                        orgUserIds.put("org_id", orgId);
                        orgUserIds.put("unique_ids", uIds);
                        crossOrgUniqueIdList.add(orgUserIds);
                        this.sendSingleInvite(null, null, null, null, crossOrgUniqueIdList, accessType, message, emailOff, inviteDirectly, outOfOfficeBackup, callback);
                    }
                }
            }
        }
    }

    /**
     * callback must not be null, since both outcomes call it without a check. A success with no
     * data or no rsvps list gives an empty map rather than an error.
     */
    private static void handleRetrieveRsvpStatusResponse(final ResultCallback<Map<String, Integer>> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "retrieveMembersRSVPStatus(), resp={}", response);
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
        else {
            final ResponseData data = response.getData();
            if (data == null) {
                callback.onSuccess(Collections.emptyMap());
            }
            else {
                final List<ResponseData> arr = data.getList("rsvps");
                if (arr == null) {
                    callback.onSuccess(Collections.emptyMap());
                }
                else {
                    // An ArrayMap sized to the reply; a user id that appears twice keeps the
                    // status read last.
                    final Map<String, Integer> rsvpMap = new ArrayMap<String, Integer>(arr.size());
                    for (final ResponseData rsvpData : arr) {
                        final String userId = rsvpData.getString("user_id");
                        final Integer status = rsvpData.getInt("rsvp_status");
                        rsvpMap.put(userId, status);
                    }
                    callback.onSuccess(rsvpMap);
                }
            }
        }
    }

    /**
     * Applies the per-tag operations of the tags subscription to tagsMap and reports them in three
     * groups. ADD creates the tag when unknown and reports it even when it was already cached;
     * UPDATE and DELETE of an unknown id, and any other operation, are skipped. A failed or empty
     * reply changes nothing.
     */
    private void handleTagsUpdate(final ApiResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleTagsUpdate: no response content!");
            return;
        }
        if (response.isSuccess()) {
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> tags = data.getList("tags");
                if (tags != null) {
                    final List<KeyValue> addedTags = new ArrayList<KeyValue>();
                    final List<KeyValue> createdTags = new ArrayList<KeyValue>();
                    final List<KeyValue> deletedTags = new ArrayList<KeyValue>();
                    for (final ResponseData tagData : tags) {
                        final String id = tagData.getString("id");
                        final String operation = tagData.getString("operation");
                        if ("ADD".equals(operation)) {
                            KeyValue tag = this.tagsMap.get(id);
                            if (tag == null) {
                                tag = new KeyValue();
                                tag.setId(id);
                                tag.setObjectId(this.binder.getId());
                                this.tagsMap.put(id, tag);
                            }
                            createdTags.add(tag);
                        }
                        else if ("UPDATE".equals(operation)) {
                            final KeyValue tag = this.tagsMap.get(id);
                            if (tag == null) {
                                continue;
                            }
                            addedTags.add(tag);
                        }
                        else {
                            if (!"DELETE".equals(operation)) {
                                continue;
                            }
                            final KeyValue tag = this.tagsMap.remove(id);
                            if (tag == null) {
                                continue;
                            }
                            deletedTags.add(tag);
                        }
                    }
                    // ADD items go to onMoved, UPDATE items to onMoveStarted and DELETE items to
                    // onMoveFailed, in that order and only for non-empty groups. With a null
                    // updateCallback the map still changes but nothing is reported.
                    if (this.updateCallback != null) {
                        if (!createdTags.isEmpty()) {
                            this.updateCallback.onMoved(createdTags);
                        }
                        if (!addedTags.isEmpty()) {
                            this.updateCallback.onMoveStarted(addedTags);
                        }
                        if (!deletedTags.isEmpty()) {
                            this.updateCallback.onMoveFailed(deletedTags);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reply handler for inviteMembers; it returns at once on a null callback, so the reply is only
     * logged then.
     */
    private static void handleInviteMembersResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "inviteMembers(), resp={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(null);
        }
        else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for retrieveTeams. It reuses processTeamsResponse, so a one-time read also
     * replaces the cache that the teams subscription edits.
     */
    private void onTeamsResponse(final ResultCallback<List<BoardCollaborator>> callback, final ApiResponse response, final String requestId) {
        this.processTeamsResponse(response, callback);
    }

    /**
     * Rebuilds teamsMap from a full teams list and delivers its values. The map is cleared first,
     * so the result reflects this reply only, and a team id listed twice gives one entry. A null
     * response is only logged and the callback is not called.
     */
    private void processTeamsResponse(final ApiResponse response, final ResultCallback<List<BoardCollaborator>> callback) {
        if (response == null) {
            Log.w("BinderInteractor", "handleTeamsResponse(), no response");
        }
        else if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            final List<ResponseData> teams = data.getList("teams");
            this.teamsMap.clear();
            if (teams != null) {
                for (final ResponseData teamData : teams) {
                    final String teamId = teamData.getString("id");
                    BoardCollaborator team = this.teamsMap.get(teamId);
                    if (team == null) {
                        team = new BoardCollaborator(this.binder.getId(), teamId);
                        this.teamsMap.put(teamId, team);
                    }
                }
            }
            if (callback != null) {
                // A new ArrayList over the HashMap values: the order is not the order of the
                // reply, and later changes to the map do not alter the list already delivered.
                callback.onSuccess(new ArrayList<BoardCollaborator>(this.teamsMap.values()));
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Answers with a GroupMember built from the signed-in user's id and the new
     * group_user_item_id. A success without that id is turned into onError2(404, "object not
     * found"), so onSuccess always receives a member with an item id.
     */
    private static void handleInviteRequestingUserResponse(final ResultCallback<GroupMember> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "inviteRequestingUser(), resp={}", response);
        if (callback == null) {
            return;
        }
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
        else {
            final String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
            final ResponseData data = response.getData();
            String userItemId = null;
            if (data != null) {
                userItemId = data.getString("group_user_item_id");
            }
            if (userItemId == null) {
                callback.onError2(404, "object not found");
            }
            else {
                callback.onSuccess(new GroupMember(userId, userItemId));
            }
        }
    }

    /**
     * Reply handler for the public sendInvite; a null callback makes both outcomes silent.
     */
    private static void handleSendInviteResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Builds detached KeyValue objects for the board without touching tagsMap; an empty list when
     * the reply has no data or no tags.
     */
    private static Collection<KeyValue> parseTagsResponse(final ApiResponse response, final String binderId) {
        final ResponseData data = response.getData();
        if (data == null) {
            return Collections.emptyList();
        }
        final List<ResponseData> arr = data.getList("tags");
        if (arr == null) {
            return Collections.emptyList();
        }
        final Collection<KeyValue> tags = new ArrayList<KeyValue>(arr.size());
        for (final ResponseData tagData : arr) {
            final KeyValue tag = new KeyValue();
            tag.setId(tagData.getString("id"));
            tag.setObjectId(binderId);
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Reply handler for inviteTeams; it returns at once on a null callback.
     */
    private static void handleInviteTeamsResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "inviteTeams(), resp={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(null);
        }
        else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for the batched sendInvites; the callback runs once for the single request it
     * sent.
     */
    private static void handleInviteResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Unregisters the shared listener but leaves requestingUsersListeners as it is; release()
     * clears the set itself, and removeRequestingUsersListener calls this only once the set is
     * empty.
     */
    private void unsubscribeRequestingUsers() {
        if (!TextUtils.isEmpty(this.requestingUsersRequestId)) {
            this.client.unregisterListener(this.requestingUsersRequestId);
            this.requestingUsersRequestId = null;
            Log.d("BinderInteractor", "unsubscribeRequestingUsers, unsubscribed");
        }
    }

    /**
     * Reply handler for reassignActions; it returns at once on a null callback.
     */
    private static void handleReassignActionsResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "reassignActions(), req={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(null);
        }
        else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for sendTypingIndication; a null callback makes both outcomes silent.
     */
    private static void handleTypingIndicatorResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Appends one SignDocument per signature to the list retrieveSignatureFiles returned. A
     * failure, missing data or a missing list leave that list unchanged, and the caller cannot
     * tell these cases from an empty board.
     */
    private void handleSignatureFilesResponse(final List<SignDocument> signEntities, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "retrieveSignatureFiles, resp={}", response);
        if (!response.isSuccess()) {
            return;
        }
        final ResponseData data = response.getData();
        if (data == null) {
            return;
        }
        final List<ResponseData> arr = data.getList("signatures");
        if (arr == null) {
            return;
        }
        for (final ResponseData signData : arr) {
            final SignDocument signEntity = new SignDocument();
            signEntity.setBoardId(this.binder.getId());
            signEntity.setId(signData.getString("id"));
            signEntities.add(signEntity);
        }
    }

    /**
     * Reply handler for setFeedUnread; a null callback makes both outcomes silent.
     */
    private static void handleSetFeedUnreadResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for setMemberAsOwner; a null callback makes both outcomes silent.
     */
    private static void handleSetOwnerResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for setWaitingRoomUserStatus; a null callback makes both outcomes silent.
     */
    private static void handleUpdateWaitingUserResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for copyResource; a null callback makes both outcomes silent.
     */
    private static void handleCopyResourceResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for updateBoard; a null callback makes both outcomes silent.
     */
    private static void handleUpdateBoardResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Applies team items to teamsMap. ADD reuses a cached team or creates one and is reported
     * through onAdded; UPDATE of a cached team through onChanged; DELETE of a cached team, removed
     * from the map, through onRemoved. UPDATE and DELETE of unknown ids, and other operations, are
     * ignored.
     */
    private void processTeamsUpdate(final ApiResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleTeamsUpdate(), no response");
        }
        else if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final List<BoardCollaborator> added = new ArrayList<BoardCollaborator>();
            final List<BoardCollaborator> updated = new ArrayList<BoardCollaborator>();
            final List<BoardCollaborator> deleted = new ArrayList<BoardCollaborator>();
            final ResponseData data = response.getData();
            final List<ResponseData> teams = data.getList("teams");
            if (teams != null) {
                for (final ResponseData teamData : teams) {
                    final String teamId = teamData.getString("id");
                    final String operation = teamData.getString("operation");
                    if ("ADD".equals(operation)) {
                        BoardCollaborator team = this.teamsMap.get(teamId);
                        if (team == null) {
                            team = new BoardCollaborator(this.binder.getId(), teamId);
                            this.teamsMap.put(teamId, team);
                        }
                        updated.add(team);
                    }
                    else if ("UPDATE".equals(operation)) {
                        final BoardCollaborator team = this.teamsMap.get(teamId);
                        if (team == null) {
                            continue;
                        }
                        added.add(team);
                    }
                    else {
                        if (!"DELETE".equals(operation)) {
                            continue;
                        }
                        final BoardCollaborator team = this.teamsMap.remove(teamId);
                        if (team == null) {
                            continue;
                        }
                        deleted.add(team);
                    }
                }
            }
            // The map changes even when teamsCallback is null; the three calls run in ADD, UPDATE,
            // DELETE order and only for non-empty groups.
            if (this.teamsCallback != null) {
                if (!updated.isEmpty()) {
                    this.teamsCallback.onAdded(updated);
                }
                if (!added.isEmpty()) {
                    this.teamsCallback.onChanged(added);
                }
                if (!deleted.isEmpty()) {
                    this.teamsCallback.onRemoved(deleted);
                }
            }
        }
    }

    /**
     * Reply handler for updateAcdRequest; a null callback makes both outcomes silent.
     */
    private static void handleUpdateAcdResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Adds every transaction of the reply to transactionsMap without clearing it, replacing any
     * object cached under the same id, then delivers all cached values. The result can therefore
     * hold ids from earlier replies that this reply no longer lists, until a DELETE item removes
     * them.
     */
    private void processTransactionsResponse(final ApiResponse response, final ResultCallback<List<Transaction>> callback) {
        if (response == null) {
            Log.w("BinderInteractor", "handleTransResponse(), no response");
        }
        else if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            final List<ResponseData> trans = data.getList("transactions");
            if (trans != null) {
                for (final ResponseData transData : trans) {
                    final String transId = transData.getString("id");
                    Transaction tran = new Transaction(this.binder.getId(), transId);
                    this.transactionsMap.put(transId, tran);
                }
            }
            if (callback != null) {
                callback.onSuccess(new ArrayList<Transaction>(this.transactionsMap.values()));
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for updateDescription; on error the server's message is logged before the
     * callback gets the code and message.
     */
    private static void handleUpdateDescriptionResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            Log.e("BinderInteractor", "Error when delete binder: {}", response.getErrorMessage());
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for updateDismissedTime; the reply is logged first and a null callback makes
     * both outcomes silent.
     */
    private static void handleDismissMeetResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "updateDismissedTime(), response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Builds detached BoardCollaborator objects for the requesting users; an empty list when the
     * reply has no data or no list. It writes no cache.
     */
    private static Collection<BoardCollaborator> parseRequestingUsers(final ApiResponse response, final String binderId) {
        final ResponseData data = response.getData();
        if (data == null) {
            return Collections.emptyList();
        }
        final List<ResponseData> arr = data.getList("requesting_users");
        if (arr == null) {
            return Collections.emptyList();
        }
        final Collection<BoardCollaborator> users = new ArrayList<BoardCollaborator>(arr.size());
        for (final ResponseData requestingUserObj : arr) {
            final String id = requestingUserObj.getString("id");
            final BoardCollaborator user = new BoardCollaborator(binderId, id);
            users.add(user);
        }
        return users;
    }

    /**
     * Reply handler for updateRequestingUserStatus; it returns at once on a null callback.
     */
    private static void handleUpdateRequestingUserResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "updateRequestingUserStatus(), resp={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(null);
        }
        else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * One field serves both subscribeWaitingRoom and subscribeWaitingRoomUsers, so this drops
     * whichever of the two was opened last.
     */
    private void unsubscribeWaitingRoom() {
        if (!TextUtils.isEmpty(this.waitingRoomRequestId)) {
            this.client.unregisterListener(this.waitingRoomRequestId);
            this.waitingRoomRequestId = null;
        }
    }

    /**
     * Reply handler for updateSignatureFile; a null callback makes both outcomes silent.
     */
    private static void handleUpdateSignatureResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private void handleRetrieveTodosResponse(final List<Todo> todos, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "retrieveTodos, resp={}", response);
        if (!response.isSuccess()) {
            return;
        }
        final String[] todoIds = response.getStringArray("data");
        if (todoIds == null) {
            return;
        }
        for (final String todoId : todoIds) {
            final Todo todo = new Todo();
            todo.setObjectId(this.binder.getId());
            todo.setId(todoId);
            todos.add(todo);
        }
    }

    /**
     * Reply handler for updateViewToken; it returns at once on a null callback.
     */
    private static void handleUpdateViewTokenResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "updateViewToken(), resp={}", response);
        if (callback == null) {
            return;
        }
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
        else {
            callback.onSuccess(null);
        }
    }

    /**
     * The same three-way split as the team items: ADD reaches onTransactionsAdded, UPDATE of a
     * cached transaction onTransactionsUpdated, DELETE of a cached one onTransactionsDeleted, in
     * that order; the map changes even with no listener.
     */
    private void processTransactionsUpdate(final ApiResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleTransUpdates(), no response");
        }
        else if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final List<Transaction> added = new ArrayList<Transaction>();
            final List<Transaction> created = new ArrayList<Transaction>();
            final List<Transaction> deleted = new ArrayList<Transaction>();
            final ResponseData data = response.getData();
            final List<ResponseData> tans = data.getList("transactions");
            if (tans != null) {
                for (final ResponseData tansData : tans) {
                    final String transId = tansData.getString("id");
                    final String operation = tansData.getString("operation");
                    if ("ADD".equals(operation)) {
                        Transaction tran = this.transactionsMap.get(transId);
                        if (tran == null) {
                            tran = new Transaction(this.binder.getId(), transId);
                            this.transactionsMap.put(transId, tran);
                        }
                        created.add(tran);
                    }
                    else if ("UPDATE".equals(operation)) {
                        final Transaction tran = this.transactionsMap.get(transId);
                        if (tran == null) {
                            continue;
                        }
                        added.add(tran);
                    }
                    else {
                        if (!"DELETE".equals(operation)) {
                            continue;
                        }
                        final Transaction tran = this.transactionsMap.remove(transId);
                        if (tran == null) {
                            continue;
                        }
                        deleted.add(tran);
                    }
                }
            }
            if (this.transactionsCallback != null) {
                if (!created.isEmpty()) {
                    this.transactionsCallback.onTransactionsAdded(created);
                }
                if (!added.isEmpty()) {
                    this.transactionsCallback.onTransactionsUpdated(added);
                }
                if (!deleted.isEmpty()) {
                    this.transactionsCallback.onTransactionsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Opens the board subscription. For a board whose isAccess() is true, boardCallback only hears
     * onOnlineChanged(true) and no request is sent. Otherwise the listener is registered once per
     * request id and each later call resends SUBSCRIBE_BOARD under the same id, adding the token
     * and domain when they are non-empty.
     */
    private void subscribe(final String domain, final String accessToken, final ResultCallback<MeetLoadResult> callback) {
        if (this.binder == null) {
            Log.w("BinderInteractor", "subscribe: <mBinder> cannot be null!");
            return;
        }
        if (this.binder.isAccess()) {
            if (this.boardCallback != null) {
                this.boardCallback.onOnlineChanged(true);
            }
            return;
        }
        // Only a missing id registers a new listener, so repeated joins keep one listener, and
        // both of its paths call onSubscribeResponse with the callback of the call that registered
        // it, not of later calls.
        if (TextUtils.isEmpty(this.subscribeRequestId)) {
            this.subscribeRequestId = UUID.randomUUID().toString();
            this.client.registerListener(this.subscribeRequestId, new SdkClient.FailureCallback() {
                @Override
                public void onError(final ApiResponse response, final String event) {
                    BoardCreator.this.onSubscribeResponse(response, callback);
                }

                @Override
                public void onFailure(final ApiResponse response, final String event) {
                    BoardCreator.this.onSubscribeResponse(response, callback);
                }
            });
        }
        final Request request = new Request("SUBSCRIBE_BOARD");
        request.setObjectId(this.binder.getId());
        request.setRequestId(this.subscribeRequestId);
        request.setSubscribe(true);
        if (!TextUtils.isEmpty(accessToken)) {
            request.put("access_token", accessToken);
        }
        if (!TextUtils.isEmpty(domain)) {
            request.put("domain", domain);
        }
        // The request carries the access token, so only its id is logged.
        Log.i("BinderInteractor", "subscribe(), requestId={}", this.subscribeRequestId);
        this.client.cancelRequest(request);
        // The pre-increment logs the count including this request.
        Log.i("BinderInteractor", "subscribe(), mSubscribeCount={}", ++subscribeCount);
    }

    /**
     * Turns each subscription reply into a board state and callbacks. A status other than ERROR
     * with data reads the state: BOARD_STATE_READY sets READY and calls onOnlineChanged(false),
     * BOARD_STATE_UPTODATE delivers UPTODATE, MEET_STATE_UPTODATE delivers MEET_UPTODATE, and the
     * reply's events are then handled. Such a reply with no data does nothing. The listener stays
     * registered, so one callback can be called many times.
     */
    private void onSubscribeResponse(final ApiResponse response, final ResultCallback<MeetLoadResult> callback) {
        final ApiResponse.ResponseStatus status = response.getStatus();
        Log.i("BinderInteractor", "onSubscribeResponse(), code={}", status);
        final ResponseData data = response.getData();
        if (status != ApiResponse.ResponseStatus.ERROR) {
            if (data != null) {
                final String state = data.getString("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    this.boardState = MeetLoadResult.READY;
                    if (this.boardCallback != null) {
                        this.boardCallback.onOnlineChanged(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(state)) {
                    Log.i("BinderInteractor", "onSubscribeResponse: mState={}", this.boardState);
                    if (this.boardCallback != null) {
                        // After a READY reply boardState is READY, so the next up-to-date reply
                        // calls onLoadStarted; on the first reply ever boardState is null, and
                        // after an error with no data it is NONE, and in both cases
                        // onOnlineChanged(true) is called instead.
                        if (this.boardState != null && this.boardState != MeetLoadResult.NONE) {
                            this.boardCallback.onLoadStarted();
                        }
                        else {
                            this.boardCallback.onOnlineChanged(true);
                        }
                    }
                    this.boardState = MeetLoadResult.UPTODATE;
                    if (callback != null) {
                        callback.onSuccess(this.boardState);
                    }
                } else {
                    if ("MEET_STATE_UPTODATE".equals(state)) {
                        this.boardState = MeetLoadResult.MEET_UPTODATE;
                        if (callback != null) {
                            callback.onSuccess(this.boardState);
                        }
                    }
                }
                // Events are handled for every non-error reply with data, including states not
                // matched above.
                this.handleEvents(response);
            }
        }
        else {
            if (data != null) {
                final String state = data.getString("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    this.boardState = MeetLoadResult.READY;
                    if (this.boardCallback != null) {
                        this.boardCallback.onOnlineChanged(false);
                    }
                }
            }
            else {
                // An error with no data resets the state to NONE, so a later up-to-date reply
                // reports online instead of a reload.
                this.boardState = MeetLoadResult.NONE;
            }
            final int errCode = response.getErrorCode();
            // Codes 1001, then 1002 and 3000, then 403, 404 and 406 go to three different
            // boardCallback methods; any other code reaches only the request callback below.
            switch (errCode) {
                case 1001: {
                    if (this.boardCallback != null) {
                        this.boardCallback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    break;
                }
                case 1002:
                case 3000: {
                    if (this.boardCallback != null) {
                        this.boardCallback.onRequestFailed(response.getErrorCode(), response.getErrorMessage());
                    }
                    break;
                }
                case 403:
                case 404:
                case 406: {
                    if (this.boardCallback != null) {
                        this.boardCallback.onFailure(errCode, response.getErrorMessage());
                    }
                    break;
                }
            }
            // The request's callback hears every error reply, after any boardCallback call.
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Creates the model class matching the type that fetchEntityBySequence sent and gives it
     * item_id and the board id. An unknown type, missing data or an empty item_id gives
     * onSuccess(null) rather than an error.
     */
    private void handleFetchEntityResponse(final String type, final ResultCallback<Entity> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            Entity entity = null;
            if (data != null) {
                final String itemId = data.getString("item_id");
                if (!TextUtils.isEmpty(itemId)) {
                    if ("feed".equals(type)) {
                        entity = new Feed();
                    }
                    else if ("page".equals(type)) {
                        entity = new BinderPage();
                    }
                    else if ("todo".equals(type)) {
                        entity = TodoFactory.create(this.client.getConfigValue(this.binder.getId(), itemId, "todo_type"));
                    }
                    else if ("flow".equals(type)) {
                        entity = new FeedEntry();
                    }
                    else if ("file".equals(type)) {
                        entity = new FileItem();
                    }
                    else if ("signature".equals(type)) {
                        entity = new SignDocument();
                    }
                    else if ("transaction".equals(type)) {
                        entity = new Transaction();
                    }
                    if (entity != null) {
                        entity.setId(itemId);
                        entity.setObjectId(this.binder.getId());
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(entity);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Builds a ShareLink per view_tokens entry on this board; an empty list when the reply has no
     * data or no list.
     */
    private static Collection<ShareLink> parseViewTokens(final ApiResponse response, final String binderId) {
        final ResponseData data = response.getData();
        if (data == null) {
            return Collections.emptyList();
        }
        final List<ResponseData> arr = data.getList("view_tokens");
        if (arr == null) {
            return Collections.emptyList();
        }
        final Collection<ShareLink> tokens = new ArrayList<ShareLink>(arr.size());
        for (final ResponseData viewTokenObj : arr) {
            final String id = viewTokenObj.getString("id");
            final ShareLink token = new ShareLink(binderId, id);
            tokens.add(token);
        }
        return tokens;
    }

    /**
     * binderId is the object that owns the waiting users: the board id for subscribeWaitingRoom or
     * the session id for subscribeWaitingRoomUsers. ADD reaches onRoomUsersCreated, UPDATE of a
     * cached user onRoomUsersUpdated, DELETE of a cached user onRoomUsersDeleted, in that order;
     * unknown ids for UPDATE and DELETE are ignored.
     */
    private void handleWaitingUsersUpdate(final String binderId, final ApiResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleWaitingUsersUpdate(), no response");
        }
        else if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final List<SessionParticipant> updatedUsers = new ArrayList<SessionParticipant>();
            List<SessionParticipant> newUsers = new ArrayList<SessionParticipant>();
            final List<SessionParticipant> oldUsers = new ArrayList<SessionParticipant>();
            final ResponseData data = response.getData();
            final List<ResponseData> arr = data.getList("waiting_users");
            if (arr != null) {
                for (final ResponseData userData : arr) {
                    final String id = userData.getString("id");
                    final String operation = userData.getString("operation");
                    if ("ADD".equals(operation)) {
                        SessionParticipant user = this.waitingUsersMap.get(id);
                        if (user == null) {
                            // Participants are built with the client as well as the owner id and
                            // user id, unlike the other model objects in this class.
                            user = new SessionParticipant(this.client, binderId, id);
                            this.waitingUsersMap.put(id, user);
                        }
                        newUsers.add(user);
                    }
                    else if ("UPDATE".equals(operation)) {
                        final SessionParticipant user = this.waitingUsersMap.get(id);
                        if (user == null) {
                            continue;
                        }
                        updatedUsers.add(user);
                    }
                    else {
                        if (!"DELETE".equals(operation)) {
                            continue;
                        }
                        final SessionParticipant user = this.waitingUsersMap.remove(id);
                        if (user == null) {
                            continue;
                        }
                        oldUsers.add(user);
                    }
                }
            }
            if (this.waitingRoomCallback != null) {
                if (!newUsers.isEmpty()) {
                    this.waitingRoomCallback.onRoomUsersCreated(newUsers);
                }
                if (!updatedUsers.isEmpty()) {
                    this.waitingRoomCallback.onRoomUsersUpdated(updatedUsers);
                }
                if (!oldUsers.isEmpty()) {
                    this.waitingRoomCallback.onRoomUsersDeleted(oldUsers);
                }
            }
        }
    }

    /**
     * Closes the tags subscription if open; the tags already in tagsMap stay.
     */
    private void unsubscribeTags() {
        if (!TextUtils.isEmpty(this.tagsRequestId)) {
            this.client.unregisterListener(this.tagsRequestId);
            this.tagsRequestId = null;
        }
    }

    /**
     * Adds the listed users to waitingUsersMap without clearing it and delivers every cached user,
     * so users from an earlier waiting room stay in the result until a DELETE removes them. A null
     * response is only logged.
     */
    private void handleWaitingUsersResponse(final String binderId, final ApiResponse response, final ResultCallback<List<SessionParticipant>> callback) {
        if (response == null) {
            Log.w("BinderInteractor", "handleWaitingUsersResponse(), no response");
        }
        else if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            final List<ResponseData> arr = data.getList("waiting_users");
            if (arr != null) {
                for (final ResponseData userData : arr) {
                    final String id = userData.getString("id");
                    SessionParticipant user = this.waitingUsersMap.get(id);
                    if (user == null) {
                        user = new SessionParticipant(this.client, binderId, id);
                        this.waitingUsersMap.put(id, user);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(new ArrayList<SessionParticipant>(this.waitingUsersMap.values()));
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Fills the caller's list only; unlike processTransactionsResponse it leaves transactionsMap
     * untouched.
     */
    private void handleRetrieveTransactionsResponse(final List<Transaction> transactions, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "retrieveTransactions, resp={}", response);
        if (!response.isSuccess()) {
            return;
        }
        final ResponseData data = response.getData();
        if (data == null) {
            return;
        }
        final List<ResponseData> arr = data.getList("transactions");
        if (arr == null) {
            return;
        }
        for (final ResponseData transObj : arr) {
            final String transId = transObj.getString("id");
            final Transaction transaction = new Transaction(this.binder.getId(), transId);
            transactions.add(transaction);
        }
    }

    /**
     * Only a success appends; the list passed in is the one retrieveTags returned, and tagsMap is
     * not touched.
     */
    private void handleRetrieveTagsResponse(final ArrayList<KeyValue> tags, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "retrieveTags, resp={}", response);
        if (response.isSuccess()) {
            tags.addAll(parseTagsResponse(response, this.binder.getId()));
        }
    }

    /**
     * A success with no data gives onSuccess(null); with data the new SignDocument takes
     * signature_id and this board's id.
     */
    private void handleCreateSignatureResponse(final ResultCallback<SignDocument> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            SignDocument signature = null;
            if (data != null) {
                signature = new SignDocument();
                signature.setId(data.getString("signature_id"));
                signature.setBoardId(this.binder.getId());
            }
            if (callback != null) {
                callback.onSuccess(signature);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Builds one BOARD_INVITE for the recipients given, adding each recipient list only when
     * non-empty, so one email gives an emails array of one. The out-of-office, email-off and
     * invite-directly flags are sent on every request; the message only when non-empty.
     */
    private void sendSingleInvite(final List<String> emails, final List<String> userIds, final List<String> uIds, final List<String> teamIds, final List<Map<String, Object>> toOrgUniqueIds, final int role, final String tip, final boolean emailOff, final boolean inviteDirectly, final boolean outOfOfficeBackup, final ResultCallback<Void> callback) {
        Log.i("BinderInteractor", "sendInvite()");
        final Request request = new Request("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        // The user-active flag is set only when the client reports this board's user as active;
        // otherwise the request keeps its default.
        if (this.client.isUserActive(this.binder.getId())) {
            request.setUserActive(true);
        }
        request.put("access_type", role);
        if (emails != null && !emails.isEmpty()) {
            request.put("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            request.put("user_ids", userIds);
        }
        if (uIds != null && !uIds.isEmpty()) {
            request.put("unique_ids", uIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            request.put("team_ids", teamIds);
        }
        if (!TextUtils.isEmpty(tip)) {
            request.put("message", tip);
        }
        if (toOrgUniqueIds != null && !toOrgUniqueIds.isEmpty()) {
            request.put("cross_org_unique_ids", toOrgUniqueIds);
        }
        request.put("is_out_of_office_backup_user", outOfOfficeBackup);
        request.put("email_off", emailOff);
        request.put("invite_directly", inviteDirectly);
        Log.i("BinderInteractor", "sendInvite(), request={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleSingleInviteResponse(callback, response, reqId);
            }
        });
    }

    /**
     * Maps each workflow item's operation to one workflowCallback call: ADD to onRefreshStart,
     * UPDATE to onRefreshComplete, DELETE to onRefreshError; no Workflow object is built. Each
     * item needs an operation, since a switch on a null String throws NullPointerException.
     */
    private void handleWorkflowUpdate(final ApiResponse response) {
        Log.d("BinderInteractor", "handleWorkflowUpdate, resp={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> arr = data.getList("workflows");
                if (arr != null) {
                    for (final ResponseData workflowData : arr) {
                        workflowData.getString("id");
                        final String operation = workflowData.getString("operation");
                        switch (operation) {
                            case "ADD": {
                                if (this.workflowCallback == null) {
                                    continue;
                                }
                                this.workflowCallback.onRefreshStart();
                                continue;
                            }
                            case "UPDATE": {
                                if (this.workflowCallback == null) {
                                    continue;
                                }
                                this.workflowCallback.onRefreshComplete();
                                continue;
                            }
                            case "DELETE": {
                                if (this.workflowCallback == null) {
                                    continue;
                                }
                                this.workflowCallback.onRefreshError();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to the list loadMembers returned, through parseMembers, leaving membersMap alone.
     */
    private void handleRetrieveMembersResponse(final List<BoardCollaborator> users, final ApiResponse response, final String requestId) {
        if (response.isSuccess()) {
            users.addAll(parseMembers(response, this.binder.getId()));
        }
    }

    /**
     * Closes the teams subscription if open; teamsMap keeps its entries.
     */
    private void unsubscribeTeams() {
        if (!TextUtils.isEmpty(this.teamsRequestId)) {
            this.client.unregisterListener(this.teamsRequestId);
            this.teamsRequestId = null;
        }
    }

    /**
     * Copies the group_cap flags and the three privilege values into caps, plus the tags JSON
     * string as a map of strings. A success without data or without group_cap still calls
     * onSuccess, with an empty map.
     */
    private static void handleFetchOrgCapResponse(final Map<String, Object> caps, final ResultCallback<Map<String, Object>> callback, final ApiResponse response, final String requestId) {
        Log.i("BinderInteractor", "onResponse: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            if (data != null) {
                final ResponseData capData = data.getObject("group_cap");
                if (capData != null) {
                    caps.put("has_branding", capData.getBoolean("has_branding"));
                    caps.put("has_board_owner_delegate", capData.getBoolean("has_board_owner_delegate"));
                    caps.put("is_board_delegate_option_enabled", capData.getBoolean("is_board_delegate_option_enabled"));
                    caps.put("hide_belrazo_logo", capData.getBoolean("hide_belrazo_logo"));
                    caps.put("has_sip", capData.getBoolean("has_sip"));
                    // The privilege values are read as longs and each is wrapped in a Privileges
                    // object.
                    caps.put("board_owner_privileges", new Privileges(capData.getLong("board_owner_privileges")));
                    caps.put("board_editor_privileges", new Privileges(capData.getLong("board_editor_privileges")));
                    caps.put("board_viewer_privileges", new Privileges(capData.getLong("board_viewer_privileges")));
                    final String tagsJson = capData.getString("tags");
                    if (!TextUtils.isEmpty(tagsJson)) {
                        try {
                            final Map<String, Object> tags = new HashMap<String, Object>();
                            final JSONObject tagsObj = new JSONObject(tagsJson);
                            final Iterator<String> iterator = tagsObj.keys();
                            while (iterator.hasNext()) {
                                final String key = iterator.next();
                                // optString turns each value into a string, so a tags string
                                // {"a":1} gives the entry a = "1".
                                final String value = tagsObj.optString(key);
                                tags.put(key, value);
                            }
                            if (!tags.isEmpty()) {
                                caps.put("tags", tags);
                            }
                        }
                        catch (final Exception e) {
                            Log.w("BinderInteractor", "", e);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(caps);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Only a success appends; the list is the one retrieveViewTokens returned.
     */
    private void handleRetrieveViewTokensResponse(final List<ShareLink> tokens, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "retrieveViewTokens(), resp={}", response);
        if (response.isSuccess()) {
            tokens.addAll(parseViewTokens(response, this.binder.getId()));
        }
    }

    /**
     * Reply handler for createTags; a null callback makes both outcomes silent.
     */
    private static void handleCreateTagsResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Closes the transactions subscription if open; transactionsMap keeps its entries.
     */
    private void unsubscribeTransactions() {
        if (!TextUtils.isEmpty(this.transactionsRequestId)) {
            this.client.unregisterListener(this.transactionsRequestId);
            this.transactionsRequestId = null;
        }
    }

    /**
     * Closes the workflow subscription if open.
     */
    private void unsubscribeWorkflows() {
        Log.d("BinderInteractor", "unsubscribeWorkflowListener: ");
        if (!TextUtils.isEmpty(this.workflowRequestId)) {
            this.client.unregisterListener(this.workflowRequestId);
            this.workflowRequestId = null;
        }
    }

    /**
     * Reply handler for createUniqueTags; a null callback makes both outcomes silent.
     */
    private static void handleCreateUniqueTagsResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * An empty view_token_item_id on success is reported as onError2(404, "object not found"), so
     * onSuccess only ever gets a ShareLink with an id.
     */
    private void handleCreateViewTokenResponse(final ResultCallback<ShareLink> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "createViewToken(), resp={}", response);
        if (callback == null) {
            return;
        }
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
        else {
            final ResponseData data = response.getData();
            String viewTokenId = null;
            if (data != null) {
                viewTokenId = data.getString("view_token_item_id");
            }
            if (TextUtils.isEmpty(viewTokenId)) {
                callback.onError2(404, "object not found");
            }
            else {
                callback.onSuccess(new ShareLink(this.binder.getId(), viewTokenId));
            }
        }
    }

    /**
     * Posts the envelope with the sequence deleteSignatureFile captured before sending, after the
     * success callback runs.
     */
    private void handleDeleteSignatureResponse(final ResultCallback<Void> callback, final long seq, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            EventBus.getDefault().post(Envelope.createWithExtra(this.binder.getId(), 509, seq));
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Reply handler for createWaitingRoomUserWithSession; a null callback makes both outcomes
     * silent.
     */
    private static void handleCreateWaitingUserResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Posts its envelope with the file's sequence as read when the reply arrives, after the
     * success callback runs.
     */
    private void handleDeclineSignatureResponse(final ResultCallback<Void> callback, final FileItem file, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            EventBus.getDefault().post(Envelope.createWithExtra(this.binder.getId(), 510, file.getSequence()));
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Does not read the reply: on success it hands over whatever binder.getLastWorkflow() returns
     * at that moment.
     */
    private void handleCreateWorkflowResponse(final ResultCallback<Workflow> callback, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "createWorkflow, resp={}", response);
        if (callback == null) {
            return;
        }
        if (!response.isSuccess()) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
        else {
            callback.onSuccess(this.binder.getLastWorkflow());
        }
    }

    /**
     * callback must not be null, since both branches call it without a check.
     */
    private static void handleAddBotResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.isSuccess()) {
            callback.onSuccess(null);
        }
        else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Carries the guest flag from requestMembers into the shared full-list handler.
     */
    private void handleRetrieveMembersWithFlag(final ResultCallback<List<BoardCollaborator>> callback, final boolean exceptGuests, final ApiResponse response, final String requestId) {
        this.processMembersResponse(response, callback, exceptGuests);
    }

    /**
     * Reply handler for deleteBinder; on error the server's message is logged before the callback
     * gets the code and message.
     */
    private static void handleDeleteBinderResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            Log.e("BinderInteractor", "Error when delete binder: {}", response.getErrorMessage());
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * One BOARD_INVITE for all recipients: each list is added only when non-empty, and the
     * cross-org map becomes a list of {org_id, unique_ids} entries, one per org. Org X with ids a
     * and b becomes one entry holding both, where sendSeparatedInvites makes two requests.
     */
    private void sendInvites(final ChatSearchRequest invitees, final int accessType, final String message, final boolean emailOff, final boolean inviteDirectly, final boolean outOfOfficeBackup, final ResultCallback<Void> callback) {
        Log.i("BinderInteractor", "sendInvites()");
        final Request request = new Request("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (this.client.isUserActive(this.binder.getId())) {
            request.setUserActive(true);
        }
        request.put("access_type", accessType);
        final List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.put("emails", emails);
        }
        final List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.put("user_ids", userIds);
        }
        final List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.put("unique_ids", uniqueIds);
        }
        final List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            request.put("team_ids", teamIds);
        }
        if (!TextUtils.isEmpty(message)) {
            request.put("message", message);
        }
        request.put("is_out_of_office_backup_user", outOfOfficeBackup);
        final Map<String, List<String>> crossOrgUniqueIds = invitees.getCrossOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            final List<Map<String, Object>> crossOrgUniqueIdList = new ArrayList<Map<String, Object>>();
            for (final String orgId : crossOrgUniqueIds.keySet()) {
                final Map<String, Object> orgUserIds = new HashMap<String, Object>();
                orgUserIds.put("org_id", orgId);
                orgUserIds.put("unique_ids", crossOrgUniqueIds.get(orgId));
                crossOrgUniqueIdList.add(orgUserIds);
            }
            request.put("cross_org_unique_ids", crossOrgUniqueIdList);
        }
        request.put("email_off", emailOff);
        request.put("invite_directly", inviteDirectly);
        Log.i("BinderInteractor", "sendInvites(), request={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleInviteResponse(callback, response, reqId);
            }
        });
    }

    /**
     * Reply handler for each sendSingleInvite request; it runs once per request sent.
     */
    private static void handleSingleInviteResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Dispatches each event in the reply's event list to boardCallback; unlisted names are skipped
     * and a null boardCallback skips every event. The typing and enter-board events cache the user
     * they name in membersMap before reporting.
     */
    private void handleEvents(final ApiResponse response) {
        if (response == null) {
            Log.w("BinderInteractor", "handleEvents(), no response content!");
            return;
        }
        final ResponseData data = response.getData();
        if (data == null) {
            return;
        }
        if (!data.has("event")) {
            return;
        }
        final List<ResponseData> events = data.getList("event");
        if (events == null) {
            return;
        }
        for (final ResponseData eventObj : events) {
            final String eventName = eventObj.getString("name");
            if ("BOARD_THUMBNAIL_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onCompleted();
            }
            else if ("BOARD_NAME_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onRefreshed();
            }
            else if ("BOARD_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onRefreshed();
            }
            else if ("BOARD_USER_IS_TYPING".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                // The typing user is cached as a member, so repeated events for one user pass the
                // same object, along with the event's timestamp.
                final String userId = eventObj.getString("boarduser_id");
                final long timestamp = eventObj.getLong("timestamp");
                BoardCollaborator user = this.membersMap.get(userId);
                if (user == null) {
                    user = new BoardCollaborator();
                    user.setId(userId);
                    user.setObjectId(this.binder.getId());
                    this.membersMap.put(userId, user);
                }
                this.boardCallback.onCollaboratorUpdated(user, timestamp);
            }
            else if ("BOARD_DELETED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onCancelled();
            }
            else if ("BOARD_USER_ENTER_BOARD".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                final String userId = eventObj.getString("boarduser_id");
                BoardCollaborator user = this.membersMap.get(userId);
                if (user == null) {
                    user = new BoardCollaborator();
                    user.setId(userId);
                    user.setObjectId(this.binder.getId());
                    this.membersMap.put(userId, user);
                }
                // Entering the board is reported as a FlowHolder with the user and the event's
                // timestamp as version; changed keeps its default.
                final FlowHolder holder = new FlowHolder();
                holder.flow = user;
                holder.version = eventObj.getLong("timestamp");
                this.boardCallback.onFlowChanged(holder);
            }
            else if ("BOARD_ROUTING_STATUS_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onPaused();
            }
            else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onSynced();
            }
            else if ("BOARD_SIGNATURE_CONTENT_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                // The four content-updated events share onCountChanged and differ only in the
                // number passed, 1 to 4.
                this.boardCallback.onCountChanged(1);
            }
            else if ("BOARD_TRANSACTION_CONTENT_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onCountChanged(2);
            }
            else if ("BOARD_WORKFLOW_STEP_CONTENT_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onCountChanged(3);
            }
            else if ("BOARD_TODO_CONTENT_UPDATED".equals(eventName)) {
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onCountChanged(4);
            }
            else {
                if (!"BOARD_SESSION_UPDATED".equals(eventName)) {
                    continue;
                }
                if (this.boardCallback == null) {
                    continue;
                }
                this.boardCallback.onStarted();
            }
        }
    }

    /**
     * Reply handler for emailPublicViewUrl; a null callback makes both outcomes silent.
     */
    private static void handleEmailPublicUrlResponse(final ResultCallback<Void> callback, final ApiResponse response, final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Adds each listed tag to tagsMap, replacing any object under the same id, and delivers every
     * cached tag. A success with no data or no tags list calls no callback at all, and neither
     * does a null response.
     */
    private void handleTagsResponse(final ApiResponse response, final ResultCallback<List<KeyValue>> callback) {
        if (response == null) {
            Log.w("BinderInteractor", "handleTagsResponse: no response content!");
            return;
        }
        if (response.isSuccess()) {
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> tags = data.getList("tags");
                if (tags != null) {
                    for (final ResponseData tagData : tags) {
                        final KeyValue tag = new KeyValue();
                        final String id = tagData.getString("id");
                        tag.setId(id);
                        tag.setObjectId(this.binder.getId());
                        this.tagsMap.put(id, tag);
                    }
                    if (callback != null) {
                        callback.onSuccess(
                                new ArrayList<KeyValue>(this.tagsMap.values()));
                    }
                }
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * One FeedTag per bot, with name and url; a success with no data or no list gives an empty
     * list.
     */
    private static void handleBotsResponse(final ResultCallback<List<FeedTag>> callback, final ApiResponse response, final String requestId) {
        Log.i("BinderInteractor", "onResponse: response={}", response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<FeedTag> bots = new ArrayList<FeedTag>();
            final ResponseData data = response.getData();
            if (data != null) {
                final List<ResponseData> arr = data.getList("bots");
                if (arr != null) {
                    for (final ResponseData botData : arr) {
                        final FeedTag bot = new FeedTag();
                        bot.setName(botData.getString("name"));
                        bot.setUrl(botData.getString("url"));
                        bots.add(bot);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(bots);
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Rebuilds membersMap from the users list. When excludeGuests is true, users whose type code
     * is 100 are neither stored nor delivered. A user id listed twice keeps the first object. A
     * null response is only logged.
     */
    private void processMembersResponse(final ApiResponse response, final ResultCallback<List<BoardCollaborator>> callback, final boolean excludeGuests) {
        if (response == null) {
            Log.w("BinderInteractor", "handleMembersResponse(), no response");
        }
        else if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData data = response.getData();
            final List<ResponseData> users = data.getList("users");
            this.membersMap.clear();
            if (users != null) {
                for (final ResponseData userData : users) {
                    final String userId = userData.getString("id");
                    BoardCollaborator user = this.membersMap.get(userId);
                    if (user == null) {
                        user = new BoardCollaborator();
                        user.setId(userId);
                        user.setObjectId(this.binder.getId());
                        // The type code is read from the new object after only its id and board
                        // have been set.
                        if (excludeGuests && user.getUserTypeCode() == 100) {
                            continue;
                        }
                        this.membersMap.put(userId, user);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(new ArrayList<BoardCollaborator>(this.membersMap.values()));
            }
        }
        else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Applies member items to membersMap with the full list's guest filter. ADD reaches
     * onCollaboratorsAdded, UPDATE of a cached member onCollaboratorsUpdated, DELETE of a cached
     * member onCollaboratorsRemoved. The filter covers ADD and UPDATE only, so a cached guest is
     * still removed and reported on DELETE.
     */
    private void handleMembersUpdate(final ApiResponse response, final boolean exceptGuests) {
        if (response == null) {
            Log.w("BinderInteractor", "handleMembersUpdate(), no response");
        }
        else {
            Log.d("BinderInteractor", "handleMembersUpdate(), response = {}", response);
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                final List<BoardCollaborator> updatedUsers = new ArrayList<BoardCollaborator>();
                final List<BoardCollaborator> addedUsers = new ArrayList<BoardCollaborator>();
                final List<BoardCollaborator> removedUsers = new ArrayList<BoardCollaborator>();
                final ResponseData data = response.getData();
                final List<ResponseData> users = data.getList("users");
                if (users != null) {
                    for (final ResponseData userData : users) {
                        final String userId = userData.getString("id");
                        final String operation = userData.getString("operation");
                        if ("ADD".equals(operation)) {
                            BoardCollaborator user = this.membersMap.get(userId);
                            if (user == null) {
                                user = new BoardCollaborator();
                                user.setId(userId);
                                user.setObjectId(this.binder.getId());
                                if (exceptGuests && user.getUserTypeCode() == 100) {
                                    continue;
                                }
                                this.membersMap.put(userId, user);
                            }
                            // This second check covers a guest already cached, for example by a
                            // typing event, which skipped the block above.
                            if (exceptGuests && user.getUserTypeCode() == 100) {
                                continue;
                            }
                            updatedUsers.add(user);
                        }
                        else if ("UPDATE".equals(operation)) {
                            final BoardCollaborator user = this.membersMap.get(userId);
                            if (user == null) {
                                continue;
                            }
                            if (exceptGuests && user.getUserTypeCode() == 100) {
                                continue;
                            }
                            addedUsers.add(user);
                        }
                        else {
                            if (!"DELETE".equals(operation)) {
                                continue;
                            }
                            final BoardCollaborator user = this.membersMap.remove(userId);
                            if (user == null) {
                                continue;
                            }
                            removedUsers.add(user);
                        }
                    }
                }
                if (this.boardCallback != null) {
                    if (!updatedUsers.isEmpty()) {
                        this.boardCallback.onCollaboratorsAdded(updatedUsers);
                    }
                    if (!addedUsers.isEmpty()) {
                        this.boardCallback.onCollaboratorsUpdated(addedUsers);
                    }
                    if (!removedUsers.isEmpty()) {
                        this.boardCallback.onCollaboratorsRemoved(removedUsers);
                    }
                }
            }
        }
    }

    // True when the current board user is neither read-only nor an owner delegate.
    private boolean isNotOwnerOrDelegate() {
        // With no self user both flags stay false, so the result is true and inviteInternal waits
        // for the owner's caps.
        boolean bSignee = false;
        boolean isCoworker = false;
        if (this.binder != null) {
            final BoardCollaborator selfUser = this.binder.getSelfBoardUser();
            bSignee = (selfUser != null && selfUser.isReadOnly());
            isCoworker = (selfUser != null && selfUser.isOwnerDelegate());
        }
        return !bSignee && !isCoworker;
    }

    /**
     * Builds detached members for loadMembers; an empty list when the reply has no data or no
     * users.
     */
    private static Collection<BoardCollaborator> parseMembers(final ApiResponse response, final String binderId) {
        final ResponseData data = response.getData();
        if (data == null) {
            return Collections.emptyList();
        }
        final List<ResponseData> arr = data.getList("users");
        if (arr == null) {
            return Collections.emptyList();
        }
        final Collection<BoardCollaborator> users = new ArrayList<BoardCollaborator>(arr.size());
        for (final ResponseData userObj : arr) {
            final String id = userObj.getString("id");
            final BoardCollaborator user = new BoardCollaborator(binderId, id);
            users.add(user);
        }
        return users;
    }

    /**
     * Closes the member subscription if open; membersMap keeps its entries.
     */
    private void unsubscribeMembers() {
        if (!TextUtils.isEmpty(this.membersRequestId)) {
            this.client.unregisterListener(this.membersRequestId);
            this.membersRequestId = null;
        }
    }

    /**
     * Only a success appends; the list is the one retrieveRequestingUsers returned.
     */
    private void handleRetrieveRequestingUsersResponse(final List<BoardCollaborator> users, final ApiResponse response, final String requestId) {
        Log.d("BinderInteractor", "retrieveRequestingUsers(), resp={}", response);
        if (response.isSuccess()) {
            users.addAll(parseRequestingUsers(response, this.binder.getId()));
        }
    }

    @Override
    public void createUniqueTags(final Map<String, String> tags, final ResultCallback<Void> callback) {
        // Sends key and value pairs to be created or updated. Unlike createTags, entries with an
        // empty value are kept; only null entries and empty keys are dropped. With null tags, or
        // none left, the request still goes out, without a tags field.
        final Request request = new Request("BOARD_CREATE_OR_UPDATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            final List<JSONObject> tagsArray = new ArrayList<JSONObject>();
            final Set<Map.Entry<String, String>> entries = tags.entrySet();
            try {
                for (final Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    final JSONObject tagObj = new JSONObject();
                    tagObj.put("key", key);
                    tagObj.put("value", value);
                    tagsArray.add(tagObj);
                }
            }
            catch (final JSONException e) {
                Log.w("BinderInteractor", "", e);
            }
            if (!tagsArray.isEmpty()) {
                request.put("tags", tagsArray);
            }
        }
        request.setObjectId(this.binder.getId());
        Log.i("BinderInteractor", "createUniqueTags(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleCreateUniqueTagsResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void resetInviteCode(final ResultCallback<String> callback) {
        // The new code comes back through handleResetInviteCodeResponse, null when the reply has
        // no data.
        final Request request = new Request("RESET_INVITE_CODE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        Log.d("BinderInteractor", "resetInviteCode, req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleResetInviteCodeResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void inviteMembers(final List<String> userIds, final boolean emailOff, final boolean smsOff, final boolean inviteDirectly, final ResultCallback<Void> callback) {
        // Invites by user id with a fixed access_type of 200. user_ids is sent even when null or
        // empty, unlike the invite builders that drop empty lists.
        final Request request = new Request("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (this.client.isUserActive(this.binder.getId())) {
            request.setUserActive(true);
        }
        request.put("access_type", 200);
        request.put("user_ids", userIds);
        request.put("email_off", emailOff);
        request.put("sms_off", smsOff);
        request.put("invite_directly", inviteDirectly);
        Log.d("BinderInteractor", "inviteMembers(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleInviteMembersResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public UserBinder getUserBinder() {
        // The board's user board, or null; binder is never null here, so this depends on the board
        // model.
        if (this.binder == null) {
            return null;
        }
        return this.binder.getUserBoard();
    }

    @Override
    public void createTags(final Map<String, String> tags, final ResultCallback<Void> callback) {
        // Drops entries whose key or value is empty: {"a":"1","b":""} sends only a. With nothing
        // left the request goes out without tags.
        final Request request = new Request("BOARD_CREATE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            final List<JSONObject> tagsArray = new ArrayList<JSONObject>();
            final Set<Map.Entry<String, String>> entries = tags.entrySet();
            try {
                for (final Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                        continue;
                    }
                    final JSONObject tagObj = new JSONObject();
                    tagObj.put("key", key);
                    tagObj.put("value", value);
                    tagsArray.add(tagObj);
                }
            }
            catch (final JSONException e) {
                Log.w("BinderInteractor", "", e);
            }
            if (!tagsArray.isEmpty()) {
                request.put("tags", tagsArray);
            }
        }
        request.setObjectId(this.binder.getId());
        Log.i("BinderInteractor", "createTags(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleCreateTagsResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void emailPublicViewUrl(final FileResource resource, final List<String> emails, final String message, final ResultCallback<Void> callback) {
        // Returns without calling the callback when the resource is null or there are no emails,
        // so callers hear neither success nor error.
        if (resource == null) {
            Log.w("BinderInteractor", "emailPublicViewUrl(), no resource!");
            return;
        }
        if (emails == null || emails.isEmpty()) {
            Log.w("BinderInteractor", "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }
        final Request request = new Request("EMAIL_RESOURCE_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("resource_id", resource.getId());
        request.put("emails", emails);
        if (!TextUtils.isEmpty(message)) {
            request.put("message", message);
        }
        Log.i("BinderInteractor", "emailPublicViewUrl(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleEmailPublicUrlResponse(callback, response, reqId);
            }
        });
    }

    public void updateDismissedTime(final long dismissedTime, final ResultCallback<Void> callback) {
        // Addressed to the session, not the board: the object id is the client's session id and
        // the board goes in board_id.
        final Request request = new Request("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getSessionId());
        request.put("board_id", this.binder.getBoardId());
        request.put("dismissed_time", dismissedTime);
        Log.d("BinderInteractor", "updateDismissedTime(), request={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleDismissMeetResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void setUpdateListener(final FlowUpdateListener listener) {
        this.waitingRoomCallback = listener;
    }

    public void updateViewToken(final List<String> viewTokenIds, final boolean memberOnly, final ResultCallback<Void> callback) {
        // Sets member_only on each listed view token with the feed suppressed.
        final Request request = new Request("UPDATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("view_token_item_ids", viewTokenIds);
        request.put("member_only", memberOnly);
        request.put("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "updateViewToken(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleUpdateViewTokenResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public FileResource findMeetRecordResource(final long seq) {
        // Walks the recording resource ids the client holds for this board and returns the first
        // whose sequence equals seq, or null. Empty ids are skipped before any FileResource is
        // made.
        final List<String> ids = this.client.getStringList(this.binder.getId(), "", "meet_record_all_resources");
        if (ids != null) {
            for (final String resId : ids) {
                if (TextUtils.isEmpty(resId)) {
                    continue;
                }
                final FileResource resource = new FileResource();
                resource.setId(resId);
                resource.setObjectId(this.binder.getId());
                if (resource.getSequence() != seq) {
                    continue;
                }
                return resource;
            }
        }
        return null;
    }

    @Override
    public List<BoardCollaborator> loadMembers() {
        // The list is returned at once; handleRetrieveMembersResponse appends to this same list
        // when the reply arrives, through parseMembers, without touching membersMap.
        final List<BoardCollaborator> members = new ArrayList<BoardCollaborator>();
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "users");
        Log.i("BinderInteractor", "retrieveMembers(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleRetrieveMembersResponse(members, response, reqId);
            }
        });
        return members;
    }

    @Override
    public void inviteUsers(final ChatSearchRequest invitees, final int role, final String tip, final boolean emailOff, final boolean inviteDirectly, final ResultCallback<Void> callback) {
        // The public path never marks the invitee as an out-of-office backup.
        this.inviteInternal(invitees, role, tip, emailOff, inviteDirectly, false, callback);
    }

    @Override
    public void reassignActions(final String fromUserId, final String toUserId, final String fromTeamId, final String toTeamId, final ResultCallback<Void> callback) {
        // A user id wins over a team id on each side: fromUserId "u1" with fromTeamId "t1" sends
        // only from_user, and two empty values send neither field.
        final Request request = new Request("TRANSFER_ACTIONS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (!TextUtils.isEmpty(fromUserId)) {
            request.put("from_user", fromUserId);
        } else if (!TextUtils.isEmpty(fromTeamId)) {
            request.put("from_team", fromTeamId);
        }
        if (!TextUtils.isEmpty(toUserId)) {
            request.put("to_user", toUserId);
        } else if (!TextUtils.isEmpty(toTeamId)) {
            request.put("to_team", toTeamId);
        }
        Log.d("BinderInteractor", "reassignActions(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleReassignActionsResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void inviteRequestingUser(final BoardCollaborator user, final boolean inviteAsClient, final ResultCallback<GroupMember> callback) {
        // The feed is suppressed, and the reply handler builds a GroupMember from the signed-in
        // user.
        final Request request = new Request("INVITE_REQUESTING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("requesting_user_item_id", user.getId());
        request.put("invite_as_client", inviteAsClient);
        request.put("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "inviteRequestingUser(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleInviteRequestingUserResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void inviteUsersWithoutSms(final ChatSearchRequest invitees, final int role, final String tip, final boolean emailOff, final ResultCallback<Void> callback) {
        // Passes inviteDirectly as false; emailOff goes through unchanged.
        this.inviteUsers(invitees, role, tip, emailOff, false, callback);
    }

    @Override
    public void addBotToAcd(final ResultCallback<Void> callback) {
        // The board goes in board_id; the request has no object id.
        final Request request = new Request("ACD_SR_ADD_BOT");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("board_id", this.binder.getId());
        Log.i("BinderInteractor", "addBotToACD req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleAddBotResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void updateBoard(final String title, final String description, final ResultCallback<Void> callback) {
        Log.d("BinderInteractor", "update: title={}, description={}", title, description);
        // A null description is sent as "", while a null title is put as it is.
        final Request request = new Request("UPDATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("name", title);
        request.put("description", (description == null) ? "" : description);
        Log.i("BinderInteractor", "update(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleUpdateBoardResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void setWaitingRoomUserStatus(final List<SessionParticipant> users, final WaitingUserStatus status, final ResultCallback<Void> callback) {
        // users must not be null; only their ids go into the request.
        final List<String> userIds = new ArrayList<String>(users.size());
        for (final SessionParticipant user : users) {
            userIds.add(user.getId());
        }
        final Request request = new Request("UPDATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("waiting_user_status", status.getCode());
        request.put("waiting_users", userIds);
        Log.d("BinderInteractor", "setWaitingRoomUserStatus: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleUpdateWaitingUserResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void createSignatureFile(final FileItem originalFile, final boolean copyAnnotS, final String newFileName, final ResultCallback<SignDocument> callback) {
        // The new file name is sent only when non-empty; the reply handler builds the SignDocument
        // from signature_id.
        final Request request = new Request("CREATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("original_file", originalFile.getId());
        request.put("copy_annotations", copyAnnotS);
        if (!TextUtils.isEmpty(newFileName)) {
            request.put("new_file_name", newFileName);
        }
        Log.i("BinderInteractor", "createSignatureFile: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleCreateSignatureResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public List<BoardCollaborator> retrieveRequestingUsers() {
        // The list is returned at once and filled by handleRetrieveRequestingUsersResponse when
        // the reply arrives; subscribeRequestingUsers hands such a list to late listeners.
        final List<BoardCollaborator> requestingUsers = new ArrayList<BoardCollaborator>();
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "requesting_users");
        Log.d("BinderInteractor", "retrieveRequestingUsers(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleRetrieveRequestingUsersResponse(requestingUsers, response, reqId);
            }
        });
        return requestingUsers;
    }

    public void createViewToken(final boolean isShareToken, final boolean memberOnly, final ResultCallback<ShareLink> callback) {
        // The feed is suppressed; the reply handler turns a missing token id into a 404 error.
        final Request request = new Request("CREATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("is_share_token", isShareToken);
        request.put("member_only", memberOnly);
        request.put("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "createViewToken(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleCreateViewTokenResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void setWorkflowCallback(final FlowRefreshListener listener) {
        Log.d("BinderInteractor", "setOnBinderWorkflowCallback: ");
        this.workflowCallback = listener;
    }

    public void setRefreshCallback(final FlowRefreshListener listener) {
        // Another name for setWorkflowCallback.
        setWorkflowCallback(listener);
    }

    @Override
    public void subscribeMembers(final ResultCallback<List<BoardCollaborator>> callback) {
        // The public member subscription keeps guests.
        this.subscribeMembersInternal(false, callback);
    }

    @Override
    public void setTransactionsCallback(final FlowDeleteListener listener) {
        // The listener hears transaction groups only while subscribeTransactions is open.
        this.transactionsCallback = listener;
    }

    @Override
    public void fetchPublicViewUrl(final FileResource resource, final Listener listener) {
        // The listener gets the three URLs, each null when absent from the reply; a null resource
        // returns with no call at all.
        if (resource == null) {
            Log.w("BinderInteractor", "fetchPublicViewUrl(), <resource> is null");
            return;
        }
        final Request request = new Request("GET_RESOURCE_PUBLIC_URL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("resource_id", resource.getId());
        request.put("supress_feed", Boolean.TRUE);
        Log.i("BinderInteractor", "fetchPublicViewUrl(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    String url = null;
                    String pictureUrl = null;
                    String downloadUrl = null;
                    final ResponseData data = response.getData();
                    if (data != null) {
                        url = data.getString("url");
                        pictureUrl = data.getString("picture_url");
                        downloadUrl = data.getString("download_url");
                    }
                    if (listener != null) {
                        listener.onDone(url, pictureUrl, downloadUrl);
                    }
                }
                else if (listener != null) {
                    listener.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void renewWorkspaceId(final String uri, final ResultCallback<String> callback) {
        // The URL is sent only when non-empty.
        final Request request = new Request("RENEW_WORKSPACE_ID");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (!TextUtils.isEmpty(uri)) {
            request.put("url", uri);
        }
        Log.d("BinderInteractor", "renewWorkspaceId, req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleRenewWorkspaceResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public Board getBinder() {
        return this.binder;
    }

    @Override
    public void subscribeTeams(final ResultCallback<List<BoardCollaborator>> callback) {
        // Replaces any earlier teams subscription. The listener's onFailure path rebuilds the
        // cache and delivers the full list to callback; its onError path applies team items and
        // reports them to teamsCallback.
        this.unsubscribeTeams();
        final Request request = new Request("RETRIEVE_LIST");
        this.teamsRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.teamsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.processTeamsUpdate(response);
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
                BoardCreator.this.processTeamsResponse(response, callback);
            }
        });
        request.setRequestId(this.teamsRequestId);
        request.setObjectId(this.binder.getId());
        request.setSubscribe(true);
        request.put("property", "teams");
        Log.i("BinderInteractor", "subscribeTeams(), req={}", request);
        this.client.cancelRequest(request);
    }

    @Override
    public boolean isAutoRecording() {
        // For a user board of vendor service type 1 the answer is any vendor recording type other
        // than "none"; otherwise the client's auto_recording value decides.
        final UserBinder userBinder = this.binder.getUserBoard();
        if (userBinder != null && userBinder.getVendorServiceType() == 1) {
            return !TextUtils.equals(this.binder.getVendorRecordingType(), "none");
        }
        return this.client.checkCredentials(this.binder.getId(), "", "auto_recording");
    }

    @Override
    public void setMemberAsOwner(final BoardCollaborator user, final ResultCallback<Void> callback) {
        // Names the new owner by board-user id.
        final Request request = new Request("BOARD_SET_OWNER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("boarduser_id", user.getId());
        Log.i("BinderInteractor", "setMemberAsOwner(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleSetOwnerResponse(callback, response, reqId);
            }
        });
    }

    /**
     * Tears down every subscription this instance owns. Each unsubscribe helper does nothing when
     * its id is null, so release() can run more than once. Only boardState, boardCallback,
     * waitingRoomCallback and the requesting-user listener set are cleared; the other listener
     * fields and the cached maps keep their contents.
     */
    @Override
    public void release() {
        this.unsubscribeBoard();
        this.unsubscribeRequestingUsers();
        this.requestingUsersListeners.clear();
        this.unsubscribeMembers();
        this.unsubscribeTeams();
        this.unsubscribeTags();
        this.unsubscribeWaitingRoom();
        this.unsubscribeTransactions();
        this.unsubscribeWorkflows();
        this.boardState = null;
        this.boardCallback = null;
        this.waitingRoomCallback = null;
    }

    @Override
    public void removeMembers(final List<String> userIds, final List<String> teamIds, final ResultCallback<Void> callback) {
        // Either list may be null or empty and is then left out; the reply is handled inline with
        // the same null-callback rule as the other handlers.
        final Request request = new Request("BOARD_EXPEL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (userIds != null && !userIds.isEmpty()) {
            request.put("user_ids", userIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            request.put("team_ids", teamIds);
        }
        Log.i("BinderInteractor", "removeMember(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
                else if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void getMembers(final ResultCallback<List<BoardCollaborator>> callback) {
        // A one-time read with guests excluded.
        this.requestMembers(true, callback);
    }

    @Override
    public void renameBinder(final String title, final ResultCallback<Void> callback) {
        // A null title is sent as "".
        final Request request = new Request("UPDATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("name", (title == null) ? "" : title);
        Log.i("BinderInteractor", "renameBinder(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleRenameBinderResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void subscribeRequestingUsers(final ObjectListener<BoardCollaborator> listener) {
        // One server subscription serves every listener. A listener added while it is open gets a
        // list from retrieveRequestingUsers through onLoaded, filled when that reply arrives;
        // adding one already in the set returns false and does nothing.
        if (!TextUtils.isEmpty(this.requestingUsersRequestId)) {
            final boolean added = this.requestingUsersListeners.add(listener);
            if (added) {
                final List<BoardCollaborator> snapshot = this.retrieveRequestingUsers();
                listener.onLoaded(snapshot);
            }
            return;
        }
        this.requestingUsersListeners.add(listener);
        final Request request = new Request("RETRIEVE_LIST");
        this.requestingUsersRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.requestingUsersRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                Log.d("BinderInteractor", "subscribeRequestingUsers(), resp={}", response);
                if (response == null) {
                    return;
                }
                if (response.isSuccess()) {
                    final ResponseData resp = response.getData();
                    if (resp == null) {
                        return;
                    }
                    final List<ResponseData> requestingUsers = resp.getList("requesting_users");
                    if (CollectionUtils.isEmpty(requestingUsers)) {
                        return;
                    }
                    final List<BoardCollaborator> createdUsers = new ArrayList<BoardCollaborator>();
                    final List<BoardCollaborator> updatedUsers = new ArrayList<BoardCollaborator>();
                    final List<BoardCollaborator> deletedUsers = new ArrayList<BoardCollaborator>();
                    // Delta items are new objects per reply, not cached; each listener gets its
                    // own copy of each group, so one listener changing its list does not affect
                    // the next.
                    for (final ResponseData requestingUserObj : requestingUsers) {
                        final String id = requestingUserObj.getString("id");
                        final BoardCollaborator user = new BoardCollaborator(BoardCreator.this.binder.getId(), id);
                        final String operation = requestingUserObj.getString("operation");
                        if ("ADD".equals(operation)) {
                            createdUsers.add(user);
                        }
                        else if ("UPDATE".equals(operation)) {
                            updatedUsers.add(user);
                        }
                        else {
                            if (!"DELETE".equals(operation)) {
                                continue;
                            }
                            deletedUsers.add(user);
                        }
                    }
                    for (final ObjectListener<BoardCollaborator> l : BoardCreator.this.requestingUsersListeners) {
                        if (!createdUsers.isEmpty()) {
                            l.onCreated(new ArrayList<BoardCollaborator>(createdUsers));
                        }
                        if (!updatedUsers.isEmpty()) {
                            l.onUpdated(new ArrayList<BoardCollaborator>(updatedUsers));
                        }
                        if (deletedUsers.isEmpty()) {
                            continue;
                        }
                        l.onDeleted(new ArrayList<BoardCollaborator>(deletedUsers));
                    }
                }
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
                Log.d("BinderInteractor", "subscribeRequestingUsers(), exe resp={}", response);
                if (response == null) {
                    return;
                }
                if (response.isSuccess()) {
                    // onLoaded goes only to the listener of the call that opened the subscription,
                    // not to every listener.
                    listener.onLoaded(BoardCreator.parseRequestingUsers(response, BoardCreator.this.binder.getId()));
                }
            }
        });
        request.setRequestId(this.requestingUsersRequestId);
        request.setObjectId(this.binder.getId());
        request.setSubscribe(true);
        request.put("property", "requesting_users");
        Log.d("BinderInteractor", "subscribeRequestingUsers(), req={}", request);
        this.client.cancelRequest(request);
    }

    @Override
    public void retrieveTeams(final ResultCallback<List<BoardCollaborator>> callback) {
        // retrieveTeams reuses processTeamsResponse, so this one-time read also replaces teamsMap.
        if (this.binder == null) {
            Log.w("BinderInteractor", "retrieveTeams(), <mBinder> cannot be null!");
            return;
        }
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "teams");
        Log.i("BinderInteractor", "retrieveTeams(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.onTeamsResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void queryRsvpStatus(final UserBinder invitingBinder, final List<String> ids, final boolean ignoreDismiss, final ResultCallback<Map<String, Integer>> callback) {
        // The inviting user board is added only when given.
        final Request request = new Request("QUERY_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("ignore_dismiss", ignoreDismiss);
        request.put("user_ids", ids);
        if (invitingBinder != null) {
            request.put("userboard_id", invitingBinder.getId());
        }
        Log.d("BinderInteractor", "retrieveMembersRSVPStatus(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleRetrieveRsvpStatusResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void createWaitingRoomUser(final String sessionId, final String name, final String emailAddress, final ResultCallback<Void> callback) {
        // The waiting user is created on the session passed in, not on this board; an empty name
        // or email is left out.
        final Request request = new Request("CREATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionId);
        if (!TextUtils.isEmpty(name)) {
            request.put("name", name);
        }
        if (!TextUtils.isEmpty(emailAddress)) {
            request.put("email", emailAddress);
        }
        Log.d("BinderInteractor", "createWaitingRoomUser() req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
                else if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setRememberMe(final boolean remember) {
        // Stored by the client under this board's id.
        this.client.setRememberMe(this.binder.getId(), remember);
    }

    @Override
    public void createWaitingRoomUserWithSession(final String sessionCode, final String name, final String emailAddress, final ResultCallback<Void> callback) {
        // Joins by meet key instead of object id.
        final Request request = new Request("CREATE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("meet_key", sessionCode);
        if (!TextUtils.isEmpty(name)) {
            request.put("name", name);
        }
        if (!TextUtils.isEmpty(emailAddress)) {
            request.put("email", emailAddress);
        }
        Log.d("BinderInteractor", "createWaitingRoomUserWithSessionCode() req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleCreateWaitingUserResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void joinBoardByUserBinder(final UserBinder userBinder, final ResultCallback<MeetLoadResult> callback) {
        // Joins by the user board's board id, with no domain or token.
        this.joinBoard(userBinder.getBoardId(), null, null, callback);
    }

    public void finalizeSignatureFile(final FileItem signedFile, final ResultCallback<Void> callback) {
        // Sends START_SIGNATURE with the file as item id.
        final Request request = new Request("START_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signedFile.getId());
        request.setObjectId(this.binder.getId());
        Log.i("BinderInteractor", "finalizeSignatureFile: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleFinalizeSignatureResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public String getBoardKey() {
        // The key is the board's email address.
        return this.binder.getEmailAddress();
    }

    @Override
    public void fetchOwnerCap(final ResultCallback<Map<String, Object>> callback) {
        // Chooses the organization whose caps to read: the owner's group when the owner has an id,
        // otherwise the one group all users share. Users in groups A, A and B give two groups and
        // no choice, ending in onError2(404, "No binder owner"); users with no group give "" and
        // end the same way.
        String orgId = null;
        if (this.binder == null) {
            Log.w("BinderInteractor", "fetchOwnerCap: no binder object");
            if (callback != null) {
                callback.onError2(404, "No binder object");
            }
            return;
        }
        final BoardCollaborator owner = this.binder.getOwner();
        if (owner != null && !TextUtils.isEmpty(owner.getId())) {
            orgId = owner.getUserGroupId();
        }
        else {
            final List<String> orgIds = new ArrayList<String>();
            final List<BoardCollaborator> users = this.binder.getUsers(true);
            if (users != null) {
                for (final BoardCollaborator user : users) {
                    String orgs = user.getUserGroupId();
                    if (orgs == null) {
                        orgs = "";
                    }
                    if (!orgIds.contains(orgs)) {
                        orgIds.add(orgs);
                    }
                }
            }
            if (orgIds.size() == 1) {
                orgId = orgIds.get(0);
            }
        }
        Log.i("BinderInteractor", "fetchOwnerCap: orgId={}", orgId);
        if (!TextUtils.isEmpty(orgId)) {
            final Map<String, Object> caps = new HashMap<String, Object>();
            final String requestId = UUID.randomUUID().toString();
            final Request request = new Request("GET_ORG_GROUP_CAP");
            request.setRequestId(requestId);
            // The caps request goes to the session object, with the group in group_id.
            request.setObjectId(this.client.getSessionId());
            request.put("group_id", orgId);
            Log.i("BinderInteractor", "fetchOrgCap: req={}", request);
            this.client.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(final ApiResponse response, final String reqId) {
                    BoardCreator.handleFetchOrgCapResponse(caps, callback, response, reqId);
                }
            });
        }
        else {
            Log.w("BinderInteractor", "fetchOwnerCap: no binder owner");
            if (callback != null) {
                callback.onError2(404, "No binder owner");
            }
        }
    }

    @Override
    public void declineSignatureFile(final FileItem originalFile, final String message, final ResultCallback<Void> callback) {
        // The message is sent only when non-empty; success posts an envelope for the file.
        final Request request = new Request("DECLINE_SIGNATURE_ELEMENTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(originalFile.getId());
        request.setObjectId(this.binder.getId());
        if (!TextUtils.isEmpty(message)) {
            request.put("message", message);
        }
        Log.i("BinderInteractor", "declineSignatureFile: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleDeclineSignatureResponse(callback, originalFile, response, reqId);
            }
        });
    }

    @Override
    public void inviteInternal(final ChatSearchRequest invitees, final int role, final String tip, final boolean emailOff, final boolean inviteDirectly, final boolean outOfOfficeBackup, final ResultCallback<Void> callback) {
        // A user who is neither read-only nor an owner delegate waits for the owner's caps before
        // inviting; a failed cap fetch falls back to batched invites, so the invite is still sent.
        if (this.isNotOwnerOrDelegate()) {
            this.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(final Map<String, Object> result) {
                    Log.i("BinderInteractor", "fetchOwnerCap: completed");
                    if (result != null && result.containsKey("has_board_owner_delegate")) {
                        final boolean hasDelegate = (Boolean) result.get("has_board_owner_delegate");
                        Log.i("BinderInteractor", "fetchOwnerCap: value={}", hasDelegate);
                        // has_board_owner_delegate true splits the invites; false batches them. If
                        // the result is null or lacks that key, the invites are batched as well.
                        if (hasDelegate) {
                            BoardCreator.this.sendSeparatedInvites(invitees, role, tip, emailOff, inviteDirectly, outOfOfficeBackup, callback);
                        }
                        else {
                            BoardCreator.this.sendInvites(invitees, role, tip, emailOff, inviteDirectly, outOfOfficeBackup, callback);
                        }
                    }
                    else {
                        BoardCreator.this.sendInvites(invitees, role, tip, emailOff, inviteDirectly, outOfOfficeBackup, callback);
                    }
                }

                @Override
                public void onError2(final int errorCode, final String message) {
                    Log.e("BinderInteractor", "fetchOwnerCap: errorCode={}, message={}", errorCode, message);
                    BoardCreator.this.sendInvites(invitees, role, tip, emailOff, inviteDirectly, outOfOfficeBackup, callback);
                }
            });
        }
        else {
            this.sendInvites(invitees, role, tip, emailOff, inviteDirectly, outOfOfficeBackup, callback);
        }
    }

    @Override
    public void removeMember(final BoardCollaborator user, final ResultCallback<Void> callback) {
        // Names the member by board-user id and reuses the shared removal handler.
        final Request request = new Request("BOARD_EXPEL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("user_id", user.getId());
        Log.i("BinderInteractor", "removeMember(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleRemoveMemberResponse(callback, response, reqId);
            }
        });
    }

    /**
     * The signed-in user leaves the board: removed from its members as removeMember removes one.
     */
    @Override
    public void leaveBinder(final ResultCallback<Void> callback) {
        final Request request = new Request("BOARD_EXPEL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("user_id", MyProfileInteractorImpl.getInstance().getCurrentUser().getId());
        Log.i("BinderInteractor", "leaveBinder(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleRemoveMemberResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void deleteSignatureFile(final FileItem signFile, final ResultCallback<Void> callback) {
        // The sequence is captured now, so the envelope names the file as it was when the request
        // went out.
        final Request request = new Request("DELETE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("signature_id", signFile.getId());
        final long seq = signFile.getSequence();
        Log.i("BinderInteractor", "deleteSignatureFile: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleDeleteSignatureResponse(callback, seq, response, reqId);
            }
        });
    }

    @Override
    public void deleteBinder(final ResultCallback<Void> callback) {
        // The board id goes in the object_id payload field, not through setObjectId.
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("DELETE_BOARD");
        request.setRequestId(requestId);
        request.put("object_id", this.binder.getId());
        Log.i("BinderInteractor", "deleteBinder(), request={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleDeleteBinderResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void subscribeMembersInternal(final boolean exceptGuests, final ResultCallback<List<BoardCollaborator>> callback) {
        // Replaces any earlier member subscription. onFailure rebuilds membersMap with the guest
        // flag and delivers it; onError applies member items and reports them to boardCallback.
        this.unsubscribeMembers();
        final Request request = new Request("RETRIEVE_LIST");
        this.membersRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.membersRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleMembersUpdate(response, exceptGuests);
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
                BoardCreator.this.processMembersResponse(response, callback, exceptGuests);
            }
        });
        request.setRequestId(this.membersRequestId);
        request.setObjectId(this.binder.getId());
        request.setSubscribe(true);
        request.put("property", "users");
        Log.i("BinderInteractor", "subscribeMembers(), req={}", request);
        this.client.cancelRequest(request);
    }

    @Override
    public void submitSignatureFile(final FileItem signedFile, final String jwt, final ResultCallback<Void> callback) {
        // The JWT is sent only when non-empty.
        final Request request = new Request("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signedFile.getId());
        request.setObjectId(this.binder.getId());
        if (!TextUtils.isEmpty(jwt)) {
            request.put("jwt", jwt);
        }
        // The request may carry a signing token, so only the item id is logged.
        Log.i("BinderInteractor", "submitSignatureFile: itemId={}", signedFile.getId());
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleSubmitSignatureResponse(callback, signedFile, response, reqId);
            }
        });
    }

    @Override
    public void requestMembers(final boolean exceptGuests, final ResultCallback<List<BoardCollaborator>> callback) {
        // A one-time read that still goes through processMembersResponse, so it clears and refills
        // membersMap, the cache the member subscription edits.
        if (this.binder == null) {
            Log.w("BinderInteractor", "retrieveMembers(), <mBinder> cannot be null!");
            return;
        }
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "users");
        Log.i("BinderInteractor", "retrieveMembers(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleRetrieveMembersWithFlag(callback, exceptGuests, response, reqId);
            }
        });
    }

    public void inviteTeams(final List<String> teamIds, final boolean emailOff, final boolean smsOff, final boolean inviteDirectly, final ResultCallback<Void> callback) {
        // Invites teams with a fixed access_type of 200; team_ids is sent even when null or empty.
        final Request request = new Request("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (this.client.isUserActive(this.binder.getId())) {
            request.setUserActive(true);
        }
        request.put("access_type", 200);
        request.put("team_ids", teamIds);
        request.put("email_off", emailOff);
        request.put("sms_off", smsOff);
        request.put("invite_directly", inviteDirectly);
        Log.d("BinderInteractor", "inviteTeams(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleInviteTeamsResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void leaveWaitingRoom(final String sessionId, final ResultCallback<Void> callback) {
        // Removes the waiting user from the session passed in; the reply is handled inline.
        final Request request = new Request("DELETE_WAITING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionId);
        Log.d("BinderInteractor", "leaveWaitingRoom: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
                else if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void removeRequestingUsersListener(final ObjectListener<BoardCollaborator> listener) {
        // Removing the last listener closes the shared subscription; with a non-empty set the
        // subscription stays open.
        this.requestingUsersListeners.remove(listener);
        if (this.requestingUsersListeners.isEmpty()) {
            this.unsubscribeRequestingUsers();
        }
    }

    /** The board's change listener, as setCallback sets it. */
    public FlowChangeListener getObserver() {
        return this.boardCallback;
    }

    public void setObserver(final FlowChangeListener observer) {
        this.setCallback(observer);
    }

    /** Points this creator at the board of this id, with no subscription; the domain is not used. */
    public void setName(final String binderId, final String domain) {
        this.binder.setId(binderId);
    }

    /** The flow of the transaction on this board (fetchFlowEntity). */
    public void createBinder(final Transaction transaction, final ResultCallback<FeedEntry> callback) {
        this.fetchFlowEntity(transaction, callback);
    }

    @Override
    public void setCallback(final FlowChangeListener flowCallback) {
        // Also clears the tag listener, since setCallbacks receives null as the move callback.
        this.setCallbacks(flowCallback, null);
    }

    @Override
    public void deleteTodo(final FeedEntry entry, final ResultCallback<Void> callback) {
        // A null entry is reported as onError2(404, "no to-do object") without sending anything.
        if (entry == null) {
            Log.w("BinderInteractor", "deleteTodo: cannot delete null to-do!");
            if (callback != null) {
                callback.onError2(404, "no to-do object");
            }
            return;
        }
        final Request request = new Request("PURE_FLOW_REQUEST_DELETE");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("item_id", entry.getId());
        request.setObjectId(this.binder.getId());
        final long todoSeq = entry.getSequence();
        Log.i("BinderInteractor", "deleteTodo(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleDeleteTodoResponse(callback, todoSeq, response, reqId);
            }
        });
    }

    @Override
    public void setTeamsCallback(final FlowEventListener teamsCallback) {
        // The listener hears team groups only while subscribeTeams is open.
        this.teamsCallback = teamsCallback;
    }

    @Override
    public void fetchBots(final ResultCallback<List<FeedTag>> callback) {
        // A missing board is reported as onError2(404, ...) instead of sending.
        if (this.binder == null) {
            Log.w("BinderInteractor", "fetchBots: no binder object");
            if (callback != null) {
                callback.onError2(404, "No binder object");
            }
            return;
        }
        final Request request = new Request("BOARD_GET_BOTS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        Log.i("BinderInteractor", "fetchBots: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleBotsResponse(callback, response, reqId);
            }
        });
    }

    public void joinBoard(final String binderId, final String domain, final String accessToken, final ResultCallback<MeetLoadResult> callback) {
        // Sets the id before subscribing. An open subscription keeps its request id, so joining
        // another board without release() sends the new SUBSCRIBE_BOARD under the old id and
        // listener.
        if (TextUtils.isEmpty(binderId)) {
            if (callback != null) {
                callback.onError2(404, "No binder id");
            }
            return;
        }
        this.binder.setId(binderId);
        this.subscribe(domain, accessToken, callback);
    }

    @Override
    public void subscribeTags(final ResultCallback<List<KeyValue>> callback) {
        // Replaces any earlier tags subscription; onFailure handles the full list and onError the
        // tag items.
        if (this.binder == null) {
            Log.w("BinderInteractor", "subscribeTags: <mBinder> cannot be null!");
            return;
        }
        this.unsubscribeTags();
        this.tagsRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.tagsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleTagsUpdate(response);
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleTagsResponse(response, callback);
            }
        });
        final Request request = new Request("RETRIEVE_LIST");
        request.setSubscribe(true);
        request.setRequestId(this.tagsRequestId);
        request.setObjectId(this.binder.getId());
        request.put("property", "tags");
        Log.d("BinderInteractor", "subscribeTags: req={}", request);
        this.client.cancelRequest(request);
    }

    @Override
    public void joinBoardById(final String binderId, final ResultCallback<MeetLoadResult> callback) {
        this.joinBoard(binderId, null, null, callback);
    }

    @Override
    public List<FileResource> retrieveResources() {
        // Builds one FileResource per non-empty recording resource id the client holds for this
        // board, in that order.
        final List<FileResource> resources = new ArrayList<FileResource>();
        final List<String> ids = client.getStringList(binder.getId(), "", "meet_record_all_resources");
        if (ids != null) {
            for (String id : ids) {
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                FileResource resource = new FileResource();
                resource.setId(id);
                resource.setObjectId(binder.getId());
                resources.add(resource);
            }
        }
        return resources;
    }

    @Override
    public void subscribeTransactions(final ResultCallback<List<Transaction>> callback) {
        // Replaces any earlier transactions subscription; onFailure adds the full list to the
        // cache and onError applies transaction items.
        this.unsubscribeTransactions();
        final Request request = new Request("RETRIEVE_LIST");
        this.transactionsRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.transactionsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.processTransactionsUpdate(response);
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
                BoardCreator.this.processTransactionsResponse(response, callback);
            }
        });
        request.setRequestId(this.transactionsRequestId);
        request.setObjectId(this.binder.getId());
        request.setSubscribe(true);
        request.put("property", "transactions");
        Log.i("BinderInteractor", "subscribeTransactions(), req={}", request);
        this.client.cancelRequest(request);
    }

    @Override
    public void setCallbacks(final FlowChangeListener flowCallback, final FlowMoveListener moveCallback) {
        // Replaces both listeners at once; passing null for either stops its reports.
        this.boardCallback = flowCallback;
        this.updateCallback = moveCallback;
    }

    @Override
    public void updateDescription(final String description, final ResultCallback<Void> callback) {
        // A null description is sent as "".
        String desc = description;
        if (desc == null) {
            desc = "";
        }
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("UPDATE_BOARD");
        request.setObjectId(this.binder.getId());
        request.setRequestId(requestId);
        request.put("description", desc);
        Log.i("BinderInteractor", "updateDescription(), request={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleUpdateDescriptionResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void subscribeWaitingRoom(final ResultCallback<List<SessionParticipant>> callback) {
        // Replaces either waiting-room subscription; both handlers read binder's id when each
        // reply arrives.
        this.unsubscribeWaitingRoom();
        final Request request = new Request("RETRIEVE_LIST");
        this.waitingRoomRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.waitingRoomRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleWaitingUsersUpdate(BoardCreator.this.binder.getId(), response);
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleWaitingUsersResponse(BoardCreator.this.binder.getId(), response, callback);
            }
        });
        request.setRequestId(this.waitingRoomRequestId);
        request.setObjectId(this.binder.getId());
        request.setSubscribe(true);
        request.put("property", "waiting_users");
        Log.i("BinderInteractor", "subscribeRoomUsers(), req={}", request);
        this.client.cancelRequest(request);
    }

    @Override
    public void sendInvite(final List<String> emails, final List<String> userIds, final List<String> uIds, final List<String> teamIds, final List<Map<String, Object>> crossOrgUniqueIds, final int role, final String tip, final boolean emailOff, final boolean inviteDirectly, final boolean isMeet, final ResultCallback<Void> callback) {
        // Public counterpart of sendSingleInvite that adds is_meet and leaves out the
        // out-of-office flag.
        Log.i("BinderInteractor", "sendInvite()");
        final Request request = new Request("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (this.client.isUserActive(this.binder.getId())) {
            request.setUserActive(true);
        }
        request.put("access_type", role);
        if (emails != null && !emails.isEmpty()) {
            request.put("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            request.put("user_ids", userIds);
        }
        if (uIds != null && !uIds.isEmpty()) {
            request.put("unique_ids", uIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            request.put("team_ids", teamIds);
        }
        if (!TextUtils.isEmpty(tip)) {
            request.put("message", tip);
        }
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            request.put("cross_org_unique_ids", crossOrgUniqueIds);
        }
        request.put("email_off", emailOff);
        request.put("invite_directly", inviteDirectly);
        request.put("is_meet", isMeet);
        Log.i("BinderInteractor", "sendInvite(), request={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleSendInviteResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void fetchFlowEntity(final Entity entity, final ResultCallback<FeedEntry> callback) {
        // A base of 0 sends no base_object_type, so the request carries the item id alone.
        this.fetchFlow(entity, 0, callback);
    }

    @Override
    public void resendInvitation(final String userId, final String type, final ResultCallback<Void> callback) {
        // The type string is passed through as given.
        Log.i("BinderInteractor", "resendInvitation()");
        final String requestId = UUID.randomUUID().toString();
        final Request request = new Request("RESEND_INVITATION_EMAIL_SMS");
        request.setRequestId(requestId);
        request.setObjectId(this.binder.getId());
        request.put("user_id", userId);
        request.put("type", type);
        Log.i("BinderInteractor", "resendInvitation(), request={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleResendInvitationResponse(callback, response, reqId);
            }
        });
    }

    public void reorderSignees(final List<Submission> signees, final FileItem signFile, final ResultCallback<Void> callback) {
        // An empty list returns with no callback; the ids are sent in the order of the list, which
        // is the new signing order.
        if (signees.isEmpty()) {
            Log.w("BinderInteractor", "reorderSignees: <signees> cannot be empty!");
            return;
        }
        final Request request = new Request("REORDER_SIGNATURE_SIGNEE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signFile.getId());
        request.setObjectId(this.binder.getId());
        final List<String> signeeIds = new ArrayList<String>();
        for (final Submission signee : signees) {
            signeeIds.add(signee.getId());
        }
        request.put("signees", signeeIds);
        Log.i("BinderInteractor", "reorderSignees: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleReorderSigneesResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void fetchEntityBySequence(final String type, final long seq, final ResultCallback<Entity> callback) {
        // The board id is also sent as client_uuid.
        final Request request = new Request("QUERY_OBJECT_BY_SEQUENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("type", type);
        request.put("sequence", seq);
        request.put("client_uuid", this.binder.getId());
        Log.i("BinderInteractor", "fetchEntityBySequence: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleFetchEntityResponse(type, callback, response, reqId);
            }
        });
    }

    @Override
    public void subscribeWaitingRoomUsers(final String sessionId, final ResultCallback<List<SessionParticipant>> callback) {
        // Waiting users of a session: replies are handled with the session id, and the field
        // shared with subscribeWaitingRoom means only one of the two is open.
        this.unsubscribeWaitingRoom();
        final Request request = new Request("RETRIEVE_LIST");
        this.waitingRoomRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.waitingRoomRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleWaitingUsersUpdate(sessionId, response);
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleWaitingUsersResponse(sessionId, response, callback);
            }
        });
        request.setRequestId(this.waitingRoomRequestId);
        request.setObjectId(sessionId);
        request.setSubscribe(true);
        request.put("property", "waiting_users");
        Log.d("BinderInteractor", "subscribeWaitingRoomUsers(), req={}", request);
        this.client.cancelRequest(request);
    }

    public List<SignDocument> retrieveSignatureFiles() {
        // The list is returned at once and filled by handleSignatureFilesResponse when the reply
        // arrives.
        final List<SignDocument> signEntities = new ArrayList<SignDocument>();
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "signatures");
        Log.d("BinderInteractor", "retrieveSignatureFiles, req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleSignatureFilesResponse(signEntities, response, reqId);
            }
        });
        return signEntities;
    }

    @Override
    public void updateAcdRequest(final int status, final String title, final String description, final boolean needFeed, final ResultCallback<Void> callback) {
        // Addressed by board_id with no object id; the session-end feed flag is sent only as true,
        // never as false.
        final Request request = new Request("ACD_SR_UPDATE_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(title)) {
            request.put("name", title);
        }
        if (!TextUtils.isEmpty(description)) {
            request.put("description", description);
        }
        if (needFeed) {
            request.put("generate_session_end_feed", Boolean.TRUE);
        }
        request.put("status", status);
        request.put("board_id", this.binder.getId());
        Log.i("BinderInteractor", "updateACDRequest(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleUpdateAcdResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void copyResource(final FileResource resource, final UserBinder targetBinder, final FolderItem dropFolder, final String newFileName, final ResultCallback<Void> callback) {
        // Returns with no callback when the resource or target is null. The destination is
        // targetBinder.getBoardId(); folder and new name are optional.
        if (resource == null || targetBinder == null) {
            Log.w("BinderInteractor", "copyResource(), <resource> or <binder> cannot be null");
            return;
        }
        final Request request = new Request("BOARD_COPY_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("resource_id", resource.getId());
        request.put("to_board_id", targetBinder.getBoardId());
        if (dropFolder != null) {
            request.put("to_folder_id", dropFolder.getId());
        }
        if (!TextUtils.isEmpty(newFileName)) {
            request.put("new_file_name", newFileName);
        }
        Log.i("BinderInteractor", "copyResource(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleCopyResourceResponse(callback, response, reqId);
            }
        });
    }

    public List<KeyValue> retrieveTags() {
        // The list is returned at once and filled by handleRetrieveTagsResponse; tagsMap is not
        // touched.
        final ArrayList<KeyValue> tags = new ArrayList<KeyValue>();
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "tags");
        Log.d("BinderInteractor", "retrieveTags, req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleRetrieveTagsResponse(tags, response, reqId);
            }
        });
        return tags;
    }

    @Override
    public void updateSignatureFile(final FileItem signFile, final String name, final String orderNumber, final boolean ordered, final ResultCallback<Void> callback) {
        // Name and order number are sent only when non-empty; sign_by_order is sent on every call.
        final Request request = new Request("UPDATE_BOARD_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.setItemId(signFile.getId());
        if (!TextUtils.isEmpty(name)) {
            request.put("name", name);
        }
        if (!TextUtils.isEmpty(orderNumber)) {
            request.put("order_number", orderNumber);
        }
        request.put("sign_by_order", ordered);
        Log.i("BinderInteractor", "updateSignatureFile: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleUpdateSignatureResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void createWorkflow(final String title, final String description, final ResultCallback<Workflow> callback) {
        // Every workflow is asked for with parallel processing and a suppressed feed; the result
        // comes from the board model, as handleCreateWorkflowResponse shows.
        Log.d("BinderInteractor", "createWorkflow: name={}, description={}", title, description);
        final Request request = new Request("CREATE_WORKFLOW");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        if (!TextUtils.isEmpty(title)) {
            request.put("name", title);
        }
        if (!TextUtils.isEmpty(description)) {
            request.put("description", description);
        }
        request.put("process_in_parallel", Boolean.TRUE);
        request.put("supress_feed", Boolean.TRUE);
        Log.d("BinderInteractor", "createWorkflow, req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleCreateWorkflowResponse(callback, response, reqId);
            }
        });
    }

    public List<Todo> retrieveTodos() {
        // Only open to-dos are asked for, through the is_open filter.
        final List<Todo> todos = new ArrayList<Todo>();
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "todos");
        request.put("filter", "is_open");
        Log.d("BinderInteractor", "retrieveTodos, req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleRetrieveTodosResponse(todos, response, reqId);
            }
        });
        return todos;
    }

    @Override
    public void fetchFlow(final Entity entity, final int base, final ResultCallback<FeedEntry> callback) {
        // entity must not be null, since its id is read before sending.
        Log.i("BinderInteractor", "fetchFlow: entity={}", entity);
        final Request request = new Request("GET_FLOW_FROM_ITEMOBJECT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("item_id", entity.getId());
        if (base != 0) {
            request.put("base_object_type", base);
        }
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleFetchFlowResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void fetchFeedStatus(final Feed feed, final ResultCallback<List<FlowHolder>> callback) {
        // A null feed is reported as onError2(404, "no feed object") without sending.
        if (feed == null) {
            Log.w("BinderInteractor", "fetchFeedStatus: no feed object");
            if (callback != null) {
                callback.onError2(404, "no feed object");
            }
            return;
        }
        final Request request = new Request("FEED_GET_READ_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.setItemId(feed.getId());
        Log.i("BinderInteractor", "fetchFeedStatus: req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleFeedReadStatusResponse(callback, response, reqId);
            }
        });
    }

    public List<Transaction> retrieveTransactions() {
        // The list is returned at once and filled by handleRetrieveTransactionsResponse, without
        // touching transactionsMap.
        final List<Transaction> transactions = new ArrayList<Transaction>();
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "transactions");
        Log.d("BinderInteractor", "retrieveTransactions, req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleRetrieveTransactionsResponse(transactions, response, reqId);
            }
        });
        return transactions;
    }

    @Override
    public void subscribeWorkflows() {
        // The onFailure path does nothing, so no initial workflow list is delivered;
        // workflowCallback hears only item operations.
        Log.d("BinderInteractor", "subscribeWorkflows: ");
        this.unsubscribeWorkflows();
        final Request request = new Request("RETRIEVE_LIST");
        this.workflowRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.workflowRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleWorkflowUpdate(response);
            }

            @Override
            public void onFailure(final ApiResponse response, final String reqId) {
            }
        });
        request.setRequestId(this.workflowRequestId);
        request.setObjectId(this.binder.getId());
        request.setSubscribe(true);
        request.put("property", "workflows");
        Log.i("BinderInteractor", "subscribeWorkflows(), req={}", request);
        this.client.cancelRequest(request);
    }

    @Override
    public void sendTypingIndication(final ResultCallback<Void> callback) {
        // The reply goes through handleTypingIndicatorResponse.
        final Request request = new Request("BOARD_SEND_TYPING_INDICATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        Log.i("BinderInteractor", "sendTypingIndication(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleTypingIndicatorResponse(callback, response, reqId);
            }
        });
    }

    public void retrieveTransactionsOnce(final ResultCallback<List<Transaction>> callback) {
        // Goes through processTransactionsResponse, so its results are added to transactionsMap
        // like the subscription's.
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "transactions");
        Log.i("BinderInteractor", "retrieveTransactions(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.processTransactionsResponse(response, callback);
            }
        });
    }

    @Override
    public void setFeedUnread(final Feed feed, final ResultCallback<Void> callback) {
        // feed must not be null; it is addressed by its feed sequence, with the route repeated in
        // the payload.
        final Request request = new Request("SET_FEED_UNREAD");
        request.setRequestId(UUID.randomUUID().toString());
        request.put("route", "SET_FEED_UNREAD");
        request.put("feed_sequence", feed.getFeedSequence());
        request.setObjectId(this.binder.getId());
        Log.i("BinderInteractor", "setFeedUnread(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleSetFeedUnreadResponse(callback, response, reqId);
            }
        });
    }

    @Override
    public void updateRequestingUserStatus(final BoardCollaborator requestingUser, final int status, final boolean supressFeed, final ResultCallback<Void> callback) {
        // The feed flag is passed through as given.
        final Request request = new Request("UPDATE_REQUESTING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("requesting_user_item_id", requestingUser.getId());
        request.put("requesting_user_status", status);
        request.put("supress_feed", supressFeed);
        Log.d("BinderInteractor", "updateRequestingUserStatus(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.handleUpdateRequestingUserResponse(callback, response, reqId);
            }
        });
    }

    public List<ShareLink> retrieveViewTokens() {
        // The list is returned at once and filled by handleRetrieveViewTokensResponse.
        final List<ShareLink> tokens = new ArrayList<ShareLink>();
        final Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binder.getId());
        request.put("property", "view_tokens");
        Log.d("BinderInteractor", "retrieveViewTokens(), req={}", request);
        this.client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String reqId) {
                BoardCreator.this.handleRetrieveViewTokensResponse(tokens, response, reqId);
            }
        });
        return tokens;
    }

    // BoardFlowApi names, each carried out by the BoardCreator method of the same parameters.

    @Override
    public boolean isLoaded() {
        return isAutoRecording();
    }

    @Override
    public void fetchBoardUrl(String url, ResultCallback<String> cb) {
        renewWorkspaceId(url, cb);
    }

    @Override
    public void syncBoard() {
        subscribeWorkflows();
    }

    @Override
    public Board getBoardInfo() {
        return getBinder();
    }

    @Override
    public FileResource getFileResource(long fileId) {
        return findMeetRecordResource(fileId);
    }

    @Override
    public List<BoardCollaborator> getCollaborators() {
        return retrieveRequestingUsers();
    }

    @Override
    public List<FileResource> getFileResources() {
        return retrieveResources();
    }

    @Override
    public void loadEntry(Entity entity, int log_entry_type, ResultCallback<FeedEntry> cb) {
        fetchFlow(entity, log_entry_type, cb);
    }

    @Override
    public void loadEntity(String id, long entityType, ResultCallback<Entity> cb) {
        fetchEntityBySequence(id, entityType, cb);
    }

    @Override
    public String getBoardId() {
        return getBoardKey();
    }

    @Override
    public void addRefreshListener(FlowRefreshListener listener) {
        setWorkflowCallback(listener);
    }

    @Override
    public void loadMember(BoardCollaborator collaborator, boolean update, ResultCallback<GroupMember> cb) {
        inviteRequestingUser(collaborator, update, cb);
    }

    @Override
    public void updateResource(FileResource item, List<String> tags, String id, ResultCallback<Void> cb) {
        emailPublicViewUrl(item, tags, id, cb);
    }

    @Override
    public void updateBoardOptions(List<String> emails, List<String> guestEmails, List<String> members, List<String> guests, List<Map<String, Object>> newCrops, int maxMembers, String permission, boolean isVerified, boolean isMobile, boolean allowGuest, ResultCallback<Void> cb) {
        sendInvite(emails, guestEmails, members, guests, newCrops, maxMembers, permission, isVerified, isMobile, allowGuest, cb);
    }

    @Override
    public void updateFeedEntry(FeedEntry item, ResultCallback<Void> t) {
        deleteTodo(item, t);
    }

    @Override
    public void addFlowChangeListener(FlowChangeListener listener) {
        setCallback(listener);
    }

    @Override
    public void addFlowUpdateListener(FlowUpdateListener listener) {
        setUpdateListener(listener);
    }

    @Override
    public void addFlowDeleteListener(FlowDeleteListener listener) {
        setTransactionsCallback(listener);
    }

    @Override
    public void removeCollaborator(BoardCollaborator collaborator, ResultCallback<Void> cb) {
        removeMember(collaborator, cb);
    }

    @Override
    public void loadCollaborators(ResultCallback<List<BoardCollaborator>> cb) {
        subscribeTeams(cb);
    }

    @Override
    public void reset(ResultCallback<Void> cb) {
        deleteBinder(cb);
    }

    @Override
    public void deleteFile(String id, ResultCallback<Void> cb) {
        renameBinder(id, cb);
    }

    @Override
    public void updateMemberFlags(List<String> ids, boolean isUrl, boolean isGuest, boolean isNew, ResultCallback<Void> cb) {
        inviteMembers(ids, isUrl, isGuest, isNew, cb);
    }

    @Override
    public void addFlowEventListener(FlowEventListener listener) {
        setTeamsCallback(listener);
    }

    @Override
    public void moveResource(FileResource src, UserBinder dest, FolderItem type, String access, ResultCallback<Void> cb) {
        copyResource(src, dest, type, access, cb);
    }

    @Override
    public void updateSettings(Map<String, String> options, ResultCallback<Void> cb) {
        createTags(options, cb);
    }

    @Override
    public void loadSettingsMap(ResultCallback<Map<String, Object>> cb) {
        fetchOwnerCap(cb);
    }

    @Override
    public void getBoardLink(ResultCallback<String> cb) {
        resetInviteCode(cb);
    }

    @Override
    public void loadTags(ResultCallback<List<FeedTag>> cb) {
        fetchBots(cb);
    }

    @Override
    public void setAutoRefresh(boolean autoRefresh) {
        setRememberMe(autoRefresh);
    }

    @Override
    public void updateCollaborator(BoardCollaborator collaborator, int state, boolean reload, ResultCallback<Void> cb) {
        updateRequestingUserStatus(collaborator, state, reload, cb);
    }

    @Override
    public void searchChatWithFlags(ChatSearchRequest request, int roomId, String state, boolean reverse, boolean loadMore, boolean refresh, ResultCallback<Void> cb) {
        inviteInternal(request, roomId, state, reverse, loadMore, refresh, cb);
    }

    @Override
    public void loadMeetResult(String id, ResultCallback<MeetLoadResult> cb) {
        joinBoardById(id, cb);
    }

    @Override
    public List<BoardCollaborator> getMembers() {
        return loadMembers();
    }

    @Override
    public void addListeners(FlowChangeListener changeListener, FlowMoveListener moveListener) {
        setCallbacks(changeListener, moveListener);
    }

    @Override
    public void getMeetInfo(UserBinder recipient, ResultCallback<MeetLoadResult> cb) {
        joinBoardByUserBinder(recipient, cb);
    }

    @Override
    public void updateMember(String binderId, String provider, String name, ResultCallback<Void> cb) {
        createWaitingRoomUser(binderId, provider, name, cb);
    }

    @Override
    public void removeMember(String id, ResultCallback<Void> cb) {
        leaveWaitingRoom(id, cb);
    }

    @Override
    public void addMemberListener(ObjectListener<BoardCollaborator> listener) {
        subscribeRequestingUsers(listener);
    }

    @Override
    public void loadActiveMembers(ResultCallback<List<BoardCollaborator>> cb) {
        retrieveTeams(cb);
    }

    @Override
    public void searchChatPage(ChatSearchRequest request, int limit, String state, boolean loadMore, ResultCallback<Void> cb) {
        inviteUsersWithoutSms(request, limit, state, loadMore, cb);
    }

    @Override
    public void updateMetadata(Map<String, String> updates, ResultCallback<Void> cb) {
        createUniqueTags(updates, cb);
    }

    @Override
    public void uploadResource(FileResource item, Listener listener) {
        fetchPublicViewUrl(item, listener);
    }

    @Override
    public void deleteFeed(Feed feed, ResultCallback<Void> cb) {
        setFeedUnread(feed, cb);
    }

    @Override
    public void loadKeyValues(ResultCallback<List<KeyValue>> cb) {
        subscribeTags(cb);
    }

    @Override
    public void loadFeedHolders(Feed feed, ResultCallback<List<FlowHolder>> cb) {
        fetchFeedStatus(feed, cb);
    }

    @Override
    public void clearCache(ResultCallback<Void> cb) {
        sendTypingIndication(cb);
    }

    @Override
    public void findEntry(Entity entity, ResultCallback<FeedEntry> cb) {
        fetchFlowEntity(entity, cb);
    }

    @Override
    public void removeMemberListener(ObjectListener<BoardCollaborator> listener) {
        removeRequestingUsersListener(listener);
    }

    @Override
    public void loadParticipants(ResultCallback<List<SessionParticipant>> cb) {
        subscribeWaitingRoom(cb);
    }

    @Override
    public void loadParticipantsFor(String group_id, ResultCallback<List<SessionParticipant>> cb) {
        subscribeWaitingRoomUsers(group_id, cb);
    }

    @Override
    public void loadDocument(FileItem item, boolean save_draft, String recipient, ResultCallback<SignDocument> cb) {
        createSignatureFile(item, save_draft, recipient, cb);
    }

    @Override
    public void setDescription(String description, ResultCallback<Void> cb) {
        updateDescription(description, cb);
    }

    @Override
    public void updateBoardDetails(String description, String label, String binderIds, String attachment, ResultCallback<Void> cb) {
        reassignActions(description, label, binderIds, attachment, cb);
    }

    @Override
    public void renameFile(FileItem item, String offset, ResultCallback<Void> cb) {
        declineSignatureFile(item, offset, cb);
    }

    @Override
    public void searchChat(ChatSearchRequest request, int limit, String state, boolean loadMore, boolean refresh, ResultCallback<Void> cb) {
        inviteUsers(request, limit, state, loadMore, refresh, cb);
    }

    @Override
    public void setBoardOwner(String provider, String binderId, ResultCallback<Void> cb) {
        updateBoard(provider, binderId, cb);
    }

    @Override
    public void updateRole(int state, String name, String type, boolean reload, ResultCallback<Void> cb) {
        updateAcdRequest(state, name, type, reload, cb);
    }

    @Override
    public void renameBoard(String provider, String binderId, ResultCallback<Void> cb) {
        resendInvitation(provider, binderId, cb);
    }

    @Override
    public void updateMembers(List<String> newFlags, List<String> repeatedFlags, ResultCallback<Void> cb) {
        removeMembers(newFlags, repeatedFlags, cb);
    }

    @Override
    public void removeFile(FileItem item, ResultCallback<Void> cb) {
        deleteSignatureFile(item, cb);
    }

    @Override
    public void loadBoardMembers(ResultCallback<List<BoardCollaborator>> cb) {
        subscribeMembers(cb);
    }

    @Override
    public void addMember(BoardCollaborator collaborator, ResultCallback<Void> cb) {
        setMemberAsOwner(collaborator, cb);
    }

    @Override
    public UserBinder getCurrentBoard() {
        return getUserBinder();
    }

    @Override
    public void refreshMembers(ResultCallback<Void> cb) {
        addBotToAcd(cb);
    }

    @Override
    public void loadMembersFiltered(boolean update, ResultCallback<List<BoardCollaborator>> cb) {
        requestMembers(update, cb);
    }

    @Override
    public void loadMembers(ResultCallback<List<BoardCollaborator>> cb) {
        getMembers(cb);
    }

    @Override
    public void setMemberRoles(UserBinder binder, List<String> binderList, boolean keepRepeated, ResultCallback<Map<String, Integer>> cb) {
        queryRsvpStatus(binder, binderList, keepRepeated, cb);
    }

    @Override
    public void setFileTag(FileItem item, String tag, ResultCallback<Void> cb) {
        submitSignatureFile(item, tag, cb);
    }

    @Override
    public void updateMemberProfile(String binderId, String provider, String name, ResultCallback<Void> cb) {
        createWaitingRoomUserWithSession(binderId, provider, name, cb);
    }

    @Override
    public void loadWorkflow(String newId1, String actionItemId, ResultCallback<Workflow> cb) {
        createWorkflow(newId1, actionItemId, cb);
    }

    @Override
    public void updateFileMeta(FileItem item, String rules, String url, boolean reset, ResultCallback<Void> cb) {
        updateSignatureFile(item, rules, url, reset, cb);
    }

    @Override
    public void loadTransactions(ResultCallback<List<Transaction>> cb) {
        subscribeTransactions(cb);
    }

    @Override
    public void loadMembersByState(boolean loadMore, ResultCallback<List<BoardCollaborator>> cb) {
        subscribeMembersInternal(loadMore, cb);
    }

    /**
     * BoardFlowApi's reorderParticipants hands over a ParticipantOrder, which holds no status;
     * the operation is setWaitingRoomUserStatus.
     */
    public void reorderParticipants(final List<SessionParticipant> participants, final WaitingUserStatus status, final ResultCallback<Void> callback) {
        setWaitingRoomUserStatus(participants, status, callback);
    }

    /** The signees' new order (reorderSignees). */
    public void updateSigneeOrder(final List<Submission> signees, final FileItem signFile, final ResultCallback<Void> callback) {
        this.reorderSignees(signees, signFile, callback);
    }

    /** The board's transactions, read once (retrieveTransactionsOnce). */
    public void fetchTransactions(final ResultCallback<List<Transaction>> callback) {
        this.retrieveTransactionsOnce(callback);
    }

    /** Starts the signing of the file (finalizeSignatureFile). */
    public void completeSignatureFile(final FileItem signedFile, final ResultCallback<Void> callback) {
        this.finalizeSignatureFile(signedFile, callback);
    }

    /** When dismissed (updateDismissedTime). */
    public void setDismissedTime(final long dismissedTime, final ResultCallback<Void> callback) {
        this.updateDismissedTime(dismissedTime, callback);
    }
}
