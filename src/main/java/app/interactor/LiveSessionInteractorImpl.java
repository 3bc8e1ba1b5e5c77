/*
 * Holds the client-side state of one live meeting and turns server answers into listener
 * callbacks. startMeet, or joinMeet by way of JoinQueryCallback and JoinLoadCallback, sends the
 * request; on success parseSession records board_id and meet_key, subscribeAll hooks session
 * events and chat, and the session-ready event then subscribes to the roster and files lists.
 * Roster, file and page pushes update rosters, files, pages and pagesById before reaching the
 * participant, page and share listeners. Most commands are single requests mapped onto a
 * ResultCallback, and postServerLog mirrors events to the server under ServerLogPolicy. init must
 * run first; cleanup drops subscriptions and listeners.
 */
package app.interactor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.meetsdk.ShareSession;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import app.model.Envelope;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.KeyValue;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.util.CollectionUtils;
import meet.session.MeetParams;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the default EventBus in init and unregistered in cleanup; onSubscribeEvent is
 * its only subscriber method. Most state below is filled only after init and a successful start or
 * join.
 */
public class LiveSessionInteractorImpl
        implements LiveSessionInteractor {
    /**
     * JoinQueryCallback and JoinLoadCallback also log under this tag.
     */
    static final String TAG = "LiveSessionInteractorImpl";
    private SdkClient apiClient;
    private Board binder;
    private List<PageChangeListener> pageListeners;
    private SessionStateListener sessionStateListener;
    private SaveFilesListener saveFilesListener;
    private SaveMeetFilesHandler saveMeetFilesHandler;
    private ParticipantListener participantListener;
    private ShareStateListener shareStateListener;
    private String sessionId;
    private LiveSessionEvents sessionEvents;
    private Roster presenterRoster;
    /**
     * Keyed by file id. The LinkedHashMap keeps first-insertion order, so getFiles lists files in
     * the order they were first seen, and putting an existing id again does not move it.
     */
    private Map<String, FileItem> files;
    /**
     * Ordered list handed to page listeners and returned as-is by getPages. It holds BinderPage
     * objects only, while the lists passed to result callbacks may also contain FileItem entries.
     */
    private final List<Entity> pages;
    /**
     * Set only as a side effect of isTalvaVia. getCurrentPage returns it only while an equal
     * page is still in pages.
     */
    private BinderPage currentPage = null;
    /**
     * Page lookup by id. It normally mirrors pages, but getSharingPage can add placeholder pages
     * here that never enter pages.
     */
    private Map<String, BinderPage> pagesById;
    /**
     * Set once in init and reused for every chat subscription; cancelChatRequest unregisters it
     * without clearing it.
     */
    private String commentsRequestId;
    /**
     * Regenerated by each retrievePages call and set to null when its listener is unregistered.
     */
    private String pagesRequestId;
    private String rosterRequestId;
    private String binderId;
    private SessionParticipant myRoster;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread must have one. postServerLog posts log sends here when it is called off the main
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Participants keyed by participant id, and the source for getParticipants, getRoster,
     * findRosterByKey and the video and audio checks. Roster ADD pushes, the full roster list and
     * getMyRoster add to it; only DELETE operations remove from it.
     */
    private HashMap<String, Roster> rosters = new HashMap<>();
    /**
     * Page id of the last onPageLoaded that was classified as co-browse; onPageChanged for the
     * same id reports co-browse stopped and clears it.
     */
    private String coBrowsePageId;
    /**
     * Becomes true with the first non-empty comments list and is never set back to false in this
     * class.
     */
    private boolean chatLoaded;
    /**
     * Decides whether postServerLog sends anything; roster, host and presenter changes feed it.
     */
    private final ServerLogPolicy logPolicy = new ServerLogPolicy();

    private boolean videoConfActive;
    /**
     * videoActive and audioActive hold the last values computed by checkVideoAudioStatus, so that
     * method reports only false-to-true transitions.
     */
    private boolean videoActive;
    private boolean audioConfActive;
    private boolean audioActive;
    private boolean screenShareActive;

    /**
     * apiClient stays null until init, so postServerLog and the apiClient-guarded queries return
     * early or give false until then.
     */
    public LiveSessionInteractorImpl() {
        Log.w(TAG, "LiveSessionInteractorImpl constructor");
        this.pageListeners = new ArrayList<>();
        this.pages = new ArrayList<>();
        this.files = new LinkedHashMap<>();
        this.pagesById = new HashMap<>();
    }

    /**
     * Applies incremental roster operations from a subscription push. Entries without an id are
     * skipped, and operations other than UPDATE, ADD and DELETE match no case and have no effect.
     */
    private void handleRostersUpdate(ResponseData response) {
        for (ResponseData roster : response.getList("rosters")) {
            final String rosterItemId = roster.getString("id");
            if (TextUtils.isEmpty(rosterItemId)) {
                Log.e(TAG, "handleRostersUpdated, invalid RosterId");
                continue;
            }
            final String operation = roster.getString("operation");
            Log.d(TAG, "handleRostersUpdated rosterId=" + rosterItemId + " operation=" + operation);
            switch (operation) {
                case "UPDATE":
                    onRosterUpdated(rosterItemId);
                    break;
                case "ADD":
                    onRosterEnter(rosterItemId);
                    break;
                case "DELETE":
                    onRosterLeft(rosterItemId);
                    break;
            }
        }
    }

    /**
     * Finds the participant through the id that SessionParticipant.findId derives from the roster
     * item id. When none is cached, a new SessionParticipant goes to the listener but is not
     * stored in rosters, so getParticipants will not list it.
     */
    private void onRosterUpdated(final String rosterItemId) {
        Log.d(TAG, "onRosterUpdated rosterId= " + rosterItemId);
        final String participantId = SessionParticipant.findId(apiClient, binderId, rosterItemId);
        Roster participant = rosters.get(participantId);
        if (participant == null) {
            Log.e(TAG, "onRosterUpdated can't find participant with Id=" + rosterItemId);
            participant = new SessionParticipant(apiClient, binderId, rosterItemId);
        } else {
            Log.d(TAG, "onRosterUpdate, find the roster!!!");
        }
        // getMyRoster can add the current user's participant to rosters as a side effect of this
        // log line.
        Log.d(TAG, "onRosterUpdated myRosterId=" + getMyRoster().getId());

        // Runs before the listener call, so Video or Audio share-started events are delivered
        // ahead of the participant update.
        checkVideoAudioStatus();
        if (participantListener != null) {
            participantListener.onParticipantUpdated(participant);
        }
        postServerLog(TAG, "onRosterUpdated participant=" + participant.toDebugString() + " participant count=" + rosters.size());
    }

    /**
     * Listeners hear about each removed file in list order, one file at a time.
     */
    private void onFilesRemoved(List<FileItem> removedFiles) {
        for (FileItem file : removedFiles) {
            files.remove(file.getId());
            for (PageChangeListener listener : pageListeners) {
                listener.onFileRemoved(file);
            }
        }
    }

    /**
     * Reports the chat share at most once. The first push with a non-empty comments list fires
     * onShareStarted(Chat) and sets chatLoaded, and later pushes change nothing. chatLoaded is set
     * even when no share listener is attached, so a listener attached later never sees that event.
     */
    private void handleComments(ResponseData response) {
        List<ResponseData> comments = response.getList("comments");
        if (!chatLoaded && comments != null && comments.size() != 0) {
            if (shareStateListener != null) {
                shareStateListener.onShareStarted(ShareSession.ShareType.Chat);
            }
            chatLoaded = true;
        }
    }

    private void logEvent(String event) {
        postServerLog("LiveSessionInteractorImpl", event);
    }

    /**
     * Stores each updated file under its id and notifies listeners once per file. These entries
     * are the objects already held in files, already changed by handlePagesUpdate.
     */
    private void updateFiles(List<FileItem> files2) {
        for (FileItem file : files2) {
            files.put(file.getId(), file);
            for (PageChangeListener listener : pageListeners) {
                listener.onFileUpdated(file);
            }
        }
    }

    /**
     * Replaces binderId, binder and sessionId from a start or join response. Until this runs
     * binderId is null, so postServerLog drops its logs and the getters guarded on binderId return
     * null or false.
     */
    private void parseSession(ResponseData response) {
        binderId = response.getString("board_id");
        binder = new Board();
        binder.setObjectId(binderId);
        sessionId = response.getString("meet_key");
        Log.w(TAG, "parseAndSubscribeSession mBinderId=" + binderId + " mSessionId=" + sessionId);
    }

    /**
     * Reads the desktop_share__is_cobrowsing credential of the current board. It is used to tell
     * co-browse from screen share for the same shared page.
     */
    private boolean isCoBrowsing() {
        return apiClient.checkCredentials(binderId, null, "desktop_share__is_cobrowsing");
    }

    /**
     * Subscribes to the board's comments under commentsRequestId, which init sets, so init must
     * run first. The listener is registered under that id before the request is handed to
     * apiClient.cancelRequest, and both callbacks treat a successful response the same way.
     */
    private void subscribeChatMessages() {
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(commentsRequestId);
        req.setObjectId(getBinderId());
        req.setSubscribe(true);
        req.put("property", "comments");
        apiClient.registerListener(commentsRequestId, new SdkClient.FailureCallback() {

            @Override
            public void onFailure(ApiResponse response, String reason) {
                if (response.isSuccess()) {
                    handleComments(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onResponse invalid response!");
                }
            }

            @Override
            public void onError(ApiResponse response, String errorMessage) {
                if (response.isSuccess()) {
                    handleComments(response.getData());
                } else {
                    Log.w(TAG, "subscribeChatMessages onExecute error!");
                }
            }
        });
        apiClient.cancelRequest(req);
    }

    /**
     * Adds new pages to pagesById and pages, prunes overdue server pages, then notifies listeners
     * with what is left of pages2. Pages pruned here that were already in pages are removed
     * without any onPagesDeleted call.
     */
    private void onPagesCreated(List<BinderPage> pages2) {
        int numPages = pages2.size();
        Log.i(TAG, "onBinderPagesCreated pages=" + numPages);
        postServerLog(TAG, "onBinderPagesCreated pages=" + numPages);
        for (BinderPage p : pages2) {
            BinderPage page = p;
            Log.d(TAG, "onBinderPagesCreated page=" + page);
            pagesById.put(page.getId(), page);
            pages.add(page);
        }

        // Runs after the new pages are stored, so they compete with existing ones; it may remove
        // entries from pages2 itself.
        removeOverduePages(pages2);

        // The pruning above can empty pages2, for example when the only new page is a server page
        // older than an existing one, and listeners are then not called.
        if (!pages2.isEmpty()) {
            for (PageChangeListener listener : pageListeners) {
                listener.onPagesAdded(pages2);
            }
        }
    }

    /**
     * Builds the LiveSessionEvents instance and all its listeners once per instance; later calls
     * only subscribe again. cleanup sets sessionEvents to null, so the next call after cleanup
     * builds a fresh set of listeners.
     */
    private void subscribeEvents() {
        Log.w(TAG, "subscribeEvents");
        if (sessionEvents == null) {
            sessionEvents = new LiveSessionEvents(apiClient, binderId);

            sessionEvents.setMeetingListener(new LiveSessionEvents.MeetingListener() {
                @Override
                public void onStateUpToDate() {
                    Log.w(TAG, "subscribeEvents->onSessionReady");
                    postServerLog(TAG, "onSessionReady retrieve pages");

                    // Both subscriptions start before onSessionReady is reported. retrievePages
                    // gets no result callback, so the initial files list only fills pages,
                    // pagesById and files, and no listener is called for it.
                    subscribeRosterList();
                    retrievePages(null);

                    if (sessionStateListener != null) {
                        sessionStateListener.onSessionReady(sessionId);
                    }
                }

                @Override
                public void onSessionEnded() {
                    Log.w(TAG, "onSessionEnded ");
                    postServerLog(TAG, "onSessionEnded");
                    // With a save-files listener, the end is not reported right away. The handler
                    // goes to saveFiles and can also be reached through
                    // notifySaveMeetFilesHandler; only a true result reports onSessionEnded, and a
                    // false one leaves the end unreported. Without such a listener the end is
                    // reported at once.
                    if (saveFilesListener != null) {
                        saveMeetFilesHandler = new SaveMeetFilesHandler() {
                            @Override
                            public void onResult(boolean result) {
                                Log.i(TAG, "SaveMeetFilesHandler: result={}", result);
                                if (sessionStateListener != null && result) {
                                    sessionStateListener.onSessionEnded();
                                }
                            }
                        };
                        saveFilesListener.saveFiles(getSessionId(), saveMeetFilesHandler);
                    } else {
                        if (sessionStateListener != null) {
                            sessionStateListener.onSessionEnded();
                        }
                    }
                }

                @Override
                public void onLockChanged() {
                    postServerLog(TAG, "onSessionLockStateChange");
                    if (sessionStateListener != null) {
                        sessionStateListener.onLockChanged();
                    }
                }

                @Override
                public void onExpired() {
                    Log.w(TAG, "onSessionExpired ");
                    postServerLog(TAG, "onSessionExpired");

                    if (sessionStateListener != null) {
                        sessionStateListener.onSessionExpired();
                    }
                }

                @Override
                public void onConferenceStarted() {
                    Log.w(TAG, "onSessionUpdated ");
                    if (sessionStateListener != null) {
                        sessionStateListener.onSessionUpdated();
                    }
                }

                @Override
                public void onElapsedTime(long timeInSeconds) {
                    Log.w(TAG, "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
                    postServerLog(TAG, "onSessionTimeEasped timeInSeconds=" + timeInSeconds);

                    if (sessionStateListener != null) {
                        sessionStateListener.onElapsedTime(timeInSeconds);
                    }
                }

                @Override
                public void onHostChanged() {
                    // The log policy is updated before the log call, so a participant who has just
                    // become host already has server logging switched on for this message.
                    logPolicy.setHost(isHost());
                    postServerLog(TAG, "onPresenterChange");
                    if (participantListener != null) {
                        participantListener.onHostChanged();
                    }
                }

                @Override
                public void onPresenterChanged() {
                    // Same order as onHostChanged, applied to the presenter flag.
                    logPolicy.setPresenter(isPresenter2());
                    postServerLog(TAG, "onPresenterChange");
                    if (participantListener != null) {
                        participantListener.onPresenterChanged();
                    }
                }
            });

            sessionEvents.setConnectionListener(new LiveSessionEvents.ConnectionListener() {
                // Per-listener flag, set by the first disconnect and never cleared. After that
                // every onReconnected is reported, and a reconnect before any disconnect is not.
                boolean isDisconnected = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected ");
                    postServerLog(TAG, "onDisconnected");
                    if (sessionStateListener != null) {
                        sessionStateListener.onDisconnected();
                    }
                    isDisconnected = true;
                }

                @Override
                public void onTimeout() {
                    Log.d(TAG, "onReconnectingTimeout");
                    postServerLog(TAG, "onReconnectingTimeout");
                    if (sessionStateListener != null) {
                        sessionStateListener.onReconnectingTimeout();
                    }
                }

                @Override
                public void onReconnected() {
                    Log.d(TAG, "onReconnected ");
                    postServerLog(TAG, "onReconnected isDisconnected=" + isDisconnected);
                    if (sessionStateListener != null && isDisconnected == true) {
                        sessionStateListener.onReconnected();
                    }
                }
            });

            sessionEvents.setAudioListener(new LiveSessionEvents.AudioListener() {
                @Override
                public void onAudioStarted() {
                    postServerLog(TAG, "onAudioConfStarted");
                    audioConfActive = true;
                }

                @Override
                public void onAudioEnded() {
                    postServerLog(TAG, "onAudioConfEnded");
                    audioConfActive = false;
                }

                @Override
                public void onAudioUpdated() {
                    postServerLog(TAG, "onAudioConfUpdated");
                    audioConfActive = true;
                }

                @Override
                public void onAudioMuted() {
                    postServerLog(TAG, "onAudioMutedByHost");
                }

                @Override
                public void onAudioUnmuted() {
                    postServerLog(TAG, "onAudioUnmutedByHost");
                }
            });

            sessionEvents.setVideoListener(new LiveSessionEvents.VideoListener() {
                @Override
                public void onVideoConfStarted() {
                    postServerLog(TAG, "onVideoConfStarted");
                    videoConfActive = true;
                }
            });

            sessionEvents.setDocumentShareListener(new LiveSessionEvents.DocumentShareListener() {

                @Override
                public void onPageLoaded(String pageItemId) {
                    // Each loaded page is reported as one share start. It counts as co-browse when
                    // the board credential says so, and its id is then kept for the matching stop;
                    // otherwise it counts as a screen share.
                    if (isCoBrowsing()) {
                        Log.d(TAG, "onCoBrowseStarted");
                        postServerLog(TAG, "onCoBrowseStarted pageItemId=" + pageItemId);
                        coBrowsePageId = pageItemId;
                        if (shareStateListener != null) {
                            shareStateListener.onShareStarted(ShareSession.ShareType.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStarted");
                        postServerLog(TAG, "onScreenShareStarted pageItemId=" + pageItemId);
                        if (shareStateListener != null) {
                            shareStateListener.onShareStarted(ShareSession.ShareType.ScreenShare);
                        }
                    }
                }

                @Override
                public void onPageChanged(String pageItemId) {
                    // A stop counts as co-browse only when the page id matches the remembered one.
                    // Any other id is reported as a screen share stop, including when no co-browse
                    // id is remembered.
                    if (coBrowsePageId != null && coBrowsePageId.equals(pageItemId)) {
                        Log.d(TAG, "onCoBrowseStopped");
                        postServerLog(TAG, "onCoBrowseStopped pageItemId=" + pageItemId);
                        coBrowsePageId = null;
                        if (shareStateListener != null) {
                            shareStateListener.onShareStopped(ShareSession.ShareType.CoBrowse);
                        }
                    } else {
                        Log.d(TAG, "onScreenShareStopped");
                        postServerLog(TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                        if (shareStateListener != null) {
                            shareStateListener.onShareStopped(ShareSession.ShareType.ScreenShare);
                        }
                    }
                }

                @Override
                public void onPageError() {
                    postServerLog(TAG, "onScreenSharePaused");
                }

                @Override
                public void onDocumentShareUpdated() {
                    postServerLog(TAG, "onScreenShareConfUpdated");
                    screenShareActive = true;
                }

                @Override
                public void onDocumentShareStarted() {
                    postServerLog(TAG, "onScreenShareConfStarted");
                    screenShareActive = true;
                }

                @Override
                public void onPageSharingStopped() {
                    postServerLog(TAG, "onScreenShareResumed");
                }

                @Override
                public void onDocumentShareEnded() {
                    postServerLog(TAG, "onScreenShareConfEnded");
                    screenShareActive = false;
                }
            });

            sessionEvents.setPageSharingListener(new LiveSessionEvents.PageSharingListener() {
                @Override
                public void onPageSharingSwitched() {

                    // TalvaVia start is reported only when a non-server page is shared.
                    // isTalvaVia also records that page as the current page.
                    if (isTalvaVia()) {
                        Log.d(TAG, "onPageSharingSwitched fileShareStarted");
                        postServerLog(TAG, "onPageSharingSwitched fileShareStarted");
                        if (shareStateListener != null) {
                            shareStateListener.onShareStarted(ShareSession.ShareType.TalvaVia);
                        }
                    } else {
                        postServerLog(TAG, "onPageSharingSwitched there isn't sharing Page");
                        Log.i(TAG, "onPageSharingSwitched there isn't sharing page!!!");
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    postServerLog(TAG, "onPageSharingStopped");
                    // The stop is reported only when isTalvaVia is now false, and that call can
                    // also update currentPage.
                    if (shareStateListener != null && !isTalvaVia()) {
                        shareStateListener.onShareStopped(ShareSession.ShareType.TalvaVia);
                    }
                }

                @Override
                public void onLaserPointCleared(String pageItemId) {
                }

                @Override
                public void onLaserPointMoved(String pageItemId,
                                              long x,
                                              long y) {
                }

                @Override
                public void onVideoStatusUpdated(String pageId,
                                                 int state,
                                                 long time) {
                }
            });

            sessionEvents.setRecordingListener(new LiveSessionEvents.RecordingListener() {
                @Override
                public void onRecordingUpdated(int state) {
                    Log.d(TAG, "onRecordStateChanged state=" + state);
                    postServerLog(TAG, "onRecordStateChanged state=" + state);
                    if (sessionStateListener != null) {
                        sessionStateListener.onRecordingUpdated(state);
                    }
                }
            });
        }
        // Runs on every call, including calls that reuse the existing listeners.
        sessionEvents.subscribeEvents();
    }

    /**
     * Removes the deleted pages from both page collections, then notifies a snapshot of the
     * listeners.
     */
    private void onPagesDeleted(List<BinderPage> pages2) {
        int numPages = pages2.size();
        Log.i(TAG, "onBinderPagesDeleted pages=" + numPages);
        postServerLog(TAG, "onBinderPagesDeleted pages=" + numPages);
        // Copying pageListeners lets a listener add or remove listeners from inside onPagesDeleted
        // without disturbing the loop. The numPages capacity is only an initial size hint.
        List<PageChangeListener> listeners = new ArrayList(numPages);
        listeners.addAll(pageListeners);

        for (BinderPage p : pages2) {
            BinderPage page = p;
            Log.d(TAG, "onBinderPagesDeleted page=" + page);
            pagesById.remove(page.getId());
            pages.remove(page);
        }
        for (PageChangeListener listener : listeners) {
            listener.onPagesDeleted(pages2);
        }
    }

    /**
     * Replaces any earlier roster subscription with one under a new random id. The first answer
     * (onFailure) is handled as the full roster list and later pushes (onError) as incremental
     * operations.
     * Failed responses are dropped without logging.
     */
    private void subscribeRosterList() {
        logEvent("subscribeRosterList");
        // Unregisters the previous roster listener first, so only the newest subscription id has a
        // listener.
        cancelRosterRequest();
        Request req = new Request("RETRIEVE_LIST");
        rosterRequestId = UUID.randomUUID().toString();
        req.setRequestId(rosterRequestId);
        req.setObjectId(binderId);
        req.put("property", "rosters");
        req.setSubscribe(true);
        apiClient.registerListener(rosterRequestId, new SdkClient.FailureCallback() {

            @Override
            public void onFailure(ApiResponse response, String reason) {
                if (!response.isSuccess()) {
                    return;
                }
                handleRostersResponse(response.getData());
            }

            @Override
            public void onError(ApiResponse response, String errorMessage) {
                if (!response.isSuccess()) {
                    return;
                }
                handleRostersUpdate(response.getData());
            }
        });
        apiClient.cancelRequest(req);
    }

    /**
     * Runs after a successful start or join. The roster and files subscriptions are not started
     * here but from onStateUpToDate.
     */
    private void subscribeAll() {
        subscribeEvents();
        subscribeChatMessages();
    }

    /**
     * commentsRequestId is kept, so a later subscribeChatMessages reuses the same id.
     */
    private void cancelChatRequest() {
        if (commentsRequestId != null) {
            apiClient.unregisterListener(commentsRequestId);
        }
    }

    /**
     * Unregisters and forgets the current files subscription; a null or empty id means there is
     * nothing to cancel.
     */
    private void cancelPagesRequest() {
        if (!TextUtils.isEmpty(pagesRequestId)) {
            apiClient.unregisterListener(pagesRequestId);
            pagesRequestId = null;
        }
    }

    /**
     * Adds a participant for a roster ADD. If rosters already holds one for the derived id, it
     * returns before the audio and video check and without a join event, so duplicate ADD pushes
     * are reported once.
     */
    private void onRosterEnter(final String rosterItemId) {
        Log.d(TAG, "onRosterEnter rosterId= " + rosterItemId);
        final String participantId = SessionParticipant.findId(apiClient, binderId, rosterItemId);
        Roster participant = rosters.get(participantId);
        if (participant != null) {
            return;
        }
        participant = new SessionParticipant(apiClient, binderId, rosterItemId);
        // Stored under the new participant's getId(), while the lookup above uses the id that
        // findId returns for the roster item id.
        rosters.put(participant.getId(), participant);

        checkVideoAudioStatus();

        if (participantListener != null) {
            participantListener.onParticipantJoined(participant);
        }
        postServerLog(TAG, "onRosterEnter participant=" + participant.toDebugString() + " rosterId=" + rosterItemId + " participant count=" + rosters.size());
    }

    /**
     * Builds a POST_LOG request whose log array holds one entry with the platform and the
     * LogMessage text. If building that entry throws, the array is sent empty. Failed responses
     * are only logged locally and are not sent again.
     */
    private void sendServerLog(String tag,
                               String message) {
        Request req = new Request("POST_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        JSONArray logs = new JSONArray();
        try {
            JSONObject log = new JSONObject();
            log.put("platform", "Android");
            LogMessage logMessage = new LogMessage(tag, message);
            log.put("message", logMessage.toString());
            logs.put(log);
        } catch (JSONException e) {
            Log.w(TAG, "", (Throwable)e);
        }
        req.put("log", logs);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (!response.isSuccess()) {
                    Log.e(TAG, "postServerLog->onResponse error=" + response.getErrorMessage());
                }
            }
        });
    }

    // Keeps only the newest desktop share page; older ones are dropped as overdue.
    private void removeOverduePages(List<? extends Entity> pages2) {
        // Trace with two server pages, A created at 100 and B at 200. If A is seen first,
        // lastNPagesPage becomes A; at B no swap happens, A is removed and B is kept. If B comes
        // first, the swap makes lastNPagesPage A before the removal, so B is still kept. With
        // equal times, the page seen earlier in iteration order is removed.
        BinderPage lastNPagesPage = null;
        // Iterates over a copy because pagesById is modified inside the loop.
        List<BinderPage> pageList = new ArrayList(pagesById.values());
        for (BinderPage page2 : pageList) {
            // Only server pages take part; other pages are never removed here.
            if (!page2.isServerPage()) {
                continue;
            }

            if (lastNPagesPage != null) {
                if (lastNPagesPage.getCreatedTime() > page2.getCreatedTime()) {
                    BinderPage page = lastNPagesPage;
                    lastNPagesPage = page2;
                    page2 = page;
                }

                Log.i(TAG, "Newer DS page(id={}) exist, page(id={}) is overdue",
                        page2.getId(), lastNPagesPage.getId());
                pagesById.remove(lastNPagesPage.getId());
                pages.remove(lastNPagesPage);
                // The caller's list drops the page too. onPagesCreated relies on this before
                // notifying listeners, and handlePagesResponse before handing its list to result.
                pages2.remove(lastNPagesPage);
            }

            lastNPagesPage = page2;
        }
    }

    private void cancelRosterRequest() {
        if (rosterRequestId != null) {
            apiClient.unregisterListener(rosterRequestId);
            rosterRequestId = null;
        }
    }

    /**
     * EventBus handler registered in init. It handles only envelopes with code 506, and only while
     * this user is presenter. The payload is cast to Long and unboxed, so it must be a non-null
     * Long, and start is used as the state.
     */
    @Subscribe
    public void onSubscribeEvent(Envelope envelope) {
        if (envelope.getCode() != 506) {
            return;
        }
        if (!isPresenter2()) {
            return;
        }
        long time = (Long) envelope.getPayload();
        int state = envelope.start;
        // Without a shared page nothing is sent, and the update goes out with no result callback.
        BinderPage page = getSharingPage();
        if (page != null) {
            setVideoStatus(page.getId(), state, time, null);
        }
    }

    /**
     * Marks the file with status 40, the same value an upload ERROR sets, and notifies every page
     * listener. A null file is still passed to the listeners.
     */
    private void notifyFileConvertFailed(FileItem file) {
        Log.d(TAG, "notifyFileConvertFailed, file={}", file);
        if (file != null) {
            file.setStatus(40);
        }
        for (PageChangeListener listener : pageListeners) {
            listener.onFileConvertFailed(file);
        }
    }

    /**
     * Looks up the user board for a meet key. An empty key returns without calling result, so a
     * joinMeet with an empty id never sends its join request and never calls back.
     */
    private void queryMeet(String meetSsk, ResultCallback<UserBinder> result) {
        if (TextUtils.isEmpty(meetSsk)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        Request req = new Request("USER_QUERY_USERBOARD_BY_MEET_KEY");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(apiClient.getSessionId());
        req.put("meet_key", meetSsk);
        req.put("query_local", true);

        Log.d(TAG, "queryMeet(), req={}", req);

        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                // A success response without data yields onSuccess(null), and JoinQueryCallback
                // then takes the plain join path. The binder's board id comes from
                // apiClient.getSessionId(), not from the response.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    String binderId = null;
                    ResponseData data = response.getData();
                    UserBinder userBinder = null;
                    if (data != null) {
                        binderId = data.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(binderId);
                        userBinder.setBoardId(apiClient.getSessionId());
                    }
                    if (result != null) {
                        result.onSuccess(userBinder);
                    }
                } else {
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Handles updates of the "files" list; each entry carries an "id" or a
     * "page_id" and an "operation".
     */
    private void handlePagesUpdate(ApiResponse response) {
        // Sorts each pushed entry into a list by kind, then applies them in a fixed order: added
        // files, updated files, removed files, created pages, deleted pages. A non-success
        // response is ignored without logging.
        Log.d(TAG, "handlePagesUpdate response=" + response);
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<FileItem> filesV2 = new ArrayList<>();
            List<FileItem> filesV3 = new ArrayList<>();
            List<FileItem> removedFiles = new ArrayList<>();
            List<BinderPage> pages2 = new ArrayList<>();
            List<BinderPage> updatedPages2 = new ArrayList<>();
            List<BinderPage> deletedPages = new ArrayList();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> fileList = data.getList("files");
                if (fileList != null) {
                    for (ResponseData element2 : fileList) {
                        ResponseData file = element2;
                        final String fileId = file.getString("id");
                        final String op = file.getString("operation");
                        final ResponseData event = file.getObject("event");

                        // ADD reuses a file already in files, so a repeated ADD announces the same
                        // object again and does not create a second one. New files enter files
                        // only in onFilesAdded.
                        if ("ADD".equals(op)) {
                            FileItem entity = files.get(fileId);
                            if (entity == null) {
                                entity = new FileItem();
                                entity.setId(fileId);
                                entity.setBoardId(binderId);
                            }
                            filesV2.add(entity);
                        } else if ("UPDATE".equals(op)) {
                            // UPDATE for a file id that is not in files is skipped entirely.
                            FileItem entity = files.get(fileId);
                            if (entity == null) {
                                continue;
                            }

                            if (event != null) {
                                String name = event.getString("name");
                                if ("FILE_UPLOAD".equals(name)) {
                                    // Upload events set the status. UPLOADING gives 10 plus the
                                    // reported progress, DONE gives 30 with progress 100, and
                                    // ERROR gives 40; other upload states leave the status as it
                                    // was.
                                    String status = event.getString("upload_status");
                                    if ("UPLOADING".equals(status)) {
                                        float progress = (float) event.getDouble("progress");
                                        entity.setStatus(10);
                                        entity.setProgress(progress);
                                    } else if ("DONE".equals(status)) {
                                        entity.setStatus(30);
                                        entity.setProgress(100.0F);
                                    } else if ("ERROR".equals(status)) {
                                        entity.setStatus(40);
                                    }
                                } else if ("FILE_CONVERT_STATUS_CHANGED".equals(name)) {
                                    int convStatus = event.getInt("file_convert_status");
                                    // A conversion status of 40 or more counts as failure. For
                                    // example, 40 or 50 fires notifyFileConvertFailed at once,
                                    // before the later onFileUpdated for the same file.
                                    if (convStatus >= 40) {
                                        notifyFileConvertFailed(entity);
                                    }
                                }
                            }

                            filesV3.add(entity);
                        } else if ("DELETE".equals(op)) {
                            // DELETE removes the file from files right away; an id that is not
                            // present is ignored.
                            FileItem file2 = files.remove(fileId);
                            if (file2 != null) {
                                removedFiles.add(file2);
                            }
                        } else if ("PAGE_CREATE".equals(op)) {
                            // PAGE_CREATE only creates pages not yet in pagesById, so a repeated
                            // create for the same page_id is dropped.
                            final String pageId = file.getString("page_id");
                            BinderPage pageV2 = pagesById.get(pageId);
                            if (pageV2 == null) {
                                pageV2 = new BinderPage();
                                pageV2.setId(pageId);
                                pageV2.setObjectId(binderId);
                                pages2.add(pageV2);
                            }
                        } else if ("PAGE_UPDATE".equals(op)) {
                            final String pageId = file.getString("page_id");
                            BinderPage pageV2 = pagesById.get(pageId);
                            if (pageV2 != null) {
                                updatedPages2.add(pageV2);
                            }
                        } else if ("PAGE_DELETE".equals(op)) {
                            final String pageId = file.getString("page_id");
                            BinderPage pageV2 = pagesById.get(pageId);
                            if (pageV2 != null) {
                                deletedPages.add(pageV2);
                            }
                        }
                    }
                }
            }

            // Each group is dispatched only when it is non-empty, so listeners never receive empty
            // lists from here.
            if (!filesV2.isEmpty()) {
                onFilesAdded(filesV2);
            }
            if (!filesV3.isEmpty()) {
                updateFiles(filesV3);
            }
            if (!removedFiles.isEmpty()) {
                onFilesRemoved(removedFiles);
            }
            if (!pages2.isEmpty()) {
                onPagesCreated(pages2);
            }
            if (!deletedPages.isEmpty()) {
                onPagesDeleted(deletedPages);
            }
        }
    }

    /**
     * Handles the full "files" list; each file may carry its "pages".
     */
    private void handlePagesResponse(ApiResponse response, ResultCallback<List<Entity>> result) {
        Log.w(TAG, "handlePagesResponse response=" + response);
        logEvent("handlePagesResponse response=" + response);
        // A null response returns before touching state and never calls result.
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!");
            return;
        }
        // Pages, the page index and files are cleared before the status is checked, so an error
        // response leaves all three empty while result receives the error.
        pages.clear();
        pagesById.clear();
        files.clear();
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Entity> pages2 = new ArrayList();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> fileList = data.getList("files");
                if (fileList != null) {
                    for (ResponseData file2 : fileList) {
                        final String fileId = file2.getString("id");
                        FileItem file = files.get(fileId);
                        if (file == null) {
                            file = new FileItem();
                            file.setId(fileId);
                            file.setBoardId(binderId);
                            files.put(fileId, file);
                        }

                        List<ResponseData> pages3 = file2.getList("pages");
                        // A file with no pages stands in for itself in the returned list;
                        // otherwise each of its pages is listed. Example: file F with pages P1 and
                        // P2 plus file G with none gives [P1, P2, G], while pages holds only P1
                        // and P2.
                        if (pages3 == null || pages3.isEmpty()) {
                            pages2.add(file);
                        } else {
                            for (ResponseData page2 : pages3) {
                                final String pageId = page2.getString("id");
                                // A page id seen twice reuses the stored object but is added to
                                // pages2 again, so the returned list can repeat it.
                                BinderPage page = pagesById.get(pageId);
                                if (page == null) {
                                    page = new BinderPage();
                                    page.setId(pageId);
                                    page.setObjectId(binderId);
                                    pagesById.put(pageId, page);
                                    pages.add(page);
                                }
                                pages2.add(page);
                            }
                        }
                    }

                    // Pruning runs only when a files list was present, and it can remove overdue
                    // server pages from the list handed to result.
                    removeOverduePages(pages2);
                }
            }
            if (result != null) {
                result.onSuccess(pages2);
            }
        } else {
            if (result != null) {
                result.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Loads the full roster list and only adds participants it does not already hold. Entries
     * missing from the list are kept, no participant listener is told, and the audio and video
     * check runs after each new participant. The log policy is refreshed once at the end.
     */
    private void handleRostersResponse(ResponseData response) {
        for (ResponseData element2 : response.getList("rosters")) {
            ResponseData roster = element2;
            final String rosterItemId = roster.getString("id");
            if (TextUtils.isEmpty(rosterItemId)) {
                Log.e(TAG, "handleRostersResponse, invalid RosterId");
                continue;
            }
            final String participantId = SessionParticipant.findId(apiClient, binderId, rosterItemId);
            Roster participant = rosters.get(participantId);
            if (participant == null) {
                participant = new SessionParticipant(apiClient, binderId, rosterItemId);
                rosters.put(participant.getId(), participant);

                checkVideoAudioStatus();
            }
        }
        updateLogPolicy();
    }

    /**
     * Counts participants whose invite response is JOINED and passes that count minus one as the
     * roster index; with none joined, no index is set. Example: three joined gives index 2. Only
     * the first setRosterIndex call takes effect, while the host and presenter flags are refreshed
     * every time.
     */
    private void updateLogPolicy() {
        int index = 0;
        for (Roster p : rosters.values()) {
            if (((SessionParticipant)p).getInviteResponse() == SessionParticipant.InviteResponse.JOINED) {
                ++index;
            }
        }
        if (index > 0) {
            logPolicy.setRosterIndex(index - 1);
        }
        logPolicy.setHost(isHost());
        logPolicy.setPresenter(isPresenter2());
    }

    /**
     * Looks only at other participants: video when any camera is InCameraOn, audio when any audio
     * or telephony state is not None. A start event fires only on a false-to-true change. For
     * example, a remote camera turning on fires Video once, later checks while it stays on fire
     * nothing, and after all cameras go off the next one fires again. No stop events are sent.
     */
    private void checkVideoAudioStatus() {
        postServerLog(TAG, "checkVideoAudioStatus");
        boolean hasVideo = false;
        boolean hasAudio = false;

        for (Roster p : rosters.values()) {
            if (p.isMyself2()) {
                continue;
            }
            if (p.getCameraStatus() == Roster.CameraStatus.InCameraOn) {
                hasVideo = true;
            }
            if (p.getAudioStatus() != Roster.MuteState.None
                    || p.getTelephonyMuteStatus() != Roster.TelephonyMuteState.None) {
                hasAudio = true;
            }
        }

        if (!videoActive && hasVideo) {
            postServerLog(TAG, "checkVideoAudioStatus video component started");
            if (shareStateListener != null) {
                shareStateListener.onShareStarted(ShareSession.ShareType.Video);
            }
        }
        videoActive = hasVideo;

        if (!audioActive && hasAudio) {
            postServerLog(TAG, "checkVideoAudioStatus audio component started");
            if (shareStateListener != null) {
                shareStateListener.onShareStarted(ShareSession.ShareType.Audio);
            }
        }
        audioActive = hasAudio;
    }

    /**
     * The log line is built before the removal, so its participant count still includes the one
     * leaving. An unknown roster item is only logged.
     */
    private void onRosterLeft(String rosterItemId) {
        final String participantId = SessionParticipant.findId(apiClient, binderId, rosterItemId);
        Roster participant = rosters.get(participantId);
        postServerLog(TAG, "onRosterLeft participant=" + (participant == null ? null : participant.toDebugString())
                + " rosterItemId=" + rosterItemId + " participant count=" + rosters.size()
                + " participantId=" + participantId);

        if (participant != null) {
            rosters.remove(participant.getId());
            if (participantListener != null) {
                participantListener.onParticipantLeft(participant);
            }
        }
    }

    /**
     * The parameter shadows the field, hence the qualified this.files. Each file is stored under
     * its id, and every listener hears about it before the next file is handled.
     */
    private void onFilesAdded(List<FileItem> files) {
        for (FileItem file : files) {
            LiveSessionInteractorImpl.this.files.put(file.getId(), file);
            for (PageChangeListener listener : pageListeners) {
                listener.onFileAdded(file);
            }
        }
    }

    /**
     * Returns a copy in insertion order, so callers cannot change files through it.
     */
    @Override
    public List<FileItem> getFiles() {
        return new ArrayList<>(files.values());
    }

    /**
     * Asks for the board's tags and looks for the API_MXCallFlag tag with the text true, the same
     * tag startMeet adds when calls are enabled. The flag starts false and is set only on a
     * matching tag in a successful response.
     */
    @Override
    public boolean isCallEnabled() {
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        request.put("property", "tags");
        final AtomicBoolean call = new AtomicBoolean(false);
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String ignore) {
                if (!apiResponse.isSuccess()) {
                    return;
                }
                ResponseData responseData = apiResponse.getData();
                if (responseData == null) {
                    return;
                }
                List<ResponseData> tags = responseData.getList("tags");
                if (tags == null) {
                    return;
                }
                for (ResponseData dataTag : tags) {
                    KeyValue tag = new KeyValue();
                    tag.setId(dataTag.getString("id"));
                    tag.setObjectId(binderId);

                    if ("API_MXCallFlag".equals(tag.getKey())) {
                        if (Boolean.TRUE.toString().equals(tag.getValue())) {
                            call.set(true);
                        }
                    }
                }
            }
        });
        return call.get();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Gives false without a client or board id, which also makes isScreenShareActive,
     * isCoBrowseActive and isTalvaVia false.
     */
    public boolean isPageSwitched() {
        if (apiClient == null || TextUtils.isEmpty(binderId)) {
            return false;
        }
        boolean isPageSwitched = apiClient.checkCredentials(binderId, null, "page_share_is_started");
        Log.d(TAG, "isPageSwitched switched=" + isPageSwitched);
        return isPageSwitched;
    }

    @Override
    public boolean isFlexible() {
        if (apiClient == null) {
            return false;
        }
        return apiClient.checkCredentials(binderId, null, "is_flexible");
    }

    /**
     * Stores the client and listeners and creates the chat request id. It must run before start or
     * join, because subscribeChatMessages and every request use these values.
     */
    @Override
    public void init(SdkClient apiClient2, SessionStateListener sessionStateListener2, ParticipantListener participantListener2) {
        Log.w(TAG, "init");
        apiClient = apiClient2;
        sessionStateListener = sessionStateListener2;
        participantListener = participantListener2;
        commentsRequestId = UUID.randomUUID().toString();

        EventBus.getDefault().register(this);
    }

    /**
     * Finds the host in two config lookups: first the host_roster item id, then that item's
     * participant id. A host not in rosters is returned as a new SessionParticipant that is not
     * stored, and a missing host_roster gives null.
     */
    @Override
    public Roster getHostRoster() {
        if (binderId == null) {
            Log.e(TAG, "getHostRoster, Meet isn't initialized!");
            return null;
        }
        SessionParticipant roster = null;
        String hostRosterId = apiClient.getConfigValue(binderId, "", "host_roster");
        if (TextUtils.isEmpty(hostRosterId)) {
            return roster;
        }
        final String participantId = apiClient.getConfigValue(binderId, hostRosterId, "id");
        roster = (SessionParticipant) rosters.get(participantId);
        if (roster == null) {
            Log.w(TAG, "getHostRoster, don't find the roster, create new one!");
            roster = new SessionParticipant(apiClient, binderId, hostRosterId);
        }
        return roster;
    }

    /**
     * Returns the page_share_actor_id config value, or null before a board id is known.
     */
    @Override
    public String getShareActorId() {
        if (binderId == null) {
            Log.e(TAG, "getMeetShareActionRoster, Meet isn't initialized!");
            return null;
        }
        return apiClient.getConfigValue(binderId, "", "page_share_actor_id");
    }

    /**
     * Same two-step lookup for the current user, but a missing participant is created and stored
     * in rosters under the looked-up participant id. The result is also cached in myRoster. It
     * returns null only before a board id is known.
     */
    @Override
    public Roster getMyRoster() {
        if (binderId == null) {
            Log.e(TAG, "getMyRoster, Meet isn't initialized!");
            return null;
        }
        final String rosterItemId = apiClient.getConfigValue(binderId, "", "myself_roster");
        final String participantId = apiClient.getConfigValue(binderId, rosterItemId, "id");
        myRoster = (SessionParticipant) rosters.get(participantId);
        if (myRoster == null) {
            Log.w(TAG, "getMyRoster, don't find the roster, create new one!");

            myRoster = new SessionParticipant(apiClient, binderId, rosterItemId);
            rosters.put(participantId, myRoster);
        }
        return myRoster;
    }

    /**
     * Cached until the presenter_roster config value changes. A different id, or no cached value
     * yet, builds a new SessionParticipant, which is not stored in rosters. Objects.equals treats
     * two null ids as equal.
     */
    @Override
    public Roster getPresenterRoster() {
        if (apiClient == null) {
            return null;
        }
        String presenterRosterId = apiClient.getConfigValue(binderId, null, "presenter_roster");

        if (presenterRoster == null || !Objects.equals(presenterRoster.getId(), presenterRosterId)) {
            presenterRoster = new SessionParticipant(apiClient, binderId, presenterRosterId);
        }
        return presenterRoster;
    }

    /**
     * True only when page sharing is on, the shared page is a server page and the board is not
     * co-browsing. isCoBrowseActive is the same test with co-browsing required. Both go through
     * getSharingPage, which can add a placeholder to pagesById.
     */
    @Override
    public boolean isScreenShareActive() {
        if (!isPageSwitched()) {
            return false;
        }
        BinderPage binderPage = getSharingPage();
        if ((binderPage == null) || (!binderPage.isServerPage())) {
            return false;
        }
        return !isCoBrowsing() ? true : false;
    }

    @Override
    public boolean isCoBrowseActive() {
        if (!isPageSwitched()) {
            return false;
        }
        BinderPage binderPage = getSharingPage();
        if ((binderPage == null) || (!binderPage.isServerPage())) {
            return false;
        }
        return isCoBrowsing() ? true : false;
    }

    /**
     * Besides answering, a true result stores the shared page in currentPage; a false result
     * leaves the previous value in place.
     */
    @Override
    public boolean isTalvaVia() {
        if (!isPageSwitched()) {
            return false;
        }
        BinderPage page = getSharingPage();
        if (page != null && !page.isServerPage() && !isCoBrowsing()) {
            currentPage = page;
            return true;
        }
        return false;
    }

    @Override
    public boolean isPresenter2() {
        if (apiClient == null) {
            return false;
        }
        boolean isPresenter = apiClient.checkCredentials(binderId, null, "is_presenter");
        Log.d(TAG, "isPresenter() isPresenter=" + isPresenter);
        return isPresenter;
    }

    @Override
    public boolean isHost() {
        if (apiClient == null) {
            return false;
        }
        return apiClient.checkCredentials(binderId, null, "is_host");
    }

    @Override
    public List<Roster> getParticipants() {
        return new ArrayList<>(rosters.values());
    }

    /**
     * Looks up by participant id, the key rosters uses, not by roster item id.
     */
    @Override
    public Roster getRoster(String rosterId) {
        return rosters.get(rosterId);
    }

    /**
     * True when any other participant is broadcasting; the current user's own broadcast does not
     * count.
     */
    @Override
    public boolean hasActivePresenter() {
        Collection<Roster> participants = rosters.values();
        if (participants == null) {
            return false;
        }
        for (Roster p : participants) {
            if (((SessionParticipant) p).isBroadcast() && !p.isMyself2()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike checkVideoAudioStatus, this includes the current user, so their own audio or
     * telephony state other than None makes it true.
     */
    @Override
    public boolean hasActiveShare() {
        for (Roster p : rosters.values()) {
            if (p.getAudioStatus() != Roster.MuteState.None
                    || p.getTelephonyMuteStatus() != Roster.TelephonyMuteState.None) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the session_video_status config value with 10; any other value gives false.
     */
    @Override
    public boolean isOtherVideoStarted() {
        long status = apiClient.getConfigLong(binderId,
                null,
                "session_video_status");
        final long VIDEO_START = 10;
        Log.d(TAG, "isOtherVideoStarted, binderId={}, status={}", binderId, status);
        return (status == VIDEO_START);
    }

    /**
     * The call is logged to the server before validation, and a null or empty page id returns
     * without calling result.
     */
    @Override
    public void setVideoStatus(final String pageId,
                               int state,
                               long time,
                               ResultCallback<Void> result) {
        postServerLog(TAG, "setVideoStatus pageId=" + pageId +" status=" + state);
        if (pageId == null || pageId.isEmpty()) {
            Log.w(TAG, "setVideoStatus(), <page> cannot be null!");
            return;
        }

        Request req = new Request("VIDEO_UPDATE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.put("page_id", pageId);
        req.put("state", state);
        req.put("timestamp", time);

        Log.d(TAG, "setVideoStatus(), req=" + req);

        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    postServerLog(TAG, "setVideoStatus with error=" + response);
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns the live internal list, not a copy, so callers see later changes and any change they
     * make alters this object's state.
     */
    @Override
    public List<Entity> getPages() {
        return pages;
    }

    @Override
    public BinderPage getPageById(String id) {
        if (id == null) {
            return null;
        }
        return pagesById.get(id);
    }

    /**
     * Looks up the page named by page_share_sharing_page; with no id it gives null. An id not yet
     * in pagesById gets a placeholder stored there but not in pages, so getPageById finds it while
     * getPages lacks it and getCurrentPage never returns it.
     */
    @Override
    public BinderPage getSharingPage() {
        BinderPage binderPage = null;
        if ((apiClient == null) || (binderId == null)) {
            return binderPage;
        }
        final String sharingPageId = apiClient.getConfigValue(binderId, null, "page_share_sharing_page");
        if (!TextUtils.isEmpty(sharingPageId)) {
            binderPage = pagesById.get(sharingPageId);
            if (binderPage == null) {
                binderPage = new BinderPage();
                binderPage.setObjectId(binderId);
                binderPage.setId(sharingPageId);
                pagesById.put(sharingPageId, binderPage);
            }
        }
        return binderPage;
    }

    /**
     * Uses a linear scan with equals. Once onPagesDeleted or removeOverduePages drops that page
     * from pages, this returns null even though currentPage still holds it.
     */
    @Override
    public BinderPage getCurrentPage() {
        if (currentPage != null) {
            for (Entity page : pages) {
                if (currentPage.equals(page)) {
                    return currentPage;
                }
            }
        }
        return null;
    }

    /**
     * A success without data passes null to result. getRecordingPublicUrl sends the same request
     * but reports through a Listener.
     */
    @Override
    public void fetchRecordingUrl(final ResultCallback<String> result) {
        logEvent("fetchRecordingUrl");
        Request req = new Request("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.put("supress_feed", true);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String errorMessage) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    String url = data != null ? data.getString("url") : null;
                    if (result != null) {
                        result.onSuccess(url);
                    }
                } else {
                    logEvent("fetchRecordingUrl failed with error=" + response.getErrorMessage());
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Gives 0 before init; otherwise the raw recording_status config value.
     */
    @Override
    public int getRecordingStatus() {
        if (apiClient == null) {
            return 0;
        }
        return apiClient.getConfigInt(binderId, null, "recording_status");
    }

    /**
     * Starts or replaces the files subscription. Answers arriving through onFailure go to
     * handlePagesResponse, which rebuilds pages and files and is the only consumer of result.
     * Answers through onError go to handlePagesUpdate as incremental changes.
     */
    @Override
    public void retrievePages(final ResultCallback<List<Entity>> result) {
        postServerLog(TAG, "retrievePages");
        // Drops the previous subscription's listener first, so answers for the old id no longer
        // reach these handlers.
        cancelPagesRequest();
        Request req = new Request("RETRIEVE_LIST");
        pagesRequestId = UUID.randomUUID().toString();
        // The listener is registered under the new id before the request is filled in and passed
        // to apiClient.cancelRequest.
        apiClient.registerListener(pagesRequestId, new SdkClient.FailureCallback() {

            @Override
            public void onFailure(ApiResponse response, String reason) {
                handlePagesResponse(response, result);
            }

            @Override
            public void onError(ApiResponse response, String errorMessage) {
                handlePagesUpdate(response);
            }
        });
        req.setRequestId(pagesRequestId);
        req.setObjectId(binderId);
        req.setSubscribe(true);
        req.put("is_load_pages", true);
        req.put("property", "files");
        Log.d(TAG, "retrievePages(), req=" + req);
        apiClient.cancelRequest(req);
    }

    /**
     * Synchronized. Logs are dropped, apart from a local error log, before init or before a board
     * id is known, and also when the policy has switched sending off. On the main thread the log
     * is sent directly. From any other thread the send is posted to handler, which runs on the
     * thread that created this object.
     */
    @Override
    public synchronized void postServerLog(String tag,
                              final String message) {
        if (apiClient == null || TextUtils.isEmpty(binderId)) {
            Log.e(TAG, "postServerLog isdk is invalid!");
            return;
        }
        if (!logPolicy.shouldSendLog()) {
            return;
        }
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            sendServerLog(tag, message);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendServerLog(tag, message);
                }
            });
        }
    }

    @Override
    public Board getBinder() {
        return binder;
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    /**
     * Gives an empty string, not null, before init or before a board id is known.
     */
    @Override
    public String getTopic() {
        if (apiClient != null && !TextUtils.isEmpty(binderId)) {
            return apiClient.getConfigValue(binderId, "", "topic");
        }
        return "";
    }

    @Override
    public boolean isLocked() {
        return apiClient.checkCredentials(binderId, "", "is_locked");
    }

    /**
     * Builds a UserBinder from the user_board config value, or returns null when that value is
     * empty. The board id again comes from apiClient.getSessionId().
     */
    @Override
    public UserBinder getUserBoard() {
        UserBinder userBinder = null;
        String boardId = apiClient.getConfigValue(binderId, "", "user_board");
        if (!TextUtils.isEmpty(boardId)) {
            userBinder = new UserBinder();
            userBinder.setId(boardId);
            userBinder.setBoardId(apiClient.getSessionId());
        }
        return userBinder;
    }

    @Override
    public void setShareStateListener(ShareStateListener listener) {
        shareStateListener = listener;
    }

    /**
     * Listeners are kept in the order they were added, and one added twice is called twice until
     * each copy is removed.
     */
    @Override
    public void addPageListener(PageChangeListener listener) {
        pageListeners.add(listener);
    }

    @Override
    public void removePageListener(PageChangeListener listener) {
        pageListeners.remove(listener);
    }

    /**
     * Linear search by getSsrc value. The first match wins, null means no participant carries that
     * key, and every participant is cast to SessionParticipant.
     */
    @Override
    public Roster findRosterByKey(long key) {
        for (Roster p : rosters.values()) {
            if (((SessionParticipant)p).getSsrc() == key) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void setSaveMeetFilesListener(SaveFilesListener saveFilesListener2) {
        Log.i(TAG, "setSaveMeetFilesListener: listener={}", saveFilesListener2);
        saveFilesListener = saveFilesListener2;
    }

    /**
     * Passes the result to the handler that onSessionEnded created; before that, or after cleanup,
     * nothing happens. A true result then reports the session end.
     */
    @Override
    public void notifySaveMeetFilesHandler(boolean result) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", result);
        if (saveFilesListener == null) {
            Log.w(TAG, "notifySaveMeetFilesHandler: listener is empty!");
            return;
        }
        if (saveMeetFilesHandler != null) {
            saveMeetFilesHandler.onResult(result);
        }
    }

    /**
     * Sends a prepared join request; JoinQueryCallback and JoinLoadCallback call it. Success
     * parses the session and gives the meet key to result before subscribeAll runs, so result runs
     * before any event subscription exists. A finished failure reports the error, and any other
     * response is treated as pending and only logged.
     */
    public void sendJoinRequest(Request req, final ResultCallback<String> result) {
        Log.d(TAG, "request==" + req);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            public void onError(ApiResponse response, String errorMessage) {
                if (response.isSuccess()) {
                    parseSession(response.getData());
                    if (result != null) {
                        result.onSuccess(sessionId);
                    }
                    subscribeAll();
                } else if (response.isFinished()) {
                    int errorCode = response.getErrorCode();
                    final String desc = response.getErrorMessage();

                    Log.e(TAG, "joinMeet OnResponse = " + errorCode + " desc=" + desc);
                    result.onError2(errorCode, desc);
                } else {
                    Log.e(TAG, "joinMeet OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    /**
     * Only non-empty fields go on the request. The meet is queried first, so JoinQueryCallback can
     * load the board for an owner before joining.
     */
    @Override
    public void joinMeet(String sessionId2, String rosterName, String rosterEmail, String password, ResultCallback<String> result) {
        Log.d(TAG, "joinMeet sessionId=" + sessionId2);
        Request req = new Request("JOIN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(sessionId2)) {
            req.put("meet_key", sessionId2);
        }
        if (!TextUtils.isEmpty(rosterName)) {
            req.put("my_roster_name", rosterName);
        }
        if (!TextUtils.isEmpty(rosterEmail)) {
            req.put("my_roster_email", rosterEmail);
        }
        if (!TextUtils.isEmpty(password)) {
            req.put("password", password);
        }

        queryMeet(sessionId2, new JoinQueryCallback(LiveSessionInteractorImpl.this, req, result));
    }

    /**
     * Builds START_MEET with optional topic and board ids plus a tags array. auto_recording,
     * is_flexible set to true, iscall and is_restart are always sent.
     */
    @Override
    public void startMeet(MeetParams.StartMeetParams meetParams, final ResultCallback<String> result) {
        Log.d(TAG, "startMeet topic=" + meetParams.topic
                + " meetBinderId=" + meetParams.meetBinderId
                + " originalBinderId=" + meetParams.originalBinderId);

        Request req = new Request("START_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(meetParams.topic)) {
            req.put("topic", meetParams.topic);
        }
        if (!TextUtils.isEmpty(meetParams.originalBinderId)) {
            req.put("original_board_id", meetParams.originalBinderId);
        }
        if (!TextUtils.isEmpty(meetParams.meetBinderId)) {
            req.put("board_id", meetParams.meetBinderId);
        }
        req.put("auto_recording", meetParams.autoRecording);
        req.put("is_flexible", true);
        ArrayList tags = new ArrayList();

        try {
            // The call flag is set when either callEnabled or iscall is true, and isCallEnabled
            // later looks for this same key and value.
            if (meetParams.callEnabled || meetParams.iscall) {
                Log.d(TAG, "startMeet: call enabled");
                JSONObject tag = new JSONObject();
                tag.put("key", "API_MXCallFlag");
                tag.put("value", Boolean.TRUE.toString());
                tags.add(tag);
            }

            if (meetParams.allVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_all_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }

            if (meetParams.hostVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_host_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }

            if (meetParams.participantVideoOn) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_participant_video_on");
                tag.put("value", "1");
                tags.add(tag);
            }

            if (meetParams.muteParticipantsOnEntry) {
                JSONObject tag = new JSONObject();
                tag.put("key", "API_mute_participants_upon_entry");
                tag.put("value", "1");
                tags.add(tag);
            }

            // The video-disabled tag is added only when no meet board id is given; with a board id
            // the flag is dropped.
            if (meetParams.videoDisabled) {
                if (TextUtils.isEmpty(meetParams.meetBinderId)) {
                    Log.d(TAG, "startMeet: video disabled");
                    JSONObject tag = new JSONObject();
                    tag.put("key", "API_disable_video");
                    tag.put("value", "1");
                    tags.add(tag);
                }
            }

            // The recording-control tag is always added, as 1 or 0, so tags is non-empty unless a
            // JSONException stops the block earlier. In that case only the tags built so far are
            // sent.
            Log.d(TAG, "startMeet: set recording control");
            JSONObject tag = new JSONObject();
            tag.put("key", "API_sdk_hide_recording_ctrl");
            tag.put("value", meetParams.hideRecordingCtrl ? "1" : "0");
            tags.add(tag);
        } catch (JSONException e) {
            Log.w(TAG, "", (Throwable)e);
        }

        Log.d(TAG, "startMeet: tags={}", tags);
        if (!tags.isEmpty()) {
            req.put("tags", tags);
        }
        // When a user binder is given, its meet session key is sent as meet_key.
        if (meetParams.userBinder != null) {
            req.put("meet_key", meetParams.userBinder.getMeetSessionKey());
        }
        req.put("iscall", meetParams.iscall);
        req.put("is_restart", meetParams.restart);
        Log.d(TAG, "startMeet(), request=" + req);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            public void onError(ApiResponse response, String errorMessage) {
                // Handled like sendJoinRequest. Success parses the session and reports the meet
                // key before subscribeAll, a finished failure reports the error, and anything else
                // is logged as pending.
                if (response.isSuccess()) {
                    parseSession(response.getData());
                    if (result != null) {
                        result.onSuccess(LiveSessionInteractorImpl.this.sessionId);
                    }
                    subscribeAll();
                } else if (response.isFinished()) {
                    final int code = response.getErrorCode();
                    final String desc = response.getErrorMessage();
                    Log.e(TAG, "startMeet, OnResponse = " + code + " desc=" + desc);
                    result.onError2(code, desc);
                } else {
                    Log.e(TAG, "startMeet, OnResponse, the request is pending, waiting for success");
                }
            }
        });
    }

    /**
     * Both outcomes call callback directly, so it must not be null.
     */
    @Override
    public void reclaimHost(final ResultCallback<Boolean> callback) {
        logEvent("reclaimHost ");
        Request request = new Request("RECLAIM_HOST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            public void onError(ApiResponse response, String errorMessage) {
                if (response.isSuccess()) {
                    callback.onSuccess(Boolean.TRUE);
                } else {
                    Log.e(TAG, "reclaimHost: failed with error=" + response.getErrorMessage());
                    logEvent("reclaimHost failed with error=" + response.getErrorMessage());
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Without a meet key it does nothing, not even a callback. Responses that are not finished are
     * ignored, so result hears only the final outcome.
     */
    @Override
    public void endMeet(final ResultCallback<Boolean> result) {
        if (!TextUtils.isEmpty(sessionId)) {
            Request req = new Request("END_MEET");
            req.setRequestId(UUID.randomUUID().toString());
            req.put("meet_key", sessionId);
            apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
                public void onError(ApiResponse response, String errorMessage) {
                    if (!response.isFinished()) {
                        return;
                    }
                    if (response.isSuccess()) {
                        result.onSuccess(Boolean.TRUE);
                    } else {
                        Log.w(TAG, "endMeet response=" + response.toString());
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        }
    }

    /**
     * lockMeet and unlockMeet differ only in the request name, and both accept a null result.
     */
    @Override
    public void lockMeet(final ResultCallback<Void> result) {
        Request request = new Request("MEET_LOCK");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setObjectId(binderId);
        Log.d(TAG, "lockMeet: req={}", request);
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void unlockMeet(final ResultCallback<Void> result) {
        Request request = new Request("MEET_UNLOCK");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setObjectId(binderId);
        Log.d(TAG, "unlockMeet: req={}", request);
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * host must be a SessionParticipant because of the casts, and result must not be null. The
     * error path logs the participant's email locally.
     */
    @Override
    public void setHostTo(Roster host, final ResultCallback<Boolean> result) {
        logEvent("setHostTo participant=" + host.toDebugString());

        Request req = new Request("SET_HOST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.put("roster_id", ((SessionParticipant)host).getId());
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.isSuccess()) {
                    result.onSuccess(true);
                } else {
                    Log.e(TAG, "setHostTo failed to set host to " + ((SessionParticipant)host).getEmail());
                    logEvent("setHostTo failed error=" + response.getErrorMessage());
                    result.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setPresenter(Roster presenter, final ResultCallback<Boolean> result) {
        logEvent("setPresenterTo participant=" + presenter.toDebugString());

        Request req = new Request("SET_PRESENTER");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.put("roster_id", ((SessionParticipant)presenter).getId());
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.isSuccess()) {
                    result.onSuccess(true);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionParticipant)presenter).getEmail());
                    logEvent("setPresenterTo error=" + response.getErrorMessage());
                    result.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Asks to make the current user presenter, and sends GRAB_ON_IDLE only when grabOnIdle is
     * true. getMyRoster is called again for the id and on failure, and it can add the current user
     * to rosters; result must not be null.
     */
    @Override
    public void grabPresenter(boolean grabOnIdle, final ResultCallback<Boolean> result) {
        logEvent("setPresenterTo participant=" + (getMyRoster() != null ? getMyRoster().toDebugString() : null));

        Request req = new Request("SET_PRESENTER");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        if (grabOnIdle) {
            req.put("GRAB_ON_IDLE", true);
        }
        req.put("roster_id", ((SessionParticipant)getMyRoster()).getId());
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.isSuccess()) {
                    result.onSuccess(true);
                } else {
                    Log.e(TAG, "setPresenterTo failed to set presenter to " + ((SessionParticipant)getMyRoster()).getEmail());
                    logEvent("setPresenterTo error=" + response.getErrorMessage());
                    result.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Same request as fetchRecordingUrl. Success calls onDone with the url, which is null when
     * there is no data, and two nulls.
     */
    @Override
    public void getRecordingPublicUrl(final Listener listener) {
        Request req = new Request("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.put("supress_feed", true);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            public void onError(ApiResponse response, String errorMessage) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    String url = data != null ? data.getString("url") : null;
                    if (listener != null) {
                        listener.onDone(url, null, null);
                    }
                } else if (listener != null) {
                    listener.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * A response that is not yet finished counts as success, and so does a missing meet key when a
     * callback is given; only a finished failure reports an error. With a meet key, the callback
     * must not be null.
     */
    @Override
    public void leaveMeet(final ResultCallback<Boolean> callback) {
        postServerLog(TAG, "leaveMeet mSessionId=" + sessionId);
        if (!TextUtils.isEmpty(sessionId)) {
            Request request = new Request("LEAVE_MEET");
            request.setRequestId(UUID.randomUUID().toString());
            request.put("meet_key", sessionId);
            apiClient.sendRequest(request, new SdkClient.ErrorCallback() {

                @Override
                public void onError(ApiResponse response, String errorMessage) {
                    if (response.isSuccess() || !response.isFinished()) {
                        callback.onSuccess(Boolean.TRUE);
                    } else {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        } else if (callback != null) {
            callback.onSuccess(Boolean.TRUE);
        } else {
            Log.w(TAG, "leaveMeet mSessionId is null!");
        }
    }

    /**
     * True only after onSessionEnded has run with a save-files listener attached and cleanup has
     * not yet cleared them.
     */
    @Override
    public boolean isMeetEndPassively() {
        boolean ret = (saveFilesListener != null && saveMeetFilesHandler != null);
        Log.i(TAG, "isMeetEndPassively: ret={}", ret);
        return ret;
    }

    /**
     * A null participant returns without calling result, and rosters is not changed here.
     */
    @Override
    public void expelRoster(SessionParticipant sessionParticipant, final ResultCallback<Void> result) {
        if (sessionParticipant == null) {
            Log.w(TAG, "expelUser: no target roster!");
            return;
        }

        Request req = new Request("REMOVE_ROSTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.put("roster_id", sessionParticipant.getId());
        Log.d(TAG, "expelUser: req={}", req);

        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public boolean isChatLoaded() {
        return chatLoaded;
    }

    /**
     * A null or empty list returns without calling result. The request is marked silent when
     * apiClient.isUserActive reports the user active on this board. files is not changed here,
     * only by the files subscription handlers.
     */
    @Override
    public void deleteFiles(List<FileItem> files, final ResultCallback<Void> result) {
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }
        postServerLog(TAG, "deleteFiles files=" + files);
        Request req = new Request("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        if (apiClient.isUserActive(binderId)) {
            req.put("silent", true);
        }

        List<String> ids = new ArrayList();
        for (FileItem item : files) {
            ids.add(item.getId());
        }

        req.put("files", ids);
        Log.d(TAG, "deleteFiles(), req={}", req);

        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    postServerLog(TAG, "deleteFiles with error=" + response);
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Needs a board id and returns without calling result when there is none. The request sets
     * iscall to false on the board.
     */
    @Override
    public void switchToMeet(final ResultCallback<Void> result) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "switchToMeet: no binder id!");
            return;
        }

        logEvent("switchToMeet()");
        Request req = new Request("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.put("iscall", false);
        Log.d(TAG, "switchToMeet(), request={}", req);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    logEvent("switchToMeet() success!");
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    logEvent("switchToMeet() failed!");
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Before init there is no client, so result gets success without any request being sent.
     */
    @Override
    public void stopPageSharing(ResultCallback<Void> callback) {
        logEvent("stopPageSharing mSdk=" + apiClient);
        if (apiClient == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        Request req = new Request("STOP_PAGE_SHARING");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    logEvent("stopPageSharing failed with error=" + response.getErrorMessage()
                            + " errorCode=" + response.getErrorCode());
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * pageId is not checked here and is sent as given.
     */
    @Override
    public void switchToPage(final String pageId, final ResultCallback<Void> result) {
        logEvent("switchToPage pageId=" + pageId);
        Request req = new Request("SWITCH_PAGE");
        req.setObjectId(binderId);
        req.setRequestId(UUID.randomUUID().toString());
        req.put("page_id", pageId);
        apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.isSuccess()) {
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    Log.e(TAG, "switchToPage to " + pageId + " failed");
                    logEvent("switchToPage failed pageId=" + pageId
                            + " error=" + response.getErrorMessage());

                    if (result != null) {
                        result.onError2(response.getErrorCode(),response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Only non-empty lists are sent. Each cross-org entry becomes one object; for example, {o1:
     * [u1, u2]} becomes [{org_id: o1, unique_ids: [u1, u2]}].
     */
    @Override
    public void inviteToMeet(final List<String> phoneNumbers, final List<String> emails,
                              final List<String> userIds, final List<String> uniqueIds,
                              final List<String> teamIds,
                              final Map<String, List<String>> crossOrgUniqueIds,
                              final String topic,
                              final ResultCallback<Void> result) {
        Request request = new Request("MEET_INVITE_IN_MEET");
        String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setObjectId(binderId);
        if (!CollectionUtils.isEmpty(phoneNumbers)) {
            request.put("phone_nums", phoneNumbers);
        }
        if (emails != null && !emails.isEmpty()) {
            request.put("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            request.put("user_ids", userIds);
        }
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.put("unique_ids", uniqueIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            request.put("team_ids", teamIds);
        }
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            List<HashMap<String, Object>> maps = new ArrayList();
            Iterator it = crossOrgUniqueIds.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                HashMap<String, Object> map = new HashMap();
                map.put("org_id", key);
                map.put("unique_ids", crossOrgUniqueIds.get(key));
                maps.add(map);
            }
            request.put("cross_org_unique_ids", maps);
        }
        logEvent("inviteToMeet()");
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String ignored) {
                if (response.isSuccess()) {
                    logEvent("inviteToMeet(), success");
                    if (result != null) {
                        result.onSuccess(null);
                    }
                } else {
                    logEvent("inviteToMeet(), failed"
                            + " with error=" + response.getErrorMessage()
                            + " errorCode=" + response.getErrorCode());
                    if (result != null) {
                        result.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Tears down in order: session events, then the chat, roster and files listeners, then every
     * listener and handler reference, then the EventBus registration. rosters, pages, files,
     * binderId and sessionId are kept, so the getters still answer from the old session.
     */
    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }
        cancelChatRequest();
        cancelRosterRequest();
        cancelPagesRequest();
        participantListener = null;
        sessionStateListener = null;
        shareStateListener = null;
        presenterRoster = null;
        saveFilesListener = null;
        saveMeetFilesHandler = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Three-state switch for server logging. logEnabled null means undecided, and logs are still
     * sent; once it is set, sending follows it. Host or presenter turns it on; otherwise the first
     * roster index decides.
     */
    private class ServerLogPolicy {
        private boolean isHost = false;
        private boolean isPresenter = false;
        private Integer rosterIndex = null;
        private Boolean logEnabled = null;

        /**
         * Sends RESET_MEET_LOG_SEND_STATUS, with is_stop as the inverse of enabled, only on the
         * first decision or on a change; the response is only logged.
         */
        private void setServerLogEnabled(boolean enabled) {
            if (logEnabled == null || logEnabled != enabled) {
                Log.i(TAG, "ServerLogPolicy, set server log " + (enabled ? "ON" : "OFF"));

                Request req = new Request("RESET_MEET_LOG_SEND_STATUS");
                req.setRequestId(UUID.randomUUID().toString());
                req.put("meet_key", sessionId);
                req.put("is_stop", !enabled);

                Log.d(TAG, "ServerLogPolicy, request={}", req);

                apiClient.sendRequest(req, new SdkClient.ErrorCallback() {
                    @Override
                    public void onError(ApiResponse response, String ignored) {
                        Log.d(TAG, "ServerLogPolicy, response={}", response);
                    }
                });
            }
            logEnabled = enabled;
        }

        /**
         * Only the first index is kept, so a participant's position never changes after it is
         * first set.
         */
        void setRosterIndex(int index) {
            if (rosterIndex == null) {
                rosterIndex = index;
                Log.d(TAG, "ServerLogPolicy, roster index is " + index + ", max index is 50");
                applyLogPolicy();
            }
        }

        boolean shouldSendLog() {
            return logEnabled == null || logEnabled;
        }

        /**
         * Once logging is on, later calls change nothing, so losing the host or presenter role
         * never turns it off. Otherwise host or presenter turns it on, or else the index decides:
         * 49 turns it on and 50 turns it off. With no index and neither role, nothing is decided.
         */
        void applyLogPolicy() {
            if (logEnabled != null && logEnabled) {
                // already enabled
                return;
            }
            if (isHost || isPresenter) {
                setServerLogEnabled(true);
            } else if (rosterIndex != null) {
                setServerLogEnabled(rosterIndex.intValue() < 50);
            }
        }

        /**
         * Applies the policy again only when the flag changes; setPresenter does the same for the
         * presenter flag.
         */
        void setHost(boolean isHost) {
            if (this.isHost != isHost) {
                this.isHost = isHost;
                Log.d(TAG, "ServerLogPolicy, isHost " + isHost);
                applyLogPolicy();
            }
        }

        void setPresenter(boolean isPresenter) {
            if (this.isPresenter != isPresenter) {
                this.isPresenter = isPresenter;
                Log.d(TAG, "ServerLogPolicy, isPresenter " + isPresenter);
                applyLogPolicy();
            }
        }
    }
}
