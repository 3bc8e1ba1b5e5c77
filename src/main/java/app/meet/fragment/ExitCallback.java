/*
 * On completion shows the fragment's share options, passing its shareButton, just like
 * DirectCloseCallback. Failures are ignored.
 */
package app.meet.fragment;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

class ExitCallback implements MeetCallback<Void> {
    final AbsMeetFragment fragment;

    ExitCallback(AbsMeetFragment absMeetFragment) {
        this.fragment = absMeetFragment;
    }

    public void onFailed(MeetError meetError) {
    }

    public void onCompleted(Void r2) {
        AbsMeetFragment absMeetFragment = this.fragment;
        absMeetFragment.showShareOptions(absMeetFragment.shareButton);
    }
}
