package events;

/**
 * Observes the Binder SDK (SdkClient.addObserver). The SDK's callers register it only; no member
 * is called on it.
 */
public interface Observer {
}
