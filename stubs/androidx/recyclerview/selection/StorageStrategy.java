/*
 * Stand-in for androidx.recyclerview.selection.StorageStrategy of the recyclerview-selection
 * library (not served here): names the key type of a selection. Only the members the project
 * calls are written.
 */
package androidx.recyclerview.selection;

public final class StorageStrategy<K> {

    private final Class<K> type;

    private StorageStrategy(Class<K> type) {
        this.type = type;
    }

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<>(String.class);
    }
}
