/*
 * Activity that runs a create-chat flow inside one fragment container. It moves between an invite
 * page with a search menu and a contact picker page used to name a project and choose its members.
 * onCreate picks the first page from the intent extra. After that, each back-stack change rebuilds
 * the options menu, or finishes the activity when no known page is left on screen. The picker's
 * search text, kept in searchText, enables the save button; tapping it passes the trimmed text and
 * the selected contacts to the presenter, whose onChatCreated and onCreateChatFailed callbacks
 * open the chat or restore the controls. Choosing a single member instead creates a private chat
 * directly through a task, and the broadcast "action_close_activity" closes the screen from
 * outside.
 */
package com.belrazo.mepsdk.internal.landing;

import app.page.BaseActivity;

import res.ChatLauncher;
import app.res.MEPClient;
import app.res.R;

import app.insets.InsetsHelper;
import util.ViewInsetsListener;

import app.invite.AddMemberFragment;
import app.invite.ContactPicker;
import app.invite.InviteContactsFragment;
import invite.InviteMembersFragment;
import app.invite.InviteToolbar;
import app.invite.SearchHost;

import app.chat.CreatePrivateChatTask;

import app.contact.ContactInfo;

import app.media2.ErrorDialogUtil;

import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import ixlenix.CreateChatPresenter;
import ixlenix.CreateChatPresenterImpl;
import ixlenix.CreateChatView;

import app.dialog.AlertDialogBuilder;

import broadcast.BroadcastSender;

import app.callback.BooleanCallback;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import java.util.ArrayList;
import java.util.List;

public class CreateChatActivity extends BaseActivity implements CreateChatView, SearchHost, InviteToolbar.InviteToolbarListener {
    private static final String TAG = CreateChatActivity.class.getSimpleName();

    private Toolbar toolbar;
    /**
     * Captured only on the first search-menu setup, so later rebuilds keep the toolbar's original
     * icon rather than the close icon set right after.
     */
    private Drawable defaultNavigationIcon;
    private TextView titleView;
    /**
     * Assigned only when a contact picker page is added; it stays null while only the invite page
     * has been shown, which is why onCreateButtonClick checks it.
     */
    private ContactPicker memberSelector;
    /**
     * Starts as an empty string so that updateCreateButtonState can call trim() before any search
     * has happened.
     */
    private String searchText = "";
    /**
     * Set only when onCreate adds the invite page; it stays null when the activity starts on the
     * contact picker, so the search callbacks check it.
     */
    private InviteToolbar inviteFragment;
    private Button createButton;
    private View progressView;
    private MenuItem searchMenuItem;
    private CreateChatPresenter presenter;

    /**
     * Registered through BroadcastSender in onCreate and unregistered in onDestroy; any other
     * action reaching it is ignored.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("action_close_activity".equals(action)) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                finish();
            }
        }
    };

    /**
     * Called from onCreateOptionsMenu while the invite page is current; it swaps in the close icon
     * and resets the title before adding the search item.
     */
    private void setupSearchMenu(Menu menu) {
        if (defaultNavigationIcon == null) {
            defaultNavigationIcon = toolbar.getNavigationIcon();
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_24px);
        titleView.setText(R.string.Invite_to_chat_title);
        getMenuInflater().inflate(R.menu.options_menu_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        final View searchBar = searchView.findViewById(R.id.search_bar);
        if (searchBar != null) {
            searchBar.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.AddMember_Search_ContactPlaceholder));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting is consumed without further work, because filtering already runs on
                // every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change to the query text is forwarded as the toolbar title and filters the
                // contact list.
                if (inviteFragment != null) {
                    inviteFragment.setTitle(newText);
                    inviteFragment.filterMembers(newText);
                }
                return true;
            }
        });
        // Expanding the search shows the page's actions and hides its progress; collapsing does
        // the reverse.
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (inviteFragment != null) {
                    inviteFragment.setActionsVisible(true);
                }
                if (inviteFragment != null) {
                    inviteFragment.setProgressVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (inviteFragment != null) {
                    inviteFragment.setActionsVisible(false);
                }
                if (inviteFragment != null) {
                    inviteFragment.setProgressVisible(true);
                }
                return true;
            }
        });
    }

    @Override
    public void onMemberSelected(ContactInfo contact) {
        createPrivateChat(contact);
    }

    /**
     * A null contact returns before any progress is shown. Otherwise progress stays visible until
     * the task reports back: on success the activity finishes and then opens the chat with the
     * returned binder id, while on error it only logs and hides the progress.
     */
    private void createPrivateChat(ContactInfo contact) {
        if (contact == null) {
            return;
        }
        ActionMenuButton.showProgress(this);
        CreatePrivateChatTask task = new CreatePrivateChatTask(new BooleanCallback<String>() {
            @Override
            public void onSuccess(String binderId) {
                Log.e(TAG, "CreatePrivateChat: success");
                ActionMenuButton.hideProgress();
                finish();
                ChatLauncher.openChat(binderId, 0L, null);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "CreatePrivateChat: errorCode={}, errorMsg={}", errorCode, errorMsg);
                ActionMenuButton.hideProgress();
            }
        });
        task.execute(contact.getUser());
    }

    /**
     * Builds the launch intent; a null list leaves out the extra, so onCreate starts on the invite
     * page instead of the contact picker.
     */
    public static Intent createIntent(Context context, final List<ContactInfo> contacts) {
        Intent intent = new Intent(context, CreateChatActivity.class);
        // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK, because
        // no calling task exists.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The cast requires the list to be an ArrayList; any other List implementation throws
        // ClassCastException here. Without contacts no extra is put, so the screen begins with
        // its first page.
        if (contacts != null) {
            intent.putParcelableArrayListExtra("extra_arg_invited_members", (ArrayList<? extends Parcelable>) contacts);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_create_chat_fragment);
        /*
         * Register "ACTION_CLOSE_ACTIVITY" broadcast for self-close
         */
        IntentFilter intentFilter = new IntentFilter("action_close_activity");
        // The receiver lets another component close this screen by sending
        // "action_close_activity"; it must be unregistered in onDestroy.
        BroadcastSender.getInstance(this).registerReceiver(closeReceiver, intentFilter);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleView = (TextView) toolbar.findViewById(R.id.title_view);
        titleView.setText(R.string.Invite_to_chat_title);

        // When insets apply, each reported top and bottom inset is passed to applyInsets for the
        // toolbar and the container.
        if (DialogUtils.shouldApplyInsets()) {
            final View rootView = findViewById(R.id.fragment_container);
            ViewInsetsListener.observe(this, (topInset, bottomInset) -> applyInsets(rootView, topInset, bottomInset));
        }

        // The extra takes precedence: the picker is added with the invited contacts even if the
        // container already holds a fragment. Without the extra, the invite page is added only
        // when the container is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (getIntent() != null && getIntent().hasExtra("extra_arg_invited_members")) {
            List<ContactInfo> invitedContacts = getIntent().getParcelableArrayListExtra("extra_arg_invited_members");
            Fragment memberSelector = InviteContactsFragment.newInstance(invitedContacts);
            Bundle args = memberSelector.getArguments();
            // searchText is still empty here, so the picker starts with no search text.
            args.putString("data", searchText);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, memberSelector, InviteContactsFragment.TAG)
                    .addToBackStack(InviteMembersFragment.TAG)
                    .commit();
            this.memberSelector = (InviteContactsFragment) memberSelector;
            this.memberSelector.setSearchListener(this::onMemberSearchChanged);
        } else if (fragment == null) {
            InviteMembersFragment createChatFragment = new InviteMembersFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, createChatFragment);
            transaction.addToBackStack(InviteMembersFragment.TAG);
            transaction.commit();
            // The listener and field are set after commit(); commit is asynchronous, so the
            // fragment is not yet attached at this point.
            createChatFragment.setListener(this);
            inviteFragment = createChatFragment;
        }
        // Every later push or pop runs onBackStackChanged, which keeps the menu in line with the
        // visible page.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);

        // The presenter is initialized and bound to this view before any project can be created;
        // onDetachedFromWindow and onDestroy undo this.
        presenter = new CreateChatPresenterImpl();
        presenter.initialize(null);
        presenter.onViewCreate(this);
    }

    /**
     * Only the toolbar's top padding and the container's bottom padding change; the start, end and
     * other padding values are kept as they are.
     */
    private void applyInsets(View rootView, int topInset, int bottomInset) {
        InsetsHelper.setPadding(toolbar, ViewCompat.getPaddingStart(toolbar),
                topInset, ViewCompat.getPaddingEnd(toolbar), toolbar.getPaddingBottom());
        InsetsHelper.setPadding(rootView, ViewCompat.getPaddingStart(rootView),
                rootView.getPaddingTop(), ViewCompat.getPaddingEnd(rootView), bottomInset);
    }

    public void onInviteClientClick(View view) {
        Intent intent = SendInvitationActivity.createRelationChatIntent(this, MEPClient.getInviteTarget());
        startActivity(intent);
    }

    /**
     * Pushes a contact picker with no preselected contacts over the invite page, carrying the
     * current searchText; going back returns to the invite page, which clears searchText.
     */
    @Override
    public void onCreateProjectClick(View view) {
        Fragment memberSelector = InviteContactsFragment.newInstance(null);
        Bundle args = memberSelector.getArguments();
        args.putString("data", searchText);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, memberSelector, InviteContactsFragment.TAG)
                .addToBackStack(InviteMembersFragment.TAG)
                .commit();
        this.memberSelector = (InviteContactsFragment) memberSelector;
        this.memberSelector.setSearchListener(this::onProjectSearchChanged);
    }

    @Override
    public void onCreateSocialClick(View view) {
        Intent intent = CreateSocialChannelActivity.createIntent(this, null, false);
        startActivity(intent);
    }

    /**
     * Each known page rebuilds the menu. Returning to the invite page also resets searchText, and
     * any other result, including an empty container, finishes the activity.
     */
    private void onBackStackChanged() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (current instanceof InviteMembersFragment) {
            invalidateOptionsMenu();
            searchText = "";
        } else if (current instanceof AddMemberFragment) {
            invalidateOptionsMenu();
        } else if (current instanceof InviteContactsFragment) {
            invalidateOptionsMenu();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu call, so clearing it first keeps items
        // from piling up.
        menu.clear();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current instanceof InviteMembersFragment) {
            setupSearchMenu(menu);
        } else if (current instanceof InviteContactsFragment) {
            // The title text depends on whether projects are enabled for the current user.
            titleView.setText(MXKtxKt.capitalizeWords(getString(MyProfileInteractorImpl.getInstance().getCurrentUser().isProjectEnabled() ? R.string.AddMember_Title_Project : R.string.AddMember_Title)));

            toolbar.setNavigationIcon(R.drawable.ic_close_24px);
            getMenuInflater().inflate(R.menu.options_menu_create_chat, menu);
            MenuItem createMenuItem = menu.findItem(R.id.action_confirm);
            // createButton and progressView are looked up again on each rebuild so that they point
            // at the current menu's action view.
            createButton = (Button) createMenuItem.getActionView().findViewById(R.id.confirm_button);
            progressView = createMenuItem.getActionView().findViewById(R.id.progress_view);
            createButton.setText(R.string.SAVE);
            createButton.setOnClickListener(this::onCreateButtonClick);
            // Sets the new button to match the current searchText, for example disabled when the
            // search is still empty.
            updateCreateButtonState();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation pops the back stack; popping the last page leads onBackStackChanged to
        // finish the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        BroadcastSender.getInstance(this).unregisterReceiver(closeReceiver);
        ActionMenuButton.release(this);
        super.onDestroy();
    }

    /**
     * Clearing what super saved also drops the saved fragment state, so on recreation onCreate
     * finds an empty container and picks its page from the intent again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Discard the saved state so nothing is restored on recreation
        outState.clear();
    }

    /**
     * For a search text of "  Alpha " the presenter gets "Alpha" and the selected contacts, and
     * the button is replaced by progress. Text made only of spaces starts nothing, but searchText
     * is reset in both cases.
     */
    private void onCreateButtonClick(View view) {
        if (memberSelector != null) {
            String project = memberSelector.getSearchText();
            if (!TextUtils.isEmpty(project.trim())) {
                // Show the progress view instead and disable the selector
                createButton.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                memberSelector.setInviteEnabled(false);
                List<ContactInfo> contacts = memberSelector.getSelectedContacts();
                presenter.createProject(project.trim(), contacts);
            }
            searchText = "";
        }
    }

    /**
     * The text is read back from the selector instead of from the callback argument, and the
     * button state is then refreshed.
     */
    private void onMemberSearchChanged(boolean text) {
        searchText = memberSelector.getSearchText();
        updateCreateButtonState();
    }

    /**
     * Works the same way as onMemberSearchChanged but is attached to a picker opened from the
     * invite page.
     */
    private void onProjectSearchChanged(boolean text) {
        searchText = memberSelector.getSearchText();
        updateCreateButtonState();
    }

    /**
     * The button is enabled only for text that is not blank, so "  " leaves it disabled; before
     * the picker menu exists there is no button to update.
     */
    private void updateCreateButtonState() {
        if (createButton != null) {
            createButton.setEnabled(!TextUtils.isEmpty(searchText.trim()));
        }
    }

    /**
     * Codes 408 and 3000 show the network-issue dialog and code 120 shows the generic alert. Only
     * code 120 brings the button and selector back at once; the dialogs do it when their button is
     * pressed.
     */
    @Override
    public void onCreateChatFailed(int err, String errMsg) {
        if (err == 408 || err == 3000) {
            showErrorDialog(R.string.Error, R.string.Msg_Error_Network_Issue, R.string.CLOSE);
        } else if (err == 120) {
            ErrorDialogUtil.showErrorAlert(this);
            createButton.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            memberSelector.setInviteEnabled(true);
        } else {
            showErrorDialog(R.string.Unable_to_Create, R.string.CreateProject_Error, R.string.CLOSE);
        }
    }

    /**
     * Undoes what onCreateButtonClick changed, so the user can edit the text and try again.
     */
    private void restoreSearchUi(DialogInterface dialog, int which) {
        // Hide the progress view and enable the selector again
        createButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        memberSelector.setInviteEnabled(true);
    }

    /**
     * The dialog cannot be cancelled, so its button, which runs restoreSearchUi, is the only way
     * out and the controls always come back.
     */
    private void showErrorDialog(int title, int msg, int btnText) {
        new AlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnText, (dialog, which) -> {
                    restoreSearchUi(dialog, which);
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void reload() {

    }

    /**
     * The chat is opened before the activity finishes, using this activity as the context.
     */
    @Override
    public void onChatCreated(UserBinder binder) {
        new OpenChat(this, null).openChat(binder);
        finish();
    }

    /**
     * Collapses the search only when it is expanded, which runs the collapse listener that hides
     * the page's actions and shows its progress.
     */
    @Override
    public void collapseActionView() {
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
    }
}
