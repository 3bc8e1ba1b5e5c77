package app.workflow;

/**
 * Where the subscription to a meet's binder stands once it answered: ready to load, up to date,
 * or up to date as a meet; NONE after a failed subscription.
 */
public enum MeetLoadResult {
    NONE,
    READY,
    UPTODATE,
    MEET_UPTODATE
}
