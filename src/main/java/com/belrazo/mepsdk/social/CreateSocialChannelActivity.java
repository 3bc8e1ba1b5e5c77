/*
 * Lets the user choose a client and then a channel for them, using two fragments in
 * R.id.container: an InviteContactsFragment contact list and a ChannelFragment used as the
 * ChannelPicker. When launched with client details, onCreate goes straight to the channel
 * fragment. Otherwise it shows the contact list, and tapping a contact pushes the channel fragment
 * onto the back stack. Every back stack change invalidates the options menu, and
 * onCreateOptionsMenu rebuilds it for whichever fragment now tops the container. Done calls
 * channelPicker.submit, and the picker answers through ChannelPickerListener to enable Done or
 * swap in a loading view.
 */
package com.belrazo.mepsdk.social;

import app.contact.ContactInfo;
import app.contacts2.ContactItem;
import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.media2.BinderUtil;
import app.model2.User;
import app.model2.UserBinder;
import app.page.BaseActivity;
import app.res.R;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;
import parcel.ParcelUtils;
import ui.invite.ContactListApi;
import ui.invite.InviteContactsFragment;
import app.text.StringUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CreateSocialChannelActivity extends BaseActivity
        implements ContactListApi.ContactListListener,  ChannelPicker.ChannelPickerListener {
    /**
     * Extra key for the new-client flag. createIntent stores isEditClient under the same key, so
     * isNewClient also reads true for an edited existing client.
     */
    private static final String NEW_CLIENT = "is_new_client";
    /**
     * Tag used to find the channel fragment again, including one the FragmentManager restored
     * after recreation.
     */
    private static final String CHANNEL_SELECTION_FRAGMENT_TAG = "SelectChannelFragment";

    private Toolbar toolbar;
    private MenuItem searchItem;
    private MenuItem doneItem;

    private Fragment contactFragment;
    private Fragment channelFragment;
    private ContactListApi contactListener;
    private ChannelPicker channelPicker;
    /**
     * Captured from the toolbar the first time the menu is built. setupChannelMenu later puts it
     * back for new clients and for the create-channel title.
     */
    private Drawable navIcon;
    private boolean isNewClient;
    /**
     * True when the launch intent carries a client_user parcel, a new-client email or a new-client
     * phone number.
     */
    private boolean hasClientInfo;

    /**
     * The fragment is added only when none exists yet, with a back stack entry so back returns to
     * the contact list, and openProfile is read only at that moment. commitAllowingStateLoss lets
     * this run from the asynchronous query callback even after state was saved, where commit would
     * throw. The listener is rebound on every call.
     */
    private void showChannelFragment(User clientUser, AtomicReference<Boolean> openProfile) {
        if(channelFragment == null) {
            channelFragment = ChannelFragment.newInstance(clientUser, openProfile.get());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, channelFragment, CHANNEL_SELECTION_FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        channelPicker = (ChannelPicker) channelFragment;
        channelPicker.setListener(this);
    }

    @Override
    public void setDoneEnabled(boolean enabled) {
        // Toggles the action view rather than the menu item, because the item shows a custom
        // MenuButton. When the loading layout is the action view, that layout is what gets
        // toggled. Does nothing before the menu exists.
        if (doneItem != null && doneItem.getActionView() != null) {
            doneItem.getActionView().setEnabled(enabled);
        }
    }

    @Override
    public void onSelectionChanged(ChannelModels.ChannelSelection selection) {
        setDoneEnabled(selection != null && selection.isValid());
    }

    /**
     * The loading layout replaces the button before submit. The picker's later setLoading(false)
     * call puts a fresh, enabled button back.
     */
    private void onDoneSelected() {
        if (doneItem != null) {
            doneItem.setActionView(R.layout.action_loading);
        }
        if (channelPicker != null) {
            channelPicker.submit();
        }
    }

    /**
     * Every binder is scanned, so when several relation or conversation binders are present the
     * last of each wins. Because && binds tighter than ||, [conversation, unavailable relation]
     * gives true, a single available relation gives false, and a null or empty list gives true.
     * The channel is shown in every case.
     */
    private static void checkExistingRelation(List<UserBinder> conversations,
                                              AtomicReference<Boolean> openProfile,
                                              Runnable showChannel) {
        if (conversations != null && !conversations.isEmpty()) {
            UserBinder relationBinder = null;
            UserBinder conversation = null;
            for (UserBinder binder : conversations) {
                if (binder.isRelation()) {
                    relationBinder = binder;
                } else if (binder.isConversation()) {
                    conversation = binder;
                }
            }

            // Open the profile when there is no relation binder,
            // or when it is unavailable and a conversation exists.
            openProfile.set(relationBinder == null
                    || BinderUtil.isUnavailableMeet(relationBinder) && conversation != null);
            showChannel.run();
        } else {
            openProfile.set(true);
            showChannel.run();
        }
    }

    /**
     * A custom MenuButton replaces whatever action view the Done item had, including the loading
     * layout. Clicks on an action view do not reach onOptionsItemSelected by themselves, so
     * onDoneClicked forwards them there.
     */
    private void addDoneButton() {
        MenuButton button = new MenuButton(this);
        button.setText(getString(isNewClient ? R.string.addClient : R.string.share));
        button.setOnClickListener(v -> onDoneClicked(v));
        doneItem.setActionView(button);
    }


    /**
     * Title and icon depend on the launch. A client from the intent gets the profile title, with
     * the saved navIcon only for new clients; otherwise the create-channel title is shown. The new
     * button starts disabled until the picker reports a valid selection.
     */
    private void setupChannelMenu(Menu menu) {

        if (hasClientInfo) {
            toolbar.setTitle(R.string.view_profile);
            if(isNewClient) {
                toolbar.setNavigationIcon(navIcon);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_navigation);
            }
        } else {
            toolbar.setTitle(R.string.create_channel);
            toolbar.setNavigationIcon(navIcon);
        }
        getMenuInflater().inflate(R.menu.menu_right_done, menu);
        doneItem = menu.findItem(R.id.action_done);
        addDoneButton();
        setDoneEnabled(false);

        // The contact list stays added beneath the channel fragment, so it is hidden here.
        // setupContactMenu shows it again after the channel fragment is popped.
        if(contactFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .hide(contactFragment)
                    .show(channelFragment)
                    .commit();
        }
    }

    /**
     * Search text and expansion are forwarded to the contact fragment, whose casts hold only while
     * it is an InviteContactsFragment.
     */
    private void setupContactMenu(Menu menu) {
        toolbar.setNavigationIcon(R.drawable.ic_navigation);
        setTitle(R.string.chat_menu);
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);
        searchItem = menu.findItem(R.id.search_item);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        View closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) closeButton.setBackground(null);
        searchView.setQueryHint(getString(R.string.search_contact));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (contactFragment != null) {
                    ((InviteContactsFragment) contactFragment).search(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        searchItem.setChecked(true);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (contactFragment != null) {
                    ((InviteContactsFragment) contactFragment).setSearchMode(true);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (contactFragment != null) {
                    ((InviteContactsFragment) contactFragment).setSearchMode(false);
                }
                return true;
            }
        });

        // Undoes the hide from setupChannelMenu. That hide was not on the back stack, so popping
        // the channel fragment does not reverse it.
        if(contactFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .show(contactFragment)
                    .commit();
        }
    }

    /**
     * Used for a new client with no existing user. A channel fragment restored by the
     * FragmentManager is reused; otherwise one is built from the new-client arguments and added
     * without a back stack entry, making it the first screen.
     */
    private void restoreChannelFragment(Bundle args) {
        channelFragment = getSupportFragmentManager().findFragmentByTag(CHANNEL_SELECTION_FRAGMENT_TAG);
        if (channelFragment == null) {
            channelFragment = ChannelFragment.newInstanceForNewClient(args, true);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, channelFragment, CHANNEL_SELECTION_FRAGMENT_TAG)
                    .commit();
        }
        channelPicker = (ChannelPicker) channelFragment;
        channelPicker.setListener(this);
    }

    /**
     * openProfile starts as isEditClient, and checkExistingRelation may change it before
     * showChannelFragment reads it. The AtomicReference gives the lambda and the callback one
     * shared mutable holder. The fragment is shown at once when one already exists, when this is
     * not an edit, or when the user is not known locally. Otherwise the relation conversations
     * decide.
     */
    private void onContactSelected(User clientUser, boolean isEditClient) {
        channelFragment = getSupportFragmentManager().findFragmentByTag(CHANNEL_SELECTION_FRAGMENT_TAG);
        final AtomicReference<Boolean> openProfile = new AtomicReference<>();
        openProfile.set(isEditClient);

        final Runnable showChannel = () ->  {
            showChannelFragment(clientUser, openProfile);
        };

        User user =
                MepCoreManager.getInstance().getConnectionManager().findUser(clientUser.getUserId());
        if(channelFragment != null || !isEditClient || user == null) {
            showChannel.run();
            return;
        }
        MepCoreManager.getInstance().getMessageManager().queryMyRelationConversations(user.getUserId(),
                7,
                new ResultCallback<List<UserBinder>>() {
                    @Override
                    public void onSuccess(List<UserBinder> conversations) {
                        // Both callbacks give up when the activity is finishing or destroyed, so
                        // no fragment is added to a dead activity.
                        if (CreateSocialChannelActivity.this.isFinishing()
                                || CreateSocialChannelActivity.this.isDestroyed()) {
                            return;
                        }
                        checkExistingRelation(conversations, openProfile, showChannel);
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {
                        Log.e("CreateSocialChannelActivity", "queryMyRelationConversations: " +
                                "errorCode = {}, message = {}", errCode, errMsg);
                        if (CreateSocialChannelActivity.this.isFinishing()
                                || CreateSocialChannelActivity.this.isDestroyed()) {
                            return;
                        }
                        // On error the channel opens with openProfile still equal to isEditClient.
                        // That value is true on this path, because non-edit calls returned
                        // earlier.
                        showChannel.run();
                    }
                });
    }

    /**
     * Reuses a contact fragment restored under its tag after recreation; otherwise adds a new one
     * opened from the social flow. The activity registers as its listener either way.
     */
    private void showContactFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        contactFragment = fragmentManager.findFragmentByTag(InviteContactsFragment.TAG);
        if(contactFragment == null) {
            Bundle args = new Bundle();
            args.putString("arg_open_from", "open_from_social");
            contactFragment = InviteContactsFragment.newInstance(args, 0, 2);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, contactFragment, InviteContactsFragment.TAG)
                    .commit();
        }

        contactListener = (ContactListApi) contactFragment;
        contactListener.setListener(this);
    }


    /**
     * Every extra here is read back in onCreate, with entry stored as the email. When no
     * client_user is given, a non-empty email or phone number is what makes hasClientInfo true.
     * NEW_CLIENT is always true here.
     */
    public static Intent createNewClientIntent(Context context, String content,
                                               String firstName, String lastName,
                                               String entry, String phoneNum,
                                               String formatPhoneNum, boolean openProfile) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(NEW_CLIENT, true);
        intent.putExtra("is_new_client_name", content);
        intent.putExtra("is_new_client_first_name", firstName);
        intent.putExtra("is_new_client_last_name", lastName);
        intent.putExtra("is_new_client_email", entry);
        intent.putExtra("is_new_client_phone_num", phoneNum);
        intent.putExtra("is_new_client_format_phone_num", formatPhoneNum);
        intent.putExtra("open_profile", openProfile);
        return intent;
    }

    /**
     * With a null clientUser no extras are added, so onCreate opens the contact list. Otherwise
     * the user is copied into a parcelled UserObjectVO, which onCreate passes to onContactSelected
     * as an edit.
     */
    public static Intent createIntent(Context context, User clientUser, boolean isEditClient) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (clientUser != null) {
            intent.putExtra(NEW_CLIENT, isEditClient);
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom(clientUser);
            intent.putExtra("client_user", ParcelUtils.wrap(vo));
        }
        return intent;
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    /**
     * Routes the button click through the same handler as a menu tap.
     */
    private void onDoneClicked(View v) {
        onOptionsItemSelected(doneItem);
    }

    @Override
    public void onDataRefreshed(boolean firstTime) {
    }

    /**
     * Called by the picker. Passing false restores the button and enables it without checking the
     * selection.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            if (doneItem != null) {
                doneItem.setActionView(R.layout.action_loading);
            }
        } else {
            if (doneItem != null) {
                addDoneButton();
                setDoneEnabled(true);
            }
        }
    }

    /**
     * Without a contact fragment there is no list to go back to, so the activity finishes after
     * the base handling. An android.R.id.home selection in onOptionsItemSelected calls
     * super.onBackPressed directly and skips this.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(contactFragment == null) {
            finish();
        }
    }

    @Override
    public boolean canSelect(ContactItem item) {
        return true;
    }

    /**
     * Any expanded search is collapsed first. Only User items go on, and they open the channel
     * fragment as a non-edit, so no relation query is made.
     */
    @Override
    public void onContactItemClick(ContactInfo info) {
        if(searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        if(info == null) {
            Log.w("CreateSocialChannelActivity","onContactItemClick: invalid contact!");
            return;
        }
        Object data = info.getItem();
        if(data instanceof User) {
            onContactSelected((User) data, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_social_channel);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((view) -> onNavigationClicked(view));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent =  getIntent();
        // hasClientInfo chooses between the two entry paths. A client_user parcel means an
        // existing user opened as an edit; without one, the new-client extras are copied into
        // fragment arguments.
        hasClientInfo =  (intent != null && intent.getParcelableExtra("client_user") != null)
                || (intent != null && !StringUtils.isEmpty(intent.getStringExtra("is_new_client_email")))
                ||  (intent != null && !StringUtils.isEmpty(intent.getStringExtra("is_new_client_phone_num")));
        isNewClient = (intent != null && intent.getBooleanExtra(NEW_CLIENT, false));
        if(hasClientInfo) {
            toolbar.setNavigationIcon(R.drawable.ic_navigation);
            setTitle(R.string.view_profile);
            UserObjectVO clientUser = (UserObjectVO) ParcelUtils.unwrap(intent.getParcelableExtra("client_user"));
            // Null when only new-client email or phone extras were sent, as createNewClientIntent
            // does.
            if (clientUser == null) {
                Bundle args = new Bundle();
                args.putString("is_new_client_name",
                        intent.getStringExtra("is_new_client_name"));
                args.putString("is_new_client_first_name",
                        intent.getStringExtra("is_new_client_first_name"));
                args.putString("is_new_client_last_name",
                        intent.getStringExtra("is_new_client_last_name"));
                args.putString("is_new_client_email",
                        intent.getStringExtra("is_new_client_email"));
                args.putString("is_new_client_phone_num",
                        intent.getStringExtra("is_new_client_phone_num"));
                args.putString("is_new_client_format_phone_num",
                        intent.getStringExtra("is_new_client_format_phone_num"));
                args.putBoolean("open_profile",
                        intent.getBooleanExtra("open_profile", false));
                restoreChannelFragment(args);
            } else {
                onContactSelected(clientUser.toUserObject(), true);
            }
        } else {
            setTitle(R.string.chat_menu);
            showContactFragment();
            // After recreation a channel fragment may already sit above the contact list, so it is
            // reconnected as the picker.
            channelFragment = getSupportFragmentManager().findFragmentByTag(CHANNEL_SELECTION_FRAGMENT_TAG);
            if (channelFragment != null) {
                channelPicker = (ChannelPicker) channelFragment;
                channelPicker.setListener(this);
            }
        }

        // Listen the fragment change event.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> invalidateOptionsMenu());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // navIcon is captured once, before any setup changes it. findFragmentById returns the most
        // recently added fragment in the container, and that fragment decides the menu. With
        // neither fragment type there, no items are added.
        if(navIcon == null) navIcon = toolbar.getNavigationIcon();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment instanceof InviteContactsFragment) {
            setupContactMenu(menu);
        } else if(fragment instanceof ChannelFragment){
            setupChannelMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home id runs the base back handling and returns at once, while Done goes to
        // onDoneSelected.
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (itemId == R.id.action_done) {
            onDoneSelected();
        }
        return super.onOptionsItemSelected(item);
    }
}
