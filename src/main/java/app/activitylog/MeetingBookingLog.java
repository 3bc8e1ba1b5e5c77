package app.activitylog;

/**
 * A meeting booking and its participants, as the activity log records it. Written to JSON by Gson under these field names.
 */
public class MeetingBookingLog {

    private String title;
    private String subTitle;
    private String boardId;
    private String location;
    private String participants;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }
}
