package app.model2;

/**
 * The event that brought a page's attachment helper into a new ConnectionState. The helper reports
 * no state yet, so none is named.
 */
public enum ConnectionEvent {
}
