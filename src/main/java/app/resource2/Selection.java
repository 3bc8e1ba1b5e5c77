package app.resource2;

/** A selection made on a page, as a touch listener is told of it. */
public class Selection {
}
