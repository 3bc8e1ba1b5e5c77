package tasks;

/**
 * Marks the classes that hold the arguments of one pending operation.
 */
public interface Task {
}
