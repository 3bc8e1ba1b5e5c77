package com.belrazo.binder.ui.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A meet's repeat rule in the form the screens edit it. freqType: 0 none, 1 daily, 2 weekly,
 * 3 monthly, 4 yearly. endType: 4 never ends, 5 ends on endDate, 6 ends after count occurrences.
 * selectDays holds the weekday codes (SU ... SA) of a weekly rule, or the days of month of a
 * monthly one. ICalFactory's parser turns it to and from an RRULE string.
 */
public class RepeatEntity {

    public static final int END_NEVER = 4;
    public static final int END_BY_DATE = 5;
    public static final int END_BY_COUNT = 6;

    private int freqType;
    private int interval = 1;
    private int endType = END_NEVER;
    private Date endDate;
    private int count;
    private List<String> selectDays = new ArrayList<>();

    public int getFreqType() {
        return freqType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getSelectDays() {
        return selectDays;
    }

    public void setSelectDays(List<String> selectDays) {
        this.selectDays = selectDays != null ? selectDays : new ArrayList<String>();
    }
}
