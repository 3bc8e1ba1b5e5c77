package app.interactor;

import java.util.List;
import java.util.Map;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.network.SdkClient;
import meet.session.MeetParams;

/**
 * Interactor for a live meet session.
 */
public interface LiveSessionInteractor {
    /**
     * Session lifecycle events: ready, updated, ended and expired, the lock, the connection's loss,
     * timeout and return, and the recording state. Elapsed time arrives as a long.
     */
    interface SessionStateListener {
        void onSessionUpdated();
        void onSessionEnded();
        void onDisconnected();
        void onReconnectingTimeout();
        void onReconnected();
        void onSessionExpired();
        void onElapsedTime(long duration);
        void onSessionReady(String session);
        void onLockChanged();
        void onRecordingUpdated(int connectingSessionStatusUpdate);
    }

    /**
     * Participant events use the meet SDK's Roster type. expelRoster instead takes the
     * app's SessionParticipant.
     */
    interface ParticipantListener {
        void onHostChanged();
        void onPresenterChanged();
        void onParticipantJoined(com.belrazo.meetsdk.Roster participant);
        void onParticipantLeft(com.belrazo.meetsdk.Roster participant);
        void onParticipantUpdated(com.belrazo.meetsdk.Roster participant);
    }

    /**
     * Listener for meet save files.
     */
    interface SaveFilesListener {
        /**
         * @param meetId The meet id.
         * @param handler The handler.
         */
        void saveFiles(String meetId, SaveMeetFilesHandler handler);
    }

    /**
     * The handler for meet to notify it's save files.
     */
    interface SaveMeetFilesHandler {
        /**
         * @param ignoredOrSaved <code>true</code> for user ignored or saved meet files. Otherwise for error happen.
         */
        void onResult(boolean ignoredOrSaved);
    }

    /**
     * Listener for page and file changes of the binder.
     */
    interface PageChangeListener {
        /**
         * @param pages a list of binder page
         */
        void onPagesDeleted(List<BinderPage> pages);

        /**
         * @param binderFile a binder  file
         */
        void onFileAdded(final FileItem binderFile);

        /**
         * @param binderFile a binder file
         */
        void onFileRemoved(final FileItem binderFile);

        /**
         * @param binderFile a binder file
         */
        void onFileUpdated(final FileItem binderFile);

        /**
         * @param binderFile a binder file
         */
        void onFileConvertFailed(final FileItem binderFile);

        /**
         * @param newPages a list of binder page
         */
        void onPagesAdded(List<BinderPage> newPages);
    }

    /**
     * The listener interface for receiving meet share state.
     */
    interface ShareStateListener {
        /**
         * @param type
         *         The share type.
         */
        void onShareStarted(final com.belrazo.meetsdk.ShareSession.ShareType type);

        /**
         * @param type
         *         The share type.
         */
        void onShareStopped(final com.belrazo.meetsdk.ShareSession.ShareType type);
    }

    /**
     * init() and cleanup() bracket the interactor's use. init takes the client and both
     * listeners together.
     */
    void cleanup();
    void init(SdkClient client, SessionStateListener listener, ParticipantListener participantListener);
    /**
     * Ids are passed as one list per role. metadata maps each key to a list of values. The outcome
     * arrives only through the callback.
     */
    void inviteToMeet(List<String> participantIds, List<String> hostIds, List<String> attendeeIds,
                        List<String> pageIds, List<String> binderIds, Map<String,List<String>> metadata, String message, final ResultCallback<Void> callback);
    void startMeet(MeetParams.StartMeetParams params, ResultCallback<String> callback);
    /**
     * Joining needs an existing meet id plus call-in number, passcode and token. The callback
     * yields a String.
     */
    void joinMeet(String meetId, String callInNumber, String passcode, String token, ResultCallback<String> callback);
    void lockMeet(final ResultCallback<Void> callback);
    void unlockMeet(ResultCallback<Void> callback);
    void switchToMeet(ResultCallback<Void> callback);
    String getShareActorId();
    void fetchRecordingUrl(final ResultCallback<String> callback);
    void switchToPage(String topic, final ResultCallback<Void> callback);
    /**
     * duration is an int and start_time a long. Units are not fixed by this interface.
     */
    void setVideoStatus(String status, int duration, long start_time, final ResultCallback<Void> callback);

    /**
     * There are two lookups: findRosterByKey takes a numeric id, getRoster a String user id.
     */
    com.belrazo.meetsdk.Roster findRosterByKey(long userId);
    com.belrazo.meetsdk.Roster getRoster(String userId);
    com.belrazo.meetsdk.Roster getHostRoster();
    com.belrazo.meetsdk.Roster getMyRoster();
    com.belrazo.meetsdk.Roster getPresenterRoster();
    /**
     * Presenter changes report a Boolean through the callback rather than returning it.
     */
    void setPresenter(com.belrazo.meetsdk.Roster participant, final ResultCallback<Boolean> callback);
    void setHostTo(com.belrazo.meetsdk.Roster participant, final ResultCallback<Boolean> callback);
    void expelRoster(SessionParticipant participant, ResultCallback<Void> callback);

    UserBinder getUserBoard();
    BinderPage getSharingPage();
    BinderPage getPageById(String pageId);
    BinderPage getCurrentPage();
    List<Entity> getPages();

    /**
     * Page-change listeners are added and removed one by one.
     */
    void getRecordingPublicUrl(Listener listener);
    void addPageListener(PageChangeListener pageChangeListener);
    void removePageListener(PageChangeListener pageChangeListener);
    void setShareStateListener(ShareStateListener listener);
    void setSaveMeetFilesListener(SaveFilesListener listener);

    void retrievePages(ResultCallback<List<Entity>> callback);
    void deleteFiles(List<FileItem> items,ResultCallback<Void> callback);
    List<FileItem> getFiles();

    List<com.belrazo.meetsdk.Roster> getParticipants();
    int getRecordingStatus();
    String getSessionId();
    String getBinderId();
    String getTopic();

    void reclaimHost(ResultCallback<Boolean> callback);
    void postServerLog(String key, String value);

    boolean isHost();
    boolean isCallEnabled();
    boolean isFlexible();
    boolean isScreenShareActive();
    boolean isCoBrowseActive();
    boolean isTalvaVia();
    boolean isPresenter2();
    boolean hasActivePresenter();

    boolean hasActiveShare();
    void endMeet(ResultCallback<Boolean> callback);
    void notifySaveMeetFilesHandler(boolean enabled);
    boolean isOtherVideoStarted();
    boolean isLocked();
    void grabPresenter(boolean enabled, final ResultCallback<Boolean> callback);
    void stopPageSharing(ResultCallback<Void> callback);
    boolean isMeetEndPassively();
    boolean isChatLoaded();
    void leaveMeet(ResultCallback<Boolean> callback);

    Board getBinder();
}
