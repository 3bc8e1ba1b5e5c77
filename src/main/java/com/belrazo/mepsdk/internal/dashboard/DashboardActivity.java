package com.belrazo.mepsdk.internal.dashboard;

import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.internal.landing.MainActivity;

/**
 * The home screen in its dashboard form: the same host as MainActivity (queued home actions,
 * page messages), showing the dashboard page: the home a client signs in to (MEPClient.showMainWindow).
 * The page is named, not linked, so this host (which the notification tap checks for) builds before
 * the dashboard page does.
 */
public class DashboardActivity extends MainActivity {

    @Override
    protected Fragment createHomeFragment() {
        return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),
                "com.belrazo.mepsdk.dashboard.DashboardFragment");
    }

    /** Told by the dashboard page when it shows its ongoing-meet card; the host adds nothing to it. */
    public void onMeetCardShown() {
    }
}
