/*
 * Subclasses RecyclerView without adding behaviour; its three constructors only forward to the
 * matching RecyclerView ones, so it can be created from code, from XML, or from XML with a default
 * style attribute.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of the timeline screen, a plain RecyclerView.
 */
public class MXRecyclerView extends RecyclerView {

    public MXRecyclerView(@NonNull Context context) {
        super(context);
    }

    public MXRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MXRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
