/*
 * Adds a callback for the first full load to the batch callbacks.
 */
package app.binder2;

import java.util.Collection;

public interface ObjectListener<T> extends CollectionListener<T> {
    void onLoaded(Collection<T> data);
}
