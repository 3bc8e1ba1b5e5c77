package app.entity;

import android.os.Parcelable;

/**
 * A chat as the SDK hands it out: its id and topic, written to a parcel.
 */
public interface ChatContract extends Parcelable {

    /** A member's role in the chat. */
    enum AccessType {
        NONE,
        OWNER,
        EDITOR,
        VIEWER
    }

    /** Whether a member has joined or is still invited. */
    enum MemberStatus {
        INVITED,
        MEMBER
    }

    String getId();

    String getTopic();
}
