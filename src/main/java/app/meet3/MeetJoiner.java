/*
 * Joins or starts a live meet for the service contract and reports a Connection through a
 * BooleanCallback. Both entry points first refuse with code 8 while LiveMeetManager reports a meet
 * in progress, and then look the meet up through UserFetcher. joinMeet takes the audio-call path
 * when the looked-up binder has the call flag; otherwise it takes the keyed join, which fetches
 * the meet binder after joining and wraps it in a MeetSession. Failure codes are translated in two
 * stages: a code MEPClient recognises is passed on with its own message, and any other goes
 * through ErrorMapper and then MEPClient's mapping.
 */
package app.meet3;

import app.call.CallManager;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.core.UserFetcher;
import app.interactor.BinderListInteractor;
import app.interactor.ResultCallback;
import app.model2.UserBinder;
import app.res.MEPClient;
import app.res.MEPError;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.callback.BooleanCallback;

import app.session.Connection;

import service.MeetContract;

import calls.CallListener;

public class MeetJoiner implements MeetContract {

    private static final String logTag = "c";

    private final BinderListInteractor meetSessionManager;

    public MeetJoiner() {
        meetSessionManager = InteractorFactory.getInstance().createNotificationInteractor();
    }

    /**
     * This is static LiveMeetManager state, shared by every MeetJoiner, so it also reports meets
     * that were not started here.
     */
    private boolean isMeetInProgress() {
        return LiveMeetManager.isMeetInProgress();
    }

    @Override
    public void joinMeet(final String meetID, final String passCode, final BooleanCallback<Connection> callback) {
        Log.i(logTag, "joinMeet() called with: meetID = {}, apiCallback = {}", meetID, callback);
        // The guard runs before any lookup. While a meet is running, the callback gets code 8 and
        // UserFetcher is never called.
        if (isMeetInProgress()) {
            Log.e(logTag, "joinMeet: another meet in progress");
            callback.onError(8, ErrorMapper.getErrorMessage(8));
            return;
        }

        UserFetcher.fetchUser(meetID, new BooleanCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meetBinder) {
                Log.i(logTag, "queryMeetByMeetId: completed");
                // A null binder falls through to the keyed join, as does a binder without the call
                // flag.
                if (meetBinder != null && meetBinder.isMxCallFlagEnabled()) {
                    joinExistingMeet(meetBinder, callback);
                } else {
                    joinNormalMeet(meetID, passCode, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "queryMeetByMeetId: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // A failed lookup is not fatal here. The keyed join needs only the ID and
                // passcode, so it is tried anyway.
                joinNormalMeet(meetID, passCode, callback);
            }
        });
    }

    private void joinExistingMeet(UserBinder meetBinder, final BooleanCallback<Connection> callback) {
        Log.i(logTag, "joinAudioCall: meetBinder={}", meetBinder);
        MeetParticipant meetSession = new MeetParticipant(meetBinder);
        LiveMeetManager.getInstance().joinAudioCall(meetSession, new BooleanCallback<CallListener>() {
            @Override
            public void onSuccess(CallListener call) {
                // The call is registered as the current call before the caller hears of success,
                // so code reacting to onSuccess already finds it in CallManager.
                CallManager.getInstance().setCurrentCall(call);
                if (callback != null) {
                    callback.onSuccess(call.getConnection());
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Example of the two-stage translation: a code that toMepError knows is forwarded
                // with that error's own code and message. An unknown code is mapped by
                // ErrorMapper, then by MEPClient.mapErrorCode, and is reported with ErrorMapper's
                // message.
                MEPError error = MEPClient.toMepError(errCode);
                if (error != MEPError.MEPUnknownError) {
                    callback.onError(error.getErrorCode(), error.getErrorMessage());
                    return;
                }
                int errorCode = ErrorMapper.mapErrorCode(errCode);
                String errorMsg = ErrorMapper.getErrorMessage(errorCode);
                if (callback != null) {
                    callback.onError(MEPClient.mapErrorCode(errorCode), errorMsg);
                }
            }
        });
    }

    private void joinNormalMeet(final String meetID, String passCode, final BooleanCallback<Connection> callback) {
        Log.i(logTag, "joinNormalMeet: meetId={}", meetID);
        LiveMeetManager.getInstance().joinMeetWithKey(meetID, passCode, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                Log.e(logTag, "joinMeet: onMeetJoinFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                MEPError error = MEPClient.toMepError(errCode);
                if (error != MEPError.MEPUnknownError) {
                    callback.onError(error.getErrorCode(), error.getErrorMessage());
                    return;
                }
                int errorCode = ErrorMapper.mapErrorCode(errCode);
                String errorMsg = ErrorMapper.getErrorMessage(errorCode);
                callback.onError(MEPClient.mapErrorCode(errorCode), errorMsg);
            }

            @Override
            public void onJoined(String meetId) {
                Log.i(logTag, "joinMeet() success with meetID = {}", meetId);
                // A successful join does not yet yield a Connection, so the meet binder is fetched
                // next.
                createMeetSession(meetId, callback);
            }
        }, null);
    }

    private void createMeetSession(final String meetId, final BooleanCallback<Connection> callback) {
        // This runs after the join, so a meet is expected to be in progress. If none is, code 8 is
        // reported instead of fetching.
        if (!isMeetInProgress()) {
            callback.onError(8, ErrorMapper.getErrorMessage(8));
            return;
        }

        InteractorFactory.getInstance().createBinderInteractor().fetchMeetBinder(meetId, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meetSession) {
                Log.i(logTag, "makeMeetSession success with meetId = {}", meetSession.getMeetSessionKey());
                MeetSession session = new MeetSession(meetSession);
                callback.onSuccess(session);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.e(logTag, "makeMeetSession onError() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                // Fetch errors skip the MEPError lookup and go straight through ErrorMapper.
                int errorCode = ErrorMapper.mapErrorCode(errCode);
                String errorMsg = ErrorMapper.getErrorMessage(errorCode);
                callback.onError(MEPClient.mapErrorCode(errorCode), errorMsg);
            }
        });
    }

    @Override
    public void startMeet(final String meetID, final BooleanCallback<Connection> apiCallback) {
        Log.i(logTag, "startMeetWithMeetID() called with: meetID = {}, apiCallback = {}", meetID, apiCallback);
        if (isMeetInProgress()) {
            Log.e(logTag, "startMeetWithMeetID: another meet in progress");
            apiCallback.onError(8, ErrorMapper.getErrorMessage(8));
            return;
        }

        UserFetcher.fetchUser(meetID, new BooleanCallback<UserBinder>() {
            @Override
            public void onSuccess(final UserBinder userBinder) {
                // Starts the scheduled meet from the fetched binder. onStarted wraps that same
                // binder and ignores the ID it receives.
                LiveMeetManager.getInstance().startScheduledMeetSimple(userBinder, null, new LiveMeetManager.MeetStartListener() {
                    @Override
                    public void onStarted(String meetID) {
                        MeetSession session = new MeetSession(userBinder);
                        apiCallback.onSuccess(session);
                    }

                    @Override
                    public void onStartFailed(int errCode, String errMsg) {
                        Log.e(logTag, "startMeetWithMeetID: onMeetStartFailed() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                        MEPError error = MEPClient.toMepError(errCode);
                        if (error != MEPError.MEPUnknownError) {
                            apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                            return;
                        }
                        int errorCode = ErrorMapper.mapErrorCode(errCode);
                        String errorMsg = ErrorMapper.getErrorMessage(errorCode);
                        apiCallback.onError(MEPClient.mapErrorCode(errorCode), errorMsg);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Unlike joinMeet, a failed lookup ends the start attempt, with no fallback path.
                Log.e(logTag, "startMeetWithMeetID: queryMeet() called with: errCode = {}, errMsg = {}", errCode, errMsg);
                MEPError error = MEPClient.toMepError(errCode);
                if (error != MEPError.MEPUnknownError) {
                    apiCallback.onError(error.getErrorCode(), error.getErrorMessage());
                    return;
                }
                int errorCode = ErrorMapper.mapErrorCode(errCode);
                String errorMsg = ErrorMapper.getErrorMessage(errorCode);
                apiCallback.onError(MEPClient.mapErrorCode(errorCode), errorMsg);
            }
        });

    }
}
