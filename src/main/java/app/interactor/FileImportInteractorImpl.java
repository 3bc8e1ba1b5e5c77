/*
 * Builds and sends board content requests (clip notes, resource and uri uploads, location, image,
 * web, url and whiteboard files) through the SdkClient taken from ServiceLocator, and cancels
 * uploads. Most create methods choose among three paths. When an upload queue is set and no
 * Conversation is passed, the file's size and extension first go through checkUploadAllowed. When
 * only the MessageInterceptor is set, a task object is handed to intercept. Otherwise a request is
 * built and sent directly. An allowed check re-enters the same method with the checked
 * Conversation, which forces the direct path. setBoard must run before any create call, while
 * init2, setUploadQueue and reset decide which path applies; responses to create requests reach
 * the caller through handleCreateFileResponse3.
 */
package app.interactor;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.network.SdkClient;
import app.workflow.DeferredFileUploading;
import app.workflow.ServiceLocator;

import app.file.FileInfo;

import chat.ChatPresenter;
import app.chat.MessageInterceptor;
import chat.PermissionCallback;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.Conversation;

import upload.UploadTracker;

import app.util.PathUtils;

/**
 * For generating or importing content to board.
 */
public class FileImportInteractorImpl implements ContentInteractor {

    private static final String TAG = "FileImportInteractorImpl";

    /**
     * Board whose id is used as object id on every request this class sends. It is set only
     * through setBoard, checked for null at the top of each create method, and left in place by
     * reset.
     */
    private Board board;
    /**
     * When non-null, and no Conversation is passed, the create methods that have a permission
     * branch ask it through checkUploadAllowed before anything is sent. Null skips that check
     * entirely. It is set by setUploadQueue and cleared by reset.
     */
    private ChatPresenter uploadQueue;
    /**
     * Receives intercept calls with the content board, a fresh Conversation and a task object.
     * While it is set, requests that carry no Conversation go to it instead of straight to the
     * server. It is set by init2 and cleared by reset.
     */
    private MessageInterceptor pendingWorker;
    /**
     * Sends every request built here. It is taken from ServiceLocator once in the constructor and
     * never replaced, so reset does not touch it.
     */
    private SdkClient apiClient;
    /**
     * Deferred callbacks keyed by request id. putDeferredRequest adds them, and the permission
     * retries remove them once they hold a response, so each entry gets at most one onResponse.
     * reset drops all entries that remain.
     */
    private Map<String, DeferredFileUploading> deferredRequests = new HashMap<>();

    /**
     * Board handed to the interceptor in place of board while board is temporary; see
     * getContentBinder. It is set by init2 and kept by reset.
     */
    private Board destinationBoard;

    /**
     * Only the client is wired here; board, queue and interceptor arrive later through setBoard,
     * setUploadQueue and init2, and until setBoard runs every create method throws.
     */
    public FileImportInteractorImpl() {
        apiClient = ServiceLocator.getSdkClient();
    }

    /**
     * Records the file_id the server returned for req in UploadTracker. Nothing is recorded when
     * the response has no data or the id is empty. The clip, location, image and whiteboard direct
     * paths call this with the value returned by sendRequest.
     */
    private void saveFileIdFromResponse(Request req, ApiResponse rsp) {
        ResponseData data = rsp.getData();
        if (data != null) {
            String fileId = data.getString("file_id");
            Log.d(TAG, "getFileIdFromPendingResponse: id={}", fileId);
            if (!TextUtils.isEmpty(fileId)) {
                UploadTracker.INSTANCE.putFileId(req, fileId);
            }
        }
    }

    /**
     * Turns a create-file response into callback calls. On SUCCESS the id is read from the item_id
     * of the first element of a file_id list. When that list is missing or empty, a scalar file_id
     * is read instead. For example, a list whose first entry has item_id abc yields a FileItem
     * with id abc and the current board's id as object id. If no id is found, onSuccess still
     * runs, with null. ERROR forwards code and message through onError2, and PENDING is handled
     * below; a status other than these three produces no callback.
     */
    private void handleCreateFileResponse3(ApiResponse rsp, ResultCallback<FileItem> callback) {
        Log.d(TAG, "handleCreateFileResponse(), response={}", rsp);
        ApiResponse.ResponseStatus status = rsp.getStatus();
        ResponseData data = rsp.getData();
        if (status == ApiResponse.ResponseStatus.SUCCESS) {
            // Declared as Entity, so the raw cast in the success call is what lets it be passed to
            // a ResultCallback typed for FileItem.
            Entity fileItem = null;
            if (data != null) {
                String id = null;
                List<ResponseData> items = data.getList("file_id");
                // An empty or missing list falls through to the scalar file_id. A list whose first
                // element is null leaves id null, which makes onSuccess receive null.
                if (items != null && !items.isEmpty()) {
                    ResponseData item = items.get(0);
                    if (item != null) {
                        id = item.getString("item_id");
                    }
                } else {
                    id = data.getString("file_id");
                }

                Log.d(TAG, "handleCreateFileResponse(), id={}", id);
                if (!TextUtils.isEmpty(id)) {
                    fileItem = new FileItem();
                    fileItem.setId(id);
                    // The object id always comes from board, not from getContentBinder, even when
                    // a destination board was used for interception.
                    fileItem.setObjectId(board.getBoardId());
                }
            }
            if (callback != null) {
                ((ResultCallback) callback).onSuccess(fileItem);
            }
        } else if (status == ApiResponse.ResponseStatus.ERROR) {
            if (callback != null) {
                callback.onError2(rsp.getErrorCode(), rsp.getErrorMessage());
            }
        } else if (status == ApiResponse.ResponseStatus.PENDING) {
            // PENDING is reported only when data holds a non-empty fd value, and only to a
            // StringErrorCallback, which receives the request id as its message. Any other
            // callback type gets no call for a pending response.
            if (data != null && !TextUtils.isEmpty(data.getString("fd"))) {
                if (callback instanceof StringErrorCallback) {
                    String msg = rsp.getRequestId();
                    ((StringErrorCallback) callback).onMessage(msg);
                }
            }
        }
    }

    /**
     * Chooses the board handed to intercept: destinationBoard when board is temporary and a
     * destination was given through init2, otherwise board itself. board must already be non-null,
     * which every caller has checked. Requests sent directly ignore this and use board's id.
     */
    private Board getContentBinder() {
        if (board.isTemp() && destinationBoard != null) {
            Log.i("Geotagging", "getBinderForCustomContent: replaced with destination board.");
            return destinationBoard;
        } else {
            return board;
        }
    }

    /**
     * Drops the queue, the interceptor and any pending deferred callbacks, so later create calls
     * take the direct path. board, destinationBoard and apiClient stay as they were.
     */
    @Override
    public void reset() {
        uploadQueue = null;
        pendingWorker = null;
        deferredRequests.clear();
    }

    @Override
    public void setUploadQueue(ChatPresenter queue) {
        // Setting a queue turns on the permission branch for later create calls that pass no
        // Conversation; passing null turns it off.
        uploadQueue = queue;
    }

    /**
     * Sets the interceptor and the destination board together. Null for pendingWorker turns
     * interception off, and destinationBoard only matters while board is temporary.
     */
    @Override
    public void init2(Board destinationBoard, MessageInterceptor pendingWorker) {
        this.destinationBoard = destinationBoard;
        this.pendingWorker = pendingWorker;
    }

    /**
     * Asks the server to cancel one file on the current board. fileItem must be non-null, since
     * its id is read twice. The callback gets onSuccess with null on SUCCESS, and onError2 with
     * the response's code and message for any other status.
     */
    @Override
    public void cancelUploadFile(FileItem fileItem, final ResultCallback<Void> callback) {
        Request request = new Request("CANCEL_UPLOAD_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getBoardId());
        // files is always sent as a list, here holding exactly one id.
        List<String> files = new ArrayList<>();
        files.add(fileItem.getId());
        request.put("files", files);

        // Cancel uploading file
        UploadTracker.INSTANCE.cancel(fileItem.getId());

        // UploadTracker is told to cancel before this request goes out, so the local cancel
        // happens whatever the server answers.
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                // This handler receives successful responses too, so the status, not the
                // callback's name, decides which callback method runs.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null)
                        callback.onSuccess(null);
                } else {
                    if (callback != null)
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createClipFile(final FolderItem folderItem,
                               final String path,
                               final String name,
                               final long width,
                               final long height,
                               final String backgroundPath,
                               final String thumbnailPath,
                               final long mediaLength,
                               final boolean suppressFeed,
                               final Conversation uploadConversation,
                               final ResultCallback<FileItem> callback) {
        // board is filled by setBoard; without it this fails fast before any request or permission
        // check starts.
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // TextUtils.isEmpty rejects both null and empty paths, so a missing path never reaches the
        // server.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        // Both the check and the interceptor branches run only when uploadConversation is null.
        // The retry passes the checked Conversation as that argument, so the second call goes straight
        // to the CREATE_FILE request. A caller that supplies its own conversation bypasses both
        // the upload check and the interceptor.
        if (uploadQueue != null && uploadConversation == null) {
            // Carries the file type, size and extension into checkUploadAllowed, and later becomes
            // the retry's uploadConversation.
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            // If the size cannot be read, the failure is only logged and the check runs with no
            // size set.
            try {
                File uploadFile = new File(path);
                uploadMessage.setFileSize(FileUtilsCompat.sizeOf(uploadFile));
            } catch (Throwable e) {
                Log.w(TAG, "", e);
            }
            // The extension is taken from the path string, not from the file's contents.
            uploadMessage.setExtension(PathUtils.getExtension(path));
            // createClipFile returns nothing, so it returns at once whether onResult runs during
            // this call or later; the outcome reaches the caller only through callback.
            uploadQueue.checkUploadAllowed(uploadMessage, new PermissionCallback() {
                @Override
                public void onResult(boolean allowed) {
                    Log.i(TAG, "createVideoFile(), result={}", allowed);
                    // The retry passes the checked message on, so the permission check is not repeated
                    final Runnable execution = new Runnable() {
                        @Override
                        public void run() {
                            retryCreateClipFile(folderItem, path, name, width, height, backgroundPath, thumbnailPath,
                                    mediaLength, suppressFeed, uploadMessage, callback);
                        }
                    };
                    // When the upload is allowed and an interceptor exists, the task goes to the
                    // interceptor and the runnable is not run here. Without an interceptor, the
                    // retry runs at once.
                    if (allowed) {
                        if (pendingWorker != null) {
                            try {
                                // The interceptor receives the original message, while the task is
                                // built with the result of copy().
                                Conversation uploadMessageCopy = uploadMessage.copy();
                                // Inside this anonymous callback, this is the PermissionCallback
                                // instance, not the interactor, so that instance is what the task
                                // receives as its first argument.
                                pendingWorker.intercept(getContentBinder(), uploadMessage, new PendingClipFileTask(this, uploadMessageCopy,
                                        folderItem, path, name, width, height, backgroundPath, thumbnailPath, mediaLength,
                                        suppressFeed, callback));
                            } catch (Exception e) {
                                // An exception from copy or intercept is only logged; callback is
                                // not invoked in that case.
                                Log.w(TAG, "", e);
                            }
                        } else {
                            execution.run();
                        }
                    } else {
                        // A denied upload is reported as code 403 with the text file not allowed,
                        // and no request is sent.
                        if (callback != null)
                            callback.onError2(403, "file not allowed");
                    }
                }

                // Called only by execution. Its parameters carry the same values as the outer
                // finals, except conversation, which is the checked message.
                private void retryCreateClipFile(
                        FolderItem folderItem,
                        String path,
                        String name,
                        long width,
                        long height,
                        String backgroundPath,
                        String thumbnailPath,
                        long mediaLength,
                        boolean suppressFeed,
                        Conversation conversation,
                        ResultCallback<FileItem> callback) {
                    createClipFile(folderItem, path, name, width, height, backgroundPath, thumbnailPath,
                            mediaLength, suppressFeed, conversation, callback);
                }
            });
        } else if (pendingWorker != null && uploadConversation == null) {
            // Unlike the check branch, no size or extension is set on this message before it goes
            // to the interceptor.
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                // Here this is the interactor itself, because this code is not inside an anonymous
                // class.
                pendingWorker.intercept(getContentBinder(), uploadMessage, new ClipFileTask(this, uploadMessageCopy,
                        folderItem, path, name, width, height, backgroundPath, thumbnailPath, mediaLength,
                        suppressFeed, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
        } else {
            // Each clip request gets a fresh random request id, because this method takes none
            // from the caller.
            Request request = new Request("CREATE_FILE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(board.getBoardId());
            // The user-active flag is set only when the client reports the user as active on this
            // board; otherwise it is left unset.
            if (apiClient.isUserActive(board.getBoardId())) {
                request.setUserActive(true);
            }
            request.put("file_upload", true);
            request.put("type", "note");
            request.put("path", path);
            // A null name is sent as an empty string, while thumbnail and background paths are
            // left out when empty.
            request.put("name", name != null ? name : "");
            if (!TextUtils.isEmpty(thumbnailPath)) {
                request.put("thumbnail_path", thumbnailPath);
            }
            if (!TextUtils.isEmpty(backgroundPath)) {
                request.put("background_path", backgroundPath);
            }
            request.put("width", width);
            request.put("height", height);
            request.put("media_length", mediaLength);
            // Without a folder no item id is set, so placement is left to the server.
            if (folderItem != null) {
                request.setItemId(folderItem.getId());
            }
            // custom_info is sent only when the Conversation both reports custom info and returns
            // a non-empty string. On the retry path this is the checked message.
            if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
                request.put("custom_info", uploadConversation.getCustomInfo());
            }

            request.put("supress_feed", suppressFeed);

            Log.i(TAG, "createClipFile(), req={}", request);

            // The returned response and the callback's response are used separately. The
            // callback's goes to handleCreateFileResponse3 for the caller, and the returned one
            // goes to saveFileIdFromResponse.
            ApiResponse response = apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String message) {
                    FileImportInteractorImpl.this.handleCreateFileResponse3(response, callback);
                }
            });

            saveFileIdFromResponse(request, response);
        }

    }

    @Override
    public void putDeferredRequest(String uniqueId, DeferredFileUploading deferredFile) {
        // A second put with the same id replaces the first entry. Entries are removed, and fed a
        // response, only by the permission retries of uploadResourceFile2, createLocationFile,
        // createImageFile4 and uploadUriFile, or dropped by reset.
        Log.d(TAG, "putDeferredRequest: requestId={}", uniqueId);
        deferredRequests.put(uniqueId, deferredFile);
    }

    @Override
    public ApiResponse uploadResourceFile2(final String requestId, final FolderItem folderItem,
                                           final String path, final String name,
                                           final boolean suppressFeed,
                                           final Conversation uploadConversation,
                                           final ResultCallback<FileItem> callback) {
        // Uploads a local file in two steps: an upload feed id is fetched first, then
        // UPLOAD_ORIGINAL_FILE is sent with it. The return value is one of four things: the server
        // response on the direct path; the response stored in result if a retry or task finished
        // before checkUploadAllowed or intercept returned; a pending response for requestId
        // otherwise, including after a denial; or null when no feed ids were obtained.
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (uploadQueue != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                File uploadFile = new File(path);
                uploadMessage.setFileSize(FileUtilsCompat.sizeOf(uploadFile));
            } catch (Throwable e) {
                Log.w(TAG, "", e);
            }
            uploadMessage.setExtension(PathUtils.getExtension(path));

            // Holds the retry's response. It is filled before the check below only if onResult and
            // the retry both run during checkUploadAllowed.
            final AtomicReference<Object> result = new AtomicReference<>(null);

            uploadQueue.checkUploadAllowed(uploadMessage, new PermissionCallback() {
                @Override
                public void onResult(boolean allowed) {
                    Log.i(TAG, "uploadResourceFile(), result={}", allowed);
                    final Runnable execution = new Runnable() {
                        @Override
                        public void run() {
                            retryUpload(requestId, folderItem, path, name, suppressFeed, uploadMessage, callback, result);
                        }
                    };
                    if (allowed) {
                        if (pendingWorker != null) {
                            try {
                                Conversation uploadMessageCopy = uploadMessage.copy();
                                // As in the other callbacks, this is the PermissionCallback here,
                                // and result is shared with the task so it can store a response.
                                pendingWorker.intercept(getContentBinder(), uploadMessage, new PendingResourceFileTask(this, uploadMessageCopy, requestId,
                                        folderItem, path, name, suppressFeed, callback, result));
                            } catch (Exception e) {
                                Log.w(TAG, "", e);
                            }
                        } else {
                            execution.run();
                        }
                    } else {
                        if (callback != null)
                            callback.onError2(403, "file not allowed");
                    }
                }

                // Re-enters uploadResourceFile2 with the checked message, which takes the direct
                // path. It then stores the response in result and hands it to the deferred
                // callback registered under requestId, removing that entry so it fires once. When
                // onResult runs after the outer call returned, the deferred callback is how the
                // caller receives the real response.
                private void retryUpload(final String requestId,
                                         final FolderItem folderItem,
                                         final String path,
                                         final String name,
                                         final boolean suppressFeed,
                                         final Conversation uploadConversation,
                                         final ResultCallback<FileItem> callback,
                                         final AtomicReference<Object> result) {
                    ApiResponse response = uploadResourceFile2(requestId, folderItem, path, name, suppressFeed, uploadConversation, callback);
                    result.set(response);

                    final DeferredFileUploading deferredTask = deferredRequests.remove(requestId);
                    if (deferredTask != null) {
                        deferredTask.onResponse(response);
                    }
                }
            });

            // For example, if checkUploadAllowed answers at once with allowed and there is no
            // interceptor, result already holds the real response here. If it answers later, or
            // the upload is denied, the caller gets createPending(requestId).
            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else if (pendingWorker != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            // The task receives result, so whatever it stores before intercept returns becomes the
            // return value below.
            AtomicReference<Object> result = new AtomicReference<>(null);
            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                pendingWorker.intercept(getContentBinder(), uploadMessage, new ContentDownloadTask(this, uploadMessageCopy,
                        requestId, folderItem, path, name, suppressFeed, callback, result));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else {
            // Params is filled by generateUploadFileFeed2's callback: name receives the feed id
            // and value the upload file id.
            Params params = new Params();
            generateUploadFileFeed2(params);
            Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", params.name, params.value);

            // Both ids must be present, so this proceeds only if that callback filled params
            // before generateUploadFileFeed2 returned. Otherwise null is returned and no upload
            // request is sent.
            if (!TextUtils.isEmpty(params.name) && !TextUtils.isEmpty(params.value)) {
                Request request = new Request("UPLOAD_ORIGINAL_FILE");
                // A caller-supplied request id is kept, and an empty one is replaced by a random
                // UUID.
                if (!TextUtils.isEmpty(requestId)) {
                    Log.d(TAG, "uploadResourceFile: request id is existing.");
                    request.setRequestId(requestId);
                } else {
                    request.setRequestId(UUID.randomUUID().toString());
                }

                request.setObjectId(board.getBoardId());
                request.put("file_upload", true);
                request.put("path", path);

                request.put("name", name != null ? name : "");
                // upload_id carries the feed id from GET_UPLOAD_FEED_ID, and upload_file_id
                // carries the file id from the same response.
                request.put("upload_id", params.name);
                request.put("upload_file_id", params.value);
                if (folderItem != null) {
                    request.setItemId(folderItem.getId());
                }
                if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
                    request.put("custom_info", uploadConversation.getCustomInfo());
                }

                request.put("supress_feed", suppressFeed);

                Log.i(TAG, "uploadResourceFile(), req={}", request);
                // Unlike the create paths, this response is returned without being recorded in
                // UploadTracker.
                ApiResponse response = apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                    @Override
                    public void onError(ApiResponse response, String message) {
                        FileImportInteractorImpl.this.handleCreateFileResponse3(response, callback);
                    }
                });
                return response;
            } else {
                Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
                return null;
            }
        }
    }

    @Override
    public ApiResponse createLocationFile(final String requestId, final FolderItem folderItem,
                                    final String path, final String name,
                                    final long width, final long height,
                                    final String thumbnailPath,
                                    final Map<String, String> tags,
                                    final boolean suppressFeed,
                                    final Conversation uploadConversation,
                                    final ResultCallback<FileItem> callback) {
        // Creates a geo_location file with dimensions, an optional thumbnail and tags. It follows
        // the same check, interceptor and direct paths and the same return rules as
        // uploadResourceFile2. The difference is that the direct path always returns the
        // CREATE_FILE response instead of possibly null.
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (uploadQueue != null && uploadConversation == null) {
            // The check message is built from the path exactly as in the other file methods, so a
            // permission decision here sees the same size and extension fields.
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                File uploadFile = new File(path);
                uploadMessage.setFileSize(FileUtilsCompat.sizeOf(uploadFile));
            } catch (Throwable e) {
                Log.w(TAG, "", e);
            }
            uploadMessage.setExtension(PathUtils.getExtension(path));

            // Filled by retryCreateLocationFile; it is read right after checkUploadAllowed to
            // choose between the real response and a pending one.
            final AtomicReference<Object> result = new AtomicReference<>(null);

            uploadQueue.checkUploadAllowed(uploadMessage, new PermissionCallback() {
                @Override
                public void onResult(boolean allowed) {
                    Log.i(TAG, "createLocationFile(), result={}", allowed);
                    final Runnable execution = new Runnable() {
                        @Override
                        public void run() {
                            retryCreateLocationFile(requestId, folderItem, path, name, width, height, thumbnailPath,
                                    tags, suppressFeed, uploadMessage, callback, result);
                        }
                    };
                    if (allowed) {
                        if (pendingWorker != null) {
                            try {
                                Conversation uploadMessageCopy = uploadMessage.copy();
                                // this is the PermissionCallback; the task also receives result,
                                // so it can set the value returned below.
                                pendingWorker.intercept(getContentBinder(), uploadMessage, new PendingLocationFileTask(this, uploadMessageCopy, requestId,
                                        folderItem, path, name, width, height, thumbnailPath, tags, suppressFeed,
                                        callback, result));
                            } catch (Exception e) {
                                Log.w(TAG, "", e);
                            }
                        } else {
                            execution.run();
                        }
                    } else {
                        if (callback != null)
                            callback.onError2(403, "file not allowed");
                    }
                }

                // Re-enters createLocationFile with the checked message so the direct path runs.
                // It then stores the response and passes it to the deferred callback for
                // requestId, removing it so it fires once.
                private void retryCreateLocationFile(final String requestId,
                                                     final FolderItem folderItem,
                                                     final String path, final String name,
                                                     final long width, final long height,
                                                     final String thumbnailPath,
                                                     final Map<String, String> tags,
                                                     final boolean suppressFeed,
                                                     final Conversation uploadConversation,
                                                     final ResultCallback<FileItem> callback,
                                                     final AtomicReference<Object> result) {
                    ApiResponse response = createLocationFile(requestId, folderItem, path, name, width, height, thumbnailPath,
                            tags, suppressFeed, uploadConversation, callback);
                    result.set(response);

                    final DeferredFileUploading deferredTask = deferredRequests.remove(requestId);
                    if (deferredTask != null) {
                        deferredTask.onResponse(response);
                    }
                }
            });

            // A synchronous allowed answer with no interceptor returns the real response here;
            // otherwise the caller gets a pending response for requestId.
            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else if (pendingWorker != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            AtomicReference<Object> result = new AtomicReference<>(null);
            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                // LocationFileTask receives the interactor, the copy and result, and anything it
                // stores before intercept returns is what the caller gets.
                pendingWorker.intercept(getContentBinder(), uploadMessage, new LocationFileTask(this, uploadMessageCopy,
                        requestId, folderItem, path, name, width, height, thumbnailPath, tags, suppressFeed,
                        callback, result));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else {
            Request request = new Request("CREATE_FILE");
            // An empty requestId is replaced by a random UUID; a given one is kept on the request.
            if (!TextUtils.isEmpty(requestId)) {
                Log.d(TAG, "createLocationFile: request id is existing.");
                request.setRequestId(requestId);
            } else {
                request.setRequestId(UUID.randomUUID().toString());
            }

            request.setObjectId(board.getBoardId());
            if (apiClient.isUserActive(board.getBoardId())) {
                request.setUserActive(true);
            }
            // No file_upload flag is set for this type, unlike the clip, image and resource
            // requests.
            request.put("type", "geo_location");
            request.put("path", path);
            request.put("name", name != null ? name : "");
            request.put("width", width);
            request.put("height", height);

            if (!TextUtils.isEmpty(thumbnailPath)) {
                request.put("thumbnail_path", thumbnailPath);
            }

            // Each tag becomes a JSON object with name and string_value; for example a map holding
            // floor to 3 becomes one object with name floor and string_value 3. The order follows
            // the map's key iteration, and a null map sends no tags key.
            if (tags != null) {
                List<JSONObject> results = new ArrayList<>();
                Set<String> keys = tags.keySet();

                try {
                    for (String key : keys) {
                        JSONObject object = new JSONObject();
                        object.put("name", key);
                        object.put("string_value", tags.get(key));
                        results.add(object);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "", e);
                }

                request.put("tags", results);
            }

            if (folderItem != null) {
                request.setItemId(folderItem.getId());
            }
            if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
                request.put("custom_info", uploadConversation.getCustomInfo());
            }

            request.put("supress_feed", suppressFeed);

            Log.i(TAG, "createLocationFile(), req={}", request);
            ApiResponse response = apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String message) {
                    FileImportInteractorImpl.this.handleCreateFileResponse3(response, callback);
                }
            });

            // The file id is recorded before returning, so UploadTracker holds it whenever the
            // returned response carried one.
            saveFileIdFromResponse(request, response);
            return response;
        }
    }

    /**
     * Generate the upload file feed.
     *
     * @param feed feed
     */
    @Override
    public void generateUploadFileFeed2(Params feed) {
        // Requests an upload feed id for the current board. When the response is SUCCESS with
        // data, it writes upload_feed_id into feed.name and upload_file_id into feed.value.
        // Nothing is returned: callers read feed right after this call, so the fields are set by
        // then only if the callback ran before sendRequest returned. A null feed is logged and
        // ignored.
        if (feed == null) {
            Log.w(TAG, "<feed> cannot be null!");
            return;
        }

        Request request = new Request("GET_UPLOAD_FEED_ID");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board.getBoardId());

        Log.i(TAG, "generateUploadFileFeed(), req={}", request);
        // Non-success responses, or success without data, leave feed's fields as they were, which
        // makes the callers' emptiness check fail.
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        feed.name = data.getString("upload_feed_id");
                        feed.value = data.getString("upload_file_id");
                    }
                }
            }
        });
    }

    @Override
    public void setBoard(Board board) {
        // Must be called before any create or cancel call. A temporary board here makes
        // getContentBinder substitute destinationBoard for interception.
        this.board = board;
    }

    @Override
    public ApiResponse createImageFile4(final String requestId, final FolderItem folderItem,
                                      final String path,
                                      final String name,
                                      final long width, final long height,
                                      final String thumbnailPath,
                                      final String originalPath,
                                      final boolean suppressFeed,
                                      final Conversation uploadConversation,
                                      final ResultCallback<FileItem> callback) {
        // Creates an image file with dimensions, an optional thumbnail and an optional original
        // path. It follows the same three paths and return rules as createLocationFile; the
        // interceptor branch hands a ContentUpdateTask the result holder.
        Log.d(TAG, "createImageFile()");
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (uploadQueue != null && uploadConversation == null) {
            // As in the other methods, this message carries type, size and extension into the
            // check and then serves as the retry's uploadConversation.
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                File uploadFile = new File(path);
                uploadMessage.setFileSize(FileUtilsCompat.sizeOf(uploadFile));
            } catch (Throwable e) {
                Log.w(TAG, "", e);
            }
            uploadMessage.setExtension(PathUtils.getExtension(path));

            // Read after checkUploadAllowed returns: null there means the caller gets a pending
            // response.
            final AtomicReference<Object> result = new AtomicReference<>(null);

            uploadQueue.checkUploadAllowed(uploadMessage, new PermissionCallback() {
                @Override
                public void onResult(boolean allowed) {
                    Log.i(TAG, "createImageFile(), result={}", allowed);
                    final Runnable execution = new Runnable() {
                        @Override
                        public void run() {
                            retryCreateImageFile(requestId, folderItem, path, name, width, height, thumbnailPath,
                                    originalPath, suppressFeed, uploadMessage, callback, result);
                        }
                    };
                    if (allowed) {
                        if (pendingWorker != null) {
                            try {
                                Conversation uploadMessageCopy = uploadMessage.copy();
                                // this is the PermissionCallback here; the task gets the copy,
                                // requestId and result.
                                pendingWorker.intercept(getContentBinder(), uploadMessage, new PendingImageFileTask(this, uploadMessageCopy, requestId,
                                        folderItem, path, name, width, height, thumbnailPath, originalPath, suppressFeed,
                                        callback, result));
                            } catch (Exception e) {
                                Log.w(TAG, "", e);
                            }
                        } else {
                            execution.run();
                        }
                    } else {
                        if (callback != null)
                            callback.onError2(403, "file not allowed");
                    }
                }

                // Re-enters createImageFile4 with the checked message so the CREATE_FILE path
                // runs. It then stores the response and feeds the deferred callback for requestId,
                // removing it so it fires once.
                private void retryCreateImageFile(final String requestId, final FolderItem folderItem,
                                                  final String path,
                                                  final String name,
                                                  final long width, final long height,
                                                  final String thumbnailPath,
                                                  final String originalPath,
                                                  final boolean suppressFeed,
                                                  final Conversation uploadConversation,
                                                  final ResultCallback<FileItem> callback,
                                                  final AtomicReference<Object> result) {
                    ApiResponse response = createImageFile4(requestId, folderItem, path, name, width, height, thumbnailPath,
                            originalPath, suppressFeed, uploadConversation, callback);
                    result.set(response);

                    final DeferredFileUploading deferredTask = deferredRequests.remove(requestId);
                    if (deferredTask != null) {
                        deferredTask.onResponse(response);
                    }
                }
            });

            // Example: a synchronous allowed answer with no interceptor leaves the real response
            // in result; a later answer or a denial returns createPending(requestId).
            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else if (pendingWorker != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            AtomicReference<Object> result = new AtomicReference<>(null);
            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                pendingWorker.intercept(getContentBinder(), uploadMessage, new ContentUpdateTask(this, uploadMessageCopy,
                        requestId, folderItem, path, name, width, height, thumbnailPath, originalPath, suppressFeed,
                        callback, result));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else {
            Request request = new Request("CREATE_FILE");
            // A caller's request id is kept; an empty one is replaced by a random UUID.
            if (!TextUtils.isEmpty(requestId)) {
                Log.d(TAG, "createImageFile: request id is existing.");
                request.setRequestId(requestId);
            } else {
                request.setRequestId(UUID.randomUUID().toString());
            }

            request.setObjectId(board.getBoardId());
            if (apiClient.isUserActive(board.getBoardId())) {
                request.setUserActive(true);
            }
            // file_upload is set for images, as for clip and resource uploads.
            request.put("file_upload", true);
            request.put("type", "image");
            request.put("width", width);
            request.put("height", height);
            request.put("path", path);
            request.put("name", name != null ? name : "");

            if (!TextUtils.isEmpty(thumbnailPath)) {
                request.put("thumbnail_path", thumbnailPath);
            }
            if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
                request.put("custom_info", uploadConversation.getCustomInfo());
            }
            if (folderItem != null) {
                request.setItemId(folderItem.getId());
            }

            // original_path is optional and left out when empty, like thumbnail_path above.
            if (!TextUtils.isEmpty(originalPath)) {
                request.put("original_path", originalPath);
            }

            request.put("supress_feed", suppressFeed);

            Log.i(TAG, "createImageFile(), req={}", request);
            ApiResponse response = apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String message) {
                    FileImportInteractorImpl.this.handleCreateFileResponse3(response, callback);
                }
            });

            // The file id is recorded in UploadTracker before the response is returned.
            saveFileIdFromResponse(request, response);
            return response;
        }
    }

    @Override
    public void createWebNote(final FolderItem folderItem, final String path, final String name,
                              final int width, final int height,
                              final String background,
                              final boolean suppressFeed,
                              final Conversation uploadConversation,
                              final int editorType,
                              final ResultCallback<FileItem> callback) {
        // Creates a web note. width, height and background are passed to the permission retry and
        // to both interceptor tasks. editorType -1 means no editor_type is sent. Nothing is
        // returned, so the caller learns the outcome only through callback.
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("<path> must not be empty!");
        }

        if (uploadQueue != null && uploadConversation == null) {
            // Same check message as the other file methods: type, size read from path, and
            // extension from the path string.
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                File uploadFile = new File(path);
                uploadMessage.setFileSize(FileUtilsCompat.sizeOf(uploadFile));
            } catch (Throwable e) {
                Log.w(TAG, "", e);
            }
            uploadMessage.setExtension(PathUtils.getExtension(path));
            uploadQueue.checkUploadAllowed(uploadMessage, new PermissionCallback() {
                @Override
                public void onResult(boolean allowed) {
                    Log.i(TAG, "createWebNote(), result={}", allowed);
                    final Runnable execution = new Runnable() {
                        @Override
                        public void run() {
                            retryCreateWebNote(folderItem, path, name, width, height, background, suppressFeed,
                                    uploadMessage, editorType, callback);
                        }
                    };
                    if (allowed) {
                        if (pendingWorker != null) {
                            try {
                                Conversation uploadMessageCopy = uploadMessage.copy();
                                // this is the PermissionCallback here; the task receives the copy
                                // and every argument, including editorType.
                                pendingWorker.intercept(getContentBinder(), uploadMessage, new PendingWebNoteTask(this, uploadMessageCopy,
                                        folderItem, path, name, width, height, background, suppressFeed,
                                        editorType, callback));
                            } catch (Exception e) {
                                Log.w(TAG, "", e);
                            }
                        } else {
                            execution.run();
                        }
                    } else {
                        if (callback != null)
                            callback.onError2(403, "file not allowed");
                    }
                }

                // Re-enters createWebNote with the checked message, which makes the CREATE_FILE
                // path run on the second pass.
                private void retryCreateWebNote(
                        FolderItem folderItem, String path, String name,
                        int width, int height,
                        String background,
                        boolean suppressFeed,
                        Conversation conversation,
                        int editorType,
                        ResultCallback<FileItem> callback) {
                    createWebNote(folderItem, path, name, width, height, background, suppressFeed,
                            conversation, editorType, callback);
                }
            });
        } else if (pendingWorker != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                // this is the interactor here, since this branch is outside the callback.
                pendingWorker.intercept(getContentBinder(), uploadMessage, new WebNoteTask(this, uploadMessageCopy,
                        folderItem, path, name, width, height, background, suppressFeed,
                        editorType, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
        } else {
            Request request = new Request("CREATE_FILE");
            // Each web note request gets a fresh random id, as this method takes none from the
            // caller.
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(board.getBoardId());
            if (apiClient.isUserActive(board.getBoardId())) {
                request.setUserActive(true);
            }
            request.put("type", "web");
            request.put("path", path);
            request.put("name", name != null ? name : "");
            // Only -1 leaves editor_type out; any other value, including 0, is sent.
            if (editorType != -1) {
                request.put("editor_type", editorType);
            }

            if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
                request.put("custom_info", uploadConversation.getCustomInfo());
            }
            if (folderItem != null) {
                request.setItemId(folderItem.getId());
            }

            request.put("supress_feed", suppressFeed);

            Log.i(TAG, "createWebNote(), req={}", request);
            // The response returned by sendRequest is not kept, so no file id is recorded in
            // UploadTracker for web notes.
            apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String message) {
                    FileImportInteractorImpl.this.handleCreateFileResponse3(response, callback);
                }
            });
        }
    }

    @Override
    public ApiResponse createUrlFile3(final String requestId, final FolderItem folderItem,
                                     final String url, final String title,
                                     final boolean suppressFeed,
                                     final Conversation uploadConversation,
                                     final ResultCallback<FileItem> callback) {
        // Creates a url file on the board. There is no permission branch. With an interceptor and
        // no Conversation, the request goes to a ContentDownloadTask (the task class
        // uploadResourceFile2 also uses), with url and title in its path and name slots, and a
        // pending or stored response is returned. Otherwise CREATE_FILE is sent and its response
        // returned.
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        // url is checked with TextUtils.isEmpty, so null and empty strings are both rejected.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("<url> must not be empty!");
        }

        if (pendingWorker != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            AtomicReference<Object> result = new AtomicReference<>(null);
            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                pendingWorker.intercept(getContentBinder(), uploadMessage, new ContentDownloadTask(this, uploadMessageCopy,
                        requestId, folderItem, url, title, suppressFeed, callback, result));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            // Null result means the task stored nothing before intercept returned, so a pending
            // response for requestId goes back.
            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        }

        Request request = new Request("CREATE_FILE");
        // A caller's request id is kept; an empty one is replaced by a random UUID.
        if (!TextUtils.isEmpty(requestId)) {
            Log.d(TAG, "createUrlFile: request id is existing.");
            request.setRequestId(requestId);
        } else {
            request.setRequestId(UUID.randomUUID().toString());
        }
        request.setObjectId(board.getBoardId());
        if (apiClient.isUserActive(board.getBoardId())) {
            request.setUserActive(true);
        }
        request.put("type", "url");
        request.put("url", url);
        // Unlike the other types, an empty title leaves name out instead of sending an empty
        // string.
        if (!TextUtils.isEmpty(title)) {
            request.put("name", title);
        }

        if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
            request.put("custom_info", uploadConversation.getCustomInfo());
        }
        if (folderItem != null) {
            request.setItemId(folderItem.getId());
        }

        request.put("supress_feed", suppressFeed);

        Log.i(TAG, "createUrlFile(), req={}", request);
        ApiResponse response = apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse rsp, String message) {
                handleCreateFileResponse3(rsp, callback);
            }
        });

        // The response is returned without being recorded in UploadTracker.
        return response;
    }

    /**
     * Upload one resource file, given by its uri, to the current board.
     *
     * @param requestId          request id; a new one is generated if empty.
     * @param folderItem         If this is valid, upload the file to specific folder, or it will be
     *                           uploaded to default folder.
     * @param fileUri            uri of the file which needs to be uploaded.
     * @param fileName           file name
     * @param suppressPushFeed   if true push feed won't be sent out, otherwise a push feed will be
     *                           sent out;
     * @param uploadConversation carries the custom info; if null, the upload first goes through the
     *                           upload checks.
     * @param callback           callback
     */
    @Override
    public ApiResponse uploadUriFile(final String requestId,
                                     final FolderItem folderItem, final Uri fileUri,
                                     final String fileName, final boolean suppressPushFeed,
                                     final Conversation uploadConversation, final ResultCallback<FileItem> callback) {
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (fileUri == null) {
            throw new IllegalArgumentException("invalid uri!");
        }

        // FileInfo supplies the size and name used for the permission check. The request itself
        // sends the uri string as path and fileName as name.
        FileInfo fileInfo = FileInfo.from(AppContext.getAppContext(), fileUri);
        Log.i(TAG, "uploadResourceFile: fileInfo={}", fileInfo);

        if (uploadQueue != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                // Size comes from FileInfo rather than from a File on disk; a failure here is only
                // logged.
                uploadMessage.setFileSize(fileInfo.getSize());
            } catch (Throwable e) {
                Log.w(TAG, "", e);
            }
            // The extension is read from FileInfo's name, not from fileName, so the check sees the
            // name the uri reports.
            uploadMessage.setExtension(PathUtils.getExtension(fileInfo.getName()));
            final AtomicReference<Object> result = new AtomicReference<>(null);

            uploadQueue.checkUploadAllowed(uploadMessage, new PermissionCallback() {
                @Override
                public void onResult(boolean allowed) {
                    Log.i(TAG, "uploadResourceFile(), result={}", allowed);
                    final Runnable execution = new Runnable() {
                        @Override
                        public void run() {
                            retryUploadUri(requestId, folderItem, fileUri, fileName, suppressPushFeed, uploadMessage, callback, result);
                        }
                    };
                    if (allowed) {
                        if (pendingWorker != null) {
                            try {
                                Conversation uploadMessageCopy = uploadMessage.copy();
                                // this is the PermissionCallback here; the task receives the uri,
                                // fileName and the shared result.
                                pendingWorker.intercept(getContentBinder(), uploadMessage, new PendingUriFileTask(this, uploadMessageCopy, requestId,
                                        folderItem, fileUri, fileName, suppressPushFeed, callback, result));
                            } catch (Exception e) {
                                Log.w(TAG, "", e);
                            }
                        } else {
                            execution.run();
                        }
                    } else {
                        if (callback != null)
                            callback.onError2(403, "file not allowed");
                    }
                }

                // Re-enters uploadUriFile with the checked message, which takes the direct path.
                // It then stores the response in result and passes it to the deferred callback
                // registered under requestId, removing it so it fires once.
                private void retryUploadUri(final String requestId,
                                            final FolderItem folderItem,
                                            final Uri fileUri,
                                            final String fileName,
                                            final boolean suppressPushFeed,
                                            final Conversation uploadConversation,
                                            final ResultCallback<FileItem> callback,
                                            final AtomicReference<Object> result) {
                    ApiResponse response = uploadUriFile(requestId, folderItem, fileUri, fileName, suppressPushFeed, uploadConversation, callback);
                    result.set(response);

                    final DeferredFileUploading deferredTask = deferredRequests.remove(requestId);
                    if (deferredTask != null) {
                        deferredTask.onResponse(response);
                    }
                }
            });

            // A synchronous allowed answer with no interceptor returns the real response; a later
            // answer or a denial returns createPending(requestId).
            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else if (pendingWorker != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);

            AtomicReference<Object> result = new AtomicReference<>(null);

            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                // UriRequest gets the same arguments as PendingUriFileTask, with the interactor as
                // first argument instead of the callback.
                pendingWorker.intercept(getContentBinder(), uploadMessage, new UriRequest(this, uploadMessageCopy, requestId,
                        folderItem, fileUri, fileName, suppressPushFeed, callback, result));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }

            if (result.get() == null) {
                return ApiResponse.createPending(requestId);
            } else {
                return (ApiResponse) result.get();
            }
        } else {
            Params params = new Params();
            generateUploadFileFeed2(params);
            Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", params.name, params.value);

            // As in uploadResourceFile2, both feed ids must already be set when
            // generateUploadFileFeed2 returns, or null is returned and nothing is uploaded.
            if (!TextUtils.isEmpty(params.name) && !TextUtils.isEmpty(params.value)) {
                Request request = new Request("UPLOAD_ORIGINAL_FILE");
                if (!TextUtils.isEmpty(requestId)) {
                    Log.d(TAG, "uploadResourceFile: request id is existing.");
                    request.setRequestId(requestId);
                } else {
                    request.setRequestId(UUID.randomUUID().toString());
                }
                request.setObjectId(board.getBoardId());
                request.put("file_upload", true);
                // path is the uri's string form. use_file_descriptor, set below, appears only on
                // this request.
                request.put("path", fileUri.toString());

                // fileName is sent as given, without the empty-string default other methods apply
                // to null names.
                request.put("name", fileName);
                request.put("upload_id", params.name);
                request.put("upload_file_id", params.value);
                if (folderItem != null) {
                    request.setItemId(folderItem.getId());
                }
                if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
                    request.put("custom_info", uploadConversation.getCustomInfo());
                }
                request.put("supress_feed", suppressPushFeed);

                // add use_file_descriptor field
                request.put("use_file_descriptor", Boolean.TRUE);

                Log.i(TAG, "uploadResourceFile(), req={}", request);
                ApiResponse response = apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                    @Override
                    public void onError(ApiResponse rsp, String message) {
                        handleCreateFileResponse3(rsp, callback);
                    }
                });

                return response;
            } else {
                Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
                return null;
            }
        }
    }

    @Override
    public void createWhiteboardFile2(final FolderItem folderItem, int width, int height,
                                      final String name, final boolean suppressPushFeed,
                                      final Conversation uploadConversation,
                                      final ResultCallback<FileItem> callback) {
        // Creates a blank whiteboard. There is no permission branch, only the interceptor and
        // direct paths. Nothing is returned, so the outcome arrives only through callback.
        if (board == null) {
            throw new IllegalStateException("Please call init() first!");
        }

        if (pendingWorker != null && uploadConversation == null) {
            final Conversation uploadMessage = new Conversation();
            uploadMessage.setMessageType(Conversation.MessageType.File);
            try {
                Conversation uploadMessageCopy = uploadMessage.copy();
                // this is the interactor here; the task receives the copy and the raw width and
                // height, before any default is applied.
                pendingWorker.intercept(getContentBinder(), uploadMessage, new WhiteboardFileTask(this, uploadMessageCopy,
                        folderItem, width, height, name, suppressPushFeed, callback));
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
        } else {
            Request request = new Request("CREATE_FILE");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(board.getBoardId());
            if (apiClient.isUserActive(board.getBoardId())) {
                request.setUserActive(true);
            }
            request.put("type", "whiteboard");
            // Zero dimensions fall back to 768 by 1024; for example, width 0 with height 600 sends
            // 768 and 600. Negative values are sent as given.
            request.put("width", width == 0 ? 768 : width);
            request.put("height", height == 0 ? 1024 : height);
            request.put("name", name != null ? name : "");
            if (folderItem != null) {
                request.setItemId(folderItem.getId());
            }
            request.put("supress_feed", suppressPushFeed);
            if (uploadConversation != null && uploadConversation.hasCustomInfo() && !TextUtils.isEmpty(uploadConversation.getCustomInfo())) {
                request.put("custom_info", uploadConversation.getCustomInfo());
            }

            Log.i(TAG, "createWhiteboardFile(), req={}", request);
            ApiResponse response = apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse rsp, String message) {
                    handleCreateFileResponse3(rsp, callback);
                }
            });

            // The returned response's file id is recorded in UploadTracker, as on the clip,
            // location and image direct paths.
            saveFileIdFromResponse(request, response);
        }
    }

}
