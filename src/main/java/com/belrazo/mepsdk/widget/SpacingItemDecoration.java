package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the items of a linear list: itemSpacing between neighbours along the list, crossSpacing
 * on both sides across it, and edgeSpacing before the first and after the last item. The three
 * are dimension resources.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int itemSpacing;
    private final int crossSpacing;
    private final int edgeSpacing;

    public SpacingItemDecoration(Context context, int itemSpacingRes, int crossSpacingRes, int edgeSpacingRes) {
        this.itemSpacing = context.getResources().getDimensionPixelSize(itemSpacingRes);
        this.crossSpacing = context.getResources().getDimensionPixelSize(crossSpacingRes);
        this.edgeSpacing = context.getResources().getDimensionPixelSize(edgeSpacingRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        int before = position == 0 ? edgeSpacing : itemSpacing / 2;
        int after = position == count - 1 ? edgeSpacing : itemSpacing - itemSpacing / 2;
        boolean vertical = parent.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL;
        if (vertical) {
            outRect.set(crossSpacing, before, crossSpacing, after);
        } else {
            outRect.set(before, crossSpacing, after, crossSpacing);
        }
    }
}
