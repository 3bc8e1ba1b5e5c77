package callback;

import java.util.List;

/**
 * Told of the items that a list adds, updates and removes.
 */
public interface ListCallback<T> {
    void onAdded(List<T> items);

    void onUpdated(List<T> items);

    void onRemoved(List<T> items);
}
