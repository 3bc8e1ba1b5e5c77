package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.R;

/**
 * One option of the timeline's filter page: its title (android:text) and a check box. The box
 * does not take taps itself; the page toggles it when the row is tapped.
 */
public class TimelineFilterItem extends LinearLayout {

    private final CheckBox checkBox;

    public TimelineFilterItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.timeline_filter_item, this, true);
        checkBox = findViewById(R.id.timeline_filter_item_check);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.timeline_filter_item_title)).setText(a.getText(0));
        a.recycle();
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }
}
