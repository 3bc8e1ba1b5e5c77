/*
 * Renders the signed-in user's own profile page. It shows the cover, name, title and organization,
 * the email, phone and ID rows, presence and out-of-office details, the account rows, a
 * notification-level radio group and a sign-out action. The constructor creates a
 * ProfileDetailPresenter, onCreate initializes it, and onViewCreated attaches it after every view
 * is bound. It then pushes the current user into showBinder and, when presence is enabled,
 * presence data into showMember. A separate MyProfilePresenter handles sign-out and reports back
 * through the MyProfileView methods. The fragment also listens to the current group so
 * onGroupUpdated can toggle the presence and meet-request rows, and it removes that listener in
 * onDestroyView.
 */
package com.belrazo.mepsdk.profile;

import app.page.BaseFragment;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;
import app.res.FeatureFlags;

import app.util.TimeUtils;
import app.util.AppLifecycle;
import app.res.MEPClient;
import app.media2.PreferenceStore;

import android.app.Activity;
import android.content.Intent;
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
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.interactor.AppContext;

import app.media2.BinderUtil;
import app.media2.SnackbarUtils;
import app.media2.DisplayNames;
import app.media2.PhoneFormatter;

import app.model2.Group2;
import app.model2.CurrentUser;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.PresenceInteractor;

import app.binder2.MepCoreManager;

import app.home.MyProfileContract;
import app.home.MyProfileView;
import app.home.ToggleSettingsFragment;
import app.home.UserPresenter;
import app.home.UserView;
import app.home.SimpleToggleFragment;

import app.presence.OooMessage;

public class InternalProfileDetailFragment extends BaseFragment implements UserView, MyProfileView, Group2.GroupListener {
    private MXCoverView coverView;
    private TextView nameView;
    private TextView handleView;
    private TextView detailView;
    private MXPresenceTextView presenceView;
    private View settingsRow;
    private View detailsSection;
    private TextView dateView;
    private TextView noteView;
    private View contentView;
    private View infoSection;
    private View accountSection;
    private View meetRequestRow;
    private View presenceRow;
    private View statusRow;
    private MXPresenceTextView presenceStatusView;
    private TextView lastSeenView;
    private MXProfileItemView2 emailItem;
    private ImageView emailEditButton;
    private MXProfileItemView2 phoneItem;
    private ImageView phoneEditButton;
    private MXProfileItemView2 addressItem;
    private View passwordRow;
    private View integrationRow;
    private View deviceRow;
    private View sessionRow;
    private FloatingActionButton editFab;

    private RadioButton allNotifyRadio;
    private RadioButton mentionNotifyRadio;
    private RadioButton noneNotifyRadio;
    private RadioGroup notifyRadioGroup;

    /**
     * Set from the "from_account" argument in onCreate, before any view exists. When true, both
     * edit buttons show whatever the user type is, and the presence settings row stays hidden.
     */
    private boolean fromAccount = false;

    /**
     * Reads the arguments on every call instead of caching them. It returns false when there are
     * no arguments or the key is absent, because newInstanceWithAccount stores the key only when
     * it is true.
     */
    private boolean isFromOutside() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("from_outside", false);
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment reaches CREATED. Both edit clicks share this launcher, and the result's edit type
     * tells them apart.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onEditResult);

    /**
     * Implemented by the host and set through setListener. When none is set, the home-up and FAB
     * actions do nothing.
     */
    public interface Listener {
        void onHomeUp();

        void onFabClicked();
    }

    /**
     * Only a RESULT_OK result that carries data shows a message. Edit type 0 (email, as launched
     * by onEditEmailClick) gets the verification-sent message. Any other type gets the phone
     * message, and a missing extra defaults to 0. The snackbar is anchored on the activity's
     * content root, not on this fragment's view.
     */
    private void onEditResult(ActivityResult ret) {
        Intent data = ret.getData();
        if (ret.getResultCode() == Activity.RESULT_OK && data != null) {
            int editType = data.getIntExtra("arg_edit_type", 0);
            View contentView = requireActivity().findViewById(android.R.id.content);
            if (editType == 0) {
                SnackbarUtils.makeSnackbarFromResId(contentView, R.string.SendVerificationSuccess, Snackbar.LENGTH_LONG).show();
            } else {
                SnackbarUtils.makeSnackbarFromResId(contentView, R.string.Edit_phone_verification_sent, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void onEditEmailClick(View view) {
        // Edit type 0 means email. The email currently shown is passed as the starting value, and
        // the phone argument is null.
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(), 0, emailItem.getTitle().toString(), null);
        editLauncher.launch(intent);
    }

    private void onMeetRequestClick(View view) {
        startActivity(new Intent(getContext(), MeetRequestAvailabilityActivity.class));
    }

    private void onEditPhoneClick(View view) {
        // Edit type 1 means phone. The number passed is the formatted text shown in the row, not
        // the raw stored number.
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(), 1, null, phoneItem.getTitle().toString());
        editLauncher.launch(intent);
    }

    private void onPresenceClick(View view) {
        // Index 0 opens the presence page of the editor. onStatusClick uses index 1 for the status
        // page.
        EditPresenceActivity.startAtFragment(getActivity(), 0);
    }

    private void onStatusClick(View view) {
        EditPresenceActivity.startAtFragment(getActivity(), 1);
    }

    private void onPasswordClick(View view) {
        // The tag is the Boolean that showBinder stores from hasPassword. A user with a password
        // gets mode 2000 (change); one without gets mode 1000 (create).
        startActivity(ChangePasswordActivity.createIntent(getContext(), (boolean) passwordRow.getTag() ? 2000 : 1000));
    }

    private void onIntegrationClick(View view) {
        Navigator.navigateToFragmentFullscreen(getActivity(), SimpleToggleFragment.class, null);
    }

    private void onDeviceClick(View view) {
        Navigator.navigateToFragmentFullscreen(getActivity(), ToggleSettingsFragment.class, null);
    }

    private void onSessionClick(View view) {
        Navigator.navigateToFragmentFullscreen(getActivity(), SimpleToggleFragment.class, null);
    }

    private void onFabClick(View view) {
        if (listener != null) {
            listener.onFabClicked();
        }
    }

    private Listener listener;

    public InternalProfileDetailFragment() {
        // Built here because the field is final. Its flow listener is registered later, in
        // onCreate through initialize.
        presenter = new ProfileDetailPresenter();
    }

    private final UserPresenter presenter;

    /** Signs out, as the profile settings page's presenter does, with this page as its view. */
    private final MyProfileContract logoutPresenter = new MyProfilePresenter();

    public static InternalProfileDetailFragment newInstance(boolean fromOutside) {
        return newInstanceWithAccount(fromOutside, false);
    }

    /**
     * "from_outside" is stored only when true, while "from_account" is always stored. Both are
     * read back with false as the default.
     */
    public static InternalProfileDetailFragment newInstanceWithAccount(boolean fromOutside, boolean fromAccount) {
        InternalProfileDetailFragment fragment = new InternalProfileDetailFragment();
        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean("from_outside", true);
        }
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showBinder(CurrentUser member) {
        // Called by the presenter on attach and on every flow update, so each field is fully
        // rewritten each time. The title and organization lines collapse when empty.
        CoverLoader.loadItemCover(coverView, member, false);
        nameView.setText(DisplayNames.userFullName(member));
        String extra = member.getTitle();
        handleView.setText(extra);
        handleView.setVisibility(TextUtils.isEmpty(extra) ? View.GONE : View.VISIBLE);
        String extra2 = member.getOrgName();
        detailView.setText(extra2);
        detailView.setVisibility(TextUtils.isEmpty(extra2) ? View.GONE : View.VISIBLE);

        // Controls both edit buttons. For example, an internal user opened from the account page
        // still gets the buttons, because fromAccount is true.
        boolean complete = AppLifecycle.isExternalUser(member) || fromAccount;

        String address = member.getEmail();
        // Falls back to the display email when the email is empty. The row hides only when both
        // are empty.
        if (TextUtils.isEmpty(address)) {
            address = member.getDisplayEmail();
        }
        emailItem.setTitle(address);
        emailItem.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
        // The edit buttons show on the account page (from_account) and for external users.
        emailEditButton.setVisibility(complete ? View.VISIBLE : View.GONE);
        emailItem.setTitleMaxLines(3);

        String number = member.getPhoneNumber();
        if (TextUtils.isEmpty(number)) {
            number = member.getDisplayPhoneNumber();
        }
        // The row's visibility follows the formatted text, but the section check below uses the
        // raw number.
        String formattedNumber = PhoneFormatter.formatPhoneNumber(number);
        phoneItem.setTitle(formattedNumber);
        phoneItem.setVisibility(TextUtils.isEmpty(formattedNumber) ? View.GONE : View.VISIBLE);
        phoneEditButton.setVisibility(complete ? View.VISIBLE : View.GONE);
        phoneItem.setTitleMaxLines(3);

        String displayId = member.getDisplayId();
        addressItem.setTitle(displayId);
        addressItem.setVisibility(TextUtils.isEmpty(displayId) ? View.GONE : View.VISIBLE);

        // The info section shows if any of the three raw values is non-empty. It collapses only
        // when email, phone and ID are all empty.
        boolean profileSectionVisible = !TextUtils.isEmpty(address) || !TextUtils.isEmpty(number) || !TextUtils.isEmpty(displayId);
        infoSection.setVisibility(profileSectionVisible ? View.VISIBLE : View.GONE);

        // Internal users only. The tag and title must stay in step with hasPassword, because
        // onPasswordClick chooses its mode from the tag.
        boolean showPassword = !AppLifecycle.isExternalUser(member);
        passwordRow.setVisibility(showPassword ? View.VISIBLE : View.GONE);
        passwordRow.setTag(member.hasPassword());
        ((MXProfileItemView2) passwordRow).setTitle(getString(member.hasPassword() ? R.string.Change_password : R.string.Create_password));
        // The group is fetched on each call. Its welcome-message flag decides the integration row.
        Group2 company = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
        boolean showIntegration = company.isWelcomeMessageEnabled();
        integrationRow.setVisibility(showIntegration ? View.VISIBLE : View.GONE);
        deviceRow.setVisibility(View.GONE);

        // Always hidden when opened from outside. Otherwise it hides only when both rows inside
        // are hidden; for example, an external user in a group with welcome messages disabled gets
        // GONE.
        accountSection.setVisibility(isFromOutside() ? View.GONE : !showPassword && !showIntegration ? View.GONE : View.VISIBLE);

        // The FAB needs the group to allow editing internal personal info and the page not to be
        // opened from outside.
        if (company.isEditInternalPersonalInfoAllowed() && !isFromOutside()) {
            editFab.show();
        } else {
            editFab.hide();
        }
    }

    @Override
    public void onGroupUpdated() {
        boolean presenceEnabled = FeatureFlags.isPresenceEnabled();
        if (presenceRow != null) {
            presenceRow.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
        }
        if (statusRow != null) {
            statusRow.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
        }
        if (meetRequestRow != null) {
            meetRequestRow.setVisibility(BinderUtil.isMeetRequestEnabled() ? View.VISIBLE : View.GONE);
        }
        if (contentView != null) {
            contentView.setVisibility(presenceEnabled || BinderUtil.isMeetRequestEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Presenter errors are only logged; nothing is shown to the user.
        Log.e("MyInternalProfileDetailFragment", "errorCode={}, message={}", errorCode, errorMessage);
    }

    @Override
    public void onSubscribed() {

    }

    @Override
    public void showMember(PresenceInteractor.PresenceData presenceData, CurrentUser groupMember) {
        // Label for presenceStatusView: the custom title when customized, else null. Status 300
        // with an empty title falls back to the Status_enum_4 string.
        String state = presenceData.isCustomized ? presenceData.title : null;
        if (presenceData.status == 300 && TextUtils.isEmpty(presenceData.title)) {
            state = AppContext.getResourceString(R.string.Status_enum_4);
        }
        boolean presenceEnabled = FeatureFlags.isPresenceEnabled();
        boolean presencePrivate = FeatureFlags.isPresenceBlocked();
        // Shows only when not fromAccount and presence is enabled, and either presence is not
        // blocked or the status is 400. This refines the first value set in onViewCreated.
        settingsRow.setVisibility(!fromAccount && (presenceEnabled && !presencePrivate || presenceEnabled && presencePrivate && presenceData.status == 400) ? View.VISIBLE : View.GONE);
        // For auto-away, the relative time since accessedTime replaces the title.
        if (presenceData.isAutoAway()) {
            presenceView.setPresence(presenceData.status, TimeUtils.formatRelativeTime(presenceData.accessedTime), presenceData.type);
        } else {
            presenceView.setPresence(presenceData.status, presenceData.isCustomized ? presenceData.title : null, presenceData.type);
        }
        // For status 400, an endTime of 0 wraps the start in the oooinfo_4 format. A positive
        // endTime whose formatted text differs appends " - end". An end that formats the same as
        // the start, or a negative endTime, shows the start alone.
        if (presenceData.status == 400) {
            detailsSection.setVisibility(View.VISIBLE);
            String date = TimeUtils.formatDateTime(presenceData.startTime);
            String dateTo = TimeUtils.formatDateTime(presenceData.endTime);
            if (presenceData.endTime == 0) {
                date = AppContext.getFormattedString(R.string.oooinfo_4, date);
            } else if (presenceData.endTime > 0 && !date.equals(dateTo)) {
                date += " - " + dateTo;
            }
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(date);
            // A non-negative index selects a preset message, and an empty preset hides the note.
            // Otherwise the free-text message is used, or the note is hidden.
            if (presenceData.index >= 0) {
                String status = OooMessage.getStatusText(presenceData.index);
                if (TextUtils.isEmpty(status)) {
                    noteView.setVisibility(View.GONE);
                } else {
                    noteView.setText(status);
                    noteView.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(presenceData.message)) {
                noteView.setText(presenceData.message);
                noteView.setVisibility(View.VISIBLE);
            } else {
                noteView.setVisibility(View.GONE);
            }
        } else if (presenceData.isCustomized && !TextUtils.isEmpty(presenceData.message)) {
            detailsSection.setVisibility(View.VISIBLE);
            dateView.setVisibility(View.GONE);
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(presenceData.message);
        } else {
            detailsSection.setVisibility(View.GONE);
        }

        presenceStatusView.setPresence(presenceData.status, state, presenceData.type);

        // Support show out of office time
        if (presenceData.isBusy()) {
            long outOfOfficeEndTime = presenceData.endTime;
            if (outOfOfficeEndTime > 0) {
                lastSeenView.setText(getString(R.string.Last_seen, TimeUtils.formatDateTime(outOfOfficeEndTime)));
            } else {
                lastSeenView.setText(R.string.Last_seen_3);
            }
        } else {
            long outOfOfficeStartTime = groupMember.getOutOfOfficeStartTime();
            if (outOfOfficeStartTime >= System.currentTimeMillis()) {
                lastSeenView.setText(getString(R.string.out_of_office, TimeUtils.formatDateTime(outOfOfficeStartTime)));
            } else {
                lastSeenView.setText(R.string.Last_seen_2);
            }
        }

        // Presence data always makes the content visible, even if onGroupUpdated had hidden it.
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because showBinder and onViewCreated both depend on fromAccount. initialize
        // registers the flow listener before any view is attached, so updates arriving earlier are
        // dropped by the presenter's null check.
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_my_internal_profile_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the presenters' listeners. The views were already detached in onDestroyView,
        // so callbacks in between are ignored.
        presenter.cleanup();
        logoutPresenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onViewCreated. Detaching the presenters stops them from
        // writing into views that no longer exist.
        MepCoreManager.getInstance().getSessionManager().getCurrentGroup().removeListener(this);
        presenter.detachView();
        logoutPresenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home arrow is consumed even when no listener is set.
        if (i == android.R.id.home) {
            if (listener != null) {
                listener.onHomeUp();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes an AppCompatActivity host. The options menu is enabled only when an
        // action bar exists, which is what routes the home arrow to onOptionsItemSelected.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        coverView = view.findViewById(R.id.iv_cover);
        nameView = view.findViewById(R.id.tv_name);
        handleView = view.findViewById(R.id.tv_handle);
        detailView = view.findViewById(R.id.tv_detail);
        presenceView = view.findViewById(R.id.tv_presence);
        settingsRow = view.findViewById(R.id.layout_settings);
        boolean presenceEnabled = FeatureFlags.isPresenceEnabled();
        // Initial guess from the feature flag alone. showMember recomputes it once the presence
        // status is known.
        settingsRow.setVisibility(!fromAccount && presenceEnabled ? View.VISIBLE : View.GONE);
        detailsSection = view.findViewById(R.id.layout_details);
        detailsSection.setVisibility(View.GONE);
        dateView = view.findViewById(R.id.tv_date);
        noteView = view.findViewById(R.id.tv_note);
        contentView = view.findViewById(R.id.layout_content);
        infoSection = view.findViewById(R.id.layout_info);
        accountSection = view.findViewById(R.id.layout_account);

        presenceRow = view.findViewById(R.id.layout_presence);
        statusRow = view.findViewById(R.id.layout_status);
        presenceStatusView = view.findViewById(R.id.tv_presence_status);
        lastSeenView = view.findViewById(R.id.tv_last_seen);

        emailItem = view.findViewById(R.id.miv_email);
        emailEditButton = view.findViewById(R.id.iv_email_edit);
        emailEditButton.setOnClickListener(this::onEditEmailClick);
        phoneEditButton = view.findViewById(R.id.iv_phone_edit);
        phoneEditButton.setOnClickListener(this::onEditPhoneClick);
        phoneItem = view.findViewById(R.id.miv_phone);
        addressItem = view.findViewById(R.id.miv_address);
        // The ID row wraps without limit, while showBinder caps the email and phone rows at 3
        // lines.
        addressItem.setTitleMaxLines(Integer.MAX_VALUE);

        passwordRow = view.findViewById(R.id.layout_password);
        integrationRow = view.findViewById(R.id.layout_integration);
        deviceRow = view.findViewById(R.id.layout_device);
        sessionRow = view.findViewById(R.id.layout_session);
        editFab = view.findViewById(R.id.fab_edit);

        // The session row is always hidden; showBinder also hides the device row.
        sessionRow.setVisibility(View.GONE);

        presenceRow.setOnClickListener(this::onPresenceClick);
        statusRow.setOnClickListener(this::onStatusClick);
        passwordRow.setOnClickListener(this::onPasswordClick);
        integrationRow.setOnClickListener(this::onIntegrationClick);
        deviceRow.setOnClickListener(this::onDeviceClick);
        sessionRow.setOnClickListener(this::onSessionClick);
        // the same sign-out as the profile settings page's Log out row
        view.findViewById(R.id.log_out).setOnClickListener(v -> logoutPresenter.logout());
        // 20 dp is converted to pixels for the current display density.
        int pad = UiUtils.dpToPx(getContext(), 20.0F);
        editFab.setPadding(pad, pad, pad, pad);
        editFab.setOnClickListener(this::onFabClick);

        // Hides the section before the presenter's first showBinder, which applies the same rule
        // again.
        if (isFromOutside()) {
            accountSection.setVisibility(View.GONE);
        }

        // Shared by all three notification choices; both outcomes are only logged.
        final ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
            }
        };

        allNotifyRadio = view.findViewById(R.id.rb_all);
        mentionNotifyRadio = view.findViewById(R.id.rb_mentions);
        noneNotifyRadio = view.findViewById(R.id.rb_none);
        notifyRadioGroup = view.findViewById(R.id.rg_notify);
        // The stored level maps 0 to all, 10 to mentions and 20 to none; any other value leaves no
        // radio checked. Checking happens before the change listener is set, so restoring the
        // selection does not save it again.
        int typeNext = MyProfileInteractorImpl.getInstance().getFlowCount();
        switch (typeNext) {
            case 0:
                notifyRadioGroup.check(R.id.rb_all);
                break;
            case 10:
                notifyRadioGroup.check(R.id.rb_mentions);
                break;
            case 20:
                notifyRadioGroup.check(R.id.rb_none);
                break;
        }
        mentionNotifyRadio.setText(R.string.Mentions);
        notifyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Passed as the retry action so a deferred run re-enters this same handler with the
            // same ids.
            private void notifyChecked(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When the network check returns false, nothing is saved now, though the radio
                // already shows the new choice.
                if (!DialogUtils.checkNetworkAndRun(getContext(), () -> notifyChecked(group, checkedId))) {
                    return;
                }
                // Uses the same 0/10/20 levels that the switch above reads back.
                if (checkedId == R.id.rb_all) {
                    MyProfileInteractorImpl.getInstance().setFlowSort(0, callback);
                } else if (checkedId == R.id.rb_mentions) {
                    MyProfileInteractorImpl.getInstance().setFlowSort(10, callback);
                } else if (checkedId == R.id.rb_none) {
                    MyProfileInteractorImpl.getInstance().setFlowSort(20, callback);
                }
            }
        });

        meetRequestRow = view.findViewById(R.id.layout_meet_request);
        // Set here for the first render, then recomputed by onGroupUpdated.
        meetRequestRow.setVisibility(!BinderUtil.isMeetRequestEnabled() ? View.GONE : View.VISIBLE);
        meetRequestRow.setOnClickListener(this::onMeetRequestClick);

        // Registers first, then calls onGroupUpdated once so the current group state is applied
        // without waiting for a change.
        MepCoreManager.getInstance().getSessionManager().getCurrentGroup().addListener(this);
        onGroupUpdated();

        // Attached last because attachView immediately calls showBinder, which needs every view
        // bound above.
        presenter.attachView(this);
        logoutPresenter.attachView(this);
    }

    // ---- MyProfileView: after a sign-out, the next account's home, as on the profile settings page

    @Override
    public void showMainWindow() {
        // After sign-out, this opens the next account's main window.
        MEPClient.showMainWindow(requireActivity());
    }

    @Override
    public void resetSsoLogin() {
        // Clears the SSO-login flag kept under "tag_sso_login".
        PreferenceStore.put(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    /**
     * This and the remaining MyProfileView callbacks do nothing here; this page draws the profile
     * and presence through the UserView methods instead.
     */
    @Override
    public void showProfile(CurrentUser profile) {
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data, CurrentUser profile) {
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data) {
    }

    @Override
    public void showCover(android.graphics.Bitmap cover, boolean isImageLoaded) {
    }

    @Override
    public void updateUnreadCount(int unreadCount) {
    }

    @Override
    public void updateCount(int count) {
    }

    @Override
    public void showItems(java.util.List<app.actionitems.AppItem> items) {
    }

    @Override
    public void showApps(java.util.List<app.actionitems.AppItem> apps) {
    }

    @Override
    public void showUserBinders(java.util.Collection<app.model2.UserBinder> users) {
    }

    @Override
    public void showReplies(java.util.List<app.actionitems.AppItem> replies) {
    }

    @Override
    public void showFeeds(java.util.List<app.model2.Feed> feeds) {
    }
}
