/*
 * Turns operations on one bound transaction into protocol Request objects sent through the
 * SdkClient, and turns each ApiResponse back into a ResultCallback call or an EntryListener
 * notification. fetchTransaction has to run first, because nearly every method reads the stored
 * transaction's object id and item id while building its request. Two long-lived subscriptions,
 * one for transaction references and one for steps, are registered under random request ids kept
 * in fields, and release and unsubscribeReferences unregister them. Reference pushes pass through
 * referenceCache, which maps reference ids to Folder instances so that later update and delete
 * operations report the same objects. One-shot requests each get a fresh UUID and a static handler
 * that maps success or an error code and message onto the callback.
 */
package app.interactor;

import android.text.TextUtils;

import settings.BoardOptions;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.FolderItem;
import app.model2.Transaction;
import app.model2.TxnResource;
import app.model2.WorkflowStep;
import app.network.SdkClient;
import app.text.StringUtils;
import app.workflow.ServiceLocator;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

/*
 * 
 * <p>
 * WorkspaceService implementation with API request
 * </p>
 * 
 */
public class TransactionInteractor implements WorkspaceService {

    /**
     * Tag passed to every Log call in this class, so all request and response logs of this
     * interactor can be filtered together.
     */
    private static final String TAG = "BinderTransactionInteractor";

    /**
     * Fetched once in the constructor and used for every request except uploadFile, which asks
     * ServiceLocator for the client again.
     */
    private final SdkClient client;

    // subscription request ids
    private String referencesRequestId;
    /**
     * Id of the steps subscription. A non-empty value means a listener is registered under it, so
     * clearCache and release unregister it before the id is replaced or cleared.
     */
    private String stepsRequestId;

    /**
     * Set by fetchTransaction and used only by the subscription handlers. When it is null, pushes
     * still update referenceCache but no notification is delivered.
     */
    private EntryListener listener;

    /**
     * Keyed by reference id. Entries are added when a listing or an ADD push yields a folder that
     * passes the type filter, and removed only by a DELETE push. An UPDATE push is reported only
     * for ids already in the cache, so updates for unknown ids are dropped.
     */
    private Map<String, Folder> referenceCache;
    /**
     * Null until fetchTransaction runs. Request builders dereference it without a check, so
     * calling them earlier throws a NullPointerException.
     */
    private Transaction transaction;
    /**
     * Written by loadEntriesFiltered. When true, both reference handlers skip the filter that
     * otherwise keeps only folders of type 0 or 5.
     */
    private boolean retrieveAll = false;

    /**
     * Starts with an empty cache and no subscriptions; none exists until loadEntriesFiltered or
     * clearCache registers one.
     */
    public TransactionInteractor() {
        referenceCache = new HashMap<>();
        this.client = ServiceLocator.getSdkClient();
    }

    /**
     * Unregisters both subscriptions and nulls their ids, so calling release twice is harmless.
     * referenceCache, listener and transaction are left as they are.
     */
    @Override
    public void release() {
        if (!StringUtils.isEmpty(stepsRequestId)) {
            // remove the listener
            client.unregisterListener(stepsRequestId);
            stepsRequestId = null;
        }
        if (!StringUtils.isEmpty(referencesRequestId)) {
            // remove the listener
            client.unregisterListener(referencesRequestId);
            referencesRequestId = null;
        }
    }

    /**
     * Delegates with all set to false, so only folders of type 0 or 5 reach the cache and the
     * callback.
     */
    @Override
    public void loadEntries(final ResultCallback<List<Folder>> callback) {
        loadEntriesFiltered(false, callback);
    }

    /**
     * Sends all given step ids in one request under step_ids; handleReopenStepResult turns the
     * reply into onSuccess(null) or onError2 with the server's code and message.
     */
    @Override
    public void deleteEntries(List<String> entries, ResultCallback<Void> callback) {
        Request req = new Request("REOPEN_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("step_ids", entries);

        Log.d(TAG, "reopen step, req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleReopenStepResult(callback, resp, reqId1));
    }

    /**
     * Replaces any earlier reference subscription: the old listener is removed first, so responses
     * to the old id no longer reach these handlers and only one reference subscription is live at
     * a time.
     */
    @Override
    public void loadEntriesFiltered(boolean all, final ResultCallback<List<Folder>> callback) {
        // Stored before the new subscription is made, so every response to it is filtered with
        // this setting.
        this.retrieveAll = all;
        unsubscribeReferences();
        Request req = new Request("RETRIEVE_LIST");
        referencesRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is issued, so replies
        // tagged with that id already have a destination when they come back.
        client.registerListener(referencesRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleReferencesUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String reqId) {
                handleReferencesResponse(response, callback);
            }
        });
        // The request carries the same id as the registered listener; this pairing is how the
        // client can route replies to it.
        req.setRequestId(referencesRequestId);
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        // Marks the request as a subscription on the transaction_references property instead of a
        // one-shot read.
        req.setSubscribe(true);
        req.put("property", "transaction_references");
        Log.d(TAG, "subscribeReferences(), req={}", req);
        client.cancelRequest(req);
    }

    /**
     * Thin wrapper over addComment with customAction set to null, so btn_id is always sent and
     * status is sent only when fillDataStatus is zero or more.
     */
    public void submitStepData(Transaction.TransactionStep step, Transaction.Action action,
                               int fillDataStatus, String customData, ResultCallback<Void> callback) {
        addComment(step, action, fillDataStatus, null, customData, callback);
    }

    /**
     * Delegates with status 0, which searchAggregated reads as no status change; the other
     * sentinels pass through unchanged.
     */
    @Override
    public void searchEntries(String title, String subTitle, long dueDate,
                              Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder,
                              String customData, EntryMatcher matcher, boolean forceGenerateFeed,
                              boolean forceGenerateReopenFeed, ResultCallback<Boolean> callback) {
        searchAggregated(title, subTitle, dueDate, 0, hasCustomFolder, customFolderName, createAttachmentFolder,
                customData, matcher, forceGenerateFeed, forceGenerateReopenFeed, callback);
    }

    /**
     * Registers a resource by name, URL and client UUID on the bound transaction; the reply maps
     * onto the callback with a null success value.
     */
    public void uploadResource(TxnResource resource, ResultCallback<Void> callback) {
        // UPLOAD_TRANSACTION_RESOURCE_URL
        Request req = new Request("UPLOAD_TRANSACTION_RESOURCE_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.put("name", resource.getName());
        req.put("url", resource.getUri());
        req.put("client_uuid", resource.getClientUuid());

        Log.d(TAG, "uploadResource: req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleUploadResourceResult(callback, resp, reqId1));
    }

    /**
     * The request carries only the transaction's ids; the outcome is reported through
     * handleResetResult.
     */
    @Override
    public void refresh(final ResultCallback<Void> callback) {
        Request req = new Request("RESET_TRANSACTION_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        Log.d(TAG, "reset: req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleResetResult(callback, resp, reqId1));
    }

    /**
     * The reminder time is passed through unchanged under reminder_time, with no range check here.
     */
    @Override
    public void removeEntry(long reminderTime, ResultCallback<Void> callback) {
        Request req = new Request("TRANSACTION_SET_REMINDER");

        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("reminder_time", reminderTime);

        Log.d(TAG, "setReminderTime, req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleSetReminderResult(callback, resp, reqId1));
    }

    /**
     * Links a file to the transaction by its id; is_reply carries the flag as given. Unlike the
     * other builders, this one fetches the client from ServiceLocator at call time.
     */
    @Override
    public void uploadFile(FileItem file, boolean replyTransactionId, ResultCallback<Void> callback) {
        Request req = new Request("CREATE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("file_id", file.getId());
        req.put("is_reply", replyTransactionId);
        Log.d(TAG, "createReferences, req={}", req);
        ServiceLocator.getSdkClient().sendRequest(req,
                (resp, reqId) -> handleCreateReferenceResult(callback, resp, reqId));
    }

    /**
     * Only the object id is set on the request itself; the transaction id travels inside the
     * transactions array as one entry shaped like {item_id, steps:[step id]}.
     */
    @Override
    public void updateItem(Transaction.TransactionStep item, String fromUser, String toUser, Boolean forceGenerateFeed,
                           ResultCallback<Void> callback) {
        Request req = new Request("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());

        JSONArray trnDataArray = new JSONArray();
        JSONObject itemObject  = new JSONObject();
        // If building the JSON fails, the callback receives error 2022 and the method returns
        // before anything is sent.
        try {
            itemObject.put("item_id", transaction.getId());

            JSONArray stepArray = new JSONArray();
            stepArray.put(item.getId());

            itemObject.put("steps", stepArray);
            trnDataArray.put(itemObject);
        } catch (JSONException exception) {
            Log.w(TAG, "compose JSON error", exception);
            if (callback != null) {
                callback.onError2(2022, "compose request body error");
            }
            return;
        }

        // The current assignee decides the source field: an owner is sent as its group id under
        // from_team, anyone else as its user id under from_user. With no assignee, neither field
        // is present.
        BoardCollaborator assignee = item.getAssignee();
        if (assignee != null) {
            if (assignee.isOwner()) {
                req.put("from_team", assignee.getGroupId());
            } else {
                req.put("from_user", assignee.getUserId());
            }
        }

        if (!TextUtils.isEmpty(fromUser)) {
            req.put("to_user", fromUser);
        }

        if (!TextUtils.isEmpty(toUser)) {
            req.put("to_team", toUser);
        }

        req.put("transactions", trnDataArray);
        req.put("supress_feed", forceGenerateFeed);
        Log.d(TAG, "setAssignee(), req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleSetAssigneeResult(callback, resp, reqId1));
    }

    /**
     * Builds a partial update where each argument has its own no-change sentinel: null for title
     * and subTitle, -1 for dueDate, 0 for status, and empty for customData. An empty but non-null
     * title is still sent, so it replaces the current title.
     */
    @Override
    public void searchAggregated(String title, String subTitle, long dueDate, int status,
                                 Boolean hasCustomFolder, String customFolderName, boolean createAttachmentFolder, String customData,
                                 EntryMatcher matcher, boolean forceGenerateFeed, boolean forceGenerateReopenFeed,
                                 ResultCallback<Boolean> callback) {
        Request req = new Request("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        // Only edits that set changed can trigger a send. hasCustomFolder, customFolderName and
        // createAttachmentFolder are added to the request but never set it, so on their own they
        // do not cause a request.
        boolean changed = false;
        if (null != title) {
            Log.d(TAG, "updateBaseObj: title changed");
            req.put("title", title);
            changed = true;
        }
        if (null != subTitle) {
            Log.d(TAG, "updateBaseObj: description changed");
            req.put("sub_title", subTitle);
            changed = true;
        }
        // A dueDate of 0 is sent here as a real value; createBoard uses 0, not -1, as its
        // no-change value.
        if (dueDate != -1) {
            Log.d(TAG, "updateBaseObj: due date changed");
            req.put("expiration_date", dueDate);
            changed = true;
        }
        if (status != 0) {
            Log.d(TAG, "updateBaseObj: set status");
            req.put("status", status);
            changed = true;
        }

        if (hasCustomFolder != null) {
            req.put("has_custom_folder", hasCustomFolder);
        }

        if (!TextUtils.isEmpty(customFolderName)) {
            req.put("custom_folder_name", customFolderName);
        }

        if (createAttachmentFolder) {
            req.put("create_attachment_folder", Boolean.TRUE); // this no update
        }

        if (!TextUtils.isEmpty(customData)) {
            Log.d(TAG, "updateBaseObj: set custom data");
            req.put("custom_data", customData);
            changed = true;
        }

        // The matcher fills the two arrays from the current transaction. Only a true result adds
        // them, empty arrays are omitted, json_data defaults to an empty object when absent, and a
        // true match counts as a change even when both arrays stay empty.
        if (matcher != null) {
            JSONArray steps = new JSONArray();
            JSONArray stepGroups = new JSONArray();
            if (matcher.matches(transaction, steps, stepGroups)) {
                if (steps.length() > 0) {
                    req.put("steps", steps);
                }

                if (stepGroups.length() > 0) {
                    req.put("step_groups", stepGroups);
                }

                if (req.get("json_data") == null) {
                    req.put("json_data", new JSONObject());
                }

                changed = true;
            }
        }

        Log.d(TAG, "updateBaseObj: forceGeneratingFeed={}", forceGenerateFeed);
        // Both feed flags are added whenever they are set. forceGenerateFeed alone is enough to
        // send the request, while forceGenerateReopenFeed alone is not.
        if (forceGenerateFeed) {
            req.put("force_generate_feed", Boolean.TRUE);
        }

        if (forceGenerateReopenFeed) {
            req.put("force_generate_reopen_feed", Boolean.TRUE);
        }

        // The callback gets TRUE through handleUpdateBaseObjResult after a successful send, or
        // FALSE at once when nothing was sent. For example, with title null, subTitle null,
        // dueDate -1, status 0, no matcher and forceGenerateFeed false, no request goes out and
        // onSuccess(FALSE) runs synchronously; with a null callback nothing happens at all.
        if (changed || forceGenerateFeed) {
            Log.d(TAG, "updateBaseObj: req={}", req);
            client.sendRequest(req, (resp, reqId1) -> handleUpdateBaseObjResult(callback, resp, reqId1));
        } else if (callback != null) {
            Log.d(TAG, "updateBaseObj: no data changed");
            callback.onSuccess(Boolean.FALSE);
        }
    }

    /**
     * Records that the given step was viewed; stepId is sent as given and the reply maps onto the
     * callback with a null success value.
     */
    @Override
    public void loadBoard(String stepId, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_TRANSACTION_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("step_id", stepId);

        Log.d(TAG, "updateTransactionViewTime, req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleUpdateViewTimeResult(callback, resp, reqId1));
    }

    /**
     * Subscribes to the steps property of the bound transaction, first unregistering any earlier
     * steps listener so that only one stays registered. referenceCache is not touched.
     */
    @Override
    public void clearCache() {
        if (!StringUtils.isEmpty(stepsRequestId)) {
            // remove the listener
            client.unregisterListener(stepsRequestId);
        }
        stepsRequestId = UUID.randomUUID().toString();
        // Only one of the two callbacks forwards to handleStepsUpdate; the other discards the
        // response.
        client.registerListener(stepsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleStepsUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {

            }
        });

        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(stepsRequestId);
        req.setItemId(transaction.getId());
        req.setObjectId(transaction.getObjectId());
        req.put("property", "steps");
        req.setSubscribe(true);
        client.cancelRequest(req);
    }

    /**
     * Updates the workflow step behind the transaction, not the transaction itself. Its ids come
     * from transaction.getWorkflowStep(), which must be non-null, and feed is dereferenced without
     * a check, so a null step or null feed throws.
     */
    @Override
    public void createBoard(String title, String subtitle, long dueDate, Boolean hasCustomFolder,
                            String customFolderName, Boolean isParallel, BoardOptions feed, ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());

        WorkflowStep step = transaction.getWorkflowStep();
        req.setObjectId(step.getObjectId());
        req.setItemId(step.getWorkflow());
        req.put("step_id", step.getId());

        if (!TextUtils.isEmpty(title)) {
            req.put("name", title);
        }

        // A null isParallel is sent as false, so the flag is present on every request this method
        // sends.
        req.put("is_parallel_with_prev_step", isParallel != null && isParallel.booleanValue());

        // Transaction fields are collected into a nested object that is sent as a JSON string.
        // Here dueDate 0 means no change, and subtitle is sent even when empty, as long as it is
        // not null.
        JSONObject trnObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(title)) {
                trnObj.put("title", title);
            }

            if (subtitle != null) {
                trnObj.put("sub_title", subtitle);
            }

            if (dueDate != 0) {
                trnObj.put("expiration_date", dueDate);
            }

            if (hasCustomFolder != null) {
                trnObj.put("has_custom_folder", hasCustomFolder);
            }

            if (!TextUtils.isEmpty(customFolderName)) {
                trnObj.put("custom_folder_name", customFolderName);
            }

            JSONArray stepArray = new JSONArray();
            // With a template board id, its view token is added too, and the sequence and step
            // list come from the feed's transaction. The local variable hides the field, so those
            // steps are not taken from the bound transaction.
            if (!TextUtils.isEmpty(feed.getTmpBoardId())) {
                req.put("tmp_board_id", feed.getTmpBoardId());
                req.put("tmp_board_view_token", feed.getTmpBoardViewToken());
                Transaction transaction = feed.getTransaction();
                if (transaction != null) {
                    trnObj.put("sequence", transaction.getSequence());
                    fillFlowStepRequest(transaction, stepArray);
                    trnObj.put("steps", stepArray);
                } else {
                    Log.w(TAG, "updateFlowStep: invalid transaction obj!");
                }
            }

            if (!TextUtils.isEmpty(feed.getCustomData())) {
                trnObj.put("custom_data", feed.getCustomData());
            }

            if (!TextUtils.isEmpty(feed.getSubType())) {
                trnObj.put("sub_type", feed.getSubType());
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }

        // The nested object is attached only when it has at least one field. For example, with an
        // empty title, null subtitle, dueDate 0, null hasCustomFolder, no template board, no
        // custom data and no sub type, the request carries only step_id and
        // is_parallel_with_prev_step.
        if (trnObj.length() > 0) {
            req.put("transaction", trnObj.toString());
        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        client.sendRequest(req, (resp, reqId) -> handleUpdateFlowStepResult(callback,
                resp, reqId));
    }

    /**
     * Sends the ids of the given folders for removal as references; an empty list sends an empty
     * references array. referenceCache is not changed here, because entries leave it only when
     * handleReferencesUpdate sees a DELETE operation.
     */
    @Override
    public void saveEntries(List<Folder> entries, ResultCallback<Void> callback) {
        ArrayList<String> resources = new ArrayList<String>(entries.size());
        for (Folder folder : entries) {
            resources.add(folder.getId());
        }

        Request req = new Request("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());

        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("references", resources);
        Log.d(TAG, "delete references, req={}", req);

        client.sendRequest(req, (resp, reqId) -> {
            handleDeleteReferenceResult(callback, resp, reqId);
        });
    }

    /**
     * Reopens the bound transaction; force_generate_reopen_event is added only when the flag is
     * true and omitted otherwise.
     */
    @Override
    public void updateNotification(boolean forceGenerateFeed, ResultCallback<Void> callback) {
        Request req = new Request("REOPEN_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        if (forceGenerateFeed) {
            req.put("force_generate_reopen_event", Boolean.TRUE);
        }

        Log.d(TAG, "reopen: req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleReopenTransactionResult(callback, resp, reqId1));
    }

    /**
     * Only stores the two values and sends nothing. Binding a different transaction does not reset
     * existing subscriptions or referenceCache, so callers that switch transactions need release
     * and a fresh load.
     */
    @Override
    public void fetchTransaction(Transaction transaction, WorkspaceService.EntryListener listener) {
        this.transaction = transaction;
        this.listener = listener;
    }

    /**
     * Moves the transaction's attachments into the destination folder identified by dest.getId();
     * dest must be non-null.
     */
    @Override
    public void submitRequest(FolderItem dest, ResultCallback<Void> callback) {
        //MOVE_TRANSACTION_ATTACHMENT
        Request req = new Request("MOVE_TRANSACTION_ATTACHMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("to_folder_id", dest.getId());

        Log.d(TAG, "moveAttachments: req={}", req);
        client.sendRequest(req, (resp, reqId) -> handleMoveAttachmentsResult(callback, resp, reqId));
    }

    /**
     * Submits a step with custom_data and supress_feed set to TRUE and without btn_id or status.
     * customData is put as given, even when empty, unlike addComment.
     */
    @Override
    public void moveItem(Transaction.TransactionStep step, Transaction.Action action, String customData,
                         ResultCallback<Void> callback) {
        //SUBMIT_TRANSCATION_STEP
        Request req = new Request("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("step_id", step.getId());
        req.put("custom_data", customData);
        req.put("supress_feed", Boolean.TRUE);

        Log.d(TAG, "submitStepCustomData, req={}", req);
        client.sendRequest(req, (resp, reqId) -> handleSubmitStepCustomDataResult(callback, resp, reqId));
    }

    /**
     * Traces through searchEntries to searchAggregated with status 0, so only dueDate can count as
     * a change. For example, dueDate -1 gives onSuccess(FALSE) with no request, and any other
     * value sends expiration_date and gives TRUE on success.
     */
    @Override
    public void checkExists(long dueDate, ResultCallback<Boolean> callback) {
        searchEntries(null, null, dueDate, null, null, false, null, null, false, false, callback);
    }

    /**
     * Submits a step action. btn_id is omitted only when customAction contains
     * MANUAL_COMPLETE_ACTION, so action may be null only in that case. A negative status is left
     * out; for example, status -1 with that custom action sends only step_id and custom_action,
     * plus custom_data when it is non-empty.
     */
    @Override
    public void addComment(Transaction.TransactionStep step, Transaction.Action action,
                           int status, String customAction, String customData, ResultCallback<Void> callback) {
        //SUBMIT_TRANSCATION_STEP
        Request req = new Request("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        req.put("step_id", step.getId());
        if (TextUtils.isEmpty(customAction) || !customAction.contains("MANUAL_COMPLETE_ACTION"))
            req.put("btn_id", action.id);

        if (status >= 0) {
            req.put("status", status);
        }

        if (!TextUtils.isEmpty(customAction)) {
            req.put("custom_action", customAction);
        }

        if (!TextUtils.isEmpty(customData)) {
            req.put("custom_data", customData);
        }

        Log.d(TAG, "submit step, req={}", req);
        client.sendRequest(req, (resp, reqId1) -> handleSubmitStepResult(callback, resp, reqId1));
    }

    /**
     * Orders steps by ascending sequence. Long.compare avoids the overflow that subtracting two
     * longs could cause.
     */
    private static int compareSequence(Transaction.TransactionStep s1, Transaction.TransactionStep s2) {
        return Long.compare(s1.getSequence(), s2.getSequence());
    }

    /**
     * Same reference cleanup as in release. Clearing the id keeps the next call from unregistering
     * an id that is already gone.
     */
    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesRequestId)) {
            // remove the listener
            client.unregisterListener(referencesRequestId);
            referencesRequestId = null;
        }
    }

    /**
     * Every static handler below follows this pattern: log the response, skip a null callback,
     * then call onSuccess or onError2. The response itself is dereferenced, so a null response
     * throws a NullPointerException.
     */
    private static void handleCreateReferenceResult(ResultCallback callback,
                                                    ApiResponse resp, String reqId) {
        Log.d(TAG, "createReferences, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Handles incremental reference pushes, where each entry has an id and an operation of ADD,
     * UPDATE or DELETE; unknown operations and non-success statuses are ignored. New folders are
     * created with only their id and the transaction's object id.
     */
    private void handleReferencesUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Folder> newList = new ArrayList<>();
            List<Folder> changedList = new ArrayList<>();
            List<Folder> deletedList = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> references = data.getList("transaction_references");
                if (references != null) {
                    for (ResponseData r : references) {
                        String ref = r.getString("id");
                        String op = r.getString("operation");
                        // An ADD for an id already in the cache reuses that Folder, so it is
                        // reported again without a second cache entry.
                        if ("ADD".equals(op)) { // reference added
                            Folder folder = referenceCache.get(ref);
                            if (folder == null) {
                                folder = new Folder();
                                folder.setId(ref);
                                folder.setObjectId(transaction.getObjectId());
                                if (retrieveAll || folder.getType() == 0
                                        || folder.getType() == 5) {
                                    referenceCache.put(ref, folder); // put in cache
                                }
                            }

                            if (retrieveAll || folder.getType() == 0
                                    || folder.getType() == 5) {
                                newList.add(folder);
                            }
                        } else if ("UPDATE".equals(op)) {
                            Folder folder = referenceCache.get(ref);
                            if (folder != null) {
                                changedList.add(folder);
                            }
                        } else if ("DELETE".equals(op)) {
                            Folder folder = referenceCache.remove(ref);
                            if (folder != null) {
                                deletedList.add(folder);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (!newList.isEmpty()) {
                    listener.onEntriesLoaded(newList);
                }

                if (!changedList.isEmpty()) {
                    listener.onEntriesUpdated(changedList);
                }

                if (!deletedList.isEmpty()) {
                    listener.onEntriesAdded(deletedList);
                }
            }
        }
    }

    /**
     * Builds the initial reference list with the same cache-and-filter rules, but a folder is
     * returned only if its reference file list is non-empty. A null response returns without
     * calling the callback, while an error status is forwarded through onError2.
     */
    private void handleReferencesResponse(ApiResponse response, ResultCallback<List<Folder>> callback) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Folder> changedList = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> references = data.getList("transaction_references");
                if (references != null) {
                    for (ResponseData r : references) {
                        String ref = r.getString("id");
                        Folder folder = referenceCache.get(ref);
                        if (folder == null) {
                            folder = new Folder();
                            folder.setId(ref);
                            folder.setObjectId(transaction.getObjectId());
                            if (retrieveAll || folder.getType() == 0
                                    || folder.getType() == 5) {
                                referenceCache.put(ref, folder); // put in cache
                            }
                        }

                        if (retrieveAll || folder.getType() == 0
                                || folder.getType() == 5) {
                            List<Entity> list = folder.getReferenceFiles();
                            if (list != null && !list.isEmpty()) {
                                changedList.add(folder);
                            }
                        }
                    }
                }
            }

            // Sorts ascending by sequence, so folders with sequences 7, 2 and 5 are delivered as
            // 2, 5, 7.
            Collections.sort(changedList, new Comparator<Folder>() {
                @Override
                public int compare(Folder folder, Folder folder2) {
                    return Long.compare(folder.getSequence(), folder2.getSequence());
                }
            });

            if (callback != null) {
                callback.onSuccess(changedList);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Creates a fresh TransactionStep for each pushed entry from the transaction's object id and
     * the entry id; step objects are not cached. Notifications are sent only when the response
     * carries data, and the log label inside names folders although steps are handled.
     */
    private void handleStepsUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Transaction.TransactionStep> changedList = new ArrayList<>();
            List<Transaction.TransactionStep> newList = new ArrayList<>();
            List<Transaction.TransactionStep> deletedList = new ArrayList<>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> steps = data.getList("steps");
                if (steps != null) {
                    for (ResponseData r : steps) {
                        String id = r.getString("id");
                        Transaction.TransactionStep step = new Transaction.TransactionStep(transaction.getObjectId(), id);
                        String op = r.getString("operation");
                        if ("ADD".equals(op)) { // step added
                            newList.add(step);
                        } else if ("UPDATE".equals(op)) {
                            changedList.add(step);
                        } else if ("DELETE".equals(op)) {
                            deletedList.add(step);
                        }
                    }
                }

                if (listener != null) {
                    if (!newList.isEmpty()) {
                        listener.onItemsUpdated(newList);
                    }

                    if (!changedList.isEmpty()) {
                        listener.onItemsRemoved(changedList);
                    }

                    if (!deletedList.isEmpty()) {
                        listener.onItemsLoaded(deletedList);
                    }
                }
            }
        }
    }

    /**
     * Reports the delete request's outcome only; the cache changes through the reference
     * subscription, not here.
     */
    private static void handleDeleteReferenceResult(final ResultCallback callback,
                                                    ApiResponse resp, String reqId) {
        Log.d(TAG, "delete references, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleMoveAttachmentsResult(ResultCallback callback,
                                                    ApiResponse resp, String reqId) {
        Log.d(TAG, "moveAttachments: response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Success passes null, so callers can learn only whether the reopen worked, not any returned
     * data.
     */
    private static void handleReopenTransactionResult(ResultCallback callback,
                                                      ApiResponse resp, String reqId) {
        Log.d(TAG, "reopen: response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            // success
            callback.onSuccess(null);
        } else {
            // failed
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleReopenStepResult(ResultCallback callback,
                                        ApiResponse resp, String reqId) {
        Log.d(TAG, "reopen step, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Sorts the list returned by getSteps in place before writing it, so steps with sequences 3, 1
     * and 2 are written as 1, 2, 3, and that order remains in the list afterwards. order_number is
     * written as a string.
     */
    public static void fillFlowStepRequest(Transaction transaction, JSONArray stepArray) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            List<Transaction.TransactionStep> steps = transaction.getSteps();
            Collections.sort(steps, TransactionInteractor::compareSequence);
            for (Transaction.TransactionStep step : steps) {
                JSONObject object = new JSONObject();
                object.put("sequence", step.getSequence());
                object.put("order_number", String.valueOf(step.getOrderNumber()));
                BoardCollaborator assign = step.getAssignee();
                // An owner or an assignee with a non-empty group id is written as a team, and
                // anyone else as a user. A step without an assignee throws a NullPointerException,
                // which the JSONException catch does not handle.
                if (assign.isOwner() || !TextUtils.isEmpty(assign.getGroupId())) {
                    object.put("assignee_team_id", assign.getGroupId());
                } else {
                    object.put("assignee_user_id", assign.getUserId());
                }
                object.put("actions", step.getActions());
                object.put("type", step.getType());
                stepArray.put(object);
            }
        } catch (JSONException ex) {
            Log.w(TAG, "", ex);
        }
    }

    private static void handleResetResult(final ResultCallback callback,
                                          ApiResponse resp, String reqId) {
        Log.d(TAG, "reset: response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleSetAssigneeResult(ResultCallback callback,
                                                ApiResponse resp, String reqId) {
        Log.d(TAG, "setAssignee(), req={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleSetReminderResult(ResultCallback callback,
                                                ApiResponse resp, String reqId) {
        Log.d(TAG, "setReminderTime, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleSubmitStepResult(ResultCallback callback,
                                               ApiResponse resp, String reqId) {
        Log.d(TAG, "submit step, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleSubmitStepCustomDataResult(ResultCallback callback,
                                                         ApiResponse resp, String reqId) {
        Log.d(TAG, "submitStepCustomData, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Success reports TRUE, which tells callers of searchAggregated that a request was really
     * sent, as opposed to the FALSE returned when nothing changed.
     */
    private static void handleUpdateBaseObjResult(ResultCallback callback,
                                                  ApiResponse resp, String reqId) {
        Log.d(TAG, "updateBaseObj: resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            // success
            callback.onSuccess(Boolean.TRUE);
        } else {
            // failed
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Reports the result of the request built by createBoard; success passes null.
     */
    private static void handleUpdateFlowStepResult(ResultCallback callback,
                                                   ApiResponse resp, String reqId) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            // success
            callback.onSuccess(null);
        } else {
            // failed
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void handleUpdateViewTimeResult(ResultCallback callback,
                                                   ApiResponse resp, String reqId) {
        Log.d(TAG, "updateTransactionViewTime, resp={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Reports the result of the request built by uploadResource; success passes null.
     */
    private static void handleUploadResourceResult(ResultCallback callback,
                                                   ApiResponse resp, String reqId) {
        Log.d(TAG, "uploadResource: response={}", resp);
        if (callback == null) {
            return;
        }

        if (resp.isSuccess()) {
            // success
            callback.onSuccess(null);
        } else {
            // failed
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }
}
