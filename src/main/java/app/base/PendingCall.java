package app.base;

/**
 * Marks the holder of a call that an interceptor took over: its arguments and callback travel in
 * it until the call is resumed.
 */
public interface PendingCall {
}
