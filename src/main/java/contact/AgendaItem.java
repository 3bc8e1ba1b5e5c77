package contact;

import java.util.Date;

import app.model2.UserBinder;

/**
 * One row of the agenda: a day (its date and its formatted key) and the meet on that day, or no
 * meet for a day's own row.
 */
public class AgendaItem implements items.BinderItem {

    private Date date;
    private String dateKey;
    private final UserBinder object;

    public AgendaItem(Date date, String dateKey, UserBinder object) {
        this.date = date;
        this.dateKey = dateKey;
        this.object = object;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDateKey(String dateKey) {
        this.dateKey = dateKey;
    }

    /** The day's formatted key, shown as the row's header. */
    public String getTitle() {
        return dateKey;
    }

    public UserBinder getObject() {
        return object;
    }

    /** The meet of the row, as getObject. */
    @Override
    public UserBinder getBinder() {
        return object;
    }
}
