package app.activitylog;

/**
 * An action (transaction) and its participants, as the activity log records it. Written to JSON by Gson under these field names.
 */
public class TransactionActionLog {

    private String title;
    private String subTitle;
    private String participants;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }
}
