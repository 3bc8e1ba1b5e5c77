package app.activitylog;

/**
 * A signature request, as the activity log records it. Written to JSON by Gson under these field names.
 */
public class SignatureRequestLog {

    private String title;
    private long createdTime;
    private String boardId;
    private String signers;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setSigners(String signers) {
        this.signers = signers;
    }
}
