/*
 * Declares an empty final class with no fields or methods.
 */
package app.meet.call;

public final class CallStates {
}
