/*
 * Stand-in for the usage-analytics service's meet actions (not rebuilt here): each action is only
 * written to the log.
 */
package app.track;

import com.belrazo.util.Log;

public final class MeetActions {

    private MeetActions() {
    }

    /** The user shared a location in the meet. */
    public static void onShareLocation() {
        Log.i("MeetActions", "location shared in meet");
    }

    /** The user ended the meet of the binder, its files going to the folder (null: none). */
    public static void onEndMeet(app.model2.Board binder, app.model2.FolderItem folder) {
        Log.i("MeetActions", "meet ended, binder={}, folder={}",
                binder != null ? binder.getBinderId() : null, folder != null ? folder.getId() : null);
    }
}
