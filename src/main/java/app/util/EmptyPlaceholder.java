/*
 * Declares an empty final class that has no members and no behavior.
 */
package app.util;

public final class EmptyPlaceholder {
}
