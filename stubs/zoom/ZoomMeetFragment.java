/*
 * Stand-in for the external video service's instant meeting screen (the service can't be had here,
 * see zoom.ZoomAuthHelper): it makes the meet now, with the people it is opened for (a call's peer,
 * call_peer_user), and shows its details, as the scheduler stand-in does (zoom.ZoomSchedulerFragment).
 */
package zoom;

public class ZoomMeetFragment extends ZoomSchedulerFragment {
}
