package app.workflow;

/**
 * Reports that a meet's binder finished loading.
 */
public class MeetLoadResult {
}
