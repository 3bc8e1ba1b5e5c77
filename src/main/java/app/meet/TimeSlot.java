package app.meet;

import java.util.ArrayList;
import java.util.List;

/**
 * The free times of one day that suit every participant of a meet request.
 */
public class TimeSlot {

    /** One free time, in milliseconds since the epoch. */
    public static class Slot {
        private final long startTime;
        private final long endTime;

        public Slot(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }

    /** The start of the day, in milliseconds since the epoch. */
    private final long date;
    private final List<Slot> slots = new ArrayList<>();

    public TimeSlot(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public List<Slot> getSlots() {
        return slots;
    }
}
