package meet;

import app.model2.Board;
import com.belrazo.binder.ui.meet.LiveMeetManager;

/**
 * Starts a meet from a chat: the binder's name is the topic and the binder the meet's original
 * binder; the meet starts with video off and joins audio. The listener (null: none) hears how the
 * start went.
 */
public final class MeetDialogHelper {

    private MeetDialogHelper() {
    }

    public static void startMeet(Board binder, LiveMeetManager.MeetStartListener listener) {
        LiveMeetManager.getInstance().startMeet(binder.getName(), null, binder.getBoardId(), false, false, true, listener);
    }
}
