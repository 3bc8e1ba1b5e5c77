/*
 * Stand-in for androidx.recyclerview.selection.ItemDetailsLookup of the recyclerview-selection
 * library, which no registry reached here serves. It tells which item a touch falls on; the
 * tracker of this folder asks it on each tap. Only the members the project calls are written.
 */
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {

    /** The item under the event, or null when the event hits no item. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /** The position and selection key of one item, and where on it a tap selects. */
    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();

        public boolean inSelectionHotspot(MotionEvent e) {
            return false;
        }
    }
}
