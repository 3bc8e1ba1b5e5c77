/*
 * Declares another interface with no members, usable as a marker type.
 */
package calendar;

public interface EmptyMarker  {
}
