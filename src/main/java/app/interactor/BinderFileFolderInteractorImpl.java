/*
 * Lists, watches and changes the files, folders and signatures of one Board through the shared
 * SdkClient, and reports results through ResultCallback, Listener and the event listeners.
 * unsubscribeEvents (or subscribeEvents, which passes true for showAttachments) stores the binder,
 * the attachments flag and both listeners; most other methods read binder, so it must run first.
 * Folders, files and signatures each have one subscription at a time, kept by its request id:
 * onFailure goes to a handle...Response method that fills a cache and calls the callback, and
 * onError goes to a handle...Update method that checks ids against the caches and fires listener
 * events. clearCache unregisters all three subscriptions and drops the listeners and systemFolder.
 * One-shot requests each get a fresh UUID and the binder's object id, and they report by checking
 * the response status.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import app.model.Envelope;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.UserBinder;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import cache.FileCache;
import app.conversation.Conversation;
import app.chat.MessageInterceptor;
import protocol.ApiResponse;
import protocol.ApiResponse.ResponseStatus;
import protocol.Request;
import protocol.ResponseData;
import app.util.CollectionUtils;

/**
 * Implementation of BoardInteractor for the files, folders and signatures of a binder.
 */
public class BinderFileFolderInteractorImpl implements BoardInteractor {

    private static final String LOG_TAG = "BinderFileFolderInteractorImpl";

    // API client
    private SdkClient api = ServiceLocator.getSdkClient();

    // event listener
    private BoardInteractor.MemberEventListener listener;

    /**
     * Receives batches of added, updated and removed SignDocument items from
     * handleSignatureFilesUpdate; set by unsubscribeEvents and nulled by clearCache, and every use
     * checks it for null.
     */
    private SignDocumentListener signatureListener;

    /**
     * Id of the active folder subscription, also used as its listener key. It is non-empty only
     * from subscribeSubFolders until unsubscribeSubFolders, which needs it to unregister the old
     * listener before a new subscription replaces it.
     */
    private String subFoldersRequestId;

    /**
     * Id of the active file subscription started by fetchMember; unsubscribeSubFiles unregisters
     * the listener under this id and resets it to null, so only one file listing is watched at a
     * time.
     */
    private String subFilesRequestId;

    /**
     * Id of the active signature subscription started by fetchBinders; unsubscribeSignatureFiles
     * uses it to unregister and then clears it.
     */
    private String signatureRequestId;

    // binder
    private Board binder;

    // current folder for listing files
    private FolderItem currentFolder;

    /**
     * The folder of type 20 seen most recently by handleFoldersResponse (non-empty ones only) or
     * handleFoldersUpdate (any operation). It is recorded even when the folder is kept out of the
     * results because showAttachments is false, and it is null until such a folder arrives or
     * after clearCache.
     */
    private FolderItem systemFolder;

    // cache files
    private Map<String, FileItem> fileCache = new HashMap<>();

    /**
     * Signatures keyed by id. handleSignatureResponse and ADD updates fill it; UPDATE and DELETE
     * updates are reported only for ids found here. fetchBinders empties it before a new
     * subscription starts.
     */
    private Map<String, SignDocument> signatureCache = new HashMap<>();

    // should show attachments
    private boolean showAttachments;

    /**
     * Set through setListener and nulled by clearCache. When it is non-null and createBinder
     * receives null customInfos, each file is passed to its intercept method instead of sending
     * the copy request directly.
     */
    private MessageInterceptor fileCopier;

    /**
     * Picks the board handed to the interceptor in createBinder. Normally the current binder is
     * returned. Only when the current binder is a content library and destBinderId is non-empty is
     * a new Board built from destBinderId. For example, a content library binder with destBinderId
     * "b2" gives new Board("b2"), while an ordinary binder gives binder even when "b2" is passed.
     */
    private Board resolveBinder(String destBinderId) {
        Board binderForChat = binder;
        if (binder.isContentLibrary() && !TextUtils.isEmpty(destBinderId)) {
            Log.i("Geotagging", "getBinderForChatContent: replaced with destination board.");
            binderForChat = new Board(destBinderId);
        }
        return binderForChat;
    }

    //
    // implementation of Binder interactor
    //

    public FolderItem getSystemFolder() {
        // Returns null until a folder response or update has contained a folder of type 20.
        return systemFolder;
    }

    /**
     * @param folder
     * @param listener
     */
    @Override
    public void inviteUser(FolderItem folder, Listener listener) {
        // A null folder only logs a warning; the listener is never called, so the caller gets no
        // result.
        if (folder == null) {
            Log.w(LOG_TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }

        // The single folder is wrapped in a one-element list so it goes through the same request
        // path as several folders.
        List<FolderItem> folders = Arrays.asList(folder);

        requestFoldersPublicUrl(folders, listener);
    }

    /**
     * @param folders
     * @param listener
     */
    public void requestFoldersPublicUrl(List<FolderItem> folders, Listener listener) {
        // The request carries the current binder's object id plus the folder ids. The reply goes
        // to the listener through handlePublicUrlResponse.
        final Request req = new Request("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The feed suppression flag is always sent as true for public URL requests.
        req.put("supress_feed", Boolean.TRUE);
        // An empty list leaves the "folders" key out completely, so the request then names only
        // the binder. Each element must be non-null, because its id is read in the loop.
        if (!folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (FolderItem f : folders) {
                folderIds.add(f.getId());
            }
            req.put("folders", folderIds);
        }

        Log.i(LOG_TAG, "requestPublicViewUrl(), req={}", req);
        // The response comes back through onError whatever its status, and handlePublicUrlResponse
        // then chooses between onDone and onError on the listener.
        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                handlePublicUrlResponse(resp, listener);
            }
        });
    }

    /**
     * Retrieve the list of sub-folders associated with a specified folder.
     * <p>
     * <p>If the folder is not specified, then the root folder is used as the parent folder.
     * The returned list is filled when the response arrives.
     *
     * @param folder
     */
    public List<FolderItem> retrieveSubFolders(final FolderItem folder) {
        // The returned list starts empty and is filled later by collectFolders when the response
        // arrives. The caller gets no completion signal, and a failed response leaves the list
        // empty.
        final List<FolderItem> folders = new ArrayList<>();

        final Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        // With no folder the item id stays unset and the request targets the binder's top level.
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.setObjectId(binder.getObjectId());
        req.put("property", "folders");

        Log.d(LOG_TAG, "retrieveSubFolders(), req={}", req);
        // The lambda closes over the list that was returned, so collectFolders appends into the
        // caller's instance.
        this.api.sendRequest(req, (resp, reqId) -> collectFolders(folders, resp, reqId));
        return folders;
    }

    /**
     * Collect folders received after send request on retrieving list of subfolders
     *
     * @param folders
     * @param response
     */
    private void collectFolders(List folders, ApiResponse response, String requestId) {

        //
        // check the response
        //
        if (!response.isSuccess()) {
            // A failure is dropped without logging or reporting; the caller's list simply stays
            // empty.
            return;
        }

        // The ids come back as a plain string array under "data"; a missing key also ends
        // processing with nothing added.
        String[] folderIds = response.getStringArray("data");
        if (folderIds == null) {
            return;
        }

        // Each id becomes a new FolderItem bound to the current binder's object id before its type
        // and emptiness are read.
        for (String id : folderIds) {
            FolderItem item = new FolderItem();
            item.setId(id);
            item.setObjectId(binder.getObjectId());

            // always hide empty transaction folder
            if (item.getFolderType() == 20 && item.isEmpty()) {
                // Non-empty type 20 folders are kept. Unlike handleFoldersResponse, this path
                // neither records systemFolder nor checks showAttachments.
                continue;
            }

            // add to list
            folders.add(item);
        }

    }

    /**
     * @param callback
     * @param response
     * @param requestId
     */
    private void onSignatureResponse(ResultCallback callback, ApiResponse response, String requestId) {
        // Adapter for the lambda in fetchFolders. The request id is ignored, and
        // handleSignatureResponse both fills signatureCache and calls the callback.
        handleSignatureResponse(response, callback);
    }

    /**
     * @param resp
     */
    private void handleFilesUpdate(ApiResponse resp) {
        // A null response is logged and ignored, so no listener event fires.
        if (resp == null) {
            Log.w(LOG_TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        // Non-success updates are dropped silently; the listener sees nothing for them.
        if (resp.getStatus() != ResponseStatus.SUCCESS) {
            return;
        }

        // files
        List<FileItem> newFiles = null;

        // delete files
        List<FileItem> removedFiles = null;

        // update files
        List<FileItem> updatedFiles = null;

        // new pages
        List<BinderPage> newPages = null;

        // Each result list stays null until its first item, so the null-and-empty checks below
        // skip categories with no changes.
        List<BinderPage> updatedPages = null;

        List<BinderPage> removedPages = null;

        ResponseData data = resp.getData();

        // When "files" is missing no per-file events are built, but the order flags below are
        // still checked.
        List<ResponseData> fileArray = data != null ? data.getList("files") : null;
        if (fileArray != null) {
            for (ResponseData fd : fileArray) {
                String fileId = fd.getString("id");
                String operation = fd.getString("operation");

                // ADD reuses a cached instance when the id is known, so the listener gets the same
                // object that earlier events delivered.
                if ("ADD".equals(operation)) {
                    FileItem file = this.fileCache.get(fileId);
                    if (file == null) {
                        file = new FileItem();
                        file.setId(fileId);
                        // New items get the current binder's id so later calls on them refer to
                        // this binder.
                        file.setBinderId(binder.getBinderId());

                        //
                        // cache the file item if it is under current folder
                        //
                        if (file.isInFolder(currentFolder)) {
                            // Only files inside currentFolder are cached. A file added elsewhere
                            // is still reported in newFiles, but because fileCache lookups miss
                            // it, later UPDATE, DELETE and page operations for it are ignored.
                            this.fileCache.put(fileId, file);
                        }
                    }

                    if (newFiles == null) {
                        newFiles = new ArrayList<>();
                    }
                    // Every ADD entry is reported, cached or not.
                    newFiles.add(file);
                } else if ("UPDATE".equals(operation)) {
                    // UPDATE is reported only for cached files; unknown ids are skipped without
                    // logging.
                    FileItem file = this.fileCache.get(fileId);
                    if (file != null) {
                        if (updatedFiles == null) {
                            updatedFiles = new ArrayList<>();
                        }
                        // The file is listed before its status is changed below, but both refer to
                        // the same object, so the listener sees the new status.
                        updatedFiles.add(file);

                        //
                        // got a update event
                        //
                        ResponseData event = fd.getObject("event");
                        // Only an event named FILE_UPLOAD changes status and progress; other
                        // events still report the file as updated but leave it unchanged.
                        if (event != null && "FILE_UPLOAD".equals(event.getString("name"))) {
                            String uploadStatus = event.getString("upload_status");
                            // Status mapping: UPLOADING sets 10 and copies the event's progress,
                            // DONE sets 30 with progress 100, ERROR sets 40, and
                            // CONVERT_INVALID_PASSWORD sets 80. Any other upload_status leaves the
                            // status as it was.
                            if ("UPLOADING".equals(uploadStatus)) {
                                // The double from the event is narrowed to float, so a progress of
                                // 57.5 is stored as 57.5f.
                                float progress = (float) event.getDouble("progress");
                                file.setStatus(10);
                                file.setProgress(progress);
                            } else if ("DONE".equals(uploadStatus)) {
                                file.setStatus(30);
                                file.setProgress(100);
                            } else if ("ERROR".equals(uploadStatus)) {
                                file.setStatus(40);
                            } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                file.setStatus(80);
                            }
                        }
                    }
                } else if ("DELETE".equals(operation)) {
                    // A cached file is reported as removed but its entry stays in fileCache, so
                    // the same object is reused if the id appears again.
                    FileItem file = this.fileCache.get(fileId);
                    if (file != null) {
                        if (removedFiles == null) {
                            removedFiles = new ArrayList<>();
                        }
                        removedFiles.add(file);
                    }
                } else if ("PAGE_CREATE".equals(operation)) {
                    // get the owned file
                    FileItem file = fileCache.get(fileId);
                    // The cached file is used only to test ownership: page events are reported
                    // only for pages whose owning file id is in fileCache.
                    if (file == null) {
                        continue;
                    }

                    if (newPages == null) {
                        newPages = new ArrayList<>();
                    }

                    // The page is built new from page_id with the binder's object id; no page
                    // cache exists, so each event gives a fresh BinderPage.
                    String pageId = fd.getString("page_id");
                    BinderPage page = new BinderPage();
                    page.setId(pageId);
                    page.setObjectId(binder.getObjectId());
                    newPages.add(page);
                } else if ("PAGE_UPDATE".equals(operation)) {
                    // get the owned file
                    FileItem file = fileCache.get(fileId);
                    // Page updates use the same ownership test as page creation; pages of uncached
                    // files are skipped.
                    if (file == null) {
                        continue;
                    }

                    if (updatedPages == null) {
                        updatedPages = new ArrayList<>();
                    }

                    String pageId = fd.getString("page_id");
                    BinderPage page = new BinderPage();
                    page.setId(pageId);
                    page.setObjectId(binder.getObjectId());
                    updatedPages.add(page);
                } else if ("PAGE_DELETE".equals(operation)) {
                    // get the owned file
                    FileItem file = fileCache.get(fileId);
                    // Page deletions are filtered the same way, by whether the owning file is
                    // cached.
                    if (file == null) {
                        continue;
                    }

                    if (removedPages == null) {
                        removedPages = new ArrayList<>();
                    }

                    String pageId = fd.getString("page_id");
                    BinderPage page = new BinderPage();
                    page.setId(pageId);
                    page.setObjectId(binder.getObjectId());
                    removedPages.add(page);
                }
            }
        }

        //
        // fire the change event
        //
        if (listener != null) {

            // Order events fire before add, update and remove events, and file events fire before
            // page events. Listeners that rebuild order on onMemberChanged see the new order
            // before the individual changes.
            if (data != null && data.has("file_order_update")) {
                // Only the presence of the key matters; its value is never read, and
                // onMemberChanged receives null rather than a specific item.
                listener.onMemberChanged(null);

            }

            if (data != null && data.has("page_order_update")) {
                // The page order flag is likewise tested only for presence and triggers a full
                // refresh instead of a per-page event.
                listener.onRefresh();

            }

            // Events then fire in a fixed order: files added, updated, removed, then pages added,
            // updated, removed, each only when it has items.
            if (newFiles != null && !newFiles.isEmpty()) {
                listener.onFilesAdded(newFiles);
            }

            if (updatedFiles != null && !updatedFiles.isEmpty()) {
                listener.onFilesUpdated(updatedFiles);
            }

            if (removedFiles != null && !removedFiles.isEmpty()) {
                listener.onFilesRemoved(removedFiles);
            }

            if (newPages != null && !newPages.isEmpty()) {
                listener.onPagesAdded(newPages);
            }

            if (updatedPages != null && !updatedPages.isEmpty()) {
                listener.onPagesUpdated(updatedPages);
            }

            if (removedPages != null && !removedPages.isEmpty()) {
                listener.onPagesRemoved(removedPages);
            }
        }
    }

    /**
     * @param resp
     * @param callback
     */
    private void handleFilesResponse(ApiResponse resp, ResultCallback<List<FileItem>> callback) {
        // A null initial response returns without calling the callback, so the caller waits with
        // no result.
        if (resp == null) {
            Log.w(LOG_TAG, "handleFilesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<FileItem> result = new ArrayList<>();

            // On success the ids under "data" are turned into new items; a missing key yields an
            // empty list that is still passed to onSuccess.
            String[] fileIds = resp.getStringArray("data");
            if (fileIds != null) {
                for (String fileId : fileIds) {
                    // A fresh item is created for every id, replacing any cached instance with the
                    // same id, and unlike ADD updates every listed file is cached, with no
                    // currentFolder check.
                    FileItem file = new FileItem();
                    file.setId(fileId);
                    file.setBinderId(binder.getBinderId());

                    result.add(file);

                    // cache it
                    this.fileCache.put(fileId, file);
                }
            }

            // The callback may be null, in which case the cache is still filled.
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                // Failures pass the server's error code and message straight through onError2.
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * @param resp
     * @param listener
     */
    private void handlePublicUrlResponse(ApiResponse resp, Listener listener) {
        // The three URLs are read from url, picture_url and download_url; each one is null when
        // data or its key is missing, and onDone is still called.
        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            String url = null;
            String thumbnailUrl = null;
            String downloadUrl = null;

            ResponseData data = resp.getData();
            if (data != null) {
                url = data.getString("url");
                thumbnailUrl = data.getString("picture_url");
                downloadUrl = data.getString("download_url");
            }

            if (listener != null) {
                listener.onDone(url, thumbnailUrl, downloadUrl);
            }
        } else {
            if (listener != null) {
                listener.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * unsubscribe sub-file events
     */
    private void unsubscribeSubFiles() {
        // Unregistering and then nulling the id makes repeated calls do nothing, so callers can
        // invoke it before every new subscription.
        if (!TextUtils.isEmpty(this.subFilesRequestId)) {
            this.api.unregisterListener(this.subFilesRequestId);

            this.subFilesRequestId = null;
        }
    }

    /**
     * @param resp
     */
    private void handleFoldersUpdate(ApiResponse resp) {
        // Handles incremental folder changes from the subscription; a null response is only
        // logged.
        if (resp == null) {
            Log.w(LOG_TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            // All three lists are created up front, so the listener calls below need only
            // emptiness checks.
            List<FolderItem> removedFolders = new ArrayList<>();
            List<FolderItem> updatedFolders = new ArrayList<>();
            List<FolderItem> newFolders = new ArrayList<>();

            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> folderArray = data.getList("folders");
                if (folderArray != null) {
                    for (ResponseData fd : folderArray) {
                        String folderId = fd.getString("id");

                        // No folder cache exists, so each event gives the listener a new
                        // FolderItem instance built from the id and the binder's object id.
                        FolderItem item = new FolderItem();
                        item.setId(folderId);
                        item.setObjectId(binder.getObjectId());

                        String operation = fd.getString("operation");
                        // A folder of type 20 becomes systemFolder whatever the operation, DELETE
                        // included. When showAttachments is false it is kept from the listener
                        // entirely. Unlike handleFoldersResponse, there is no emptiness check
                        // here.
                        if (item.getFolderType() == 20) {
                            systemFolder = item;
                            if (!showAttachments) {
                                continue;
                            }
                        }

                        // Unrecognised operations fall through and the folder is not reported.
                        if ("ADD".equals(operation)) {
                            newFolders.add(item);
                        } else if ("UPDATE".equals(operation)) {
                            updatedFolders.add(item);
                        } else if ("DELETE".equals(operation)) {
                            removedFolders.add(item);
                        }
                    }
                }
            }

            //
            // fire the change event to listener
            //
            if (listener != null) {
                // Folder events fire in the order added, updated, removed; non-success responses
                // fire none.
                if (!newFolders.isEmpty()) {
                    listener.onMembersAdded(newFolders);
                }

                if (!updatedFolders.isEmpty()) {
                    listener.onMembersUpdated(updatedFolders);
                }

                if (!removedFolders.isEmpty()) {
                    listener.onMembersRemoved(removedFolders);
                }
            }
        }
    }

    /**
     * Handles the initial folder list of a subscription, deciding which folders are shown and
     * recording systemFolder.
     */
    private void handleFoldersResponse(ApiResponse response, ResultCallback<List<FolderItem>> callback) {
        if (response == null) {
            Log.w(LOG_TAG, "handleFoldersResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<FolderItem> result = new ArrayList<>();

            // A missing "data" array gives an empty successful result.
            String[] arr = response.getStringArray("data");
            if (arr != null) {
                for (String folderId : arr) {
                    FolderItem item = new FolderItem();
                    item.setId(folderId);
                    item.setObjectId(binder.getObjectId());

                    // always hide empty transaction folder
                    if (item.getFolderType() == 20) {
                        // An empty type 20 folder is skipped before it can become systemFolder, so
                        // getSystemFolder stays unchanged for it.
                        if (item.isEmpty()) {
                            Log.d(LOG_TAG, "handleFoldersResponse: attachments folder is empty");
                            continue;
                        }

                        Log.d(LOG_TAG, "handleFoldersResponse: transactions folder is found");

                        // Worked case: ids [a, b] where a is a non-empty type 20 folder and
                        // showAttachments is false give the result [b] with systemFolder set to a.
                        // With showAttachments true the result is [a, b].
                        systemFolder = item;

                        // do we need to show the root folder?
                        if (!showAttachments) {
                            continue;
                        }
                    }

                    // add to list
                    result.add(item);
                }
            }

            // The callback gets the filtered list; with a null callback only systemFolder is
            // updated.
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * unsubscribe sub-folder events
     */
    private void unsubscribeSubFolders() {
        // Same pattern as the file version: unregister, then clear the id so a second call does
        // nothing.
        if (!TextUtils.isEmpty(this.subFoldersRequestId)) {
            this.api.unregisterListener(this.subFoldersRequestId);

            this.subFoldersRequestId = null;
        }
    }

    /**
     * @param resp
     */
    private void handleSignatureFilesUpdate(ApiResponse resp) {
        // Handles incremental signature changes; a null response is only logged.
        if (resp == null) {
            Log.w(LOG_TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }

        if (resp.getStatus() != ResponseStatus.SUCCESS) {
            return;
        }

        // files
        List<SignDocument> newSignatures = null;

        // delete files
        List<SignDocument> removedSignatures = null;

        // update files
        List<SignDocument> updatedSignatures = null;


        // A missing data object or "signatures" list ends processing before any listener call.
        ResponseData data = resp.getData();
        if (data == null) {
            return;
        }

        List<ResponseData> arr = data.getList("signatures");
        if (arr == null) {
            return;
        }

        for (ResponseData fd : arr) {
            String signatureId = fd.getString("id");
            String operation = fd.getString("operation");

            // ADD reuses a cached signature when one exists. Unlike files, new signatures are
            // always cached, since there is no folder filter.
            if ("ADD".equals(operation)) {

                SignDocument signature = this.signatureCache.get(signatureId);
                if (signature == null) {

                    signature = new SignDocument();
                    signature.setId(signatureId);
                    signature.setBinderId(binder.getBinderId());
                    this.signatureCache.put(signatureId, signature);
                }

                if (newSignatures == null) {
                    newSignatures = new ArrayList<>();
                }
                newSignatures.add(signature);

            } else if ("UPDATE".equals(operation)) {

                // UPDATE is reported only for cached signatures; nothing on the object is changed
                // here.
                SignDocument signature = this.signatureCache.get(signatureId);
                if (signature != null) {
                    if (updatedSignatures == null) {
                        updatedSignatures = new ArrayList<>();
                    }
                    updatedSignatures.add(signature);
                }

            } else if ("DELETE".equals(operation)) {

                // DELETE is reported only for cached ids, and the entry is left in signatureCache.
                SignDocument signature = this.signatureCache.get(signatureId);
                if (signature != null) {
                    if (removedSignatures == null) {
                        removedSignatures = new ArrayList<>();
                    }
                    removedSignatures.add(signature);

                }
            }
        }

        // Events fire in the order added, updated, removed, and only for categories that have
        // items.
        if (signatureListener != null) {

            if (newSignatures != null && !newSignatures.isEmpty()) {
                signatureListener.onEventsAdded(newSignatures);
            }

            if (updatedSignatures != null && !updatedSignatures.isEmpty()) {
                signatureListener.onEventsUpdated(updatedSignatures);
            }

            if (removedSignatures != null && !removedSignatures.isEmpty()) {
                signatureListener.onEventsRemoved(removedSignatures);
            }
        }
    }


    /**
     * Builds a fresh SignDocument for every listed id and stores it in signatureCache, overwriting
     * earlier entries with the same id without removing others.
     */
    private void handleSignatureResponse(ApiResponse resp, ResultCallback<List<SignDocument>> callback) {
        if (resp == null) {
            Log.w(LOG_TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }

        if (resp.getStatus() == ResponseStatus.SUCCESS) {
            List<SignDocument> result = new ArrayList<>();


            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> arr = data.getList("signatures");
                if (arr != null) {
                    for (ResponseData dt : arr) {
                        String signatureId = dt.getString("id");
                        SignDocument signature = new SignDocument();
                        signature.setId(signatureId);
                        signature.setBinderId(binder.getBinderId());
                        result.add(signature);

                        // Caching here lets later UPDATE and DELETE events for these ids be
                        // reported by handleSignatureFilesUpdate.
                        this.signatureCache.put(signatureId, signature);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(result);
            }
        } else {
            if (callback != null) {
                callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }


    /**
     * unsubscribe signature file events
     */
    private void unsubscribeSignatureFiles() {
        // Unregisters the signature listener and clears the id, so repeated calls do nothing.
        if (!TextUtils.isEmpty(this.signatureRequestId)) {
            this.api.unregisterListener(this.signatureRequestId);

            this.signatureRequestId = null;
        }
    }

    //
    // implementation of FileFolder interactor
    //

    /**
     * Subscribe to the sub-folders of the specified folder; null for the root folder.
     *
     * @param folder The parent folder; null for the root folder.
     * @param callback The callback to be notified about the initial list.
     */
    @Override
    public void subscribeSubFolders(final FolderItem folder, final ResultCallback<List<FolderItem>> callback) {
        // Dropping the previous subscription first keeps at most one folder listener registered.
        unsubscribeSubFolders();

        final Request req = new Request("RETRIEVE_LIST");
        // The new id is stored before registration so that unsubscribeSubFolders can find this
        // listener later.
        this.subFoldersRequestId = UUID.randomUUID().toString();
        // onError carries incremental changes to handleFoldersUpdate; onFailure carries the
        // initial list to handleFoldersResponse together with the caller's callback.
        this.api.registerListener(this.subFoldersRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleFoldersUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                handleFoldersResponse(response, callback);
            }
        });

        // Using the listener's id as the request id ties every response for this request to the
        // listener registered above.
        req.setRequestId(this.subFoldersRequestId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }
        req.setObjectId(binder.getObjectId());
        // Marks the request as a subscription, so changes after the initial list keep arriving
        // under the same id.
        req.setSubscribe(true);
        req.put("property", "folders");

        Log.i(LOG_TAG, "subscribeSubFolders(), req={}", req);
        // The request is handed to the client only after the listener is registered and every
        // field is set.
        this.api.cancelRequest(req);
    }

    /**
     * Subscribe to the files under the specified folder.
     * <p>
     * <p>If the folder is not specified, then the files under the root folder are used.
     *
     * @param folder The parent folder; null for the root folder.
     * @param onResult The callback to be notified about the result.
     */
    @Override
    public void fetchMember(final FolderItem folder, final ResultCallback<List<FileItem>> onResult) {

        // check the current folder
        if (folder != this.currentFolder
            || (folder != null && !folder.equals(this.currentFolder))) {

            // clear the cache
            this.fileCache.clear();
        }

        // currentFolder is set before the new subscription starts because handleFilesUpdate uses
        // it to decide which added files go into fileCache.
        this.currentFolder = folder;

        // The check above clears fileCache only when folder is a different reference from
        // currentFolder. Passing null twice, or the same instance again, keeps the cache, which
        // handleFilesResponse then overwrites by id. A new FolderItem instance clears it even if
        // it equals the old one.
        unsubscribeSubFiles();

        // The file listing request uses the same RETRIEVE_LIST type as folders; only the
        // "property" value below differs.
        final Request cmd = new Request("RETRIEVE_LIST");
        this.subFilesRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request goes out, so no response
        // for that id arrives unhandled. Incremental changes go to handleFilesUpdate. The initial
        // list goes to handleFilesResponse, which reports it through onResult.
        this.api.registerListener(this.subFilesRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleFilesUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                handleFilesResponse(response, onResult);
            }
        });

        // The request shares the listener's id, so both its initial and incremental responses go
        // to the callbacks registered above.
        cmd.setRequestId(this.subFilesRequestId);
        if (folder != null) {
            cmd.setItemId(folder.getId());
        }
        cmd.setObjectId(binder.getObjectId());
        // Subscribing keeps the file stream open, so handleFilesUpdate receives changes until
        // unsubscribeSubFiles runs.
        cmd.setSubscribe(true);
        cmd.put("property", "files");

        Log.i(LOG_TAG, "subscribeSubFiles(), req={}", cmd);
        // Sent last, after currentFolder, the cache and the listener are all in place.
        this.api.cancelRequest(cmd);
    }

    /**
     * Request a public view URL for a single file.
     *
     * @param file The file to share.
     * @param listener The listener notified with the URLs.
     */
    @Override
    public void shareBinder(FileItem file, Listener listener) {
        // With pages null, exportBinders omits the "pages" key and asks for the single file's
        // URLs.
        exportBinders(Arrays.asList(file), null, listener);
    }

    /**
     * @param files
     * @param destFolder
     * @param callback
     */
    @Override
    public void moveBinders(final List<FileItem> files, UserBinder binderUser, FolderItem destFolder, final ResultCallback<List<FileItem>> callback) {
        // Delegates to the copy path with no new names, enableSuppressFeedNew true, supressFeed
        // false and no custom infos, so when a fileCopier is set the files go through the
        // interceptor. binderUser must be non-null for its board id to be read.
        createBinder(files, binderUser.getBoardId(), destFolder, null, true, false, null, callback);
    }

    /**
     * Copy files from current binder to target binder.
     * The request parameter.
     * <pre>
     * to_board_id: target binder id
     * to_folder_id: destination folder id
     * files: list of file to copy
     * copy_annotations: if include annotations within pages
     * copy_comments: if include comments within pages
     * custom_info: array of copy message info content 1:1 mapping IDs
     * </pre>
     *
     * @param files
     * @param destFolder
     * @param customInfos array of copy message info content 1:1 mapping IDs
     * @param callback
     */
    @Override
    public void createBinder(List<FileItem> files, String destBinderId, FolderItem destFolder, List<String> fileNames, boolean enableSuppressFeedNew, boolean supressFeed, List<Conversation> customInfos, final ResultCallback<List<FileItem>> callback) {
        // Null or empty files, or an empty destination id, return after a warning without calling
        // the callback.
        if (CollectionUtils.isEmpty(files)) {
            Log.w(LOG_TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }
        if (TextUtils.isEmpty(destBinderId)) {
            Log.w(LOG_TAG, "copyFiles: destBinderId cannot be empty!");
            return;
        }

        final int len = files.size();
        // Interceptor path: for each file a File-type Conversation with that file's custom info is
        // built and copied, and the original goes to fileCopier.intercept with a FetchParams
        // holding the copy, the shared newFiles list, the count and all copy arguments. This
        // method then sends no copy request itself.
        if (fileCopier != null && (customInfos == null)) {
            final ArrayList newFiles = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                Conversation message = new Conversation();
                message.setMessageType(Conversation.MessageType.File);
                message.setCustomInfo(files.get(i).getCustomInfo());
                try {
                    Conversation copiedMessage = message.copy();
                    // The board passed in comes from resolveBinder, so a content library source
                    // hands the destination board to the interceptor.
                    fileCopier.intercept(resolveBinder(destBinderId), message, new FetchParams(this, copiedMessage, newFiles, len, files, destBinderId, destFolder, fileNames, enableSuppressFeedNew, supressFeed, callback));
                } catch (Exception e) {
                    // A failure for one file is logged and the loop continues with the next, so
                    // the interceptor may receive fewer than len calls.
                    Log.w(LOG_TAG, "", e);
                }
            }
            return;
        }

        // collect files to be copied
        final List<String> fileIds = new ArrayList<>();
        // Null entries are skipped, so fileIds can be shorter than files.
        for (FileItem file : files) {
            if (file != null) {
                fileIds.add(file.getId());
            }
        }

        // The board creator is loaded with the source binder's object id before the request and
        // released in the response handler, after the callback has run in both branches.
        BoardFlowApi boardFlowApi = new BoardCreator();
        boardFlowApi.loadMeetResult(binder.getObjectId(), null);

        final Request cmd = new Request("BOARD_COPY_FILE");
        cmd.setRequestId(UUID.randomUUID().toString());
        // The object id names the source binder; the destination goes in to_board_id.
        cmd.setObjectId(binder.getObjectId());

        if (destFolder != null) {
            cmd.put("to_folder_id", destFolder.getId());
        }

        cmd.put("to_board_id", destBinderId);
        // Both feed flags are passed straight through from the caller.
        cmd.put("supress_feed", supressFeed);
        cmd.put("enable_supress_feed_new", enableSuppressFeedNew);
        cmd.put("files", fileIds);
        if (!CollectionUtils.isEmpty(fileNames)) {
            cmd.put("file_names", fileNames);
        }
        // Annotations are always copied and comments never, whatever the caller passes.
        cmd.put("copy_annotations", Boolean.TRUE);
        cmd.put("copy_comments", Boolean.FALSE);

        // custom_info is an array in list order; two conversations give a two-element array whose
        // indexes match theirs.
        if (customInfos != null && !customInfos.isEmpty()) {
            String[] customInfoArr = new String[customInfos.size()];
            for (int i = 0; i < customInfoArr.length; i++) {
                customInfoArr[i] = customInfos.get(i).getCustomInfo();
            }

            cmd.put("custom_info", customInfoArr);
        }
        Log.i(LOG_TAG, "copyFiles(), req={}", cmd);
        // The reply comes back through onError and is split by status below.
        this.api.sendRequest(cmd, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    List<FileItem> result = new ArrayList<>();

                    ResponseData data = resp.getData();
                    if (data != null) {
                        // The result items come from the response's "files" ids and are marked
                        // with the destination board id. They are not cached, since fileCache
                        // belongs to the current binder's listing.
                        List<ResponseData> arr = data.getList("files");
                        if (arr != null) {
                            for (ResponseData dt : arr) {
                                String fileId = dt.getString("id");
                                FileItem file = new FileItem();
                                file.setId(fileId);
                                file.setBoardId(destBinderId);
                                result.add(file);
                            }
                        }
                    }

                    // notify client
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }

                // Release runs after either branch, so the board creator is freed whether the copy
                // succeeded or failed.
                boardFlowApi.release();
            }
        });
    }

    @Override
    public void exportBinders(List<FileItem> files, List<BinderPage> pages, Listener listener) {
        // Builds the same public URL request as requestFoldersPublicUrl, but for files and pages.
        final Request req = new Request("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.put("supress_feed", Boolean.TRUE);

        // A null list omits its key, but an empty list still sends an empty "files" array, unlike
        // the folder version, which skips empty lists.
        if (files != null) {
            List<String> fileIds = new ArrayList<>();
            for (FileItem f : files) {
                fileIds.add(f.getId());
            }
            req.put("files", fileIds);
        }

        // Pages follow the same rule: a null list is omitted and an empty one is sent as empty.
        if (pages != null) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.put("pages", pageIds);
        }

        Log.i(LOG_TAG, "requestPublicViewUrl(), req={}", req);
        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String requestId) {
                handlePublicUrlResponse(resp, listener);
            }
        });
    }

    /**
     * Create a file using a list of selected pages.
     *
     * @param pages The selected pages.
     * @param fileName The name of the new file.
     * @param destFolder The destination folder.
     * @param callback The callback to be invoked on completion.
     */
    @Override
    public void addMembers(List<BinderPage> pages, String fileName, FolderItem destFolder, final ResultCallback<Void> callback) {
        // A null or empty page list returns after a warning without calling the callback.
        if (pages == null || pages.isEmpty()) {
            Log.w(LOG_TAG, "createFile(), <pages> cannot be empty!");
            return;
        }

        // This is the only method that checks binder for null before use.
        if (this.binder == null) {
            Log.w(LOG_TAG, "createFile(), no binder object!");
            return;
        }

        final Request req = new Request("BOARD_CREATE_FILE_WITH_PAGES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // The destination name is sent only when non-empty.
        if (!TextUtils.isEmpty(fileName)) {
            req.put("dest_file_name", fileName);
        }
        if (destFolder != null) {
            // The FolderItem itself is put under dest_folder, not its id as in the copy and move
            // requests.
            req.put("dest_folder", destFolder);
        }

        // The initial capacity of 5 is only a starting size; the list grows for more pages.
        List<String> pageIds = new ArrayList<>(5);
        for (BinderPage p : pages) {
            pageIds.add(p.getId());
        }
        req.put("pages", pageIds);

        Log.i(LOG_TAG, "createFile(), req={}", req);
        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String requestId) {
                // Success is reported as onSuccess(null); the created file is not returned by this
                // method.
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.e(LOG_TAG, "createFile(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorMessage());

                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delete one or more files.
     *
     * @param files The files to remove.
     * @param callback The callback to be invoked when the operation completes.
     */
    @Override
    public void deleteBinders(List<FileItem> files, final ResultCallback<Void> callback) {
        // Null or empty input returns after a warning; the callback is not called.
        if (files == null || files.isEmpty()) {
            Log.w(LOG_TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        final Request req = new Request("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());

        // The silent flag is added only when the client reports the user as active in this binder;
        // otherwise the key is absent.
        if (api.isUserActive(binder.getObjectId())) {
            req.put("silent", true);
        }

        final List<String> fileIds = new ArrayList<>();
        // Sequence numbers are gathered alongside the ids and used only after the deletion
        // succeeds.
        final List<Long> sequences = new ArrayList<>();
        for (FileItem file : files) {
            fileIds.add(file.getId());
            sequences.add(file.getSequence());
        }

        req.put("files", fileIds);

        Log.i(LOG_TAG, "deleteFiles(), req={}", req);
        api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    // After a successful deletion and the callback, an Envelope with code 508 and
                    // the deleted files' sequences is posted on the default EventBus.
                    Envelope envelope = Envelope.createWithExtra(binder.getObjectId(), 508, sequences);
                    EventBus.getDefault().post(envelope);
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Cancels the upload of one file; the file must be non-null, since its id is read right away.
     */
    @Override
    public void deleteBinder(FileItem file, final ResultCallback<Void> callback) {
        final Request req = new Request("CANCEL_UPLOAD_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        final List<String> fileIds = new ArrayList<>();
        fileIds.add(file.getId());

        req.put("files", fileIds);
        // The FileCache entry is removed before the request is sent, so it is gone whatever the
        // server replies.
        FileCache.cache.remove(file.getId());
        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Email the public URL of the specified items.
     *
     * @param folders The folders to be shareable.
     * @param files The files to be shareable.
     * @param pages The pages to be shareable.
     * @param emails The list of emails.
     * @param msg The optional message
     * @param callback The callback to be invoked on completion.
     */
    @Override
    public void updateMembers(List<FolderItem> folders, List<FileItem> files, List<BinderPage> pages, List<String> emails, String msg, final ResultCallback<Void> callback) {
        // Emails the public URLs of any mix of folders, files and pages in the current binder.
        final Request req = new Request("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());

        // Each of the three lists is added only when non-null and non-empty, so empty inputs leave
        // their keys out.
        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (FolderItem f : folders) {
                folderIds.add(f.getId());
            }
            req.put("folders", folderIds);
        }

        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<>();
            for (FileItem file : files) {
                fileIds.add(file.getId());
            }
            req.put("files", fileIds);
        }

        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.put("pages", pageIds);
        }

        // The emails list is always put, even when null or empty.
        req.put("emails", emails);

        // append custom message
        if (!TextUtils.isEmpty(msg)) {
            // The message is sent only when non-empty.
            req.put("message", msg);
        }

        Log.i(LOG_TAG, "emailPublicViewUrl(), req={}", req);
        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Rename a single file.
     *
     * @param file The file to rename.
     * @param newName The new name.
     * @param callback The callback to be invoked when the operation completes.
     */
    @Override
    public void renameBinderItem(final FileItem file, String newName, final ResultCallback<Void> callback) {
        // An empty name throws before any request is built.
        if (TextUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        final Request req;

        // The request type and the name key both depend on the runtime type: a SignDocument gets
        // UPDATE_BOARD_SIGNATURE with "name", and any other file gets FILE_PAGE with "new_name".
        if (file instanceof SignDocument) {
            req = new Request("UPDATE_BOARD_SIGNATURE");
        } else {
            req = new Request("FILE_PAGE");
        }
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        // The object id comes from the file's own board id, not from binder.
        req.setObjectId((file.getBoardId()));

        if (file instanceof SignDocument) {
            req.put("name", newName); // for UPDATE_BOARD_SIGNATURE
        } else {
            req.put("new_name", newName); // for FILE_PAGE
        }

        Log.i(LOG_TAG, "renameFile(), req={}", req);
        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String requestId) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Create a new folder under the specified parent folder. If the parent folder is not specified,
     * then the new folder is created under the root folder.
     *
     * @param name The folder name. It can not be null or empty.
     * @param parentFolder The parent folder; null for the root folder.
     * @param callback The callback to be invoked on completion.
     */
    @Override
    public void findMember(String name, FolderItem parentFolder, final ResultCallback<FolderItem> callback) {
        // Creates a folder; an empty name throws before anything is sent.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        final Request req = new Request("CREATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.put("name", name);

        // A parent folder is passed as the item id; without one no item id is set.
        if (parentFolder != null) {
            req.setItemId(parentFolder.getId());
        }

        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                // On success without data, the callback gets onSuccess(null) instead of a folder.
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    FolderItem folder = null;

                    ResponseData data = resp.getData();
                    if (data != null) {
                        // The new folder is built from folder_id and bound to the current binder's
                        // object id.
                        String folderId = data.getString("folder_id");
                        folder = new FolderItem();
                        folder.setId(folderId);
                        folder.setObjectId(binder.getObjectId());
                    }

                    if (callback != null) {
                        callback.onSuccess(folder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Move the files to the specified destination folder. If the destination folder is not
     * specified, the files will be moved under the root folder.
     *
     * @param files The files to move.
     * @param destBinder The destination binder; null for the current binder.
     * @param destFolder The destination folder; null for the root folder.
     * @param fileNames The optional new file names.
     * @param callback The callback to be invoked on completion.
     */
    @Override
    public void removeMembers(List<FileItem> files, UserBinder destBinder, FolderItem destFolder, List<String> fileNames, final ResultCallback<Void> callback) {
        // files must be non-null, since isEmpty is called on it; an empty list returns after a
        // warning.
        if (files.isEmpty()) {
            Log.w(LOG_TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        final Request req = new Request("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // With no destination folder the to_folder_id key is omitted.
        if (destFolder != null) {
            req.put("to_folder_id", destFolder.getId());
        }
        // Without a destination binder, to_board_id is the current binder's own object id, so the
        // files move within it.
        if (destBinder != null) {
            req.put("to_board_id", destBinder.getBoardId());
        } else {
            req.put("to_board_id", binder.getObjectId());
        }

        List<String> fileIds = new ArrayList<>();
        for (FileItem file : files) {
            fileIds.add(file.getId());
        }

        req.put("files", fileIds);
        // New names are sent only when the list is non-empty.
        if (!CollectionUtils.isEmpty(fileNames)) {
            req.put("file_names", fileNames);
        }

        Log.i(LOG_TAG, "moveFiles(), req={}", req);
        api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delete a folder.
     *
     * @param folder The folder to remove. Can't be null.
     * @param recursively Whether to perform a recursive delete.
     * @param callback The callback to be invoked on completion.
     */
    @Override
    public void setMemberAdmin(FolderItem folder, boolean recursively, final ResultCallback<Void> callback) {
        // A null folder throws before a request is built.
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        final Request req = new Request("DELETE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());

        // The item id comes from currentFolder, the folder last passed to fetchMember, while the
        // folder being deleted goes in folder_id. For example, after fetchMember(A), deleting B
        // sends item id A and folder_id B; with currentFolder null no item id is set.
        if (currentFolder != null) {
            req.setItemId(currentFolder.getId());
        }

        req.setObjectId(this.binder.getObjectId());
        req.put("folder_id", folder.getId());
        // The recursive flag is passed through as given.
        req.put("recursively", recursively);

        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Rename a folder.
     *
     * @param folder
     * @param newName
     * @param callback
     */
    @Override
    public void renameBinder(final FolderItem folder, String newName, final ResultCallback<Void> callback) {
        // A null folder throws, since the request needs its id as the item id.
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }

        if (TextUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }

        final Request req = new Request("UPDATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // The new name is sent under "name", with the folder identified by the item id.
        req.put("name", newName);
        req.setItemId(folder.getId());

        this.api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }


    /**
     * Set up the binder and listeners, with attachments shown.
     *
     * @param binder The binder.
     * @param listener The event listener.
     * @param signatureListener The signature event listener.
     */
    @Override
    public void subscribeEvents(Board binder, BoardInteractor.MemberEventListener listener, SignDocumentListener signatureListener) {
        // Delegates with showAttachments true, so type 20 folders appear in folder results.
        unsubscribeEvents(binder, true, listener, signatureListener);
    }

    /**
     * Set up the binder, the attachments flag and the listeners.
     */
    @Override
    public void unsubscribeEvents(Board binder, boolean showAttachments, BoardInteractor.MemberEventListener listener, SignDocumentListener signatureListener) {
        // Only stores the binder, flag and listeners; it sends no request and leaves existing
        // subscriptions running. showAttachments affects only folder responses handled afterwards.
        Log.d(LOG_TAG, "init: showAttachments={}", showAttachments);
        this.binder = binder;
        this.showAttachments = showAttachments;
        this.listener = listener;
        this.signatureListener = signatureListener;
    }

    /**
     * Check if a file with the specified name exists under the given parent folder.
     *
     * @param name The file name to check.
     * @param parentFolder The parent folder; null for the root folder.
     * @param callback The callback to be invoked on completion.
     *
     */
    @Override
    public void isMember(String name, FolderItem parentFolder, final ResultCallback<Boolean> callback) {

        // An empty name fails at once with onError2(404, "File Not Found") and no request is sent.
        if (TextUtils.isEmpty(name)) {
            if (callback != null) {
                callback.onError2(404, "File Not Found");
            }
            return;
        }
        final Request req = new Request("IS_FILE_EXIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // Without a parent folder the key is omitted and the check runs at the binder's top level.
        if (parentFolder != null) {
            // The folder id is passed as the argument here.
            req.put("parent_folder_id", parentFolder.getId());
        }
        req.put("name", name);

        Log.i(LOG_TAG, "checkFileExists(), req={}", req);

        api.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse resp, String errMsg) {
                if (resp.getStatus() == ResponseStatus.SUCCESS) {
                    boolean exist = false;

                    ResponseData data = resp.getData();
                    if (data != null) {
                        // The flag is read from is_exist; a success with no data reports false.
                        exist = data.getBoolean("is_exist");
                    }

                    if (callback != null) {
                        callback.onSuccess(exist);
                    }
                } else {
                    Log.e(LOG_TAG, "checkFileExists(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorMessage());

                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }


    @Override
    public void fetchBinders(final ResultCallback<List<SignDocument>> callback) {

        // Clearing first means update events from the new subscription are matched only against
        // signatures listed by it.
        signatureCache.clear();

        // Any previous signature subscription is dropped, so only one signature listener stays
        // registered.
        unsubscribeSignatureFiles();

        final Request req = new Request("RETRIEVE_LIST");
        this.signatureRequestId = UUID.randomUUID().toString();

        // The listener is registered before the request is sent. Changes go to
        // handleSignatureFilesUpdate and signatureListener; the initial list goes to
        // handleSignatureResponse and callback.
        this.api.registerListener(this.signatureRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                handleSignatureFilesUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                handleSignatureResponse(response, callback);
            }
        });

        // The request id matches the registered listener so that responses reach it.
        req.setRequestId(this.signatureRequestId);
        req.setObjectId(binder.getObjectId());
        // Subscribing keeps signature changes flowing to handleSignatureFilesUpdate after the
        // initial list.
        req.setSubscribe(true);
        req.put("property", "signatures");

        Log.i(LOG_TAG, "subscribeSignatureFiles(), req={}", req);
        // Sent after the listener and all fields are in place.
        this.api.cancelRequest(req);
    }


    /**
     * @param callback
     */
    @Override
    public void fetchFolders(final ResultCallback<List<SignDocument>> callback) {
        // A one-shot signature listing without a subscription; its response still adds entries to
        // signatureCache.
        final Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.put("property", "signatures");

        Log.i(LOG_TAG, "retrieveSignatureFiles(), req={}", req);
        // The lambda routes the reply to onSignatureResponse with the caller's callback.
        this.api.sendRequest(req, (resp, requestId) -> onSignatureResponse(callback, resp, requestId));
    }

    @Override
    public void clearCache() {
        // All three subscriptions are unregistered, and the listeners, systemFolder and fileCopier
        // are nulled. fileCache, signatureCache, binder and currentFolder are kept.
        unsubscribeSubFolders();
        unsubscribeSubFiles();
        unsubscribeSignatureFiles();
        this.listener = null;
        this.signatureListener = null;
        this.systemFolder = null;
        this.fileCopier = null;
    }

    @Override
    public void setListener(MessageInterceptor listener) {
        // Stores the interceptor that createBinder uses when no custom infos are given; null turns
        // that path off.
        fileCopier = listener;
    }
}
