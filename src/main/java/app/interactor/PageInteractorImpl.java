/*
 * Turns page operations into requests to the SDK client and converts each reply into a
 * ResultCallback result. The operations cover vectors, rotation, names, tags, editor locks,
 * elements, signature elements, signees and comments. attachPage has to run first, because nearly
 * every method reads the attached page's id, object id, file or binder. retrieveElements and
 * retrievePositionComments register listeners whose first reply fills the caller's list and whose
 * later pushes are applied by operation to an id-keyed cache and reported to the
 * PageEventListener; subscribe does the same for page-level events. Comment creation and edits may
 * be handed to a MessageInterceptor or a ChatSettings DataListener instead of being sent, and
 * release unregisters the stored listeners and unsubscribes the page.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.BinderPage;
import app.model2.CommentPositionBinder;
import app.model2.Feed;
import app.model2.Note;
import app.model2.SignatureElement;
import app.model2.SignatureField;
import app.model2.Submission;
import app.model2.User;
import app.workflow.DataListener;
import app.workflow.ServiceLocator;
import app.conversation.Conversation;
import app.chat.ChatSettings;
import app.util.FileUtils;
import app.chat.MessageInterceptor;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.text.StringUtils;

public class PageInteractorImpl implements BinderInteractor {
    /**
     * Log tag used by every log call in this class, including the static reply handlers.
     */
    private final static String TAG = "PageProfileInteractorImpl";

    /**
     * Fetched once when the object is built, and every request and listener goes through it.
     * Several methods fetch the client again from ServiceLocator only to read its token for
     * FileUtils.getFile.
     */
    private SdkClient requestManager = ServiceLocator.getSdkClient();
    /**
     * Set by attachPage. Some methods check it for null and return early, but many read its ids
     * directly, so calling them before attachPage throws a NullPointerException.
     */
    private BinderPage page;
    /**
     * Element cache keyed by element id. retrieveElements clears it, the initial list and ADD
     * pushes fill it, and DELETE pushes remove entries. onElementCreated and onElementUpdated
     * reuse an entry when one exists, but they never add to it, so handlers and listeners share
     * one instance per cached id.
     */
    private Map<String, SignatureElement> elementsById = new HashMap<>();
    private Map<String, Note> commentsById = new HashMap<>();
    /**
     * Position-comment cache, filled and trimmed by the two position-comment handlers. Unlike
     * elementsById, nothing in this class ever clears it, so entries survive repeated calls to
     * retrievePositionComments.
     */
    private Map<String, CommentPositionBinder> positionCommentsById = new HashMap<>();
    /**
     * Receives the element, position-comment and page events from the push handlers. Each call
     * site checks it for null, so pushes that arrive without a listener update the caches and are
     * otherwise dropped.
     */
    private PageEventListener listener;

    /**
     * Id of the listener currently registered for the element list. It is non-null only while that
     * listener is registered, and cancelElementsRequest resets it.
     */
    private String elementsRequestId;
    private String boardRequestId;
    /**
     * Kept across subscribe calls. A listener is registered only while this is empty, so repeated
     * subscribes share one request id and one listener until unsubscribePage clears it.
     */
    private String subscribeRequestId;
    /**
     * Listener id for the position-comment list, managed the same way as elementsRequestId.
     */
    private String positionCommentsRequestId;
    private Map<String, Feed> pendingUploadsById = new HashMap<>();

    /**
     * When set, new comments and comment edits that come without a Conversation are given to this
     * interceptor, and no request is sent from here. release sets it back to null.
     */
    private MessageInterceptor messageSender;
    /**
     * When set, comment text that comes without a ChatSettings is wrapped in one and passed to
     * this listener together with a request object, instead of being sent directly.
     */
    private DataListener<ChatSettings> uploader;

    /**
     * Each cancel helper acts only when its id is set, so release can run before any retrieval or
     * subscription. unsubscribePage returns early when no page is attached, and in that case the
     * subscribe listener stays registered. The uploader field is not reset here.
     */
    @Override
    public void release() {
        cancelElementsRequest();
        cancelBoardRequest();
        cancelPositionCommentsRequest();
        unsubscribePage();

        messageSender = null;
    }

    /**
     * A two-step flow. This call uploads the resource against the page, and only on SUCCESS does
     * onSignatureResourceUploaded send the element update. That update goes to the local path when
     * isOffline is true and to the server path otherwise, using element.isLocallySigned() as the
     * signed flag. With no page attached the method returns and the callback is never called.
     */
    @Override
    public void uploadSignatureElementResource(SignatureField element, String svgTag, String resourceName, String resourcePath, boolean isOffline, ResultCallback<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}", element, svgTag, resourceName, resourcePath, isOffline, callback);

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }

        // The upload names the page as its item, not the element. The element and svgTag matter
        // only to the follow-up update.
        Request request = new Request("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        // An empty name or path is left out of the request instead of being sent as an empty
        // value.
        if (!StringUtils.isEmpty(resourceName)) {
            request.put("resource_name", resourceName);
        }

        if (!StringUtils.isEmpty(resourcePath)) {
            request.put("resource_path", resourcePath);
        }

        Log.i(TAG, "uploadSignatureElementResource(), req={}", request);
        // The lambda captures isOffline, element and svgTag so that the second request can be
        // built when the first reply arrives. The callback is completed only by that second
        // request, or by this one if it fails.
        requestManager.sendRequest(request, (response, action) -> onSignatureResourceUploaded(isOffline, element, svgTag, callback, response, action));
    }

    /**
     * Uploads first, with isOffline true, only when both the resource name and the path are
     * non-empty. If either is missing it skips the upload and goes straight to the local update.
     * For example, name "a.png" with a null path takes the else branch.
     */
    @Override
    public void signElementOffline(SignatureField element, String svgTag, String resourceName, String resourcePath, ResultCallback<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", element, svgTag, resourceName, resourcePath, callback);

        if (!StringUtils.isEmpty(resourceName) && !StringUtils.isEmpty(resourcePath)) {
            uploadSignatureElementResource(element, svgTag, resourceName, resourcePath, true, callback);
        } else {
            boolean locallySigned = element.isLocallySigned();
            // Counts as signed only when an svg tag exists and the element is already locally
            // signed. A read-only element is still sent as signed by
            // updateSignatureElementOffline.
            boolean isSigned = svgTag != null && locallySigned;
            updateSignatureElementOffline(element, svgTag, isSigned, callback);
        }
    }

    /**
     * Stored as the page tag auto_save_note with the value "1" or "0". It uses the page passed in,
     * not the attached one.
     */
    @Override
    public void setAutoSaveNote(BinderPage page, boolean autoSaveNote, final ResultCallback<Void> callback) {
        updatePageTag(page, "auto_save_note", autoSaveNote ? "1" : "0", callback);
    }

    @Override
    public void setMessageSender(MessageInterceptor messageSender) {
        this.messageSender = messageSender;
    }

    /**
     * Replaces the page and listener only. Caches, request ids and listeners tied to a previously
     * attached page are left as they are.
     */
    @Override
    public void attachPage(BinderPage page, PageEventListener listener) {
        this.page = page;
        this.listener = listener;
    }

    /**
     * An empty filePath returns without calling back. The path is resolved through FileUtils with
     * the client token, and the absolute path of the resulting file is sent.
     */
    @Override
    public void updateVector(final String filePath, boolean generateFeed, final ResultCallback<Void> callback) {
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }

        File dstFile = FileUtils.getFile(filePath, requestManager.getToken());
        Request request = new Request("UPDATE_PAGE_VECTOR");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        request.put("file_path", dstFile.getAbsolutePath());
        // Passed through to the server as given, alongside the resolved path.
        request.put("generate_feed", generateFeed);

        requestManager.sendRequest(request, (response, action) -> onVectorUpdated(callback, response, action));
    }

    /**
     * Uses the generic UPDATE_PAGE command with a rotate value. renamePage uses the same command
     * with new_name, so the key is what tells the two apart.
     */
    @Override
    public void rotatePage(long rotation, final ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_PAGE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        request.put("rotate", rotation);

        Log.i(TAG, "rotate(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onPageRotated(callback, response, action));
    }

    /**
     * A null signee returns silently. A missing page reports error 404 with an empty message,
     * which makes this the only guard in the class that completes the callback instead of
     * returning silently or throwing.
     */
    @Override
    public void updateSigneeSignature(Submission signee, String path, String name, String textInput, int signatureType, final ResultCallback<Void> callback) {
        if (signee == null) {
            return;
        }

        if (page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError2(404, "");
            return;
        }

        Request request = new Request("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        request.setRequestId(UUID.randomUUID().toString());
        // The item id is the signee's id. The page only supplies the object id.
        request.setItemId(signee.getId());
        request.setObjectId(page.getObjectId());
        // All four values are put as given, with no empty checks, unlike the optional keys in
        // uploadSignatureElementResource.
        request.put("resource_path", path);
        request.put("resource_name", name);
        request.put("initials_text", textInput);
        request.put("signature_style", signatureType);

        Log.i(TAG, "updateSigneeSignature: req={}", request);
        requestManager.sendRequest(request, (response, action) -> onSigneeSignatureUploaded(callback, response, action));
    }

    /**
     * A null signee returns without calling back. The page is read without a check.
     */
    @Override
    public void submitSigneeViewTime(Submission signee, final ResultCallback<Void> callback) {
        if (signee == null) {
            return;
        }

        Request request = new Request("SUBMIT_SIGNEE_VIEW_TIME");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(signee.getId());
        request.setObjectId(page.getObjectId());

        Log.i(TAG, "submitSigneeViewTime: req={}", request);
        requestManager.sendRequest(request, (response, action) -> onSigneeViewTimeSubmitted(callback, response, action));
    }

    /**
     * Both guards return without calling back. The element id becomes the item id, and the
     * signee's id travels as signee_id.
     */
    @Override
    public void assignSignatureElement(SignatureElement element, Submission signee, final ResultCallback<Void> callback) {
        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }

        Request request = new Request("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(element.getId());
        request.setObjectId(page.getObjectId());
        request.put("signee_id", signee.getId());
        requestManager.sendRequest(request, (response, action) -> onSignatureElementAssigned(callback, response, action));
    }

    /**
     * Only the page is guarded. The element id alone identifies what to unassign, and no signee is
     * named.
     */
    @Override
    public void unassignSignatureElement(SignatureElement element, final ResultCallback<Void> callback) {
        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }

        Request request = new Request("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(element.getId());
        request.setObjectId(page.getObjectId());
        requestManager.sendRequest(request, (response, action) -> onSignatureElementUnassigned(callback, response, action));
    }

    /**
     * Sends resource lists but no is_signed flag, unlike updateSignatureElement, which sends the
     * flag but no lists. resourceNames is put as given, even when null.
     */
    @Override
    public void updateSignatureElementResources(SignatureElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_PAGE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(element.getId());
        request.setObjectId(page.getObjectId());
        request.put("svg_tag", svgTag);
        request.put("resource_names", resourceNames);

        List<String> filePathList = new ArrayList<>();
        if (resourcePaths != null) {
            // Empty entries are skipped and the rest are resolved to absolute paths. For example,
            // paths ["", "sig.png"] with names ["n1", "n2"] send two names but only one path, so
            // the two lists can differ in length.
            for (String filePath : resourcePaths) {
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }

                File file = FileUtils.getFile(filePath, ServiceLocator.getSdkClient().getToken());
                filePathList.add(file.getAbsolutePath());
            }
        }

        // Always sent. A null resourcePaths gives an empty list here.
        request.put("resource_paths", filePathList);

        Log.i(TAG, "updateSignatureElement(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onSignatureElementUpdated(callback, response, action));
    }

    /**
     * Server-side counterpart of updateSignatureElementOffline. is_signed is sent as given, with
     * no read-only override.
     */
    private void updateSignatureElement(SignatureElement element, String svgTag, boolean isSigned, ResultCallback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isSigned, callback);

        Request request = new Request("UPDATE_PAGE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(element.getId());
        request.setObjectId(page.getObjectId());
        request.put("svg_tag", svgTag);
        request.put("is_signed", isSigned);

        Log.i(TAG, "updateSignatureElement(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onSignatureElementRefreshed(callback, response, action));
    }

    /**
     * Wraps each single value in a one-item list. A null name or path becomes a null list, which
     * createElement treats as absent.
     */
    public void createElementWithResource(String svgTag, int type, String resourceName, String resourcePath, final ResultCallback<SignatureElement> callback, boolean supressFeed) {
        List<String> resourceNames = null;
        if (resourceName != null) {
            resourceNames = Arrays.asList(resourceName);
        }

        List<String> resourcePaths = null;
        if (resourcePath != null) {
            resourcePaths = Arrays.asList(resourcePath);
        }

        createElement(svgTag, type, resourceNames, resourcePaths, callback, supressFeed);
    }

    /**
     * Leads to createElement with both lists null, so resource_names is left out and
     * resource_paths goes out as an empty list.
     */
    @Override
    public void createElementWithoutResources(String svgTag, int type, final ResultCallback<SignatureElement> callback, boolean supressFeed) {
        createElementWithResource(svgTag, type, null, null, callback, supressFeed);
    }

    /**
     * An empty svgTag returns without calling back. The result reaches the callback through
     * onElementCreated, which reuses the cached element when the ADD push for it has already
     * arrived.
     */
    @Override
    public void createElement(String svgTag, int type, List<String> resourceNames, List<String> resourcePaths, final ResultCallback<SignatureElement> callback, boolean supressFeed) {
        if (StringUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }

        Request request = new Request("CREATE_PAGE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        // Marks the request as user-active only when the client reports the user as active in this
        // page's binder. Otherwise the flag is left at its default.
        if (requestManager.isUserActive(page.getBinderId())) {
            request.setUserActive(true);
        }

        request.put("svg_tag", svgTag);
        request.put("type", type);
        // resource_names is added only when given, but resource_paths is always sent, as an empty
        // list when there are none.
        if (resourceNames != null) {
            request.put("resource_names", resourceNames);
        }

        List<String> filePathList = new ArrayList<>();
        if (resourcePaths != null) {
            // Same filtering as in updateSignatureElementResources. Each kept path is resolved
            // with the current client token.
            for (String filePath : resourcePaths) {
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }

                File file = FileUtils.getFile(filePath, ServiceLocator.getSdkClient().getToken());
                filePathList.add(file.getAbsolutePath());
            }
        }

        request.put("resource_paths", filePathList);
        // Sent on every create, whether true or false.
        request.put("supress_feed", supressFeed);

        Log.i(TAG, "createElement(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onElementCreated(callback, response, action));
    }

    /**
     * A null element or svgTag returns without calling back. An empty svgTag is accepted here,
     * whereas createElement rejects it.
     */
    @Override
    public void updateElement(SignatureElement element, String svgTag, List<String> resourceNames, List<String> resourcePaths, final ResultCallback<SignatureElement> callback) {
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        Request request = new Request("UPDATE_PAGE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(element.getId());
        request.setObjectId(page.getObjectId());
        request.put("svg_tag", svgTag);
        // Put as given, so a null list is passed straight to the request, unlike createElement,
        // which leaves the key out.
        request.put("resource_names", resourceNames);

        List<String> filePathList = new ArrayList<>();
        if (resourcePaths != null) {
            for (String filePath : resourcePaths) {
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }

                File file = FileUtils.getFile(filePath, ServiceLocator.getSdkClient().getToken());
                filePathList.add(file.getAbsolutePath());
            }
        }

        request.put("resource_paths", filePathList);

        Log.i(TAG, "updateElement(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onElementUpdated(callback, response, action));
    }

    /**
     * Goes through deleteElements with a one-item list, so single and batch deletes share one
     * request shape and one reply handler.
     */
    @Override
    public void deleteElement(SignatureElement element, final ResultCallback<Void> callback) {
        List<SignatureElement> elements = Arrays.asList(element);
        deleteElements(elements, callback);
    }

    /**
     * One request carries every id, so the callback fires once for the whole batch. A null or
     * empty list returns without calling back.
     */
    public void deleteElements(List<SignatureElement> elements, final ResultCallback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }

        Request request = new Request("DELETE_PAGE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        // The item id is the page, and the element ids travel in the elements list.
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        List<String> elementIds = new ArrayList<>();
        for (SignatureElement element : elements) {
            elementIds.add(element.getId());
        }

        request.put("elements", elementIds);

        Log.i(TAG, "deleteElements(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onElementsDeleted(callback, response, action));
    }

    /**
     * Same batching as deleteElements, but with the signature-element command. An empty list
     * returns without calling back.
     */
    @Override
    public void deleteSignatureElements(List<SignatureElement> elements, final ResultCallback<Void> callback) {
        if (elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        Request request = new Request("DELETE_PAGE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        List<String> elementIds = new ArrayList<>();
        for (SignatureElement element : elements) {
            elementIds.add(element.getId());
        }

        request.put("elements", elementIds);

        Log.i(TAG, "deleteSignatureElements(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onSignatureElementsDeleted(callback, response, action));
    }

    /**
     * Releases the editor lock taken through requestPageEditorLock. There are no guards, so the
     * page has to be attached.
     */
    @Override
    public void removeEditorLock(ResultCallback<Void> callback) {
        Request request = new Request("REMOVE_PAGE_EDITOR_LOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        requestManager.sendRequest(request, (response, action) -> onEditorLockReleased(callback, response, action));
    }

    /**
     * Only a null svgTag is rejected, so an empty one is sent. The reply handler reads element_id,
     * whereas createElement's handler reads item_id.
     */
    @Override
    public void createSignatureElement(String svgTag, int type, final ResultCallback<SignatureElement> callback) {
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }

        Request request = new Request("CREATE_PAGE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        if (requestManager.isUserActive(page.getBinderId())) {
            request.setUserActive(true);
        }

        request.put("svg_tag", svgTag);
        request.put("type", type);

        Log.i(TAG, "createSignatureElement(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onSignatureElementCreated(callback, response, action));
    }

    /**
     * Both guards return without calling back. If fetchSignee hands back an object whose id is
     * already set, that object goes straight to the callback and no create request is sent.
     * Otherwise a signee is created for the page's file.
     */
    @Override
    public void createSignee(final User member, final ResultCallback<Submission> callback) {
        if (member == null) {
            Log.w(TAG, "createSignee: no member object!");
            return;
        }

        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        Submission signee = fetchSignee(member);
        if (signee != null && !StringUtils.isEmpty(signee.getId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onSuccess(signee);
            return;
        }

        Request request = new Request("CREATE_SIGNATURE_SIGNEE");
        request.setRequestId(UUID.randomUUID().toString());
        // The item id is the page's file id, not the page id. This matches the lookup in
        // fetchSignee and retrieveSubmission.
        request.setItemId(page.getFile().getId());
        request.setObjectId(page.getObjectId());
        // Keyed by user id when there is one, and by email only when the user id is empty.
        if (StringUtils.isEmpty(member.getUserId())) {
            request.put("email", member.getEmail());
        } else {
            request.put("user_id", member.getUserId());
        }

        Log.i(TAG, "createSignee: req={}", request);
        requestManager.sendRequest(request, (response, action) -> onSigneeCreated(callback, response, action));
    }

    /**
     * Uses the page passed in rather than the attached one. The reply is logged at debug level in
     * onPageTagUpdated before the callback runs.
     */
    public void updatePageTag(final BinderPage page, String tagKey, String tagValue, final ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_PAGE_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(page.getObjectId());
        request.setItemId(page.getId());
        // With an empty key, the request goes out with neither key nor value. When a key exists,
        // the value is put as given, even if it is null.
        if (!TextUtils.isEmpty(tagKey)) {
            request.put("key", tagKey);
            request.put("value", tagValue);
        }

        Log.d(TAG, "updatePageTag(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onPageTagUpdated(callback, response, action));
    }

    /**
     * The listener is registered only on the first call after construction or after
     * unsubscribePage. Later calls reuse subscribeRequestId, so replies keep reaching that one
     * listener.
     */
    @Override
    public void subscribe() {
        // Subscribe the page
        Request request = new Request("SUBSCRIBE_BOARD_PAGE");
        if (StringUtils.isEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            // Pushes that arrive through onError are parsed as page events. The onFailure branch
            // does nothing.
            requestManager.registerListener(subscribeRequestId, new SdkClient.FailureCallback() {
                @Override
                public void onError(ApiResponse response, String requestId) {
                    handlePageUpdatedEvents(response);
                }

                @Override
                public void onFailure(ApiResponse response, String requestId) {
                }
            });
        }
        request.setRequestId(subscribeRequestId);
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        Log.i(TAG, "subscribe(), req={}", request);
        requestManager.cancelRequest(request);
    }

    /**
     * The editor type is sent as given. The reply is logged at debug level before the callback
     * runs.
     */
    @Override
    public void updateEditorType(int editorType, final ResultCallback<Void> callback) {
        Request request = new Request("UPDATE_PAGE_EDITOR_TYPE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        request.put("editor_type", editorType);

        Log.i(TAG, "updateEditorType: req={}", request);
        requestManager.sendRequest(request, (response, action) -> onEditorTypeUpdated(callback, response, action));
    }

    /**
     * Three routes are tried in order. With a message sender and no Conversation, the edit goes to
     * the interceptor. With an uploader and no ChatSettings, the text is wrapped and goes to the
     * uploader. Otherwise UPDATE_PAGE_COMMENT is sent. The hand-off objects carry this interactor
     * and the arguments, and in the first two routes nothing is sent from here. A null comment
     * throws IllegalArgumentException before any route is chosen.
     */
    @Override
    public void updateComment(Note comment, int index_x, int index_y, String text, String richText, List<String> mentionedUserIds, Conversation socialFeed, ChatSettings originContent, final ResultCallback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        if (messageSender != null && socialFeed == null) {
            // The interceptor gets a text message flagged as an edit of the comment's id. The
            // PagedRequest is built from message2.copy(), while message2 itself goes to intercept.
            Conversation message2 = new Conversation();
            message2.setMessageType(Conversation.MessageType.TextMessage);
            message2.setMessageId(comment.getId());
            message2.setEdit(true);
            PagedRequest messageRequest = null;
            try {
                messageRequest = new PagedRequest(this, message2.copy(), comment, index_x, index_y, text, richText, mentionedUserIds, originContent, callback);
                messageSender.intercept(page.getBinder(), message2, messageRequest);
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        // The ChatSettings built from the text is passed both to the uploader and to the
        // ListRequest, so both see the same instance.
        if (uploader != null && originContent == null) {
            ChatSettings content = new ChatSettings(text);
            uploader.onData(content, new ListRequest(this, comment, index_x, index_y, text, richText, mentionedUserIds, socialFeed, content, callback));
            return;
        }

        Request request = new Request("UPDATE_PAGE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        // This second call replaces the page id set two lines above, so the item id that goes out
        // is the comment's id.
        request.setItemId(comment.getId());
        // Text and rich text are trimmed, and empty values are left out.
        if (!StringUtils.isEmpty(text)) {
            request.put("text", text.trim());
        }

        if (!StringUtils.isEmpty(richText)) {
            request.put("rich_text", richText.trim());
        }

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.put("mentioned_user_ids", mentionedUserIds);
        }

        // Only values of zero or more are sent, so the -1 that updateCommentSimple passes leaves
        // both coordinates out.
        if (index_x != -1 && index_x >= 0) {
            request.put("index_x", index_x);
        }

        if (index_y != -1 && index_y >= 0) {
            request.put("index_y", index_y);
        }

        // True whenever text is non-null. For example, an empty string is not sent as text, yet
        // is_modified still goes out as true.
        request.put("is_modified", text != null);

        // custom_info is sent only when a Conversation is given and it reports custom info with
        // non-empty content.
        if (socialFeed != null && socialFeed.hasCustomInfo() && !TextUtils.isEmpty(socialFeed.getCustomInfo())) {
            request.put("custom_info", socialFeed.getCustomInfo());
        }

        Log.i(TAG, "updateComment(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onCommentUpdated(callback, response, action));
    }

    /**
     * Passes -1 for both positions and no Conversation or ChatSettings. When a message sender or
     * an uploader is set, this edit is therefore always routed to it.
     */
    @Override
    public void updateCommentSimple(Note comment, String text, String richText, List<String> mentionedUserIds, final ResultCallback<Void> callback) {
        updateComment(comment, -1, -1, text, richText, mentionedUserIds, null, null, callback);
    }

    /**
     * A null comment throws IllegalArgumentException. The item id stays the page id and the
     * comment id goes in comment_id, whereas updateComment sends the comment id as the item id.
     */
    @Override
    public void deleteComment(Note comment, final ResultCallback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        Request request = new Request("DELETE_PAGE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        request.put("comment_id", comment.getId());

        requestManager.sendRequest(request, (response, action) -> onCommentDeleted(callback, response, action));
    }

    /**
     * Passes no origin comment, Conversation or ChatSettings. A non-empty uri makes it an upload,
     * and an empty uri makes it a plain text comment.
     */
    @Override
    public void createAudioComment(String text, String richText, List<String> mentionedUserIds, String uri, long duration, final ResultCallback<Note> callback) {
        createComment(text, richText, mentionedUserIds, uri, duration, null, null, null, callback);
    }

    /**
     * An empty uri means a text comment, sent as CREATE_PAGE_COMMENT. Otherwise it is a voice
     * upload, sent as UPLOAD_PAGE_COMMENT with path and duration. Routing follows updateComment,
     * except that the uploader route applies only to text comments.
     */
    @Override
    public void createComment(String text, String richText, List<String> mentionedUserIds, String uri, long duration, Note originComment, Conversation socialFeed, ChatSettings originContent, final ResultCallback<Note> callback) {
        boolean isTextMessage = TextUtils.isEmpty(uri);
        if (messageSender != null && socialFeed == null) {
            Conversation message2 = new Conversation();
            // The interceptor's message type follows the same text-or-voice choice as the command
            // name. No message id or edit flag is set, unlike the edit path.
            message2.setMessageType(isTextMessage ? Conversation.MessageType.TextMessage : Conversation.MessageType.VoiceMessage);
            try {
                EntryTask messageRequest = new EntryTask(this, message2.copy(), text, richText, mentionedUserIds, uri, duration, originComment, originContent, callback);

                messageSender.intercept(page.getBinder(), message2, messageRequest);
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        // Voice comments skip the uploader even when one is set, and go on to the direct request
        // below.
        if (isTextMessage && uploader != null && originContent == null) {
            ChatSettings settings = new ChatSettings(text);
            uploader.onData(settings, new EntryListTask(this, text, richText, mentionedUserIds, uri, duration, originComment, socialFeed, settings, callback));
            return;
        }

        Request request = new Request(isTextMessage ? "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        // A voice comment may also carry text. A text comment with empty text throws
        // IllegalArgumentException, and this check runs only after both hand-off routes have been
        // passed over.
        if (!StringUtils.isEmpty(uri)) {
            File dstFile = FileUtils.getFile(uri, ServiceLocator.getSdkClient().getToken());
            request.put("path", dstFile.getAbsolutePath());
            request.put("duration", duration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (!StringUtils.isEmpty(text)) {
            request.put("text", text.trim());
        }

        if (!StringUtils.isEmpty(richText)) {
            request.put("rich_text", richText.trim());
        }

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.put("mentioned_user_ids", mentionedUserIds);
        }

        // Links the new comment to originComment by sending that comment's id.
        if (originComment != null) {
            request.put("original_comment", originComment.getId());
        }

        // Same user-active marking as createElement, based on the page's binder id.
        if (requestManager.isUserActive(page.getBinderId())) {
            request.setUserActive(true);
        }

        if (socialFeed != null && socialFeed.hasCustomInfo() && !TextUtils.isEmpty(socialFeed.getCustomInfo())) {
            request.put("custom_info", socialFeed.getCustomInfo());
        }

        Log.i(TAG, "createComment(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onCommentCreated(callback, response, action));
    }

    @Override
    public void setUploader(DataListener<ChatSettings> uploader) {
        this.uploader = uploader;
    }

    /**
     * Clears the cache and any earlier listener, then registers a new one. That listener's
     * onFailure branch receives the full list for the callback, and its onError branch receives
     * later pushes that carry a per-element operation. The request is marked as a subscription.
     */
    @Override
    public void retrieveElements(final ResultCallback<List<SignatureElement>> callback) {
        // Clear cached elements
        elementsById.clear();

        // Unregistering the old id first means a second call does not leave two listeners feeding
        // the same cache.
        cancelElementsRequest();

        Request request = new Request("RETRIEVE_LIST");
        elementsRequestId = UUID.randomUUID().toString();
        requestManager.registerListener(elementsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleElementsUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                handleElementsResponse(response, callback);
            }
        });
        request.setRequestId(elementsRequestId);
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        // Selects which list the reply carries. handleElementsResponse and handleElementsUpdate
        // both read the "elements" key.
        request.put("property", "elements");
        request.setSubscribe(true);
        requestManager.cancelRequest(request);
    }

    /**
     * Same scheme as retrieveElements, for the page_position_comments property. The cache is not
     * cleared first, so an entry seen earlier is reused instead of rebuilt.
     */
    @Override
    public void retrievePositionComments(ResultCallback<List<CommentPositionBinder>> callback) {
        cancelPositionCommentsRequest();

        Request request = new Request("RETRIEVE_LIST");
        positionCommentsRequestId = UUID.randomUUID().toString();
        requestManager.registerListener(positionCommentsRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handlePositionCommentsUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                handlePositionCommentsResponse(response, callback);
            }
        });
        request.setRequestId(positionCommentsRequestId);
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        request.put("property", "page_position_comments");
        request.setSubscribe(true);
        requestManager.cancelRequest(request);
    }

    /**
     * An empty name returns without calling back.
     */
    @Override
    public void renamePage(String name, ResultCallback<Void> callback) {
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }

        Request request = new Request("UPDATE_PAGE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());
        request.put("new_name", name);

        Log.i(TAG, "rename(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onPageRenamed(callback, response, action));
    }

    /**
     * Asks for the page editor lock. removeEditorLock releases it.
     */
    @Override
    public void requestPageEditorLock(ResultCallback<Void> callback) {
        Request request = new Request("REQUEST_PAGE_EDITOR_LOCK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        Log.i(TAG, "requestPageEditor(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onEditorLockRequested(callback, response, action));
    }

    /**
     * Applies a pushed diff in which each entry has an id and an operation. ADD reuses or creates
     * a cached element, UPDATE reports only elements already cached, and DELETE removes an element
     * from the cache and reports it only if it was there. Unknown operations and non-SUCCESS
     * pushes are ignored. For example, [ADD e1, UPDATE e9, DELETE e2] with e2 cached and e9 not
     * gives added [e1], updated [] and removed [e2].
     */
    private void handleElementsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<SignatureElement> addedElements = new ArrayList<>();
            List<SignatureElement> updatedElements = new ArrayList<>();
            List<SignatureElement> deletedElements = new ArrayList<>();

            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                List<ResponseData> elementObjects = dataObject.getList("elements");
                if (elementObjects != null) {
                    for (ResponseData elementObject : elementObjects) {
                        String id = elementObject.getString("id");
                        String operation = elementObject.getString("operation");
                        if ("ADD".equals(operation)) {
                            SignatureElement element = elementsById.get(id);
                            if (element == null) {
                                element = new SignatureElement();
                                element.setId(id);
                                element.setObjectId(page.getObjectId());
                                // Cache the element!
                                elementsById.put(id, element);
                            }

                            addedElements.add(element);
                        } else if ("UPDATE".equals(operation)) {
                            SignatureElement element = elementsById.get(id);
                            // An UPDATE for an id that is not cached is dropped. No fields are
                            // copied from the push, so the listener learns only which cached
                            // objects changed.
                            if (element != null) {
                                updatedElements.add(element);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Removed it from cached!
                            SignatureElement element = elementsById.remove(id);
                            if (element != null) {
                                deletedElements.add(element);
                            }
                        }
                    }
                }
            }

            // Listener calls go in a fixed order, added then updated then removed, and empty
            // groups are skipped.
            if (listener != null) {
                if (!addedElements.isEmpty()) {
                    listener.onElementsAdded(addedElements);
                }

                if (!updatedElements.isEmpty()) {
                    listener.onElementsUpdated(updatedElements);
                }

                if (!deletedElements.isEmpty()) {
                    listener.onElementsRemoved(deletedElements);
                }
            }
        }
    }

    /**
     * Builds the full list in reply order and reuses cached objects, so the list and later pushes
     * share instances. A null response is logged and the callback never fires. SUCCESS with no
     * data gives an empty list, and any other status goes to onError2.
     */
    private void handleElementsResponse(ApiResponse response, ResultCallback<List<SignatureElement>> callback) {
        if (response == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<SignatureElement> elements = new ArrayList<>();
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                List<ResponseData> elementObjects = dataObject.getList("elements");
                if (elementObjects != null) {
                    for (ResponseData elementObject : elementObjects) {
                        String id = elementObject.getString("id");
                        // Every id in the reply ends up cached, so a later UPDATE push for it will
                        // be reported.
                        SignatureElement element = elementsById.get(id);
                        if (element == null) {
                            element = new SignatureElement();
                            element.setId(id);
                            element.setObjectId(page.getObjectId());
                            // Cache the element!
                            elementsById.put(id, element);
                        }

                        // Add it to the list
                        elements.add(element);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(elements);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Same rules as handleElementsUpdate, applied to position comments and their own cache.
     */
    private void handlePositionCommentsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<CommentPositionBinder> updatedComments = new ArrayList<>();
            List<CommentPositionBinder> addedComments = new ArrayList<>();
            List<CommentPositionBinder> deletedComments = new ArrayList<>();

            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                List<ResponseData> commentObjects = dataObject.getList("page_position_comments");
                if (commentObjects != null) {
                    for (ResponseData commentObject : commentObjects) {
                        String commentId = commentObject.getString("id");
                        String operation = commentObject.getString("operation");
                        if ("ADD".equals(operation)) {
                            CommentPositionBinder positionComment = positionCommentsById.get(commentId);
                            if (positionComment == null) {
                                positionComment = new CommentPositionBinder();
                                positionComment.setId(commentId);
                                positionComment.setObjectId(page.getObjectId());
                                // Cache the comment!
                                positionCommentsById.put(commentId, positionComment);
                            }

                            // An ADD for an id that is already cached reports the cached object
                            // again and creates no duplicate.
                            addedComments.add(positionComment);
                        } else if ("UPDATE".equals(operation)) {
                            CommentPositionBinder positionComment = positionCommentsById.get(commentId);
                            if (positionComment != null) {
                                updatedComments.add(positionComment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // Remove them from cached!
                            CommentPositionBinder positionComment = positionCommentsById.remove(commentId);
                            if (positionComment != null) {
                                deletedComments.add(positionComment);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (!addedComments.isEmpty()) {
                    listener.onCommentsAdded(addedComments);
                }

                if (!updatedComments.isEmpty()) {
                    listener.onCommentsUpdated(updatedComments);
                }

                if (!deletedComments.isEmpty()) {
                    listener.onCommentsRemoved(deletedComments);
                }
            }
        }
    }

    /**
     * Same rules as handleElementsResponse. A null response reaches no callback, and SUCCESS with
     * no data gives an empty list.
     */
    private void handlePositionCommentsResponse(ApiResponse response, ResultCallback<List<CommentPositionBinder>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<CommentPositionBinder> commentPositionBinders = new ArrayList<>();
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                List<ResponseData> commentObjects = dataObject.getList("page_position_comments");
                if (commentObjects != null) {
                    for (ResponseData commentObject : commentObjects) {
                        String id = commentObject.getString("id");
                        CommentPositionBinder positionComment = positionCommentsById.get(id);
                        if (positionComment == null) {
                            positionComment = new CommentPositionBinder();
                            positionComment.setId(id);
                            positionComment.setObjectId(page.getObjectId());
                            // Cache the comment!
                            positionCommentsById.put(id, positionComment);
                        }

                        // Add it to the list
                        commentPositionBinders.add(positionComment);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(commentPositionBinders);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Maps three event names to listener calls, one call per matching entry. For example, two
     * PAGE_UPDATED entries trigger onPageUpdated twice. Other names, non-SUCCESS pushes and
     * missing data are ignored.
     */
    private void handlePageUpdatedEvents(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                List<ResponseData> events = dataObject.getList("event");
                if (events != null) {
                    for (ResponseData event : events) {
                        String eventName = event.getString("name");
                        if ("PAGE_VECTOR_UPDATED".equals(eventName)) {
                            if (listener != null) {
                                listener.onPageVectorUpdated();
                            }
                        } else if ("PAGE_UPDATED".equals(eventName)) {
                            if (listener != null) {
                                listener.onPageUpdated();
                            }
                        } else if ("PAGE_DELETED".equals(eventName)) {
                            if (listener != null) {
                                listener.onPageDeleted();
                            }
                        }
                    }
                }
            }
        }
    }

    //************************************************
    // Global Callbacks
    //************************************************
    private static void onVectorUpdated(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Shape shared by the static reply handlers below. SUCCESS completes with null, any other
        // status forwards the error code and message, and a null callback turns the reply into a
        // no-op. These handlers touch no instance state.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onPageRotated(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Rotation reply. No local page field is changed on success.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onSigneeSignatureUploaded(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to the signee signature upload, reported in the shared shape.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onSigneeViewTimeSubmitted(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to the view-time submission. A success carries no data back.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onSignatureElementAssigned(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to the assignment. Nothing local records which signee now owns the element.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onSignatureElementUnassigned(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to the unassignment, in the shared shape.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onSignatureElementUpdated(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply for updateSignatureElementResources. It has the same shape as
        // onSignatureElementRefreshed but is kept separate per command.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onSignatureElementRefreshed(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Completes the server-side update that follows a non-offline resource upload.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onLocalSignatureElementUpdated(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Completes the local update, whether it was reached directly or after an offline upload.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onElementsDeleted(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // One reply for the whole batch sent by deleteElements. Cached elements are removed only
        // by DELETE pushes, not here.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onPageTagUpdated(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Logs the raw reply at debug level before applying the shared shape.
        Log.d(TAG, "updatePageTag(), response={}", response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onEditorTypeUpdated(final ResultCallback<Void> callback, ApiResponse response, String action) {
        // Logs the raw reply at debug level, like onPageTagUpdated.
        Log.d(TAG, "updateEditorType(), response={}", response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onCommentUpdated(ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to the direct comment edit. Replies for routed edits never pass through here.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onCommentDeleted(ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to comment deletion, in the shared shape.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onSignatureElementsDeleted(ResultCallback<Void> callback, ApiResponse response, String action) {
        // Batch reply for deleteSignatureElements. The element cache is left for pushes to update.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onEditorLockReleased(ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to the editor lock release.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onEditorLockRequested(ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to the editor lock request.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private static void onPageRenamed(ResultCallback<Void> callback, ApiResponse response, String action) {
        // Reply to renamePage. The attached page's name is not changed locally.
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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
     * An instance method because it reads the page's object id. The Note holds only the item_id
     * from the reply and the page's object id. SUCCESS without data passes null to the callback,
     * and the result is not cached.
     */
    private void onCommentCreated(ResultCallback<Note> callback, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            Note comment = null;
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                String commentId = dataObject.getString("item_id");

                // Create a temporary comment object id
                comment = new Note();
                comment.setId(commentId);
                comment.setObjectId(page.getObjectId());
            }

            if (callback != null) {
                callback.onSuccess(comment);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Sends the local update. Without a page it returns without calling back. An empty svgTag is
     * left out, whereas updateSignatureElement always puts svg_tag.
     */
    private void updateSignatureElementOffline(SignatureElement element, String svgTag, boolean isSigned, ResultCallback<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isSigned, callback);

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }

        Request request = new Request("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(element.getId());
        request.setObjectId(page.getObjectId());

        if (!StringUtils.isEmpty(svgTag)) {
            request.put("svg_tag", svgTag);
        }

        // A read-only element is always sent as signed. For example, a read-only element with
        // isSigned false sends is_signed true, and a writable one sends isSigned unchanged.
        boolean signed = element.isReadonly() ? true : isSigned;
        request.put("is_signed", signed);

        Log.i(TAG, "updateSignatureElementOffline: req={}", request);
        requestManager.sendRequest(request, (response, action) -> onLocalSignatureElementUpdated(callback, response, action));
    }

    /**
     * On SUCCESS with data, writes signee_id and the page's object id into the given object. Any
     * other status, or missing data, leaves the object untouched and reports nothing.
     */
    private void fillSigneeFromResponse(Submission invitee, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                invitee.setId(dataObject.getString("signee_id"));
                invitee.setObjectId(page.getObjectId());
            } else {
                Log.w(TAG, "onResponse: no data!");
            }
        }
    }

    /**
     * Always looks the signee up by user id, even an empty one, unlike fetchSignee, which falls
     * back to email. SUCCESS without data still delivers a Submission, but with no id set.
     */
    @Override
    public void retrieveSubmission(final String userId, final ResultCallback<Submission> callback) {
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "retrieveSubmission: cannot get file object!");
            return;
        }

        Request request = new Request("GET_SIGNEE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getFile().getId());
        request.setObjectId(page.getObjectId());
        request.put("user_id", userId);
        requestManager.sendRequest(request, (response, action) -> {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                Submission signee = new Submission();
                fillSigneeFromResponse(signee, response, action);
                if (callback != null) {
                    callback.onSuccess(signee);
                }
            } else if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /**
     * Requests the signee of a member of the page.
     * The returned object gets its id filled in once the response arrives.
     */
    private Submission fetchSignee(final User member) {
        // Either guard returns null, which createSignee treats the same as having no existing
        // signee.
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return null;
        }

        if (member == null) {
            Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
            return null;
        }

        Submission signee = new Submission();

        Request request = new Request("GET_SIGNEE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getFile().getId());
        request.setObjectId(page.getObjectId());
        // Same user-id-or-email choice as createSignee, so the lookup and the create use the same
        // key.
        if (StringUtils.isEmpty(member.getUserId())) {
            request.put("email", member.getEmail());
        } else {
            request.put("user_id", member.getUserId());
        }

        // A failed lookup leaves the returned object empty and is not reported to anyone.
        requestManager.sendRequest(request, (response, action) -> fillSigneeFromResponse(signee, response, action));

        return signee;
    }

    /**
     * Returns a new Submission built from signee_id and the page's object id. SUCCESS without data
     * passes null.
     */
    private void onSigneeCreated(ResultCallback<Submission> callback, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            Submission signee = null;
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                String signeeId = dataObject.getString("signee_id");

                // Create a temporary signature signee id
                signee = new Submission();
                signee.setId(signeeId);
                signee.setObjectId(page.getObjectId());
            }

            if (callback != null) {
                callback.onSuccess(signee);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Builds a SignatureField typed as SignatureElement. It is not cached, and with no data the
     * callback gets null.
     */
    private void onSignatureElementCreated(ResultCallback<SignatureElement> callback, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            SignatureElement element = null;
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                String elementId = dataObject.getString("element_id");

                // Create a temporary signature element id
                element = new SignatureField();
                element.setId(elementId);
                element.setObjectId(page.getObjectId());
            }

            if (callback != null) {
                callback.onSuccess(element);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Prefers the cached element for item_id, which is the same instance an ADD push creates if
     * that push arrived first. Otherwise a new element is returned uncached, so a later ADD push
     * creates a different instance for the same id.
     */
    private void onElementCreated(ResultCallback<SignatureElement> callback, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            SignatureElement element = null;
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                String elementId = dataObject.getString("item_id");

                element = elementsById.get(elementId);
                if (element == null) {
                    element = new SignatureElement();
                    element.setId(elementId);
                    element.setObjectId(page.getObjectId());
                }
            }

            if (callback != null) {
                callback.onSuccess(element);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * A failed upload ends here with the error. On success the callback is passed on, so the
     * second request alone completes it.
     */
    private void onSignatureResourceUploaded(boolean isOffline, SignatureField element, String svgTag, final ResultCallback<Void> callback, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (isOffline) {
                // Update offline status of the element
                updateSignatureElementOffline(element, svgTag, element.isLocallySigned(), callback);
            } else {
                updateSignatureElement(element, svgTag, element.isLocallySigned(), callback);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Creates a comment at a point on the page. With no hand-off it always sends
     * CREATE_PAGE_COMMENT, adding path and duration when uri is set. Unlike createComment, the
     * uploader route is taken whether or not uri is set, and text goes out untrimmed while rich
     * text is trimmed.
     */
    @Override
    public void createPositionComment(final int index_x, final int index_y, String text, String richText, String uri, long duration, List<String> mentionedUserIds, Conversation socialFeed, ChatSettings originContent, final ResultCallback<CommentPositionBinder> callback) {
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}", index_x, index_y, text, uri, duration, callback);

        // Same routing as createComment. The intercepted message is always a text message, even
        // when uri is set.
        if (messageSender != null && socialFeed == null) {
            Conversation message2 = new Conversation();
            message2.setMessageType(Conversation.MessageType.TextMessage);
            try {

                PositionCommentSendCallback messageRequest = new PositionCommentSendCallback(this, message2.copy(), index_x, index_y, text, richText, uri, duration, mentionedUserIds, originContent, callback);

                messageSender.intercept(page.getBinder(), message2, messageRequest);
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
            return;
        }

        if (uploader != null && originContent == null) {
            ChatSettings content = new ChatSettings(text);
            uploader.onData(content, new LoadRequest(this, index_x, index_y, text, richText, uri, duration, mentionedUserIds, socialFeed, content, callback));
            return;
        }

        Request request = new Request("CREATE_PAGE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        // Without a uri, empty text throws IllegalArgumentException. This happens only after both
        // hand-off routes have been passed over.
        if (!StringUtils.isEmpty(uri)) {
            File dstFile = FileUtils.getFile(uri, ServiceLocator.getSdkClient().getToken());
            request.put("path", dstFile.getAbsolutePath());
            request.put("duration", duration);
        } else if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (!StringUtils.isEmpty(text)) {
            request.put("text", text);
        }

        if (!StringUtils.isEmpty(richText)) {
            request.put("rich_text", richText.trim());
        }

        // Positions are sent as given, negatives included. updateComment instead leaves negative
        // values out.
        request.put("index_x", index_x);
        request.put("index_y", index_y);

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.put("mentioned_user_ids", mentionedUserIds);
        }

        // Same user-active marking as the other create paths.
        if (requestManager.isUserActive(page.getBinderId())) {
            request.setUserActive(true);
        }

        if (socialFeed != null && socialFeed.hasCustomInfo() && !TextUtils.isEmpty(socialFeed.getCustomInfo())) {
            request.put("custom_info", socialFeed.getCustomInfo());
        }

        Log.i(TAG, "createPositionComment(), req={}", request);
        requestManager.sendRequest(request, (response, action) -> onPositionCommentCreated(callback, response, action));
    }

    /**
     * Same lookup as onElementCreated. It returns the cached element when there is one, and
     * otherwise a new uncached one.
     */
    private void onElementUpdated(ResultCallback<SignatureElement> callback, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            SignatureElement element = null;
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                String elementId = dataObject.getString("item_id");

                element = elementsById.get(elementId);
                if (element == null) {
                    element = new SignatureElement();
                    element.setId(elementId);
                    element.setObjectId(page.getObjectId());
                }
            }

            if (callback != null) {
                callback.onSuccess(element);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Reads comment_id, whereas onCommentCreated reads item_id. The result is not put into
     * positionCommentsById, so a later ADD push creates its own instance.
     */
    private void onPositionCommentCreated(ResultCallback<CommentPositionBinder> callback, ApiResponse response, String action) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            CommentPositionBinder positionComment = null;
            ResponseData dataObject = response.getData();
            if (dataObject != null) {
                String commentId = dataObject.getString("comment_id");

                // Create a temporary comment object id
                positionComment = new CommentPositionBinder();
                positionComment.setId(commentId);
                positionComment.setObjectId(page.getObjectId());
            }

            if (callback != null) {
                callback.onSuccess(positionComment);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Without a page it returns before the subscribe listener is unregistered.
     */
    private void unsubscribePage() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }

        // Unsubscribe the page
        Request request = new Request("UNSUBSCRIBE_BOARD_PAGE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(page.getId());
        request.setObjectId(page.getObjectId());

        Log.i(TAG, "unsubscribe(), req={}", request);
        // Sent with a null callback, so its outcome is not reported anywhere.
        requestManager.sendRequest(request, null);

        // Clearing the id lets a later subscribe register a fresh listener.
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            requestManager.unregisterListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Only unregisters the listener. The cache is left as it is, which is why retrieveElements
     * clears elementsById itself.
     */
    private void cancelElementsRequest() {
        if (!StringUtils.isEmpty(elementsRequestId)) {
            requestManager.unregisterListener(elementsRequestId);
            elementsRequestId = null;
        }
    }

    private void cancelBoardRequest() {
        if (!StringUtils.isEmpty(boardRequestId)) {
            requestManager.unregisterListener(boardRequestId);
            boardRequestId = null;
        }
    }

    /**
     * Same as cancelElementsRequest. positionCommentsById stays as it is here too.
     */
    private void cancelPositionCommentsRequest() {
        if (!StringUtils.isEmpty(positionCommentsRequestId)) {
            requestManager.unregisterListener(positionCommentsRequestId);
            positionCommentsRequestId = null;
        }
    }
}
