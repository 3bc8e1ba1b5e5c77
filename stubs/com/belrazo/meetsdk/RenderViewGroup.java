/*
 * Stand-in for the meeting engine's video render view (the engine draws camera and remote video
 * into it; no engine here): a plain frame layout that the screens place and show or hide.
 */
package com.belrazo.meetsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RenderViewGroup extends FrameLayout {

    public RenderViewGroup(Context context) {
        super(context);
    }

    public RenderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
