package app.activitylog;

/**
 * A file scanned into a conversation, as the activity log records it.
 */
public class FileScanLog extends ConversationFileLog {
}
