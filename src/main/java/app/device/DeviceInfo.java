package app.device;

import app.interactor.AppContext;
import app.res.R;

/**
 * What this device build supports.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * Whether the organisation's branding is applied on the tablet layout too.
     */
    public static boolean isTabletBrandingEnabled() {
        return AppContext.getAppContext().getResources().getBoolean(R.bool.tablet_branding_enabled);
    }

    /** Whether the device has a network connection now. */
    public static boolean isOnline() {
        return com.belrazo.binder.ui.util.DialogUtils.isNetworkAvailable(AppContext.getAppContext());
    }
}
