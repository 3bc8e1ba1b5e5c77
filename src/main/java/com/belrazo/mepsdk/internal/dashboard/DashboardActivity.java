package com.belrazo.mepsdk.internal.dashboard;

import androidx.fragment.app.Fragment;

import com.belrazo.mepsdk.dashboard.DashboardFragment;
import com.belrazo.mepsdk.internal.landing.MainActivity;

/**
 * The home screen in its dashboard form: the same host as MainActivity (queued home actions,
 * page messages), showing the dashboard page.
 */
public class DashboardActivity extends MainActivity {

    @Override
    protected Fragment createHomeFragment() {
        return new DashboardFragment();
    }

    /** Told by the dashboard page when it shows its ongoing-meet card; the host adds nothing to it. */
    public void onMeetCardShown() {
    }
}
