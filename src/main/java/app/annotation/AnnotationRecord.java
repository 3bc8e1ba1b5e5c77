package app.annotation;

/**
 * An entry of a file list that knows when it was last active.
 */
public interface AnnotationRecord {

    long getLastActiveTime();
}
