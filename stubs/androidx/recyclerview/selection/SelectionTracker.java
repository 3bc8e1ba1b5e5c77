/*
 * Stand-in for androidx.recyclerview.selection.SelectionTracker of the recyclerview-selection
 * library, which no registry reached here serves. The built tracker really selects: it listens to
 * the list's touches, and a tap on an item's selection hotspot toggles that item's key when the
 * predicate lets it, then rebinds the item. Only the members the project calls are written.
 */
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The built tracker selects only by a single tap on an item's selection hotspot, told through a
 * touch listener; it has none of the library's long-press start, drag or band selection, and the
 * storage strategy given to the Builder is ignored, so nothing is saved.
 */
public class SelectionTracker<K> {

    private final String selectionId;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final SelectionPredicate<K> predicate;
    private final Selection<K> selection = new Selection<>();

    SelectionTracker(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
            ItemDetailsLookup<K> detailsLookup, SelectionPredicate<K> predicate) {
        this.selectionId = selectionId;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.predicate = predicate;
        final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return onTap(e);
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
    }

    /** The keys that are selected now. */
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return key != null && selection.contains(key);
    }

    /** Selects the key where the predicate lets it, and rebinds its item; true when it changed. */
    public boolean select(K key) {
        // In single-select mode this adds the key beside any earlier one, unlike the library,
        // which clears the earlier selection first.
        if (key == null || selection.contains(key) || !predicate.canSetStateForKey(key, true)) {
            return false;
        }
        selection.keys.add(key);
        notifyKey(key);
        return true;
    }

    private boolean onTap(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
        // A tap outside the hotspot is ignored even while items are selected; the library toggles
        // such a tap's item once a selection exists.
        if (details == null || !details.inSelectionHotspot(e)) {
            return false;
        }
        K key = details.getSelectionKey();
        int position = details.getPosition();
        if (key == null || position == RecyclerView.NO_POSITION) {
            return false;
        }
        boolean next = !selection.contains(key);
        if (!predicate.canSetStateForKey(key, next) || !predicate.canSetStateAtPosition(position, next)) {
            return false;
        }
        if (next) {
            if (!predicate.canSelectMultiple()) {
                for (K other : selection.keys) {
                    notifyKey(other);
                }
                selection.keys.clear();
            }
            selection.keys.add(key);
        } else {
            selection.keys.remove(key);
        }
        notifyKey(key);
        return true;
    }

    private void notifyKey(K key) {
        int position = keyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null && position >= 0) {
            // Rebinds with no payload, unlike the library, which passes its selection-changed
            // marker as the payload.
            adapter.notifyItemChanged(position);
        }
    }

    /** Tells which keys and positions may change their selected state. */
    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private SelectionPredicate<K> predicate;

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            SelectionPredicate<K> p = predicate != null ? predicate : new SelectionPredicate<K>() {
                @Override
                public boolean canSetStateForKey(K key, boolean nextState) {
                    return true;
                }

                @Override
                public boolean canSetStateAtPosition(int position, boolean nextState) {
                    return true;
                }

                @Override
                public boolean canSelectMultiple() {
                    return true;
                }
            };
            return new SelectionTracker<>(selectionId, recyclerView, keyProvider, detailsLookup, p);
        }
    }
}
