/*
 * Empty final class with no fields, methods or constructors declared.
 */
package app.action2;

public final class Placeholder {
}
