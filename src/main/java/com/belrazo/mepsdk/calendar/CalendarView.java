package com.belrazo.mepsdk.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.agenda.ui.ClickableViewHolder;
import app.contact.DatedFlag;
import app.media2.AppDateUtils;

/**
 * The strip of calendar days above the meet list: one cell a day (a DatedFlag), the cells made by
 * the ViewHolderInterface, one day selected and ringed. A tapped day is selected through
 * selectPosition and told to the Listener; days are matched by their formatted date.
 */
public class CalendarView extends RecyclerView {

    /** Makes the day cells. */
    public interface ViewHolderInterface {
        ClickableViewHolder createDayViewHolder(ViewGroup parent, int viewType);
    }

    /** Told of the selected day and of touches on the strip. */
    public interface Listener {
        void onItemSelected(int position);

        void onTouch(View v, MotionEvent event);
    }

    private final List<DatedFlag> days = new ArrayList<>();
    private ViewHolderInterface viewHolderInterface;
    private Listener listener;
    private int selectedPosition = -1;

    public CalendarView(@NonNull Context context) {
        this(context, null);
    }

    public CalendarView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new DayAdapter());
    }

    public void setViewHolderInterface(ViewHolderInterface viewHolderInterface) {
        this.viewHolderInterface = viewHolderInterface;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public List<DatedFlag> getDataList() {
        return days;
    }

    /** Shows these days in place of the ones before. */
    public void setDatas(List<DatedFlag> list) {
        days.clear();
        if (list != null) {
            days.addAll(list);
        }
        getAdapter().notifyDataSetChanged();
    }

    public void addDay(DatedFlag day, boolean notify) {
        days.add(day);
        if (notify) {
            notifyDaysAdded();
        }
    }

    /** Puts the days in at the position. */
    public void insertDays(List<DatedFlag> list, int position) {
        days.addAll(Math.max(0, Math.min(position, days.size())), list);
        if (selectedPosition >= position) {
            selectedPosition += list.size();
        }
        getAdapter().notifyDataSetChanged();
    }

    public void notifyDaysAdded() {
        getAdapter().notifyDataSetChanged();
    }

    public void notifyDaysChanged() {
        getAdapter().notifyDataSetChanged();
    }

    /** The day of the key has no meet left: its mark goes. */
    public void updateDay(String dateKey, boolean notify) {
        for (DatedFlag day : days) {
            if (day.getDate() != null && TextUtils.equals(AppDateUtils.formatDate(day.getDate().getTime()), dateKey)) {
                day.setPinned(false);
            }
        }
        if (notify) {
            notifyDaysChanged();
        }
    }

    /** Selects the day of the date and scrolls to it; the Listener is not told. */
    public void selectDate(Date date) {
        if (date == null) {
            return;
        }
        String key = AppDateUtils.formatDate(date.getTime());
        for (int i = 0; i < days.size(); i++) {
            Date day = days.get(i).getDate();
            if (day != null && TextUtils.equals(AppDateUtils.formatDate(day.getTime()), key)) {
                select(i);
                scrollToPosition(i);
                return;
            }
        }
    }

    /** Selects the day at the position and tells the Listener. */
    public void selectPosition(int position) {
        if (position < 0 || position >= days.size()) {
            return;
        }
        select(position);
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    private void select(int position) {
        selectedPosition = position;
        getAdapter().notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private class DayAdapter extends RecyclerView.Adapter<ClickableViewHolder> {
        @NonNull
        @Override
        public ClickableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return viewHolderInterface.createDayViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ClickableViewHolder holder, int position) {
            holder.bind(days.get(position), position, selectedPosition);
        }

        @Override
        public int getItemCount() {
            return viewHolderInterface == null ? 0 : days.size();
        }
    }
}
