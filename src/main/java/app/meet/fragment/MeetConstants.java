/*
 * Declares no members and is final, so it cannot be subclassed.
 */
package app.meet.fragment;

public final class MeetConstants {
}
