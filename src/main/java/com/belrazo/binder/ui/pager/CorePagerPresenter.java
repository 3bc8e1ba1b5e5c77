package com.belrazo.binder.ui.pager;

import org.greenrobot.eventbus.EventBus;

import android.text.TextUtils;

import app.model.Envelope;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BinderInteractor2;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.BoardMemberInteractor;
import app.interactor.BoardService;
import app.interactor.FeedListView;
import app.interactor.PageViewInteractor;
import app.interactor.PageViewInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;
import app.interactor.TodoProfileInteractor;
import app.interactor.TransactionInteractor;
import app.interactor.WorkspaceService;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FileItem;
import app.model2.Folder;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CorePagerPresenter implements AccountEvent, BoardFlowApi.FlowChangeListener, BoardInteractor.BoardListener, BoardInteractor.MemberEventListener,
        BoardService.BoardListener, WorkspaceService.EntryListener, FeedListView.FeedListViewListener {
    private static final String TAG = "CorePagerPresenterImpl";

    /**
     * Null while no view is attached: attachView sets it and detachView clears it, so loader
     * callbacks that arrive after a detach make no UI change.
     */
    protected PagerView mView;
    /**
     * Each reload branch creates it on first use, with mParentFolder and this presenter as its
     * listener; cleanup releases it.
     */
    protected PageViewInteractor mNavigator;
    protected BoardFlowApi mEventSubscriber;
    /**
     * Subscribed to mParentFolder in initialize; onOnlineChanged calls it without a null check, so
     * that method needs initialize to have run and cleanup not yet.
     */
    protected BoardInteractor mSubscriber;
    protected Board mParentFolder;
    protected FolderItem mFolder;

    /**
     * The page to select after a reload; syncCurrentPage swaps a FileItem held here for that
     * file's first BinderPage when it has one.
     */
    protected Entity mCurrentPage;

    /**
     * mBinder, mDocumentSource and mTodoAttachments are the content sources; reload uses only the
     * first non-null one, checked in that order.
     */
    private Transaction mBinder;
    private SignDocument mDocumentSource;
    private Todo mTodoAttachments;
    /**
     * Copied from isMultiOwner; when true, onOnlineChanged keeps only the pages that belong to the
     * current page's file.
     */
    private boolean mFilterEnabled;
    /**
     * Once cleared, reload, onOnlineChanged and its result handler all return early; nothing in
     * this class sets it back to true.
     */
    private boolean mReloadEnabled = true;

    /**
     * The three loaders are created on first use inside reload and stay null until their branch
     * runs.
     */
    private WorkspaceService mPageLoader;
    private BoardService mTodoLoader;
    private FeedListView mDocumentLoader;

    @Override
    public void initialize(PagerInitData initData) {
        Log.w(TAG, "initialize value=" + initData);
        mParentFolder = initData.getParentFolder();
        mFolder = initData.getFolder();
        mCurrentPage = initData.getPage();
        syncCurrentPage();
        mBinder = initData.getFilter();
        mFilterEnabled = initData.isMultiOwner();
        mTodoAttachments = initData.getSubscriber();
        mDocumentSource = initData.getSource();
        // Init event subscriber
        mEventSubscriber = new BinderInteractor2();
        mEventSubscriber.init(this);

        mSubscriber = new BinderFileFolderInteractorImpl();
        // The null third argument is passed as is; this presenter is the listener for folder
        // events on mParentFolder.
        mSubscriber.subscribeEvents(mParentFolder, this, null);
    }

    @Override
    public void attachView(PagerView view) {
        // The parent folder must be non-null here. TextUtils.isEmpty treats a null id as empty, so
        // a board is loaded only for a real id.
        mView = view;
        mView.onAttached();
        if (!TextUtils.isEmpty(mParentFolder.getId())) {
            mEventSubscriber.loadBoard(mParentFolder.getId(), null);
        }
    }

    @Override
    public void detachView() {
        // The loaders stay alive after a detach and only cleanup releases them; until then their
        // callbacks see the null view and skip UI updates.
        mView = null;
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (mNavigator != null) {
            mNavigator.release();
            mNavigator = null;
        }

        if (mPageLoader != null) {
            mPageLoader.release();
            mPageLoader = null;
        }

        // The folder subscriber is cleared with clearCache rather than released like the other
        // loaders.
        if (mSubscriber != null) {
            mSubscriber.clearCache();
            mSubscriber = null;
        }

        if (mEventSubscriber != null) {
            mEventSubscriber.release();
            mEventSubscriber = null;
        }

        if (mTodoLoader != null) {
            mTodoLoader.release();
            mTodoLoader = null;
        }

        if (mDocumentLoader != null) {
            mDocumentLoader.release();
            mDocumentLoader = null;
        }
    }

    @Override
    public void disableReload() {
        mReloadEnabled = false;
    }

    @Override
    public void reload(final ResultCallback<List<Entity>> callback) {
        Log.i(TAG, "reload: mReload={}", mReloadEnabled);
        if (!mReloadEnabled) {
            return;
        }

        if (mBinder != null) {
            if (mPageLoader == null) {
                mPageLoader = new TransactionInteractor();
            }
            // This presenter is passed as the listener to fetchTransaction; loadEntriesFiltered
            // then delivers the folders that make up the list.
            mPageLoader.fetchTransaction(mBinder, this);
            mPageLoader.loadEntriesFiltered(true, new ResultCallback<List<Folder>>() {
                @Override
                public void onSuccess(List<Folder> folders) {

                    // file is the FileItem behind the current page; it is used below to find which
                    // folder holds the document that is open.
                    Entity file = null;
                    if (mCurrentPage != null) {
                        if (mCurrentPage instanceof BinderPage) {
                            file = ((BinderPage) mCurrentPage).getFileResource();
                        } else if (mCurrentPage instanceof FileItem) {
                            file = (FileItem) mCurrentPage;
                        }
                    }

                    List<Entity> pages = new ArrayList<>();
                    List<Entity> headerList = new ArrayList<>();
                    // Holds the type of the last folder whose first reference file equals file,
                    // and stays 0 when no folder matches.
                    int type = 0;
                    if (folders != null) {
                        for (Folder folder : folders) {
                            if (folder.isOriginalFileDeleted()) {
                                continue;
                            }
                            // Folders of type 0 or 5 add to the main list and type 10 to a
                            // separate header list; any other type adds no pages but can still set
                            // type.
                            if (folder.getType() == 0 || folder.getType() == 5) {
                                pages.addAll(collectPages(folder));
                            } else if (folder.getType() == 10) {
                                headerList.addAll(collectPages(folder));
                            }
                            List<Entity> references = folder.getReferenceFiles();
                            FileItem fileItem = null;
                            if (references != null && !references.isEmpty()) {
                                // Only the first reference file identifies the folder, just as
                                // collectPages uses only the first file.
                                Entity entity = references.get(0);
                                if (entity instanceof FileItem) {
                                    fileItem = (FileItem) entity;
                                } else if (entity instanceof BinderPage) {
                                    fileItem = ((BinderPage) entity).getFileResource();
                                }
                            }
                            if (file != null && fileItem != null && file.equals(fileItem)) {
                                type = folder.getType();
                            }
                        }
                    }

                    // Example: if the current file is in a type 10 folder, type becomes 10 and the
                    // header pages replace the main list. If no folder matches, type stays 0 and
                    // the main list is kept.
                    if (type != 0 && type != 5) {
                        pages = headerList;
                    }

                    // The caller gets the list first; the navigator then loads the parent folder
                    // of the first entry.
                    if (callback != null) {
                        callback.onSuccess(pages);
                    }
                    if (!pages.isEmpty()) {
                        Entity entity = pages.get(0);
                        FolderItem folderItem = null;
                        if (entity instanceof FileItem) {
                            folderItem = ((FileItem) entity).getParentFolder();
                        } else if (entity instanceof BinderPage) {
                            // A BinderPage at the head of the list must have a file resource, or
                            // this call throws.
                            folderItem = ((BinderPage) entity).getFileResource().getParentFolder();
                        }
                        if (mNavigator == null) {
                            mNavigator = new PageViewInteractorImpl();
                            mNavigator.init(mParentFolder, CorePagerPresenter.this);
                        }
                        // folderItem stays null when the first entry is neither a FileItem nor a
                        // BinderPage, and is passed to loadPage as is. No callback is given
                        // because the list was already delivered.
                        mNavigator.loadPage(folderItem, null);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });
        } else if (mDocumentSource != null) {
            if (mDocumentLoader == null) {
                mDocumentLoader = new SignatureInteractorImpl();
            }
            // Rebinds the source on every reload. The document's own pages come first; unlike the
            // transaction branch, all non-deleted reference folders follow regardless of type.
            mDocumentLoader.init3(mDocumentSource, CorePagerPresenter.this);
            mDocumentLoader.loadReferences(new ResultCallback<List<Folder>>() {
                @Override
                public void onSuccess(List<Folder> folders) {

                    // A new list is built from the document's pages, so appending reference pages
                    // leaves the list in mDocumentSource untouched; getPages must not return null.
                    List<Entity> pages = new ArrayList<>(mDocumentSource.getPages());
                    if (folders != null) {
                        for (Folder folder : folders) {
                            if (folder.isOriginalFileDeleted()) {
                                continue;
                            }

                            pages.addAll(collectPages(folder));
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(pages);
                    }
                    if (!pages.isEmpty()) {
                        Entity entity = pages.get(0);
                        FolderItem folderItem = null;
                        if (entity instanceof FileItem) {
                            folderItem = ((FileItem) entity).getParentFolder();
                        } else if (entity instanceof BinderPage) {
                            folderItem = ((BinderPage) entity).getFileResource().getParentFolder();
                        }
                        if (mNavigator == null) {
                            mNavigator = new PageViewInteractorImpl();
                            mNavigator.init(mParentFolder, CorePagerPresenter.this);
                        }
                        mNavigator.loadPage(folderItem, null);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });
        } else if (mTodoAttachments != null) {
            Log.i(TAG, "reload: show todo attachments");
            if (mTodoLoader == null) {
                mTodoLoader = new TodoProfileInteractor();
            }
            // This listener sends feed updates to the presenter's own onBoardsUpdated. Entry loads
            // and updates become full replaces and additions become updates; loaded and added
            // feeds are ignored.
            mTodoLoader.openBoard(mTodoAttachments, new BoardService.BoardListener() {
                @Override
                public void onBoardsLoaded(List<Feed> feeds) {

                }

                @Override
                public void onBoardsAdded(List<Feed> feeds) {

                }

                @Override
                public void onBoardsUpdated(List<Feed> feed) {
                    CorePagerPresenter.this.onBoardsUpdated(feed);
                }

                @Override
                public void onEntriesLoaded(List<Folder> entities) {
                    if (mView != null) {
                        mView.replaceItems(null);
                    }
                }

                @Override
                public void onEntriesUpdated(List<Folder> entities) {
                    if (mView != null) {
                        mView.replaceItems(null);
                    }
                }

                @Override
                public void onEntriesAdded(List<Folder> entities) {
                    if (mView != null) {
                        mView.updateItems(null);
                    }
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onComplete() {

                }
            });
            // loadItems and loadEntries are issued one after the other; only loadEntries reports
            // to the caller's callback.
            mTodoLoader.loadItems(null);
            mTodoLoader.loadEntries(new ResultCallback<List<Folder>>() {
                @Override
                public void onSuccess(List<Folder> folders) {
                    List<Entity> pages = new ArrayList<>();
                    if (folders != null) {
                        for (Folder folder : folders) {
                            if (folder.isOriginalFileDeleted()) {
                                continue;
                            }

                            pages.addAll(collectPages(folder));
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(pages);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });

            // The navigator gets no callback in this branch, so the caller is told only once, by
            // loadEntries.
            if (mCurrentPage != null) {
                Log.i(TAG, "reload: show normal pages");
                if (mNavigator == null) {
                    mNavigator = new PageViewInteractorImpl();
                    mNavigator.init(mParentFolder, CorePagerPresenter.this);
                }
                // Loads mFolder from the start state rather than a folder taken from the loaded
                // entries.
                mNavigator.loadPage(mFolder, null);
            }
        } else {
            if (mCurrentPage != null) {
                Log.i(TAG, "reload: show normal pages");
                if (mNavigator == null) {
                    mNavigator = new PageViewInteractorImpl();
                    mNavigator.init(mParentFolder, CorePagerPresenter.this);
                }
                // Only in this last branch does the navigator itself deliver the pages, through
                // the caller's callback.
                mNavigator.loadPage(mFolder, callback);
            } else {
                Log.w(TAG, "reload: no opened page!");
            }
        }
    }

    /**
     * Returns the pages of the folder's first reference file. A FileItem with pages expands into
     * them, a FileItem without pages is listed itself, and a BinderPage is listed alone. A null or
     * deleted folder, no references, or any other entity kind gives an empty list; later reference
     * files are ignored.
     */
    private List<Entity> collectPages(Folder folder) {
        List<Entity> pages = new ArrayList<>();
        if (folder != null && !folder.isDeleted()) {
            // Add all pages from the first file in the folder
            List<Entity> files = folder.getReferenceFiles();
            if (files != null && !files.isEmpty()) {
                Entity firstFile = files.get(0);
                if (firstFile instanceof FileItem) {
                    List<BinderPage> fpages = ((FileItem) firstFile).getPages();
                    if (fpages != null && !fpages.isEmpty()) {
                        pages.addAll(fpages);
                    } else {
                        pages.add(firstFile);
                    }
                } else if (firstFile instanceof BinderPage) {
                    pages.add(firstFile);
                }
            }
        }

        return pages;
    }

    @Override
    public void onItemsLoaded(List<Transaction.TransactionStep> items) {

    }

    @Override
    public void onItemsUpdated(List<Transaction.TransactionStep> items) {

    }

    @Override
    public void onItemsRemoved(List<Transaction.TransactionStep> items) {

    }

    @Override
    public void onPagesUpdated(List<BinderPage> items) {
        // Page and file updates ask the view for a full replace, additions for addItems, and
        // removals for updateItems.
        if (mView != null) {
            mView.replaceItems(items);
        }
    }

    @Override
    public void onFilesAdded(List<FileItem> items) {
        if (mView != null) {
            mView.addItems(items);
        }
    }

    @Override
    public void onPagesAdded(List<BinderPage> items) {
        if (mView != null) {
            mView.addItems(items);
        }
    }

    @Override
    public void onFilesUpdated(List<FileItem> items) {
        if (mView != null) {
            mView.replaceItems(items);
        }
    }

    @Override
    public void onPagesRemoved(List<BinderPage> items) {
        if (mView != null) {
            mView.updateItems(items);
        }
    }

    @Override
    public void onFilesRemoved(List<FileItem> items) {
        if (mView != null) {
            mView.updateItems(items);
        }

        if (mTodoAttachments != null) {
            Envelope evt = Envelope.create(null, 507);
            EventBus.getDefault().post(evt);
        }
    }

    @Override
    public void onEntriesLoaded(List<Folder> entities) {
        // Entry events pass no items to the view: loads and updates ask for a full replace and
        // additions for an update, each with a null list.
        if (mView != null) {
            mView.replaceItems(null);
        }
    }

    @Override
    public void onEntriesUpdated(List<Folder> entities) {
        if (mView != null) {
            mView.replaceItems(null);
        }
    }

    @Override
    public void onEntriesAdded(List<Folder> entities) {
        if (mView != null) {
            mView.updateItems(null);
        }
    }

    @Override
    public void onMembersAdded(List<FolderItem> collaborators) {
        // Acts only if the list holds the folder this pager shows. The whole list is then passed
        // on once and the loop stops at the first match; every collaborator must have a non-null
        // id.
        if (collaborators == null || mFolder == null) {
            return;
        }

        for (FolderItem entity : collaborators) {
            if (entity.getId().equals(mFolder.getId())) {
                if (mView != null) {
                    mView.updateItems(collaborators);
                }
                break;
            }
        }
    }

    @Override
    public void onMembersUpdated(List<FolderItem> collaborators) {

    }

    @Override
    public void onMembersRemoved(List<FolderItem> collaborators) {

    }

    @Override
    public void onRefresh() {
        // Shows the spinner only; the reload handler in onOnlineChanged hides it again.
        if (mView != null) {
            mView.showLoading();
        }
    }

    @Override
    public void onFailure(int errorCode, String message) {

    }

    /**
     * The full refresh path: it refetches members with a callback that only logs, then reloads and
     * shows the result. flag is not read, so going offline triggers the same refresh as going
     * online.
     */
    @Override
    public void onOnlineChanged(boolean flag) {
        if (!mReloadEnabled) {
            return;
        }

        // fetchMember and reload run independently; the reload does not wait for this result.
        mSubscriber.fetchMember(null, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> entities) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, message);
            }
        });

        reload(new ResultCallback<List<Entity>>() {
            @Override
            public void onSuccess(List<Entity> entities) {
                // Checked again because disableReload may be called while the load is still
                // running.
                if (!mReloadEnabled) {
                    return;
                }

                Log.i(TAG, "reload - onCompleted called with: response = {}", entities);

                List<Entity> pages = new ArrayList<Entity>();
                // Example: [FileItem A with pages p1 and p2, BinderPage q, FileItem B with no
                // pages] becomes [p1, p2, q, B]. entities must not be null.
                for (Entity e : entities) {
                    Log.d(TAG, "reload is file : " + e);
                    if (e instanceof FileItem) {
                        List<BinderPage> fpages = ((FileItem) e).getPages();
                        if (fpages != null && !fpages.isEmpty()) {
                            Log.d(TAG, "reload is file : pages = " + fpages);
                            pages.addAll(fpages);
                        } else {
                            pages.add(e);
                        }
                    } else {
                        Log.d(TAG, "reload 2 is page : " + e);
                        pages.add(e);
                    }
                }
                Log.d(TAG, "reload 2 is page size : " + pages.size());
                if (mCurrentPage != null) {
                    // Keep only the pages that belong to the file of the current page
                    if (mFilterEnabled) {
                        Iterator<Entity> it = pages.iterator();
                        while (it.hasNext()) {
                            Entity page = it.next();
                            // Get the file resources
                            Entity file1 = null, file2 = null;
                            // A page is removed whenever either file cannot be found. If the
                            // current page is neither a BinderPage nor a FileItem, file1 stays
                            // null and every page is dropped.
                            if (mCurrentPage instanceof BinderPage) {
                                file1 = ((BinderPage) mCurrentPage).getFileResource();
                            } else if (mCurrentPage instanceof FileItem) {
                                file1 = (FileItem) mCurrentPage;
                            }

                            if (page instanceof BinderPage) {
                                file2 = ((BinderPage) page).getFileResource();
                            } else if (page instanceof FileItem) {
                                file2 = (FileItem) page;
                            }

                            if (file1 == null || file2 == null || !file1.equals(file2)) {
                                it.remove();
                            }
                        }
                    }
                }
                if (mView != null) {
                    mView.hideLoading();
                    mView.setListItems(pages);
                    // Runs again before selecting, so a FileItem current page that now has a first
                    // page is swapped for that page.
                    syncCurrentPage();
                    if (mCurrentPage != null) {
                        mView.selectPage(mCurrentPage);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, message);
                if (mView != null) {
                    mView.hideLoading();
                }
            }
        });
    }

    @Override
    public void onBoardsUpdated(List<Feed> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        for (Feed feed : list) {
            int type = feed.getType();
            if (type == 606) {
                if (mView != null && (feed.isTodoAttachmentDeleted() || isReadOnly(feed))) {
                    mView.updateItems(null);
                }
                continue;
            }
            if (type == 1206) {
                if (mView != null && (feed.isSignatureAttachmentDeleted() || isReadOnly(feed))) {
                    mView.updateItems(null);
                }
                continue;
            }
            if (type == 1231) {
                if (mView != null && (feed.isTransactionAttachmentDeleted() || isReadOnly(feed))) {
                    mView.updateItems(null);
                }
            }
        }
    }

    @Override
    public void onMemberChanged(FolderItem collaborator) {
        if (mView != null) {
            mView.showLoading();
        }
    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> list) {

    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator collaborator, long timeStamp) {

    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> list) {

    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> list) {

    }

    @Override
    public void onRequestFailed(int errorCode, String message) {

    }

    @Override
    public void onFailed(int errorCode) {

    }

    @Override
    public void onRefreshed() {

    }

    @Override
    public void onBoardsLoaded(List<Feed> list) {

    }

    @Override
    public void onBoardsAdded(List<Feed> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        for (Feed feed : list) {
            if (feed.getType() == 606) {
                if (mView != null && !feed.isTodoAttachmentDeleted()) {
                    mView.replaceItems(null);
                }
            }
        }
    }

    // True when the first folder referenced by the feed has lost its original file
    private boolean isReadOnly(Feed feed) {
        Folder folder = feed.getTodoReference();
        if (folder != null) {
            return folder.isOriginalFileDeleted();
        }
        folder = feed.getSignatureReference();
        if (folder != null) {
            return folder.isOriginalFileDeleted();
        }
        folder = feed.getTransactionReference();
        if (folder != null) {
            return folder.isOriginalFileDeleted();
        }
        return false;
    }

    /**
     * BinderPages, null, and files without a first page are left unchanged.
     */
    private void syncCurrentPage() {
        if (mCurrentPage instanceof FileItem) {
            BinderPage bp = ((FileItem) mCurrentPage).getFirstPage();
            if (bp != null) {
                mCurrentPage = bp;
            }
        }
    }

    @Override
    public void onSynced() {

    }

    @Override
    public void onBoardDeleted() {

    }

    @Override
    public void onError(int i, String s) {

    }

    @Override
    public void onAccessRevoked() {

    }

    @Override
    public void onMeetEnded() {

    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onThumbnailUpdated() {

    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder flowHolder) {

    }

    @Override
    public void onMeetStarted() {

    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void onCacheCleared() {

    }

    // The board's other events (FlowChangeListener, BoardService.BoardListener) change nothing
    // that the pager shows.
    @Override
    public void onPaused() {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onCountChanged(int count) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onFinished() {

    }

    // The signature document's folders (FeedListView) change the pages as the entries' do.
    @Override
    public void onFoldersAdded(List<Folder> folders) {
        onEntriesAdded(folders);
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
        onEntriesUpdated(folders);
    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {
        // A deletion asks for updateItems, as additions do, not the full replace that updates
        // cause.
        if (mView != null) {
            mView.updateItems(null);
        }
    }
}
