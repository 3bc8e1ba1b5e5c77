/*
 * Final class that declares no fields, methods or constructors.
 */
package app.pager;

public final class FileConstants {
}
