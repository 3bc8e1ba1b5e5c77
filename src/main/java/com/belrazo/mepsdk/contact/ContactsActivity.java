/*
 * Hosts ContactsFragment under a toolbar that has a search item and an optional add menu. A
 * receiver registered through BroadcastSender in onCreate, and unregistered in onDestroy, shows a
 * snackbar when "action_invite_internal_user_success" arrives. A submitted search query is
 * forwarded to the fragment. Expanding search hides both toolbar items and opens the fragment's
 * search view. Collapsing closes the search view and rebuilds the menu, so visibility is computed
 * again.
 */
package com.belrazo.mepsdk.contact;

import app.page.BaseActivity;
import com.google.android.material.snackbar.Snackbar;

import app.res.MEPClient;
import app.res.R;

import app.contacts2.ContactsFragment;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.media2.SnackbarUtils;

import broadcast.BroadcastSender;

import app.interactor.AppContext;

public class ContactsActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Snackbar anchor. The receiver checks it for null before use.
     */
    private View rootView;
    /**
     * Either the fragment restored into fragment_container or a new ContactsFragment. The
     * instanceof checks below guard every cast.
     */
    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_activity_contacts);
        rootView = findViewById(R.id.coordinator_layout);
        toolbar = findViewById(R.id.header_layout);
        setSupportActionBar(toolbar);

        IntentFilter filter = new IntentFilter("action_invite_internal_user_success");
        // Registered before anything else can trigger the broadcast, and paired with the
        // unregister call in onDestroy.
        BroadcastSender.getInstance(this).registerReceiver(inviteReceiver, filter);

        contentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A new fragment is added only when none was restored, so recreation does not stack a
        // second copy.
        if (contentFragment == null) {
            contentFragment = new ContactsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, contentFragment);
            ft.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.mepsdk_ic_group_alert_dialog_cancel_new);
    }

    @Override
    protected void onDestroy() {
        BroadcastSender.getInstance(this).unregisterReceiver(inviteReceiver);
        super.onDestroy();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added when the caller is the Application, which has no task of its
     * own to start into.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ContactsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mepsdk_input_action, menu);
        boolean isUnlinked = MEPClient.isUnlinkedCustomer();
        boolean isTimeoutNeeded = MEPClient.isTimeoutCheckNeeded();
        // The add item is shown if either client flag is true, and hidden only when both are
        // false.
        boolean shouldShowAddMenu = isUnlinked || isTimeoutNeeded;
        menu.findItem(R.id.menu_chat_input_add).setVisible(shouldShowAddMenu);
        setupSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_chat_input_add) {
            // Passes the menu item's view as the anchor, and then still falls through to the
            // superclass handler.
            MEPClient.showAddMenu(this, findViewById(R.id.menu_chat_input_add), false);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSearchView(Menu menu) {
        final MenuItem menuItemChangingOrganization = menu.findItem(R.id.menu_search);
        // Assumes the search item's action view is an appcompat SearchView; any other view type
        // would fail this cast.
        SearchView searchView = (SearchView) menuItemChangingOrganization.getActionView();
        searchView.setQueryHint(getString(R.string.Search));

        // Clearing the plate background removes the default underline. If the plate is not found,
        // this is skipped.
        View search_plate = searchView.findViewById(R.id.search_plate);
        if (search_plate != null) {
            search_plate.setBackground(null);
        }

        searchView.setOnCloseListener(() -> {
            return onSearchClose();
        });
        // Only a submitted query is forwarded to ContactsFragment; text changes are ignored. Both return true.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (contentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) contentFragment).onSearchTextChanged(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        menuItemChangingOrganization.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Hides both toolbar items while search is expanded. They come back only through
                // the menu rebuild on collapse.
                menu.findItem(R.id.menu_chat_input_add).setVisible(false);
                menu.findItem(R.id.menu_search).setVisible(false);
                if (contentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) contentFragment).showSearchView(true);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Makes onCreateOptionsMenu run again, which restores the search item and
                // recomputes the add item from the client flags.
                invalidateOptionsMenu();
                if (contentFragment instanceof ContactsFragment) {
                    ((ContactsFragment) contentFragment).showSearchView(false);
                }
                return true;
            }
        });
    }

    // Lets the SearchView handle closing itself.
    private static boolean onSearchClose() {
        return false;
    }

    private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_invite_internal_user_success".equals(action)) {
                // Shown against the coordinator layout found in onCreate, with the long snackbar
                // duration.
                if (rootView != null) {
                    SnackbarUtils.showSnackbar(rootView, AppContext.getResourceString(R.string.user_joined), Snackbar.LENGTH_LONG);
                }
            }
        }
    };
}
