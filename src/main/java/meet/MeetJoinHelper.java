package meet;

import android.content.Context;
import android.text.TextUtils;

import app.model2.UserBinder;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

/**
 * Joins the meet that a chat's meet feed names, with a progress indicator while it is joined and
 * the error dialog when joining fails.
 */
public class MeetJoinHelper {

    private final Context context;
    private final UserBinder meet;

    public MeetJoinHelper(Context context, UserBinder meet) {
        this.context = context;
        this.meet = meet;
    }

    public void join() {
        // A meet without a session key cannot be joined.
        if (meet == null || TextUtils.isEmpty(meet.getMeetSessionKey()) || LiveMeetManager.getInstance() == null) {
            Log.w("MeetJoinHelper", "join: no meet to join");
            return;
        }
        ActionMenuButton.showProgress(context);
        LiveMeetManager.getInstance().joinMeet(meet.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                LiveMeetManager.getInstance().updateMeetFlags(true, false);
                ActionMenuButton.hideProgress();
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                ActionMenuButton.hideProgress();
                DialogUtils.showErrorDialog(context);
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }
        }, (app.meet.MeetServiceOptions.MeetOptions) null);
    }
}
