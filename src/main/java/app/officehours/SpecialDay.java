package app.officehours;

/**
 * The office hours of one date that differs from its weekday: closed, or open from a start to an
 * end time.
 */
public class SpecialDay {
    private String date;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDate(String date) {
        this.date = date;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
