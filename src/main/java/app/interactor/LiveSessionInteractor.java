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
     * Participant events use the meet SDK's Participant type. kickParticipant instead takes the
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
        void onComplete(boolean ignoredOrSaved);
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
     * release() and initialize() bracket the interactor's use. initialize takes the client and
     * both listeners together.
     */
    void release();
    void initialize(SdkClient client, SessionStateListener listener, ParticipantListener participantListener);
    /**
     * Ids are passed as one list per role. metadata maps each key to a list of values. The outcome
     * arrives only through the callback.
     */
    void setMeetOptions(List<String> participantIds, List<String> hostIds, List<String> attendeeIds,
                        List<String> pageIds, List<String> binderIds, Map<String,List<String>> metadata, String message, final ResultCallback<Void> callback);
    void startMeeting(MeetParams.StartMeetParams params, ResultCallback<String> callback);
    /**
     * Joining needs an existing meet id plus call-in number, passcode and token. The callback
     * yields a String.
     */
    void joinMeeting(String meetId, String callInNumber, String passcode, String token, ResultCallback<String> callback);
    void leaveMeeting(final ResultCallback<Void> callback);
    void stopMeeting(ResultCallback<Void> callback);
    void lockMeeting(ResultCallback<Void> callback);
    String getMeetingId();
    void getInviteLink(final ResultCallback<String> callback);
    void updateTopic(String topic, final ResultCallback<Void> callback);
    /**
     * duration is an int and start_time a long. Units are not fixed by this interface.
     */
    void updateStatus(String status, int duration, long start_time, final ResultCallback<Void> callback);

    /**
     * There are two lookups: getParticipantById takes a numeric id, getParticipantByUserId a
     * String user id.
     */
    com.belrazo.meetsdk.Participant getParticipantById(long userId);
    com.belrazo.meetsdk.Participant getParticipantByUserId(String userId);
    com.belrazo.meetsdk.Participant getSelfParticipant();
    com.belrazo.meetsdk.Participant getHostParticipant();
    com.belrazo.meetsdk.Participant getPresenter();
    /**
     * Presenter changes report a Boolean through the callback rather than returning it.
     */
    void setPresenter(com.belrazo.meetsdk.Participant participant, final ResultCallback<Boolean> callback);
    void unsetPresenter(com.belrazo.meetsdk.Participant participant, final ResultCallback<Boolean> callback);
    void kickParticipant(SessionParticipant participant, ResultCallback<Void> callback);

    UserBinder getMeetBinder();
    BinderPage getDefaultPage();
    BinderPage getPage(String pageId);
    BinderPage getCurrentPage();
    List<Entity> getOpenBinders();

    /**
     * Only one SessionListener is held at a time. Page-change listeners are added and removed one
     * by one.
     */
    void setListener(SessionListener listener);
    void addPageChangeListener(PageChangeListener pageChangeListener);
    void removePageChangeListener(PageChangeListener pageChangeListener);
    void removeShareStateListener(ShareStateListener listener);
    void setSaveFilesListener(SaveFilesListener listener);

    void fetchEntities(ResultCallback<List<Entity>> callback);
    void addFiles(List<FileItem> items,ResultCallback<Void> callback);
    List<FileItem> getFiles();

    List<com.belrazo.meetsdk.Participant> getParticipants();
    int getParticipantCount();
    String getSessionId();
    String getSessionKey();
    String getTopic();

    void queryLiveStatus(ResultCallback<Boolean> callback);
    void setSessionInfo(String key, String value);

    /**
     * These checks answer at once. queryLiveStatus, queryMuteStatus and queryRecordingAllowed
     * answer through a callback instead.
     */
    boolean isHost();
    boolean isActive();
    boolean isOnAir();
    boolean isInMeeting();
    boolean isSessionActive();
    boolean isSessionOpen();
    boolean isRecordingStarted();
    boolean isStarted();

    boolean isAudioMuted();
    void queryMuteStatus(ResultCallback<Boolean> callback);
    void setAudioEnabled(boolean enabled);
    boolean isVideoEnabled();
    boolean isSharing();
    /**
     * setRecordingEnabled reports a Boolean, while stopRecording reports only completion.
     */
    void setRecordingEnabled(boolean enabled, final ResultCallback<Boolean> callback);
    void stopRecording(ResultCallback<Void> callback);
    boolean isRecordingAllowed();
    boolean isRecording();
    void queryRecordingAllowed(ResultCallback<Boolean> callback);

    Board getBoard();
}
