package feed;

import android.os.Parcelable;

import app.user.ChatFileContract;

/**
 * A participant of a meet session.
 */
public interface FeedContract extends Parcelable {

    String getSessionId();

    String getName();

    ChatFileContract getPeer();

    boolean isAudioEnabled();
}
