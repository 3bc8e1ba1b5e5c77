/*
 * Marker type: ActionQueue keeps only the newest queued UniqueAction.
 */
package app.media2;

public abstract class UniqueAction extends PendingAction {}
