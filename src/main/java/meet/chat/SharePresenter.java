/*
 * Drives a meeting chat screen and the sharing of board files from it. initialize must run first:
 * it registers with MeetEventBus and builds the board model, file import interactor and
 * BoardCreator that later calls use. attachView then loads the meet result, joins chat and seeds
 * the view with current messages. Text and files go out through the LiveMeetManager chat provider,
 * while onFileResult and onSearchResults turn a resource or page list into a share URL for the
 * view. Bus events are forwarded to the view only while one is attached, and cleanup unregisters
 * and releases the interactors.
 */
package meet.chat;

import app.interactor.AppContext;

import app.annotation.AnnotationStore;

import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.file.FileInfo;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.SignatureElement;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BinderInteractor;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.ContentInteractor;
import app.interactor.FileImportInteractorImpl;
import app.interactor.Listener;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;

import app.binder2.GroupManager;
import app.binder2.MepCoreManager;

public class SharePresenter implements ChatView
    ,AnnotationStore {
    private static final String LOG_TAG = "f";

    /**
     * Null after detachView; every callback checks it before use, since results may arrive after
     * the view is gone.
     */
    private ShareView view;
    private GroupManager session;
    private ContentInteractor fileLoader;
    /**
     * Used both for the Board model and as the path segment in share URLs.
     */
    private String boardId = null;
    protected Board boardDoc;
    /**
     * Written from the subscribeElements callback and read by getPageElements, so it is kept in
     * an AtomicReference. release() clears it.
     */
    private AtomicReference<List<SignatureElement>> elements = new AtomicReference<>();
    private BoardFlowApi shareManager;

    @Override
    public void initialize(String boardId) {
        this.boardId = boardId;
        MeetEventBus.register(this);
        session = MepCoreManager.getInstance().getSessionManager();
        boardDoc = new Board();
        boardDoc.setBoardId(boardId);
        fileLoader = new FileImportInteractorImpl();
        fileLoader.setBoard(boardDoc);
        shareManager = new BoardCreator();
    }

    @Override
    public void attachView(ShareView view) {
        this.view = view;
        // shareManager comes from initialize, so attachView must follow it.
        shareManager.loadMeetResult(boardId, null);
        LiveMeetManager.getInstance().joinChat();
        // When no chat provider is available, the view starts without the current message list.
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            this.view.setListItems(LiveMeetManager.getInstance().getChatProvider().getMessages());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        // Stops bus events from reaching this presenter; after this, onFileResult finds
        // shareManager null and does nothing.
        MeetEventBus.unregister(this);

        if (fileLoader != null) {
            fileLoader.reset();
            fileLoader = null;
        }
        if (shareManager != null) {
            shareManager.release();
            shareManager = null;
        }
        elements.set(null);
    }

    @Override
    public void sendText(String text) {
        // Without a chat provider the text is dropped; success and failure of the send are only
        // logged.
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            LiveMeetManager.getInstance().getChatProvider().sendText(text, null, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e(LOG_TAG, "sendChat(), code={}, message={}", error.getCode(), error.getMessage());
                }

                @Override
                public void onCompleted(Void result) {
                    Log.d(LOG_TAG, "sendChat(), success={}", result);
                }
            });
        }
    }

    @Override
    public void attachFile(FileInfo file) {
        if (LiveMeetManager.getInstance().getChatProvider() != null) {
            LiveMeetManager.getInstance().getChatProvider().sendFile(file, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e(LOG_TAG, "sendChat(), code={}, message={}", error.getCode(), error.getMessage());
                }

                @Override
                public void onCompleted(Void result) {
                    Log.d(LOG_TAG, "sendChat(), success={}", result);
                }
            });
        }
    }

    @Override
    public boolean canSend() {
        // presenters and hosts are checked against a different setting than attendees
        if (LiveMeetManager.getInstance().isPresenter() || LiveMeetManager.getInstance().isHost()) {
            // session is set in initialize, so this must not run before it.
            return session.getCurrentGroup().isHostPresenterChatEnabled();
        } else {
            return session.getCurrentGroup().isAttendeeChatEnabled();
        }

    }

    @Override
    public void onFileResult(String sharePath,FileResource resource, FileItem fileItem) {
        // A null resource returns at once, so no progress indicator is shown.
        if (resource == null) return;

        String fullName = resource.getFullName();
        if (shareManager != null) {
            if (view != null) {
                view.showProgress();
            }
            shareManager.fetchPublicViewUrl(resource, new Listener() {
                @Override
                public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(LOG_TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    // Builds base URL + "/board/" + boardId + sharePath, then appends downloadUrl
                    // from its last "&t=" on; for boardId "B1", sharePath "/f" and a downloadUrl
                    // ending "?id=2&t=abc", the result ends "/board/B1/f&t=abc".
                    String url = AppContext.getInstance().getBaseUrl()+ "/board/" + boardId + sharePath;
                    url = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.openShareUrl(url, fullName, fileItem);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(LOG_TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        // On failure the resource's own URL is opened when it has one; an error is
                        // shown only when that URL is empty.
                        String url = resource.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            view.showError(errorCode, message);
                        } else {
                            view.openShareUrl(url, fullName, resource.getResourceFile());
                        }
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void onSearchResults(String sharePath,List<BinderPage> list, boolean isMedia) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only the first page names the download, although the whole list is exported.
        final BinderPage page = list.get(0);
        FileItem item = page.getFileResource();
        // Name derivation: a missing or empty file name falls back to the page sequence, page
        // types 70 and 20 add an extension, and non-media output keeps only the part before the
        // first dot plus ".pdf". For example, "plan.v2.docx" becomes "plan.pdf", and an unnamed
        // page with sequence 5 and type 20 becomes "5.html", or "5.pdf" when isMedia is false.
        String fullName = (item != null) ? item.getName() : "";
        if (TextUtils.isEmpty(fullName)) {
            fullName = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            fullName = fullName + ".mp4";
        }
        if (page.getPageType() == 20) {
            fullName = fullName + ".html";
        }
        if (!isMedia) {
            if (fullName.contains(".")) {
                fullName = fullName.substring(0, fullName.indexOf("."));
            }
            fullName = fullName + ".pdf";
        }
        final FileItem fileResources = item;
        final String downloadName = fullName;
        if (view != null) {
            view.showProgress();
        }
        BoardInteractor fileDownloader = new BinderFileFolderInteractorImpl();
        // The downloader is bound to shareManager's board info, so this needs initialize to have
        // run and cleanup not yet.
        fileDownloader.subscribeEvents(shareManager.getBoardInfo(), null, null);
        fileDownloader.exportBinders(null, list, new Listener() {
            @Override
            public void onDone(String viewUrl, String photoUrl, String downloadUrl) {
                Log.d(LOG_TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, photoUrl, downloadUrl);
                // Same URL construction as in onFileResult: the server base, board id and share
                // path, plus the tail of downloadUrl starting at its last "&t=".
                String url = AppContext.getInstance().getBaseUrl() + "/board/" + boardId + sharePath;
                url = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());

                if (view != null) {
                    view.hideProgress();
                    view.openShareUrl(url, downloadName, fileResources);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    // Unlike onFileResult, an export failure has no fallback URL and shows the
                    // error.
                    view.showError(errorCode, message);
                }
            }
        });

    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantEvent evt) {
        // The three chat codes map to added, updated and removed messages, with the payload cast
        // to a ChatMessage list; other codes are ignored.
        int code = evt.getCode();
        switch (code) {
            case 2058:
                if (view != null) {
                    view.onElementsAdded((List<ChatMessage>) evt.participant);
                }
                break;
            case 2059:
                if (view != null) {
                    view.onElementsUpdated((List<ChatMessage>) evt.participant);
                }
                break;
            case 2060:
                if (view != null) {
                    view.onElementsRemoved((List<ChatMessage>) evt.participant);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.UserEvent event) {
        int code = event.getCode();
        switch (code) {
            case 1034:
                // Host mode is pushed to the view only while a meeting is in progress.
                if (view != null && LiveMeetManager.getInstance().isMeetInProgress()) {
                    view.setHostMode(LiveMeetManager.getInstance().isHost());
                }
                break;
        }
    }

    @Override
    public List<SignatureElement> getPageElements(BinderPage page) {
        // A new page interactor is attached to the page for each call.
        BinderInteractor interactor = new PageInteractorImpl();
        interactor.attachPage(page, null);
        interactor.retrieveElements(new ResultCallback<List<SignatureElement>>() {

            @Override
            public void onSuccess(List<SignatureElement> data) {
                // Stores the retrieved list in the shared reference read at the end of
                // getPageElements.
                elements.set(data);
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(LOG_TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        // Returns the list held in the shared reference when this line runs; it is null before any
        // successful retrieval and after cleanup.
        return elements.get();
    }

}
