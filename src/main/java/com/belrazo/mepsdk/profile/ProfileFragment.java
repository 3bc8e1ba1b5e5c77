/*
 * Shows one user's profile, built from fragment arguments: the user, an optional binder and three
 * hide flags. onCreate rebuilds the user and binder from their parcel wrappers and creates the
 * presence presenter, the ContactListController and the BinderViewModel, joining the binder when
 * one was passed. onViewCreated binds every view and attaches both presenters last, so the
 * PresenceView and UserProfileView callbacks below (showUserState, showPresence, showRelatedUsers
 * and others) find their views ready. showPresence caches its data in lastPresence, so a change in
 * the binder's joined members can recompute the access row without a new presence update. EventBus
 * is registered only in the client-group team case, and onDestroy removes the pending presence
 * refresh before cleaning up both presenters.
 */
package com.belrazo.mepsdk.profile;

import app.actionitems.AppItem;
import app.binder2.MepCoreManager;
import app.call.CallManager;
import app.contacts2.ContactListController;
import app.interactor.AppContext;
import app.core.UserModel;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.home.GroupAssignmentFragment;
import app.home.SimpleToggleFragment;
import app.home.PresencePresenter;
import app.home.PresenceView;
import app.home.UserPresencePresenter;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.ErrorDialogUtil;
import app.media2.PhoneFormatter;
import app.media2.SnackbarUtils;
import app.media2.ViewModelFactory;
import app.model.Payload;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Group2;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.BaseFragment;
import app.presence.ContactSearchAdapter;
import app.presence.OooMessage;
import app.media2.BinderLauncher;
import app.res.R;
import app.res.FeatureFlags;
import resource.Resource;
import broadcast.BroadcastSender;
import app.util.AppLifecycle;
import theme.ColorUtils;
import app.util.TimeUtils;
import parcel.ParcelUtils;
import com.google.android.material.snackbar.Snackbar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the presence view, the profile view, the click listener of the show-all button and the
 * edit-groups listener of ProfileTeamsAdapter; navigation the host must handle is forwarded to the
 * ProfileListener set through setListener.
 */
public class ProfileFragment extends BaseFragment
        implements PresenceView, UserProfileContract.UserProfileView, View.OnClickListener,
        ProfileTeamsAdapter.OnEditGroupsListener {

    /**
     * Shared log tag, also used by JwtTokenCallback.onError in the same package.
     */
    static final String TAG = "m";
    /**
     * Created on the thread that constructs the fragment and used only to post and remove
     * refreshPresenceTask.
     */
    private final Handler handler = new Handler();
    /**
     * Peer whose profile is shown, restored in onCreate from the "user" argument; isMyself2 on it
     * decides whether the own-profile rows (edit FAB, password, security) or the chat, meet and
     * related-user parts are used.
     */
    private User user;
    /**
     * Stays null when no binder was passed to newInstance; openUrlWithJwt then sends no binder id.
     */
    private Board binderObject;
    /**
     * The three flags come from arguments in onCreate; hideChatMeet and hideEditButton default to
     * false there, hideChangePassword to true.
     */
    private boolean hideChatMeet;
    private boolean hideEditButton;
    private boolean hideChangePassword;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView titleText;
    private TextView companyText;
    private MXPresenceTextView presenceText;
    private View presenceContainer;
    private View statusContainer;
    private View chatMeetContainer;
    private View inviteContainer;
    private TextView statusText;
    private TextView statusDetailText;
    private TextView callButton;
    private TextView chatButton;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView addressItem;
    private MXProfileDetailItemView departmentItem;
    private MXProfileDetailItemView groupItem;
    private FloatingActionButton editFab;
    private RecyclerView sharedList;
    private ContactSearchAdapter sharedAdapter;
    private TextView showAllButton;
    private TextView sharedContainer;
    private TextView emptySharedView;
    private View topDivider;
    private View bottomDivider;
    private View moreSharedView;
    private TextView teamSection;
    private MXProfileDetailItemView2 changePasswordItem;
    private MXProfileDetailItemView2 securityItem;
    private View securityDivider;
    private View teamDivider;
    private TextView accessText;
    private View accessContainer;
    private MXBackupUserItemView backupUserItem;
    /**
     * Controller behind chat, meet, quick-link and related-user actions; created and initialized
     * with the user in onCreate, never replaced afterwards.
     */
    private ContactListController meetPresenter;
    private PresencePresenter userPresenter;
    private BinderViewModel chatViewModel;
    private ProfileListener listener;
    /**
     * Last data passed to showPresence, including null, so that onTeamListChanged can rerun
     * updateAccessRow with it.
     */
    private PresenceInteractor.PresenceData lastPresence;
    private RecyclerView teamList;
    private ProfileTeamsAdapter teamAdapter;

    /**
     * Passes only the binder's member count to ErrorDialogUtil.hasPermission; onAddAccessClicked
     * sends an invite only when this returns false.
     */
    private boolean hasBinderPermission(Board binder) {
        int binderSize = binder.getMembersCount();
        return ErrorDialogUtil.hasPermission(getContext(), binderSize);
    }

    /**
     * Linear scan over the binder's collaborators, matching by user id with equals; returns on the
     * first match and false for an empty list.
     */
    private boolean isInBinderGroup(Board binder, User user) {
        for (BoardCollaborator collaborator : binder.getUsers()) {
            if (collaborator.getUserId().equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the owner's user id with the given user's id; updateAccessRow calls it with the
     * fragment's own user field, not the presence user.
     */
    private boolean isBinderOwner(Board binder, User user) {
        return binder.getOwner().getUserId().equals(user.getUserId());
    }

    /**
     * The member list argument is ignored. The access row is recomputed from the cached presence, so
     * a change in joined members re-runs the membership check.
     */
    private void onTeamListChanged(List<BoardCollaborator> members) {
        // Before the first non-null presence there is nothing to recompute, so a members change
        // then does nothing.
        if (lastPresence != null) {
            updateAccessRow(lastPresence);
        }
    }

    /**
     * Observe changes of ViewModel
     *
     * @param inviteState Current state of the chat creation
     */
    private void onChatCreationState(Resource<Boolean> inviteState) {
        // Only REQUESTING, COMPLETED and FAILED are handled; any other status leaves the progress
        // state as it is.
        Resource.ResourceStatus status = inviteState.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            // On success the chat stream is told through a local broadcast with this action, then
            // the host activity is closed.
            Intent intent = new Intent("action_back_to_chat_stream");
            BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
            requireActivity().finish();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            // The error dialog gets a null message, so no server text from the failed invite is
            // shown.
            DialogUtils.showErrorDialog(getHostActivity(), null);
        }
    }

    /**
     * Open conversation from the related user item.
     *
     * @param view {@link View}
     * @param user Clicked shared user.
     */
    private void openChatFromItem(View view, final UserBinder user) {

        // open conversation to send message
        new OpenChat(getHostActivity(), null).openChat(user);
    }

    /**
     * Start meet immediately
     *
     * @param activity Current activity
     * @param v        View
     */
    private void startMeet(@NonNull AppCompatActivity activity, @NonNull View v) {
        // The call button doubles as hang-up: while a meet runs, a click only ends the call and
        // starts nothing.
        if (LiveMeetManager.isMeetInProgress()) {
            // meet in progress, end call
            CallManager.getInstance().endCall();
            return;
        }

        // When the controller reports that clearCachedSession succeeded, this click stops here and
        // no meet is started.
        if (meetPresenter != null && meetPresenter.clearCachedSession()) {
            return;
        }

        // Two paths share one topic: if meets are allowed the meet-create screen opens with the
        // peer as sole invitee; otherwise the controller starts the meet itself. The topic formats
        // R.string.fx with "<my first name>+<peer first name>", e.g. "Ana" and "Ben" give the
        // argument "Ana+Ben".
        if (MepCoreManager.getInstance().getNotificationManager().isMeetAllowed()) {
            Bundle args = new Bundle();

            // The invitee list holds exactly one entry, a UserObjectVO copied from the peer.
            List<UserObjectVO> friendsList = new ArrayList<>();
            UserObjectVO inviteeItem = new UserObjectVO();
            inviteeItem.copyFrom(user);
            friendsList.add(inviteeItem);

            args.putParcelable("invitees", ParcelUtils.wrap(friendsList));
            String meetName = AppContext.getFormattedString(R.string.fx,
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName() + "+" + user.getFirstName());
            args.putString("arg_default_meet_topic", meetName);
            args.putBoolean("is_show_call_topic", true);
            Navigator.navigateToMeetCreate(activity, args);
        } else {
            String meetName = AppContext.getFormattedString(R.string.fx,
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName() + "+" + user.getFirstName());
            meetPresenter.startMeet(meetName);
        }

    }

    /**
     * Wired to chatButton in onViewCreated; the view argument is unused and the controller starts
     * the chat with the user it was initialized with.
     */
    private void startCall(@NonNull View v) {

        meetPresenter.startChat();
    }

    /**
     * Open URL added to the group side with JWT
     *
     * @param v A {@link View}
     */
    private void openUrlWithJwt(@NonNull View v) {
        // Builds an AppItem for the group's customize link; meetPresenter.openQuickLink obtains a
        // JWT and hands it to JwtTokenCallback, which either appends it as a "jwt" query parameter
        // or opens the in-app browser with it as an extra.
        AppItem item = new AppItem();
        String url = MepCoreManager.getInstance().getSessionManager()
                .getCurrentGroup().getCustomizeLink();
        item.setUrl(url);
        // The binder id goes into the request JSON only for a non-local binder; with no binder or
        // a local one, null is passed.
        item.setCategory(QuickLinkClickHandler.buildRequestJson(user,
                (binderObject == null || binderObject.isLocal()) ?
                        null : binderObject.getBoardId(), url,
                MepCoreManager.getInstance().getSessionManager()
                        .getCurrentGroup().getCustomizeLinkLabel()));
        // Identity "JWT" marks the item; openQuickLink receives it together with the callback.
        item.setIdentity("JWT");
        meetPresenter.openQuickLink(item, new JwtTokenCallback(this, item));
    }

    /**
     * Send email to selected user
     *
     * @param v A {@link View}
     */
    private void sendEmail(@NonNull View v) {
        // ACTION_SENDTO with a mailto URI targets only mail apps; when none can resolve it the
        // click is silently ignored instead of throwing ActivityNotFoundException.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + AppLifecycle.getEmail(user)));
        if (UiUtils.canResolveIntent(getHostActivity(), intent))
            startActivity(intent);
    }

    /**
     * Dial a selected phone
     *
     * @param v A {@link View}
     */
    private void dialPhone(@NonNull View v) {
        // ACTION_DIAL only fills the dialer and needs no call permission; the raw phone from
        // AppLifecycle.getPhone is used, not the formatted text shown in the row.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + AppLifecycle.getPhone(user)));
        if (UiUtils.canResolveIntent(getHostActivity(), intent))
            startActivity(intent);
    }

    /**
     * Handle FAB click
     *
     * @param view A {@link View}
     */
    private void onFabClicked(@NonNull View view) {
        // Without a listener set by the host the FAB click does nothing.
        if (listener != null) {
            listener.onFabClick();
        }
    }

    /**
     * Start change password
     *
     * @param view A {@link View}
     */
    private void openChangePassword(@NonNull View view) {
        // The tag is the Boolean stored by showUserState from partyInfo.hasPassword(); true passes
        // 2000 and false passes 1000 to ChangePasswordActivity.createIntent.
        startActivity(ChangePasswordActivity.createIntent(getContext(),
                ((Boolean) changePasswordItem.getTag()) ? 2000 : 1000));
    }

    /**
     * Pick security settings
     *
     * @param view A {@link View}
     */
    private void openSecuritySettings(@NonNull View view) {
        // Opens SimpleToggleFragment fullscreen with no arguments.
        Navigator.navigateToFragmentFullscreen(getHostActivity(), SimpleToggleFragment.class, null);
    }

    /**
     * Invite a client user to Binder
     *
     * @param v A {@link View}
     */
    private void onAddAccessClicked(@NonNull View v) {
        // Offline clicks only log a warning; no invite is attempted.
        if (!DialogUtils.isNetworkAvailable(requireActivity())) {
            Log.w(TAG, "onClick: no internet connection!");
            return;
        }

        // The invite for the presence user's id is sent only when hasBinderPermission returns
        // false.
        boolean hasPermission = hasBinderPermission(binderObject);
        if (!hasPermission) {
            chatViewModel.inviteBackupUser(user.getUserId());
        }
    }

    /**
     * Create new instance.
     *
     * @param user         Peer user
     * @param binderObject Binder object if the fragment is chat info
     * @return An instance
     */
    static ProfileFragment newInstance(@NonNull User user, @Nullable Board binderObject,
                                       boolean hideChatMeet, boolean hideEditButton, boolean hideChangePassword) {
        // Arguments are parcel wrappers so onCreate can rebuild the model objects later, including
        // after the fragment is recreated.
        ProfileFragment f = new ProfileFragment();
        Bundle args = new Bundle();
        // A UserRelation is wrapped as UserRelationVO so onCreate restores the same subtype; any
        // other User goes through UserObjectVO.
        if (user instanceof UserRelation) {
            args.putParcelable("user", ParcelUtils.wrap(UserRelationVO.from((UserRelation) user)));
        } else {
            args.putParcelable("user", ParcelUtils.wrap(UserObjectVO.from(user)));
        }
        // With no binder the "BinderObjectVO" key is left out, and onCreate then keeps
        // binderObject null.
        if (binderObject != null)
            args.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binderObject)));
        args.putBoolean("hide_chat_meet", hideChatMeet);
        args.putBoolean("hide_edit_button", hideEditButton);
        args.putBoolean("hide_change_password", hideChangePassword);
        f.setArguments(args);
        return f;
    }

    private void setDividersVisibility(int visibility) {
        topDivider.setVisibility(visibility);
        bottomDivider.setVisibility(visibility);
    }

    private void setDetailVisibility(int visibility) {
        titleText.setVisibility(visibility);
        companyText.setVisibility(visibility);
    }

    /**
     * Uses the presence data's user, not the profile user. The access row shows only when every
     * condition holds: admin viewer, presence status 400, a presence user, a call conversation,
     * the profile user owning the binder, the presence user not yet in it, and room to add users.
     * Short-circuit evaluation stops at the first false check, so later binder checks run only
     * after earlier ones pass.
     */
    private void updateAccessRow(PresenceInteractor.PresenceData data) {
        User user = data.user;
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser()// current user must be admin
                && (data.status == 400)
                && user != null
                && BinderUtil.isCallConversation(binderObject)
                && isBinderOwner(binderObject, this.user)
                && !isInBinderGroup(binderObject, user)
                && BinderUtil.canAddUserToChat(binderObject)) {
            accessContainer.setVisibility(View.VISIBLE);
            accessText.setVisibility(View.VISIBLE);
            backupUserItem.setVisibility(View.VISIBLE);

            // The fallback display name fills the R.string.fd text above the add button.
            String firstName = DisplayNames.fallbackName(user);
            accessText.setText(getResources().getString(R.string.fd, firstName));
            // The add listener is set again on each refresh; it always goes to onAddAccessClicked.
            backupUserItem.setAddButtonOnClickListener(v -> onAddAccessClicked(v));
            backupUserItem.setUser(user, false);
        } else {
            accessContainer.setVisibility(View.GONE);
            backupUserItem.setVisibility(View.GONE);
            accessText.setVisibility(View.GONE);
        }
    }

    @Override
    public void openChat(String partnerId) {
        // Opens the binder for the partner id with 0L and a null third argument.
        AppContext.openBinder(partnerId, 0L, null);
    }

    @Override
    public void showRelatedUsers(List<UserBinder> relatedUserItems) {

        // Own profile lists no related users; this returns before any view is touched, matching
        // onViewCreated, which does not load them for oneself.
        if (user.isMyself2()) {
            return;
        }

        // Null and empty lists both take the else branch, which shows the empty view.
        if (relatedUserItems != null && !relatedUserItems.isEmpty()) {
            if (sharedContainer != null) {
                sharedContainer.setVisibility(View.VISIBLE);
            }
            if (emptySharedView != null) {
                emptySharedView.setVisibility(View.GONE);
            }

            // show first five items only.
            if (relatedUserItems.size() > 5) {
                // More than five items shows only the first five through a subList view; e.g. 8
                // related users show 5 rows, the show-all row appears, and its label is formatted
                // with 8.
                sharedAdapter.setItems(relatedUserItems.subList(0, 5));
                if (showAllButton != null) {
                    // The label gets the full count, not the five shown.
                    showAllButton.setText(AppContext.getFormattedString(R.string.nu, relatedUserItems.size()));
                }
                if (moreSharedView != null) {
                    moreSharedView.setVisibility(View.VISIBLE);
                }
            } else {
                sharedAdapter.setItems(relatedUserItems);
                if (moreSharedView != null) {
                    moreSharedView.setVisibility(View.GONE);
                }
            }
            // The adapter is told to redraw after setItems in either branch.
            sharedAdapter.notifyDataSetChanged();
        } else {
            // Section header stays visible with the empty view in place of rows, and the show-all
            // row is hidden.
            if (sharedContainer != null) {
                sharedContainer.setVisibility(View.VISIBLE);
            }
            if (emptySharedView != null) {
                emptySharedView.setVisibility(View.VISIBLE);
            }
            if (moreSharedView != null) {
                moreSharedView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showUserState(final User partyInfo) {
        // Cover, name and details come from the user field; the partyInfo parameter only feeds the
        // guest, internal-user and password checks below.
        CoverLoader.loadItemCover(coverView, user, false);

        String fullName = DisplayNames.userFullName(user);
        nameText.setText(fullName);

        // Dividers follow AppLifecycle.canShowDetails independently of the guest check.
        setDividersVisibility(AppLifecycle.canShowDetails(user) ? View.VISIBLE : View.GONE);
        // For a guest both title and company are hidden; otherwise each is shown only when its
        // text is non-empty.
        if (user.isGuestUser()) {
            setDetailVisibility(View.GONE);
        } else {
            setDetailVisibility(View.VISIBLE);

            String title = user.getTitle();
            titleText.setText(title);
            titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

            String company = user.getOrgName();
            companyText.setText(company);
            companyText.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
        }

        Group2 groupSettings = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();

        // isCollaborator is only logged; the chat decision below uses the collaborator lookup
        // instead.
        boolean isCollaborator = MepCoreManager.getInstance().getConnectionManager().isCollaborator(user);
        boolean hasCollaboratorConversation;
        // hasCollaboratorConversation is true exactly when getCollaborator returns non-null for
        // the user id.
        BoardCollaborator collaborator =
                MepCoreManager.getInstance().getConnectionManager().getCollaborator(user.getUserId());
        if (collaborator != null) {
            hasCollaboratorConversation = true;
        } else {
            hasCollaboratorConversation = false;
        }

        Log.d(TAG, "showUserInfo: isCollaborator={}", isCollaborator);
        // Chat and meet are hidden when any of four cases holds: own profile; hideChatMeet with a
        // guest partyInfo; an internal partyInfo viewing a guest while the group disables creating
        // collaborator conversations and none exists yet; or a disabled user. E.g. an internal
        // partyInfo on a guest with no collaborator and that setting on hides both buttons.
        if (user.isMyself2()// myself no chat or call button
                || (hideChatMeet && partyInfo.isGuestUser())// no call and chat button for guest user if
                // parameter hideChatMeet is true
                || ((partyInfo.isInternalUser()
                && user.isGuestUser()
                && groupSettings.isCreateCollaboratorConversationDisabled()
                && !hasCollaboratorConversation)
        ) || user.isDisabled()) {
            chatMeetContainer.setVisibility(View.GONE);
        } else {
            // Otherwise each button follows the controller's availability; when neither is
            // available the whole container is hidden.
            boolean chatEnabled = meetPresenter.isChatAvailable();
            boolean meetEnabled = meetPresenter.isMeetAvailable();

            if (!chatEnabled && !meetEnabled) {
                chatMeetContainer.setVisibility(View.GONE);
            } else {
                chatMeetContainer.setVisibility(View.VISIBLE);
                chatButton.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
                callButton.setVisibility(meetEnabled ? View.VISIBLE : View.GONE);
                callButton.setEnabled(true);
                chatButton.setEnabled(true);
            }
        }

        // The customize-link row appears only for a guest user viewed by an internal partyInfo
        // with the link enabled; its subtitle is the group's link label.
        if (user.isGuestUser() && partyInfo.isInternalUser() && groupSettings.isCustomizeLinkEnabled()) {
            inviteContainer.setVisibility(View.VISIBLE);
            groupItem.setSubtitle(groupSettings.getCustomizeLinkLabel());
        } else {
            inviteContainer.setVisibility(View.GONE);
        }

        // which contact details may be shown depends on whether the viewer is a guest user
        boolean canShowDetail = partyInfo.isGuestUser() ? AppLifecycle.isDetailVisibleToClient(user)
                : AppLifecycle.isDetailVisibleToMember(user);

        // Each detail row gets its subtitle even when hidden, and is visible only when
        // canShowDetail holds and the value is non-empty.
        String email = AppLifecycle.getEmail(user);
        boolean emailVisible = canShowDetail && !TextUtils.isEmpty(email);
        emailItem.setSubtitle(email);
        emailItem.setVisibility(emailVisible ? View.VISIBLE : View.GONE);

        // The phone is formatted before the emptiness check, so a number that formats to empty
        // hides the row.
        String phone = PhoneFormatter.formatPhoneNumber(AppLifecycle.getPhone(user));
        boolean phoneVisible = canShowDetail && !TextUtils.isEmpty(phone);
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(phoneVisible ? View.VISIBLE : View.GONE);

        // This row shows the user's extension phone number.
        String address = user.getExtensionPhoneNumber();
        boolean addressVisible = canShowDetail && !TextUtils.isEmpty(address);
        addressItem.setSubtitle(address);
        addressItem.setVisibility(addressVisible ? View.VISIBLE : View.GONE);

        // This row shows the display id and additionally needs AppLifecycle.isAddressEnabled.
        String department = user.getDisplayId();
        boolean departmentVisible = canShowDetail && AppLifecycle.isAddressEnabled() && !TextUtils.isEmpty(department);
        departmentItem.setSubtitle(department);
        departmentItem.setVisibility(departmentVisible ? View.VISIBLE : View.GONE);

        // Section header and divider show only when at least one of the four detail rows is
        // visible.
        boolean showContactInfo = emailVisible || phoneVisible || addressVisible || departmentVisible;
        teamSection.setVisibility(showContactInfo ? View.VISIBLE : View.GONE);
        teamDivider.setVisibility(showContactInfo ? View.VISIBLE : View.GONE);

        // changePasswordItem is bound only on the own profile with hideChangePassword false; the
        // Boolean tag is what openChangePassword reads.
        if (changePasswordItem != null) {
            changePasswordItem.setTag(partyInfo.hasPassword());
            changePasswordItem.setTitle(getString(partyInfo.hasPassword() ?
                    R.string.f4 : R.string.h0));
        }
    }

    @Override
    public void onEditGroupsClicked() {
        // The user is always wrapped as UserObjectVO here, even when it is a UserRelation.
        Bundle args = new Bundle();
        args.putParcelable("UserObjectVO", ParcelUtils.wrap(UserObjectVO.from(user)));
        UiUtils.startStackWithFragment(requireContext(), MXStackActivity.class,
                GroupAssignmentFragment.class.getName(), args);
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data) {
        // data is cached before the null check, so a null presence also clears lastPresence and
        // stops onTeamListChanged from recomputing.
        Log.d(TAG, "showPresenceInfo(), {}", data == null ? "" : data.toString());
        lastPresence = data;
        if (data == null) {
            return;
        }
        boolean isPresenceEnabled = FeatureFlags.isPresenceEnabled();
        boolean isPresenceLimited = FeatureFlags.isPresenceBlocked();
        // Equivalent to enabled && (!blocked || status == 400): disabled presence always hides,
        // enabled and unblocked always shows, and enabled but blocked shows only for status 400.
        presenceContainer.setVisibility(
                (isPresenceEnabled && !isPresenceLimited) ||
                        (isPresenceEnabled && isPresenceLimited && data.status == 400) ?
                        View.VISIBLE : View.GONE
        );
        // Auto-away shows the relative last-access time and schedules a refresh; the old callback
        // is removed first so at most one refresh stays queued.
        if (data.isAutoAway()) {
            presenceText.setPresence(data.status,
                    TimeUtils.formatRelativeTime(data.accessedTime),
                    data.type);
            handler.removeCallbacks(refreshPresenceTask);
            long delay = TimeUtils.getNextUpdateDelay(data.accessedTime);
            // A negative delay from getNextUpdateDelay means no further refresh is scheduled.
            if (delay >= 0) {
                handler.postDelayed(refreshPresenceTask, delay);
            }
        } else {
            // A non-auto-away status shows its title only when customized; otherwise null text is
            // passed.
            final String text = (data.isCustomized ? data.title : null);
            presenceText.setPresence(data.status, text, data.type);
        }

        // For status 400 the date line is chosen by endTime: 0 formats start into R.string.ic; a
        // positive endTime whose formatted text differs gives "start - end"; anything else, such
        // as equal formatted values, shows start alone.
        if (data.status == 400) {
            statusContainer.setVisibility(View.VISIBLE);

            String start = TimeUtils.formatDateTime(data.startTime);
            String end = TimeUtils.formatDateTime(data.endTime);
            if (data.endTime == 0) {
                // since
                start = AppContext.getFormattedString(R.string.ic, start);
            } else if (data.endTime > 0 && !start.equals(end)) {
                // range
                start = start + " - " + end;
            }
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(start);

            // Detail text precedence: preset label for index >= 0, hidden if that label is empty;
            // else the custom message; else hidden.
            if (data.index >= 0) {
                // preset status with text
                final String label = OooMessage.getStatusText(data.index);
                if (TextUtils.isEmpty(label)) {
                    statusDetailText.setVisibility(View.GONE);
                } else {
                    statusDetailText.setText(label);
                    statusDetailText.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(data.message)) {
                // Custom status
                statusDetailText.setText(data.message);
                statusDetailText.setVisibility(View.VISIBLE);
            } else {
                statusDetailText.setVisibility(View.GONE);
            }

        } else if (data.isCustomized && !TextUtils.isEmpty(data.message)) {
            // Outside status 400 a customized message is shown alone, with the date line hidden.
            statusContainer.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            statusDetailText.setVisibility(View.VISIBLE);
            statusDetailText.setText(data.message);
        } else {
            statusContainer.setVisibility(View.GONE);
        }
        // The access row is refreshed on every non-null presence, since it depends on the status.
        updateAccessRow(data);
    }

    /**
     * Posted by showPresence for auto-away timing and removed in onDestroy; each run calls
     * userPresenter.resume().
     */
    private final Runnable refreshPresenceTask = new Runnable() {
        @Override
        public void run() {
            userPresenter.resume();
        }
    };

    /**
     * Only toggles team editing; before a team adapter exists (team list not shown) this does
     * nothing.
     */
    @Override
    public void setMeetEnabled(boolean enabled) {
        if (teamAdapter != null) {
            teamAdapter.setCanEdit(enabled);
        }
    }

    @Override
    public void onRelationDeleted() {
        // Leaves the screen only with a listener and when chat and meet are not hidden.
        if (listener != null && !hideChatMeet) {
            listener.onBack();
        }
    }

    /**
     * Only reachable after the conditional registration in onViewCreated; every code other than
     * 236 is ignored.
     */
    @Subscribe
    public void handleEvents(Payload payload) {
        if (payload.getCode() == 236) {
            List<Team> list = new ArrayList<>();
            Bundle extras = payload.getExtras();
            // "groups" holds a JSON string array; a missing or empty value yields an empty list,
            // which clears the adapter's teams.
            String data = extras.getString("groups", "");
            Gson gson = new Gson();
            if (!TextUtils.isEmpty(data)) {
                List<String> existingNames = Arrays.asList(gson.fromJson(data, String[].class));
                for (String name : existingNames) {
                    Team entity = new Team();
                    entity.setName(name);
                    list.add(entity);
                }
            }
            // Teams are sorted by name before display, e.g. ["b","a"] shows a then b.
            Collections.sort(list, (team1, team2) -> compareByName(team1, team2));
            if (teamAdapter != null) {
                teamAdapter.setTeams(list);
                teamAdapter.notifyDataSetChanged();
            }

            // The snackbar shows even when no team adapter exists.
            SnackbarUtils.makeSnackbarFromResId(getView(), R.string.c9, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * String.compareTo is case-sensitive, so every uppercase-initial name sorts before lowercase
     * ones, e.g. "Zeta" before "alpha".
     */
    private static int compareByName(Team t1, Team t2) {
        return t1.getName().compareTo(t2.getName());
    }

    @Override
    public void showCallLoading() {
        // Loading indicator in the host activity, with the R.string.e5 text.
        ActionMenuButton.showLoading(getHostActivity(), getString(R.string.e5));
    }

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void showMeetError() {
        // Shows a generic dialog with only the context passed.
        UiUtils.showDialog(getContext());
    }

    @Override
    public void onClick(View v) {
        // Only showAllButton registers this fragment as click listener; its click is forwarded as
        // onChatClick.
        if (v.getId() == R.id.uI) {
            if (listener != null) {
                listener.onChatClick();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before the presenters are built because both presenters take the
        // user.
        Bundle bundle = getArguments();
        Object wrapper;
        if (bundle != null) {
            wrapper = ParcelUtils.unwrap(bundle.getParcelable("user"));
            if (wrapper != null) {
                if (wrapper instanceof UserRelationVO) {
                    user = ((UserRelationVO) wrapper).toUserRelation();
                } else {
                    user = ((UserObjectVO) wrapper).toUserObject();
                }
            }
            wrapper = ParcelUtils.unwrap(bundle.getParcelable("BinderObjectVO"));
            if (wrapper != null)
                binderObject = ((BinderObjectVO) wrapper).toBinderObject();
            hideChatMeet = bundle.getBoolean("hide_chat_meet", false);
            hideEditButton = bundle.getBoolean("hide_edit_button", false);
            // Unlike the other two flags, a missing hide_change_password hides the row.
            hideChangePassword = bundle.getBoolean("hide_change_password", true);
        }
        // Presenters live from onCreate to onDestroy, outlasting view recreation; views are
        // attached in onViewCreated and detached in onDestroyView.
        userPresenter = new UserPresencePresenter(user);
        meetPresenter = new ContactListController();
        meetPresenter.initialize(user);

        ViewModelFactory factory = ViewModelFactory.getInstance(AppContext.getApplication());
        // The view model is scoped to this fragment through ViewModelProvider, so it survives
        // configuration changes with the fragment.
        chatViewModel = new ViewModelProvider(this, factory).get(BinderViewModel.class);
        // Invite states drive progress and dialogs; joined-member changes rerun the access row
        // from the cached presence.
        chatViewModel.getInviteState().observe(this, this::onChatCreationState);
        chatViewModel.getJoinedMembers().observe(this, this::onTeamListChanged);

        // join binder by id
        if (binderObject != null) {
            // Joining the binder is what later fills the joined-members LiveData observed above.
            chatViewModel.joinBinder(binderObject.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.j8, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove the pending refresh before userPresenter.cleanup() below, because the task calls
        // userPresenter.resume().
        handler.removeCallbacks(refreshPresenceTask);

        // Registration happens only in one branch of onViewCreated, so unregistering is guarded.
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        // Presenters are cleaned after the pending refresh is removed above.
        userPresenter.cleanup();
        meetPresenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with attachView in onViewCreated so presenters stop calling into destroyed views.
        userPresenter.detachView();
        meetPresenter.detachView();
    }

    /**
     * The up arrow is consumed (returns true) even without a listener; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Only calls super.
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check guards only the toolbar setup; the call-button lambda below captures this
        // same activity for startMeet.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = view.findViewById(R.id.sr);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // Needed for onOptionsItemSelected to receive the up-arrow item.
                setHasOptionsMenu(true);
            }
        }

        // Looked up early but configured only in the client-team branch below.
        teamList = view.findViewById(R.id.P5);

        sharedList = view.findViewById(R.id.jv);
        sharedList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Tapping a related user opens a chat with that user.
        sharedAdapter = new ContactSearchAdapter(this::openChatFromItem);
        sharedList.setAdapter(sharedAdapter);

        moreSharedView = view.findViewById(R.id.vI);
        // Its click goes to onClick through this fragment, matched by the R.id.uI id.
        showAllButton = view.findViewById(R.id.uI);
        showAllButton.setOnClickListener(this);

        sharedContainer = view.findViewById(R.id.kv);
        emptySharedView = view.findViewById(R.id.xa);

        coverView = view.findViewById(R.id.Uq);
        nameText = view.findViewById(R.id.hr);
        departmentItem = view.findViewById(R.id.gr);
        titleText = view.findViewById(R.id.rr);
        companyText = view.findViewById(R.id.Vq);
        chatMeetContainer = view.findViewById(R.id.br);
        callButton = view.findViewById(R.id.ar);
        // The activity captured here is the one cast above.
        callButton.setOnClickListener(v -> startMeet(activity, v));
        topDivider = view.findViewById(R.id.Yq);
        bottomDivider = view.findViewById(R.id.Zq);
        chatButton = view.findViewById(R.id.cr);
        chatButton.setOnClickListener(v -> startCall(v));
        presenceText = view.findViewById(R.id.or);

        presenceContainer = view.findViewById(R.id.kr);
        boolean isPresenceEnabled = FeatureFlags.isPresenceEnabled();
        // Initial visibility uses only the enabled flag; showPresence refines it with the blocked
        // flag and status.
        presenceContainer.setVisibility(isPresenceEnabled ? View.VISIBLE : View.GONE);

        statusContainer = view.findViewById(R.id.mr);
        // Stays hidden until showPresence decides from the status.
        statusContainer.setVisibility(View.GONE);
        statusText = view.findViewById(R.id.nr);
        statusDetailText = view.findViewById(R.id.lr);
        inviteContainer = view.findViewById(R.id.qr);
        groupItem = view.findViewById(R.id.pr);
        // Subtitle color comes from theme attribute R.attr.n resolved against the view.
        groupItem.setSubtitleTextColor(ColorUtils.resolveColor(groupItem, R.attr.n));
        groupItem.setOnClickListener(v -> openUrlWithJwt(v));
        teamSection = view.findViewById(R.id.B6);
        teamDivider = view.findViewById(R.id.A6);
        emailItem = view.findViewById(R.id.dr);
        emailItem.setSubtitleTextColor(ColorUtils.resolveColor(emailItem, R.attr.n));
        emailItem.setOnClickListener(v -> sendEmail(v));
        phoneItem = view.findViewById(R.id.er);
        phoneItem.setIcon(R.drawable.c3);
        // Resolves the color against emailItem, which shares the same theme.
        phoneItem.setSubtitleTextColor(ColorUtils.resolveColor(emailItem, R.attr.n));
        phoneItem.setOnClickListener(v -> dialPhone(v));
        addressItem = view.findViewById(R.id.fr);
        // The address row gets an icon but no click listener.
        addressItem.setIcon(R.drawable.d3);

        editFab = view.findViewById(R.id.Xq);
        // 20 dp of padding is converted to pixels for the current display.
        int padding = UiUtils.dpToPx(getContext(), 20.0f);
        editFab.setPadding(padding, padding, padding, padding);
        // The edit FAB appears only on one's own profile unless hidden by argument.
        if (user.isMyself2() && !hideEditButton) {
            editFab.show();
            editFab.setOnClickListener(v -> onFabClicked(v));
        } else {
            editFab.hide();
        }

        // Password and security rows are bound only here; elsewhere these fields stay null, which
        // showUserState and onMeetingReady check.
        if (user.isMyself2() && !hideChangePassword) {
            View changePasswordContainer = view.findViewById(R.id.Xz);
            changePasswordItem = view.findViewById(R.id.we);
            // When AppLifecycle.isAccountHidden is true both the container and the row are hidden,
            // though the click listener is still set.
            boolean isDisabled = AppLifecycle.isAccountHidden(user);
            changePasswordContainer.setVisibility(isDisabled ? View.GONE : View.VISIBLE);
            changePasswordItem.setVisibility(isDisabled ? View.GONE : View.VISIBLE);
            changePasswordItem.setOnClickListener(v -> openChangePassword(v));
            securityDivider = view.findViewById(R.id.GC);
            securityItem = view.findViewById(R.id.Ce);
            // Called directly so the security row's visibility is set now, without waiting for the
            // callback.
            onMeetingReady();// update UI
            securityItem.setOnClickListener(v -> openSecuritySettings(v));
        }

        accessText = view.findViewById(R.id.jr);
        accessContainer = view.findViewById(R.id.ir);
        backupUserItem = view.findViewById(R.id.B1);

        // Client teams show only when a non-admin current user views a guest user and the group
        // enables client groups; with null teams nothing here changes and teamAdapter stays null.
        if (!MyProfileInteractorImpl.getInstance().getCurrentUser().isAdminUser()
                && user.isGuestUser()
                && MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isClientGroupEnabled()) {
            List<Team> teams = user.getClientTeams();
            if (teams != null) {
                EventBus eventBus = EventBus.getDefault();
                // EventBus throws when a subscriber registers twice, so the check covers
                // onViewCreated running again while still registered.
                if (!eventBus.isRegistered(this)) {
                    eventBus.register(this);
                }
                teamList.setVisibility(View.VISIBLE);
                view.findViewById(R.id.Qq).setVisibility(View.VISIBLE);
                teamList.setLayoutManager(new LinearLayoutManager(requireContext()));
                teamAdapter = new ProfileTeamsAdapter(this);
                teamAdapter.setTeams(teams);
                teamList.setAdapter(teamAdapter);
            }
        } else {
            teamList.setVisibility(View.GONE);
            view.findViewById(R.id.Qq).setVisibility(View.GONE);
        }

        // Presenters are attached last so any callback they make finds every view bound.
        userPresenter.attachView(this);
        meetPresenter.attachView(this);
        // Related users load only for other users, matching the early return in showRelatedUsers.
        if (!user.isMyself2()) {
            meetPresenter.loadRelatedUsers();
        }
    }

    @Override
    public void showChatError(int errorCode, String message) {
        Log.d(TAG, "showChatCreateError: errorCode={}, message={}", errorCode, message);
        // Error code 100 gets the chat-limit dialog; every other code gets the generic failure
        // dialog.
        if (errorCode == 100) {
            DialogUtils.showChatLimitDialog(requireContext());
        } else {
            DialogUtils.showChatFailedDialog(requireContext());
        }
    }

    @Override
    public void onMeetStarted(User user) {
        Bundle bundle = new Bundle();
        // The peer goes in as a UserModel under "call_peer_user"; the second navigation argument
        // is null.
        bundle.putParcelable("call_peer_user", new UserModel(user));
        Navigator.navigateToAudioCall(getContext(), null, bundle);
    }

    @Override
    public void onMeetingReady() {
        // Does nothing until the security row is bound; visibility then follows the group's
        // isWelcomeMessageEnabled flag, only for one's own profile.
        if (securityItem != null && securityDivider != null) {
            //only for myself
            if (user != null && user.isMyself2()) {
                securityDivider.setVisibility(MepCoreManager.getInstance().getSessionManager()
                        .getCurrentGroup().isWelcomeMessageEnabled() ? View.VISIBLE : View.GONE);
                securityItem.setVisibility(MepCoreManager.getInstance().getSessionManager()
                        .getCurrentGroup().isWelcomeMessageEnabled() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void startAudioCall(@NonNull String serviceType, @Nullable UserBinder binder, @Nullable User partyInfo) {
        // Both bundle entries are optional and added only when their argument is non-null.
        Log.d(TAG, "navigateToVendorInstantMeet: vendorServiceType={}", serviceType);

        Bundle bundle = new Bundle();
        if (partyInfo != null) {
            bundle.putParcelable("call_peer_user", new UserModel(partyInfo));
        }
        if (binder != null) {
            UserBinderVO binderVo = new UserBinderVO();
            binderVo.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVo));
        }
        // Only this one service type is navigated; any other is logged as unsupported and nothing
        // opens.
        if ("SERVICE_ZOOM".equals(serviceType)) {
            Navigator.navigateToZoomInstantMeet(getContext(), bundle);
        } else {
            Log.w(TAG, "navigateToVendorInstantMeet: {} unsupported!", serviceType);
        }
    }

    /**
     * onBack fires from the up arrow and from onRelationDeleted, onFabClick from the edit FAB, and
     * onChatClick from the show-all button.
     */
    public interface ProfileListener {
        void onBack();

        void onFabClick();

        void onChatClick();
    }
}
