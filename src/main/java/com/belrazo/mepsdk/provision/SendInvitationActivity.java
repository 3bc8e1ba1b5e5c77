/*
 * Runs the screen for inviting a new internal user or external client, then sends the user to a
 * conversation once the invite succeeds. Static intent factories set boolean extras that onCreate
 * copies into fields; those fields choose the title, the menu label and what happens after
 * success. Form state lives in UserProvisionViewModel. Property callbacks and LiveData observers
 * registered in onCreate refresh the toolbar menu. The status field switches the menu between a
 * button and a progress view and starts either success routing or an error dialog. A single-page
 * ViewPager hosts the InvitationFragment, and closing is coordinated through a broadcast that
 * every live instance listens for.
 */
package com.belrazo.mepsdk.provision;

import app.page.BaseActivity;

import app.res.R;
import app.res.MEPClient;
import res.ChatLauncher;

import app.contacts2.ContactListController;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.interactor.AppContext;
import broadcast.BroadcastSender;
import resource.Resource;
import app.analytics.AnalyticsTracker;
import org.greenrobot.eventbus.EventBus;
import parcel.ParcelUtils;
import theme.ColorUtils;
import app.dialog.AlertDialogBuilder;
import app.model.Payload;

import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.contact.ContactInfo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.profile.UserProfileContract;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SendInvitationActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "SendInvitationActivity";

    /**
     * Sent through BroadcastSender when an internal-user invite closes the screen; nothing in this
     * class receives it.
     */
    private static final String ACTION_INVITE_INTERNAL_USER_SUCCESS =
            "action_invite_internal_user_success";
    // broadcast that closes this activity
    private static final String ACTION_CLOSE_ACTIVITY = "action_close_activity";

    /**
     * Created on the thread that constructs the activity, which is the main thread, so delayed
     * posts run on the UI thread.
     */
    private Handler handler = new Handler();
    private ViewPager viewPager;
    private InvitationPagerAdapter pagerAdapter;
    private UserProvisionViewModel viewModel;
    /**
     * The post-success create-conversation dialog, kept so onDestroy can dismiss it if it is still
     * showing.
     */
    private AlertDialog inviteDialog;
    /**
     * Holds at most one controller: starting a new direct conversation releases the previous one,
     * and onDestroy detaches and releases the current one.
     */
    private UserProfileContract.UserProfilePresenter conversationCreator;

    /**
     * These flags are copied from intent extras in onCreate; together they pick the title, the
     * menu button label and the branch taken in onInviteSucceeded.
     */
    private boolean isFromDirectConversation;
    private boolean isFromGroupConversation;
    private boolean openProfile;
    private boolean openRelationChat;
    private boolean inviteInternalUser;
    private boolean inviteFromSendInvite;

    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu is first built; each
     * invalidateOptionsMenu replaces both items with fresh ones.
     */
    private MenuItem inviteMenuItem;

    private MenuItem nextMenuItem;

    /**
     * Shared by the name, email, workflow title, privacy and biz group member fields; only the biz
     * group member field gets special handling, and every other change simply rebuilds the menu.
     */
    private Observable.OnPropertyChangedCallback viewModelDataListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {

            // Compares identity against the field instance to decide which observable fired.
            if (observable == viewModel.getBizGroupMember()) {

                // A null member means no match exists, so the invitation is submitted at once with
                // send=false, which skips the analytics event.
                if(viewModel.getBizGroupMember().get() == null) {
                    submitInvitation(false);
                } else {
                    Log.i(TAG,"email or phone name user exist");
                    // When a member already exists, the invite button is removed, the item is
                    // disabled and its title is tinted with app_font_4; the guard skips this when
                    // the menu is not built yet or the item is hidden.
                    if (inviteMenuItem != null && inviteMenuItem.isVisible()) {
                        // hide action view
                        inviteMenuItem.setActionView(null);
                        inviteMenuItem.setEnabled(false);
                        SpannableString redTitle = new SpannableString(inviteMenuItem.getTitle());
                        redTitle.setSpan(new ForegroundColorSpan(ColorUtils.resolveColor(SendInvitationActivity.this, R.attr.app_font_4,0)), 0, redTitle.length(), 0);
                        inviteMenuItem.setTitle(redTitle);
                    }
                }
            } else {
                // Rebuilding the menu runs onCreateOptionsMenu, which ends in updateMenuState and
                // re-checks whether the form is valid.
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Maps the view model's send status to the UI: SENDING swaps the button for a progress view,
     * SUCCESS starts success routing and FAILED shows the retry dialog; any other state is
     * ignored.
     */
    private Observable.OnPropertyChangedCallback requestStateListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {

            // A ViewModelProvider scoped to this activity returns the same instance that the
            // viewModel field holds.
            UserProvisionViewModel viewModel = new ViewModelProvider(SendInvitationActivity.this)
                    .get(UserProvisionViewModel.class);
            final UserProvisionViewModel.SendState sendState = viewModel.getStatus().get();
            if (sendState == UserProvisionViewModel.SendState.SENDING) {
                //show progress
                inviteMenuItem.setActionView(R.layout.mep_progressbar_transparent_medium);
            } else if (sendState == UserProvisionViewModel.SendState.SUCCESS) {
                onSuccess();
            } else if (sendState == UserProvisionViewModel.SendState.FAILED) {
                showErrorDialog();
            }
        }
    };

    private Observer<PhoneNumber> profileObserver = request -> onProfileUpdated(request);
    private Observer<Boolean> enabledObserver = enabled -> onEnabledChanged(enabled);
    private Observer<UserBinder> workspaceObserver = binder -> openWorkspace(binder);

    /**
     * Every instance registers this receiver in onCreate, so one closeAndNotify call finishes all
     * live instances of this screen, not only the one that sent it.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CLOSE_ACTIVITY.equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");

                finish();
            }
        }
    };

    /**
     * Builds an internal-user invite that has no conversation context.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK; an
        // activity context starts it in its own task instead.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("invite_internal_user", true);
        return intent;
    }

    /**
     * Same as createIntent, but also marks the flow as started from Send Invite, which switches
     * the title to Social_Invite.
     */
    public static Intent createIntentFromSendInvite(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("invite_internal_user", true);
        intent.putExtra("invite_from_send_invite", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.mep_invitation_activity);

        // Registered first, so a close broadcast sent by any instance reaches this one until
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(ACTION_CLOSE_ACTIVITY);
        BroadcastSender.getInstance(this).
                registerReceiver(closeReceiver, filter);

        // The view model survives configuration changes; the callbacks added below capture this
        // activity and are detached in onDestroy.
        viewModel = obtainViewModel();
        viewModel.getName().addOnPropertyChangedCallback(viewModelDataListener);
        viewModel.getEmail().addOnPropertyChangedCallback(viewModelDataListener);
        viewModel.getWorkflowTitle().addOnPropertyChangedCallback(viewModelDataListener);
        viewModel.getStatus().addOnPropertyChangedCallback(requestStateListener);
        viewModel.getBizGroupMember().addOnPropertyChangedCallback(viewModelDataListener);
        // These LiveData observers are lifecycle-bound: phone number and phone-mode changes only
        // refresh the menu, and a non-null workflow value opens that workspace.
        viewModel.getPhoneNumber().observe(this, profileObserver);
        viewModel.getUsePhone().observe(this, enabledObserver);
        viewModel.getPrivacyEnabled().addOnPropertyChangedCallback(viewModelDataListener);
        viewModel.workflow.observe(this, workspaceObserver);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation arrow finishes the screen without sending the close broadcast or
        // notifying the contact list.
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        viewPager = (ViewPager) super.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);

        String searchText = null;

        UserRelation relation = null;
        if (getIntent() != null) {
            searchText = getIntent().getStringExtra("search_text");
            // A relation extra prefills the name and email, and only non-empty values overwrite
            // the view model; without a relation, the search text goes to the name or email field
            // through parseSearchText.
            Object object = ParcelUtils.unwrapParcel(getIntent().getParcelableExtra("relation"));
            if (object instanceof UserRelationVO) {
                UserRelationVO relationVO = (UserRelationVO) object;
                relation = relationVO.toUserRelation();
                String name = relation.getDisplayName();
                if (!TextUtils.isEmpty(name)) {
                    viewModel.getName().set(name);
                }
                String email = relation.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    viewModel.getEmail().set(email);
                }
            } else {
                if (!TextUtils.isEmpty(searchText)) {
                    parseSearchText(searchText);
                }
            }
            // The two flags exclude each other here: when open_relation_chat is present,
            // open_profile is not read even if it is also set.
            if (getIntent().hasExtra("open_relation_chat")) {
                openRelationChat = getIntent().getBooleanExtra("open_relation_chat", false);
            } else if (getIntent().hasExtra("open_profile")) {
                openProfile = getIntent().getBooleanExtra("open_profile", false);
            }

            // A missing extra reads as false for each of these flags.
            inviteInternalUser = getIntent().getBooleanExtra("invite_internal_user", false);
            inviteFromSendInvite = getIntent().getBooleanExtra("invite_from_send_invite", false);

            isFromDirectConversation = getIntent().getBooleanExtra("is_from_direct_conversation", false);
            isFromGroupConversation = getIntent().getBooleanExtra("is_from_group_conversation", false);

            // Blank workspace creation is offered only for non-group, non-internal flows when
            // instant meet is enabled; when it is on, success just finishes the screen.
            viewModel.setCreateBlankWorkflowEnabled(
                    !isFromGroupConversation && !inviteInternalUser && MEPClient.isInstantMeetEnabled());

            // extra_email_off is put only by the profile and relation-chat factories, and only
            // when their existEmail argument is true.
            boolean existEmail = getIntent().getBooleanExtra("extra_email_off", false);
            viewModel.setEmailOff(existEmail);
            viewModel.setInviteContactOnly(getIntent().getBooleanExtra("invite_contact_only", false));
            Log.d(TAG, "onCreate: mIsFromDirectConversation={}, mIsFromGroupConversation={}",
                    isFromDirectConversation, isFromGroupConversation);
        }

        // Null when no relation extra was given; the adapter also passes relation == null to the
        // fragment.
        viewModel.setExistingRelation(relation);

        // Example: createRelationIntent sets invite_from_send_invite without invite_internal_user,
        // giving Social_Invite; createDirectConversationIntent(ctx, false, text) gives
        // Invite_external_user.
        String title = inviteFromSendInvite ? getString(R.string.Social_Invite) :
                getString(inviteInternalUser ? R.string.Invite_Internal : R.string.Invite_external_user);
        getSupportActionBar().setTitle(title);

        // The adapter must be built after the intent is parsed, because it reads
        // inviteInternalUser and inviteFromSendInvite from this activity when it creates its
        // fragment.
        pagerAdapter = new InvitationPagerAdapter(
                getSupportFragmentManager(), relation, searchText);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The invite item is forced visible and given a custom button whose clicks go through
        // onOptionsItemSelected, so button taps and menu taps share one path.
        getMenuInflater().inflate(R.menu.invitation, menu);
        inviteMenuItem = menu.findItem(R.id.invite);
        nextMenuItem = menu.findItem(R.id.next);
        inviteMenuItem.setVisible(true);
        MenuButton button = new MenuButton(this);
        // The label reads ADD when adding to a group conversation and Share otherwise.
        if (isFromGroupConversation) {
            button.setText(getString(R.string.ADD));
        } else {
            button.setText(getString(R.string.Share));
        }
        button.setOnClickListener(v -> onDoneClicked(v));
        inviteMenuItem.setActionView(button);
        // Applies the form's validity to the new button and to the next item.
        updateMenuState();
        return true;
    }

    private void onDoneClicked(View view) {
        this.onOptionsItemSelected(inviteMenuItem);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void showCreateConversationDialog() {
        // May be null, in which case the message is formatted with an empty name.
        User user = viewModel.getCreatedRelation();
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.CREATE_CONVERSATION_TITLE);
        builder.setMessage(getString(R.string.CREATE_CONVERSATION_MESSAGE,
                user != null ? user.getDisplayName() : ""));
        // OK opens the create-chat screen with the new relation and then closes; the negative
        // button starts a direct conversation with the created user; NOT_NOW dismisses and closes.
        builder.setPositiveButton(R.string.OK, (dialog, which) -> onCreateChatConfirmed(dialog, which));
        builder.setNegativeButton(R.string.CANCEL, (dialog, which) -> onCreateDirectCancelled(dialog, which));
        builder.setNeutralButton(R.string.NOT_NOW, (dialog, which) -> dismissAndClose(dialog, which));
        // Not cancelable, so a back press or an outside tap cannot skip all three choices.
        builder.setCancelable(false);
        inviteDialog = builder.create();
        inviteDialog.show();
    }

    private void startCreateChat() {
        // The created relation is passed to CreateChatActivity as a one-element contact list.
        UserRelation relation = viewModel.getCreatedRelation();
        List<ContactInfo> list = new ArrayList<>();
        list.add(new ContactInfo(relation));
        startActivity(CreateChatActivity.createIntent(this, list));
    }

    private void onCreateChatConfirmed(DialogInterface dialog, int which) {
        startCreateChat();
        closeAndNotify();
    }

    private void onCreateDirectCancelled(DialogInterface dialog, int which) {
        final User user = viewModel.getCreatedRelation();
        //create direct conversation
        createDirectConversation(user);
    }

    private void onSuccess() {
        // Removes the progress view shown during SENDING.
        inviteMenuItem.setActionView(null);
        // Routing runs 100 ms later, after the status callback returns; onInviteSucceeded
        // re-checks isFinishing because the screen may close in between.
        handler.postDelayed(() -> onInviteSucceeded(), 100L);
    }

    private void onInviteSucceeded() {
        if (isFinishing()) {
            return;
        }

        Log.d(TAG, "onSuccess: mIsInviteInternal={}, mIsFromDirectConversation={}, mIsFromGroupConversation={}",
                inviteInternalUser, isFromDirectConversation, isFromGroupConversation);
        // Branch order matters: blank-workspace mode wins over the conversation flags, and a
        // direct conversation wins over a group one. Example: a direct-conversation flow for an
        // internal user with meet enabled looks up the member by email or phone and opens a direct
        // chat, while an external invite outside any conversation with meet enabled shows the
        // create-conversation dialog.
        if (viewModel.isCreateBlankWorkflowEnabled()) {
            Log.d(TAG, "onSuccess: create blank workspace");
            finish();
        } else if (isFromDirectConversation) {
            // Without meet, direct-conversation flows just close and notify.
            if(!MEPClient.isMeetEnabled()) {
                closeAndNotify();
            } else {
                if(inviteInternalUser) {
                    createDirectConversationWithInternal();
                } else {
                    createDirectConversationWithClient();
                }
            }
        } else if (isFromGroupConversation) {
            // Group flows notify and finish without the close broadcast, so other instances stay
            // open.
            notifyContactAdded();
            finish();
        } else {
            // Internal invites outside a conversation always close; external ones ask about a
            // conversation only when meet is enabled.
            if (inviteInternalUser) {
                closeAndNotify();
            } else {
                if (MEPClient.isMeetEnabled()) {
                    showCreateConversationDialog();
                } else {
                    closeAndNotify();
                }
            }
        }
    }

    private void dismissAndClose(DialogInterface dialog, int which) {
        dialog.dismiss();
        closeAndNotify();
    }

    private void createDirectConversationWithInternal() {
        Log.d(TAG, "createDirectConversationWithInternal: ");
        String email = viewModel.getEmail().get();
        String phoneNumber = viewModel.getE164Phone();

        // The email takes precedence and the phone is tried only when the email is empty; when
        // both are empty nothing happens and the screen stays open.
        if(!TextUtils.isEmpty(email)) {
            showProgress();
            //get registered user by this email
            viewModel.findByEmailAddress(email, new ResultCallback<GroupMember>() {
                // The found GroupMember is passed where a User is expected, to start the direct
                // conversation.
                @Override
                public void onSuccess(GroupMember groupMember) {
                    // get User object to create direct workspace
                    createDirectConversation(groupMember);
                }

                // On lookup failure only the progress is hidden; the screen stays open and nothing
                // is retried.
                @Override
                public void onError2(int errorCode, String errorMessage) {
                    hideProgress();
                }
            });
        } else if(!TextUtils.isEmpty(phoneNumber)) {
            showProgress();
            //find registered user by this phone number
            viewModel.findByPhoneNumber(phoneNumber, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember groupMember) {
                    // get User object to create direct workspace
                    createDirectConversation(groupMember);
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    hideProgress();
                }
            });

        }
    }

    private void createDirectConversationWithClient() {
        Log.d(TAG, "createDirectConversationWithClient: ");
        final User user = viewModel.getCreatedRelation();
        //create direct conversation
        createDirectConversation(user);
    }

    /**
     * Builds a fresh ContactListController for the peer, attaches a view that handles only a few
     * callbacks, and asks it to start a chat. Chat opening, progress hiding, completion and chat
     * errors are handled; the other callbacks do nothing.
     */
    private void createDirectConversation(User user) {
        // A null peer, such as a missing created relation, is logged and skipped, which leaves the
        // screen open.
        if (user == null) {
            Log.w(TAG, "createDirectConversation: invalid peer!");
            return;
        }
        // Releasing the old controller first keeps only one active, so a second call does not
        // leave an earlier one bound.
        if (conversationCreator != null) {
            //release previous instance
            conversationCreator.cleanup();
            conversationCreator = null;
        }
        //create instance
        conversationCreator = new ContactListController();
        //bind user
        conversationCreator.initialize(user);
        conversationCreator.attachView(new UserProfileContract.UserProfileView() {
            @Override
            public void openChat(String workspaceId) {
                Log.d(TAG, "openWorkspace: workspaceId={}", workspaceId);
                ChatLauncher.openChat(workspaceId, 0L, null);
            }

            @Override
            public void showRelatedUsers(List<UserBinder> sameGroups) {
            }

            @Override
            public void showUserState(User user1) {

            }

            @Override
            public void showError(String errorMsg) {
                Log.e(TAG, "showError: errorMsg={}", errorMsg);
            }

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
                // Qualified so that it reaches the activity's progress handling, because this
                // anonymous view has its own hideProgress.
                SendInvitationActivity.this.hideProgress();
            }

            @Override
            public void onInviteFinished() {
                // Unqualified, this resolves to the anonymous view's hideProgress, which forwards
                // to the activity.
                hideProgress();
                // notify the contact list.
                closeAndNotify();
            }

            @Override
            public void setMeetEnabled(boolean enabled) {
            }

            @Override
            public void onRelationDeleted() {
            }

            @Override
            public void showCallLoading() {
            }

            @Override
            public void showMeetError() {
            }

            @Override
            public void showChatError(int errorCode, final String message) {
                // Error code 100 gets the chat-limit dialog; every other code gets the generic
                // error dialog, and the message is not shown.
                if (errorCode == 100) {
                    DialogUtils.showChatLimitDialog(SendInvitationActivity.this);
                } else {
                    DialogUtils.showErrorDialog(SendInvitationActivity.this);
                }
            }

            @Override
            public void onMeetStarted(User user1) {
            }

            @Override
            public void onMeetingReady() {
            }

            @Override
            public void startAudioCall(String sessionKey, UserBinder binder, User user1) {
            }
        });
        // Results arrive later through the view callbacks above; of these, only onInviteFinished
        // closes the screen.
        conversationCreator.startChat();
    }

    private UserProvisionViewModel obtainViewModel() {
        // Scoped to this activity, so repeated calls, including the one in requestStateListener,
        // return the same instance.
        return new ViewModelProvider(this)
                .get(UserProvisionViewModel.class);
    }

    private void closeAndNotify() {
        Log.d(TAG, "onClose: ");
        // Contact listeners are notified first, then the broadcasts are sent, and then this
        // instance finishes.
        notifyContactAdded();
        Log.d(TAG, "onClose: mIsFromDirectConversation={}, mIsFromGroupConversation={}, mIsInviteInternal={}",
                isFromDirectConversation, isFromGroupConversation, inviteInternalUser);
        // The success broadcast is sent only for internal-user invites.
        if (inviteInternalUser) {
            Intent intent = new Intent(ACTION_INVITE_INTERNAL_USER_SUCCESS);
            BroadcastSender.getInstance(this).sendBroadcast(intent);
        }
        // send a broadcast to close the activity.
        Intent intent = new Intent(ACTION_CLOSE_ACTIVITY);
        // Every registered instance, this one included, receives the close broadcast.
        BroadcastSender.getInstance(this).sendBroadcast(intent);

        // Finishing directly as well means this instance closes even without the broadcast.
        finish();
    }

    private void createSocialChannel() {
        // While the view model still needs to check the contact, a tap only runs that check and
        // does nothing else.
        if (viewModel.isCheckRequired()) {
            viewModel.checkContact();
        } else {
            UiUtils.hideKeyboard(this);

            String searchText = viewModel.getName().get();
            // A name longer than max_user_name_length posts a FAILED resource with code 4096 and
            // stops; a null name skips this check.
            if (searchText != null &&
                    searchText.length() > getResources().getInteger(R.integer.max_user_name_length)) {
                viewModel.resultMessage.postValue(new Resource<>(Resource.ResourceStatus.FAILED, 4096, null));
                return;
            }

            // Both the first name and the remaining name come from the same name field, split
            // through DisplayNames.
            String firstName = DisplayNames.firstNameOf(viewModel.getName().get());
            String lastName = DisplayNames.remainingNameOf(viewModel.getName().get());

            Intent createSocialChannel;
            // getUsePhone must already hold a value here, because the value is unboxed. Phone mode
            // passes the E.164 and international forms with no email; email mode passes the email
            // with no phone.
            if (viewModel.getUsePhone().getValue()) {
                createSocialChannel = CreateSocialChannelActivity.createNewClientIntent(
                        SendInvitationActivity.this, searchText, firstName, lastName,
                        null, viewModel.getE164Phone(), viewModel.getInternationalPhone(),
                        openProfile);

            } else {
                createSocialChannel = CreateSocialChannelActivity.createNewClientIntent(
                        SendInvitationActivity.this, searchText, firstName, lastName,
                        viewModel.getEmail().get(), null, null, openProfile);
            }
            startActivity(createSocialChannel);
        }
    }

    /**
     * send is true only when the user taps the invite item; the automatic paths pass false, so
     * only taps are tracked. These paths are the member check that finds no one and the error
     * dialog being dismissed.
     */
    private void submitInvitation(boolean send) {

        UiUtils.hideKeyboard(this);

        // The same name-length guard as createSocialChannel, checked before anything is submitted.
        String searchText = viewModel.getName().get();
        if (searchText != null &&
                searchText.length() > getResources().getInteger(R.integer.max_user_name_length)) {
            viewModel.resultMessage.postValue(new Resource<>(Resource.ResourceStatus.FAILED, 4096, null));
            return;
        }
        // For the analytics label, group flows report add_internal or add_client, and every other
        // flow reports send_invitation.
        if (inviteInternalUser) {
            if (send) {
                AnalyticsTracker.getInstance().track("invite_internal_modal",
                        isFromGroupConversation ? "add_internal" : "send_invitation");
            }
            viewModel.submitInternalInvite();
        } else {
            if (send) {
                AnalyticsTracker.getInstance().track("invite_client_modal",
                        isFromGroupConversation ? "add_client" : "send_invitation");
            }
            viewModel.submitRelation();
        }
    }

    /**
     * Both observers ignore their value and only refresh the menu.
     */
    private void onProfileUpdated(PhoneNumber request) {
        updateMenuState();
    }

    private void onEnabledChanged(Boolean enabled) {
        updateMenuState();
    }

    /**
     * Whether the form is valid is decided entirely by the view model.
     */
    private boolean canInvite() {
        return viewModel.isFormValid();
    }

    /**
     * Relation intents never set invite_internal_user, so they run as external invites titled
     * Social_Invite; createChat chooses open_relation_chat, and otherwise open_profile is used.
     */
    public static Intent createRelationIntent(Context context, boolean createChat) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (createChat) {
            intent.putExtra("open_relation_chat", true);
        } else {
            intent.putExtra("open_profile", true);
        }
        intent.putExtra("invite_from_send_invite", true);
        return intent;
    }

    /**
     * Without invite_from_send_invite the title is Invite_external_user; extra_email_off is added
     * only when existEmail is true.
     */
    public static Intent createProfileIntent(Context context, boolean existEmail) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("open_profile", true);
        if (existEmail) {
            intent.putExtra("extra_email_off", true);
        }
        return intent;
    }

    /**
     * Same as createProfileIntent, but with open_relation_chat instead of open_profile.
     */
    public static Intent createRelationChatIntent(Context context, boolean existEmail) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("open_relation_chat", true);
        if (existEmail) {
            intent.putExtra("extra_email_off", true);
        }
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Invite submits with analytics and next goes to social channel creation; every item,
        // whatever its id, is still passed to super.
        if (id == R.id.invite) {
            submitInvitation(true);
        } else if (id == R.id.next) {
            createSocialChannel();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Page changes need no handling, because the pager always holds one page.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // The view model can outlive this activity, so the callbacks that capture it are removed
        // here; the LiveData observers are also removed explicitly, besides their lifecycle
        // binding.
        viewModel.getName().removeOnPropertyChangedCallback(viewModelDataListener);
        viewModel.getEmail().removeOnPropertyChangedCallback(viewModelDataListener);
        viewModel.getWorkflowTitle().removeOnPropertyChangedCallback(viewModelDataListener);
        viewModel.getStatus().removeOnPropertyChangedCallback(requestStateListener);
        viewModel.getBizGroupMember().removeOnPropertyChangedCallback(viewModelDataListener);
        viewModel.getUsePhone().removeObserver(enabledObserver);
        viewModel.getPhoneNumber().removeObserver(profileObserver);
        viewModel.workflow.removeObserver(workspaceObserver);
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        BroadcastSender.getInstance(this).
                unregisterReceiver(closeReceiver);
        // Dismissed here so the dialog window does not outlive the activity.
        if (inviteDialog != null && inviteDialog.isShowing()) {
            inviteDialog.dismiss();
        }

        // Detaches the anonymous view set in createDirectConversation, releases the controller and
        // clears the field.
        if (conversationCreator != null) {
            conversationCreator.detachView();
            conversationCreator.cleanup();
            conversationCreator = null;
        }

        super.onDestroy();
    }

    private void openWorkspace(UserBinder binder) {
        // Null values from the workflow LiveData are ignored; a binder is opened through OpenChat
        // with a null second argument.
        if (binder != null) {
            Log.d(TAG, "onChanged: opening blank workspace...");
            new OpenChat(this, null).execute(binder);
        }
    }

    private void updateMenuState() {
        // A visible invite item with no action view is rebuilt by invalidating the menu; this
        // happens after onSuccess or after an existing member was found. onCreateOptionsMenu then
        // adds a new button and calls back here, so the validity check is applied on that second
        // pass.
        if (inviteMenuItem != null &&
                inviteMenuItem.isVisible() &&
                inviteMenuItem.getActionView() == null) {
            invalidateOptionsMenu();
            return;
        }

        boolean validForm = canInvite();
        // The enabled state goes on the button view, because taps reach the button rather than the
        // item.
        if (inviteMenuItem != null && inviteMenuItem.isVisible() && inviteMenuItem.getActionView() != null) {
            inviteMenuItem.getActionView().setEnabled(validForm);
        }
        // The next item is both enabled and tinted, app_font_1 when the form is valid and
        // app_font_4 when it is not, and its title is reloaded from Social_Next each time.
        if (nextMenuItem != null && nextMenuItem.isVisible()) {
            nextMenuItem.setEnabled(validForm);
            SpannableString redTitle = new SpannableString(AppContext.getResourceString(R.string.Social_Next));
            redTitle.setSpan(new ForegroundColorSpan(ColorUtils.resolveColor(SendInvitationActivity.this, validForm ? R.attr.app_font_1 : R.attr.app_font_4, 0)), 0, redTitle.length(), 0);
            nextMenuItem.setTitle(redTitle);
        }
    }


    /**
     * Opens the screen from a direct conversation: internal picks the internal or client flow, and
     * an empty search text is not added.
     */
    public static Intent createDirectConversationIntent(Context context, boolean internal, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("is_from_direct_conversation", true);
        intent.putExtra("invite_internal_user", internal);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    /**
     * Same as createDirectConversationIntent, but for a group conversation, which turns off blank
     * workspace creation and labels the button ADD.
     */
    public static Intent createGroupConversationIntent(Context context, boolean internal, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("is_from_group_conversation", true);
        intent.putExtra("invite_internal_user", internal);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    /**
     * Posts payload 205 on the default EventBus with a contact key. The key is the email when it
     * is set; otherwise it is the E.164 phone, with extra_arg_is_email false, and that phone may
     * itself be empty.
     */
    private void notifyContactAdded() {
        Log.d(TAG, "notifyContactAdded: ");
        String email = viewModel.getEmail().get();
        String phoneNumber = viewModel.getE164Phone();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(email)) {
            bundle.putBoolean("extra_arg_is_email", true);
            bundle.putString("extra_arg_contacts_key", email);
        } else {
            bundle.putBoolean("extra_arg_is_email", false);
            bundle.putString("extra_arg_contacts_key", phoneNumber);
        }
        Payload payload = new Payload(205);
        payload.setExtras(bundle);
        EventBus.getDefault().post(payload);
    }

    /**
     * Left empty; a retry after an error runs from onDialogDismissed.
     */
    @Override
    public void onClick(View v) {
    }

    private void showErrorDialog() {
        // Rebuilds the menu so the button again replaces the progress view shown during SENDING.
        invalidateOptionsMenu();
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);

        // Error code 3000 gets the forbidden-email texts; every other code gets the generic error
        // texts.
        if (viewModel.getErrorCode() == 3000) {
            builder.setTitle(R.string.Forbidden_Email).setMessage(R.string.Forbidden_Email_MSG);
        } else {
            builder.setTitle(R.string.Generic_Error_Title).setMessage(R.string.Generic_Error_Message);
        }
        builder.setPositiveButton(R.string.RETRY, this)
                .setNegativeButton(R.string.Cancel);

        // onDialogDismissed matches the tag dialog_error to decide whether to resubmit.
        showDialogFragment(builder.build(), "dialog_error");
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dlg) {
        super.onDialogDismissed(dlg);
        final String tag = dlg.getTag();
        // Whenever the error dialog reports dismissal, the invite is resubmitted with send=false,
        // so no second analytics event is recorded.
        if ("dialog_error".equals(tag)) {
            submitInvitation(false);
        }
    }

    private void parseSearchText(String searchText) {
        Log.d(TAG, "parseSearchText: searchText={}", searchText);
        //assume to find one @ as email notation
        int aroba = searchText.indexOf('@');
        // Any '@' means the whole trimmed text goes to the email field; otherwise it goes to the
        // name field. Example: "  sales team " sets the name to "sales team".
        if (aroba != -1) {
            viewModel.getEmail().set(searchText.trim());
        } else {
            viewModel.getName().set(searchText.trim());
        }
    }

    /**
     * Always exactly one page. getCount returns the list size (1), and getItem returns the fragment at that
     * position. The first argument is true when no relation was supplied.
     */
    public class InvitationPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled once in the constructor, so getItem returns the same instance for position 0
         * every time.
         */
        private List<Fragment> fragments = new ArrayList<Fragment>();

        public InvitationPagerAdapter(FragmentManager fm, UserRelation relation, String searchText) {
            super(fm);
            fragments.add(InvitationFragment.newInstance(relation == null, inviteInternalUser, inviteFromSendInvite, searchText));
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
