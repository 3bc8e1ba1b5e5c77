package home;

import com.belrazo.mepsdk.calendar.CalendarFragment;

/**
 * The list of the user's meets that the home screen's "more meetings" opens in a stack screen:
 * the calendar of meets by day.
 */
public class MeetingListFragment extends CalendarFragment {
    public static final String TAG = "MeetingListFragment";
}
