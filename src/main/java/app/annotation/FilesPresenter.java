/*
 * Runs the file and folder screen of one board. It relays folder navigation, file events and board
 * state to an attached WorkflowRules view, and it turns user actions such as copy, move, share,
 * email, download, rename, delete, pin and sign-decline into calls on interactors. setBinder must
 * run before attachView, because attachView uses the session that setBinder creates. release
 * undoes both. Most actions build a fresh BinderFileFolderInteractorImpl and subscribe it to the
 * session's entity before calling it. Copy, move and email requests arrive as EventBus Payload
 * events after the matching pending list or selection has been stored in fields.
 */
package app.annotation;

import org.greenrobot.eventbus.EventBus;

import app.res.R;

import app.model.ActionRequest;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.binder2.PinManager;
import app.config.BooleanResourceCache;
import app.constants.ApiResponse;
import app.interactor.AppContext;
import app.contact.ContactInfo;
import app.core.InteractorFactory;
import app.http.HttpClient;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BinderInteractor;
import app.interactor.BinderInteractor2;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.Listener;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;
import app.livechat.MEPClientDelegate;
import app.media2.BinderUtil;
import app.media2.MediaUtils;
import app.model.Payload;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.KeyValue;
import app.model2.SignDocument;
import app.model2.SignatureElement;
import app.model2.User;
import app.model2.UserBinder;
import app.page.BasePresenter;
import app.board.LocalBoardManager;
import app.text.StringUtils;
import parcel.ParcelUtils;
import app.util.PathUtils;
import app.workflow.ServiceLocator;

import com.google.gson.Gson;
import com.belrazo.binder.ui.common.FileSelectionListener;
import com.belrazo.binder.ui.common.FolderSelectionListener;
import com.belrazo.binder.ui.common.BinderDetail;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance plays several roles. BinderDetail gets it as both of its listener arguments.
 * binderSession.setListeners gets it as the second argument. EventBus delivers Payload events to
 * it between setBinder and release.
 */
public class FilesPresenter extends BasePresenter<WorkflowRules, Board> implements StatusListener, AnnotationStore, BinderFolder,
        BoardFlowApi.FlowMoveListener, FileSelectionListener, FolderSelectionListener {
    private static final String TAG = "FilesPresenter";

    /**
     * Board tags come from the board settings. The field stays null until those settings load, and
     * the isCopyMoveAllowed and isShareAllowed checks treat null as allowed.
     */
    private Map<String, String> tags;
    /**
     * Set only when the board settings contain the key. Otherwise it keeps its previous value,
     * false at first.
     */
    private boolean hasBoardOwnerDelegate;
    private String boardId;
    /**
     * Set by the SignDocument branch of requestPublicViewUrl, then sent and cleared by a type-2
     * email request in handleEmailPublicViewUrl.
     */
    private FileResource pendingPublicFile;
    /**
     * Set through setPendingMoveFiles before the move event arrives. moveFilesToFolder clears it
     * on success, on failure, or when there is no target.
     */
    private List<FileItem> pendingMoveFiles;
    /**
     * Set through setPendingCopyFiles before the copy event arrives. The copy paths clear it on
     * every outcome: success, failure, a load error, or a missing target.
     */
    private List<FileItem> pendingCopyFiles;
    /**
     * The three selection lists feed a type-3 email request. A successful public-link request
     * replaces their contents with the one shared item. release sets them to null, so they are
     * only usable between construction and release.
     */
    private List<FileItem> selectedFiles;
    private List<FolderItem> selectedFolders;
    private List<BinderPage> selectedElements;
    private WorkflowRules view;
    private FolderItem currentFolder;
    private Board binder;
    private PinManager boardManager;
    /**
     * Created without a board in setBinder, then subscribed to boardId in attachView. release
     * releases it and sets it to null.
     */
    private BoardFlowApi binderSession;
    /**
     * Created lazily by the first export in downloadFiles and reused by later exports, unlike the
     * per-call operators elsewhere.
     */
    private BoardInteractor fileOperator;
    /**
     * Opens folders and supplies the file and folder maps that setCurrentFolder shows. release
     * cleans it up and sets it to null.
     */
    private BinderDetail fileLoader;
    /**
     * Becomes true once a local board sync starts, so later syncLocalBoard calls on a local board
     * do nothing. Only release resets it.
     */
    private boolean syncing;
    /**
     * Set from the board status list by checkSocialSuspended. While true, canAddFiles returns
     * false.
     */
    private boolean suspended;

    /**
     * Number of downloads in downloadFiles still outstanding. Every completion path decrements it,
     * and the path that brings it to zero hides loading and shows the collected files.
     */
    private int pendingCount;

    /**
     * Holds the most recent element list delivered to getPageElements. release sets it to null.
     */
    private AtomicReference<List<SignatureElement>> elementsRef = new AtomicReference<>();

    /**
     * Both loading helpers check for a view because async callbacks may run after detachView has
     * cleared it.
     */
    private void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    private void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    /**
     * Only the selection lists are ready after construction. The board, session, loader and pin
     * manager wait for setBinder.
     */
    public FilesPresenter() {
        selectedFiles = new ArrayList<>();
        selectedFolders = new ArrayList<>();
        selectedElements = new ArrayList<>();
    }

    /**
     * Copies pendingCopyFiles into folder on the given target board through createBinder, using
     * unique names derived from the requested ones. On either outcome it clears the pending list,
     * hides loading, tells the view, and then forwards the result to the optional callback.
     */
    private void copyFilesToFolder(final UserBinder binder, final FolderItem folder, List<String> names,
                                   final ResultCallback<Void> callback) {
        // With no target or nothing pending, it clears the state and returns without showing
        // loading or telling the view anything.
        if (binder == null || pendingCopyFiles == null) {
            pendingCopyFiles = null;
            return;
        }

        showLoading();
        BoardInteractor operator = new BinderFileFolderInteractorImpl();

        // The COPY_FILES boolean resource supplies the fifth argument to createBinder.
        boolean highQuality = BooleanResourceCache.getInstance().isEnabled(R.bool.COPY_FILES);
        operator.subscribeEvents(binderSession.getEntity(), null, null);
        operator.setListener(MEPClientDelegate.getCustomContentHandler());

        // The caller's name list is replaced by the unique names computed against the pending
        // files, and only that result reaches createBinder.
        names = MediaUtils.getUniqueNames(pendingCopyFiles, names);
        operator.createBinder(pendingCopyFiles, binder.getBoardId(), folder, names, highQuality, false,
                null, new ResultCallback<List<FileItem>>() {
                    @Override
                    public void onSuccess(List<FileItem> response) {
                        pendingCopyFiles = null;
                        hideLoading();

                        if (view != null) {
                            view.onFilesCopied(binder);
                        }

                        // The callback is null for a copy within the same board.
                        // copyToTargetBinder passes one so that it can release its temporary
                        // session.
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        pendingCopyFiles = null;
                        hideLoading();

                        if (view != null) {
                            view.onCopyFailed();
                        }

                        if (callback != null) {
                            callback.onError2(errorCode, message);
                        }

                        Log.e(TAG, "Error when copyFiles: errorCode = {}, message = {}", errorCode, message);
                    }
                });
    }

    /**
     * Runs after a separately loaded target board is ready. Its callback clears the operator cache
     * and releases the temporary session whether the copy succeeds or fails.
     */
    private void copyToTargetBinder(final Payload payload, final FolderItem folder, final UserBinder userBinder, final BoardFlowApi session) {
        Log.d(TAG, "copyToTargetFolder: ");
        final BoardInteractor operator = new BinderFileFolderInteractorImpl();

        final ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                operator.clearCache();
                session.release();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.d(TAG, "copyToTargetFolder: unload target board.");
                operator.clearCache();
                session.release();
            }
        };

        // The operator first gets unsubscribeEvents with a Board built from the target id, then
        // asks for the folder's subfolders. The copy starts only when that subfolder request
        // succeeds.
        operator.unsubscribeEvents(new Board(userBinder.getBoardId()), false, null, null);
        operator.subscribeSubFolders(folder, new ResultCallback<List<FolderItem>>() {
            @Override
            public void onSuccess(List<FolderItem> response) {
                Log.d(TAG, "subscribeSubFolders: binderFolder={}", folder);
                copyFilesToFolder(userBinder, folder, payload.getExtras().getStringArrayList("arg_file_list"), callback);
            }

            // If the subfolder request fails, no copy is attempted. The pending copy is cleared
            // and the view is told that the copy failed.
            @Override
            public void onError2(int errorCode, String message) {
                Log.d(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, message);
                pendingCopyFiles = null;
                hideLoading();
                if (view != null) {
                    view.onCopyFailed();
                }
            }
        });
    }

    /**
     * Handles event code 125. The destination folder is unwrapped from the parcel and may be null.
     * The copy goes straight ahead when the current session's entity is null or equals the target
     * board. Otherwise the target board is loaded in its own session first.
     */
    private void handleCopyRequest(final Payload payload) {
        BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        final FolderItem folder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;

        final UserBinder userBinder = (UserBinder) payload.getTarget();
        Entity entity = binderSession.getEntity();
        Board target = new Board(userBinder.getBoardId());
        // The same-board test relies on Board equality between the session entity and a Board
        // built from the target's board id.
        if (entity==null || entity.equals(target)) {
            Log.d(TAG, "onSubscribeEvent: same binder, ignore to load it.");
            copyFilesToFolder(userBinder, folder, payload.getExtras().getStringArrayList("arg_file_list"), null);
            return;
        }

        Log.d(TAG, "onSubscribeEvent: different binder, loading target binder...");
        // This session belongs to one copy request. copyToTargetBinder's callback releases it
        // after the copy.
        final BoardFlowApi session = new BinderInteractor2(target);
        session.loadBinder(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onLoaded(boolean throwable) {
                copyToTargetBinder(payload, folder, userBinder, session);
            }

            @Override
            public void onLoadError(int errorCode, String message) {
                // A load error and a load failure are handled the same way: the pending copy is
                // cleared, loading is hidden and the view hears of the failure.
                pendingCopyFiles = null;
                hideLoading();
                if (view != null) {
                    view.onCopyFailed();
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String message) {
                pendingCopyFiles = null;
                hideLoading();
                if (view != null) {
                    view.onCopyFailed();
                }
            }
        });

        // The load listener is already set when the subscription starts, so onLoaded can start the
        // copy.
        session.subscribeBinder(userBinder, null);
    }

    /**
     * Handles event code 112. It collects one email per contact from the payload target, where a
     * null target gives an empty list. It tells the view the operation started, then sends
     * according to the link type.
     */
    private void handleEmailPublicViewUrl(Payload payload) {
        int type = payload.getExtras().getInt("email_public_link_type");
        List<ContactInfo> contacts = (List<ContactInfo>) payload.getTarget();
        final List<String> vems = new ArrayList<>();
        if (contacts != null) {
            for (ContactInfo info : contacts) {
                vems.add(info.getEmail2());
            }
        }

        if (view != null) {
            view.onOperationStarted();
        }

        // Type 3 sends the current selection, which requestPublicViewUrl and
        // requestFolderPublicViewUrl fill. Type 2 sends pendingPublicFile, which only the
        // SignDocument branch of requestPublicViewUrl sets. Other types only report the operation
        // as started.
        if (type == 3) {
            // With nothing selected it returns here, after onOperationStarted has already been
            // sent.
            if (selectedFolders.isEmpty() && selectedFiles.isEmpty() && selectedElements.isEmpty()) return;

            BoardInteractor operator = new BinderFileFolderInteractorImpl();
            // Unlike the other operators, this one is subscribed to the binder field rather than
            // to the session's entity.
            operator.subscribeEvents(binder, null, null);
            operator.updateMembers(selectedFolders, selectedFiles, selectedElements, vems, null,
                    new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            // The selection is cleared on success and on error alike, so the next
                            // share starts from an empty selection.
                            selectedFiles.clear();
                            selectedFolders.clear();
                            selectedElements.clear();
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            selectedFiles.clear();
                            selectedFolders.clear();
                            selectedElements.clear();
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        }
                    });
        } else if (type == 2) {
            // With no pending signed-document resource, a type-2 request sends nothing.
            if (pendingPublicFile != null) {
                binderSession.emailPublicViewUrl(pendingPublicFile, vems, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        pendingPublicFile = null;
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        pendingPublicFile = null;
                    }
                });
            }
        }
    }

    /**
     * On success the view receives the share links. Errors are ignored, so the view keeps whatever
     * it last showed.
     */
    private void loadShareLinks() {
        binderSession.fetchShareLinks(new ResultCallback<List<FeedTag>>() {
            @Override
            public void onSuccess(List<FeedTag> response) {
                if (view != null) {
                    view.onShareLinksLoaded(response);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }

    /**
     * Only keys present in the response overwrite fields, and absent keys leave earlier values.
     * The casts expect a Boolean and a String-to-String map.
     */
    private void loadBoardSettings() {
        binderSession.fetchBoardSettings(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (response.containsKey("has_board_owner_delegate")) {
                    hasBoardOwnerDelegate = (boolean) response.get("has_board_owner_delegate");
                }
                if (response.containsKey("tags")) {
                    tags = (Map<String, String>) response.get("tags");
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }

    /**
     * The error fallback for share URLs. If the resource still has a URL, that URL is shown as the
     * share link anyway. Only an empty URL shows the error. A SignDocument is named from the base
     * name of its original file name plus ".pdf".
     */
    private void showShareUrlError(FileItem file, FileResource fileResource, int errorCode, String message) {
        if (view != null) {
            String shareUrl = fileResource.getUrl();
            if (TextUtils.isEmpty(shareUrl)) {
                view.showError(errorCode, message);
            } else {
                String fileName = fileResource.getFullName();
                if (file instanceof SignDocument) {
                    String name = PathUtils.getBaseName(((SignDocument) file).getOriginalFileName());
                    fileName = name + ".pdf";
                }
                view.showShareUrl(shareUrl, fileName, fileResource.getResourceFile());
            }
        }
    }

    /**
     * Checks recursively and client-side. A folder counts as empty only when it has no files of
     * its own and every subfolder is empty in the same sense. For example, a folder with no files
     * and one subfolder holding one file is not empty.
     */
    private boolean isFolderEmpty(FolderItem folderItem) {
        List<FileItem> files = folderItem.getFiles();
        if (files != null && !files.isEmpty()) {
            return false;
        }

        List<FolderItem> childFolderList = folderItem.getSubFolders();
        for (FolderItem childFolder : childFolderList) {
            if (!isFolderEmpty(childFolder)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Moves pendingMoveFiles into folder on the target board through removeMembers, with names
     * made unique first. Unlike copy, it sends onOperationStarted before loading. Both outcomes
     * clear the pending list.
     */
    private void moveFilesToFolder(final UserBinder binder, FolderItem folder, List<String> names) {
        if (binder == null || pendingMoveFiles == null) {
            pendingMoveFiles = null;
            return;
        }

        if (view != null) {
            view.onOperationStarted();
        }
        showLoading();
        BoardInteractor operator = new BinderFileFolderInteractorImpl();
        operator.subscribeEvents(binderSession.getEntity(), null, null);
        names = MediaUtils.getUniqueNames(pendingMoveFiles, names);
        operator.removeMembers(pendingMoveFiles, binder, folder, names, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                pendingMoveFiles = null;
                hideLoading();

                if (view != null) {
                    view.onFilesMoved(binder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                pendingMoveFiles = null;
                hideLoading();

                if (view != null) {
                    view.onMoveFailed();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Scans the status list for the suspension key. At the first match, suspended becomes true
     * only if the value is "1", and any other value clears it. The view is then notified and the
     * scan stops. No match, or a null list, leaves suspended unchanged.
     */
    private void checkSocialSuspended(List<KeyValue> statusList) {
        if (statusList != null) {
            for (KeyValue status : statusList) {
                if (status.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    suspended = "1".equals(status.getValue());
                    if (view != null) {
                        view.onShareStateChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Loads collaborators, then guests, and reports both together. Errors at either step are
     * swallowed and nothing reaches the view.
     */
    private void refreshFileList() {
        final BoardFlowApi session = binderSession;
        if (session != null) {
            session.fetchCollaborators(false, new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(final List<BoardCollaborator> members) {
                    binderSession.fetchGuests(new ResultCallback<List<BoardCollaborator>>() {
                        @Override
                        public void onSuccess(List<BoardCollaborator> guests) {
                            // The guests are appended to the list returned by the first call, so
                            // the view receives one combined list.
                            members.addAll(guests);
                            if (view != null) {
                                view.onCollaboratorsLoaded(members);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String message) {
                }
            });
        }
    }

    /**
     * On success the status list goes to checkSocialSuspended. Errors are ignored and suspended
     * keeps its value.
     */
    private void loadBinderStatus() {
        binderSession.fetchBinderStatus(new ResultCallback<List<KeyValue>>() {
            @Override
            public void onSuccess(List<KeyValue> response) {
                checkSocialSuspended(response);
            }

            @Override
            public void onError2(int errorCode, String message) {

            }
        });
    }

    /**
     * Does nothing when no folder is open. Otherwise the parent, possibly null, is passed to
     * setCurrentFolder as it is.
     */
    @Override
    public void navigateToParentFolder() {
        if (currentFolder != null) {
            FolderItem folder = currentFolder.getParent();
            setCurrentFolder(folder);
        }
    }

    /**
     * Runs the full setCurrentFolder sequence again, so the view's state and items are rebuilt for
     * the same folder.
     */
    @Override
    public void reloadCurrentFolder() {
        setCurrentFolder(currentFolder);
    }

    @Override
    public FolderItem getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Stores the folder, then, only while a view is attached, works in this order: notify the
     * view, set the upload and folder-action state by folder type, open the folder in the loader,
     * hide loading, then show items. If a type-30 folder holds no subfolders, it falls back to
     * null instead. Without a view, only the field changes.
     */
    @Override
    public void setCurrentFolder(FolderItem currentFolder) {

        FolderItem oldBinderFolder = this.currentFolder;
        this.currentFolder = currentFolder;
        WorkflowRules view = this.view;
        if (view != null) {
            view.onCurrentFolderChanged(currentFolder);
            view.onFolderChanged(oldBinderFolder, currentFolder);
            // Types 30 and 20 both disable upload and show actions for the folder. Any other type,
            // or null, enables upload and clears the actions.
            if (currentFolder != null && currentFolder.getFolderType() == 30) {
                view.setUploadEnabled(false);
                view.showFolderActions(currentFolder);
            } else if (currentFolder != null && currentFolder.getFolderType() == 20) {
                view.setUploadEnabled(false);
                view.showFolderActions(currentFolder);
            } else {
                view.setUploadEnabled(true);
                view.showFolderActions(null);
            }

            // The folder is opened before the maps are read, so they reflect the new folder.
            fileLoader.openFolder(currentFolder);
            view.hideLoading();
            // The recursion with null ends after one step, because null never passes the type-30
            // test.
            if (this.currentFolder != null && this.currentFolder.getFolderType() == 30 &&
                    fileLoader.getFolders().isEmpty()) {
                setCurrentFolder(null);
            } else {
                // The view receives new lists copied from the loader's map values.
                view.showItems(new ArrayList<>(fileLoader.getFiles().values()),
                        new ArrayList<>(fileLoader.getFolders().values()));
            }
        }
    }

    /**
     * Allowed unless the tag is present with a value other than "1". For example, tags of
     * {"Allow_CopyMove_AnotherBinder":"0"} give false, while null tags or a missing key give true.
     */
    @Override
    public boolean isCopyMoveAllowed() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * Same rule as isCopyMoveAllowed, applied to the "Show_Share" tag.
     */
    @Override
    public boolean isShareAllowed() {
        return tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1");
    }

    /**
     * All three FlowMoveListener callbacks only re-check the suspension state from the status list
     * they receive.
     */
    @Override
    public void onMoved(List<KeyValue> statusList) {
        checkSocialSuspended(statusList);
    }

    @Override
    public void onMoveStarted(List<KeyValue> statusList) {
        checkSocialSuspended(statusList);
    }

    @Override
    public void onMoveFailed(List<KeyValue> statusList) {
        checkSocialSuspended(statusList);
    }

    /**
     * Ignores the folder argument and only tells the attached view that the file order changed.
     */
    @Override
    public void onFolderSelected(FolderItem folder) {
        Log.d(TAG, "onBinderFileOrderUpdated: ");
        if (view != null) {
            view.onFileOrderChanged();
        }
    }

    /**
     * This and the forwarding callbacks below relay loader events to the view only while one is
     * attached. Without a view, the events are dropped.
     */
    @Override
    public void onFilesAdded(List<? extends FileItem> files) {
        Log.d(TAG, "onBinderFilesCreated: ");
        if (view != null) {
            view.onFilesCreated(files);
        }
    }

    @Override
    public void onFoldersAdded(List<? extends FolderItem> folders) {
        Log.d(TAG, "onBinderFoldersCreated: ");
        if (view != null) {
            view.onFoldersCreated(folders);
        }
    }

    @Override
    public void onFilesChanged(List<? extends FileItem> files) {
        Log.d(TAG, "onBinderFilesUpdated: ");
        if (view != null) {
            view.onFilesUpdated(files);
        }
    }

    @Override
    public void onFoldersChanged(List<? extends FolderItem> folders) {
        Log.d(TAG, "onBinderFoldersUpdated: ");
        if (view != null) {
            view.onFoldersUpdated(folders);
        }
    }

    @Override
    public void onFoldersRemoved(List<? extends FolderItem> folders)
    {
        Log.d(TAG, "onBinderFoldersDeleted: ");
        if (view != null) {
            view.onFoldersDeleted(folders);
        }
    }

    @Override
    public void onFilesRemoved(List<? extends FileItem> files) {
        Log.d(TAG, "onBinderFilesDeleted: ");
        if (view != null) {
            view.onFilesDeleted(files);
        }
    }

    /**
     * Switches to the parent of the folder passed in, not of the current folder.
     */
    @Override
    public void onFolderDeselected(FolderItem e) {
        Log.d(TAG, "onCurrentFolderDeleted: ");
        setCurrentFolder(e.getParent());
    }

    @Override
    public boolean hasBoardOwnerDelegateFlag() {
        return hasBoardOwnerDelegate;
    }

    /**
     * Stores the view and shows loading, installs the session listeners, then subscribes the
     * board. The listeners go in first so the load callback is received. setBinder must already
     * have created binderSession.
     */
    @Override
    public void attachView(WorkflowRules view) {
        this.view = view;
        this.view.showLoading();
        binderSession.setListeners(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onStart() {
                if (FilesPresenter.this.view != null) {
                    FilesPresenter.this.view.onShareStateChanged();
                }
            }

            // The four loads are started without waiting for them. setCurrentFolder then runs at
            // once, which hides the loading shown in attachView and shows the folder's items.
            @Override
            public void onLoaded(boolean throwable) {
                if (binderSession != null) {
                    loadBoardSettings();
                    loadBinderStatus();
                    refreshFileList();
                    loadShareLinks();
                }
                setCurrentFolder(currentFolder);
            }

            @Override
            public void onMembersAdded(List<BoardCollaborator> members) {
                refreshFileList();
            }

            @Override
            public void onMembersChanged(List<BoardCollaborator> members) {
                if (FilesPresenter.this.view != null) {
                    FilesPresenter.this.view.onShareStateChanged();
                }

                // Outside a type-30 folder, a member change only updates the share state. Inside
                // one, the folder reloads if the current user is among the changed members, and
                // collaborators are refreshed.
                if (currentFolder == null || currentFolder.getFolderType() != 30) {
                    return;
                }

                for (BoardCollaborator member : members) {
                    if (member.isMyself2()) {
                        reloadCurrentFolder();
                        break;
                    }
                }
                refreshFileList();
            }

            @Override
            public void onMembersRemoved(List<BoardCollaborator> members) {
                refreshFileList();
            }
        }, this);

        binderSession.subscribeBoard(boardId, null);
    }

    /**
     * Only drops the view reference. The session, loader and EventBus registration stay until
     * release, and callbacks that arrive in the meantime skip their view updates.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Requests a public URL for the resource and shows its download URL as the share link. The
     * name is taken from the resource, or, for a SignDocument, from its original file name with
     * ".pdf". With a null resource or no session it does nothing.
     */
    @Override
    public void fetchPublicViewUrlForShare(String binderId, final FileResource resource, final FileItem file) {
        if (resource == null) {
            return;
        }
        if (binderSession != null) {
            showLoading();
            binderSession.requestPublicViewUrl(resource, new Listener() {
                @Override
                public void onDone(final String viewUrl, String thumbUrl, final String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, thumbUrl, downloadUrl);
                    if (view != null) {
                        String fileName = resource.getFullName();
                        if (file instanceof SignDocument) {
                            String name = PathUtils.getBaseName(((SignDocument) file).getOriginalFileName());
                            fileName = name + ".pdf";
                        }

                        view.showShareUrl(downloadUrl, fileName, file);
                    }
                    hideLoading();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    showShareUrlError(file, resource, errorCode, message);
                    hideLoading();
                }
            });
        }
    }

    /**
     * Exports the given pages and builds a share URL from the server base URL, "/board/", boardId
     * and url. The export's "&t=" suffix is appended. The display name comes from the first page
     * only, and a null or empty list does nothing.
     */
    @Override
    public void requestPublicViewUrlForElements(final String url, List<BinderPage> pageList, boolean isMedia) {
        if (pageList != null && !pageList.isEmpty()) {
            final FileItem fileItem;
            BinderPage page = pageList.get(0);
            fileItem = page.getFileResource();
            // A page without a file resource gets an empty name here, so its sequence number is
            // used instead.
            String tmpFileNmae = fileItem != null ? fileItem.getName() : "";
            if (TextUtils.isEmpty(tmpFileNmae)) {
                tmpFileNmae = String.valueOf(page.getSequence());
            }
            if (page.getPageType() == 70) {
                tmpFileNmae += ".mp4";
            }
            if (page.getPageType() == 20) {
                tmpFileNmae += ".html";
            }
            // For non-media exports, everything from the first dot onward is dropped and ".pdf" is
            // added. For example, "report.v2.docx" becomes "report.pdf", and page sequence 3 of
            // type 20 goes "3" → "3.html" → "3.pdf".
            if (!isMedia) {
                if (tmpFileNmae.contains(".")) {
                    tmpFileNmae = tmpFileNmae.substring(0, tmpFileNmae.indexOf("."));
                }
                tmpFileNmae += ".pdf";
            }
            final String fileName = tmpFileNmae;
            if (view != null) {
                view.showLoading();
            }
            BoardInteractor operator = new BinderFileFolderInteractorImpl();
            operator.subscribeEvents(binderSession.getEntity(), null, null);
            operator.exportBinders(null, pageList, new Listener() {
                @Override
                public void onDone(String viewUrl, String thumbUrl, String downloadUrl) {
                    Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, thumbUrl, downloadUrl);
                    String shareUrl = AppContext.getServerConfig().getBaseUrl() + "/board/" + boardId + url;
                    // Takes the part of the download URL from its last "&t=" to the end. For
                    // example, "...?id=1&t=abc" gives "&t=abc", which is appended to the share
                    // URL.
                    String subUrl = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    shareUrl += subUrl;
                    if (view != null) {
                        view.hideLoading();
                        view.showShareUrl(shareUrl, fileName, fileItem);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideLoading();
                        view.showError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Two paths. A SignDocument uses its converted PDF, or its original resource if there is none,
     * and stores it for a later type-2 email. That path shows no loading and only logs errors.
     * Other files go through shareBinder, and on success the selection is reset to this file for a
     * later type-3 email.
     */
    @Override
    public void requestPublicViewUrl(final FileItem file) {
        if (file instanceof SignDocument) {
            pendingPublicFile = ((SignDocument) file).getConvertedPdf();
            if (pendingPublicFile == null) {
                pendingPublicFile = file.getOriginalResource();
            }
            binderSession.requestPublicViewUrl(pendingPublicFile, new Listener() {
                @Override
                public void onDone(final String viewUrl, String thumbUrl, final String downloadUrl) {
                    if (view != null) {
                        view.showPublicViewUrl(file, viewUrl, thumbUrl, downloadUrl);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", errorCode, message);
                }
            });
            return;
        }

        if (view != null) {
            view.showLoading();
        }

        BoardInteractor operator = new BinderFileFolderInteractorImpl();
        operator.subscribeEvents(binderSession.getEntity(), null, null);
        operator.shareBinder(file, new Listener() {
            @Override
            public void onDone(final String viewUrl, String thumbUrl, final String downloadUrl) {
                if (view != null) {
                    view.hideLoading();
                    // The selection is replaced only when a view is attached. A success that
                    // arrives after detachView leaves the selection untouched.
                    selectedFolders.clear();
                    selectedFiles.clear();
                    selectedElements.clear();
                    selectedFiles.add(file);
                    view.showPublicViewUrl(file, viewUrl, thumbUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideLoading();
                    view.showPublicViewUrlError(file, errorCode, message);
                }
            }
        });
    }

    /**
     * The folder counterpart of requestPublicViewUrl, using inviteUser. On success with a view
     * attached, the selection becomes this single folder.
     */
    @Override
    public void requestFolderPublicViewUrl(final FolderItem folder) {
        if (view != null) {
            view.showLoading();
        }

        BoardInteractor operator = new BinderFileFolderInteractorImpl();
        operator.subscribeEvents(binderSession.getEntity(), null, null);

        operator.inviteUser(folder, new Listener() {
            @Override
            public void onDone(final String viewUrl, String thumbUrl, final String downloadUrl) {
                if (view != null) {
                    view.hideLoading();
                    selectedFolders.clear();
                    selectedFiles.clear();
                    selectedElements.clear();
                    selectedFolders.add(folder);
                    view.showPublicViewUrl(folder, viewUrl, thumbUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);

                if (view != null) {
                    view.hideLoading();
                    view.showPublicViewUrlError(folder, errorCode, message);
                }
            }
        });
    }


    @Override
    public boolean canManageBinder() {
        // Returns BinderUtil.isChannelRoom for the board as it is.
        return BinderUtil.isChannelRoom(binder);
    }

    /**
     * Suspension always blocks adding files. Otherwise, the result comes from the channel-room
     * checks below or from the channel-closed check.
     */
    @Override
    public boolean canAddFiles() {
        if (suspended) {
            return false;
        }

        // In a channel room not owned by the current user, any active guest member makes the
        // result false. Otherwise, the first guest in the user list decides, giving true when that
        // guest is not disabled.
        if (BinderUtil.isChannelRoom(binder) && !binder.getOwner().isMyself2()) {
            for (BoardCollaborator member : binder.getActiveUsers()) {
                if (member.isGuestUser()) {
                    return false;
                }
            }

            for (User user : binder.getUsers()) {
                if (user.isGuestUser()) {
                    return !user.isDisabled();
                }
            }
        }
        // Every case not decided above falls through to BinderUtil.isChannelClosed.
        return BinderUtil.isChannelClosed(binder);
    }

    /**
     * On a local board that is not already syncing, it syncs the board, queries the returned id,
     * and posts a CREATE_FOLDER ActionRequest carrying the board id, the resulting binder and the
     * title. On a non-local board it looks up forTitle in the current folder through the loader
     * and opens the result. A local board that is already syncing gets nothing.
     */
    @Override
    public void syncLocalBoard(final String forTitle) {
        if (!syncing && binder.isLocal()) {
            LocalBoardManager.syncBoard(binder.getId(), new ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    InteractorFactory.getInstance().createBinderInteractor().queryBinder(response, new ResultCallback<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder response) {
                            Log.i(TAG, "queryBinder: success");
                            ActionRequest request = new ActionRequest(
                                    ActionRequest.ActionKind.CREATE_FOLDER, binder.getId(), response);
                            request.setTitle(forTitle);
                            EventBus.getDefault().post(request);
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
            // The flag is set right after the sync starts, before its callback runs, so a repeat
            // call during the sync is ignored.
            syncing = true;
        } else if (!binder.isLocal() && fileLoader != null) {
            if (view != null) {
                view.showLoading();
            }
            // On success the found folder becomes the current folder. On error, loading is only
            // hidden.
            fileLoader.getInteractor().findMember(forTitle, currentFolder, new ResultCallback<FolderItem>() {
                @Override
                public void onSuccess(FolderItem response) {
                    if (view != null) {
                        view.hideLoading();
                    }

                    setCurrentFolder(response);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);

                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void setPendingCopyFiles(List<FileItem> files) {
        pendingCopyFiles = files;
    }

    @Override
    public void setPendingMoveFiles(List<FileItem> files) {
        pendingMoveFiles = files;
    }

    /**
     * Copies each file into the cache directory under its name and shows the collected files once
     * all are done. Each file takes one of three paths: server export plus an HTTP fetch, a
     * content-path download, or a direct copy of an existing content path.
     */
    @Override
    public void downloadFiles(final List<FileItem> files, final Context context) {
        if (view != null) {
            view.showLoading();
        }
        final List<File> fileList = new ArrayList<>();
        // The counter starts at the number of files, and every path below decrements it exactly
        // once per file.
        pendingCount = files.size();
        for (final FileItem file : files) {
            final FileResource fileResource = file.getOriginalResource();
            BinderPage page = file.getFirstPage();
            // Files without an original resource, or whose first page has elements, are exported
            // on the server rather than copied from content.
            if (fileResource == null || (page != null && page.hasElements())) {
                if (fileOperator == null) {
                    fileOperator = new BinderFileFolderInteractorImpl();
                    fileOperator.subscribeEvents(binderSession.getEntity(), null, null);
                }
                List<FileItem> list = new ArrayList<>();
                list.add(file);
                fileOperator.exportBinders(list, null, new Listener() {
                    @Override
                    public void onDone(String viewUrl, String thumbUrl, String downloadUrl) {
                        HttpClient client = new HttpClient();
                        // The OkHttp request uses the custom method "DOWNLOAD" with no body. The
                        // JSON response is parsed into ApiResponse, whose result path names the
                        // file that is then copied.
                        okhttp3.Request request = new okhttp3.Request.Builder().url(downloadUrl).method("DOWNLOAD", null).build();
                        client.newCall(request).enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(okhttp3.Call call, IOException throwable) {
                                pendingCount--;
                                if (pendingCount == 0 && view != null) {
                                    view.hideLoading();
                                    view.showDownloadedFiles(fileList);
                                }
                            }

                            @Override
                            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                                okhttp3.ResponseBody responseBody = response.body();
                                Gson gson = new Gson();
                                ApiResponse resultData = gson.fromJson(responseBody.string(), ApiResponse.class);
                                if (resultData != null && resultData.getResult() != null && !TextUtils.isEmpty(resultData.getResult().getPath())) {
                                    BinderPage page = file.getFirstPage();
                                    String fileName = file.getName();
                                    // Page types 0 and 20, and pages with elements, are saved as
                                    // the base name plus ".pdf".
                                    if (page != null && (page.getPageType() == 0 || page.getPageType() == 20 || page.hasElements())) {
                                        fileName = PathUtils.getBaseName(fileName) + ".pdf";
                                    }
                                    String tmpPath = AppContext.getCacheDirPath();
                                    File sourceFile = new File(resultData.getResult().getPath());
                                    File targetFile = new File(tmpPath, fileName);
                                    // A failed copy is printed and the file left out, but the
                                    // counter still drops, so the view receives the partial list.
                                    try {
                                        FileUtilsCompat.copyFile(sourceFile, targetFile, false);
                                        fileList.add(targetFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                                pendingCount--;
                                if (pendingCount == 0 && view != null) {
                                    view.hideLoading();
                                    view.showDownloadedFiles(fileList);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        pendingCount--;
                        if (pendingCount == 0 && view != null) {
                            view.hideLoading();
                            view.showDownloadedFiles(fileList);
                        }

                    }
                });

            } else {
                // An empty content path is first filled by updateContentPath, and the copy then
                // reads from the local path it reports.
                if (TextUtils.isEmpty(fileResource.getContentPath())) {
                    fileResource.updateContentPath(new Entity.Callback() {
                        @Override
                        public void onProgress(String path, long total, long bytesRead) {
                        }

                        @Override
                        public void onSuccess(String path, String localPath) {
                            String fileName = file.getName();
                            String tmpPath = AppContext.getCacheDirPath();
                            File sourceFile = new File(localPath);
                            File targetFile = new File(tmpPath, fileName);
                            try {
                                FileUtilsCompat.copyFile(sourceFile, targetFile, false);
                                fileList.add(targetFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            pendingCount--;
                            if (pendingCount == 0 && view != null) {
                                view.hideLoading();
                                view.showDownloadedFiles(fileList);
                            }
                        }

                        @Override
                        public void onError(String path, int error, String reason) {
                            pendingCount--;
                            if (pendingCount == 0 && view != null) {
                                view.hideLoading();
                                view.showDownloadedFiles(fileList);
                            }
                        }
                    });
                } else {
                    String fileName = file.getName();
                    String tmpPath = AppContext.getCacheDirPath();
                    File sourceFile = new File(fileResource.getContentPath());
                    File targetFile = new File(tmpPath, fileName);
                    try {
                        FileUtilsCompat.copyFile(sourceFile, targetFile, false);
                        fileList.add(targetFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This path decrements without checking for zero. The check after the loop
                    // covers the case where every file took this path. For example, two files that
                    // both have content paths bring the count from 2 to 0 inside the loop.
                    pendingCount--;
                }
            }

        }
        // An empty file list also ends here, with a count of 0, and the view is shown an empty
        // list at once.
        if (pendingCount == 0) {
            if (view != null) {
                view.hideLoading();
                view.showDownloadedFiles(fileList);
            }
        }
    }

    /**
     * A true flag creates the pin and a false flag deletes it. The view's pinned state changes
     * only on success. Errors are only logged, and without a pin manager nothing happens.
     */
    @Override
    public void updatePin(String keyName, String keyValue, boolean flag) {
        if (boardManager != null) {
            if (flag) {
                // create a new pin
                boardManager.createPin(keyName, keyValue, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        if (view != null) {
                            view.setPinned(true);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            } else {
                // delete the pin
                boardManager.deletePin(keyName, keyValue, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        if (view != null) {
                            view.setPinned(false);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    /**
     * If the first item is a SignDocument, only that item is passed to deleteSignature and the
     * method returns. Otherwise the whole list goes to deleteBinders. Results are only logged.
     */
    @Override
    public void deleteFiles(List<FileItem> files) {
        if(files != null && files.get(0) instanceof SignDocument) {
            binderSession.deleteSignature(files.get(0), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
            return;
        }

        if (files != null) {
            BoardInteractor operator = new BinderFileFolderInteractorImpl();
            operator.subscribeEvents(binderSession.getEntity(), null, null);
            operator.deleteBinders(files, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * newName is the base name. When the file has an extension, the extension is added back before
     * the rename request, and errors are only logged.
     */
    @Override
    public void renameFile(FileItem file, String newName) {
        BoardInteractor operator = new BinderFileFolderInteractorImpl();
        operator.subscribeEvents(binderSession.getEntity(), null, null);
        String name = newName;
        // A non-empty extension is appended after a dot. For example, "budget" with extension
        // "pdf" is sent as "budget.pdf".
        if (!StringUtils.isEmpty(file.getExtension())) {
            name = newName + "." + file.getExtension();
        }

        operator.renameBinderItem(file, name, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void renameFolder(FolderItem folder, String title) {
        // The title is sent unchanged through renameBinder, and errors are only logged.
        BoardInteractor operator = new BinderFileFolderInteractorImpl();
        operator.subscribeEvents(binderSession.getEntity(), null, null);
        operator.renameBinder(folder, title, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "renameFolder(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * The emptiness check runs locally on the folder tree. Only an empty folder is sent through
     * setMemberAdmin with true, while a non-empty one makes the view show the folder-not-empty
     * notice. Loading is hidden on every path.
     */
    @Override
    public void deleteFolder(final FolderItem folder) {
        showLoading();
        if (isFolderEmpty(folder)) {
            BoardInteractor operator = new BinderFileFolderInteractorImpl();
            operator.subscribeEvents(binderSession.getEntity(), null, null);
            operator.setMemberAdmin(folder, true, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    hideLoading();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteFolder(), errorCode={}, message={}", errorCode, message);
                    hideLoading();
                }
            });
        } else {
            hideLoading();
            if (view != null) {
                view.showFolderNotEmpty();
            }
        }
    }

    /**
     * Success only hides loading. An error of 400 with exactly "item object not found" is reported
     * as a missing signature, and every other error as a failed decline.
     */
    @Override
    public void declineSignature(final SignDocument signature, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signature, reason);

        showLoading();
        binderSession.declineSignature(signature, reason, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideLoading();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);

                hideLoading();
                if (view != null) {
                    if ((errorCode == 400 && "item object not found".equals(message))) {
                        view.onSignatureNotFound();
                    } else {
                        view.onDeclineFailed();
                    }
                }
            }
        });
    }

    /**
     * Sends the file to the loader's interactor with deleteBinder. Results are only logged, and
     * without a loader nothing happens.
     */
    @Override
    public void cancelUpload(FileItem file) {
        if (fileLoader != null) {
            fileLoader.getInteractor().deleteBinder(file, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "cancelUploadingFile(), success!");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Must run before attachView. It registers for EventBus events, creates a session without a
     * board, and records the board id. It builds the pin manager and the file loader, passing this
     * presenter as both of the loader's listener arguments.
     */
    @Override
    public void setBinder(Board binder) {
        EventBus.getDefault().register(this);
        this.binder = binder;
        binderSession = new BinderInteractor2();
        this.boardId = binder.getId();
        boardManager = new PinManager(ServiceLocator.getSdkClient(), this.binder.getId());
        fileLoader = new BinderDetail(binder, this, this, true, true);
    }

    /**
     * Tears down in order: loader cleanup, session release, pin reset, state reset, then EventBus
     * unregistration. The view and the binder field are left as they are, so reuse needs setBinder
     * again.
     */
    @Override
    public void release() {
        if (fileLoader != null) {
            fileLoader.cleanup();
            fileLoader = null;
        }

        if (binderSession != null) {
            binderSession.release();
            binderSession = null;
        }

        if (boardManager != null) {
            boardManager.reset();
        }

        currentFolder = null;
        boardId = null;
        pendingCopyFiles = null;
        pendingMoveFiles = null;
        selectedFiles = null;
        selectedFolders = null;
        selectedElements = null;
        elementsRef.set(null);
        syncing = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns whatever elementsRef holds when retrieveElements returns. That is the new list only
     * if the callback has already run by then. Otherwise it is the previous value or null.
     */
    @Override
    public List<SignatureElement> getPageElements(BinderPage page) {
        BinderInteractor pageInteractor = new PageInteractorImpl();
        pageInteractor.attachPage(page, null);
        pageInteractor.retrieveElements(new ResultCallback<List<SignatureElement>>() {
            @Override
            public void onSuccess(List<SignatureElement> response) {
                elementsRef.set(response);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return elementsRef.get();
    }

    /**
     * Dispatches by event code. 112 sends an email, 125 copies, and 126 with action module 5
     * moves. 120 from "FILES" resets the view's selection. Every other code is ignored.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(Payload event) {
        switch (event.getCode()) {
            case 112: {
                handleEmailPublicViewUrl(event);
                break;
            }
            case 125: {
                handleCopyRequest(event);
                break;
            }
            case 126: {
                Bundle bundle = event.getExtras();
                int actionModule = bundle.getInt("action_module");
                if (actionModule == 5) {
                    BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(bundle.getParcelable("BinderFolderVO"));
                    final FolderItem binderFolder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
                    final UserBinder binder = (UserBinder) event.getTarget();
                    List<String> names = bundle.getStringArrayList("arg_file_list");
                    moveFilesToFolder(binder, binderFolder, names);
                }
                break;
            }
            case 120: {
                Bundle bundle = event.getExtras();
                // A code-120 event from any other source, or with no extras, falls through to
                // default, which does nothing.
                if (bundle != null && "FILES".equals(bundle.getString("REQUEST_FROM"))) {
                    if (view != null) {
                        view.resetSelection();
                    }
                    break;
                }
            }
            default:
                break;
        }
    }

}
