package util;

import app.config.BooleanResourceCache;
import app.res.R;

/** Switches of app features, read from the boolean resources. */
public final class FeatureUtils {

    private FeatureUtils() {
    }

    /** Whether the chat input shows its quick action button while empty. */
    public static boolean isQuickActionEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.feature_quick_action);
    }

    /** Whether binders keep a retention period. */
    public static boolean isRetentionEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.feature_retention);
    }
}
