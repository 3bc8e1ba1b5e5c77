package app.media2;

/**
 * A stopwatch's listener type: the live meet view (LiveMeetView) is one, and gets the ticks.
 */
public final class Stopwatch {

    /** Gets a stopwatch's ticks. */
    public interface TickListener {
    }

    private Stopwatch() {
    }
}
