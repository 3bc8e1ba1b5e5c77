package app.notify;

import android.app.Activity;
import android.os.Bundle;

import com.belrazo.binder.ui.common.Navigator;

import app.interactor.AppContext;

/**
 * Brings the meet the user is in back to the front.
 */
public final class MeetNotifier {

    private static final MeetNotifier INSTANCE = new MeetNotifier();

    private MeetNotifier() {
    }

    public static MeetNotifier getInstance() {
        return INSTANCE;
    }

    /** Opens the live meet screen over the current screen. */
    public void showMeet() {
        Activity activity = AppContext.getCurrentActivity();
        if (activity != null) {
            Navigator.navigateToLiveMeet(activity, new Bundle());
        }
    }
}
