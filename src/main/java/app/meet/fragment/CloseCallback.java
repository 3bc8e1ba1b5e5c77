/*
 * Runs after a meet close call completes. If file sharing is still active, it stops it first and
 * chains RetryCloseCallback to show the share options afterwards; otherwise it shows them at once.
 * Failures are ignored.
 */
package app.meet.fragment;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

class CloseCallback implements MeetCallback<Void> {
    final AbsMeetFragment fragment;

    CloseCallback(AbsMeetFragment absMeetFragment) {
        this.fragment = absMeetFragment;
    }

    public void onFailed(MeetError meetError) {
    }

    public void onCompleted(Void r2) {
        if (this.fragment.isFileSharing()) {
            this.fragment.stopFileShareWithCallback(new RetryCloseCallback(this));
        } else {
            AbsMeetFragment absMeetFragment = this.fragment;
            absMeetFragment.showShareOptions(absMeetFragment.shareButton);
        }
    }
}
