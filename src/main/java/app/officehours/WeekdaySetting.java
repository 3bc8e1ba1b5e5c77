package app.officehours;

/**
 * The office hours of one weekday: closed, or open from a start to an end time.
 */
public class WeekdaySetting {
    private String dayOfWeek;
    private boolean closed;
    private String startTime;
    private String endTime;

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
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

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
