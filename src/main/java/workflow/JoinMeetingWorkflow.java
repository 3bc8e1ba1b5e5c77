package workflow;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.model2.UserBinder;

/**
 * Joins a meeting binder's meet and, once joined, opens the live meet screen (LiveMeetActivity,
 * call type 2: the meet fragment).
 */
public class JoinMeetingWorkflow {
    private static final String TAG = "JoinMeetingWorkflow";

    private final Context context;
    private final UserBinder meet;

    public JoinMeetingWorkflow(Context context, UserBinder meet) {
        this.context = context;
        this.meet = meet;
    }

    /** A meet without a session key cannot be joined, and nothing happens. */
    public void start() {
        String sessionKey = meet != null ? meet.getMeetSessionKey() : null;
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "start: no session key");
            return;
        }
        LiveMeetManager.getInstance().joinMeet(sessionKey, new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                LiveMeetManager.getInstance().updateMeetFlags(true, false);
                context.startActivity(LiveMeetActivity.createIntent(context, null, 2));
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                Log.w(TAG, "onJoinFailed: errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }
        }, null);
    }
}
