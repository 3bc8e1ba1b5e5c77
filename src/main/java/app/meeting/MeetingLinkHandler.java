package app.meeting;

import app.util.ClipboardUriHandler;

import android.app.Activity;
import android.net.Uri;

import app.callback.ValueCallback;

public class MeetingLinkHandler implements ValueCallback<Activity> {

    @Override
    public void onValue(Activity activity) {
        // Checks the clipboard for a meeting link. On a match the link opens with both flags
        // false.
        ClipboardUriHandler.getInstance().checkClipboard(activity, new ClipboardUriHandler.ProcessCallback() {
            @Override
            public void onUriMatched(Activity activity, Uri uri, String host, String sessionCode) {
                MeetingLinkFragment.openMeetingLink(activity, uri, false, false);
            }
        });
    }

}
