package app.activitylog;

/**
 * A file added to a conversation, as the activity log records it (a scanned file, a recorded
 * clip). Written to JSON by Gson under these field names.
 */
public abstract class ConversationFileLog {

    private String fileName;
    private String fileType;
    private String boardId;
    private long fileSize;
    private String conversationId;
    private String meetTitle;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setMeetTitle(String meetTitle) {
        this.meetTitle = meetTitle;
    }
}
