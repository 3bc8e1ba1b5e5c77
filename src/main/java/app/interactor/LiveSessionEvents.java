/*
 * Turns one board's subscription stream into calls on seven optional listener interfaces.
 * subscribeEvents registers a FailureCallback under a fresh request id and passes a
 * SUBSCRIBE_BOARD request to the client. Replies for that id go to onSubscribed, which either
 * records the board state or walks the event list and dispatches each named event to the matching
 * listener. Listeners can be set through the setters at any time, and each dispatch checks for
 * null, so events for an unset listener are dropped. cleanup unsubscribes if an id is held, then
 * clears every listener and the stored state.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class LiveSessionEvents {
    private static String TAG = "LiveSessionEvents";

    /**
     * Set once in the constructor. It is used to register and unregister the subscription handler
     * and to send requests.
     */
    private SdkClient requestClient = null;

    private PageSharingListener pageSharingListener = null;
    private DocumentShareListener documentShareListener = null;
    private RecordingListener recordingListener = null;

    private MeetingListener meetingListener = null;
    private ConnectionListener connectionListener = null;
    private AudioListener audioListener = null;
    private VideoListener videoListener = null;

    /**
     * Key of the registered subscription handler, and also the subscribe request's id. It is null
     * when no subscription is held, which cleanup checks before unsubscribing.
     */
    private String subscribeRequestId = null;
    /**
     * Object id for both the SUBSCRIBE_BOARD and UNSUBSCRIBE_BOARD requests.
     */
    private String binderId = null;
    /**
     * Last "state" value seen in a payload. The subscription handler reads it to avoid a repeat
     * onStateUpToDate once the state is MEET_STATE_UPTODATE, and cleanup resets it to null.
     */
    private String boardState = null;

    public LiveSessionEvents(SdkClient requestClient, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.requestClient = requestClient;
        this.binderId = binderId;
    }

    /**
     * Each payload is handled as either a state update or an event list. When both keys are
     * present, the state wins and the events are not dispatched.
     */
    private void onSubscribed(ResponseData dataResp) {
        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);

        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }

        if (dataResp.has("state")) {
            boardState = dataResp.getString("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + boardState);
            // The meeting listener fires only when the state equals MEET_STATE_UPTODATE, since the
            // two negated checks then hold. Any other state is only stored.
            if (!"BOARD_STATE_READY".equals(boardState) && !"BOARD_STATE_UPTODATE".equals(boardState)
                    && "MEET_STATE_UPTODATE".equals(boardState)) {
                if (meetingListener != null) {
                    meetingListener.onStateUpToDate();
                }
            }
        } else if (dataResp.has("event")) {
            List<ResponseData> eventObjs = dataResp.getList("event");
            for (ResponseData it : eventObjs) {
                String eventName = it.getString("name");
                Log.d(TAG, "onSubscribed eventName= " + eventName + " this=" + this);

                // Event names not listed here pass through the switch with no effect.
                switch (eventName) {
                    case "MEET_PRESENTER_CHANGED":
                        if (meetingListener != null) {
                            meetingListener.onPresenterChanged();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (meetingListener != null) {
                            meetingListener.onHostChanged();
                        }
                        break;
                    case "MEET_ENDED":
                        if (meetingListener != null) {
                            meetingListener.onSessionEnded();
                        }
                        break;
                    case "MEET_EXPIRED":
                        if (meetingListener != null) {
                            meetingListener.onExpired();
                        }
                        break;
                    case "MEET_ELAPSED_TIME":
                        // elapsed_time is read as an int and widened to long for onElapsedTime.
                        int elapsedTime = it.getInt("elapsed_time");
                        if (meetingListener != null) {
                            meetingListener.onElapsedTime(elapsedTime);
                        }
                        break;
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (meetingListener != null) {
                            meetingListener.onLockChanged();
                        }
                        break;
                    // The status is passed through without interpretation.
                    case "MEET_RECORDING_UPDATE":
                        int status = it.getInt("status");
                        if (recordingListener != null) {
                            recordingListener.onRecordingUpdated(status);
                        }
                        break;
                    case "MEET_VIDEO_CONF_STARTED":
                        // A video conference start reaches the video listener and also the generic
                        // onConferenceStarted. The telephony, audio and document-share start
                        // events also call onConferenceStarted.
                        if (videoListener != null) {
                            videoListener.onVideoConfStarted();
                        }
                        if (meetingListener != null) {
                            meetingListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_TELEPHONY_CONF_READY":
                        if (meetingListener != null) {
                            meetingListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_AUDIO_CONF_STARTED":
                        if (audioListener != null) {
                            audioListener.onAudioStarted();
                        }
                        if (meetingListener != null) {
                            meetingListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (audioListener != null) {
                            audioListener.onAudioEnded();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (audioListener != null) {
                            audioListener.onAudioUpdated();
                        }
                        break;
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (audioListener != null) {
                            audioListener.onAudioMuted();
                        }
                        break;
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (audioListener != null) {
                            audioListener.onAudioUnmuted();
                        }
                        break;
                    case "MEET_DS_CONF_STARTED":
                        if (documentShareListener != null) {
                            documentShareListener.onDocumentShareStarted();
                        }
                        if (meetingListener != null) {
                            meetingListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_DS_CONF_UPDATED":
                        if (documentShareListener != null) {
                            documentShareListener.onDocumentShareUpdated();
                        }
                        break;
                    case "MEET_DS_STATUS_UPDATED":
                        if (documentShareListener != null) {
                            // The status is read as a long and cast to int. 0, 10, 20 and 25 map
                            // to onPageChanged, onPageLoaded, onPageError and
                            // onPageSharingStopped; other values are ignored. page_id is read even
                            // for the two calls that do not use it.
                            int docShareStatus = (int) it.getLong("status");
                            String docSharePageId = it.getString("page_id");
                            switch (docShareStatus) {
                                case 0:
                                    documentShareListener.onPageChanged(docSharePageId);
                                    break;
                                case 10:
                                    documentShareListener.onPageLoaded(docSharePageId);
                                    break;
                                case 20:
                                    documentShareListener.onPageError();
                                    break;
                                case 25:
                                    documentShareListener.onPageSharingStopped();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (documentShareListener != null) {
                            documentShareListener.onDocumentShareEnded();
                        }
                        break;
                    case "MEET_TIMEOUT":
                        if (connectionListener != null) {
                            connectionListener.onTimeout();
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                        break;
                    case "MEET_RECONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onReconnected();
                        }
                        break;
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (pageSharingListener != null) {
                            pageSharingListener.onPageSharingStopped();
                        }
                        // Stopping page sharing also tells the document share listener that the
                        // page changed to null.
                        if (documentShareListener != null) {
                            documentShareListener.onPageChanged(null);
                        }
                        break;
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (pageSharingListener != null) {
                            pageSharingListener.onPageSharingSwitched();
                        }
                        break;
                    case "MEET_LASER_POINT_MOVED":
                        if (pageSharingListener != null) {
                            String pageId = it.getString("page_id");
                            // The laser coordinates are passed as the raw longs from laser_px and
                            // laser_py.
                            long lX = it.getLong("laser_px");
                            long lY = it.getLong("laser_py");
                            pageSharingListener.onLaserPointMoved(pageId, lX, lY);
                        }
                        break;
                    case "MEET_LASER_POINT_CLEARED":
                        if (pageSharingListener != null) {
                            String pageId = it.getString("page_id");
                            pageSharingListener.onLaserPointCleared(pageId);
                        }
                        break;
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (pageSharingListener != null) {
                            String pageId = it.getString("page_id");
                            int vStatus = it.getInt("status");
                            // The timestamp is passed as a long, and the status as an int, each
                            // without conversion.
                            long sPt = it.getLong("timestamp");
                            pageSharingListener.onVideoStatusUpdated(pageId, vStatus, sPt);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Unsubscribes only while an id is held, and does it before the listeners are cleared.
     * Clearing the listeners stops any late dispatch from reaching them.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + subscribeRequestId);
        if (subscribeRequestId != null) {
            unsubscribeEvents();
        }

        audioListener = null;
        documentShareListener = null;
        meetingListener = null;
        connectionListener = null;
        pageSharingListener = null;
        recordingListener = null;
        videoListener = null;

        boardState = null;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setPageSharingListener(PageSharingListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        this.pageSharingListener = listener;
    }

    public void setRecordingListener(RecordingListener listener) {
        this.recordingListener = listener;
    }

    public void setDocumentShareListener(DocumentShareListener listener) {
        this.documentShareListener = listener;
    }

    public void setMeetingListener(MeetingListener meetingListener) {
        this.meetingListener = meetingListener;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setAudioListener(AudioListener videoListener) {
        this.audioListener = videoListener;
    }

    /**
     * The new id is stored first so that the handler registration and the request share it. The
     * handler has to be registered before the request goes to the client.
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);
        Request request = new Request("SUBSCRIBE_BOARD");
        subscribeRequestId = UUID.randomUUID().toString();
        request.setRequestId(subscribeRequestId);
        request.setObjectId(binderId);

        requestClient.registerListener(subscribeRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String subscribeReqId) {
                Log.d(TAG, "onResponse response=" + response + " requestId=" + subscribeReqId);
                if (response.isSuccess()) {
                    onSubscribed(response.getData());
                } else {
                    Log.e(TAG, "onResponse response=" + response);
                    if (meetingListener != null) {
                        Log.e(TAG, "onResponse think it is session ended!");
                        meetingListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response, String subscribeReqId) {
                if (response.isSuccess()) {
                    if (response.getData() != null) {
                        onSubscribed(response.getData());
                    } else {
                        Log.i(TAG, "onExecute response.getDatas() IS NULL!");
                        if (meetingListener != null && !"MEET_STATE_UPTODATE".equals(boardState)) {
                            meetingListener.onStateUpToDate();
                        }
                    }
                } else if (response.isFinished()) {
                    Log.e(TAG, "onExecute response=" + response + " requestId=" + subscribeReqId);
                    if (meetingListener != null) {
                        Log.e(TAG, "onExecute think it is session ended!");
                        meetingListener.onSessionEnded();
                    }
                }
            }
        });

        requestClient.cancelRequest(request);
    }

    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");

        // The local handler is removed and the id cleared before the UNSUBSCRIBE_BOARD request
        // goes out, so no further subscription replies are dispatched. The server's answer is only
        // logged.
        requestClient.unregisterListener(subscribeRequestId);
        subscribeRequestId = null;

        Request request = new Request("UNSUBSCRIBE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);

        requestClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String unsubscribeReqId) {
                if (response.isSuccess()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }

    /**
     * Fed by the MEET_DISCONNECTED, MEET_RECONNECTED and MEET_TIMEOUT events.
     */
    public interface ConnectionListener {
        void onDisconnected();

        void onReconnected();

        void onTimeout();
    }

    /**
     * Fed by the page sharing stop and switch events, the laser point move and clear events, and
     * video status events. Each call carries the event's page_id where one is read.
     */
    public interface PageSharingListener {
        void onPageSharingStopped();

        void onPageSharingSwitched();

        void onLaserPointMoved(String pageId, long lX, long lY);

        void onLaserPointCleared(String pageId);

        void onVideoStatusUpdated(String pageId, int status, long timestamp);
    }

    public interface RecordingListener {
        void onRecordingUpdated(int status);
    }

    /**
     * Driven by the MEET_DS_* events, plus MEET_PAGE_SHARING_STOPPED, which calls
     * onPageChanged(null).
     */
    public interface DocumentShareListener {
        void onDocumentShareStarted();

        void onDocumentShareUpdated();

        void onDocumentShareEnded();

        /**
         * Receives the event's page_id, or null when page sharing stops.
         */
        void onPageChanged(String docId);

        void onPageLoaded(String docId);

        void onPageError();

        void onPageSharingStopped();
    }

    /**
     * onStateUpToDate comes from a state payload or from a successful reply with no data.
     * onSessionEnded comes from MEET_ENDED or from a failed subscription reply.
     */
    public interface MeetingListener {
        void onElapsedTime(long value);

        void onLockChanged();

        void onConferenceStarted();

        void onSessionEnded();

        void onHostChanged();

        void onPresenterChanged();

        void onStateUpToDate();

        void onExpired();
    }

    /**
     * Fed by the MEET_AUDIO_* events. An audio start also triggers the meeting listener's
     * onConferenceStarted.
     */
    public interface AudioListener {
        void onAudioStarted();

        void onAudioEnded();

        void onAudioUpdated();

        void onAudioMuted();

        void onAudioUnmuted();
    }

    /**
     * Called only for MEET_VIDEO_CONF_STARTED.
     */
    public interface VideoListener {
        void onVideoConfStarted();
    }
}
