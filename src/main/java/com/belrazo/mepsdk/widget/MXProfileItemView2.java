package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A profile row with a title, as MXProfileDetailItemView shows it.
 */
public class MXProfileItemView2 extends MXProfileDetailItemView {

    public MXProfileItemView2(Context context) {
        super(context);
    }

    public MXProfileItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
