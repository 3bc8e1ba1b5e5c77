package events;

/**
 * Receives the events the Binder SDK pushes (SdkClient.setEventHandler). The SDK's callers
 * register it only; no member is called on it.
 */
public interface EventHandler {
}
