package tasks;

import app.base.Parcelable2;

/**
 * Marks the classes that hold the arguments of one pending operation; an interceptor takes
 * them as the Parcelable2 of the call it took over.
 */
public interface Task extends Parcelable2 {
}
