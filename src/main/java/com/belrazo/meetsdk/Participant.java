package com.belrazo.meetsdk;

import android.os.Parcelable;

/**
 * A participant of a meet as the app hands it on: parcelable, with the state of its invitation.
 */
public interface Participant extends Parcelable {

    /** The invitation's state, in the order of the session participant's invite response. */
    enum State {
        WAIT_FOR_RESPONSE,
        NO_RESPONSE,
        JOINED,
        LEFT;

        public static State fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    State getState();
}
