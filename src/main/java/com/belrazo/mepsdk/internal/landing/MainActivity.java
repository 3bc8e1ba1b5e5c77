package com.belrazo.mepsdk.internal.landing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.mepsdk.calendar.CalendarFragment;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;


import app.binder.files.HomeFilesFragment;
import app.home.QrScanFragment;
import app.interactor.MyProfileInteractorImpl;
import app.media2.ActionQueue;
import app.media2.SnackbarUtils;
import app.page.BaseActivity;
import app.res.R;

/**
 * The home screen that sign-in lands on (MEPClient.showMainWindow): it shows the home page, the
 * timeline of the user's binders, runs the actions queued in ActionQueue for the home screen once
 * it is shown, and shows the messages of its pages. Its toolbar's search opens the global search,
 * its account item the user's own account page, its QR code item the user's own QR code.
 */
public class MainActivity extends BaseActivity {

    /** Set by MEPClient.showMainWindowWithRefresh. */
    static final String EXTRA_REFRESH = "refresh";
    private static final String HOME_FRAGMENT_TAG = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_home);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_account) {
                startActivity(ProfileDetailsActivity.newFromAccountIntent(this, MyProfileInteractorImpl.getInstance().getCurrentUser(), false));
                return true;
            }
            if (item.getItemId() == R.id.menu_my_qr_code) {
                Navigator.navigateToFragmentFullscreen(this, QrScanFragment.class, null);
                return true;
            }
            new OpenGlobalSearch(this, null).execute(null);
            return true;
        });
        if (savedInstanceState == null) {
            showHomeFragment();
        }
        // a home page made with show_tabs shows the page tabs: the timeline, the calendar of meets, the contacts, the files
        Bundle home = createHomeFragment().getArguments();
        if (home != null && home.getBoolean("show_tabs", false)) {
            BottomNavigationView pages = findViewById(R.id.home_pages);
            pages.setVisibility(View.VISIBLE);
            pages.setOnItemSelectedListener(this::onPageSelected);
        }
    }

    /** The home page this screen shows. */
    protected Fragment createHomeFragment() {
        return TimelineFragment.newInstance(true, false);
    }

    private void showHomeFragment() {
        showPage(createHomeFragment());
        ((BottomNavigationView) findViewById(R.id.home_pages)).getMenu().findItem(R.id.home_page_timeline).setChecked(true);
    }

    private void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_fragment_container, page, HOME_FRAGMENT_TAG)
                .commitNow();
    }

    /** A tab shows its page in place of the current one (the files tab the home's files page); the contacts tab opens its screen. */
    private boolean onPageSelected(MenuItem item) {
        if (item.getItemId() == R.id.home_page_contacts) {
            startActivity(ContactsActivity.createIntent(this));
            return false;
        }
        if (item.getItemId() == R.id.home_page_files) {
            showPage(new HomeFilesFragment());
            return true;
        }
        showPage(item.getItemId() == R.id.home_page_calendar ? new CalendarFragment() : createHomeFragment());
        return true;
    }

    /** A refresh shows the home page anew, so it loads its data again. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra(EXTRA_REFRESH, false)) {
            showHomeFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionQueue.getInstance().runOn(this);
    }

    /** Shows a page's message at the bottom of the screen. */
    public void showMessage(String message, Class<?> source) {
        View root = findViewById(R.id.content_fragment_container);
        SnackbarUtils.showSnackbar(root, message, Snackbar.LENGTH_SHORT);
    }
}
