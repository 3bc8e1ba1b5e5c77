package tasks;

import app.base.PendingCall;

/**
 * Marks the classes that hold the arguments of one pending operation; an interceptor takes
 * them as the PendingCall of the call it took over.
 */
public interface Task extends PendingCall {
}
