package app.meeting;

import app.util.ClipboardUriHandler;

import android.app.Activity;
import android.net.Uri;

import app.callback.ValueCallback;
import app.interactor.ResultCallback;
import app.model2.UserBinder;
import app.util.MeetUtil;

public class MeetingLinkHandler implements ValueCallback<Activity> {

    @Override
    public void onValue(Activity activity) {
        // Checks the clipboard for a meeting link. On a match the meet's info is asked for, and
        // the link opens asking for the password of a meet that has one (as MeetingJoinCallback
        // tells a password meet); without the info, with both flags false.
        ClipboardUriHandler.getInstance().checkClipboard(activity, new ClipboardUriHandler.ProcessCallback() {
            @Override
            public void onUriMatched(Activity activity, Uri uri, String host, String sessionCode) {
                MeetingLinkUtils.queryMeetingBinder(sessionCode, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder meet) {
                        MeetingLinkFragment.openMeetingLink(activity, uri, MeetUtil.canEditMeet(meet), false);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        MeetingLinkFragment.openMeetingLink(activity, uri, false, false);
                    }
                });
            }
        });
    }

}
