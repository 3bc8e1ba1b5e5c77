package app.audiocall;

import app.call.CallFragment;

/**
 * The screen of a call that was answered (LiveMeetActivity's call type 1, started with the call
 * item): it shows the current call as the call screen does.
 */
public class AudioCallFragment extends CallFragment {
}
