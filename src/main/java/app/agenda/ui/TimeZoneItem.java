/*
 * Holds one time zone entry. Gson fills display, display_DST and name from those JSON keys, while
 * zoneId and the TimeZone object are set in code through their setters. displayDst has no setter,
 * so only deserialization fills it.
 */
package app.agenda.ui;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.TimeZone;

public class TimeZoneItem implements Serializable {

    @SerializedName("display")
    private String display;

    @SerializedName("display_DST")
    private String displayDst;

    @SerializedName("name")
    private String name;

    private String zoneId;

    private TimeZone timeZone;

    public String getDisplay() {
        return display;
    }

    /**
     * America/New_York becomes "America - New York"; a null name throws here.
     */
    public String getFormattedName() {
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
