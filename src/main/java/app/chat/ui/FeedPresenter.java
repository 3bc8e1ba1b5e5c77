/*
 * Connects an SRCreateView to a board's feed, flow, file-folder and upload interactors. initialize
 * must run first. It builds one Board from the binder's board id and shares it with every
 * interactor, and it passes this presenter to the feeds interactor and to the uploader as its
 * queue. attachView then registers the presenter as a flow listener and requests meeting info.
 * Feed and session callbacks filter feeds by type, push them to the view and reload the file list;
 * upload methods check paths and sizes, pick a name unique in the target folder and hand each file
 * to the uploader. cleanup releases and nulls the interactors, after which the null-guarded
 * methods do nothing.
 */
package app.chat.ui;

import app.core.BaseInteractor;

import app.image.ImageProcessor;

import android.net.Uri;
import android.text.TextUtils;

import app.interactor.BinderFeedsInteractor;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.livechat.MEPClientDelegate;
import app.media2.BinderUtil;
import app.media2.ErrorDialogUtil;
import app.media2.FileInfoHelper;
import app.media2.FileUtil;
import app.media2.MediaUtils;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import app.interactor.AppContext;

import app.text.TextReplacements;

import app.file.FileInfo;

import chat.PermissionCallback;
import chat.ChatPresenter;

import app.conversation.Conversation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FeedPresenter implements SRCreatePresenterInterface,
        SessionInteractor.SessionListener, BoardFlowApi.FlowChangeListener, ChatPresenter {
    public static final String TAG = "O";
    /**
     * Set by initialize; its board id seeds binderInfo, and clearBinderState marks it read and
     * clears its board through BaseInteractor.
     */
    private UserBinder binder;
    /**
     * Board built in initialize holding only the binder's object id; the same instance goes to the
     * feeds, file and upload interactors, and showErrorCode and onPaused read from it, so both
     * need initialize to have run first.
     */
    private Board binderInfo;

    /**
     * Null while detached; every call into the view in this class first checks for null.
     */
    private SRCreateView view;
    private SessionInteractor feedService;
    private BoardFlowApi binderService;
    private BoardInteractor fileService;
    private ContentInteractor uploader;
    /**
     * Uploads of the current batch still awaiting a result. uploadFilePaths and uploadUris set it
     * to the batch size, and uploadAttachment decrements it once per success or error, hiding
     * loading at zero or below. Example: a batch of 3 hides loading only after the third result.
     */
    private int pendingUploads = 0;

    /**
     * Marks the binder read and clears its board through BaseInteractor; runs when feeds are added
     * or updated and when the session ends, and does nothing before initialize sets binder.
     */
    private void clearBinderState() {
        if (binder != null) {
            binder.markAsRead(null);
        }
        if (binder != null) {
            BaseInteractor.getInstance().clearBoard(binder.getBoardId());
        }
    }

    /**
     * Subscribes to all feeds, then loads feeds and the file list; the refresh flag is not read,
     * and without a feeds interactor (before initialize or after cleanup) nothing happens.
     */
    @Override
    public void subscribeFeeds(boolean refresh) {
        //查询第一页的feeds
        if (feedService != null) {
            feedService.subscribeAllFeeds(null);
            loadFeeds();
            refreshFiles();
        }
    }

    /**
     * A missing file service yields onSuccess(null), so callers must treat a null name as "no
     * name"; a failed folder fetch reaches onError2. The name comes from fileName and the items
     * already in the folder.
     */
    private void loadSubFiles(final FolderItem folder, final String fileName, final ResultCallback<String> callback) {
        if (fileService == null) {
            callback.onSuccess(null);
            return;
        }

        fileService.fetchMember(folder, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> list) {
                callback.onSuccess(MediaUtils.getUniqueNameFromItems(fileName, list));
            }

            @Override
            public void onError2(int errorCode, String errorString) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorString);
                callback.onError2(errorCode, errorString);
            }
        });
    }

    /**
     * Prefers fileName and falls back to the text after the last File.separator. Example:
     * ("/tmp/a.jpg", null) gives "a.jpg", a path with no separator is returned whole, and two
     * empty inputs give "". The only caller passes a null fileName, so the name always comes from
     * the path.
     */
    private static String chooseFileName(String filePath, String fileName) {
        String result = "";
        if (!TextUtils.isEmpty(fileName)) {
            result = fileName;
        } else if (!TextUtils.isEmpty(filePath)) {
            int pos = filePath.lastIndexOf(File.separator);
            result = pos >= 0 ? filePath.substring(pos + 1) : filePath;
        }
        return result;
    }

    /**
     * Requests up to 1000 feeds from offset 0 and shows only the supported types; a null result
     * changes nothing and an error is only logged.
     */
    private void loadFeeds() {
        if (feedService != null) {
            feedService.getFeedsByPagination(0L, 1000, null, new ResultCallback<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> feeds) {
                    if (null == feeds) return;
                    // The result is treated as a List and trimmed in place by filterFeeds.
                    List<Feed> list = filterFeeds((List<Feed>) feeds);
                    if (view != null) {
                        view.showChannels(list);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorString) {
                    Log.d(TAG, "loadFeedsBy, error={}, message={}", errorCode, errorString);
                }
            });
        }
    }

    /**
     * Keeps only feeds of type 200, 102, 250, 104 or 1502, removing the rest through the iterator
     * so the list can change during the walk without a ConcurrentModificationException. The list
     * passed in is modified and returned, so it must support removal. Example: types [200, 7, 104]
     * become [200, 104].
     */
    private List<Feed> filterFeeds(List<Feed> feeds) {
        Iterator<Feed> feedIterator = feeds.iterator();
        while (feedIterator.hasNext()) {
            Feed feed = feedIterator.next();
            if (feed.getType() != 200 &&
                    feed.getType() != 102 &&
                    feed.getType() != 250 &&
                    feed.getType() != 104 &&
                    feed.getType() != 1502) {
                feedIterator.remove();
            }
        }

        return feeds;
    }

    /**
     * Sends errorCode as the first argument of updateRole with the binder's meeting title and
     * binderInfo's description. Loading is shown only when that update succeeds for code 40;
     * failures are only logged.
     */
    @Override
    public void showErrorCode(int errorCode) {
        if (binderService != null) {
            binderService.updateRole(errorCode, BinderUtil.getMeetTitle(binder), binderInfo.getDescription(),
                    false, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            // errorCode here is the method parameter captured by the callback, not
                            // the onError2 parameter of the same name.
                            if (errorCode == 40 && view != null) {
                                view.showLoading();
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorString) {
                            Log.e(TAG, "errorCode={},message={}", errorCode, errorString);
                        }
                    });
        }
    }

    /**
     * New feeds clear the binder state, are filtered to the supported types before reaching the
     * view, and trigger a reload of the file list.
     */
    @Override
    public void onFeedsAdded(List<Feed> list) {
        clearBinderState();
        list = filterFeeds(list);
        if (view != null) {
            view.showAddedItems(list);
        }
        refreshFiles();
    }

    /**
     * Removed feeds go to the view unfiltered and the file list is reloaded, but the binder state
     * is left alone.
     */
    @Override
    public void onFeedsRemoved(List<Feed> list) {
        if (view != null) {
            view.showRemovedItems(list);
        }
        refreshFiles();
    }

    /**
     * Updated feeds clear the binder state and reach the view unfiltered; the file list is not
     * reloaded.
     */
    @Override
    public void onFeedsUpdated(List<Feed> list) {
        clearBinderState();
        if (view != null) {
            view.showMembers(list);
        }
    }

    /**
     * This callback and the listener callbacks after it, up to onLoadStarted, only write a debug
     * log and change no state.
     */
    @Override
    public void onSynced() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onRefreshed() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onFailure(int errorCode, String errorString) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onError(int errorCode, String errorString) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder user) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onSessionEnded() {
        clearBinderState();
    }

    @Override
    public void onCountChanged(int errorCode) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersDeleted");
    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> members) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator user, long typingTime) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onRequestFailed(int errorCode, String errorString) {
        //更新失败
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> members) {
        //当添加成员时
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onLoadStarted() {
        Log.d(TAG, "onBinderTooManyFeeds");
    }

    @Override
    public void onCancelled() {
        if (view != null) {
            view.showBinderDeleted();
        }
    }

    /**
     * Passes binderInfo's status, narrowed to int, to the view's own showErrorCode; this
     * presenter's showErrorCode is not called.
     */
    @Override
    public void onPaused() {
        if (view != null) {
            view.showErrorCode((int) binderInfo.getAcdSrStatus());
        }
    }

    @Override
    public void onOnlineChanged(boolean online) {
        // the binder is up to date: its feeds and files load (subscribeFeeds is this step's name)
        subscribeFeeds(online);
    }

    /**
     * binderService is used without a null check, so initialize must have run. detachView does not
     * remove the flow listener added here; later callbacks still arrive but find view null.
     */
    @Override
    public void attachView(SRCreateView view) {
        this.view = view;
        binderService.addFlowChangeListener(this);
        //加入会话
        binderService.getMeetInfo(binder, null);
    }

    /**
     * Only drops the view; interactors and listeners stay active until cleanup.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Checks the file size first, then the extension prefixed with a dot (extension "pdf" is
     * tested as ".pdf"). A rejection reports false and shows access denied for size or permission
     * denied for extension; a pass only reports true. A null callback is allowed.
     */
    @Override
    public void checkUploadAllowed(Conversation session, PermissionCallback callback) {
        if (ErrorDialogUtil.isSizeExceeded(session.getFileSize())) {
            if (callback != null) {
                callback.onResult(false);
            }

            if (view != null) {
                view.showAccessDenied();
            }
        } else if (!ErrorDialogUtil.isPathAllowed("." + session.getExtension())) {
            if (callback != null) {
                callback.onResult(false);
            }

            if (view != null) {
                view.showPermissionDenied();
            }
        } else if (callback != null) {
            callback.onResult(true);
        }
    }

    /**
     * Creates every interactor around one new Board whose object id is the binder's board id. The
     * feeds interactor gets the board, this presenter and the custom content handler as
     * interceptor; the file interactor subscribes to the board with null arguments, and the
     * uploader takes this presenter as its queue before init2.
     */
    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
        feedService = new BinderFeedsInteractor();
        binderInfo = new Board();
        binderInfo.setObjectId(binder.getBoardId());
        feedService.attachBoard(binderInfo, this);
        feedService.setInterceptor(MEPClientDelegate.getCustomContentHandler());
        MEPClientDelegate.getChatCallbackListener();
        feedService.setAttachmentProcessor(null);
        binderService = new BoardCreator();
        fileService = new BinderFileFolderInteractorImpl();
        fileService.subscribeEvents(binderInfo, null, null);
        uploader = new FileImportInteractorImpl();
        uploader.setUploadQueue(this);
        uploader.setBoard(binderInfo);
        uploader.init2(null, MEPClientDelegate.getCustomContentHandler());
    }

    /**
     * Releases or resets each interactor and nulls its field so the null checks elsewhere turn
     * later calls into no-ops; binder, binderInfo and view are kept.
     */
    @Override
    public void cleanup() {
        if (binderService != null) {
            binderService.release();
            binderService = null;
        }
        if (feedService != null) {
            feedService.release();
            feedService = null;
        }
        if (uploader != null) {
            uploader.reset();
            uploader = null;
        }
        if (fileService != null) {
            fileService.clearCache();
            fileService = null;
        }
    }

    /**
     * Returns true after showing error 2050 when the path is rejected, so callers can return at
     * once; false means the path passed.
     */
    private boolean failIfInvalidPath(String path) {
        if (!ErrorDialogUtil.isPathAllowed(path)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Same as failIfInvalidPath but tests the model's sourcePath; addAttachment then checks size
     * and uploads from filePath.
     */
    private boolean failIfInvalidModel(ImageProcessor.BitmapInfo model) {
        if (!ErrorDialogUtil.isPathAllowed(model.sourcePath)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the error on every call but hides loading only when no uploads remain pending. Callers
     * decrement pendingUploads first, so the last failing upload of a batch also clears the
     * indicator.
     */
    private void notifyError(int errorCode, String errorString) {
        if (pendingUploads <= 0 && view != null) {
            view.hideLoading();
        }
        if (view != null) {
            view.showError(errorCode, errorString);
        }
    }

    /**
     * Fetches items with a null folder and shows them; a missing file interactor or a fetch error
     * shows null instead, so the view must accept null.
     */
    private void refreshFiles() {
        if (fileService == null) {
            if (view != null) {
                view.showSubFiles(null);
            }
            return;
        }

        fileService.fetchMember(null, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> list) {
                if (view != null) {
                    view.showSubFiles(list);
                }
            }

            @Override
            public void onError2(int errorCode, String errorString) {
                if (view != null) {
                    view.showSubFiles(null);
                }
            }
        });
    }

    /**
     * Turns each non-empty path into a FileInfo, dropping nulls and naming unnamed files with a
     * random UUID. If the total size is exceeded it returns without a message of its own; an
     * exceeded per-file limit only warns and the upload goes on.
     */
    @Override
    public void uploadFilePaths(FolderItem folder, List<String> filePaths) {
        List<FileInfo> files;
        /* build files list */
        files = new ArrayList<>(filePaths.size());
        for (String filePath : filePaths) {
            if (TextUtils.isEmpty(filePath)) continue;
            FileInfo fi = FileInfo.fromPath(filePath);
            if (fi != null && TextUtils.isEmpty(fi.getName())) {
                fi.setName(UUID.randomUUID().toString());
            }
            if (fi != null) files.add(fi);
        }
        if (ErrorDialogUtil.isTotalSizeExceeded(files)) {
            return;
        }
        if (FileUtil.exceedsSizeLimit(files)) {
            if (view != null) {
                view.showWarning();
            }
        }
        /* upload each file */
        pendingUploads = files.size();
        // pendingUploads was just assigned, not added to, so a batch started while another is
        // pending replaces the count. Example: paths ["/a", "", "/b"] give two files, so the count
        // is 2 and loading hides after both results.
        for (FileInfo fi : files) {
            uploadAttachment(folder, fi, null);
        }
    }

    /**
     * Like uploadFilePaths, but resolves each non-null Uri through the application context and
     * first tests every resolved absolute path; if any is rejected it shows error 2050 and uploads
     * nothing.
     */
    @Override
    public void uploadUris(FolderItem folder, List<Uri> uris) {
        List<FileInfo> files;
        List<String> absolutePaths;
        /* build files/path list */
        files = new ArrayList<>(uris.size());
        absolutePaths = new ArrayList<String>();
        for (Uri uri : uris) {
            if (uri == null) continue;
            FileInfo fi = FileInfoHelper.fromUri(AppContext.getAppContext(), uri);
            if (TextUtils.isEmpty(fi.getName())) {
                fi.setName(UUID.randomUUID().toString());
            }
            files.add(fi);
            absolutePaths.add(fi.getAbsolutePath());
        }
        if (!ErrorDialogUtil.arePathsAllowed(absolutePaths)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }
        if (ErrorDialogUtil.isTotalSizeExceeded(files)) {
            return;
        }
        if (FileUtil.exceedsSizeLimit(files)) {
            if (view != null) {
                view.showWarning();
            }
        }
        /* upload each file */
        pendingUploads = files.size();
        for (FileInfo fi : files) {
            uploadAttachment(folder, fi, null);
        }
    }

    /**
     * Gets a name unique in the folder from loadSubFiles, then uploads by Uri when the FileInfo
     * has one, else by file path. The wrapper decrements pendingUploads on either result, hides
     * loading at zero and forwards to the optional callback, which both callers pass as null. A
     * null name from loadSubFiles reaches the uploader unchanged.
     */
    private void uploadAttachment(final FolderItem folder, final FileInfo fileInfo,
                                  final ResultCallback<FileItem> callback) {
        loadSubFiles(folder, fileInfo.getName(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String fileName) {
                ResultCallback<FileItem> callbackWrapper = new ResultCallback<FileItem>() {
                    @Override
                    public void onSuccess(FileItem file) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.hideLoading();
                        }
                        if (callback != null) {
                            callback.onSuccess(file);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorString) {
                        Log.e(TAG, "upload onError(), errorCode={}, message={}", errorCode, errorString);
                        pendingUploads--;
                        notifyError(errorCode, errorString);
                        if (callback != null) {
                            callback.onError2(errorCode, errorString);
                        }
                    }
                };
                // Without an uploader (after cleanup) the file is skipped and pendingUploads is
                // not decremented; the same holds when the FileInfo has neither a Uri nor a path.
                if (uploader == null) {
                    return;
                }
                if (fileInfo.getUri() != null) {
                    uploader.uploadUriFile(null, folder,
                            fileInfo.getUri(), fileName, false, null, callbackWrapper);
                } else if (!TextUtils.isEmpty(fileInfo.getFilePath())) {
                    uploader.uploadResourceFile2(null, folder,
                            fileInfo.getFilePath(), fileName, false, null, callbackWrapper);
                }
            }

            @Override
            public void onError2(int errorCode, String errorString) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorString);
                // A failed name lookup counts as a finished upload, so the batch can still reach
                // zero.
                pendingUploads--;
                notifyError(errorCode, errorString);
            }
        });
    }

    /**
     * Uploads one picked video after rejecting a null item, a disallowed path or an oversized
     * file; when arrayExceedsSizeLimit reports the single size over its limit it only warns and
     * continues.
     */
    @Override
    public void addLinkedItem(ImageProcessor.PickedVideo info, final FolderItem folder) {
        if (info == null) {
            return;
        }
        if (failIfInvalidPath(info.getFilePath())) {
            return;
        }
        if (ErrorDialogUtil.isSizeExceeded(info.getSize())) {
            return;
        }
        if (FileUtil.arrayExceedsSizeLimit(new long[]{info.getSize()})) {
            if (view != null) {
                view.showWarning();
            }
        }

        final ImageProcessor.PickedVideo video = info;
        loadSubFiles(folder, info.getFileName(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String fileName) {
                // An empty name means there is no file service, so the video is not uploaded and
                // no error is shown.
                if (!TextUtils.isEmpty(fileName) && uploader != null) {
                    // This upload leaves pendingUploads alone; success hides loading directly and
                    // failure goes through showUploadError.
                    ResultCallback<FileItem> callback = new ResultCallback<FileItem>() {
                        @Override
                        public void onSuccess(FileItem data) {
                            if (view != null) {
                                view.hideLoading();
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorString) {
                            Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorString);
                            showUploadError(errorCode, errorString);
                        }
                    };
                    // uri takes precedence over path; with neither, nothing is uploaded and no
                    // callback fires.
                    if (video.uri != null) {
                        uploader.uploadUriFile(null, folder, video.uri,
                                fileName, false, null, callback);
                    } else if (!TextUtils.isEmpty(video.path)) {
                        uploader.uploadResourceFile2(null, folder, video.path,
                                fileName, false, null, callback);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorString) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorString);
                showUploadError(errorCode, errorString);
            }
        });
    }

    /**
     * Hides loading before showing the error; does nothing without a view.
     */
    private void showUploadError(int errorCode, String errorString) {
        if (view != null) {
            view.hideLoading();
            view.showError(errorCode, errorString);
        }
    }

    /**
     * Uploads one image: rejects a disallowed sourcePath, stops silently when the file at filePath
     * is too large, then names the upload after the last segment of filePath, made unique in the
     * folder.
     */
    @Override
    public void addAttachment(ImageProcessor.BitmapInfo info, final FolderItem folder) {
        if (failIfInvalidModel(info)) {
            return;
        }
        if (ErrorDialogUtil.isFileSizeExceeded(info.filePath)) {
            return;
        }

        final ImageProcessor.BitmapInfo model = info;
        loadSubFiles(folder, chooseFileName(info.filePath, null), new ResultCallback<String>() {
            @Override
            public void onSuccess(String fileName) {
                if (!TextUtils.isEmpty(fileName) && uploader != null) {
                    // Sets isGif on the caller's model when originalPath is a GIF, and only a
                    // flagged model sends originalPath to createImageFile4; otherwise null is
                    // sent. A model already flagged keeps its flag.
                    if (!TextUtils.isEmpty(model.originalPath) && DialogUtils.isGif(model.originalPath))
                        model.isGif = true;
                    uploader.createImageFile4(null, folder,
                            model.filePath, fileName, model.width, model.height, model.orientation,
                            model.isGif ? model.originalPath : null, false, null, new ResultCallback<FileItem>() {
                                @Override
                                public void onSuccess(FileItem data) {
                                    Log.d(TAG, "createImageFile onCompleted");
                                }

                                @Override
                                public void onError2(int errorCode, String errorString) {
                                    // An image failure shows the error but, unlike the video
                                    // upload, leaves the loading indicator as it is.
                                    if (view != null) {
                                        view.showError(errorCode, errorString);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onError2(int errorCode, String errorString) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorString);
                if (view != null) {
                    view.showError(errorCode, errorString);
                }
            }
        });
    }

    /**
     * Each model goes through addAttachment separately, with its own name lookup and upload; an
     * empty list does nothing and a null list is only logged.
     */
    @Override
    public void addAttachments(List<ImageProcessor.BitmapInfo> models, FolderItem folder) {
        if (models == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }
        if (models.size() > 0) {
            for (ImageProcessor.BitmapInfo model : models) {
                addAttachment(model, folder);
            }
        }
    }

    /**
     * Applies each TextReplacements entry with String.replaceAll, so keys act as regular
     * expressions and values may use $ group references, in the map's iteration order. The
     * original text is sent only when a replacement changed it, otherwise an empty string, where
     * showMessage uses null. Example: if no key matches, htmlMsg equals msg and originalMsg is "".
     */
    @Override
    public void showFileResult(Feed feed, String msg) {
        if (feedService != null) {
            Map.Entry<String, String> entry;
            Iterator<Map.Entry<String, String>> entries = TextReplacements.getReplacements().entrySet().iterator();
            String htmlMsg = msg;

            while (entries.hasNext()) {
                entry = entries.next();
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                htmlMsg = htmlMsg.replaceAll(key, value);
            }
            String originalMsg = htmlMsg.equals(msg) ? "" : msg;

            // The rewritten text replaces the feed's text; success does nothing and failure is
            // only logged.
            feedService.updateTextMessage(feed, htmlMsg, originalMsg, null, false,
                    null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                        }

                        @Override
                        public void onError2(int errorCode, String errorString) {
                            Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}",
                                    errorCode, errorString);
                        }
                    });
        }
    }

    /**
     * Removes the feed with false as the flag; a null feed or a missing feeds interactor is
     * ignored, and the outcome is only logged.
     */
    @Override
    public void showResource(Feed feed) {
        if (null == feed) {
            return;
        }
        if (feedService != null) {
            feedService.removeFeed(feed, false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.d(TAG, "deleteFeed onCompleted");
                }

                @Override
                public void onError2(int errorCode, String errorString) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, errorString);
                }
            });
        }
    }

    /**
     * Runs the same regex replacements as showFileResult and sends the result as a new comment,
     * passing the input as originalMsg only when a replacement applied and null otherwise.
     */
    @Override
    public void showMessage(String msg) {
        if (feedService != null) {
            Map.Entry<String, String> entry;
            Iterator<Map.Entry<String, String>> entries = TextReplacements.getReplacements().entrySet().iterator();

            String htmlMsg = msg;

            while (entries.hasNext()) {
                entry = entries.next();
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                htmlMsg = htmlMsg.replaceAll(key, value);
            }

            String originalMsg = htmlMsg.equals(msg) ? null : msg;

            feedService.sendComment(htmlMsg, originalMsg, null, null, new ResultCallback<Feed>() {
                @Override
                public void onSuccess(Feed feed) {
                    Log.d(TAG, "sendTextMessage onCompleted");
                }

                @Override
                public void onError2(int errorCode, String errorString) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, errorString);
                }
            });
        }
    }
}
