/*
 * Shows the current user's profile screen and its account actions: cover, name, headline,
 * presence, email, phone, unique ID, password entry, a three-way sort choice (stored as 0, 10 or
 * 20), delete account and log out. A presenter is created in the constructor and attached only
 * after onViewCreated has bound every view. It then pushes data back through the MyProfileView
 * callbacks, chiefly showProfile and the two-argument showPresence. It is detached in
 * onDestroyView and cleaned up in onDestroy. The "from_outside" and "from_account" arguments set
 * by the factory methods decide which sections appear and whether email and phone can be edited.
 * Email and phone edits return through a result launcher that shows a snackbar.
 */
package com.belrazo.mepsdk.profile;

import app.res.R;
import app.res.FeatureFlags;
import app.res.MEPClient;
import com.google.android.material.snackbar.Snackbar;

import app.util.AppLifecycle;
import app.util.GroupJoinLinkHandler;
import app.util.SsoUtils;
import app.util.TimeUtils;

import app.actionitems.AppItem;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.page.BaseFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.account.DeleteAccountActivity;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.media2.DisplayNames;
import app.media2.PhoneFormatter;
import app.media2.PreferenceStore;
import app.media2.SnackbarUtils;

import java.util.Collection;
import java.util.List;

import app.model2.Feed;
import app.model2.Group2;
import app.model2.CurrentUser;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;

import app.home.MyProfileContract;
import app.home.MyProfileView;
import app.home.SimpleToggleFragment;
import app.home.ToggleSettingsFragment;

import contract.StartIntentSenderForResultContract;

/**
 * Acts as the MyProfileView for its presenter, so most view fields are written from presenter
 * callbacks rather than from user actions.
 */
public class ProfileSettingsFragment extends BaseFragment implements MyProfileView {

    private static final String TAG = "a";

    /**
     * Read from arguments in onCreate. When true, it is one condition for making email and phone
     * editable in showProfile, and it also forces the admin section to hide.
     */
    private boolean fromAccount = false;

    public interface ProfileSettingsListener {
        void onHomeSelected();

        void onActionButtonClicked();
    }

    /**
     * Registered in the constructor because the Activity Result API requires registration before
     * the fragment is created; results are routed to onEditResult.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> editLauncher;

    private MXCoverView coverView;
    private TextView nameView;
    private TextView headlineView;
    private MXPresenceTextView presenceView;
    private View adminSection;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView idItem;
    /**
     * Its tag holds the Boolean from profile.hasPassword(), set in showProfile, so onPasswordClick
     * works only after a profile has been shown.
     */
    private View passwordItem;

    private RadioGroup notifyRadioGroup;
    private RadioButton defaultNotifyRadio;
    private ImageView editEmailButton;
    private ImageView editPhoneButton;
    private ProfileSettingsListener listener;
    private FloatingActionButton actionButton;
    private View settingsItem;
    private View deleteItem;
    private User currentProfile = null;
    private MyProfileContract presenter;

    /**
     * Missing arguments or a missing key both count as false, which matches newInstance, since it
     * stores the key only when it is true.
     */
    private boolean isFromOutside() {
        Bundle bundle = getArguments();
        if (null != bundle) return bundle.getBoolean("from_outside", false);
        return false;
    }

    public ProfileSettingsFragment() {
        super();
        editLauncher = registerForActivityResult(
                new StartIntentSenderForResultContract(), result -> onEditResult(result));
        presenter = new MyProfilePresenter();
    }

    /**
     * A canceled result or one without data shows nothing. Edit type 0 gives the email message and
     * any other value, such as the 1 sent by onEditPhoneClick, gives the phone message; a missing
     * extra defaults to 0, so it shows the email text.
     */
    private void onEditResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) {
            int type = data.getIntExtra("arg_edit_type", 0);
            View view = requireActivity().findViewById(android.R.id.content);
            if (type == 0) {
                SnackbarUtils.makeSnackbarFromResId(view, R.string.email_updated, Snackbar.LENGTH_LONG).show();
            } else {
                SnackbarUtils.makeSnackbarFromResId(view, R.string.phone_updated, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void onNavBackClick(View v) {
        if (null != requireActivity()) requireActivity().onBackPressed();
    }

    private void onEditEmailClick(View v) {
        // Type 0 opens the editor for email. The subtitle passed here is always the primary email,
        // because the edit button is hidden when only the alternate email is shown.
        Intent intent =
                EditEmailPhoneActivity.createIntent(requireContext(), 0, emailItem.getSubtitle().toString(), null);
        editLauncher.launch(intent);
    }

    private void onEditPhoneClick(View v) {
        // Type 1 opens the editor for phone, and it receives the formatted number that showProfile
        // put in the subtitle, not the raw value.
        Intent intent =
                EditEmailPhoneActivity.createIntent(
                        requireContext(), 1, null, phoneItem.getSubtitle().toString());
        editLauncher.launch(intent);
    }

    private void onPasswordClick(View v) {
        boolean hasPasswd = (boolean) passwordItem.getTag();
        // 2000 opens the editor to change an existing password and 1000 to set a first one,
        // matching the change_password and set_password titles chosen in showProfile.
        int type = hasPasswd ? 2000 : 1000;
        startActivity(ChangePasswordActivity.createIntent(getContext(), type));
    }

    private void onActionButtonClick(View v) {
        if (listener != null) {
            listener.onActionButtonClicked();
        }
    }

    private void onSettingsClick(View v) {
        Navigator.navigateToFragmentFullscreen(requireActivity(), ToggleSettingsFragment.class, null);
    }

    private void onSecurityClick(View v) {
        Navigator.navigateToFragmentFullscreen(requireActivity(), SimpleToggleFragment.class, null);
    }

    private void onDeleteAccountClick(View v) {
        Intent intent = new Intent(getContext(), DeleteAccountActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the flag here ensures it is set before onViewCreated and showProfile use it.
        if (null != getArguments()) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity baseActivity = (AppCompatActivity) requireActivity();
        if (baseActivity != null) {
            view.<Toolbar>findViewById(R.id.toolbar)
                    .setNavigationOnClickListener(v -> onNavBackClick(v));
        }

        coverView = view.findViewById(R.id.cover);
        nameView = view.findViewById(R.id.name);
        headlineView = view.findViewById(R.id.headline);
        presenceView = view.findViewById(R.id.presence);
        adminSection = view.findViewById(R.id.admin_section);
        // This is only the starting state; showPresence recomputes it once presence data arrives,
        // with a stricter rule.
        adminSection.setVisibility(
                !fromAccount && FeatureFlags.isPresenceEnabled() ? View.VISIBLE : View.GONE);
        emailItem = view.findViewById(R.id.email);
        phoneItem = view.findViewById(R.id.phone);
        phoneItem.setIcon(R.drawable.ic_phone);

        editEmailButton = view.findViewById(R.id.edit_email);
        editEmailButton.setOnClickListener(v -> onEditEmailClick(v));

        editPhoneButton = view.findViewById(R.id.edit_phone);
        editPhoneButton.setOnClickListener(v -> onEditPhoneClick(v));

        idItem = view.findViewById(R.id.unique_id);
        View securitySection = view.findViewById(R.id.security_section);
        passwordItem = view.findViewById(R.id.password);
        // External users see neither the security section nor the password entry. The from-outside
        // branch below can hide them again, but never shows them.
        boolean isExtUser = AppLifecycle.isExternalUser(MyProfileInteractorImpl.getInstance().getCurrentUser());
        securitySection.setVisibility(isExtUser ? View.GONE : View.VISIBLE);
        passwordItem.setVisibility(isExtUser ? View.GONE : View.VISIBLE);
        passwordItem.setOnClickListener(v -> onPasswordClick(v));
        Group2 clientGroup = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();

        actionButton = view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(v -> onActionButtonClick(v));

        settingsItem = view.findViewById(R.id.settings);
        settingsItem.setVisibility(View.GONE);
        settingsItem.setOnClickListener(v -> onSettingsClick(v));

        deleteItem = view.findViewById(R.id.extra_settings);
        deleteItem.setVisibility(View.GONE);
        deleteItem.setOnClickListener(v -> onSecurityClick(v));

        View deleteAccountView = view.findViewById(R.id.delete_account);
        // Deletion is offered only when the current group enables it and SSO is off; with SSO on,
        // the option stays hidden even if the group allows it.
        boolean showDeleteAccountOption = clientGroup.isAccountDeletionEnabled() && !SsoUtils.isSsoEnabled();
        deleteAccountView.setVisibility(showDeleteAccountOption ? View.VISIBLE : View.GONE);
        deleteAccountView.setOnClickListener(v -> onDeleteAccountClick(v));
        view.findViewById(R.id.log_out).setOnClickListener(v -> presenter.logout());

        // Runs after the visibility choices above so that these hides take precedence over them.
        if (isFromOutside()) {
            // hide the 'password' and 'settings' options
            securitySection.setVisibility(View.GONE);
            passwordItem.setVisibility(View.GONE);
            settingsItem.setVisibility(View.GONE);
            actionButton.hide();
        }

        // init notification settings
        final ResultCallback<Void> notifySettingsCallback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(
                        TAG,
                        "updateDefaultNotificationSettings: errorCode={}, message={}",
                        errorCode,
                        errorMsg);
            }
        };
        defaultNotifyRadio = view.findViewById(R.id.sort_latest_top);
        notifyRadioGroup = view.findViewById(R.id.sort_group);

        // The stored sort value is applied before the change listener is registered, so this
        // initial check does not trigger setFlowSort. The value 0 selects last-updated, 10
        // latest-top and 20 latest-bottom; any other value leaves no button checked.
        int sortType = MyProfileInteractorImpl.getInstance().getFlowCount();

        switch (sortType) {
            case 0:
                notifyRadioGroup.check(R.id.sort_last_updated);
                break;
            case 10:
                notifyRadioGroup.check(R.id.sort_latest_top);
                break;
            case 20:
                notifyRadioGroup.check(R.id.sort_latest_bottom);
                break;
            default:
                break;
        }

        defaultNotifyRadio.setText(R.string.sort_latest_top_label);
        notifyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When checkNetworkAndRun returns false the change is dropped for now. The lambda reruns
                // this same handler with the same id if the dialog later lets it proceed.
                if (!DialogUtils.checkNetworkAndRun(getContext(), () -> { retryCheckedChange(group, checkedId); })) return;

                // Maps the checked id back to the same codes read above (0, 10, 20), so a round
                // trip keeps the stored value.
                if (checkedId == R.id.sort_last_updated) {
                    MyProfileInteractorImpl.getInstance().setFlowSort(
                            0, notifySettingsCallback);
                } else if (checkedId == R.id.sort_latest_top) {
                    MyProfileInteractorImpl.getInstance().setFlowSort(
                            10, notifySettingsCallback);
                } else if (checkedId == R.id.sort_latest_bottom) {
                    MyProfileInteractorImpl.getInstance().setFlowSort(
                            20, notifySettingsCallback);
                }
            }

            // Defined inside the anonymous listener so the retry lambda can call this listener's
            // own onCheckedChanged.
            private void retryCheckedChange(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }
        });

        // Attached last because presenter callbacks write into the view fields bound above.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with attachView in onViewCreated, so callbacks stop once the views are gone while
        // the presenter itself lives on.
        presenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is created once in the constructor, so it is released here, at the end of
        // the fragment's life rather than the view's.
        presenter.cleanup();
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data) {

    }

    @Override
    public void showProfile(CurrentUser profile) {
        currentProfile = profile;
        CoverLoader.loadItemCover(coverView, profile, false);
        String headline = profile.getHeadline();
        String id = profile.getUniqueId();
        boolean isHeadlineHidden = profile.isHeadlineHidden();
        nameView.setText(DisplayNames.userDisplayName(profile));
        // The headline is hidden when the profile flags it hidden or when it is null or empty;
        // otherwise it is shown with its text.
        if (isHeadlineHidden || TextUtils.isEmpty(headline)) {
            headlineView.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(headline)) {
            headlineView.setText(headline);
            headlineView.setVisibility(View.VISIBLE);
        }
        // Editable only for a non-external user opened from the account screen. The group's
        // profile edit lock, checked next, overrides this to false.
        boolean isEditable = !AppLifecycle.isExternalUser(profile) && fromAccount;

        isEditable =
                MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isProfileEditLocked()
                        ? false
                        : (isEditable);
        String email = profile.getEmail();
        // If no email is returned, fall back to the alternate email
        boolean isEmailEmpty = TextUtils.isEmpty(email);
        if (isEmailEmpty) email = profile.getAltEmail();
        emailItem.setSubtitle(email);
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        // The edit button depends on the primary email, not the shown one. Example: primary empty
        // and alternate set gives a visible row showing the alternate, with no edit button.
        editEmailButton.setVisibility(
                !isEmailEmpty && isEditable ? View.VISIBLE : View.GONE);

        String phone = profile.getPhoneNumber();
        // If no phone number is returned, fall back to using the other phone
        boolean isPhoneEmpty = TextUtils.isEmpty(phone);
        if (isPhoneEmpty) phone = profile.getAltPhoneNumber();
        // Formatting happens after the fallback, so the alternate number is formatted too, and the
        // emptiness check below sees the formatted result.
        phone = PhoneFormatter.formatPhoneNumber(phone);
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        editPhoneButton.setVisibility(
                !isPhoneEmpty && isEditable ? View.VISIBLE : View.GONE);
        // The ID row needs both the unique-ID feature and a non-empty ID; otherwise it is hidden.
        if (AppLifecycle.isUniqueIdEnabled() && !TextUtils.isEmpty(id)) {
            idItem.setSubtitle(id);
            idItem.setVisibility(View.VISIBLE);
        } else {
            idItem.setVisibility(View.GONE);
        }
        // Stored for onPasswordClick, which chooses between the set and change flows from it.
        passwordItem.setTag(profile.hasPassword());
        MXProfileItemView2 itemView = (MXProfileItemView2) passwordItem;
        itemView.setTitle(getString(profile.hasPassword() ? R.string.change_password : R.string.set_password));
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data, CurrentUser profile) {
        boolean v2Enabled = FeatureFlags.isPresenceEnabled();
        boolean isRestricted = FeatureFlags.isPresenceBlocked();
        // Hidden whenever fromAccount is true. Otherwise it needs presence enabled and either
        // presence not blocked, or blocked with status 400. Example: enabled, blocked, status 400
        // gives visible; blocked with any other status gives hidden.
        adminSection.setVisibility(
                !fromAccount && (v2Enabled && !isRestricted || v2Enabled && isRestricted && data.status == 400)
                        ? View.VISIBLE
                        : View.GONE);

        // For auto-away the text shows the relative last access time. Otherwise a custom message
        // appears only when isCustomized is set, and null is passed when it is not.
        if (data.isAutoAway()) {
            presenceView.setPresence(data.status, TimeUtils.formatRelativeTime(data.accessedTime), data.type);
        } else {
            presenceView.setPresence(data.status, data.isCustomized ? data.message : null, data.type);
        }
    }

    @Override
    public void showCover(Bitmap cover, boolean isImageLoaded) {
    }

    @Override
    public void updateUnreadCount(int unreadCount) {

    }

    @Override
    public void updateCount(int count) {
    }

    @Override
    public void showMainWindow() {
        MEPClient.showMainWindow(requireActivity());
    }

    @Override
    public void resetSsoLogin() {
        // Stores false under "tag_sso_login" so the saved SSO login flag is cleared.
        PreferenceStore.put(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    @Override
    public void showItems(List<AppItem> items) {
    }

    @Override
    public void showApps(List<AppItem> apps) {
    }

    @Override
    public void showUserBinders(Collection<UserBinder> users) {
    }

    @Override
    public void showReplies(List<AppItem> replies) {

    }

    @Override
    public void showFeeds(List<Feed> feeds) {

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home event is consumed, returning true, even when no listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onHomeSelected();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are logged and dropped without reaching super.
        if (resultCode != android.app.Activity.RESULT_OK) {
            Log.d(
                    TAG,
                    "Activity request[{}] receive failure result[{}]",
                    requestCode,
                    resultCode);
            return;
        }
        FragmentActivity activity = requireActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request 1001 carries a "result" string, parsed as a URI and opened as a group invite
            // link.
            case 1001: {
                String result = data.getStringExtra("result");
                Log.d(TAG, "scan result: {}", result);
                GroupJoinLinkHandler.openInviteLink(activity, Uri.parse(result));
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void setListener(ProfileSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Shortcut that always passes fromAccount as false.
     */
    public static ProfileSettingsFragment newInstance(boolean fromOutside) {
        return newInstanceWithAccount(fromOutside, false);
    }

    public static ProfileSettingsFragment newInstanceWithAccount(
            boolean fromOutside, boolean fromAccount) {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        // from_outside is written only when true; when it is absent, isFromOutside reads it as
        // false, which has the same effect.
        if (fromOutside) args.putBoolean("from_outside", true);
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }
}
