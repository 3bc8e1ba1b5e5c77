/*
 * Holds either an enabled flag alone or a date with a pinned flag; each constructor sets only its
 * own fields, leaving the rest null or false, and only pinned can change later.
 */
package app.contact;

import java.util.Date;

public class DatedFlag {

    private Date date;
    private boolean enabled;
    private boolean pinned;

    public DatedFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public DatedFlag(Date date, boolean pinned) {
        this.date = date;
        this.pinned = pinned;
    }

    public Date getDate() {
        return date;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

}
