/*
 * Orders binder entities by ascending sequence number, returning 1, 0 or -1, so a sort puts lower
 * sequences first.
 */
package app.chat.ui;

import app.model2.BinderEntity;

public final class ItemComparators {

    public static int compareItems(BinderEntity item1, BinderEntity item2) {
        long sequence1 = item1.getSequence();
        long sequence2 = item2.getSequence();
        if (sequence1 > sequence2) {
            return 1;
        } else {
            return sequence1 == sequence2 ? 0 : -1;
        }
    }
}
