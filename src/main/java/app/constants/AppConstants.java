/*
 * Declares an empty final class with no constants or members.
 */
package app.constants;

public final class AppConstants {
}
