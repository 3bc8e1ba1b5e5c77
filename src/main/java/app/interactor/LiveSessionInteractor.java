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
     * Session lifecycle events. Start and end, join and leave, and recording start and stop are
     * separate calls. Duration arrives as a long.
     */
    interface SessionStateListener {
        void onMeetStarted();
        void onMeetEnded();
        void onSessionJoined();
        void onSessionLeft();
        void onRecordingStarted();
        void onRecordingStopped();
        void onDurationChanged(long duration);
        void onTopicChanged(String session);
        void onLocked();
        void onStatusChanged(int connectingSessionStatusUpdate);
    }

    /**
     * Participant events use the meet SDK's Participant type. expelRoster instead takes the
     * app's SessionParticipant.
     */
    interface ParticipantListener {
        void onParticipantsReset();
        void onParticipantsRefreshed();
        void onParticipantJoined(com.belrazo.meetsdk.Participant participant);
        void onParticipantLeft(com.belrazo.meetsdk.Participant participant);
        void onParticipantUpdated(com.belrazo.meetsdk.Participant participant);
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
        void onPagesRemoved(List<BinderPage> pages);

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
        void onFileChanged(final FileItem binderFile);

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
    void inviteToMeet4(List<String> participantIds, List<String> hostIds, List<String> attendeeIds,
                        List<String> pageIds, List<String> binderIds, Map<String,List<String>> metadata, String message, final ResultCallback<Void> callback);
    void startMeet2(MeetParams.StartMeetParams params, ResultCallback<String> callback);
    /**
     * Joining needs an existing meet id plus call-in number, passcode and token. The callback
     * yields a String.
     */
    void joinMeet(String meetId, String callInNumber, String passcode, String token, ResultCallback<String> callback);
    void lockMeet(final ResultCallback<Void> callback);
    void unlockMeet(ResultCallback<Void> callback);
    void switchToMeet2(ResultCallback<Void> callback);
    String getShareActorId();
    void fetchRecordingUrl(final ResultCallback<String> callback);
    void switchToPage(String topic, final ResultCallback<Void> callback);
    /**
     * duration is an int and start_time a long. Units are not fixed by this interface.
     */
    void setVideoStatus2(String status, int duration, long start_time, final ResultCallback<Void> callback);

    /**
     * There are two lookups: findRosterByKey takes a numeric id, getRoster a String user id.
     */
    com.belrazo.meetsdk.Participant findRosterByKey(long userId);
    com.belrazo.meetsdk.Participant getRoster(String userId);
    com.belrazo.meetsdk.Participant getHostRoster();
    com.belrazo.meetsdk.Participant getMyRoster();
    com.belrazo.meetsdk.Participant getPresenterRoster();
    /**
     * Presenter changes report a Boolean through the callback rather than returning it.
     */
    void setPresenter(com.belrazo.meetsdk.Participant participant, final ResultCallback<Boolean> callback);
    void setHostTo(com.belrazo.meetsdk.Participant participant, final ResultCallback<Boolean> callback);
    void expelRoster(SessionParticipant participant, ResultCallback<Void> callback);

    UserBinder getUserBoard();
    BinderPage getSharingPage();
    BinderPage getPageById(String pageId);
    BinderPage getCurrentPage();
    List<Entity> getPages();

    /**
     * Only one SessionListener is held at a time. Page-change listeners are added and removed one
     * by one.
     */
    void setListener(SessionListener listener);
    void addPageListener(PageChangeListener pageChangeListener);
    void removePageListener(PageChangeListener pageChangeListener);
    void setShareStateListener(ShareStateListener listener);
    void setSaveMeetFilesListener(SaveFilesListener listener);

    void retrievePages2(ResultCallback<List<Entity>> callback);
    void deleteFiles3(List<FileItem> items,ResultCallback<Void> callback);
    List<FileItem> getFiles();

    List<com.belrazo.meetsdk.Participant> getParticipants();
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
