/*
 * Second step of CloseCallback's flow, run once file sharing has stopped. It shows the share
 * options of the wrapped callback's fragment, and failures are ignored.
 */
package app.meet.fragment;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

class RetryCloseCallback implements MeetCallback<Void> {
    final CloseCallback closeCallback;

    RetryCloseCallback(CloseCallback closeCallback2) {
        this.closeCallback = closeCallback2;
    }

    public void onFailed(MeetError meetError) {
    }

    public void onCompleted(Void r2) {
        AbsMeetFragment absMeetFragment = this.closeCallback.fragment;
        absMeetFragment.showShareOptions(absMeetFragment.shareButton);
    }
}
