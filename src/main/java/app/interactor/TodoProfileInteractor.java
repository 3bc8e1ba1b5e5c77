package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.chat.ChatSettings;
import app.chat.TempBoard;
import app.conversation.Conversation;
import app.conversation.Conversation.MessageType;
import org.greenrobot.eventbus.EventBus;
import app.chat.MessageInterceptor;
import app.model.Envelope;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.Note;
import app.model2.OrgMember;
import app.model2.TaskEntity;
import app.model2.Todo;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.ApiResponse.ResponseStatus;
import protocol.Request;
import protocol.ResponseData;
import app.util.FileUtils;
import app.workflow.DataListener;
import app.workflow.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request type string built in each method body, such as DELETE_TODO in refresh or
 * DELETE_TODO_COMMENT in addEntry, tells what the call does on the server.
 */
public class TodoProfileInteractor implements BoardService {
    private static final String TAG = "TodoProfileInteractor";

    /**
     * Taken from ServiceLocator once in the constructor and used for every request except
     * renameBoard, which asks ServiceLocator again at send time.
     */
    private SdkClient requestClient;

    /**
     * Set only by openBoard; its object id and id fill almost every request, so any call made
     * before openBoard has stored a non-null to-do would dereference null.
     */
    private Todo todo;
    /**
     * Receives push notifications from the three subscriptions; every handler checks it for null
     * before calling it, so pushes arriving while it is null are dropped.
     */
    private BoardListener listener;

    /**
     * Bound by bindListener and cleared by release; while set, comment creation and editing
     * without a Conversation go through its intercept call instead of straight to the server.
     */
    private MessageInterceptor view;
    /**
     * When non-null, text comments that arrive with no ChatSettings are first handed to its onData
     * together with a fresh ChatSettings built from the text.
     */
    private DataListener<ChatSettings> commentSender;
    /**
     * These ids key the registered listeners; an empty or null value means no subscription of that
     * kind is active, which each cancel method tests before unregistering.
     */
    private String commentsRequestId;
    private String activitiesRequestId;
    private String referencesRequestId;
    private String subscriptionRequestId;

    private Map<String, Note> activitiesById = new HashMap<>();
    /**
     * Id-keyed caches, so the initial list and later ADD, UPDATE and DELETE pushes all hand out
     * the same Feed or Folder instance; entries are added on a list or an ADD and removed only on
     * DELETE.
     */
    private Map<String, Feed> activityCache = new HashMap<>();
    private Map<String, Folder> referenceCache = new HashMap<>();

    public TodoProfileInteractor() {
        // query sdk client
        requestClient = ServiceLocator.getSdkClient();
    }

    /**
     * Wraps the to-do's object id in a Board, which is passed to the interceptor as the context of
     * an intercepted comment.
     */
    private Board createBoardContext() {
        return new Board(todo.getObjectId());
    }

    /**
     * Copy to-do to other board
     */
    private void copyTodoTo(String binderId, String assigneeUserId, String assigneeTeamId,
                               boolean preserveTiming, ResultCallback<Todo> callback) {
        // Shared by copyTodo, fetchUserBoard and fetchBoardDetail; the copy targets binderId
        // through to_board_id, while the request's object id stays the source to-do's.
        Log.d(TAG, "copyTodoTo: binderId={}, withExtraData={}", binderId, preserveTiming);

        Request req = new Request("BOARD_COPY_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.put("todo_id", todo.getId());
        req.put("to_board_id", binderId);
        // With preserveTiming, the due and reminder times are copied only when non-zero, so a
        // to-do whose dueTime is 0 sends no due_time key. supress_user_activity is set whenever
        // preserveTiming is true, even if neither time was copied.
        if (preserveTiming) {
            // copy due date
            if (todo.getDueTime() != 0) {
                req.put("due_time", todo.getDueTime());
            }
            // copy reminder
            if (todo.getMyReminderTime() != 0) {
                req.put("reminder_time", todo.getMyReminderTime());
            }
            req.put("supress_user_activity", Boolean.TRUE);
        }
        // Empty or null assignee ids are left out; copyTodo and fetchUserBoard pass empty strings,
        // so their copies carry no assignee keys.
        if (!TextUtils.isEmpty(assigneeUserId)) {
            req.put("assignee_user_id", assigneeUserId);
        }
        if (!TextUtils.isEmpty(assigneeTeamId)) {
            req.put("assignee_team_id", assigneeTeamId);
        }

        Log.d(TAG, "copyTodoTo(), req={}", req);
        requestClient.sendRequest(req, (resp, error) ->
                onCopyTodoResponse(callback, binderId, resp, error));
    }

    private static void onCopyTodoResponse(ResultCallback callback, String boardId, ApiResponse resp, String errorMessage) {
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = resp.getData();
            if (callback != null) {
                String cid = data.getString("todo_id");
                if (!TextUtils.isEmpty(cid)) {
                    // Only these two fields are filled; any other detail of the copy has to be
                    // fetched by the caller.
                    Todo copiedBoard = new Todo();
                    copiedBoard.setObjectId(boardId);
                    copiedBoard.setId(cid);

                    callback.onSuccess(copiedBoard);
                } else {
                    callback.onSuccess(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Simple response handler.
     */
    private static void onSimpleResponse(ResultCallback callback, ApiResponse response, String errorMessage) {
        // Used by saveItems; success is reported with null because these requests return nothing
        // the caller needs.
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Handle activity list notification from server
     */
    private void handleActivitiesUpdate(ApiResponse resp) {
        // Push handler for the activity subscription, called from the listener's onError. A null
        // response is logged and dropped, and a non-success one is ignored without touching the
        // listener.
        if (resp == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }

        // Pushes are grouped into three lists, so the listener gets one call per kind of change
        // rather than one call per entry.
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<Feed> added = new ArrayList<>();
            List<Feed> updated = new ArrayList<>();
            List<Feed> deleted = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                // Each entry carries an id and an operation; entries with any operation value
                // other than ADD, UPDATE or DELETE are skipped.
                List<ResponseData> dataList = data.getList("todo_activities");
                if (dataList != null) {
                    for (ResponseData content : dataList) {
                        String id = content.getString("id");
                        String op = content.getString("operation");
                        // ADD reuses the cached Feed for a known id, so a repeated ADD for id "a1"
                        // reports the same instance twice rather than creating a second one.
                        if ("ADD".equals(op)) {
                            Feed feed = activityCache.get(id);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setId(id);
                                feed.setObjectId(todo.getObjectId());
                                activityCache.put(id, feed);
                            }
                            added.add(feed);
                        } else if ("UPDATE".equals(op)) {
                            // UPDATE reports only feeds already cached by an earlier list or ADD;
                            // unknown ids are dropped.
                            Feed feed = activityCache.get(id);
                            if (feed != null) {
                                updated.add(feed);
                            }
                        } else if ("DELETE".equals(op)) {
                            // DELETE removes the entry from the cache, so a second DELETE for the
                            // same id reports nothing.
                            Feed feed = activityCache.remove(id);
                            if (feed != null) {
                                deleted.add(feed);
                            }
                        }
                    }
                }
            }
            // Each non-empty group is reported once per push, in the order added, updated,
            // deleted. Added feeds go to onBoardsAdded, updated ones to onBoardsLoaded and deleted
            // ones to onBoardsUpdated.
            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onBoardsAdded(added);
                }
                if (!updated.isEmpty()) {
                    listener.onBoardsLoaded(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.onBoardsUpdated(deleted);
                }
            }
        }
    }

    /**
     * Handle server response for list-activity request.
     */
    private void handleActivitiesResponse(ApiResponse resp, ResultCallback<List<Feed>> callback) {
        // Handles the initial reply to the activity list request, called from the listener's
        // onFailure. Every listed id becomes a cached Feed stub holding only id and object id, so
        // later pushes for those ids find it. A null response returns without calling the
        // callback.
        if (resp == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<Feed> list = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> dataList = data.getList("todo_activities");
                if (dataList != null) {
                    for (ResponseData content : dataList) {
                        String id = content.getString("id");
                        // An id that is already cached, for example from an earlier list, returns
                        // the same Feed instance.
                        Feed feed = activityCache.get(id);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setId(id);
                            feed.setObjectId(todo.getObjectId());
                            activityCache.put(id, feed);
                        }
                        list.add(feed);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(list);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Unsubscribe activity list of this to-do.
     */
    private void cancelActivitiesSubscription() {
        // Does nothing when no activity subscription is active, so repeated calls, or calls before
        // loadItems, have no effect.
        if (!TextUtils.isEmpty(activitiesRequestId)) {
            requestClient.unregisterListener(activitiesRequestId);
            activitiesRequestId = null;
        }
    }

    /**
     * Handles renameBoard's reply. With a null callback it returns right after logging; otherwise
     * success is read through isSuccess rather than by comparing the status.
     */
    private static void onSetAssigneeResponse(ResultCallback callback, ApiResponse resp, String errorMessage) {
        Log.d(TAG, "setAssignee(), req={}", resp);
        if(callback == null) {
            return;
        }
        if(resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Unsubscribe comment list of this to-do.
     */
    private void cancelCommentsSubscription() {
        // Same pattern as the activity cancel, applied to the comment request id.
        if (!TextUtils.isEmpty(commentsRequestId)) {
            requestClient.unregisterListener(commentsRequestId);
            commentsRequestId = null;
        }
    }

    /**
     * Used by updateTodo, which reports success itself when the request is accepted, so this
     * handler only forwards failures.
     */
    private static void onUpdateResponse(ResultCallback callback, ApiResponse resp, String errorMessage) {
        if (resp.getStatus() != ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Handle new reference notification from server
     */
    private void handleReferencesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<Folder> added = new ArrayList<>();
            List<Folder> updated = new ArrayList<>();
            List<Folder> deleted = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> dataList = data.getList("todo_references");
                if (dataList != null) {
                    for (ResponseData content : dataList) {
                        String id = content.getString("id");
                        String op = content.getString("operation");
                        // ADD creates and caches a Folder stub for an unseen id. UPDATE reports
                        // only cached ids. DELETE removes the entry from the cache and reports the
                        // removed Folder.
                        if ("ADD".equals(op)) {
                            Folder ref = referenceCache.get(id);
                            if (ref == null) {
                                ref = new Folder();
                                ref.setId(id);
                                ref.setObjectId(todo.getObjectId());
                                referenceCache.put(id, ref);
                            }
                            added.add(ref);
                        } else if ("UPDATE".equals(op)) {
                            Folder ref = referenceCache.get(id);
                            if (ref != null) {
                                updated.add(ref);
                            }
                        } else if ("DELETE".equals(op)) {
                            Folder ref = referenceCache.remove(id);
                            if (ref != null) {
                                deleted.add(ref);
                            }
                        }
                    }
                }
            }
            // Added references go to onEntriesLoaded, updated ones to onEntriesUpdated and deleted
            // ones to onEntriesAdded, each list only when it is non-empty.
            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onEntriesLoaded(added);
                }
                if (!updated.isEmpty()) {
                    listener.onEntriesUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    listener.onEntriesAdded(deleted);
                }
            }
        }
    }

    /**
     * Handle server response for list-reference request.
     */
    private void handleReferencesResponse(ApiResponse resp, ResultCallback<List<Folder>> callback) {
        // Handles the reply to the reference list request, reached through the listener's
        // onFailure; a null response returns without calling the callback.
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<Folder> list = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> dataList = data.getList("todo_references");
                if (dataList != null) {
                    for (ResponseData each : dataList) {
                        String id = each.getString("id");
                        // Every listed id is cached even when it is then left out of the result,
                        // so later UPDATE or DELETE pushes can still find it.
                        Folder ref = referenceCache.get(id);
                        if (ref == null) {
                            ref = new Folder();
                            ref.setId(id);
                            ref.setObjectId(todo.getObjectId());
                            referenceCache.put(id, ref);
                        }
                        // Only references whose getReferenceFiles list is non-null and non-empty
                        // reach the callback. With three listed ids, one of which has no files,
                        // the callback gets two Folders.
                        List<Entity> files = ref.getReferenceFiles();
                        if (files != null && !files.isEmpty()) {
                            list.add(ref);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(list);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Unsubscribe references of to-do.
     */
    private void cancelReferencesSubscription() {
        // Does nothing without an active reference subscription; otherwise it unregisters the
        // listener and clears the id so loadEntries can register a new one.
        if (!TextUtils.isEmpty(referencesRequestId)) {
            requestClient.unregisterListener(referencesRequestId);
            referencesRequestId = null;
        }
    }

    /**
     * Reply handler for updateFlowStep. It returns early when the callback is null; otherwise
     * success gives onSuccess(null) and failure passes on the server's code and message.
     */
    private static void onUpdateFlowStepResponse(ResultCallback callback, ApiResponse resp, String errorMessage) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (callback == null) {
            return;
        }
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private void handleTodoUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleTodoUpdate(), no response content!");
            return;
        }

        // notifications comes here if to-do is updated
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData dataMap = resp.getData();
            if (dataMap != null) {
                List<ResponseData> dataList = dataMap.getList("event");
                if (dataList != null) {
                    for (ResponseData data : dataList) {
                        String event = data.getString("name");
                        if("TODO_UPDATED".equals(event)) {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        } else if("TODO_DELETED".equals(event)) {
                            if (listener != null) {
                                listener.onCancelled();
                            }
                        } else if("TODO_REMINDER_UPDATED".equals(event)) {
                            if (listener != null) {
                                listener.onFinished();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Started by openBoard. The SUBSCRIBE_BOARD_TODO request carries the to-do's id as item id and
     * the to-do's object id.
     */
    private void subscribeTodo() {
        Request req = new Request("SUBSCRIBE_BOARD_TODO");

        // register listener handler if not yet
        if (TextUtils.isEmpty(subscriptionRequestId)) {
            // The listener is registered only while no subscription id is stored, so a second
            // openBoard reuses the existing id and listener rather than registering another.
            // Pushes arrive through onError, and onFailure is left empty.
            subscriptionRequestId = UUID.randomUUID().toString();
            requestClient.registerListener(subscriptionRequestId, new SdkClient.FailureCallback() {
                @Override
                public void onError(ApiResponse resp, String msg) {
                    handleTodoUpdate(resp);
                }
                @Override
                public void onFailure(ApiResponse resp, String msg) {
                }
            });
        }
        // The same id keys both the request and the registered listener, which is how pushes for
        // this request reach handleTodoUpdate.
        req.setRequestId(subscriptionRequestId);
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.setSubscribe(true);

        Log.d(TAG, "subscribe(), req={}", req);
        // Passed to cancelRequest, the same call loadItems and loadEntries use for their subscribe
        // requests; no reply handler is attached here.
        requestClient.cancelRequest(req);
        // ignore response silently
    }

    /**
     * Does nothing unless subscribeTodo has stored an id; release calls it last of its four
     * cleanups.
     */
    private void unsubscribeTodo() {
        if (!TextUtils.isEmpty(subscriptionRequestId)) {
            Request req = new Request("UNSUBSCRIBE_BOARD_TODO");
            // The unsubscribe request gets a fresh id and a null callback, so its response is
            // ignored. The stored id is then handed to unregisterListener and cleared.
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(todo.getId());
            req.setObjectId(todo.getObjectId());

            Log.d(TAG, "unsubscribe(), req={}", req);
            requestClient.sendRequest(req, null);
            requestClient.unregisterListener(subscriptionRequestId);
            subscriptionRequestId = null;
        }
    }

    /**
     * Create a copy of the to-do for the specified binder.
     */
    public void copyTodo(Board board, ResultCallback<Todo> callback) {
        // Plain copy with no assignee and no timing, so the due time, the reminder and the
        // activity flag are not sent.
        copyTodoTo(board.getBoardId(), "", "", false, callback);
    }

    public void deleteReferenceWithFeed(Folder ref, boolean suppressFeed, ResultCallback<Void> callback) {
        Request req = new Request("TODO_DELETE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        String[] ids = new String[]{
                ref.getId()
        };
        req.put("todo_references", ids);
        req.put("supress_feed", suppressFeed);

        Log.d(TAG, "deleteReference(), req={}", req);
        // Both outcomes are handled inside onError by checking the reply status.
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Release UI and request resources.
     */
    @Override
    public void release() {
        cancelCommentsSubscription();
        cancelActivitiesSubscription();
        cancelReferencesSubscription();
        unsubscribeTodo();

        // Clearing view stops later comment calls from taking the interceptor path.
        view = null;
    }

    @Override
    public void bindListener(MessageInterceptor view) {
        this.view = view;
    }

    /**
     * Update item's metadata
     */
    public void updateTodo(String name, String note, boolean suppressFeed, ResultCallback<Void> callback) {
        // Sends name and note together in one UPDATE_TODO request, together with the feed flag.
        Request req = new Request("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("name", name);
        req.put("note", note);
        req.put("supress_feed", suppressFeed);

        Log.d(TAG, "update: req={}", req);
        // Success is reported as soon as sendRequest accepts the request, and the reply handler
        // only forwards failures. A rejected update can therefore yield onSuccess followed by
        // onError2.
        boolean sent = requestClient.sendRequest(req, (resp, errorMessage) -> {
            onUpdateResponse(callback, resp, errorMessage);
        }).isAccepted();
        // sent is false when sendRequest does not accept the request; in that case no success is
        // reported here.
        if(sent && callback != null) {
            callback.onSuccess(null);
        }
    }

    @Override
    public void subscribe4(DataListener<ChatSettings> sender) {
        // not supported
    }

    public void updateEditorType(int editableType, int completableType,
                                 ResultCallback<Void> callback) {
        // Changes only the two editor-type integers, using the same UPDATE_TODO request type.
        Request req = new Request("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("editable_editor_type", editableType);
        req.put("completable_editor_type", completableType);

        Log.d(TAG, "updateEditorType: req={}", req);
        // Unlike updateTodo, success here waits for the server's reply.
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Fetch the history list.
     */
    @Override
    public void loadItems(ResultCallback<List<Feed>> callback) {
        // always cancel previous subscription firstly
        cancelActivitiesSubscription();

        Request req = new Request("RETRIEVE_LIST");
        // A fresh id is drawn after the old one has been unregistered, so this class keeps at most
        // one activity listener registered.
        activitiesRequestId = UUID.randomUUID().toString();
        // One listener serves both kinds of traffic: pushes go to onError and on to
        // handleActivitiesUpdate, while the initial list goes to onFailure and on to
        // handleActivitiesResponse with this call's callback.
        requestClient.registerListener(activitiesRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                // handle new todo updates
                handleActivitiesUpdate(resp);
            }

            @Override
            public void onFailure(ApiResponse resp, String msg) {
                // handle history subscription requests
                handleActivitiesResponse(resp, callback);
            }
        });
        req.setRequestId(activitiesRequestId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        // feed-specific property
        req.put("property", "todo_activities");

        Log.d(TAG, "subscribeActivities(), req={}", req);
        // Handed to cancelRequest, as in subscribeTodo and loadEntries; results come back only
        // through the listener registered above.
        requestClient.cancelRequest(req);
    }

    public void updateFlowStep(String name, String description, long dueDate, Boolean needUserConfirm,
                               String assigneeUserId, String assigneeTeamId,
                               int editorType, int completorType,
                               TempBoard tmpi, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        WorkflowStep step = todo.getWorkflowStep();
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflow());
        req.put("step_id", step.getId());
        // An empty or null name is left out of both the step fields and the nested to-do JSON. A
        // null needUserConfirm counts as false for is_parallel_with_prev_step.
        if (!TextUtils.isEmpty(name)) {
            req.put("name", name);
        }
        // step's metadata
        req.put("is_parallel_with_prev_step", needUserConfirm != null && needUserConfirm);
        // to-do's metadata
        JSONObject json = new JSONObject();
        try {
            if(!TextUtils.isEmpty(name)) {
                json.put("name", name);
            }
            if(description != null) {
                json.put("note", description);
            }
            if(dueDate != 0) {
                json.put("due_date", dueDate);
            }
            // Both editor types are written on every call, so the nested object is empty only if a
            // JSONException cuts the block short.
            json.put("editable_editor_type", editorType);
            json.put("completable_editor_type", completorType);

            if(!TextUtils.isEmpty(assigneeUserId)) {
                json.put("assignee_user_id", assigneeUserId);
            }
            if(!TextUtils.isEmpty(assigneeTeamId)) {
                json.put("assignee_team_id", assigneeTeamId);
            }
            // Without a TempBoard that carries an id, the step's stored temporary board id and
            // view token are used, along with the to-do's own sequence. With such a TempBoard, its
            // ids are sent and the sequence comes from its to-do.
            if (tmpi == null || TextUtils.isEmpty(tmpi.getTmpBoardId())) {
                // using pre-defined ephemeral board
                req.put("tmp_board_id", step.getTmpBoardId());
                req.put("tmp_board_view_token", step.getTmpBoardViewToken());
                json.put("sequence", todo.getSequence());
            } else {
                // using the given ephemeral board
                req.put("tmp_board_id", tmpi.getTmpBoardId());
                req.put("tmp_board_view_token", tmpi.getTmpBoardViewToken());
                // If the TempBoard has no to-do, no sequence is written and only a warning is
                // logged; the request still goes out.
                TaskEntity item = tmpi.getTodo();
                if(item != null) {
                    json.put("sequence", item.getSequence());
                } else {
                    Log.w(TAG, "updateFlowStep: invalid to-do obj!");
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        if (json.length() > 0) {
            req.put("todo", json.toString());
        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        requestClient.sendRequest(req, (resp, errorMessage) ->
                onUpdateFlowStepResponse(callback, resp, errorMessage));
    }

    /**
     * Fetch the reference list.
     */
    @Override
    public void loadEntries(ResultCallback<List<Folder>> callback) {
        // always cancel previous subscription firstly
        cancelReferencesSubscription();

        // Reference counterpart of loadItems: the previous reference listener is dropped first,
        // then a new random id keys both the listener and the request.
        Request req = new Request("RETRIEVE_LIST");
        referencesRequestId = UUID.randomUUID().toString();
        // Keyed by the request id set below. Update pushes go to handleReferencesUpdate and the
        // initial list goes to handleReferencesResponse.
        requestClient.registerListener(referencesRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                // handle new reference updates
                handleReferencesUpdate(resp);
            }

            @Override
            public void onFailure(ApiResponse resp, String msg) {
                // handle reference subscription requests
                handleReferencesResponse(resp, callback);
            }
        });
        req.setRequestId(referencesRequestId);
        req.setObjectId(todo.getObjectId());
        req.setItemId(todo.getId());
        req.setSubscribe(true);
        // feed-specific property
        req.put("property", "todo_references");

        Log.d(TAG, "subscribeReferences(), req={}", req);
        requestClient.cancelRequest(req);
    }

    /**
     * Rename the to-do item.
     */
    public void updateName(String name, boolean suppressFeed, ResultCallback<Void> callback) {
        // The empty-name check throws before any request is built, so callers get an exception
        // rather than onError2.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be empty!");
        }

        Request req = new Request("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("name", name);
        req.put("supress_feed", suppressFeed);

        // As in updateTodo, acceptance by sendRequest triggers onSuccess right away and the reply
        // handler only reports failures.
        boolean sent = requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                if (resp.getStatus() != ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        }).isAccepted();
        if(sent && callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Delete the given comment.
     */
    @Override
    public void addEntry(Note entry, ResultCallback<Void> callback) {
        // delete comment
        Request req = new Request("DELETE_TODO_COMMENT");
        // The comment's id goes in comment_id, while the item id is the to-do's rather than the
        // comment's.
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("comment_id", entry.getId());

        Log.d(TAG, "deleteComment: req={}", req);
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Update the to-do item's note.
     */
    @Override
    public void updateBoard(String note, boolean suppressFeed, boolean notifyNow, ResultCallback<Void> callback) {
        // Only note and supress_feed are sent. notifyNow chooses when success is reported: true
        // reports it once the send is accepted, false waits for the server's success reply.
        Request req = new Request("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("note", note);
        req.put("supress_feed", suppressFeed);

        boolean sent = requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                if (resp.getStatus() != ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else {
                    // With notifyNow false this is the only place success is reported. With
                    // notifyNow true, the block below reports it and this branch stays silent, so
                    // success is never reported twice.
                    if(!notifyNow && callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        }).isAccepted();
        // With notifyNow true, success is reported as soon as sendRequest accepts the request,
        // before any server reply.
        if(sent && notifyNow && callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Create the reference for the given pages and files.
     */
    @Override
    public void saveItems(List<Entity> items, boolean suppressFeed, ResultCallback<Void> callback) {
        // A null or empty list returns without sending a request and without calling the callback.
        if(items == null || items.isEmpty()) {
            Log.w(TAG, "createReferences(), no pages or files!");
            return;
        }

        List<String> fileIds = new ArrayList<>();
        List<String> pageIds = new ArrayList<>();
        // Items are split by runtime type, and anything that is neither a FileItem nor a
        // BinderPage is dropped. With two files and one page, fileIds gets two ids and pageIds
        // gets one.
        for(Entity item : items) {
            if(FileItem.class.isInstance(item)) {
                fileIds.add(item.getId());
            } else if(BinderPage.class.isInstance(item)) {
                pageIds.add(item.getId());
            }
        }
        Request req = new Request("TODO_CREATE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // Empty groups are left out; if every item was dropped, the request still goes out
        // carrying only supress_feed.
        if(!fileIds.isEmpty()) {
            req.put("files", fileIds);
        }
        if(!pageIds.isEmpty()) {
            req.put("pages", pageIds);
        }
        req.put("supress_feed", suppressFeed);

        Log.d(TAG, "createReferences: req={}", req);
        requestClient.sendRequest(req, (resp, errorMessage) ->
                onSimpleResponse(callback, resp, errorMessage));
    }

    /**
     * Delete to-do.
     */
    @Override
    public void refresh(ResultCallback<Void> callback) {
        Request req = new Request("DELETE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        req.put("todo_id", todo.getId());

        Log.d(TAG, "deleteTodo(), req={}", req);
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delete the given reference.
     */
    @Override
    public void deleteEntry(Folder entry, ResultCallback<Void> callback) {
        // delete reference
        deleteReferenceWithFeed(entry, false, callback);
    }

    /**
     * Assign the to-do to specific user or org member.
     */
    @Override
    public void updateSettings(User assignee, boolean suppressFeed, boolean passive, boolean notifyNow,
                              ResultCallback<Void> callback) {
        // Assigns through ASSIGN_TODO. passive goes out as is_reassign, and notifyNow picks when
        // success is reported, as in updateBoard.
        Request req = new Request("ASSIGN_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        // With a null assignee, only is_reassign and supress_feed are sent.
        if (assignee != null) {
            req.put("assignee_user_id", assignee.getUserId());
            req.put("assignee_item_id", assignee.getId());
            // A BoardCollaborator whose isOwner is true sends its group id as assignee_team_id,
            // and an OrgMember sends it as team_id. Any other user sends only the user and item
            // ids.
            if (BoardCollaborator.class.isInstance(assignee) &&
                    ((BoardCollaborator) assignee).isOwner()) {
                // user is a team
                req.put("assignee_team_id", assignee.getGroupId());
            } else if (OrgMember.class.isInstance(assignee)) {
                // user is a member in a team
                req.put("team_id", assignee.getGroupId());
            }
        }
        req.put("is_reassign", passive);
        req.put("supress_feed", suppressFeed);

        Log.d(TAG, "assignTo: req={}", req);
        // Errors always come from the reply. Success comes from the reply when notifyNow is false,
        // or from acceptance of the send when it is true.
        boolean sent = requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                if (resp.getStatus() != ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else {
                    if(!notifyNow && callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        }).isAccepted();
        if(sent && notifyNow && callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Update to-do's favorite status.
     */
    @Override
    public void setSync(boolean value, boolean notifyNow, ResultCallback<Void> callback) {
        // Sets is_favorite with the same notifyNow timing as updateBoard; no supress_feed key is
        // sent here.
        Request req = new Request("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("is_favorite", value);

        boolean sent = requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                if (resp.getStatus() != ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else {
                    if(!notifyNow && callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        }).isAccepted();
        if(sent && notifyNow && callback != null) {
            callback.onSuccess(null);
        }
    }

    @Override
    public void fetchUserBoard(UserBinder userBinder, ResultCallback<Todo> callback) {
        // A null userBinder sends nothing and never calls the callback.
        if (userBinder != null) {
            copyTodoTo(userBinder.getBoardId(), "", "", false, callback);
        }
    }

    /**
     * Assign the to-do to specific user or org member.
     */
    @Override
    public void renameBoard(String assigneeUserId, String assigneeTeamId, ResultCallback<Void> callback) {
        // Reassigns through TRANSFER_ACTIONS: a JSON array holds one action naming this to-do's
        // id, and the current and new owners go out as from and to fields.
        Request req = new Request("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(todo.getObjectId());
        JSONArray actions = new JSONArray();
        JSONObject details = new JSONObject();
        try {
            details.put("item_id", todo.getId());
            actions.put(details);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if(callback != null) {
                // A failure while composing the JSON is reported as error code 2022, and no
                // request is sent.
                callback.onError2(2022, "compose request body error");
            }
            return;
        }
        // The old owner comes from the to-do's assignee. A team owner (isOwner true) is sent as
        // from_team with its group id, any other assignee as from_user with its user id, and
        // nothing is sent when there is no assignee.
        BoardCollaborator oldOwner = todo.getAssignee();
        if(oldOwner != null) {
            if(oldOwner.isOwner()) {
                req.put("from_team", oldOwner.getGroupId());
            } else {
                req.put("from_user", oldOwner.getUserId());
            }
        }
        // Empty target ids are omitted, so passing both as empty sends only the from side and the
        // action list.
        if(!TextUtils.isEmpty(assigneeUserId)) {
            req.put("to_user", assigneeUserId);
        }
        if(!TextUtils.isEmpty(assigneeTeamId)) {
            req.put("to_team", assigneeTeamId);
        }
        req.put("todos", actions);

        Log.d(TAG, "setAssignee(), req={}", req);
        // Uses ServiceLocator.getSdkClient(), the same source the constructor uses for
        // requestClient.
        ServiceLocator.getSdkClient().sendRequest(req, (resp, errMsg) -> {
            onSetAssigneeResponse(callback, resp, errMsg);
        });
    }

    @Override
    public void loadFeed(long date, boolean suppressFeed, boolean notifyNow, ResultCallback<Void> callback) {
        // Sets due_time to date; deleteBoard reuses this method with suppressFeed false and
        // notifyNow true.
        Request req = new Request("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("due_time", date);
        req.put("supress_feed", suppressFeed);

        Log.d(TAG, "setDueDate(), req={}", req);
        // Success timing follows the notifyNow rule shared with updateBoard; errors come only from
        // the reply.
        boolean sent = requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                if (resp.getStatus() != ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else {
                    if(!notifyNow && callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        }).isAccepted();
        if(sent && notifyNow && callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Edit the given comment belonging to this binder.
     */
    @Override
    public void createEntry(Note comment, String text, String richText, List<String> mentionedUsers,
                           Conversation meetup, ChatSettings settings, ResultCallback<Void> callback) {
        // A null comment or empty text is logged and the method returns without calling the
        // callback.
        if(comment == null) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }
        if(TextUtils.isEmpty(text)) {
            Log.w(TAG, "<text> cannot be empty!");
            return;
        }

        // With a bound interceptor and no Conversation, a text message carrying the comment's
        // custom info is built and handed to the interceptor, together with a BoardTask holding
        // all the arguments. This call then returns without sending anything.
        if(view != null && meetup == null) {
            Conversation message = new Conversation();
            message.setMessageType(MessageType.TextMessage);
            message.setCustomInfo(comment.getCustomInfo());
            message.setOffline(true);

            try {
                // build() runs before intercept. Any exception from either is only logged, so the
                // callback is not called on that path.
                Conversation claimed = message.build();
                view.intercept(createBoardContext(), message,
                        new BoardTask(this, claimed, comment, text, richText, mentionedUsers,
                                settings, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        // With a comment sender and no settings, a ChatSettings built from the text is passed with
        // a SearchTask to onData and this call returns. Passing non-null settings skips this step.
        if(commentSender != null && settings == null) {
            settings = new ChatSettings(text);
            commentSender.onData(settings, new SearchTask(this,
                    comment, text, richText, mentionedUsers, meetup, settings, callback));
            return;
        }

        // On the direct path, the comment's own id is the item id, while the object id stays the
        // to-do's.
        Request req = new Request("UPDATE_TODO_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(comment.getId());
        req.setObjectId(todo.getObjectId());
        req.put("text", text);
        if(!TextUtils.isEmpty(richText)) {
            req.put("rich_text", richText.trim());
        }
        if(mentionedUsers != null && !mentionedUsers.isEmpty()) {
            req.put("mentioned_user_ids", mentionedUsers);
        }
        // On this path is_modified is sent as true on every call, and rich text is trimmed before
        // sending.
        req.put("is_modified", Boolean.TRUE);
        // custom_info is sent only when the Conversation reports custom info and that info is
        // non-empty.
        if (meetup != null && meetup.hasCustomInfo() &&
                !TextUtils.isEmpty(meetup.getCustomInfo())) {
            req.put("custom_info", meetup.getCustomInfo());
        }

        Log.d(TAG, "updateComment(), req={}", req);
        // Sent with submitRequest rather than sendRequest, like comment creation in searchBoards;
        // the reply drives onSuccess or onError2.
        requestClient.submitRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Create a copy of the to-do for the specified binder.
     */
    @Override
    public void fetchBoardDetail(Board board, String assigneeUserId, String assigneeTeamId,
                            boolean preserveTiming, ResultCallback<Todo> callback) {
        // Full copy: forwards the assignee ids and preserveTiming to copyTodoTo unchanged.
        copyTodoTo(board.getBoardId(), assigneeUserId, assigneeTeamId, preserveTiming, callback);
    }

    /**
     * Open to-do.
     */
    @Override
    public void openBoard(Todo board, BoardListener listener) {
        // Both fields are set before the null check, so a null to-do or listener still replaces
        // the previous ones but starts no subscription.
        this.todo = board;
        this.listener = listener;
        if (todo == null || listener == null) {
            return;
        }
        subscribeTodo();
    }

    /**
     * Create a text or voice comment on the to-do.
     */
    @Override
    public void searchBoards(String text, String richText, List<String> mentionedUsers,
                                   String filePath, long duration, Conversation meetup,
                                   ChatSettings settings, ResultCallback<Note> callback) {
        // An empty or null filePath means a text comment; any non-empty path makes it a voice
        // comment.
        boolean isText = TextUtils.isEmpty(filePath);
        // With a bound interceptor and no Conversation, a text or voice message is built and
        // passed along with a FeedTask holding all the arguments. Nothing is sent here, and
        // exceptions are only logged.
        if(view != null && meetup == null) {
            Conversation message = new Conversation();
            message.setMessageType(isText ? MessageType.TextMessage : MessageType.VoiceMessage);
            try {
                Conversation claimed = message.build();
                view.intercept(createBoardContext(), message,
                        new FeedTask(this, claimed, text, richText, mentionedUsers, filePath,
                                duration, settings, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        // Only text comments go through the comment sender; voice comments skip it.
        if (isText) {
            if(commentSender != null && settings == null) {
                settings = new ChatSettings(text);
                commentSender.onData(settings, new FeedListTask(this, text, richText,
                        mentionedUsers, filePath, duration, meetup, settings, callback));
                return;
            }
        }

        // The request type follows isText: CREATE_TODO_COMMENT for text and UPLOAD_TODO_COMMENT
        // for voice.
        String req = isText ? "CREATE_TODO_COMMENT" : "UPLOAD_TODO_COMMENT";
        Request apiRequest = new Request(req);
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setItemId(todo.getId());
        apiRequest.setObjectId(todo.getObjectId());
        if(!TextUtils.isEmpty(filePath)) {
            // Voice comments send the absolute path of a copy made by FileUtils.toCacheFile in the
            // app cache directory, plus the duration. Text comments must carry text, which is
            // checked only here, after the interceptor and comment-sender branches above.
            String voiceFile = FileUtils.toCacheFile(filePath, new File(AppContext.getCacheDirPath())).getAbsolutePath();
            apiRequest.put("path", voiceFile);
            apiRequest.put("duration", duration);
        } else {
            if(TextUtils.isEmpty(text)) {
                throw new IllegalArgumentException("createComment(), <text> must not be empty!");
            }
        }
        // Text is optional for voice, so a voice comment with empty text sends no text key.
        if(!TextUtils.isEmpty(text)) {
            apiRequest.put("text", text);
        }
        if(!TextUtils.isEmpty(richText)) {
            apiRequest.put("rich_text", richText.trim());
        }
        if(mentionedUsers != null && !mentionedUsers.isEmpty()) {
            apiRequest.put("mentioned_user_ids", mentionedUsers);
        }
        if (meetup != null && meetup.hasCustomInfo() &&
                !TextUtils.isEmpty(meetup.getCustomInfo())) {
            apiRequest.put("custom_info", meetup.getCustomInfo());
        }

        Log.d(TAG, "createComment: req={}", apiRequest);
        requestClient.submitRequest(apiRequest, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    Note comment = null;
                    // On success, the new comment id is read from item_id and wrapped in a Note
                    // with the to-do's object id; a success with no data gives onSuccess(null).
                    if (data != null) {
                        String commentId = data.getString("item_id");
                        comment = new Note();
                        comment.setId(commentId);
                        comment.setObjectId(todo.getObjectId());
                    }
                    if (callback != null) {
                        callback.onSuccess(comment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteBoard(long date, ResultCallback<Void> callback) {
        // Routes to loadFeed with suppressFeed false and notifyNow true, so success is reported
        // once the due-time update is accepted for sending.
        loadFeed(date, false, true, callback);
    }

    @Override
    public void removeItems(List<Entity> items, ResultCallback<Void> callback) {
        // Routes to saveItems with suppressFeed false, which creates references for the given
        // files and pages.
        saveItems(items, false, callback);
    }

    @Override
    public void markRead(long date, boolean notifyNow, ResultCallback<Void> callback) {
        Request req = new Request("TODO_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("reminder_time", date);

        Log.d(TAG, "setReminderMe(), req={}", req);
        boolean sent = requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String msg) {
                if (resp.getStatus() != ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                } else {
                    if(!notifyNow && callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        }).isAccepted();
        if(sent && notifyNow && callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Update to-do's complete status.
     */
    @Override
    public void setMuted(boolean completed, ResultCallback<Void> callback) {
        // Sets is_complete through UPDATE_TODO and waits for the server reply before reporting
        // anything.
        Request req = new Request("UPDATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(todo.getId());
        req.setObjectId(todo.getObjectId());
        req.put("is_complete", completed);

        Log.d(TAG, "markCompleted: req={}", req);
        requestClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                // On success the callback runs first, then an Envelope with the to-do's object id
                // and sequence is posted on the default EventBus.
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    // 514: marked completed, 513: marked uncompleted
                    Envelope envelope = Envelope.createWithExtra(todo.getObjectId(),
                            completed ? 514 : 513,
                            todo.getSequence());
                    EventBus.getDefault().post(envelope);
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
