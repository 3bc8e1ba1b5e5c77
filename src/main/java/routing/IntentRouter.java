package routing;

import android.content.Intent;

import app.interactor.ResultCallback;
import app.meet.call.RingCallManager;
import app.model2.MeetingEntity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

/**
 * Routes a meet-in-app notification (MIA) to the ring screen: the meet of its session key, as the
 * account of its user id sees it, rings for that account.
 */
public final class IntentRouter {

    private static final String TAG = "IntentRouter";

    private IntentRouter() {
    }

    public static void routeIntent(Intent intent) {
        final String userId = intent.getStringExtra("user_id");
        final String sessionKey = intent.getStringExtra("session_key");
        final boolean fromNormalMIA = intent.getBooleanExtra("fromNormalMIA", false);
        LiveMeetManager.getInstance().retrieveMeetByAccount(userId, sessionKey, new ResultCallback<MeetingEntity>() {
            @Override
            public void onSuccess(MeetingEntity meet) {
                RingCallManager.getInstance().startRingForUser(meet, userId, false, fromNormalMIA);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "routeIntent: no meet for {}, errorCode={}, message={}", sessionKey, errorCode, message);
            }
        });
    }
}
