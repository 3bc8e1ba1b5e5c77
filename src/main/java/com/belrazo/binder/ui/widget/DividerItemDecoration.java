package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves blank space around the items of a list: before the first item, between items and after
 * the last one. The three sizes are dimension resources.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int startSpace;
    private final int betweenSpace;
    private final int endSpace;

    public DividerItemDecoration(Context context, int startRes, int betweenRes, int endRes) {
        startSpace = context.getResources().getDimensionPixelSize(startRes);
        betweenSpace = context.getResources().getDimensionPixelSize(betweenRes);
        endSpace = context.getResources().getDimensionPixelSize(endRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        boolean vertical = parent.getLayoutManager() != null && parent.getLayoutManager().canScrollVertically();
        int before = position == 0 ? startSpace : 0;
        int after = position == count - 1 ? endSpace : betweenSpace;
        if (vertical) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }
}
