package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * The drag shadow of a sign field dragged from the bottom panel onto the page: the field's view,
 * held topOffset pixels above the finger, so that a drop on the pager places the field at the
 * event's y less that offset (as BasePageViewFragment's drop handling reads it).
 */
public class FieldDragShadowBuilder extends View.DragShadowBuilder {

    private final int topOffset;

    public FieldDragShadowBuilder(View view, int topOffset, Context context) {
        super(view);
        this.topOffset = Math.max(0, topOffset);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        View view = getView();
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        outShadowSize.set(width, height + topOffset);
        outShadowTouchPoint.set(width / 2, topOffset);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        getView().draw(canvas);
    }
}
