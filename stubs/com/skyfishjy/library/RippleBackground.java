/*
 * Stand-in for the ripple animation view library (not served by a registry reachable here): a
 * plain layout behind the call screen's avatar, without the animation.
 */
package com.skyfishjy.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RippleBackground extends RelativeLayout {

    public RippleBackground(Context context) {
        super(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
