/*
 * Binds one day cell of a horizontal calendar strip. The constructor fixes the cell's width and
 * finds its child views. bind fills the cell from a DatedFlag and outlines the cell whose position
 * equals the caller's highlightPosition. Clicks are passed on to an optional listener.
 */
package com.belrazo.mepsdk.calendar;

import app.agenda.ui.ClickableViewHolder;
import app.contact.DatedFlag;
import app.res.R;
import theme.ColorUtils;

import com.belrazo.binder.ui.util.UiUtils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarDayHolder extends ClickableViewHolder {
    private Context context;
    private OnDayClickListener clickListener;
    public View rootView;

    public TextView dayText;
    public TextView weekdayText;
    public ImageView eventDot;
    public View highlightView;

    public CalendarDayHolder(Context context, View view, int itemWidthPx, int gridColumnCount,
                             OnDayClickListener listener) {
        super(view);
        this.context = context;
        this.rootView = view;
        // Every cell gets exactly itemWidthPx of width so the strip lines up evenly, while the
        // height follows the cell's content.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidthPx, FrameLayout.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(layoutParams);

        dayText = (TextView) view.findViewById(R.id.date);
        weekdayText = (TextView) view.findViewById(R.id.day_of_week);
        eventDot = (ImageView) view.findViewById(R.id.event_dot);
        highlightView = view.findViewById(R.id.highlight_view);
        clickListener = listener;
    }

    @Override
    public void bind(Object item, int position, int highlightPosition) {
        DatedFlag flag = (DatedFlag) item;
        // An enabled flag collapses the cell with GONE so it takes no space; only flags that are
        // not enabled get a date, dot and highlight.
        if (flag.isEnabled()) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            Calendar cal = Calendar.getInstance();
            cal.setTime(flag.getDate());
            // %td gives the two-digit day of the month (for example 05) and %ta the short weekday
            // name in the default locale.
            dayText.setText(String.format("%td", cal));
            weekdayText.setText(String.format("%ta", cal));
            // INVISIBLE rather than GONE keeps the dot's space, so dates in cells with and without
            // a dot stay at the same height.
            eventDot.setVisibility(flag.isPinned() ? View.VISIBLE : View.INVISIBLE);
            if (position == highlightPosition) {
                highlightView.setBackgroundResource(R.drawable.day_select_background);
                // The cast relies on day_select_background inflating to a GradientDrawable; the
                // else branch clears the background because a recycled holder may still carry the
                // outline.
                GradientDrawable gradientDrawable = (GradientDrawable) highlightView.getBackground();
                gradientDrawable.setStroke(UiUtils.dpToPx(highlightView.getContext(), 2), ColorUtils.getThemeColor(itemView, R.attr.colorBrand));
            } else {
                highlightView.setBackgroundResource(0);
            }
            // Weekends get a tinted background
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // Both branches set the background explicitly, so a holder reused from a weekend day
            // loses its tint on a weekday.
            if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                rootView.setBackgroundColor(ColorUtils.getThemeColor(rootView, R.attr.colorWeekendBackground));
            } else {
                rootView.setBackground(null);
            }
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // With no listener registered, clicks are ignored.
        if (clickListener != null)
            clickListener.onClick(view, pos);
    }

    interface OnDayClickListener {
        void onClick(View view, int pos);
    }
}
