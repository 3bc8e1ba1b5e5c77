package app.action2;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.image.ImageProcessor;
import app.interactor.AgentInteractor;
import app.interactor.AgentInteractorImpl;
import app.interactor.AppContext;
import app.interactor.BinderFeedsInteractor;
import app.interactor.BinderWorkflowInteractor;
import app.interactor.BoardCreator;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.livechat.MEPClientDelegate;
import app.model.Payload;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.DesktopFileInfo;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.RemoteDesktopItem;
import app.model2.ShareLink;
import app.model2.WorkflowStep;
import app.page.BasePresenter;
import app.workflow.MeetLoadResult;

/**
 * Presenter base of the flow detail pages (AbsFlowDetailsFragment). It holds the flow entry, the
 * flow's object (baseObject) and its binder (binderObject, set once the binder has loaded), and
 * runs the page's comment and file actions through the binder interactors. Subclasses attach the
 * created files to their object in onFilesCreated and send comments in sendTextMessage.
 *
 * @param <V> the page's view
 * @param <T> the flow's object
 */
public abstract class BaseFlowPresenter<V extends FeedView, T extends Entity> extends BasePresenter<V, FeedEntry> {
    private static final String TAG = "BaseFlowPresenter";

    protected FeedEntry flowBinder;
    public T baseObject;
    /** Null until the binder has loaded; onBinderReady(true) runs right after it is set. */
    public Board binderObject;
    protected String binderId;
    protected List<BoardCollaborator> teamList;
    protected BoardCreator binderInteractor;
    protected ContentInteractor fileInteractor;
    protected BinderFeedsInteractor feedInteractor;
    protected boolean previewMode;
    protected boolean visible;

    /**
     * Binds the presenter (subclasses make their interactors in bindFlow); a null entry leaves it
     * without a flow, which setBaseObject and setBinderId give it then.
     */
    @Override
    public void initialize(FeedEntry entry) {
        bindFlow(entry);
        // the binder is opened once the subclass's bindFlow has made the interactors it reports to
        if (entry != null) {
            openBinder();
        }
    }

    @SuppressWarnings("unchecked")
    public void bindFlow(FeedEntry entry) {
        if (entry == null) {
            return;
        }
        flowBinder = entry;
        if (baseObject == null) {
            baseObject = (T) entry.getBaseObject();
        }
        if (TextUtils.isEmpty(binderId)) {
            binderId = entry.getObjectId();
        }
    }

    public void setBaseObject(T object) {
        baseObject = object;
    }

    public void setBinderId(String id) {
        binderId = id;
        openBinder();
    }

    public void setView(V view) {
        attachView(view);
    }

    /** The view shows the flow (and takes its binder and object from it) and its thread's feeds once it is attached. */
    @Override
    public void attachView(V view) {
        super.attachView(view);
        if (view != null && flowBinder == null && baseObject != null && binderInteractor != null) {
            findFlow();
            return;
        }
        if (view != null && flowBinder != null) {
            view.showFeed(flowBinder);
        }
        if (view != null && feedInteractor != null) {
            // the binder's feeds, told of as they come: the view shows those of the flow's thread
            feedInteractor.subscribeAllFeeds(new ResultCallback<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> feeds) {
                    List<Feed> threadFeeds = ofThisFlow(feeds);
                    if (BaseFlowPresenter.this.view != null && !threadFeeds.isEmpty()) {
                        BaseFlowPresenter.this.view.showFeeds(threadFeeds);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeAllFeeds: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Opens the binder once: the interactors are bound to it and the binder is loaded. The load
     * result reaches onBinderReady.
     */
    private void openBinder() {
        if (binderInteractor != null || TextUtils.isEmpty(binderId)) {
            return;
        }
        Board board = new Board(binderId);
        binderInteractor = new BoardCreator(board);
        fileInteractor = new FileImportInteractorImpl();
        fileInteractor.setBoard(board);
        fileInteractor.init2(null, MEPClientDelegate.getCustomContentHandler());
        feedInteractor = new BinderFeedsInteractor();
        feedInteractor.attachBoard(board, new SessionInteractor.SessionListener() {
            @Override
            public void onFeedsAdded(List<Feed> feeds) {
                List<Feed> threadFeeds = ofThisFlow(feeds);
                if (view != null && !threadFeeds.isEmpty()) {
                    view.showNewFeeds(threadFeeds);
                }
            }

            @Override
            public void onFeedsUpdated(List<Feed> feeds) {
                List<Feed> threadFeeds = ofThisFlow(feeds);
                if (view != null && !threadFeeds.isEmpty()) {
                    view.updateFeeds(threadFeeds);
                }
            }

            @Override
            public void onFeedsRemoved(List<Feed> feeds) {
                // a removed feed no longer tells its flow: the view drops those of its rows
                if (view != null) {
                    view.removeFeeds(feeds);
                }
            }

            @Override
            public void onSessionEnded() {
            }
        });
        binderInteractor.joinBoardById(binderId, new ResultCallback<MeetLoadResult>() {
            @Override
            public void onSuccess(MeetLoadResult result) {
                if (binderInteractor == null) {
                    return;
                }
                binderObject = binderInteractor.getBinder();
                onBinderReady(true);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "openBinder: errorCode={}, message={}", errorCode, message);
                onBinderReady(false);
            }
        });
    }

    /**
     * A page given its object alone (a transaction pager's page) first takes the thread that the
     * object started as its flow, and is then attached again to show it with its feeds.
     */
    private void findFlow() {
        binderInteractor.fetchFlowEntity(baseObject, new ResultCallback<FeedEntry>() {
            @Override
            public void onSuccess(FeedEntry entry) {
                flowBinder = entry;
                if (entry != null && view != null) {
                    attachView(view);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "findFlow: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /** The feeds of this flow's thread (none when the page has no flow). */
    private List<Feed> ofThisFlow(Collection<Feed> feeds) {
        List<Feed> flowFeeds = new ArrayList<>();
        for (Feed feed : feeds) {
            if (flowBinder != null && feed.getFlow() != null && TextUtils.equals(flowBinder.getId(), feed.getFlow().getId())) {
                flowFeeds.add(feed);
            }
        }
        return flowFeeds;
    }

    /** On success the binder's teams are subscribed into teamList. */
    public void onBinderReady(boolean ready) {
        if (ready && binderInteractor != null) {
            binderInteractor.subscribeTeams(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(List<BoardCollaborator> teams) {
                    teamList = teams;
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeTeams: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void onBoardsLoaded(List<Entity> entries) {
    }

    public void onSubscribeEvent(Payload payload) {
    }

    public void loadPinned() {
    }

    public void onReplyAction(int type) {
    }

    public void onLeave() {
    }

    public void onPause() {
    }

    public void onProgress(int progress) {
    }

    public void onStateChanged(int state) {
    }

    public void onDetached() {
    }

    /** Sends the text as a comment on baseObject. */
    public void sendTextMessage(String msg, List<String> mentionedUserIds) {
        if (feedInteractor == null) {
            return;
        }
        feedInteractor.sendTextMessage(msg, null, mentionedUserIds, null, baseObject, null, null,
            new ResultCallback<Feed>() {
                @Override
                public void onSuccess(Feed feed) {
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage: errorCode={}, message={}", errorCode, message);
                    showError(message);
                }
            });
    }

    public void setDueDate(long dueDate) {
    }

    public void setRemindMe(long timeInMillis) {
    }

    public void onTodoCompleted(boolean isCompleted) {
    }

    /** Attaches newly created binder files or pages to the flow's object. */
    protected void onFilesCreated(List<FileItem> files, List<BinderPage> pages) {
    }

    /** A preview page shows a stand-in object that has no activities on the server. */
    protected boolean isMockedBaseObject() {
        return previewMode;
    }

    protected void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    protected void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    /** A callback that hides the loading state when the request ends and shows its error. */
    protected <R> ResultCallback<R> createCallback(Class<R> type, final String tag) {
        return new ResultCallback<R>() {
            @Override
            public void onSuccess(R result) {
                hideLoading();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(tag, "errorCode={}, message={}", errorCode, message);
                hideLoading();
                showError(message);
            }
        };
    }

    public boolean canWrite() {
        return !previewMode && binderObject != null && !binderObject.isReadOnly();
    }

    public boolean canAddFile() {
        return canWrite();
    }

    public boolean isInWorkflow() {
        return binderObject != null && binderObject.isTransaction();
    }

    public boolean canDeleteInWorkflow() {
        return canWrite();
    }

    public boolean isFileSelectorBlocked() {
        return !canAddFile();
    }

    public boolean isMentionDisabled() {
        return binderObject == null;
    }

    public Entity getMentionContext() {
        return binderObject;
    }

    public void editComment(Feed feed, String comment, String rtfComment, List<String> mentionedUserIds) {
        if (feedInteractor == null) {
            return;
        }
        feedInteractor.updateTextMessage(feed, comment, rtfComment, mentionedUserIds, false, null, null, null,
            new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "editComment: errorCode={}, message={}", errorCode, message);
                    showError(message);
                }
            });
    }

    public void deleteFeed(Feed feed) {
        if (feedInteractor == null) {
            return;
        }
        feedInteractor.removeFeed(feed, false, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "deleteFeed: errorCode={}, message={}", errorCode, message);
                showError(message);
            }
        });
    }

    /**
     * Removes the step from the last workflow of this flow's binder, once the user confirmed it.
     * The step list follows through its subscription; a failure is shown.
     */
    public void executeStep(WorkflowStep step) {
        BinderWorkflowInteractor stepApi = new BinderWorkflowInteractor();
        stepApi.init(binderObject != null ? binderObject.getLastWorkflow() : null, null, null);
        stepApi.deleteStep(step, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "executeStep: errorCode={}, message={}", errorCode, message);
                showError(message);
            }
        });
    }

    /** The files already in the binder are attached as they are. */
    public void copyBinderFiles(String title, List<FileItem> items) {
        onFilesCreated(items, null);
    }

    /** The result callback of each file created for this flow: the file is attached. */
    private ResultCallback<FileItem> fileCreated(final String action) {
        showProgress();
        return new ResultCallback<FileItem>() {
            @Override
            public void onSuccess(FileItem file) {
                hideProgress();
                List<FileItem> files = new ArrayList<>();
                files.add(file);
                onFilesCreated(files, null);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "{}: errorCode={}, message={}", action, errorCode, message);
                hideProgress();
                showError(message);
            }
        };
    }

    public void createWebNote(String title, String content, int width, int height, String thumbnail) {
        if (fileInteractor != null) {
            fileInteractor.createWebNote(null, content, title, width, height, thumbnail, false, null, 0,
                fileCreated("createWebNote"));
        }
    }

    public void createUrlFile(String title, String url) {
        if (fileInteractor != null) {
            fileInteractor.createUrlFile3(null, null, url, title, false, null, fileCreated("createUrlFile"));
        }
    }

    public void createWhiteboard(int width, int height, String title) {
        if (fileInteractor != null) {
            fileInteractor.createWhiteboardFile2(null, width, height, title, false, null, fileCreated("createWhiteboard"));
        }
    }

    /**
     * Shares a link to one item of the binder, named by its type ("todo", "transaction") and id: a
     * share token is made for the binder, open to anyone or to its members only, and the link goes
     * to the view.
     */
    public void shareFlow(final String type, final String id, boolean isPublic) {
        if (binderInteractor == null) {
            return;
        }
        showProgress();
        binderInteractor.createViewToken(true, !isPublic, new ResultCallback<ShareLink>() {
            @Override
            public void onSuccess(ShareLink link) {
                hideProgress();
                String url = AppContext.getInstance().getBaseUrl() + "/board/" + binderId + "/" + type + "/" + id
                        + "?t=" + link.getToken();
                if (view != null) {
                    view.openUrl(url);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "shareFlow: errorCode={}, message={}", errorCode, message);
                hideProgress();
                showError(message);
            }
        });
    }

    /** The to-do page's name for shareFlow. */
    public void shareItem(String type, String id, boolean isPublic) {
        shareFlow(type, id, isPublic);
    }

    /**
     * Has the remote desktop upload the file into this binder; the new file reaches the page through
     * the binder's feed.
     */
    public void createRemoteDesktopFile(RemoteDesktopItem item, DesktopFileInfo info) {
        final AgentInteractor agents = new AgentInteractorImpl();
        agents.setAgent(MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        showProgress();
        agents.importEntryTo(item, info, binderId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                agents.release();
                hideProgress();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "createRemoteDesktopFile: errorCode={}, message={}", errorCode, message);
                agents.release();
                hideProgress();
                showError(message);
            }
        });
    }

    public void createImageFiles(List<ImageProcessor.BitmapInfo> images) {
        if (fileInteractor == null || images == null) {
            return;
        }
        for (ImageProcessor.BitmapInfo image : images) {
            fileInteractor.createImageFile4(null, null, image.filePath, null, image.width, image.height,
                image.orientation, image.isGif ? image.originalPath : null, false, null, fileCreated("createImageFiles"));
        }
    }

    public void createVideoFile(ImageProcessor.PickedVideo video) {
        if (fileInteractor == null || video == null) {
            return;
        }
        if (video.uri != null) {
            fileInteractor.uploadUriFile(null, null, video.uri, video.getFileName(), false, null, fileCreated("createVideoFile"));
        } else if (!TextUtils.isEmpty(video.path)) {
            fileInteractor.uploadResourceFile2(null, null, video.path, video.getFileName(), false, null, fileCreated("createVideoFile"));
        }
    }

    public void createGeoLocation(ImageProcessor.BitmapInfo image, String title) {
        if (fileInteractor != null && image != null) {
            fileInteractor.createImageFile4(null, null, image.filePath, title, image.width, image.height,
                image.orientation, null, false, null, fileCreated("createGeoLocation"));
        }
    }

    public void uploadFiles(FolderItem folder, List<String> paths, boolean resized) {
        if (fileInteractor == null || paths == null) {
            return;
        }
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                fileInteractor.uploadResourceFile2(null, folder, path, null, false, null, fileCreated("uploadFiles"));
            }
        }
    }

    public void uploadUris(FolderItem folder, List<Uri> uris, boolean resized) {
        if (fileInteractor == null || uris == null) {
            return;
        }
        for (Uri uri : uris) {
            if (uri != null) {
                fileInteractor.uploadUriFile(null, folder, uri, app.file.FileInfo.from(AppContext.getAppContext(), uri).getName(), false, null, fileCreated("uploadUris"));
            }
        }
    }

    public void createAudioFeed(String audioPath) {
    }

    public void createAudioClip(String path, long duration, String name) {
        if (fileInteractor != null && !TextUtils.isEmpty(path)) {
            fileInteractor.uploadResourceFile2(null, null, path, name, false, null, fileCreated("createAudioClip"));
        }
    }

    public void release() {
        if (binderInteractor != null) {
            binderInteractor.release();
            binderInteractor = null;
        }
        if (feedInteractor != null) {
            feedInteractor.release();
            feedInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.reset();
            fileInteractor = null;
        }
    }

    @Override
    public void cleanup() {
        release();
        super.cleanup();
    }
}
