/*
 * Sends signature-document requests to the SDK client and turns each response into a
 * ResultCallback result. Each public method builds a Request with a fresh random request id,
 * usually with the board as object id and the signature or element as item id. It passes the
 * response to a static on* handler that calls onSuccess or onError2. The stateful part begins with
 * init, which stores the signature file and a listener. loadReferences then registers a listener
 * for the file's reference folders, keeps them in a cache keyed by id, and forwards pushed changes
 * to the listener until release unregisters it. setSigner2, setDueDate and loadReferences read the
 * stored file, so init must come first.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.Entity;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.PageElement;
import app.model2.SignDocument;
import app.model2.SigneeElements;
import app.model2.SignatureElement;
import app.model2.Submission;
import app.model2.User;
import app.model2.Board;

import app.network.SdkClient;

import app.text.StringUtils;

import app.workflow.ServiceLocator;

import app.feed.FeedAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

/**
 * Only the reference methods and setSigner2/setDueDate depend on instance state; the other request
 * builders use just their arguments and the shared client.
 */
public class SignatureInteractorImpl implements FeedListView {
    private static final String TAG = "SignatureInteractorImpl";
    /**
     * Taken once when the object is built; updatePageElements and updateSigneeElements instead ask
     * ServiceLocator for the client at each call.
     */
    private final SdkClient client = ServiceLocator.getSdkClient();

    /**
     * Set by init; supplies the board id and signature id for setSigner2, setDueDate and the
     * reference requests.
     */
    private SignDocument signatureFile;
    /**
     * Cache of reference folders keyed by reference id, shared by the initial list handler and the
     * pushed-update handler so both return the same Folder instance for one id.
     */
    private Map<String, Folder> references = new HashMap<>();
    /**
     * Id under which the reference listener is registered with the client; null or empty means no
     * listener is registered.
     */
    private String requestId;
    private FeedListViewListener listener;

    /**
     * On success the callback gets a SignDocument holding only the target board id and the new
     * signature id taken from the response. If signature_id is empty the call still counts as
     * success and the callback gets null, so callers must handle a null result.
     */
    private static void onCopySignatureFile(String toBoardId, ResultCallback<SignDocument> callback, ApiResponse resp, String userData) {
        Log.i(TAG, "copySignatureFile, response={}", resp);
        if (resp.isSuccess()) {
            String signatureId = resp.getData().getString("signature_id");
            if (!StringUtils.isEmpty(signatureId)) {
                SignDocument sigFile = new SignDocument();
                sigFile.setBoardId(toBoardId);
                sigFile.setId(signatureId);
                if (callback != null) {
                    callback.onSuccess(sigFile);
                }
            } else {
                if (callback != null) {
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
     * The source board goes in as the request's object id and the target board in the body.
     * toBoardId is captured so the handler can stamp it on the returned document, because the
     * response carries only the new id.
     */
    public void copySignatureFile(final String fromBoardId, final String toBoardId, String signatureId, boolean asTemplate, final ResultCallback<SignDocument> callback) {
        Request req = new Request("COPY_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(fromBoardId);
        req.put("signature_id", signatureId);
        req.put("to_board_id", toBoardId);
        req.put("is_template", asTemplate);

        Log.i(TAG, "copySignatureFile, req={}", req);

        client.sendRequest(req, (resp, userData) -> onCopySignatureFile(toBoardId, callback, resp, userData));
    }

    private static void onCreateReplyReferences(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "createReplyReferences, resp={}", resp);
        // A null callback means the response is only logged.
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Links a file to a signature document: the document is addressed by board id and signature
     * id, and the body carries the file id.
     */
    public void createReplyReferences(SignDocument mSignatureFile, FileItem fileItem, ResultCallback<Void> callback) {
        Request req = new Request("CREATE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mSignatureFile.getBoardId());
        req.setItemId(mSignatureFile.getId());
        req.put("file_id", fileItem.getId());

        Log.d(TAG, "createReplyReferences, req={}", req);

        client.sendRequest(req, (resp, userData) -> onCreateReplyReferences(callback, resp, userData));
    }

    private static void onDeleteReferences(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "deleteReferences, resp={}", resp);
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * notes must not be null because its size is read at once. An empty list still sends a request
     * with an empty references array.
     */
    public void deleteReferences(SignDocument mSignatureFile, List<Folder> notes, ResultCallback<Void> callback) {
        List<String> refIds = new ArrayList<>(notes.size());
        for (Folder note : notes) {
            refIds.add(note.getId());
        }
        Request req = new Request("DELETE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mSignatureFile.getBoardId());
        req.setItemId(mSignatureFile.getId());

        req.put("references", refIds);

        Log.d(TAG, "deleteReferences, req={}", req);

        client.sendRequest(req, (resp, userData) -> onDeleteReferences(callback, resp, userData));
    }

    private static void onDeleteSignatureElements(ResultCallback callback, ApiResponse resp, String userData) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }

    }

    /**
     * A null or empty element list is only logged and the method returns without sending, so the
     * callback is never invoked in that case.
     */
    public void deleteSignatureElements(String boardId, String itemId, List<SignatureElement> elements, ResultCallback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        Request req = new Request("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(itemId);
        req.setObjectId(boardId);

        List<String> elementIds = new ArrayList<>();
        for (SignatureElement element : elements) {
            elementIds.add(element.getId());
        }
        req.put("elements", elementIds);

        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        client.sendRequest(req, (resp, userData) -> {
            onDeleteSignatureElements(callback, resp, userData);
        });
    }

    /**
     * This handler calls the callback without a null check, as onResetSignatureStatus does, so
     * reopenSignatureFile and resetSignatureStatus need a non-null callback.
     */
    private static void onReopenSignatureFile(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "reopenSignatureFile: resp={}", resp);
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    public void reopenSignatureFile(SignDocument signatureFile, boolean forceGenerateFeed, ResultCallback<Void> callback) {
        Request req = new Request("REOPEN_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getBoardId());
        req.setItemId(signatureFile.getId());

        // The force flag is added only when true; otherwise the key is left out of the request.
        if (forceGenerateFeed) {
            req.put("force_generate_reopen_event", Boolean.TRUE);
        }
        Log.d(TAG, "reopenSignatureFile: req={}", req);
        client.sendRequest(req, (resp, userData) -> onReopenSignatureFile(callback, resp, userData));
    }

    private static void onResetSignatureStatus(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "resetSignatureStatus: resp={}", resp);
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    public void resetSignatureStatus(SignDocument signatureFile, ResultCallback<Void> callback) {
        Request req = new Request("RESET_SIGNATURE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());

        req.setObjectId(signatureFile.getBoardId());
        req.setItemId(signatureFile.getId());

        Log.d(TAG, "resetSignatureStatus: req={}", req);
        client.sendRequest(req, (resp, userData) -> onResetSignatureStatus(callback, resp, userData));
    }

    /**
     * Shared by setSigner and setSigner2, so both report results the same way.
     */
    private static void onSetSigner(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "setSigner(), req={}", resp);
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Builds one esign entry for signatureId whose only signee is the submission's id, then adds
     * each from/to user or team only when it is non-empty. changeOrder is sent under the
     * supress_feed key.
     */
    public void setSigner(String boardId, String signatureId, Submission submission, String fromUserId, String toUserId, String fromTeamId, String toTeamId, boolean changeOrder, ResultCallback<Void> callback) {
        Request req = new Request("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        JSONArray esignsJsonArray = new JSONArray();
        JSONObject esignObject = new JSONObject();
        try {
            esignObject.put("item_id", signatureId);
            JSONArray signessJsonArray = new JSONArray();
            signessJsonArray.put(submission.getId());
            esignObject.put("signees", signessJsonArray);
            esignsJsonArray.put(esignObject);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            if (callback != null) {
                callback.onError2(2022, "compose request body error");
            }
            return;
        }

        if (!TextUtils.isEmpty(fromUserId)) {
            req.put("from_user", fromUserId);
        }

        if (!TextUtils.isEmpty(toUserId)) {
            req.put("to_user", toUserId);
        }

        if (!TextUtils.isEmpty(fromTeamId)) {
            req.put("from_team", fromTeamId);
        }

        if (!TextUtils.isEmpty(toTeamId)) {
            req.put("to_team", toTeamId);
        }

        req.put("esigns", esignsJsonArray);
        req.put("supress_feed", changeOrder);

        Log.d(TAG, "setSigner(), req={}", req);
        client.sendRequest(req, (resp, userData) -> onSetSigner(callback, resp, userData));
    }

    /**
     * Asks a signer who is not a member yet, named by email or phone, to sign the current signature
     * file; the invitation carries the subject and message. inviter is not sent. An empty email or
     * phone number is left out.
     */
    public void setSigner2(String email, String phoneNum, Object inviter, String countryCode, String inviteeName, String subject, String message, boolean suppressFeed, ResultCallback<Void> callback) {
        Request req = new Request("REQUEST_SIGNATURE_SIGNER");
        req.setRequestId(UUID.randomUUID().toString());
        // Reads the signature file stored by init, so calling this before init fails on the null
        // field.
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        if (!TextUtils.isEmpty(email)) {
            req.put("email", email);
        }
        if (!TextUtils.isEmpty(phoneNum)) {
            req.put("phone_number", phoneNum);
            // country_code is sent only together with a phone number; with only an email it is
            // omitted.
            req.put("country_code", countryCode);
        }
        req.put("name", inviteeName);
        req.put("subject", subject);
        req.put("message", message);
        req.put("supress_feed", suppressFeed);
        Log.d(TAG, "setSigner2(), req={}", req);
        client.sendRequest(req, (resp, userData) -> onSetSigner(callback, resp, userData));
    }

    private static void onUpdateSignatureElement(ResultCallback callback, ApiResponse resp, String userData) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * The element is addressed by its own id and object id. suppress_updated_event is always true,
     * and isLocalSigned goes in as is_signed.
     */
    public void updateSignatureElement(SignatureElement element, String svgTag, boolean isLocalSigned, ResultCallback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isLocalSigned, callback);
        Request req = new Request("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(element.getObjectId());
        req.put("svg_tag", svgTag);
        req.put("is_signed", isLocalSigned);
        req.put("suppress_updated_event", Boolean.TRUE);

        Log.i(TAG, "updateSignatureElement(), req={}", req);
        client.sendRequest(req, (resp, userData) -> onUpdateSignatureElement(callback, resp, userData));
    }

    /**
     * Sends up to three sections, ADD, UPDATE and DELETE, in one batch; a null or empty list
     * leaves its section out. A JSONException while building one section is logged and drops only
     * that section, so the request still goes out with the rest.
     */
    public void updatePageElements(final SignDocument mSignatureFile, List<PageElement> add, List<PageElement> update, List<PageElement> delete, ResultCallback<List<PageElement>> callback) {
        Request req = new Request("BATCH_UPDATE_PAGE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mSignatureFile.getBoardId());
        req.put("signature_id", mSignatureFile.getId());
        req.put("supress_feed", Boolean.TRUE);

        if (add != null && !add.isEmpty()) {
            try {
                JSONArray elementsJson = new JSONArray();
                for (PageElement element : add) {
                    JSONObject json = new JSONObject();
                    // org.json putOpt skips null values, so an element with no page id or svg tag
                    // simply lacks that key.
                    json.putOpt("page_id", element.getPageId());
                    json.putOpt("svg_tag", element.getSvgTag());
                    json.putOpt("type", element.getType());
                    // New elements carry a client uuid instead of an element id; the response
                    // echoes it so the caller can match server ids to what it added.
                    json.putOpt("client_uuid", element.getClientUuid());
                    // The readonly flag is taken from isSelected().
                    json.putOpt("readonly", element.isSelected());
                    elementsJson.put(json);
                }
                req.put("ADD", elementsJson);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (update != null && !update.isEmpty()) {
            try {
                JSONArray elementsJson = new JSONArray();
                for (PageElement element : update) {
                    JSONObject json = new JSONObject();
                    json.putOpt("page_id", element.getPageId());
                    // Updated and deleted elements are identified by their server element id.
                    json.putOpt("element_id", element.getElementId());
                    json.putOpt("svg_tag", element.getSvgTag());
                    json.putOpt("type", element.getType());
                    json.putOpt("readonly", element.isSelected());
                    elementsJson.put(json);
                }
                req.put("UPDATE", elementsJson);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (delete != null && !delete.isEmpty()) {
            try {
                JSONArray elementsJson = new JSONArray();
                for (PageElement element : delete) {
                    JSONObject json = new JSONObject();
                    json.putOpt("page_id", element.getPageId());
                    json.putOpt("element_id", element.getElementId());
                    elementsJson.put(json);
                }
                req.put("DELETE", elementsJson);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updatePageElements, req={}", req);
        ServiceLocator.getSdkClient().sendRequest(req, (resp, userData) -> onUpdatePageElements(callback, resp, userData));
    }

    /**
     * Each returned entry becomes a PageElement with only elementId (from item_id) and clientUuid
     * set. For example, an ADD with client_uuid "c1" answered by {item_id "e9", client_uuid "c1"}
     * gives an element with id e9 and uuid c1. A null callback means the response is only logged.
     */
    private static void onUpdatePageElements(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "updatePageElements, response={}", resp);
        if (callback == null) return;
        if (resp.isSuccess()) {
            ResponseData data = resp.getData();
            List<ResponseData> rawElements = data.getList("elements");
            List<PageElement> elements = new ArrayList<>();
            for (ResponseData rawElement : rawElements) {
                PageElement element = new PageElement();
                element.setElementId(rawElement.getString("item_id"));
                element.setClientUuid(rawElement.getString("client_uuid"));
                elements.add(element);
            }
            callback.onSuccess(elements);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onUpdateSignatureFile(ResultCallback callback, ApiResponse resp, String userData) {
        Log.i(TAG, "updateSignatureFile: response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Changes only the due date. The file is addressed by its board id and its own id as item id.
     */
    public void updateSignatureFile(FileItem fileItem, long dueDate, ResultCallback<Void> callback) {

        Request req = new Request("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(fileItem.getBoardId());
        req.setItemId(fileItem.getId());

        req.put("due_date", dueDate);

        Log.i(TAG, "updateSignatureFile: req={}", req);
        client.sendRequest(req, (resp, userData) -> onUpdateSignatureFile(callback, resp, userData));
    }

    private static void onUpdateSignatureFileDetails(ResultCallback callback, ApiResponse resp, String userData) {
        Log.i(TAG, "updateSignatureFile: response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * name is sent only when non-empty, while description, due_date, is_template and sign_by_order
     * are always sent. The two force flags are added only when true. isCustomTitleOverridden is
     * tri-state: null leaves has_custom_folder out, and a custom title is sent only when
     * non-empty.
     */
    public void updateSignatureFileDetails(FileItem fileItem, String name, String description, long dueDate, boolean isTemplate, boolean signByOrder,
                                            boolean forceGenerateFeed, boolean forceGenerateReopenFeed, Boolean isCustomTitleOverridden, String customTitle,
                                            ResultCallback<Void> callback) {

        Request req = new Request("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(fileItem.getBoardId());
        req.setItemId(fileItem.getId());

        if (!TextUtils.isEmpty(name)) {
            req.put("name", name);
        }

        req.put("description", description);

        req.put("due_date", dueDate);
        req.put("is_template", isTemplate);
        req.put("sign_by_order", signByOrder);

        if (forceGenerateFeed) {
            req.put("force_generate_feed", Boolean.TRUE);
        }
        if (forceGenerateReopenFeed) {
            req.put("force_generate_reopen_feed", Boolean.TRUE);
        }

        if (isCustomTitleOverridden != null) {
            req.put("has_custom_folder", isCustomTitleOverridden);
        }
        if (!TextUtils.isEmpty(customTitle)) {
            req.put("custom_folder_name", customTitle);
        }

        Log.i(TAG, "updateSignatureFile: req={}", req);
        client.sendRequest(req, (resp, userData) -> onUpdateSignatureFileDetails(callback, resp, userData));
    }

    private static void onUpdateSignatureFileTitle(ResultCallback callback, ApiResponse resp, String userData) {
        Log.i(TAG, "updateSignatureFileTitle: response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Each of name and description is sent only when non-empty; if both are empty the request goes
     * out with neither field.
     */
    public void updateSignatureFileTitle(FileItem fileItem, String name, String description, ResultCallback<Void> callback) {

        Request req = new Request("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(fileItem.getBoardId());
        req.setItemId(fileItem.getId());

        if (!StringUtils.isEmpty(name)) {
            req.put("name", name);
        }
        if (!StringUtils.isEmpty(description)) {
            req.put("description", description);
        }

        Log.i(TAG, "updateSignatureFileTitle: req={}", req);
        client.sendRequest(req, (resp, userData) -> onUpdateSignatureFileTitle(callback, resp, userData));
    }

    /**
     * Signee changes batched like updatePageElements: each null or empty list leaves its section
     * out, and a JSONException drops only that section. supress_feed is always true.
     */
    public void updateSigneeElements(SignDocument sigFile, List<SigneeElements> add, List<SigneeElements> update, List<SigneeElements> delete, ResultCallback<Void> callback) {
        Request req = new Request("BATCH_UPDATE_SIGNATURE_SIGNEES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sigFile.getBoardId());
        req.setItemId(sigFile.getId());
        req.put("supress_feed", Boolean.TRUE);

        if (add != null && add.size() > 0) {
            try {
                JSONArray elementsJson = new JSONArray();
                for (SigneeElements signeeElements : add) {
                    JSONObject json = new JSONObject();
                    // user_id and team_id are each added only when non-empty, so a signee may be
                    // given by user, by team or by both.
                    if (!TextUtils.isEmpty(signeeElements.getUser_id())) {
                        json.putOpt("user_id", signeeElements.getUser_id());
                    }
                    if (!TextUtils.isEmpty(signeeElements.getTeamId())) {
                        json.putOpt("team_id", signeeElements.getTeamId());
                    }
                    json.putOpt("order_number", signeeElements.getOrderNumber());
                    // The signee's element list is wrapped whole as a JSON array.
                    json.putOpt("elements", new JSONArray(signeeElements.getElements()));
                    elementsJson.put(json);
                }
                req.put("ADD", elementsJson);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (update != null && update.size() > 0) {
            try {
                JSONArray elementsJson = new JSONArray();
                for (SigneeElements signeeElements : update) {
                    JSONObject json = new JSONObject();

                    json.putOpt("signee_id", signeeElements.getSignee_id());
                    // A signee with no elements is not sent an empty array; the request sets
                    // clear_signee_elements instead. For example, a signee with zero elements
                    // yields {signee_id, clear_signee_elements: true}.
                    if (signeeElements.getElements() != null && signeeElements.getElements().size() > 0) {
                        json.putOpt("elements", new JSONArray(signeeElements.getElements()));
                    } else {
                        json.putOpt("clear_signee_elements", Boolean.TRUE);
                    }
                    if (!TextUtils.isEmpty(signeeElements.getUser_id())) {
                        json.putOpt("user_id", signeeElements.getUser_id());
                    }
                    if (!TextUtils.isEmpty(signeeElements.getTeamId())) {
                        json.putOpt("team_id", signeeElements.getTeamId());
                    }
                    // Unlike ADD, where order_number is always put, an update sends it only when
                    // non-empty.
                    if (!TextUtils.isEmpty(signeeElements.getOrderNumber())) {
                        json.putOpt("order_number", signeeElements.getOrderNumber());
                    }
                    elementsJson.put(json);
                }
                req.put("UPDATE", elementsJson);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        if (delete != null && delete.size() > 0) {
            try {
                JSONArray elementsJson = new JSONArray();
                for (SigneeElements signeeElements : delete) {
                    JSONObject json = new JSONObject();
                    // Deletion needs only the signee id.
                    json.putOpt("signee_id", signeeElements.getSignee_id());
                    elementsJson.put(json);
                }
                req.put("DELETE", elementsJson);
            } catch (JSONException e) {
                Log.d(TAG, "", e);
            }
        }

        Log.d(TAG, "updateSigneeElements, req={}", req);
        ServiceLocator.getSdkClient().sendRequest(req, (resp, userData) -> onUpdateSigneeElements(callback, resp, userData));
    }

    private static void onUpdateSigneeElements(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "updateSigneeElements, response={}", resp);
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    private static void onUpdateFlowStep(ResultCallback callback, ApiResponse resp, String userData) {
        Log.d(TAG, "updateFlowStep: resp={}", resp);
        if (callback == null) return;
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * The step is addressed through the board's last workflow. When parsedFeed is given, the body
     * also carries its temporary board id, view token and the signature document's details as an
     * esign JSON string.
     */
    public void updateFlowStep(String boardId, String workflowId, Boolean isParallel, FeedAdapter parsedFeed, Boolean isCustomTitleOverridden, String customTitle, ResultCallback<Void> callback) {

        Request req = new Request("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());

        // The Board is built locally from the id alone. Its last workflow's id becomes the item
        // id, and workflowId goes in as step_id.
        Board board = new Board(boardId);
        req.setObjectId(boardId);
        req.setItemId(board.getLastWorkflow().getId());
        req.put("step_id", workflowId);
        // A null isParallel is sent as false.
        req.put("is_parallel_with_prev_step", isParallel != null && isParallel);

        // Without parsedFeed only step_id and the parallel flag are sent.
        if (parsedFeed != null) {
            req.put("tmp_board_id", parsedFeed.getBoardId());
            req.put("tmp_board_view_token", parsedFeed.getBoardViewToken());
            JSONObject esignJson = new JSONObject();

            SignDocument signDocument = parsedFeed.getSignatureFile();

            // The document name is sent twice, once at top level and once inside esign.
            req.put("name", signDocument.getName());

            try {
                if (isCustomTitleOverridden != null) {
                    esignJson.put("has_custom_folder", isCustomTitleOverridden);
                }

                if (!TextUtils.isEmpty(customTitle)) {
                    esignJson.put("custom_folder_name", customTitle);
                }
                esignJson.put("name", signDocument.getName());
                esignJson.put("description", signDocument.getDescription());
                esignJson.put("due_date", signDocument.getDueDate());
                esignJson.put("sequence", signDocument.getSequence());

                JSONArray signeesArray = new JSONArray();

                for (Submission signee : signDocument.getSignees()) {
                    JSONObject signeeJson = new JSONObject();
                    signeeJson.put("sequence", signee.getSequence());
                    User signeeActor = signee.getActor();
                    // A signee whose actor has no user id is assigned by the actor's group id as
                    // assignee_team_id; otherwise by user id.
                    String assigneeId = signee.getActor().getUserId();
                    if (TextUtils.isEmpty(assigneeId)) {
                        signeeJson.put("assignee_team_id", signeeActor.getGroupId());
                    } else {
                        signeeJson.put("assignee_user_id", assigneeId);
                    }
                    signeesArray.put(signeeJson);
                }

                esignJson.putOpt("signees", signeesArray);

            } catch (Exception e) {
                Log.d(TAG, "", e);
            }

            // esign is sent as a JSON string, not as a nested object.
            req.put("esign", esignJson.toString());

        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        client.sendRequest(req, (resp, userData) -> onUpdateFlowStep(callback, resp, userData));
    }

    /**
     * Orders folders ascending by getSequence(). Long.compare avoids the overflow that subtracting
     * two longs could cause.
     */
    private static int compareByTimestamp(Folder lhs, Folder rhs) {
        long a = lhs.getSequence();
        long b = rhs.getSequence();
        return Long.compare(a, b);
    }

    /**
     * Handles pushed reference changes. Each entry's operation picks its bucket, and entries with
     * any other operation are ignored. The cache is updated before the listener is told.
     */
    private void handleReferencesUpdate(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Folder> added = new ArrayList<>();
            List<Folder> updated = new ArrayList<>();
            List<Folder> deleted = new ArrayList<>();
            ResponseData root = resp.getData();
            if (root != null) {
                List<ResponseData> rawMessages = root.getList("references");
                if (rawMessages != null) {
                    for (ResponseData rawRef : rawMessages) {
                        String refId = rawRef.getString("id");
                        String operation = rawRef.getString("operation");
                        if ("ADD".equals(operation)) {
                            // ADD reuses a cached Folder for a known id, so a repeated ADD reports
                            // the same instance and does not create a duplicate. New folders get
                            // the stored file's board id.
                            Folder reference = references.get(refId);
                            if (reference == null) {
                                reference = new Folder();
                                reference.setId(refId);
                                reference.setObjectId(signatureFile.getBoardId());
                                references.put(refId, reference);
                            }
                            added.add(reference);
                        } else if ("UPDATE".equals(operation)) {
                            // An UPDATE for an id not in the cache is dropped, because there is no
                            // Folder to report.
                            Folder reference = references.get(refId);
                            if (reference != null) {
                                updated.add(reference);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the entry from the cache and reports it only if it
                            // was cached.
                            Folder reference = references.remove(refId);
                            if (reference != null) {
                                deleted.add(reference);
                            }
                        }
                    }
                }
            }
            // The listener is called in the order added, updated, deleted, and only for non-empty
            // lists. With no listener the cache is still updated.
            if (this.listener != null) {
                if (!added.isEmpty()) {
                    this.listener.onFoldersAdded(added);
                }
                if (!updated.isEmpty()) {
                    this.listener.onFoldersUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    this.listener.onFoldersDeleted(deleted);
                }
            }
        }
    }

    /**
     * Handles the initial reference list. A null response returns without calling the callback,
     * while a failed status goes to onError2.
     */
    private void handleReferencesResponse(ApiResponse resp, ResultCallback<List<Folder>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Folder> results = new ArrayList<>();
            ResponseData root = resp.getData();
            if (root != null) {
                List<ResponseData> rawReferences = root.getList("references");
                if (rawReferences != null) {
                    for (ResponseData rawRef : rawReferences) {
                        String refId = rawRef.getString("id");
                        // Ids already cached return the same Folder, which keeps pushed updates
                        // and the list consistent.
                        Folder parsed = references.get(refId);
                        if (parsed == null) {
                            parsed = new Folder();
                            parsed.setId(refId);
                            parsed.setObjectId(signatureFile.getBoardId());
                            references.put(refId, parsed);
                        }
                        // Only folders with at least one reference file reach the result, though
                        // every id is still cached.
                        List<Entity> refFiles = parsed.getReferenceFiles();
                        if (refFiles != null && !refFiles.isEmpty()) {
                            results.add(parsed);
                        }
                    }
                }
            }
            // Sorted ascending by sequence before delivery.
            Collections.sort(results, (lhs, rhs) -> compareByTimestamp(lhs, rhs));
            if (callback != null) {
                callback.onSuccess(results);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /** Sets the due date of the signature file given to init. */
    public void setDueDate(long dueDate, ResultCallback<Void> callback) {
        updateSignatureFile(signatureFile, dueDate, callback);
    }

    /**
     * Only stores the file and listener; no request is sent until loadReferences.
     */
    @Override
    public void init(SignDocument signatureFile, FeedListViewListener listener) {
        this.signatureFile = signatureFile;
        this.listener = listener;
    }

    /**
     * Unregisters the reference listener so no more pushed changes reach the listener.
     */
    @Override
    public void release() {
        cancelPendingRequest();
    }

    /**
     * Clears requestId after unregistering, so a second call does nothing.
     */
    private void cancelPendingRequest() {
        if (!StringUtils.isEmpty(this.requestId)) {
            this.client.unregisterListener(this.requestId);
            this.requestId = null;
        }
    }

    /**
     * Without init this logs and returns, and the callback is never invoked.
     */
    @Override
    public void loadReferences(ResultCallback<List<Folder>> callback) {
        if (signatureFile == null) {
            Log.e(TAG, "mSignatureFile is null, need init()");
            return;
        }
        // Drops any earlier registration first, so at most one reference listener is active for
        // this object.
        cancelPendingRequest();
        Request request = new Request("RETRIEVE_LIST");
        this.requestId = UUID.randomUUID().toString();
        // first callback receives pushed reference changes, second the initial reference list
        this.client.registerListener(this.requestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String extra) {
                handleReferencesUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String extra) {
                handleReferencesResponse(response, callback);
            }
        });
        request.setRequestId(this.requestId);
        request.setObjectId(this.signatureFile.getBoardId());
        request.setItemId(this.signatureFile.getId());
        // Marked as a subscription so the registered listener can receive later reference changes
        // as well as the first list.
        request.setSubscribe(true);
        request.put("property", "references");
        Log.d(TAG, "subscribeReferences(), req={}", request);
        this.client.cancelRequest(request);
    }
}
