package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A profile row with a title, as MXProfileDetailItemView shows it.
 */
public class MXProfileDetailItemView2 extends MXProfileDetailItemView {

    public MXProfileDetailItemView2(Context context) {
        super(context);
    }

    public MXProfileDetailItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
