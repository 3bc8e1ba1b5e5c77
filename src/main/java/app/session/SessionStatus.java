package app.session;

/**
 * The status of a meeting session, as its status listener is told of it.
 */
public enum SessionStatus {
}
