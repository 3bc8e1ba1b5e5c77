package meet;

import app.model2.UserBinder;

/**
 * The binder of the meet the user is in, kept by the meet manager while the meet runs (null
 * outside a meet), for the screens that must not open the same meet twice.
 */
public final class MeetSessionHolder {

    public static volatile UserBinder activeMeet;

    private MeetSessionHolder() {
    }
}
