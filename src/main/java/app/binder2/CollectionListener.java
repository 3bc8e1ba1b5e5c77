/*
 * Callback for batches of items that were created, updated or deleted.
 */
package app.binder2;

import java.util.Collection;

public interface CollectionListener<T> {
    void onCreated(Collection<T> data);

    void onUpdated(Collection<T> data);

    void onDeleted(Collection<T> data);
}
