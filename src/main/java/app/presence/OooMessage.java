package app.presence;

import android.os.Bundle;
import android.text.TextUtils;

import app.binder2.PresenceManager.PresenceTemplate;
import app.interactor.AppContext;
import app.res.R;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * One entry of the presence list: a built-in status (createDefault, named by statusKey) or a
 * message the user wrote, kept as a presence template (fromTemplate, customized). Status codes are
 * the presence ones: 100 online, 200 offline or away, 400 busy / out of office.
 */
public class OooMessage {

    private static final String[] DEFAULT_KEYS = {"online", "away"};
    private static final int[] DEFAULT_STATUS = {100, 200};
    private static final int[] DEFAULT_TITLES = {R.string.presenceOnline, R.string.presenceAway};

    public final int status;
    public final String title;
    public final String subtitle;
    /** The text sent as the presence title when this entry is saved. */
    public final String content;
    /** The built-in entry's key, empty for a written message. */
    public final String statusKey;
    public final boolean customized;

    public OooMessage(int status, String title, String subtitle, String content, String statusKey, boolean customized) {
        this.status = status;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
        this.statusKey = statusKey;
        this.customized = customized;
    }

    /** The built-in entry at index (0 online, 1 away). */
    public static OooMessage createDefault(int index) {
        String title = AppContext.getResourceString(DEFAULT_TITLES[index]);
        return new OooMessage(DEFAULT_STATUS[index], title, "", title, DEFAULT_KEYS[index], false);
    }

    public static List<OooMessage> predefinedMessages() {
        return Arrays.asList(createDefault(0), createDefault(1));
    }

    public static OooMessage fromTemplate(PresenceTemplate template) {
        return new OooMessage(template.status, template.title, template.description, template.title, "", true);
    }

    /** The text of the built-in entry at index, "" when there is none. */
    public static String getStatusText(int index) {
        if (index < 0 || index >= DEFAULT_KEYS.length) {
            return "";
        }
        return createDefault(index).title;
    }

    /** A built-in entry, which has no edit or delete. */
    public boolean isCustom() {
        return !customized;
    }

    public boolean matches(PresenceTemplate template) {
        return template != null && status == template.status
                && TextUtils.equals(title, template.title)
                && TextUtils.equals(subtitle == null ? "" : subtitle, template.description == null ? "" : template.description);
    }

    /** The entry toBundle wrote, or null when the bundle holds none. */
    public static OooMessage fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("title")) {
            return null;
        }
        return new OooMessage(bundle.getInt("status"), bundle.getString("title"), bundle.getString("subtitle"),
                bundle.getString("content"), bundle.getString("status_key"), bundle.getBoolean("customized"));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("title", title);
        bundle.putString("subtitle", subtitle);
        bundle.putString("content", content);
        bundle.putString("status_key", statusKey);
        bundle.putBoolean("customized", customized);
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OooMessage)) return false;
        OooMessage that = (OooMessage) o;
        return status == that.status && customized == that.customized
                && Objects.equals(title, that.title) && Objects.equals(subtitle, that.subtitle)
                && Objects.equals(statusKey, that.statusKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, title, subtitle, statusKey, customized);
    }

    @Override
    public String toString() {
        return "OooMessage{status=" + status + ", title='" + title + "', subtitle='" + subtitle
                + "', statusKey='" + statusKey + "', customized=" + customized + '}';
    }
}
