/*
 * Drives a folder picker inside one board. It loads the board's folder interactor, lists the
 * subfolders and files of the selected folder, creates folders, and publishes the chosen folder as
 * an EventBus event. loadBoard must run before attachView, which joins the board by the stored id
 * and reselects the current folder whenever the board refreshes or comes back online. Each
 * selection clears the cached subfolder and file lists and fills them from two independent
 * callbacks, so the view is redrawn once for each arriving result. The board is released either in
 * cleanup or, when unloading is lazy, on a matching EventBus event.
 */
package selectfolder;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.ResultCallback;
import app.model.Payload;
import app.model2.FolderItem;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.UserBinder;
import app.page.BasePresenter;
import parcel.ParcelUtils;
import app.util.CollectionUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SelectFolderPresenter extends BasePresenter<SelectFolderView, Board>
        implements SelectFolderContract, BoardInteractor.MemberEventListener {

    private static final String TAG = "SelectFolderPresenter";

    /**
     * When true, cleanup leaves the board loaded and the EventBus registration in place, and
     * teardown waits for a code 204 event naming this board.
     */
    private final boolean lazyUnloadBoard;

    private BoardInteractor folderLoader;

    private FolderItem currentFolder;
    private BoardFlowApi boardWatcher;
    private String boardId;

    private final boolean showAttachments;

    /**
     * Hold the latest results for currentFolder, where null means the result for the current
     * selection has not arrived yet. Both are reset on every selection and on unload.
     */
    private AtomicReference<List<FolderItem>> subFolders = new AtomicReference<>();
    private AtomicReference<List<FileItem>> subFiles = new AtomicReference<>();

    public SelectFolderPresenter(boolean lazyUnloadBoard, boolean showAttachments) {
        Log.d(TAG, "SelectFolderPresenterImpl: lazyUnloadBoard={}, showAttachments={}",
                lazyUnloadBoard, showAttachments);
        this.lazyUnloadBoard = lazyUnloadBoard;
        this.showAttachments = showAttachments;
    }

    /**
     * True when the folder's parent is the selected folder. Identity is compared first, so a null
     * parent matches a null selection, and then equals.
     */
    private boolean isInCurrentBoard(FolderItem folder) {
        if (folder == null) {
            return false;
        }
        FolderItem parent = folder.getParent();
        return currentFolder == parent
                || (parent != null && parent.equals(currentFolder));
    }

    /**
     * Releases the interactor and board watcher and forgets the selection, leaving the presenter
     * as it was before loadBoard. Any later selectFolder call needs another loadBoard first.
     */
    private void unloadBoard() {
        Log.i(TAG, "unloadBoard: ");
        if (folderLoader != null) {
            folderLoader.clearCache();
            folderLoader = null;
        }
        if (boardWatcher != null) {
            boardWatcher.release();
            boardWatcher = null;
        }
        currentFolder = null;
        boardId = null;
        subFolders.set(null);
        subFiles.set(null);
    }

    @Override
    public void onMembersAdded(List<FolderItem> members) {

    }

    @Override
    public void onMemberChanged(FolderItem folder) {

    }

    @Override
    public void onMembersUpdated(List<FolderItem> members) {

    }

    @Override
    public void onMembersRemoved(List<FolderItem> members) {
        if (members == null || members.isEmpty()) {
            return;
        }
        // keep only the folders that belong to the current folder
        List<FolderItem> removed = new ArrayList<>(members);
        for (Iterator<FolderItem> iterator = removed.iterator(); iterator.hasNext(); ) {
            if (!isInCurrentBoard(iterator.next())) {
                iterator.remove();
            }
        }
        List<FolderItem> current = subFolders.get();
        // Nothing is done when none of the removals concern this folder or when its subfolders
        // have not loaded yet.
        if (removed.isEmpty() || current == null) {
            return;
        }
        // A fresh list is published instead of editing the cached one, so a list already handed to
        // the view is not changed under it.
        List<FolderItem> remaining = new ArrayList<>(current);
        remaining.removeAll(removed);
        subFolders.set(remaining);
        if (view != null) {
            view.showFolders(remaining);
        }
    }

    @Override
    public void onPagesAdded(List<BinderPage> pages) {
    }

    @Override
    public void onFilesAdded(List<FileItem> files) {
    }

    @Override
    public void onPagesUpdated(List<BinderPage> pages) {

    }

    @Override
    public void onFilesUpdated(List<FileItem> files) {

    }

    @Override
    public void onPagesRemoved(List<BinderPage> files) {

    }

    @Override
    public void onFilesRemoved(List<FileItem> files) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void selectFolder(FolderItem folder) {
        // folderLoader is used without a null check, so this must only run between loadBoard and
        // unloadBoard. The previous folder is kept so the view can react to the change.
        final FolderItem previousFolder = currentFolder;
        currentFolder = folder;
        if (view != null) {
            view.showSelectedFolder(folder);
            view.onSelectedFolderChanged(previousFolder, currentFolder);
        }
        // Clearing first means a list from the previous folder is never shown beside a new one.
        // The first callback to arrive shows its own list with null for the other.
        subFolders.set(null);
        subFiles.set(null);
        folderLoader.subscribeSubFolders(currentFolder, new ResultCallback<List<FolderItem>>() {

            @Override
            public void onSuccess(List<FolderItem> data) {
                subFolders.set(data);
                if (view != null) {
                    view.hideProgress();
                    view.showFolderContents(subFolders.get(), subFiles.get());
                }
            }

            @Override
            public void onError2(int code, String message) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", code, message);
                if (view != null) {
                    view.hideProgress();
                }
            }

        });
        // Files load in parallel with subfolders. Whichever finishes second redraws with both
        // lists, and each callback calls hideProgress.
        folderLoader.fetchMember(currentFolder, new ResultCallback<List<FileItem>>() {

            @Override
            public void onSuccess(List<FileItem> data) {
                subFiles.set(data);
                if (view != null) {
                    view.hideProgress();
                    view.showFolderContents(subFolders.get(), subFiles.get());
                }
            }

            @Override
            public void onError2(int code, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", code, message);
                if (view != null) {
                    view.hideProgress();
                }
            }

        });
    }

    @Override
    public void loadBoard(Board board) {
        folderLoader = new BinderFileFolderInteractorImpl();
        // Passes this presenter as the member listener for the board, which is how
        // onMembersRemoved gets called.
        folderLoader.unsubscribeEvents(board,
                showAttachments, this, null);
        // Registration lets onSubscribeActionEvent receive Payload events. It is undone in
        // cleanup, or on the matching code 204 event.
        EventBus.getDefault().register(this);
        boardWatcher = new BoardCreator();
        boardId = board.getId();
    }

    @Override
    public void attachView(SelectFolderView view) {
        super.attachView(view);
        this.view.showProgress();
        // Both board events rerun selectFolder on the current folder, so a refresh or a return
        // online reloads its contents. onOnlineChanged ignores going offline.
        boardWatcher.setCallback(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onRefreshed() {
                selectFolder(currentFolder);
            }

            @Override
            public void onOnlineChanged(boolean resumed) {
                if (resumed) {
                    selectFolder(currentFolder);
                }
            }

        });
        // Relies on the watcher and id set by loadBoard; without that call boardWatcher is still
        // null here.
        boardWatcher.joinBoardById(boardId, null);
    }

    @Override
    public void postSelectionAction(UserBinder binder, Bundle args) {
        // The caller's Bundle is extended in place and attached as the event extras. The selected
        // folder is wrapped under "BinderFolderVO" and the loaded file names go under
        // "arg_file_list", each only when present.
        final Payload event = new Payload(binder, args.getInt("action_id"));
        if (currentFolder != null) {
            final BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(currentFolder);
            args.putParcelable("BinderFolderVO", ParcelUtils.wrap(folderVO));
        }
        List<FileItem> fileItems = subFiles.get();
        if (!CollectionUtils.isEmpty(fileItems)) {
            final ArrayList<String> list = new ArrayList<>(fileItems.size());
            for (FileItem fi : fileItems) {
                list.add(fi.getName());
            }
            args.putStringArrayList("arg_file_list", list);
        }
        event.setExtras(args);
        EventBus.getDefault().post(event);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        Log.i(TAG, "cleanup: mLazyUnloadBoard={}", lazyUnloadBoard);
        // With lazy unloading the registration must survive, so that the code 204 event can still
        // reach this presenter and unload the board.
        if (!lazyUnloadBoard) {
            unloadBoard();
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void createFolder(String folderName) {
        // Does nothing, not even showing progress, when no board is loaded. The new folder is
        // placed under the current selection and handed to the view through onFolderCreated.
        if (folderLoader != null) {
            if (view != null) {
                view.showProgress();
            }
            folderLoader.findMember(folderName, currentFolder, new ResultCallback<FolderItem>() {

                @Override
                public void onSuccess(FolderItem data) {
                    if (view != null) {
                        view.hideProgress();
                        view.onFolderCreated(data);
                    }
                }

                @Override
                public void onError2(int code, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", code, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }

            });
        }
    }

    @Subscribe
    public void onSubscribeActionEvent(Payload event) {
        // Events with any other code are ignored.
        if (event.getCode() == 204) {
            // Unloads and drops the registration only when the event names this board.
            if (TextUtils.equals(boardId, (String) event.getData())) {
                unloadBoard();
                EventBus.getDefault().unregister(this);
            }
        }
    }

}
