package app.annotation;

/**
 * A file picked from a binder: the binder item that the entry stands for.
 */
public class FileEntry {
    private final Object item;

    public FileEntry(Object item) {
        this.item = item;
    }

    public Object getItem() {
        return item;
    }
}
