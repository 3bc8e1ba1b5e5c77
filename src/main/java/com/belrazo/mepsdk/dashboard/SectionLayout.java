/*
 * Builds a dashboard section in code as a vertical LinearLayout with three children in a fixed
 * order: a title, a list and a bottom gap. Subclasses set their own adapter on listView. The two
 * setters hide the title or the gap with GONE, so a hidden part takes up no space.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A section of the dashboard: a title, a list and a bottom space, built in code.
 */
public class SectionLayout extends LinearLayout {

    protected final TextView titleView;
    protected final RecyclerView listView;
    private final View spaceView;

    public SectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = new RecyclerView(context);
        // A vertical LinearLayoutManager is needed here, because a RecyclerView without a layout
        // manager shows no rows.
        listView.setLayoutManager(new LinearLayoutManager(context));
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        spaceView = new View(context);
        // The gap is a fixed 24 pixels high.
        addView(spaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24));
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setShowTitle(boolean show) {
        titleView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setSpaceVisible(boolean visible) {
        spaceView.setVisibility(visible ? VISIBLE : GONE);
    }
}
