/*
 * Loads the file list of one binder and keeps an SRAttachmentView in step with that binder's file
 * events. initialize stores the binder, builds a Board holding only its board id, and subscribes
 * this object to that board through a BinderFileFolderInteractorImpl. attachView needs initialize
 * to have run first; it registers with a BoardCreator and asks for the binder's info. When
 * onOnlineChanged fires, loadFiles fetches the whole list for the view. Later additions are
 * appended and updates are refreshed. detachView only drops the view, while cleanup releases both
 * helpers.
 */
package app.chat.ui;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;

import com.belrazo.util.Log;

import java.util.List;

/**
 * The presenter class of {@link SRAttachmentFragment}.
 */
public class SRAttachmentPresenterImpl implements SRAttachmentPresenter, BoardFlowApi.FlowChangeListener, BoardInteractor.MemberEventListener {

    /**
     * Only onOnlineChanged, onFilesAdded and onFilesUpdated update the view; the other
     * callbacks only log.
     */
    private static final String TAG = "SRAttachmentPresenterImpl";

    /**
     * Created in initialize and set to null by cleanup, which is the state loadFiles checks before
     * fetching.
     */
    private BoardInteractor fileApi;

    private UserBinder binder;
    private SRAttachmentView view;
    /**
     * Carries only the board id copied from binder and is the target of the event subscription.
     */
    private Board binderInfo;
    /**
     * Set in initialize and nulled in cleanup; attachView may only run while it is set.
     */
    private BoardFlowApi binderManager;

    /**
     * With no file API (initialize not yet called, or after cleanup), the view gets null, the same
     * result as a fetch error.
     */
    private void loadFiles() {
        if (fileApi == null) {
            if (view != null) {
                view.showAttachments(null);
            }
            return;
        }

        // On success the fetched list replaces the view's content. On error the code and message
        // are dropped and the view gets null.
        fileApi.fetchMember(null, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> items) {
                if (view != null) {
                    view.showAttachments(items);
                }
            }

            @Override
            public void onError2(int i, String s) {
                if (view != null) {
                    view.showAttachments(null);
                }
            }
        });
    }

    @Override
    public void onMembersAdded(List<FolderItem> items) {
        Log.d(TAG, "onBinderFoldersDeleted");
    }

    @Override
    public void initialize(UserBinder binder) {
        // The binder must not be null here, since its board id is read right after.
        this.binder = binder;
        binderInfo = new Board();
        binderInfo.setBoardId(this.binder.getBoardId());
        binderManager = new BoardCreator();
        fileApi = new BinderFileFolderInteractorImpl();

        // This presenter is passed in for the board's events; onFilesAdded and onFilesUpdated
        // reach the view only after attachView has set it.
        fileApi.subscribeEvents(binderInfo, this, null);
    }

    @Override
    public void onLoadStarted() {
        Log.d(TAG, "onBinderUpToDate");
    }

    /**
     * The listener is added before loading so that onOnlineChanged, which triggers loadFiles, is not
     * missed.
     */
    @Override
    public void attachView(SRAttachmentView view) {
        this.view = view;
        binderManager.addFlowChangeListener(this);
        binderManager.getMeetInfo(binder, null);
    }

    @Override
    public void onPagesAdded(List<BinderPage> pages) {
        Log.d(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator binderMember, long timestamp) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onRefreshed() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder holder) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onRequestFailed(int errorCode, String errMsg) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onFilesRemoved(List<FileItem> files) {
        Log.d(TAG, "onBinderFilesUpdated");
    }

    @Override
    public void onPagesUpdated(List<BinderPage> pages) {
        Log.d(TAG, "onBinderPagesUpdated");
    }

    /**
     * Only the newly added files are passed, so the view appends them after what loadFiles showed.
     */
    @Override
    public void onFilesAdded(List<FileItem> files) {
        if (view != null) {
            view.appendAttachments(files);
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onBinderPageOrderUpdated");
    }

    @Override
    public void onFailure(int errorCode, String errMsg) {
        Log.d(TAG, "onBinderLoadError");
    }

    /**
     * isPending is not read: every call refetches and replaces the full list, whatever its value.
     */
    @Override
    public void onOnlineChanged(boolean isPending) {
        // load the SR attachments when the binder is ready
        loadFiles();
    }

    /**
     * Both fields are nulled after release, so a second cleanup call does nothing, and loadFiles
     * then takes its no-API branch.
     */
    @Override
    public void cleanup() {
        if (binderManager != null) {
            binderManager.release();
            binderManager = null;
        }

        if (fileApi != null) {
            fileApi.clearCache();
            fileApi = null;
        }
    }

    @Override
    public void onError(int errorCode, String errMsg) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    /**
     * Subscriptions stay active until cleanup; events that arrive meanwhile hit the view null
     * checks and are discarded.
     */
    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onSynced() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onMembersRemoved(List<FolderItem> fileItems) {
        Log.d(TAG, "onBinderFoldersCreated");
    }

    @Override
    public void onMembersUpdated(List<FolderItem> fileItems) {
        Log.d(TAG, "onBinderFoldersUpdated");
    }

    @Override
    public void onCancelled() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void onMemberChanged(FolderItem item) {
        Log.d(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> binderMembers) {
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onPagesRemoved(List<BinderPage> pages) {
        Log.d(TAG, "onBinderPagesDeleted");
    }

    @Override
    public void onCountChanged(int baseObjectType) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> binderMembers) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    /**
     * Changed files go to the view's refresh path rather than being appended, unlike onFilesAdded.
     */
    @Override
    public void onFilesUpdated(List<FileItem> files) {
        if (view != null) {
            view.refreshAttachments(files);
        }
    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> binderMembers) {
        Log.d(TAG, "onBinderMembersDeleted");
    }
}
