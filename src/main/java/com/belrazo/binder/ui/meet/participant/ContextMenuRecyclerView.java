/*
 * A RecyclerView that gives long-pressed rows a context-menu info object, as adapter views do.
 * showContextMenuForChild stores the row's adapter position and item id in menuInfo before the
 * menu is shown, and getContextMenuInfo hands that stored object to the menu.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {

    /** The list's menu info, as an adapter view's (which the flow pages read): its position and item id. */
    public static class ItemContextMenuInfo extends AdapterView.AdapterContextMenuInfo {

        public final long itemId;

        public ItemContextMenuInfo(int position, long itemId) {
            // The target view is passed as null, so only the position and id are carried.
            super(null, position, itemId);
            this.itemId = itemId;
        }
    }

    private ItemContextMenuInfo menuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View view) {
        final int position = getChildAdapterPosition(view);
        // A child with no adapter position (negative, e.g. while the layout is changing) shows no
        // menu and leaves the previous menuInfo in place.
        if (position >= 0) {
            final long itemId = getAdapter().getItemId(position);
            menuInfo = new ItemContextMenuInfo(position, itemId);
            return super.showContextMenuForChild(view);
        }
        return false;
    }
}
