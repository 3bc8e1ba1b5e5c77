package meeting;

/**
 * Controls the meeting a page is shared in. The page view keeps a field of this type and calls no member of it yet, so it carries none.
 */
public class MeetingController {
}
