package com.belrazo.binder.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.res.R;

/**
 * The overlay shown in the middle of the screen while a voice message is held down and recorded.
 * show() puts it up, stop() tells that the recording has ended, dismiss() takes it away.
 */
public final class RecordingIndicator {

    private final Activity activity;
    private final TextView label;
    private final PopupWindow popup;

    private RecordingIndicator(Activity activity) {
        this.activity = activity;
        label = new TextView(activity);
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setTextColor(0xFFFFFFFF);
        label.setGravity(Gravity.CENTER);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0xCC000000));
    }

    /** An indicator for the activity that context belongs to. */
    public static RecordingIndicator create(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return new RecordingIndicator((Activity) context);
    }

    public void show() {
        label.setText(R.string.recording_in_progress);
        if (!popup.isShowing() && !activity.isFinishing()) {
            popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    public void stop() {
        label.setText(R.string.recording_stopped);
    }

    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
