/*
 * Final class with an empty body: no fields, methods or behavior.
 */
package app.placeholder;

public final class Placeholder {
}
