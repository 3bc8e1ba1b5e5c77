/*
 * Copies an existing conversation under a new name, with a chosen set of members. The source
 * conversation comes from a wrapped UserBinderVO in the intent extras, and an
 * InviteMembersFragment supplies both the name (its search text) and the selected contacts. The
 * fragment reports edits through onSearchChanged, which caches the trimmed text in message and
 * enables the toolbar Create button only when that text is non-empty. performSend swaps the button
 * for a progress view, disables invites, checks the member limit, and then hands everything to
 * DuplicateConversationPresenter. The presenter answers through showError or
 * onConversationCreated.
 */
package com.belrazo.mepsdk.chat;

import app.page.BaseActivity;

import app.res.R;

import app.util.MembersCountViewModel;

import app.conversation.DuplicateConversationPresenter;
import app.conversation.DuplicateConversationView;
import app.conversation.InviteMembersFragment;

import app.dialog.AlertDialogBuilder;

import app.invite.ContactPicker;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.domain.OpenChat;

import app.media2.ErrorDialogUtil;
import app.media2.ViewModelFactory;

import app.model2.UserBinder;

import parcel.ParcelUtils;

import app.interactor.AppContext;

public class DuplicateConversationActivity extends BaseActivity
        implements ContactPicker.SearchTextListener, DuplicateConversationView {

    /**
     * Source conversation to copy. It stays null when there are no extras or they do not unwrap to
     * a UserBinderVO, and in that case null is what reaches the presenter.
     */
    private UserBinder userBinder;
    /**
     * Supplies the name text and the selected contacts. It is null only when main_container
     * already holds a fragment of another type, and then performSend returns at once.
     */
    private ContactPicker chatFragment;

    private Toolbar toolBar;
    private MenuItem sendItem;
    private MenuButton sendButton;
    /**
     * Captured in onCreate, before onCreateOptionsMenu replaces the toolbar icon with the cancel
     * drawable.
     */
    private Drawable navigationIcon;

    private DuplicateConversationPresenter presenter;

    private TextView titleTv;
    /**
     * Starts empty, so the Create button begins disabled and performSend returns early until the
     * fragment reports text.
     */
    private String message = "";
    private MembersCountViewModel membersCountViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_activity_duplicate_conversation);

        toolBar = findViewById(R.id.header_layout);
        titleTv = (TextView) toolBar.findViewById(R.id.title_tv);
        titleTv.setText(AppContext.getResourceString(R.string.Copy_Channel));
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (navigationIcon == null) {
            navigationIcon = toolBar.getNavigationIcon();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The "user_binder" extra holds a ParcelUtils-wrapped object. Anything that does not
            // unwrap to a UserBinderVO is ignored.
            Parcelable parcelable = getIntent().getExtras().getParcelable("user_binder");
            Object o = ParcelUtils.unwrap(parcelable);
            if (o instanceof UserBinderVO) {
                this.userBinder = ((UserBinderVO) o).toUserBinder();
            }
        }

        Fragment mainFrag = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A new InviteMembersFragment is created only when mainFrag is null. It gets the same
        // extras, is kept as chatFragment, and reports search changes to this activity.
        // An existing InviteMembersFragment is kept as chatFragment in the same way.
        if (mainFrag == null) {
            InviteMembersFragment inviteMembersFragment = new InviteMembersFragment();
            inviteMembersFragment.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.main_container, inviteMembersFragment);
            ft.commit();
            this.chatFragment = inviteMembersFragment;
            inviteMembersFragment.setSearchListener(this);
        } else if (mainFrag instanceof InviteMembersFragment) {
            this.chatFragment = (InviteMembersFragment) mainFrag;
            ((InviteMembersFragment) mainFrag).setSearchListener(this);
        }

        presenter = new DuplicateConversationPresenter();
        // The view is attached here so that presenter results can reach showError and
        // onConversationCreated once a send starts.
        presenter.initialize(null);
        presenter.attachView(this);
        // Activity-scoped. performSend reads the current member count from it for the limit check.
        membersCountViewModel = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getApplication())).get(MembersCountViewModel.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cancel drawable replaces the up arrow, but a press still arrives as
        // android.R.id.home and finishes the activity.
        toolBar.setNavigationIcon(R.drawable.mepsdk_ic_group_alert_dialog_cancel_new);
        getMenuInflater().inflate(R.menu.mepsdk_next, menu);
        sendItem = menu.findItem(R.id.menu_next);
        // A custom action view stands in for the plain menu item, and taps on it call performSend
        // directly.
        sendButton = new MenuButton(this);
        sendButton.setText(getString(R.string.Create));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSend(sendItem);
            }
        });
        sendItem.setActionView(sendButton);
        // Applies the current message as soon as the button exists, so text entered before the
        // menu was built is reflected.
        updateSendButtonState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_next) {
            performSend(item);
        }
        // Both handled cases still fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearchChanged(boolean enableOrDisableDone) {
        // The boolean argument is ignored. Enablement depends only on whether the trimmed text is
        // empty.
        message = chatFragment.getSearchText().trim();
        updateSendButtonState();
    }

    private void updateSendButtonState() {
        // sendButton is null until onCreateOptionsMenu runs, so earlier calls change nothing.
        if (sendButton != null) {
            sendButton.setEnabled(!TextUtils.isEmpty(message.trim()));
        }
    }

    @Override
    public void showError(int errCode, String errMsg) {
        // Codes 408 and 3000 share the timeout alert, and any other code gets the generic alert.
        // Those alerts give the button back and re-enable invites only when their positive button
        // is pressed.
        switch (errCode) {
            case 120:
                ErrorDialogUtil.showEndUsersLimitDialog(this);
                // For code 120 the progress view is removed by clearing the action view, and
                // invites are re-enabled right away.
                sendItem.setActionView(null);
                chatFragment.setInviteEnabled(true);
                break;
            case 408:
            case 3000:
                showAlertDialog(R.string.Timeout, R.string.Timeout_Message, R.string.Close);
                break;
            default:
                showAlertDialog(R.string.Error, R.string.Unknown_Error, R.string.Close);
                break;
        }
    }

    @Override
    public void onConversationCreated(UserBinder userBinder) {
        // The toast is shown and the activity finished before the new chat is opened, with this
        // activity as the context.
        UiUtils.showCustomToast(this, getString(R.string.Channel_copy_success));
        finish();
        new OpenChat(this, null).openChat(userBinder);
    }

    private void performSend(MenuItem item) {
        if (chatFragment == null) return;
        // message was already trimmed in onSearchChanged, so a name made only of whitespace stops
        // here.
        if (TextUtils.isEmpty(message)) return;

        // The progress view is shown and invites are disabled before the limit check. Every exit
        // below must undo both.
        sendItem.setActionView(R.layout.mepsdk_menu_action_view_progress);
        chatFragment.setInviteEnabled(false);

        long maxSize = ErrorDialogUtil.getMaxMembersLimit();
        int size = membersCountViewModel.getMemberCount();
        // A maxSize of 0 turns the check off. For example, with maxSize 100, a size of 101 shows
        // the limit dialog, while a size of 100 carries on to the presenter.
        if (maxSize != 0 && size > maxSize) {
            ErrorDialogUtil.showMembersLimitDialog(this, size, maxSize, 0);
            super.onOptionsItemSelected(item);
            // Puts the Create button back in place of the progress view, so the user can edit and
            // send again.
            sendItem.setActionView(sendButton);
            chatFragment.setInviteEnabled(true);
            return;
        }

        if (presenter != null) {
            // The selected contacts are read at send time, not cached.
            presenter.createDuplicateConversation(userBinder, message.trim(), chatFragment.getSelectedContacts());
        }
    }

    private void showAlertDialog(int titleId, int msgId, int confirm) {
        AlertDialogBuilder prompt = new AlertDialogBuilder(this);
        prompt.setTitle(titleId)
                .setMessage(msgId)
                .setPositiveButton(confirm,
                        (dialog, which) -> {
                            restoreSendState(dialog, which);
                        });
        prompt.show();
    }

    /**
     * Undoes the progress state set by performSend. The dialog and which arguments are not used.
     */
    private void restoreSendState(DialogInterface dialog, int which) {
        sendItem.setActionView(sendButton);
        chatFragment.setInviteEnabled(true);
    }
}
