package callback;

/**
 * A listener the host app registers to supply values to the client (chat callbacks, search).
 */
public interface ValueProvider<T> {
}
