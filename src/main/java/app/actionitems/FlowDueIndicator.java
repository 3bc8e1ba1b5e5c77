package app.actionitems;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.R;

/**
 * The due state of a flow row: overdue, due today, or waiting on the user.
 */
public class FlowDueIndicator extends AppCompatTextView {

    public FlowDueIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showOverdue() {
        setText(R.string.overdue);
        setTextColor(Color.rgb(0xc6, 0x28, 0x28));
    }

    public void showDueToday() {
        setText(R.string.due_today);
        setTextColor(Color.rgb(0xef, 0x6c, 0x00));
    }

    public void showActionable() {
        setText(R.string.flow_your_turn);
        setTextColor(Color.rgb(0x15, 0x65, 0xc0));
    }
}
