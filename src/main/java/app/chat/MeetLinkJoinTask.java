/*
 * Joins a meeting described by MeetJoinParams and reports the outcome to resultCallback. In SDK
 * mode the join goes to MEPClient with only the meet id and token. Otherwise LiveMeetManager joins
 * anonymously with all four fields; after joining, the task resets branding, loads the flow detail
 * and opens the live meet screen. Join failures are turned into MEPError codes before they are
 * reported.
 */
package app.chat;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.core.ErrorMapper;
import app.model2.AppConfig;
import app.res.MEPClient;
import app.res.MEPError;

import branding.OrgBranding;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import error.MeetErrorImpl;

import app.callback.BooleanCallback;

/**
 * Joins a meeting from link parameters and reports the result through resultCallback; the base callback
 * is always null.
 */
public class MeetLinkJoinTask extends  CallbackTask<MeetLinkJoinTask.MeetJoinParams, Void>{

    /**
     * Receives the join result; when it is null, results are dropped.
     */
    private BooleanCallback<Void> resultCallback;

    public MeetLinkJoinTask(BooleanCallback<Void> callback) {
        super(null);
        this.resultCallback = callback;
    }

    /**
     * Plain holder filled by the caller; none of its fields is checked here.
     */
    public static class MeetJoinParams {
        public String meetId;
        public String hostName;
        public String password;
        public String token;
    }

    @Override
    public void execute(MeetJoinParams meetJoinParams) {
        if (AppConfig.isSdkMode()) {
            // hostName and password are not used on this path, and resultCallback is passed
            // through as is.
            MEPClient.joinMeetWithPassword(meetJoinParams.meetId, meetJoinParams.token, resultCallback);
        } else {
            LiveMeetManager.getInstance().joinAnonymousMeet(meetJoinParams.meetId, meetJoinParams.hostName, meetJoinParams.password, meetJoinParams.token, new LiveMeetManager.MeetJoinListener() {
                @Override
                public void onJoined(String meetId) {
                    Log.i("LinkWithAccessToken", "onMeetJoined: meetId={}", meetId);
                    OrgBranding.getInstance().reset();
                    // The live meet screen opens and success is reported whether or not the flow
                    // detail loads; a load error is only logged.
                    MyProfileInteractorImpl.getInstance().loadFlowDetail(null, new ResultCallback<Group2>() {
                        @Override
                        public void onSuccess(Group2 group2) {
                            Navigator.navigateToLiveMeet(app.interactor.AppContext.getAppContext(), null);
                            if (resultCallback != null) {
                                resultCallback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError2(int resultCode, String errorMsg) {
                            Log.e("LinkWithAccessToken", "fetchMockOrgId: errorCode={}, message={}", Integer.valueOf(resultCode), errorMsg);
                            Navigator.navigateToLiveMeet(app.interactor.AppContext.getAppContext(), null);
                            if (resultCallback != null) {
                                resultCallback.onSuccess(null);
                            }
                        }
                    });
                }

                @Override
                public void onJoinFailed(int resultCode, String userMsg) {
                    // Known join codes map to fixed MEPError values with their own messages:
                    // 60020 to meet ended, 60030 to incorrect password, 60050 to locked.
                    if (resultCode == 60020) {
                        if (resultCallback != null)
                            resultCallback.onError(MEPError.MEPMeetEndedError.getCode(),MEPError.MEPMeetEndedError.getMessage());
                    } else if (resultCode == 60030) {
                        if (resultCallback != null)
                            resultCallback.onError(MEPError.MEPIncorrectMeetPasswordError.getCode(),MEPError.MEPIncorrectMeetPasswordError.getMessage());
                    } else if (resultCode == 60050) {
                        if (resultCallback != null)
                            resultCallback.onError(MEPError.MEPMeetLockedError.getCode(),MEPError.MEPMeetLockedError.getMessage());
                    } else if (resultCode == 2085 || resultCode == 2082 || resultCode == 2083) {
                        if (resultCallback != null)
                            resultCallback.onError(MEPError.MEPPermissionError.getCode(),userMsg);
                    } else {
                        // Any other code goes through MeetErrorImpl.fromCode, then
                        // ErrorMapper.mapStatusCode, then MEPClient.mapErrorCode.
                        if (resultCallback != null)
                            resultCallback.onError(MEPClient.mapErrorCode(ErrorMapper.mapStatusCode(MeetErrorImpl.fromCode(resultCode))),userMsg);
                    }
                }

                // State changes are not used by this task.
                @Override
                public void onStateChanged(LiveMeetManager.PersonalRoomState personalRoomState) {

                }
            });
        }
    }
}
