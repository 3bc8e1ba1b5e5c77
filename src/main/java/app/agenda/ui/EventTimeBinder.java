/*
 * Writes an AgendaItem's date and time into a row's title view, colored by theme attributes for
 * today, future or past, and hides the detail view.
 */
package app.agenda.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import contact.AgendaItem;
import app.res.R;
import theme.ColorUtils;

import com.belrazo.binder.ui.util.DialogUtils;

import java.util.Calendar;
import java.util.Date;

public class EventTimeBinder {

    private Context context;

    public EventTimeBinder(Context context) {
        this.context = context;
    }

    /**
     * Builds a new ViewHolder on every call, so both findViewById lookups repeat on each bind.
     */
    public void bindItem(View view, final AgendaItem item, int position) {
        if (item == null) {
            return;
        }
        ViewHolder viewHolder = createViewHolder(view);

        Date dateValue = item.getDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateValue);

        int futureColor = ColorUtils.getThemeColor(view, R.attr.future_text);
        int pastColor = ColorUtils.getThemeColor(view, R.attr.past_text);
        // Today is checked first, so a later time today takes the today color rather than the
        // future one.
        if (DateUtils.isToday(dateValue.getTime())) {
            int presentColor = ColorUtils.getThemeColor(view, R.attr.today_text);
            viewHolder.titleText.setTextColor(presentColor);
            viewHolder.detailText.setTextColor(presentColor);
        } else if (dateValue.getTime() > new Date().getTime()) {
            viewHolder.titleText.setTextColor(futureColor);
            viewHolder.detailText.setTextColor(futureColor);
        } else {
            viewHolder.titleText.setTextColor(pastColor);
            viewHolder.detailText.setTextColor(pastColor);
        }
        // Every branch adds the time flag from DialogUtils; other days also show the weekday,
        // while today instead gets the today string and a space in front.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_CAP_AMPM;

        long date = dateValue.getTime();
        String dateStr = "";
        String timeStr = "";
        if (DateUtils.isToday(date)) {
            timeStr = context.getResources().getString(R.string.today) + " ";
            flags |= DialogUtils.getTimeFormatFlag(context);
            dateStr = DateUtils.formatDateTime(context, date, flags);
        } else {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
            flags |= DialogUtils.getTimeFormatFlag(context);
            dateStr = DateUtils.formatDateTime(context, date, flags);
        }
        dateStr = timeStr + dateStr;
        viewHolder.titleText.setText(dateStr);                // Set the date
        viewHolder.detailText.setVisibility(View.GONE);        // And no details

    }

    public ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * The row must contain both the title and detail ids, or the fields are null when bindItem
     * uses them.
     */
    static class ViewHolder {
        TextView titleText;
        TextView detailText;

        public ViewHolder(View view) {
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
        }
    }
}
