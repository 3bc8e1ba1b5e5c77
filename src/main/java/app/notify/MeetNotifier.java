package app.notify;

import android.app.Activity;
import android.content.Intent;

import app.interactor.AppContext;

/**
 * Brings the meet the user is in back to the front.
 */
public final class MeetNotifier {

    /** The live meet screen, named rather than linked so that this class needs none of it. */
    private static final String LIVE_MEET_ACTIVITY = "com.belrazo.binder.ui.meet.LiveMeetActivity";

    private static final MeetNotifier INSTANCE = new MeetNotifier();

    private MeetNotifier() {
    }

    public static MeetNotifier getInstance() {
        return INSTANCE;
    }

    /** Opens the live meet screen over the current screen, as Navigator.navigateToLiveMeet does. */
    public void showMeet() {
        Activity activity = AppContext.getCurrentActivity();
        if (activity != null) {
            Intent intent = new Intent().setClassName(activity, LIVE_MEET_ACTIVITY);
            intent.putExtra("call_type", 2);
            activity.startActivity(intent);
        }
    }
}
