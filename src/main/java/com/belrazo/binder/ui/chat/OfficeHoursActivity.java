/*
 * Builds a scrolling plain-text list of office hours in onCreate, with no layout file. It reads
 * the session manager's WeekdaySetting list and writes one line per entry. createIntent only
 * targets this class and adds no extras.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.binder2.MepCoreManager;
import app.officehours.WeekdaySetting;
import app.res.R;

/**
 * Shows the organisation's office hours, one weekday a line, as the chat routing panel's office
 * hours link opens them. The "channelId" extra names the channel the link came from.
 */
public class OfficeHoursActivity extends Activity {

    public static Intent createIntent(Context context) {
        return new Intent(context, OfficeHoursActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.office_hours_title);
        StringBuilder text = new StringBuilder();
        // Entries appear in the list's own order. An empty list leaves the text empty, so the
        // screen shows only a padded blank view.
        for (WeekdaySetting day : MepCoreManager.getInstance().getSessionManager().getOfficeHours()) {
            // A newline goes before every entry except the first, so the text never ends with a
            // line break.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(day.getDayOfWeek()).append(": ");
            if (day.isClosed()) {
                text.append(getString(R.string.office_hours_closed));
            } else {
                text.append(day.getStartTime()).append(" - ").append(day.getEndTime());
            }
        }
        TextView hours = new TextView(this);
        // Converts 16 dp to pixels. At density 2.0 this gives 32 px, and at 2.625 it gives 42,
        // with the cast dropping any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        hours.setPadding(padding, padding, padding, padding);
        hours.setText(text);
        // The ScrollView lets a long list scroll and holds its single child, the TextView.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(hours);
        setContentView(scroll);
    }
}
