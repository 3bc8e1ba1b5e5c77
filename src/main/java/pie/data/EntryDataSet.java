package pie.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of chart entries; subclasses decide in addEntry which entries are kept.
 */
public abstract class EntryDataSet<T> {
    private final List<T> entries;
    private final String label;

    public EntryDataSet(List<T> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<>();
        this.label = label;
    }

    /**
     * Adds the entry; the default keeps every entry.
     */
    protected void addEntry(T e) {
        appendEntry(e);
    }

    /**
     * Appends the entry at the end of the list.
     */
    protected void appendEntry(T e) {
        entries.add(e);
    }

    public List<T> getEntries() {
        return entries;
    }

    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    public String getLabel() {
        return label;
    }
}
