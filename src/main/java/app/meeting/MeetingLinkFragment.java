package app.meeting;

import android.app.Activity;
import android.net.Uri;

import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;

/**
 * Opens a meeting link that comes without its meeting: the pre-join page reads the domain and the
 * session code from the link and loads the meeting itself.
 */
public class MeetingLinkFragment {

    public static void openMeetingLink(Activity activity, Uri uri, boolean isMeetingPasswordEnabled, boolean isWaitingRoomEnabled) {
        PreJoinMeetingActivity.start(activity, null, uri, null, 0, isMeetingPasswordEnabled, isWaitingRoomEnabled);
    }
}
