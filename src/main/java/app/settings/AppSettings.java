/*
 * Builds its single instance lazily and keeps it for the process. Most getters pass a provider
 * value through unchanged. Each boolean flag reads an int setting in which any nonzero value means
 * on, and when a key is unset its default decides. Listener methods forward to the provider's own
 * subscription calls.
 */
package app.settings;

import app.binder2.MepCoreManager;
import app.config.BooleanResourceCache;
import app.interactor.BrandingInteractorImpl;
import app.interactor.EntityProvider;
import app.model2.Entity;
import app.res.R;

import android.text.TextUtils;

/**
 * Process-wide settings facade. Every value comes from the EntityProvider created in the
 * constructor, except call and recording support, which are read from the session manager's current
 * org group.
 */
public class AppSettings {

    /**
     * volatile, so the double-checked getInstance never hands out a half-built instance.
     */
    private static volatile AppSettings instance;

    private EntityProvider store;

    private AppSettings() {
        store = new BrandingInteractorImpl();
    }

    /**
     * The server URL is read only when the note watermark is on and a watermark image is set.
     */
    public static void refreshWatermark() {
        if (AppSettings.getInstance().isNoteWatermarkShown() && AppSettings.getInstance().hasWatermarkImage()) {
            AppSettings.getInstance().getServerUrl();
        }
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public boolean isAllowed() {
        // A true allowed_by_default resource returns true without asking the provider. Otherwise
        // the provider's active state decides.
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.allowed_by_default)) {
            return true;
        }
        return store.isActive();
    }

    public void reset() {
        if (store != null) {
            store.reset();
        }
    }


    public void addConfigListener(Entity.Callback listener) {
        store.subscribe(listener);
    }

    public void removeConfigListener(Entity.Callback listener) {
        store.removeListener(listener);
    }

    public void addRemoteListener(Entity.Callback listener) {
        store.unsubscribe(listener);
    }

    public void removeRemoteListener(Entity.Callback listener) {
        store.addListener(listener);
    }


    public void addSyncListener(Entity.Callback listener) {
        store.addCallback(listener);
    }

    public void removeSyncListener(Entity.Callback listener) {
        store.removeCallback(listener);
    }

    public String getServerUrl() {
        return store.getKey();
    }

    public String getDomain() {
        return store.getId();
    }

    public String getAccountId() {
        return store.getUrl();
    }

    public String getOrgDownloadLink() {
        return store.getStringSetting("OrgConfig_DownloadLink_Android", null);
    }

    public String getRegionCode() {
        return store.getSummary();
    }

    public String getApiHost() {
        return store.getOwner();
    }

    public String getClientId() {
        return store.getTitle();
    }

    public String getTrackingId() {
        return store.getType();
    }


    public boolean isNoteWatermarkShown() {
        // Defaults to 0, so the watermark stays off while the setting is unset.
        return store.readIntSetting("Show_Note_Watermark", 0) != 0;
    }

    public boolean hasWatermarkImage() {
        return !TextUtils.isEmpty(store.getStringSetting("Note_Watermark_Image", null));
    }

    public boolean isTelephonyEnabled() {
        // Defaults to 1, so telephony counts as enabled while the setting is unset. The other meet
        // and share flags below work the same way.
        return store.readIntSetting("Enable_Meet_Telephony", 1) != 0;
    }

    public boolean isCallSupported() {
        // Read from the current org group on each call, not cached.
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isCallEnabled();
    }

    public boolean isMeetAudioShown() {
        return store.readIntSetting("Show_Meet_Audio", 1) != 0;
    }

    public boolean isAutoJoinAudioDisabled() {
        // With default 1, auto-joining audio counts as disabled unless the setting is explicitly
        // 0.
        return store.readIntSetting("Disable_Auto_Join_Meet_Audio", 1) != 0;
    }

    public boolean isPresenceIndicatorShown() {
        return store.readIntSetting("Show_Presence_Indicator", 1) != 0;
    }

    public boolean isRecordingEnabled() {
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isRecordingMeetingsEnabled();
    }

    public boolean isShareShown() {
        return store.readIntSetting("Show_Share", 1) != 0;
    }


    /** Whether inactive binders are left out of the dashboard's lists, from the org's tags. */
    public static boolean isInactiveBinderHidden() {
        return app.binder2.MepCoreManager.getInstance().getSessionManager().getOrgConfig()
                .isInactiveBinderHidden();
    }
}
