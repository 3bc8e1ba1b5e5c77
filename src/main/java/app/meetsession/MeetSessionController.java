package app.meetsession;

import android.os.Bundle;

import app.interactor.AppContext;
import com.belrazo.binder.ui.common.Navigator;

/**
 * The running meet as the screens outside it reach it.
 */
public class MeetSessionController {

    private static final MeetSessionController INSTANCE = new MeetSessionController();

    public static MeetSessionController getInstance() {
        return INSTANCE;
    }

    /** Brings the running meet's screen back over the current one. */
    public void returnToMeet() {
        Navigator.navigateToLiveMeet(AppContext.getCurrentActivity(), new Bundle());
    }
}
