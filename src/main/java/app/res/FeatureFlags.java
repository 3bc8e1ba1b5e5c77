package app.res;

import app.config.BooleanResourceCache;

/**
 * The app's named feature switches, read from the boolean resources through BooleanResourceCache.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isPingUserAlertsEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.ping_user_alerts_enabled);
    }

    /** Whether the chat settings entry is hidden. */
    public static boolean isChatSettingsHidden() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.chat_settings_hidden);
    }

    public static boolean isInputFilterEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.input_filter_enabled);
    }

    /** The colour that replaces the organisation's branding colour, or null when none does. */
    public static Integer getBrandingColorOverride() {
        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.branding_color_override_enabled)) {
            return null;
        }
        return MEPClient.getAppContext().getResources().getColor(R.color.branding_color_override, null);
    }

    /** Whether copying chat messages is turned off. */
    public static boolean isCopyDisabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.copy_disabled);
    }

    /** Whether a call can be started from a chat. */
    public static boolean isEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.call_enabled);
    }

    /** Whether members can be added from a conversation's settings. */
    public static boolean isFeatureEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.add_member_enabled);
    }

    /** Whether list rows draw a user's cover (the avatar with its decorations). */
    public static boolean isCoverEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.cover_enabled);
    }

    /** The names list rows check covers under: covers on (isCoverEnabled), legacy look (isLegacyCover). */
    public static boolean isEnabledCompany() {
        return isCoverEnabled();
    }

    public static boolean isReplicaCompany() {
        return isLegacyCover();
    }

    public static boolean isNewTeamSupported() {
        return isCoverEnabled();
    }

    public static boolean isMyTeamSupported() {
        return isLegacyCover();
    }

    /** Whether covers keep their legacy look, which list rows do not draw. */
    public static boolean isLegacyCover() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.legacy_cover_enabled);
    }

    /** Whether users' presence (online status and out-of-office messages) is shown and set. */
    public static boolean isPresenceEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.presence_enabled);
    }

    /** Whether presence is blocked for the user, which hides it even where it is enabled. */
    public static boolean isPresenceBlocked() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.presence_blocked);
    }

    /** Whether list rows show a chat's unread count and its owner's status. */
    public static boolean isUnreadBadgeEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.unread_badge_enabled);
    }

    /** Whether users' avatars are left out of covers. */
    public static boolean isAvatarDisabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.avatar_disabled);
    }

    /** Whether the conversation settings leave out the mode (team) option. */
    public static boolean isModeOptionHidden() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.mode_option_hidden);
    }

    /** Whether a conversation's title may be edited from its settings. */
    public static boolean isTitleEditEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.title_edit_enabled);
    }

    /** Whether the conversation settings leave out the archive buttons. */
    public static boolean isArchiveHidden() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.archive_hidden);
    }

    /** Whether the client notification settings are turned off in the feature configuration. */
    public static boolean isNotificationFeatureDisabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.notification_feature_disabled);
    }

    /** Whether vendor meets use the meet service's own recording. */
    public static boolean isVendorRecordingEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.vendor_recording_enabled);
    }

    /** Whether inactive binders are left out of lists (AppSettings.isInactiveBinderHidden). */
    public static boolean isInactiveFilterEnabled() {
        return app.settings.AppSettings.isInactiveBinderHidden();
    }
}
