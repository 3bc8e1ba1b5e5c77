package com.belrazo.mepsdk.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.util.Log;

/**
 * A vertical LinearLayoutManager for lists whose data can change while a layout pass runs: a pass
 * that meets positions the adapter no longer has is dropped (the next pass lays the list out
 * again) instead of crashing the screen.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "FixedLinearLayoutManager";

    public FixedLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren: inconsistent adapter data, {}", e.getMessage());
        }
    }
}
