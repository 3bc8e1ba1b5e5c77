package app.agenda.ui;

import T5.c_2;

import java.io.Serializable;
import java.util.TimeZone;

public class TimeZoneItem implements Serializable {

    /**
     * Only display, display_DST and name are mapped. zoneId and timeZone must be set separately.
     */
    @c_2("display")
    private String display;

    @c_2("display_DST")
    private String displayDst;

    @c_2("name")
    private String name;

    private String zoneId;

    private TimeZone timeZone;

    public String getDisplay() {
        return display;
    }

    public String getFormattedName() {
        // For example, "America/New_York" becomes "America - New York". name must be non-null.
        return name.replace("_", " ").replace("/", " - ");
    }

    public String getDisplayDst() {
        return displayDst;
    }

    public String getName() {
        return name;
    }

    public String getZoneId() {
        return zoneId;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
