package compose;

import android.view.View;

import member.MemberRef;

/**
 * Controls the chat's compose bar from outside the chat screen: it hears sent messages and may
 * take over clicks on a message's sender.
 */
public interface ComposeController {

    /** Takes a click on the sender of a message. */
    interface MemberClickHandler {
        void onMemberClick(View view, MemberRef member);
    }

    /** A message was sent from the compose bar. */
    void onMessageSent();

    /** The handler of clicks on a sender, or null when the chat handles them itself. */
    MemberClickHandler getMemberClickHandler();
}
