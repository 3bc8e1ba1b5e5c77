package meeting;

/**
 * The state of the meeting a page is shared in. The page view keeps a field of this type and reads no member of it yet, so it carries none.
 */
public class MeetingState {
}
