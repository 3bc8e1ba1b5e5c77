package handler;

import android.app.Activity;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;

import app.model2.UserBinder;
import app.notify.MeetNotifier;
import app.res.R;

/**
 * Starts a scheduled meet from its detail screen, as the calendar does (the flag goes to the
 * start as its audio choice), while a progress shows; the live meet screen opens once it runs.
 * Nothing starts while another meet runs. A failure is told in a toast.
 */
public class HandlerStartTask {
    private final Activity activity;
    private final UserBinder meet;
    private final boolean restart;

    public HandlerStartTask(Activity activity, UserBinder meet, boolean restart) {
        this.activity = activity;
        this.meet = meet;
        this.restart = restart;
    }

    public void execute() {
        if (meet == null || LiveMeetManager.isMeetInProgress()) {
            return;
        }
        ActionMenuButton.show(activity, activity.getString(R.string.Meet_loading));
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, restart, new LiveMeetManager.MeetStartListener() {
            @Override
            public void onStarted(String meetId) {
                ActionMenuButton.hide();
                LiveMeetManager.getInstance().updateMeetFlags(true, false);
                MeetNotifier.getInstance().showMeet();
            }

            @Override
            public void onStartFailed(int errorCode, String message) {
                ActionMenuButton.hide();
                UiUtils.showShortToastRes(activity, R.string.start_toast_general);
            }
        });
    }
}
