package handler;

import android.app.Activity;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;

import app.model2.UserBinder;
import app.notify.MeetNotifier;
import app.res.R;

/**
 * Joins a meet from its detail screen: the meet already running here is shown again; otherwise
 * the meet's session is joined with audio on while a progress shows, and the live meet screen
 * opens once joined. A failure is told in a toast.
 */
public class HandlerJoinTask {
    private final Activity activity;
    private final UserBinder meet;

    public HandlerJoinTask(Activity activity, UserBinder meet) {
        this.activity = activity;
        this.meet = meet;
    }

    public void execute() {
        if (meet == null || TextUtils.isEmpty(meet.getMeetSessionKey())) {
            return;
        }
        if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
            MeetNotifier.getInstance().showMeet();
            return;
        }
        ActionMenuButton.show(activity, activity.getString(R.string.Meet_loading));
        LiveMeetManager.getInstance().joinMeet(meet.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                ActionMenuButton.hide();
                LiveMeetManager.getInstance().updateMeetFlags(true, false);
                MeetNotifier.getInstance().showMeet();
            }

            @Override
            public void onJoinFailed(int errorCode, String errorMsg) {
                ActionMenuButton.hide();
                UiUtils.showShortToastRes(activity, R.string.start_toast_general);
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }
        }, (app.meet.MeetServiceOptions.MeetOptions) null);
    }
}
