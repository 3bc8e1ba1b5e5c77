package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import app.binder2.MepCoreManager;

/**
 * The titles the organisation gives to the sections of the client's home ("quicklink", "team" ...),
 * read from its client portal customization, a JSON object of section key to title.
 */
public final class CustomTitleUtil {

    private CustomTitleUtil() {
    }

    /** The section's custom title, or "" when the organisation gives none. */
    public static String getTitle(String key) {
        String customization = MepCoreManager.getInstance().getSessionManager().getCurrentGroup()
                .getClientPortalCustomization();
        if (customization == null || customization.isEmpty()) {
            return "";
        }
        try {
            return new JSONObject(customization).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }
}
