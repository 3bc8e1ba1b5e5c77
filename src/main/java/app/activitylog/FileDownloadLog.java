/*
 * Holds the details of one file download as plain fields that the caller fills one setter at a
 * time, and only boardId can be read back. Nothing here checks or converts values. Any field left
 * unset keeps its Java default: null text, zero createdTime and false signed.
 */
package app.activitylog;

/**
 * A file downloaded from a binder, as the activity log records it. Written to JSON by Gson under these field names.
 */
public class FileDownloadLog {

    private String pageType;
    private String fileName;
    /**
     * Size is kept as text, unlike ConversationFileLog's long, so the log holds whatever string
     * the caller formatted.
     */
    private String fileSize;
    private String boardId;
    private long createdTime;
    private String resourceName;
    private boolean signed;
    private String meetTitle;

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setMeetTitle(String meetTitle) {
        this.meetTitle = meetTitle;
    }

    /**
     * The only getter, so of all the fields only the binder id can be read back from an entry.
     */
    public String getBoardId() {
        return boardId;
    }
}
