package recording;

/** Something that records annotations and holds resources until released. */
public interface AnnotationRecorder {

    void release();
}
