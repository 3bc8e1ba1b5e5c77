/*
 * Builds and sends transaction requests on behalf of one board set through setBoard: copying a
 * transaction, attaching files, creating, deleting references and deleting a transaction. Each
 * request gets a random UUID as its request id and the board's id as its object id. It goes out
 * through client.sendRequest, and a handler turns the ApiResponse into onSuccess or onError2 on
 * the caller's callback. fetchItems and updateItems implement ItemFetcher by passing to the
 * attachment and copy paths. setBoard has to be called first, because several paths read board
 * without a null check.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.Transaction;
import app.model2.User;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import data.ActionData;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interactor for {@link Transaction}
 */
public class TransactionListInteractor implements ItemFetcher {

    private static final String TAG = "TransactionListInteractor";

    /**
     * Fetched once from ServiceLocator and used for every request this instance sends.
     */
    private final SdkClient client = ServiceLocator.getSdkClient();

    /**
     * Only addAttachments and createTransaction check this for null, reporting 406. updateItems,
     * deleteReferences, deleteTransaction and handleTransactionResponse read it directly.
     */
    private Board board;

    /**
     * Must precede any request method; it can be changed between calls, and a pending create
     * response then uses the new board.
     */
    public void setBoard(Board board) {
        this.board = board;
    }

    /**
     * Add a attachment to a board from file.
     *
     * @param toBoard     The target board. If not specified, then it will attach to itself.
     * @param transaction The transaction object.
     * @param file        The file object.
     * @param page        The attachment type; 5 marks a support file.
     * @param callback    The callback object.
     */
    @Override
    public void fetchItems(final Board toBoard, final Transaction transaction, final FileItem file, final int page, final String customData, final ResultCallback<List<Folder>> callback) {
        Log.d(TAG, "addAttachmentTo: ");
        // Wraps the single file in a one-element list, so it goes through the same board and empty
        // checks and the same request as addAttachments.
        addAttachments(toBoard, transaction, Collections.singletonList(file), page, customData, callback);
    }


    /**
     * Copy transaction to another board
     *
     * @param fromTransaction The transaction object.
     * @param toBoard         The target board.
     * @param assignees       The list of assignee for the copied transaction.
     * @param suppressActivity   Whether to suppress activity notification.
     * @param callback        The callback object.
     */
    @Override
    public void updateItems(final Transaction fromTransaction, final Board toBoard,
                            final List<User> assignees, final boolean suppressActivity, final ResultCallback<Transaction> callback) {
        Log.d(TAG, "copyTransactionTo: ");
        // The request's object is the current board and the transaction is named by id; the
        // destination goes separately in to_board_id.
        Request request = new Request("COPY_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getBoardId());
        request.put("transaction_id", fromTransaction.getId());

        // Step assignments are sent only for a non-empty assignee list; copyTransaction passes
        // null, so its copies carry no steps field.
        if (assignees != null && !assignees.isEmpty()) {
            List<Transaction.TransactionStep> steps = fromTransaction.getSteps();
            if (!steps.isEmpty()) {
                JSONArray json_steps = new JSONArray();
                try {
                    Iterator<Transaction.TransactionStep> tsIterator = steps.iterator();
                    // The index pairs steps with assignees in order and stops at whichever list
                    // ends first. Example: 3 steps and 2 assignees send entries for steps 0 and 1
                    // only. 2 steps and 5 assignees ignore the last three assignees.
                    for (int i = 0; tsIterator.hasNext(); i++) {
                        Transaction.TransactionStep step = tsIterator.next();
                        if (i >= assignees.size()) {
                            break;
                        }

                        JSONObject json_step = new JSONObject();
                        json_step.put("step_id", step.getId());

                        User user = assignees.get(i);
                        // An owner BoardCollaborator is assigned as a team through its group id;
                        // any other user is assigned through its user id.
                        if (user instanceof BoardCollaborator && ((BoardCollaborator) user).isOwner()) {
                            json_step.put("assignee_team_id", user.getGroupId());
                        } else {
                            json_step.put("assignee_user_id", user.getUserId());
                        }
                        json_steps.put(json_step);
                    }
                    // The array is attached only once every step has been built. A JSONException
                    // skips this put, and the request is then sent without steps.
                    request.put("steps", json_steps);
                } catch (JSONException e) {
                    Log.w(TAG, "", e);
                }
            }
        }

        // to board id
        request.put("to_board_id", toBoard.getBoardId());

        // The flag is added only when true and is otherwise left out of the request entirely.
        if(suppressActivity)
            request.put("supress_user_activity", true);
        Log.d(TAG, "copyTransactionTo: req={}", request);
        // toBoard goes into the handler so that the returned Transaction is bound to the target
        // board rather than the current one.
        client.sendRequest(request, (resp, requestId) -> handleCopyResponse(callback, toBoard, resp, requestId));
    }

    /**
     * Add a attachment to a board from file.
     *
     * @param toBoard     The target board. If not specified, then it will attach to itself.
     * @param transaction The transaction object.
     * @param files        The file objects.
     * @param page        The attachment type; 5 marks a support file.
     * @param customData  The custom data.
     * @param callback    The callback object.
     */
    public void addAttachments(final Board toBoard, final Transaction transaction, final List<FileItem> files, final int page, final String customData,
                               final ResultCallback<List<Folder>> callback) {
        Log.d(TAG, "addAttachmentTo: ");
        // Both errors return before any request is built; a null callback just means the failure
        // is only logged.
        if (board == null) {
            Log.w(TAG, "addAttachmentTo: invalid binder object");
            if (callback != null) {
                callback.onError2(406, "invalid binder object");
            }
            return;
        }

        // Checked after the board, so a missing board reports 406 even when the list is empty.
        if (files.isEmpty()) {
            Log.d(TAG, "addAttachmentTo: invalid file objects");
            if (callback != null) {
                callback.onError2(400, "invalid file objects");
            }
            return;
        }

        Request request = new Request("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        // A null toBoard makes the attachment target the current board itself.
        request.setObjectId(board.getBoardId());

        // to board id
        request.put("to_board_id", toBoard != null ? toBoard.getBoardId() : board.getBoardId());

        // transaction sequence id
        request.put("transaction_sequence", transaction.getSequence());

        // Only null is left out here; an empty string is still sent, unlike createTransaction,
        // which skips empty values.
        if (customData != null)
            request.put("custom_data", customData);

        // Always sent as a boolean: page 5 gives true and any other value, such as 0, gives false.
        request.put("is_support_file", page == 5);

        // File ids are sent in the order of the input list.
        List<String> fileIds = new ArrayList<>();
        for (FileItem file : files) {
            fileIds.add(file.getId());
        }
        request.put("files", fileIds);

        // transaction is captured so that each returned reference can be given the transaction's
        // object id.
        client.sendRequest(request,
                (resp, requestId) -> handleReferencesResponse(transaction, callback, resp, requestId));
    }

    /**
     * Copy a transaction to another binder
     *
     * @param fromTransaction The {@link Transaction} to be copied
     * @param toBoard         The target binder.
     * @param suppressActivity   Whether to suppress activity notification.
     * @param callback        The callback object.
     */
    public void copyTransaction(final Transaction fromTransaction, final Board toBoard, final boolean suppressActivity,
                                final ResultCallback<Transaction> callback) {
        // Passing null assignees skips the step block in updateItems, so only the transaction id,
        // the target board and the optional flag are sent.
        updateItems(fromTransaction, toBoard, null, suppressActivity, callback);
    }

    /**
     * Create transaction from action data.
     *
     * @param actionData The action data.
     * @param callback   The callback object.
     */
    public void createTransactionFromData(final ActionData actionData, final ResultCallback<Transaction> callback) {
        // Always a non-template, so is_template is left out of the request.
        createTransaction(actionData, false, callback);
    }

    /**
     * Create transaction.
     *
     * @param actionData The action data.
     * @param isTemplate The flag indicates whether the created transaction is a template.
     * @param callback   The callback object.
     */
    public void createTransaction(final ActionData actionData,
                                  final boolean isTemplate,
                                  final ResultCallback<Transaction> callback) {
        Log.d(TAG, "createTransaction: actionData={}", actionData);
        // Same 406 early return as addAttachments, before any request field is built.
        if (board == null) {
            Log.w(TAG, "createTransaction: invalid binder object");
            if (callback != null) {
                callback.onError2(406, "invalid binder object");
            }
            return;
        }

        Request request = new Request("CREATE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getBoardId());

        // is_template is sent only when true and never as false.
        if (isTemplate) {
            request.put("is_template", true);
        }

        request.put("type", actionData.type);
        if (!TextUtils.isEmpty(actionData.subType)) {
            request.put("sub_type", actionData.subType);
        }
        // title and subTitle must be non-null because they are trimmed; surrounding whitespace is
        // removed before sending.
        request.put("title", actionData.title.trim());
        request.put("sub_title", actionData.subTitle.trim());
        request.put("expiration_date", actionData.expirationDate);
        // Every created transaction is sent with the fixed status 10.
        request.put("status", 10);
        request.put("steps", actionData.getStepsJson());
        // The folder name is sent only together with has_custom_folder, and neither is sent when
        // the flag is false.
        if (actionData.hasCustomFolder) {
            request.put("has_custom_folder", true);
            request.put("custom_folder_name", actionData.customFolderName);
        }
        // customData and card are omitted when null or empty.
        if (!TextUtils.isEmpty(actionData.customData)) {
            request.put("custom_data", actionData.customData);
        }
        if (!TextUtils.isEmpty(actionData.card)) {
            request.put("card", actionData.card);
        }

        JSONArray stepGroups = actionData.getStepGroupsJson();
        // A null step-groups array only logs and leaves the field out.
        if (stepGroups != null) {
            request.put("step_groups", stepGroups);
        } else {
            Log.d(TAG, "createTransaction: no step groups");
        }

        Log.d(TAG, "createTransaction: req={}", request);
        client.sendRequest(request,
                (response, requestId) -> handleTransactionResponse(callback, response, requestId));
    }

    /**
     * Delete references in the transaction.
     *
     * @param transaction The target transaction.
     * @param files       The list of file objects.
     * @param callback    The callback object.
     */
    public void deleteReferences(final Transaction transaction, final List<Folder> files,
                                 final ResultCallback<Void> callback) {
        // Presized to the input, with the ids kept in input order; an empty list still sends a
        // request with no references.
        List<String> fileIds = new ArrayList<>(files.size());
        for (Folder fl : files) {
            fileIds.add(fl.getId());
        }
        Request request = new Request("DELETE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getBoardId());
        // This path names the transaction through the item id; deleteTransaction puts it in the
        // transaction_id field instead.
        request.setItemId(transaction.getId());
        request.put("references", fileIds);

        Log.d(TAG, "delete attachment, req={}", request);
        client.sendRequest(request,
                (resp, requestId) -> handleDeleteAttachmentResponse(callback, resp, requestId));
    }

    /**
     * Delete transaction.
     *
     * @param transaction The transaction object.
     * @param callback    The callback object.
     */
    public void deleteTransaction(final Transaction transaction, final ResultCallback<Void> callback) {
        // No board null check is made here, so setBoard must have been called.
        Request request = new Request("DELETE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getBoardId());
        request.put("transaction_id", transaction.getId());

        Log.d(TAG, "delete transaction, req={}", request);
        client.sendRequest(request,
                (response, requestId) -> handleDeleteTransactionResponse(callback, response, requestId));
    }

    /**
     * Static, so it relies only on its arguments. The callback is checked before anything is
     * built, so no Transaction is made without one. A success with no data calls onSuccess(null).
     */
    private static void handleCopyResponse(final ResultCallback<Transaction> callback,
                                           final Board toBoard, ApiResponse response, String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                Transaction ts = null;
                ResponseData resp = response.getData();
                if (resp != null) {
                    ts = Transaction.create(toBoard.getBoardId(), resp.getString("transaction_id"));
                }

                callback.onSuccess(ts);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void handleReferencesResponse(final Transaction transaction,
                                                 final ResultCallback<List<Folder>> callback, ApiResponse response, String requestId) {
        // A success always delivers a list, which is empty when the data or the
        // transaction_references list is missing. Example: ids a and b give two Folders, each with
        // its id and the transaction's object id.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Folder> references = new ArrayList<>();
            ResponseData resp = response.getData();
            if (resp != null) {
                List<String> ids = resp.getStringList("transaction_references");
                if (ids != null) {
                    for (String id : ids) {
                        Folder ref = new Folder();
                        ref.setId(id);
                        ref.setObjectId(transaction.getObjectId());
                        references.add(ref);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(references);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * An instance method because it reads board when the response arrives, not when the request
     * was sent.
     */
    private void handleTransactionResponse(final ResultCallback<Transaction> callback, ApiResponse response,
                                           String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            Transaction ts = null;
            ResponseData resp = response.getData();
            if (resp != null) {
                ts = Transaction.create(board.getBoardId(), resp.getString("transaction_id"));
            }
            if (callback != null) {
                callback.onSuccess(ts);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void handleDeleteAttachmentResponse(final ResultCallback<Void> callback,
                                                       ApiResponse response, String requestId) {
        Log.d(TAG, "delete attachment, resp={}", response);
        // With no callback the response is only logged.
        if (callback == null)
            return;

        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private static void handleDeleteTransactionResponse(final ResultCallback<Void> callback,
                                                        ApiResponse response, String requestId) {
        Log.d(TAG, "delete transaction, resp={}", response);

        // Like the attachment handler, it uses isSuccess and logs the response before anything
        // else.
        if (callback == null)
            return;

        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }
}
