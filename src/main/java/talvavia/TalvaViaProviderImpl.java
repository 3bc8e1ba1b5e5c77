/*
 * Connects a meeting SDK's share calls to a live session, and turns each share request into a file
 * in the session binder plus a page switch. Every share entry point first checks the
 * componentValid flag, which joinShare sets and resetSharingState or cleanup clear. It then
 * creates, uploads or copies a file, and its callback either starts sharing the file's first page
 * at once through startShareWithPage or parks the caller's callback in pendingShareCallbacks.
 * Parked callbacks are settled later by onPageCreated, by onFileConvertFailed with 775, or by
 * cleanup with 773. startShareWithPage first makes this client the presenter and then switches the
 * session to the page. The tool provider forwards tool events to the current sharing fragment's
 * PageView, and laser pointer moves are sent as rate-limited raw requests.
 */
package talvavia;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.page.PageView;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetShare;
import com.belrazo.meetsdk.MeetToolProvider;
import com.belrazo.util.Log;

import error.MeetErrorImpl;

import app.interactor.AgentInteractor;
import app.interactor.AgentInteractorImpl;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardInteractor;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.LiveSessionEvents;
import app.interactor.LiveSessionInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.model2.AgentEntry;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.CurrentUser;
import app.model2.LoginView;

import sharing.SharingFragment;
import sharing.SharingFragmentListener;

import meet.session.ShareListener;

import app.file.FileInfo;

import app.network.SdkClient;

import chat.ChatPresenter;

import protocol.ApiResponse;
import protocol.Request;

import drawing.ShapeStyle;
import app.core.ShapeTool;

import app.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object plays several roles at once: the constructor registers it as the session interactor's
 * listener, and createSharingFragment and onSharingFragmentCreated register it as the sharing
 * fragment's listener, so session and fragment events both arrive here.
 */
public class TalvaViaProviderImpl implements ActionSummaryFragment, LiveSessionInteractor.PageChangeListener,
        SharingFragmentListener, ShareListener {
    private static final String TAG = "TalvaViaProviderImpl";
    /**
     * Used only by shareFileUri, which needs it to build a FileInfo from a content URI.
     */
    private Context context;

    /* SdkClient */
    private SdkClient binder;

    /**
     * Created lazily by getToolProvider and released and dropped by cleanup.
     */
    private ToolProvider toolProvider;

    /**
     * Source of the binder id, pages and presenter state for almost every method; cleanup sets it
     * to null, so most methods check it before use.
     */
    private LiveSessionInteractor sessionInteractor;
    /**
     * Created on first use by ensureFileImporter; every upload and file-creation path calls that
     * method before touching this field.
     */
    private ContentInteractor fileImporter;
    /**
     * Holds a filter passed to setFileImportFilter before the importer exists, so that
     * ensureFileImporter can hand it on when it builds the importer.
     */
    private ChatPresenter fileImportFilter;

    /**
     * One-shot listener: resetSharingState and clearStopListener notify it and then drop it, so
     * each listener hears at most one stop.
     */
    private ActionSummaryFragment.ShareStopListener stopListener;
    private ActionSummaryFragment.TalvaViaEventListener eventListener;

    private SharingFragment sharingFragment;
    /**
     * Set by joinShare; receives stop notifications and the upload-denied alert.
     */
    private MeetShare.ShareHostListener talvaViaListener;
    /**
     * Kept from shareAgentFiles until the next onPageCreated that has no pending file callback, or
     * until the import fails.
     */
    private MeetCallback<Void> agentShareCallback;
    /**
     * Main gate for the component: it is true only between joinShare and the next
     * resetSharingState or cleanup. Async callbacks check it again and drop their result without
     * telling the caller when it has become false.
     */
    private boolean componentValid = false;
    /**
     * Set when the session reports that page sharing switched, and cleared by resetSharingState
     * and cleanup.
     */
    private boolean sharingStarted;
    /**
     * Maps a file that had no first page when it reached this class to the caller waiting for it.
     * onPageCreated removes the entry and starts the share, onFileConvertFailed removes it with
     * 775, and cleanup fails all remaining entries with 773 before dropping the map.
     */
    private Map<FileItem, MeetCallback<Void>> pendingShareCallbacks = new
            HashMap<FileItem, MeetCallback<Void>>();

    /**
     * Built and subscribed by init, and torn down by cleanup.
     */
    private LiveSessionEvents pageSharingController;

    /**
     * Registration happens here, so session events can arrive before joinShare; most handlers
     * check componentValid before acting.
     */
    public TalvaViaProviderImpl(final Context context, final SdkClient binder,
                                      final LiveSessionInteractor sessionInteractor) {
        Log.d(TAG, "TalvaViaProviderImpl");
        this.context = context;
        this.binder = binder;
        this.sessionInteractor = sessionInteractor;
        if (sessionInteractor != null) {
            sessionInteractor.addListener(this);
        }
        // Starting the throttle clock at construction means laser moves in the first 200 ms after
        // construction are dropped.
        lastLaserPointerTime = System.currentTimeMillis();
    }


    /**
     * Maps the tool provider's tool type to the page view's shape tool, one case per supported
     * type. Types without a case, None among them, fall to default and keep the initial Points
     * value.
     */
    private ShapeTool convertToolType(ToolProvider.ToolType type) {
        ShapeTool shapeType = ShapeTool.Points;
        switch (type) {
            case Handwriting:
                shapeType = ShapeTool.Points;
                break;
            case Highlight:
                shapeType = ShapeTool.Highlight;
                break;
            case Line:
                shapeType = ShapeTool.Line;
                break;
            case Arrow:
                shapeType = ShapeTool.ArrowLine;
                break;
            case RoundRect:
                shapeType = ShapeTool.Rect;
                break;
            case Ellipse:
                shapeType = ShapeTool.Ellipse;
                break;
            case Text:
                shapeType = ShapeTool.Text;
                break;
            case Eraser:
                shapeType = ShapeTool.Eraser;
                break;
            case LaserPointer:
                shapeType = ShapeTool.LaserPointer;
                break;
            case Select:
                shapeType = ShapeTool.Select;
                break;
            case Image:
                shapeType = ShapeTool.Image;
                break;
            case Signature:
                shapeType = ShapeTool.Signature;
                break;
            case AudioBubble:
                shapeType = ShapeTool.AudioBubble;
                break;
            default:
                break;
        }
        return shapeType;
    }

    /**
     * Sends a CREATE_FILE request for a whiteboard of the given size into the session binder. It
     * reports a FileItem that carries only the binder id and the new item id read from the
     * response.
     */
    private void createWhiteboardFile(long width, long height, String name,
                                      final ResultCallback<FileItem> callback) {
        // With no session or client no request can be built, so the caller gets code 260 at once.
        if (sessionInteractor == null || binder == null) {
            if (callback != null) {
                callback.onError2(MeetErrorImpl.fromCode(260).getCode(),
                        MeetErrorImpl.fromCode(260).getMessage());
            }
            return;
        }
        Request request = new Request("CREATE_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.put("type", "whiteboard");
        request.put("width", width);
        request.put("height", height);
        request.put("name", name);
        // Success and failure both come back through onError, so the handler branches on
        // isSuccess.
        binder.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                if (response.isSuccess()) {
                    // cleanup may have cleared the session while the request was in flight; in
                    // that case the caller gets 260 instead of a half-built file.
                    if (sessionInteractor == null) {
                        if (callback != null) {
                            callback.onError2(MeetErrorImpl.fromCode(260).
                                            getCode(),
                                    MeetErrorImpl.fromCode(260).getMessage());
                        }
                        return;
                    }
                    FileItem file = new FileItem();
                    file.setBinderId(sessionInteractor.getBinderId());
                    // file_id holds a JSON array as a string; for example "[{\"item_id\":\"x1\"}]"
                    // gives the file id x1, and only the first element is read.
                    String fileInfo = response.getData().getString("file_id");
                    try {
                        JSONArray array = new JSONArray(fileInfo);
                        int length = array.length();
                        if (length > 0) {
                            JSONObject obj = array.getJSONObject(0);
                            file.setId(obj.getString("item_id"));
                            if (callback != null) {
                                callback.onSuccess(file);
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged; control falls through to the
                        // invalid-response error below.
                        Log.w(TAG, "", e);
                    }
                    // Reached when the array is empty or cannot be parsed; the response's own
                    // error code is passed on with a fixed message.
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), "Invalid Reponse!");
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
     * Checks that the path exists on disk before any importer is built; a missing file fails at
     * once with 771. The callback must not be null, because it is called directly.
     */
    private void uploadFileFromPath(String filepath, final ResultCallback<FileItem> callback) {
        File file = new File(filepath);
        if (!file.exists()) {
            callback.onError2(771, "File not exist. File=" +
                    filepath);
            return;
        }
        // Must come before the upload call because the importer may not exist yet.
        ensureFileImporter();
        fileImporter.uploadResourceFile(null, null, file.getPath(), file.getName(), false, null,
                callback);
    }

    /**
     * Uploads a picked file, preferring its URI over its path. A null or missing FileInfo fails
     * with 771. When the FileInfo has neither a URI nor a non-empty path, no upload starts and the
     * callback gets no result.
     */
    private void uploadLocalFile(FileInfo fi, ResultCallback<FileItem> callback) {
        if (fi == null || !fi.exists()) {
            callback.onError2(771, "File not exist");
            return;
        }

        ensureFileImporter();
        if (fi.getUri() != null) {
            fileImporter.uploadUriFile(null, null, fi.getUri(), fi.getName(), false, null,
                    callback);
        } else if (!StringUtils.isEmpty(fi.getPath())) {
            fileImporter.uploadResourceFile(null, null, fi.getPath(), fi.getName(), false, null,
                    callback);
        }
    }

    /**
     * Asks for a presenter change only when this client is not already presenter. If it already
     * is, it reports true without a request, whatever enabled says, so endShare's request to drop
     * the role succeeds at once for a presenter. The session interactor must not be null here.
     */
    private void forcePresenter(boolean enabled, final ResultCallback<Boolean> callback) {
        if (!sessionInteractor.isPresenter()) {
            sessionInteractor.setPresenter(enabled, callback);
        } else {
            callback.onSuccess(true);
        }
    }

    /**
     * Builds the importer once, bound to a Board carrying the session's binder id, and gives it
     * the filter stored by setFileImportFilter. It reads sessionInteractor, so it must run while
     * the session is still set.
     */
    private void ensureFileImporter() {
        if (fileImporter == null) {
            fileImporter = new FileImportInteractorImpl();
            Board board = new Board();
            board.setBinderId(sessionInteractor.getBinderId());
            fileImporter.setBoard(board);
            fileImporter.setUploadQueue(fileImportFilter);
        }
    }

    /**
     * Returns true only for the five status values 40, 50, 60, 70 and 80; shareBinderFiles uses it
     * to fail at once with 775 instead of waiting for pages.
     */
    private static boolean isConvertingStatus(int status) {
        return status == 40 || status == 50 || status
                == 60 || status == 70 ||
                status == 80;
    }

    /**
     * Null-safe, so it can be called after cleanup and then reports false.
     */
    private boolean isPresenter() {
        return sessionInteractor != null && sessionInteractor.isPresenter();
    }

    /**
     * Notifies and then clears the listener, so a second call does nothing.
     */
    private void clearStopListener() {
        if (stopListener != null) {
            stopListener.onStopped();
            stopListener = null;
        }
    }

    /**
     * Detaches this object before dropping the reference, so a stale fragment can no longer call
     * back in.
     */
    private void clearSharingFragment() {
        if (sharingFragment != null) {
            sharingFragment.setListener(null);
            sharingFragment = null;
        }
    }

    /**
     * Shared stop path for quitShare, remote stop events and page deletion. Uploads still in
     * progress are cancelled, and the component becomes invalid, so share calls fail with 260
     * until joinShare runs again.
     */
    private void resetSharingState() {
        cancelUploadingFiles();
        sharingStarted = false;
        componentValid = false;
        if (stopListener != null) {
            stopListener.onStopped();
            stopListener = null;
        }
    }

    @Override
    public void shareBinderFiles(String binderId, final List<FileItem> files,
                                 final MeetCallback<Void> callback) {
        logEvent("shareBinderFiles binderId=" + binderId);
        if (callback == null) {
            Log.e(TAG, "shareBinderFiles  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (files == null || files.size() == 0) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid BinderFile!"));
            Log.e(TAG, "shareBinderFiles  no files!");
            return;
        }
        Log.i(TAG, "share binder files begin and binder id is " + binderId);
        final BoardInteractor boardInteractor = new BinderFileFolderInteractorImpl();
        Board board = new Board();
        board.setBinderId(binderId);
        // Subscribes the board interactor to the source binder before the copy is requested.
        boardInteractor.subscribeEvents(board, null, null);

        // This snapshot must be taken before createBinder, because the size comparison in the
        // success handler depends on it.
        final List<FileItem> existingFiles = sessionInteractor.getBinderFiles();

        boardInteractor.createBinder(files, sessionInteractor.getBinderId(), null, null,
                true, false, null, new ResultCallback<List<FileItem>>() {
                    @Override
                    public void onSuccess(List<FileItem> binderFiles) {
                        Log.i(TAG, "share binder files - copy files successfully!");
                        if (!componentValid) {
                            return;
                        }
                        List<FileItem> newFileList = sessionInteractor.getBinderFiles();
                        FileItem fileItem = null;
                        // If the list did not grow, no new file can be found and the caller gets
                        // 772.
                        if (newFileList.size() > existingFiles.size()) {
                            fileItem = newFileList.get(existingFiles.size());
                        }
                        if (fileItem == null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772,
                                    "Failed to upload file"));
                            return;
                        } else {
                            // A file that already has pages is shared at once; otherwise the
                            // result depends on its conversion status.
                            if (fileItem.getFirstPage() != null) {
                                startShareWithPage(fileItem.getFirstPage(), callback);
                            } else {
                                int coverStatus = fileItem.getCovertStatus();
                                Log.i(TAG, "shareFile file is Converting, status={}",
                                        coverStatus);
                                // Statuses in the converting set fail at once with 775; any other
                                // status parks the callback until onPageCreated or
                                // onFileConvertFailed settles it.
                                if (isConvertingStatus(coverStatus)) {
                                    if (callback != null) {
                                        callback.onFailed(MeetErrorImpl.fromCode(775));
                                    }
                                } else {
                                    pendingShareCallbacks.put(fileItem, callback);
                                }
                            }
                        }
                        // The early returns above skip this, so the cache is cleared only when the
                        // handler runs to the end.
                        boardInteractor.clearCache();
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "share binder files failed and error code is " + errorCode
                                + ", error message is " + errorMessage);
                        if (!componentValid) {
                            return;
                        }
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
                        boardInteractor.clearCache();
                    }
                });
    }

    @Override
    public void onSharingFragmentCreated(SharingFragment fragment) {
        Log.w(TAG, "onSharingFragmentCreated fragment=" + fragment);
        sharingFragment = fragment;
        sharingFragment.setPresenter(isPresenter());
        sharingFragment.setListener(this);
    }

    @Override
    public void onFileUpdated(FileItem item) {
        Log.d(TAG, "onFileUpdated file = {} file.isServerFile() = {} progress = {}",
                item, item.isServerFile(), item.getProgressPercent());
        if (item.isServerFile() || item.getProgressPercent() == 100) {
            if (binderFileList.contains(item)) {
                Log.d(TAG, "onFileUpdated mBinderFileList remove");
                binderFileList.remove(item);
            }
        }
    }

    @Override
    public void onTalvaViaStarted() {
        if (eventListener != null) {
            eventListener.onTalvaViaStarted(this);
        }
    }

    @Override
    public void onLaserPointerCleared(String pageId) {
        notifyLaserPointerCleared(pageId);
    }

    @Override
    public void onTalvaViaResumed() {
        if (eventListener != null) {
            eventListener.onTalvaViaResumed(this);
        }
    }

    @Override
    public void onSharingEnabledChanged(boolean enabled) {
        if (toolProvider != null) {
            toolProvider.setSharingEnabled(enabled);
        }
    }

    @Override
    public void onPageEventSent(String pageId, int type, long data) {
        if (sessionInteractor != null) {
            sessionInteractor.sendPageEvent(pageId, type, data, null);
        }
    }

    /**
     * Cancels every file still in the local upload list, showing the host's upload-denied alert
     * once first. Nothing happens when the list is empty or there is no importer. The list is not
     * emptied here; entries leave it only through onFileUpdated.
     */
    public void cancelUploadingFiles() {
        if (binderFileList == null || binderFileList.isEmpty()) {
            return;
        }
        if (talvaViaListener != null) {
            Log.e(TAG, "TalvaViaProviderImpl showFileUploadingDeniedAlert");
            talvaViaListener.showFileUploadingDeniedAlert();
        }
        for (FileItem file : binderFileList) {
            if (fileImporter != null) {
                Log.d(TAG, "cancelUploadingFile file = " + file);
                fileImporter.cancelUploadFile(file, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.i(TAG, "cancelUploadingFile(), success!");
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}",
                                errorCode, errorMessage);
                    }
                });
            }
        }
    }

    @Override
    public void onTalvaViaClosed() {
        if (eventListener != null) {
            eventListener.onTalvaViaClosed(this);
        }
    }

    /**
     * Releases everything this object holds and makes the component invalid. Afterwards
     * sessionInteractor and binder are null, so share calls fail with 260 and the request and
     * event paths return early.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup");
        logEvent("cleanup");

        sharingStarted = false;
        componentValid = false;
        // The session events controller is torn down first, so no further page-sharing callbacks
        // reach this object.
        if (pageSharingController != null) {
            pageSharingController.cleanup();
            pageSharingController = null;
        }
        // Unregisters from the session before the reference is dropped below, so session events
        // stop arriving.
        if (sessionInteractor != null) {
            sessionInteractor.removeListener(this);
        }
        if (toolProvider != null) {
            toolProvider.release();
            toolProvider = null;
        }
        if (fileImporter != null) {
            fileImporter.release();
            fileImporter = null;
        }
        // A later importer starts without the old filter.
        fileImportFilter = null;
        if (pendingShareCallbacks != null) {
            Collection<MeetCallback<Void>> callbacks = pendingShareCallbacks.values();
            Log.d(TAG, "cleanup: callbacks={}", callbacks);
            if (callbacks != null && callbacks.size() > 0) {
                // Every pending callback gets 773 before the map is cleared.
                for (MeetCallback<Void> callback : callbacks) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(773,
                                "Failed to start file sharing"));
                    }
                }
            }
            // Cleared only after every waiting caller has been failed, so no callback is lost.
            pendingShareCallbacks.clear();
            pendingShareCallbacks = null;
        }

        sharingStarted = false;
        // Detaches the fragment so that it no longer calls back into this object.
        clearSharingFragment();
        sessionInteractor = null;
        binder = null;
        agentShareCallback = null;
    }

    @Override
    public void onToolEnabled(boolean enabled) {
        if (toolProvider != null) {
            toolProvider.setToolEnabled(enabled);
        }
    }

    @Override
    public void onFileDataUpdated(Object fileData) {
        if (eventListener != null) {
            eventListener.onFileDataUpdated(this, fileData);
        }
    }

    @Override
    public void onPageSelected(BinderPage page) {
        if (sessionInteractor == null) {
            Log.e(TAG, "onPageSelected mSessionInteractor is null!");
            return;
        }
        if (page != null) {
            if (sessionInteractor.getSharingPage() != null && page.equals(sessionInteractor
                    .getSharingPage())) {
                //already sharing this page
                return;
            }
            sessionInteractor.switchToPage(page.getId(), null);
        }

    }

    @Override
    public void onObjectChanged(Object object) {
        if (eventListener != null) {
            eventListener.onObjectChanged(this, object);
        }
    }

    @Override
    public void onAnnotationChanged(RectF rect, ShapeTool shapeTool, boolean isChange) {
        if (eventListener != null) {
            eventListener.onAnnotationChanged(this, rect, shapeTool, isChange);
        }
    }

    @Override
    public void quitShare(final MeetCallback<Void> callback) {
        logEvent("quitShare ");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.i(TAG, "quitShare isPresenter=" + sessionInteractor.isPresenter());
        // The fragment is detached before stopping, in both branches.
        clearSharingFragment();
        if (sessionInteractor.isPresenter()) {
            sessionInteractor.stopSharing(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    resetSharingState();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                    }
                    Log.e(TAG, "Failed to quit file sharing");
                }
            });
        } else {
            resetSharingState();
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    @Override
    public void setFileImportFilter(ChatPresenter listener) {
        Log.i(TAG, "setChatContentFilteredListener: mFileImportInteractor={}, " +
                "listener={}", fileImporter, listener);
        if (fileImporter != null) {
            fileImporter.setUploadQueue(listener);
        } else {
            fileImportFilter = listener;
        }
    }

    @Override
    public void onLaserPointerMoved(String pageId, long x, long y) {
        if (sessionInteractor == null) {
            return;
        }
        notifyLaserPointerMoved(pageId, x, y);
    }

    @Override
    public void shareAgentFiles(AgentEntry entry, LoginView view, final MeetCallback<Void> callback) {
        logEvent("shareAgentFiles");
        Log.i(TAG, "shareAgentFiles");
        if (callback == null) {
            Log.e(TAG, "shareAgentFiles  callback is null!");
            return;
        }
        // Stored before the session check, so with no session the method returns with the callback
        // stored and nothing imported.
        agentShareCallback = callback;
        // The agent interactor is bound to the current user's profile before the import starts.
        CurrentUser userInfo = MyProfileInteractorImpl.getInstance().getCurrentUser();
        final AgentInteractor agentInteractor = new AgentInteractorImpl();
        agentInteractor.setAgent(userInfo, null);
        if (sessionInteractor == null) {
            return;
        }
        agentInteractor.importEntryTo(entry, view, sessionInteractor
                .getBinderId(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "share desktop files - import files successfully!");
                if (agentInteractor != null) {
                    agentInteractor.release();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "share desktop files failed and error code is " +
                        errorCode + ", error message is " + errorMessage);
                // On failure the stored callback is cleared as well, so a later page creation is
                // not taken as this import's result.
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
                agentShareCallback = null;
                if (agentInteractor != null) {
                    agentInteractor.release();
                }
            }
        });
    }

    @Override
    public void onReset() {
    }

    @Override
    public void shareGeoLocation(String filePath, String fileName, long latitude, long
            longitude, String address, Map<String, String> staticProps, final
                                 MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareGeoLocation  callback is null!");
            return;
        }
        // Checked after the null-callback guard, so an invalid component with a null callback
        // returns silently.
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (StringUtils.isEmpty(filePath)) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid file path!"));
            Log.e(TAG, "shareGeoLocation  no file!");
            return;
        }
        Log.i(TAG, "share Geo location begin and path is " + filePath +
                ", file name is " + fileName);
        ensureFileImporter();
        fileImporter.createLocationFile(null, null, filePath, fileName,
                latitude, longitude, address, staticProps, false,
                null, new ResultCallback<FileItem>() {
                    @Override
                    public void onSuccess(FileItem fileItem) {
                        Log.i(TAG, "share geo location - create location file complete and " +
                                "file is " + fileItem);
                        if (!componentValid) {
                            return;
                        }
                        if (fileItem == null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772,
                                    "Failed to upload file"));
                        } else {
                            if (fileItem.getFirstPage() != null) {
                                startShareWithPage(fileItem.getFirstPage(), callback);
                            } else {
                                // Parked without a status check, unlike shareBinderFiles, so only
                                // onPageCreated, onFileConvertFailed or cleanup can settle it.
                                pendingShareCallbacks.put(fileItem, callback);
                                Log.w(TAG, "shareFile file is Converting");
                            }
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "share geo location - create location file failed" +
                                " and error code is " + errorCode + ", error message is " +
                                errorMessage);
                        if (!componentValid) {
                            return;
                        }
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
                    }
                });
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void shareWebNote(final String filePath, final String fileName,
                             final MeetCallback<Void> callback) {
        logEvent("shareWebNote filePath=" + filePath + " fileName=" + fileName);
        if (callback == null) {
            Log.e(TAG, "shareWebNote  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (StringUtils.isEmpty(filePath)) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid  file path!"));
            Log.e(TAG, "shareWebNote  no file!");
            return;
        }
        Log.i(TAG, "share web note begin and file path is " + filePath +
                ", file name is " + fileName);
        ensureFileImporter();
        // The arguments other than the path, the name and the callback are passed as fixed values.
        fileImporter.createWebNote(null, filePath, fileName, 0, 0,
                null, false, null, -1, new ResultCallback<FileItem>() {
                    @Override
                    public void onSuccess(FileItem fileItem) {
                        Log.i(TAG, "share web note - create web file complete and file is " +
                                fileItem);
                        if (!componentValid) {
                            return;
                        }
                        if (fileItem == null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772,
                                    "Failed to upload file"));
                        } else {
                            if (fileItem.getFirstPage() != null) {
                                startShareWithPage(fileItem.getFirstPage(), callback);
                            } else {
                                Log.w(TAG, "shareFile file is Converting");
                                pendingShareCallbacks.put(fileItem, callback);
                            }
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "share web note - create web file failed and error code is " +
                                errorCode + ", error message is " + errorMessage);
                        if (!componentValid) {
                            return;
                        }
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
                    }
                });
    }


    /**
     * Builds and subscribes the session events controller once; later calls do nothing while it
     * exists. The session interactor must be set, because its binder id is read right away.
     */
    public void init() {
        Log.w(TAG, "init");
        logEvent("init");
        if (pageSharingController == null) {
            pageSharingController = new LiveSessionEvents(binder, sessionInteractor
                    .getBinderId());
            pageSharingController.setPageSharingListener(new LiveSessionEvents.PageSharingListener() {

                @Override
                public void onLaserPointCleared(final String pageId) {
                    logEvent("onLaserPointerCleared pageId= " + pageId);
                    if (sharingFragment != null) {
                        sharingFragment.clearLaserPointer(null);
                    }
                }

                @Override
                public void onPageSharingSwitched() {
                    Log.i(TAG, "onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    logEvent("onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    if (!sharingStarted) {
                        sharingStarted = true;
                    }
                    if (eventListener != null) {
                        eventListener.onSharingStarted();
                    }
                    if (toolProvider != null) {
                        Log.i(TAG, "onPageSharingSwitched reset tool type");
                        toolProvider.setToolType(ToolProvider.ToolType.None);
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    logEvent("onPageSharingStopped ");
                    resetSharingState();

                    if (talvaViaListener != null) {
                        talvaViaListener.onShareStopped(TalvaViaProviderImpl.this);
                    }
                }

                @Override
                public void onLaserPointMoved(final String pageId, final long x, final long y) {
                    if (sharingFragment != null && sessionInteractor != null) {
                        BinderPage page = sessionInteractor.getPageById(pageId);
                        if (page == null) {
                            Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                            return;
                        }
                        sharingFragment.setLaserPointerPosition(page, x, y);
                    }
                }

                @Override
                public void onVideoStatusUpdated(final String pageId, final int type,
                                                 final long value) {
                    if (sharingFragment != null && sessionInteractor != null && !isPresenter()) {
                        BinderPage page = sessionInteractor.getPageById(pageId);
                        if (page == null) {
                            Log.e(TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                            return;
                        }
                        sharingFragment.setVideoStatus(page, type, value);
                    }
                }
            });
            pageSharingController.subscribeEvents();
        }
    }

    @Override
    public void onPagesDeleted(List<BinderPage> pages) {
        if (sessionInteractor != null && !sessionInteractor.isPresenter()) {
            if (sessionInteractor.getPages().size() == 0) {
                resetSharingState();
                if (talvaViaListener != null) {
                    talvaViaListener.onShareStopped(this);
                }
            }
        }
    }

    @Override
    public void shareFileUri(Uri fileUri, final MeetCallback<Void> callback) {
        logEvent("addFile uri=" + fileUri);
        Log.d(TAG, "shareFile file uri=" + fileUri);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (fileUri == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid uri!"));
            }
            Log.e(TAG, "Empty file uri");
            return;
        }
        // Builds the FileInfo from the URI here; uploadLocalFile fails with 771 if it is null or
        // does not exist.
        uploadLocalFile(FileInfo.fromUri(context, fileUri), new
                ResultCallback<FileItem>() {

                    @Override
                    public void onSuccess(FileItem fileItem) {
                        Log.i(TAG, "add file - uploadfile complete and file " + fileItem);
                        if (!componentValid) {
                            return;
                        }
                        if (fileItem == null) {
                            if (callback != null) {
                                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772,
                                        "Failed to upload file"));
                            }
                            Log.e(TAG, "Failed to upload file and file uri is " +
                                    fileUri);
                            return;
                        }
                        if (fileItem.getFirstPage() != null) {
                            startShareWithPage(fileItem.getFirstPage(), callback);
                        } else {
                            Log.w(TAG, "shareFile file is Converting");
                            pendingShareCallbacks.put(fileItem, callback);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        if (!componentValid) {
                            return;
                        }
                        if (callback != null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode,
                                    errorMessage));
                        }
                        Log.e(TAG, "add file - failed to upload file and error code is " +
                                errorCode + ", error message is " + errorMessage);
                    }
                });
    }


    public void joinShare(MeetShare.ShareHostListener listener, MeetCallback<Void> callback) {
        // The only place that makes the component valid; it must come before the share calls,
        // getToolProvider and createSharingFragment, which all fail or return null until then.
        Log.i(TAG, "joinShare mITalvaViaEventListener=" + eventListener);
        logEvent("joinShare ");
        talvaViaListener = listener;
        componentValid = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
        Log.i(TAG, "joinShare done");
    }

    @Override
    public MeetToolProvider getToolProvider() {
        logEvent("getToolProvider ");
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null tool provider!");
            return null;
        }
        if (toolProvider == null) {
            toolProvider = new ToolProviderImpl();
            toolProvider.setListener(new ToolProvider.ToolListener() {
                @Override
                public void onToolChanged(ToolProvider provider, ToolProvider.ToolType type) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    // With no page to draw on, any tool choice is forced back to None; the check
                    // avoids setting None again when it is already the requested type.
                    if (view == null) {
                        Log.w(TAG, "getToolProvider->onToolChanged there isn't file, reset " +
                                "tool to " +
                                "None!");
                        if (type != ToolProvider.ToolType.None) {
                            toolProvider.setToolType(ToolProvider.ToolType.None);
                        }
                        return;
                    }
                    if (type == ToolProvider.ToolType.None) {
                        view.clearTool(true);
                    } else {
                        // The view is prepared before the tool type, color and stroke width are
                        // applied, and all three are read from the provider's current settings.
                        view.prepareTool();
                        view.setToolType(convertToolType(provider.getToolType()));
                        view.setColor(provider.getColor());
                        view.setStrokeWidth(provider.getStrokeWidth());
                    }
                }

                @Override
                public void onToolUpdated(ToolProvider provider) {
                }

                @Override
                public void onColorsChanged(int[] colors) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    if (view != null) {
                        view.setColors(colors);
                    }
                }

                @Override
                public void onFontChanged(String fontPath) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    if (view != null) {
                        view.setFontName(fontPath);
                    }
                }

                @Override
                public void onShapeStyleChanged(ShapeStyle style) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    if (view != null) {
                        view.setShapeStyle(style);
                    }
                }

                @Override
                public void onUndo() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    if (view != null) {
                        view.undo();
                    }
                }

                @Override
                public void onRedo() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    if (view != null) {
                        view.redo();
                    }
                }

                @Override
                public void onClearAll() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    if (view != null) {
                        view.clearAll();
                    }
                }

                @Override
                public void onClearSelection() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageView view = sharingFragment.getPageView();
                    if (view != null) {
                        view.clearSelection();
                    }
                }
            });
        }
        return toolProvider;
    }

    @Override
    public void deleteCurrentPage(final MeetCallback<Boolean> callback) {
        logEvent("deleteCurrentPage  callback=" + callback);
        if (callback == null) {
            Log.w(TAG, "deleteCurrentPage callback isn't set!");
            return;
        }
        if (sessionInteractor == null) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            return;
        }
        // The selection is reset before the page list is read and the file deleted.
        sessionInteractor.resetSelection(null);
        final List<Entity> pages = sessionInteractor.getPages();
        // Nothing to delete still counts as success, so the caller gets true.
        if (pages.size() == 0 || sessionInteractor.getSharingPage() == null) {
            Log.w(TAG, "deleteCurrentPage failed for page size is 0 or" +
                    " sharing page is null!");
            callback.onCompleted(true);
            return;
        }
        final FileItem curFile = sessionInteractor.getSharingPage().getFileResource();
        // The index must be taken before deletion, because the file's pages leave the list
        // afterwards.
        final int index = pages.indexOf(curFile.getFirstPage());

        sessionInteractor.deletePages(Arrays.asList(curFile),
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // If the component became invalid while the delete ran, the delete has
                        // still happened, so the caller gets true without a page switch.
                        if (!componentValid) {
                            Log.e(TAG, "mSessionInteractor is null after delete page!");
                            callback.onCompleted(true);
                            return;
                        }
                        List<Entity> curPages = sessionInteractor.getPages();
                        Log.d(TAG, "deleteFiles, onCompleted, page size = " +
                                curPages.size());
                        if (curPages.size() > 0) {
                            //select page
                            Entity page = curPages.size() <= index ? curPages
                                    .get(curPages.size() - 1) : curPages.get(index);
                            sessionInteractor.switchToPage(page.getId(), new
                                    ResultCallback<Void>() {

                                        @Override
                                        public void onSuccess(Void result) {
                                            callback.onCompleted(true);
                                        }

                                        @Override
                                        public void onError2(int errorCode, String
                                                errorMessage) {
                                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(
                                                    errorCode, errorMessage));
                                        }
                                    });
                        } else {
                            // Stopping is fired without waiting, so the caller gets true before
                            // the stop completes.
                            sessionInteractor.stopSharing(null);
                            callback.onCompleted(true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
                    }
                });

    }

    @Override
    public void startShareWithPage(final BinderPage curPage, final MeetCallback<Void> callback) {
        Log.d(TAG, "startShareWithPage curPage = " + curPage);
        if (!componentValid) {
            return;
        }
        logEvent("startShareWithPage  curPage=" + curPage);
        if (curPage == null) {
            Log.e(TAG, "start share with page failed for page is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(784));
            }
            return;
        }
        forcePresenter(true, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                Log.i(TAG, "force to be presenter successfully!");
                // Checked again because the component can become invalid while the presenter
                // request is pending.
                if (!componentValid) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCode(260));
                    }
                    return;
                }
                sessionInteractor.switchToPage(curPage.getId(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.i(TAG, "Share page successfully");
                        if (!componentValid) {
                            return;
                        }
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e(TAG, "switchToPage onError: errorCode=" + errorCode + " " +
                                "message=" + errorMsg);
                        if (callback != null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(773, errorMsg));
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "Failed to get presenter and error code is " + errorCode +
                        ", error message is " + errorMsg);
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCode(770));
                }
            }
        });
    }

    /**
     * Shared by the clear and move senders; a clear also restarts the 200 ms window, so a move
     * right after a clear is dropped.
     */
    private long lastLaserPointerTime;

    /**
     * Sends CLEAR_LASER_POINTER for the page, and only logs a failed response.
     */
    public void notifyLaserPointerCleared(String pageId) {
        if (sessionInteractor == null || binder == null) {
            return;
        }
        logEvent("notifyLaserPointerCleared  pageId=" + pageId);
        lastLaserPointerTime = System.currentTimeMillis();
        Request request = new Request("CLEAR_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.put("page_id", pageId);
        binder.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                if (!response.isSuccess()) {
                    Log.w(TAG, "notifyLaserPointerMoved onResponse not success, " +
                            "request=" + request.toString());
                }
            }
        });
    }

    @Override
    public void shareVideoFile(Uri uri, String name, final MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareVideoFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (uri == null) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid  file uri!"));
            Log.e(TAG, "shareVideoFile  no video file!");
            return;
        }
        Log.i(TAG, "share video file and file uri is " + uri + ", name is " + name);
        ensureFileImporter();

        ResultCallback<FileItem> fileItemCallback = new ResultCallback<FileItem>() {
            @Override
            public void onSuccess(FileItem fileItem) {
                Log.i(TAG, "share video file - create video file complete and file is " +
                        fileItem);
                if (!componentValid) {
                    return;
                }
                if (fileItem == null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772,
                            "Failed to upload file"));
                } else {
                    if (fileItem.getFirstPage() != null) {
                        startShareWithPage(fileItem.getFirstPage(), callback);
                    } else {
                        pendingShareCallbacks.put(fileItem, callback);
                        Log.w(TAG, "shareFile file is Converting");
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "create video file failed and error code is " + errorCode +
                        ", error message is " + errorMessage);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
            }
        };
        // The callback is built first and passed to the URI upload; ensureFileImporter above
        // guarantees the importer exists.
        fileImporter.uploadUriFile(null, null, uri, name, false, null, fileItemCallback);
    }

    /**
     * For example, with the last send at 1000 ms, a move at 1150 ms is dropped (150 < 200), and a
     * move at 1210 ms is sent and becomes the new reference. Dropped moves are not queued, so the
     * last position in a burst may never be sent.
     */
    public void notifyLaserPointerMoved(String pageId, long x, long y) {
        if (sessionInteractor == null || binder == null) {
            return;
        }
        // Send at most one move update every 200 ms
        if (System.currentTimeMillis() - lastLaserPointerTime < 200) {
            return;
        }
        lastLaserPointerTime = System.currentTimeMillis();
        Request request = new Request("MOVE_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.put("page_id", pageId);
        request.put("px", x);
        request.put("py", y);
        // Sent without a response callback.
        binder.sendRequest(request, null);
    }

    @Override
    public Fragment createSharingFragment() {
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null fragment");
            return null;
        }
        SharingFragment fragment = new SharingFragment();
        fragment.setShowToolbar(true);
        BinderPage curPage = getSharingPage();
        fragment.setBinderId(sessionInteractor.getBinderId());
        if (curPage != null) {
            fragment.setPageId(curPage.getId());
        } else {
            Log.e(TAG, "createSharingFragment sharingPage is null!");
        }
        clearSharingFragment();
        fragment.setPresenter(isPresenter());
        fragment.setListener(this);
        logEvent("createTalvaViaFragment fragment=" + fragment);
        return fragment;
    }

    /**
     * Cancels uploads and tells the host, but unlike resetSharingState it leaves componentValid
     * and the stop listener as they are.
     */
    public void onTalvaViaStopped() {
        Log.d(TAG, "TalvaViaProviderImpl onTalvaViaStopped");
        cancelUploadingFiles();
        if (talvaViaListener != null) {
            talvaViaListener.onShareStopped(this);
        }
    }

    @Override
    public void onFileConvertFailed(FileItem fileItem) {
        if (!componentValid) {
            return;
        }
        if (pendingShareCallbacks.containsKey(fileItem)) {
            MeetCallback<Void> callback = pendingShareCallbacks.remove(fileItem);
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(775));
            }
        }
    }

    /**
     * Pushes the current presenter state to the fragment; call it after the role changes.
     */
    public void refreshSharingFragment() {
        if (sharingFragment != null) {
            sharingFragment.setPresenter(isPresenter());
        }
    }

    /**
     * Local files whose upload is still running: onFileCreated adds non-server files,
     * onFileUpdated removes finished ones, and cancelUploadingFiles cancels what remains.
     */
    private List<FileItem> binderFileList = new ArrayList<>();

    @Override
    public void onFileCreated(FileItem item) {
        Log.d(TAG, "onFileCreated file = {} file.isServerFile() = {} ",
                item, item.isServerFile());
        if (!item.isServerFile()) {
            Log.d(TAG, "onFileCreated mBinderFileList add");
            binderFileList.add(item);
        }
    }

    /**
     * Goes to the session log while a session exists, and to the local logger after cleanup.
     */
    public void logEvent(String error) {
        if (sessionInteractor != null) {
            sessionInteractor.logMessage(TAG, error);
        } else {
            Log.w(TAG, error);
        }
    }

    @Override
    public void onFileDeleted(FileItem fileItem) {
        Log.i(TAG, "onFileDeleted file=" + fileItem + " firstPage=" + fileItem
                .getFirstPage());
    }

    /**
     * Replaces any earlier listener without notifying it.
     */
    public void setStopListener(ActionSummaryFragment.ShareStopListener sl) {
        stopListener = sl;
    }

    @Override
    public void endShare(final MeetCallback<Void> callback) {
        Log.w(TAG, "endShare callback=" + callback);
        logEvent("endShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        // The fragment is detached before the async role change.
        clearSharingFragment();
        forcePresenter(false, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                quitShare(callback);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCode(770));
                }
                Log.e(TAG, "Failed to get presenter privilege and error code is " + errorCode
                        + ", error message is " + errorMsg);
            }
        });
    }

    @Override
    public void onPageCreated(List<BinderPage> pages) {
        Log.i(TAG, "onPageCreated pages.size() = " + pages.size());
        logEvent("onPageCreated pages.size() = " + pages.size());
        if (!componentValid) {
            Log.w(TAG, "onPageCreated: invalid component!");
            return;
        }
        BinderPage binderPage = pages.get(0);
        if (binderPage.getFileResource() != null && pendingShareCallbacks.containsKey
                (binderPage.getFileResource())) {
            final MeetCallback<Void> callback = pendingShareCallbacks.get(binderPage
                    .getFileResource());
            FileItem file = binderPage.getFileResource();
            if (file.getFirstPage() != null) {
                Log.d(TAG, "onPageCreated startShareWithPage");
                // The wrapper maps onError and onSuccess to the caller's onFailed and onCompleted,
                // so the caller sees the same methods as on the direct share path.
                startShareWithPage(file.getFirstPage(), new MeetCallback<Void>() {

                    @Override
                    public void onError(MeetError meetError) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onFailed(meetError);
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                });
            } else {
                startShareWithPage(binderPage, new MeetCallback<Void>() {
                    @Override
                    public void onError(MeetError meetError) {
                        if (callback != null) {
                            callback.onFailed(meetError);
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                });
            }
            Log.i(TAG, "File shared successfully and file name is " +
                    file.getName());
            // Removed right after the share starts rather than when it finishes, so later pages of
            // the same file do not start it again.
            pendingShareCallbacks.remove(file);
        } else if (agentShareCallback != null) {
            Log.i(TAG, "File shared and mAgentShareCallback is " + agentShareCallback);
            startShareWithPage(binderPage, new MeetCallback<Void>() {
                @Override
                public void onError(MeetError meetError) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onFailed(meetError);
                    }
                    agentShareCallback = null;
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onSuccess(null);
                        agentShareCallback = null;
                    }
                }
            });
        }
    }

    @Override
    public void shareWhiteBoard(long width, long height, String fileName,
                                final MeetCallback<Void> callback) {
        logEvent("shareWhiteBoard width=" + width + " height=" + height);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.w(TAG, "shareWhiteBoardWithFileName size=(" + width + ":" + height + " callback=" +
                callback + " fileName=" + fileName);
        createWhiteboardFile(width, height, fileName, new ResultCallback<FileItem>() {
            @Override
            public void onSuccess(FileItem file) {
                Log.i(TAG, "create white board successfully!");
                if (!componentValid) {
                    return;
                }
                if (file.getFirstPage() != null) {
                    startShareWithPage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareWhiteBoard file is converting, waiting for " +
                            "callback!");
                    pendingShareCallbacks.put(file, callback);
                }

            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                // On a creation error the stop listener is notified and dropped before the caller
                // is failed.
                clearStopListener();
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                }
                Log.e(TAG, "Failed to create white board file and error code is " +
                        errorCode + ", error message is " + errorMsg);
            }
        });
    }

    @Override
    public void onViewportChanged(boolean gotoPresenter, RectF vpRect) {
        if (eventListener != null) {
            eventListener.onViewportChanged(this, gotoPresenter, vpRect);
        }
    }

    @Override
    public void shareFilePath(String filePath, final MeetCallback<Void> callback) {
        logEvent("addFile filePath=" + filePath);
        Log.d(TAG, "shareFile filePath=" + filePath + " callback=" + callback);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (StringUtils.isEmpty(filePath)) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid FilePath!"));
            }
            Log.e(TAG, "Empty file path");
            return;
        }
        uploadFileFromPath(filePath, new ResultCallback<FileItem>() {

            @Override
            public void onSuccess(final FileItem fileItem) {
                Log.i(TAG, "add file - uploadfile complete and file is " + fileItem);
                if (!componentValid) {
                    return;
                }
                if (fileItem == null) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772,
                                "Failed to upload file"));
                    }
                    Log.e(TAG, "Failed to upload file and filepath is " +
                            filePath);
                    return;
                }

                // A file that already has pages is shared at once; otherwise the callback is
                // parked until pages are created or conversion fails.
                if (fileItem.getFirstPage() != null) {
                    startShareWithPage(fileItem.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    pendingShareCallbacks.put(fileItem, callback);
                }

            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode,
                            errorMessage));
                }
                Log.e(TAG, "add file - failed to upload file and error code is " +
                        errorCode + ", error message is " + errorMessage);
            }
        });
    }

    @Override
    public BinderPage getSharingPage() {
        if (sessionInteractor == null) {
            return null;
        }
        return sessionInteractor.getSharingPage();
    }

    @Override
    public void onSharingFragmentDestroyed(SharingFragment fragment) {
        if (fragment == sharingFragment && fragment != null) {
            clearSharingFragment();
            sharingFragment = null;
        }
    }

    @Override
    public void onSharingDisabled() {

    }

    @Override
    public void setTalvaViaListener(TalvaViaEventListener eventListener) {
        Log.i(TAG, "setOnITalvaViaEventListener");
        this.eventListener = eventListener;
    }

    @Override
    public void shareUrlFile(String filePath, String fileName,
                             final MeetCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareUrlFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }
        if (StringUtils.isEmpty(filePath)) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid  file path!"));
            Log.e(TAG, "shareUrlFile  no file!");
            return;
        }
        Log.i(TAG, "share url file begin and file path is " + filePath +
                ", file name is " + fileName);
        ensureFileImporter();
        fileImporter.createUrlFile(null, null, filePath, fileName, false, null,
                new ResultCallback<FileItem>() {
                    @Override
                    public void onSuccess(FileItem fileItem) {
                        Log.i(TAG, "share url file - create url file complete and file is " +
                                fileItem);
                        if (!componentValid) {
                            return;
                        }
                        if (fileItem == null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772,
                                    "Failed to upload file"));
                        } else {
                            if (fileItem.getFirstPage() != null) {
                                startShareWithPage(fileItem.getFirstPage(), callback);
                            } else {
                                pendingShareCallbacks.put(fileItem, callback);
                                Log.w(TAG, "shareFile file is Converting");
                            }
                        }

                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "share url file - create url file failed and error code is " +
                                errorCode + ", error message is " + errorMessage);
                        if (!componentValid) {
                            return;
                        }
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMessage));
                    }
                });
    }

    @Override
    public void shareExistedFile(final MeetCallback<Void> callback) {
        logEvent("shareExistedFile");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.i(TAG, "share existed file!");
        List<Entity> pages = sessionInteractor.getPages();
        BinderPage curPage = sessionInteractor.getCurrentPage();
        if (curPage != null) {
            startShareWithPage(curPage, callback);
        } else if (!pages.isEmpty()) {
            startShareWithPage((BinderPage) pages.get(0), callback);
        } else {
            Log.e(TAG, "share existed file faild for no sharing page found!");
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(784));
            }
        }
    }
}
