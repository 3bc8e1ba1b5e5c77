package app.activitylog;

/**
 * A recorded clip added to a conversation, as the activity log records it.
 */
public class ClipRecordedLog extends ConversationFileLog {
}
