/*
 * Collects a meeting password, guest display name and email before joining a meeting reached
 * either through a link URI or through a meeting binder passed in the arguments, and shows or
 * hides fields based on argument flags and login state. The Join button routes through
 * loadMeetingBinder, createWaitingUser or joinMeeting. joinMeeting then picks a branch from the
 * meeting's invite, private, password and waiting-room flags, and doJoinMeeting either launches
 * the meeting or opens the meeting info screen. Presenter callbacks and the create-user LiveData
 * watched in observeJoinState feed results back into the form. The SSO button fetches the domain's
 * SSO option and opens a portal or hands a pending task on.
 */
package app.contacts.view;

import app.interactor.AppContext;
import app.res.MEPClient;
import app.res.R;

import app.util.BrowserUtils;
import app.util.LoginIntents;
import app.util.MeetUtil;
import app.util.SsoViewModel;

import resource.Resource;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.meeting.MeetingLinkUtils;

import app.media2.ActivityStack;
import app.media2.BinderLauncher;
import app.media2.BinderUtil;
import app.media2.PreferenceStore;
import app.media2.UrlUtils;
import app.media2.ViewModelFactory;

import app.workflow.WaitingUserStatus;

import java.util.List;

import app.model2.OrgConfig;
import app.model2.SessionParticipant;
import app.model2.SsoOption;
import app.model2.UserBinder;

import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;

import meeting.join.JoinMeetingData;
import meeting.join.JoinMeetingViewModel;

import app.page.BaseFragment;

import app.config.BooleanResourceCache;

import pending.AccountHelper;
import pending.PendingTask;

import client.ClientInfo;

import parcel.ParcelUtils;

import app.util.SsoUtils;
import portal.PortalLinkUtils;

import app.dialog.AlertDialogBuilder;


public class InfoInputBeforeJoinMeetingFragment extends BaseFragment implements ContactListView, View.OnClickListener {

    private EditText passwordInput;
    private TextInputLayout passwordLayout;
    private EditText nameInput;
    private TextInputLayout nameLayout;
    private EditText emailInput;
    private TextInputLayout emailLayout;

    private TextView errorText;

    /**
     * Created in onCreate, attached in onViewCreated, and detached and cleaned up in
     * onDestroyView, so its lifetime on the view side matches the fragment's view.
     */
    private ContactActionView presenter;
    private Bundle arguments;
    /**
     * Link the user opened. When present, its "sessioncode" query parameter and its host supply
     * the session code and domain, taking priority over meetingBinder everywhere both are checked.
     */
    private Uri meetingUri;
    /**
     * Meeting read from the "meet" argument. onMeetingLoaded replaces it with the loaded binder
     * when no join is pending.
     */
    private UserBinder meetingBinder;
    private SsoViewModel viewModel;
    private JoinMeetingViewModel joinViewModel;
    /**
     * Both flags come from the arguments and stay false when there are none. They decide which
     * fields show and which path the Join button takes for link joins.
     */
    private boolean isPasswordEnabled = false;
    private boolean isWaitingRoomEnabled = false;

    /**
     * Set only when Join is pressed for a password-protected meetingBinder, so the next
     * onMeetingLoaded goes on into joinMeeting instead of only storing the binder.
     */
    private boolean isJoinPending = false;

    /**
     * Uses the view lifecycle owner, so it must run once the view exists; observation ends with
     * the view. Every status of the create-user result is handled in handleJoinState.
     */
    private void observeJoinState() {
        joinViewModel.getCreateUserResult().observe(getViewLifecycleOwner(),
                userResource -> handleJoinState(userResource));
    }


    public static InfoInputBeforeJoinMeetingFragment newInstance() {
        return new InfoInputBeforeJoinMeetingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new MeetJoinPresenter();

        // Both view models are scoped to this fragment, so they outlive configuration changes.
        // JoinMeetingViewModel needs ViewModelFactory, while SsoViewModel uses the default
        // factory.
        viewModel = new ViewModelProvider(this).get(SsoViewModel.class);
        joinViewModel = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(JoinMeetingViewModel.class);
        // With no arguments both flags stay false: the password field is hidden, the meeting name
        // shows, and Join on a link goes to loadMeetingBinder.
        if (getArguments() != null) {
            isPasswordEnabled = getArguments().getBoolean("is_meeting_password_enabled", false);
            isWaitingRoomEnabled = getArguments().getBoolean("is_waiting_room_enabled", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_meeting_info, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with attachView in onViewCreated, so the presenter is released each time the view
        // is torn down rather than with the fragment.
        presenter.detachView();
        presenter.cleanup();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs only when a binder was passed in. It sends that binder's session key with no
        // password to the presenter every time the fragment starts, including on return from
        // another screen.
        if (meetingBinder != null) {
            String sessionCode = meetingBinder.getMeetSessionKey();
            presenter.showInviteError(sessionCode, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);

        // Notification settings are reloaded only when no user is logged in.
        if (!AppContext.isLoggedIn()) {
            MepCoreManager.getInstance().getNotificationManager().reloadSettings();
        }

        arguments = getArguments();

        // set toolbar
        Toolbar toolbar = view.findViewById(R.id.verify_code_toolbar);
        toolbar.setNavigationIcon(R.drawable.join_meeting_navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow defers to the host activity's back handling and does nothing once
                // the fragment has no host.
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        //init view
        passwordInput = view.findViewById(R.id.join_meeting_password_input);
        passwordLayout = view.findViewById(R.id.join_meeting_password_layout);

        nameInput = view.findViewById(R.id.join_meeting_name_input);
        nameLayout = view.findViewById(R.id.join_meeting_name_layout);

        emailInput = view.findViewById(R.id.join_meeting_email_input);
        emailLayout = view.findViewById(R.id.join_meeting_email_layout);

        errorText = view.findViewById(R.id.join_meeting_error_text);
        Button join = view.findViewById(R.id.join_meeting_join);
        join.setOnClickListener(this);

        // 获取SSO按钮
        Button btnSso = view.findViewById(R.id.join_meeting_sso);
        btnSso.setOnClickListener(this);

        Group group = view.findViewById(R.id.join_meeting_sso_group);
        TextView meetName = view.findViewById(R.id.join_meeting_name);

        ImageView logo = view.findViewById(R.id.join_meeting_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowserUtils.openBrowser(getHostActivity(), false);
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i2, int i3) {
                // Typing in the name field clears the "required" error that validation puts on it.
                // The email field never gets an error, so it needs no watcher.
                if (nameLayout.isErrorEnabled()) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i2, int i3) {
                if (passwordLayout.isErrorEnabled()) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }
                // Password typing also hides the general error text set by showErrorMessage, so a
                // new attempt starts with no stale message.
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The dark logo is applied only on Android 10 and later while dark mode is on; otherwise
        // the layout's default logo stays.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(getContext())) {
            logo.setImageResource(R.drawable.join_meeting_logo_dark);
        }

        if (arguments != null) {
            if (arguments.containsKey("meet")) {
                // "meet" holds a wrapped UserBinderVO parcel that is unwrapped and converted to a
                // UserBinder; any other parcel type there throws ClassCastException.
                meetingBinder = ((UserBinderVO) ParcelUtils.unwrap(arguments.getParcelable("meet"))).toUserBinder();
            }

            if (arguments.containsKey("arg_uri")) {
                meetingUri = (Uri) arguments.getParcelable("arg_uri");
            }
        }
        // The title is set only when the binder has a non-empty display name. The label's final
        // visibility is set just below from the password and waiting-room flags alone.
        if (meetingBinder != null) {
            String meetingName = meetingBinder.getDisplayName();
            if (!TextUtils.isEmpty(meetingName)) {
                meetName.setText(meetingName);
            }

        } else if (meetingUri != null) {
            meetName.setVisibility(View.GONE);
        }

        // 根据参数更新界面
        meetName.setVisibility(isPasswordEnabled || isWaitingRoomEnabled ? View.GONE : View.VISIBLE);
        passwordLayout.setVisibility(isPasswordEnabled ? View.VISIBLE : View.GONE);
        // Logged-in users see neither the name nor the email field nor the SSO group, and get the
        // member password hint instead of the guest one.
        if (AppContext.isLoggedIn()) {
            nameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            group.setVisibility(View.GONE);
            passwordLayout.setHint(getResources().getString(R.string.join_meeting_password_hint_member));
        } else {
            passwordLayout.setHint(getResources().getString(R.string.join_meeting_password_hint_guest));
        }

        // Reads the visibility set just above, so this must stay after the passwordLayout
        // visibility line. Name and email hints change when a password is also asked for.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setHint(getResources().getString(R.string.join_meeting_name_hint_with_password));
            emailLayout.setHint(getResources().getString(R.string.join_meeting_email_hint_with_password));
        } else {
            nameLayout.setHint(getResources().getString(R.string.join_meeting_name_hint));
            emailLayout.setHint(getResources().getString(R.string.join_meeting_email_hint));
        }

        if (presenter != null) {
            // initialize(null) runs before attachView, which is called a second time here after
            // the call at the top of this method.
            presenter.initialize(null);
            presenter.attachView(this);
        }
        // Observation starts last, after every view used by handleJoinState has been looked up.
        observeJoinState();
    }


    /**
     * Reached only for link joins with the waiting-room flag and no password flag, so meetingUri
     * is non-null here. Guests must give a name; email may be null if it isn't a valid address.
     * The outcome arrives through the observed LiveData in handleJoinState.
     */
    private void createWaitingUser() {
        Log.d("InfoInputBeforeJoinMeetingFragment", "createWaitingUser()");

        String sessionCode = meetingUri.getQueryParameter("sessioncode");
        String name = getName();
        String email = getEmail();
        // 验证并传递全部参数
        if (!AppContext.isLoggedIn() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.join_meeting_field_required));
            return;
        }

        joinViewModel.createWaitingRoomUserWithSessionCode(sessionCode, name, email, null);
    }

    private void joinMeeting(UserBinder meet) {
        // The link's session code wins. The binder's session key is used only when there is no
        // link.
        String sessionCode = meetingUri != null ? meetingUri.getQueryParameter("sessioncode") : meet.getMeetSessionKey();
        String name = getName();
        String email = getEmail();
        String password = getPassword();
        String domain = getDomain();
        // The name check applies only when a binder was passed in. For example, a guest arriving
        // by link alone with an empty name is not stopped here.
        if (meetingBinder != null && !AppContext.isLoggedIn() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.join_meeting_field_required));
            return;
        }

        // A guest is onboarded by domain before the join branches run, but only when onboarding is
        // enabled and a domain is known.
        if (!AppContext.isLoggedIn() && AccountHelper.isOnboardingEnabled() && !TextUtils.isEmpty(domain)) {
            // auto onboarding by domain
            AppContext.onboardByDomain(domain, ClientInfo.getAppId());
        }

        boolean isInvited = MeetUtil.isCurrentUserAttendee(meet);
        boolean isPrivate = meet.isPrivate();
        boolean isPasswordEnabled2 = meet.isPasswordProtected();
        boolean isWaitingRoomed2 = meet.isWaitingRoomEnabled();
        Log.d("InfoInputBeforeJoinMeetingFragment", "joinMeet, domain={}, sessionCode={}, isInvited={}, isPrivateMeeting={}, isPasswordMeeting={}, isWaitingRoomEnabled={}",
                domain, sessionCode, isInvited, isPrivate, isPasswordEnabled2, isWaitingRoomed2);

        // Order matters. An invitation overrides the private flag. A private meeting without an
        // invitation only shows an info dialog. Password meetings join directly with the entered
        // password. Waiting-room meetings first check the user's roster entry, and all others
        // join. Example: an invited, private, waiting-room meeting goes straight to doJoinMeeting.
        if (isInvited) {
            doJoinMeeting(domain, meet, sessionCode, name, email, password);
        } else if (isPrivate) {
            MeetingLinkUtils.showInfoDialog(getContext());
        } else if (isPasswordEnabled2) {
            doJoinMeeting(domain, meet, sessionCode, name, email, password);
        } else if (isWaitingRoomed2) {
            // Fetches the waiting-room roster of the meeting's board binder and acts on the
            // current user's entry, found by MeetUtil.findFirstSelected.
            joinViewModel.fetchWaitingRoomUsersWithCallback(meet.getBoardBinder().getId(), new ResultCallback<List<SessionParticipant>>() {
                private void onBlockedDialogClick(DialogInterface dialog, int which) {
                    if (getHostActivity() != null) {
                        getHostActivity().finish();
                    }
                }

                @Override
                public void onSuccess(List<SessionParticipant> list) {
                    SessionParticipant myRoster = MeetUtil.findFirstSelected(list);
                    Log.d("InfoInputBeforeJoinMeetingFragment", "myRoster = {}, waitingStatus={}", myRoster,
                            myRoster != null ? myRoster.getWaitingUserStatus() : null);
                    // With no entry, a waiting-room user is created; its progress and result come
                    // back through handleJoinState. Pending opens the waiting room, approved
                    // joins, and blocked shows a dialog whose button closes the host activity.
                    if (myRoster == null) {
                        joinViewModel.createWaitingRoomUser(meet.getBoardBinder().getId(), name, email);
                    } else if (myRoster.getWaitingUserStatus() == WaitingUserStatus.pending) {
                        hideProgress();
                        startWaitingRoom(meet, sessionCode);
                    } else if (myRoster.getWaitingUserStatus() == WaitingUserStatus.approved) {
                        doJoinMeeting(domain, meet, sessionCode, name, email, password);
                    } else if (myRoster.getWaitingUserStatus() == WaitingUserStatus.blocked) {
                        hideProgress();
                        MeetUtil.showConfirmDialog(getContext(), (dialog, which) -> onBlockedDialogClick(dialog, which));
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("InfoInputBeforeJoinMeetingFragment",
                            "fetchWaitingRoomUsers() onError, errorCode={}, message={}", errorCode, message);
                    // A failed roster fetch hides progress and shows the error dialog, which
                    // closes the host activity when confirmed.
                    hideProgress();
                    showError(errorCode, message);
                }
            });
        } else {
            doJoinMeeting(domain, meet, sessionCode, name, email, password);
        }
    }

    /**
     * When joining is allowed, BinderLauncher is tried first, and presenter.showContactDetails is used only
     * if it returns false. Otherwise the meeting info screen gets the entered data and this
     * activity finishes, so Back does not return here.
     */
    private void doJoinMeeting(String domain, UserBinder binder, String sessionCode, String name, String email, String password) {
        boolean isUnsch = BinderUtil.isUnscheduled(binder);
        // Whether the meeting can be joined now is worked out from the binder and its unscheduled
        // state; the result picks between launching and the meeting info screen.
        boolean canJoinMeeting = BinderUtil.shouldShowJoinButton(binder, isUnsch, true);
        Log.d("InfoInputBeforeJoinMeetingFragment", "doJoinMeeting(), canJoinMeeting={}", canJoinMeeting);

        if (canJoinMeeting) {
            if (!BinderLauncher.launchBinderWithArgs(binder, getContext(), email, name, password, sessionCode)) {
                presenter.showContactDetails(email, name, password, sessionCode);
            }
        } else {
            // The info screen gets the session code, name and email, plus the domain, so it can
            // carry on the join itself.
            JoinMeetingData joinMeetingData = new JoinMeetingData(sessionCode);
            joinMeetingData.setBinderId(password);
            joinMeetingData.setDisplayName(name);
            joinMeetingData.setEmail(email);
            MeetInfoActivity.launch(getHostActivity(), binder, joinMeetingData, domain);

            if (getHostActivity() != null) {
                getHostActivity().finish();
            }
        }
    }

    /**
     * Name and email are read again from the inputs rather than passed in. requireContext throws
     * if the fragment is already detached, and the host activity is finished so Back does not
     * return to this form.
     */
    private void startWaitingRoom(UserBinder binder, String sessionCode) {
        String name = getName();
        String email = getEmail();
        JoinMeetingData joinMeetingData = new JoinMeetingData(sessionCode);
        joinMeetingData.setDisplayName(name);
        joinMeetingData.setEmail(email);
        WaitingRoomActivity.start(requireContext(), joinMeetingData, binder);
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }



    private void handleJoinState(Resource userResource) {
        // REQUESTING shows progress and every other status hides it. COMPLETED also passes the
        // session code, from the link or else the binder, to the presenter with no password.
        if (userResource.getStatus() == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (userResource.getStatus() == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            String sessionCode = meetingUri != null ? meetingUri.getQueryParameter("sessioncode") : meetingBinder.getMeetSessionKey();
            presenter.showInviteError(sessionCode, null);
        } else if (userResource.getStatus() == Resource.ResourceStatus.FAILED) {
            hideProgress();
            // A failed waiting-user creation shows a dialog that must be acknowledged and then
            // closes the host activity.
            showJoinFailedDialog();
        } else {
            hideProgress();
        }
    }

    private void showJoinFailedDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        // Not cancelable, so the only way out is the button, which finishes the host activity.
        builder.setMessage(R.string.join_meeting_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_got_it, (dialog, which) -> onErrorDialogClick(dialog, which));
        builder.show();
    }

    private void onErrorDialogClick(DialogInterface dialog, int which) {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    private String getEmail() {
        //getText() will never return null by EditText design
        String text = emailInput.getText().toString().trim();
        // Returns the trimmed text only when UrlUtils.isEmail accepts it, otherwise null, so
        // callers pass null instead of a malformed address.
        return UrlUtils.isEmail(text) ? text : null;
    }

    private String getPassword() {
        //getText() will never return null by EditText design
        return passwordInput.getText().toString().trim();
    }

    private String getName() {
        //getText() will never return null by EditText design
        return nameInput.getText().toString().trim();
    }

    private String getDomain() {
        // The link's host is the domain when there is a link; otherwise the "domain" argument is
        // used.
        return meetingUri != null ? meetingUri.getHost() : arguments.getString("domain");
    }

    private void clearInputErrors() {
        // Clears only the password error. A name error stays until the user types in the name
        // field.
        if (passwordLayout.isErrorEnabled()) {
            passwordLayout.setError(null);
            passwordLayout.setErrorEnabled(false);
        }
    }

    private void loadMeetingBinder() {
        Log.d("InfoInputBeforeJoinMeetingFragment", "loadMeetingBinder()");

        // The session code comes from the link, or else from the binder, and stays null when
        // neither is present.
        String sessionCode = null;
        if (meetingUri != null) {
            sessionCode = meetingUri.getQueryParameter("sessioncode");
        } else if (meetingBinder != null) {
            sessionCode = meetingBinder.getMeetSessionKey();
        }
        String name = getName();
        String password = getPassword();
        // Errors build up instead of returning early, so both fields can be flagged at once.
        // Example: a guest on a password link with both fields empty sees two "required" errors
        // and nothing is sent to the presenter.
        boolean error = false;
        if (isPasswordEnabled && TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.join_meeting_field_required));
            error = true;
        }
        if (!AppContext.isLoggedIn() && TextUtils.isEmpty(name)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.join_meeting_field_required));
            error = true;
        }
        if (!error) {
            // Only a fully valid form reaches the presenter, together with the entered password.
            presenter.showInviteError(sessionCode, password);
        }
    }

    @Override
    public void showErrorMessage() {
        // The password error is cleared first so that only the general unavailable text shows.
        clearInputErrors();
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.join_meeting_unavailable);
    }

    @Override
    public void onLoadMeetingFailed(int errorCode) {
        hideProgress();
        // Error code 60050 shows the unavailable message; every other code is shown as a wrong
        // password on the password field.
        if (errorCode == 60050) {
            showErrorMessage();
        } else {
            showPasswordError();
        }
    }

    @Override
    public void showPasswordError() {
        // Hides the general text so the wrong-password message on the field is the only error
        // showing.
        errorText.setVisibility(View.GONE);
        passwordLayout.setErrorEnabled(true);
        passwordLayout.setError(getResources().getString(R.string.join_meeting_wrong_password));
    }

    @Override
    public void showError(int errorCode, String message) {
        // Code 106 selects the invalid-link text and any other code the generic join error.
        // Confirming the dialog finishes the host activity.
        String errorMsg = errorCode == 106 ? AppContext.getResourceString(R.string.join_meeting_link_invalid) :
                AppContext.getResourceString(R.string.join_meeting_error);


        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setMessage(errorMsg)
                .setPositiveButton(R.string.verify_code_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getHostActivity() != null) {
                            getHostActivity().finish();
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onMeetingLoaded(UserBinder binder) {
        hideProgress();
        errorText.setVisibility(View.GONE);
        clearInputErrors();
        // A pending join continues into joinMeeting. Otherwise a passed-in binder is only replaced
        // with the loaded one, and a link-only entry joins right away. Progress and errors are
        // cleared in every case.
        if (isJoinPending) {
            joinMeeting(binder);
        } else if (meetingBinder != null) {
            meetingBinder = binder;
        } else if (meetingUri != null) {
            joinMeeting(binder);
        }
    }

    @Override
    public void onClick(View view) {
        // With a link and neither the password nor the waiting-room flag set, Join loads the meet,
        // whose own settings then decide. All paths end in onMeetingLoaded or handleJoinState
        // rather than joining here.
        if (view.getId() == R.id.join_meeting_join) {
            if (meetingBinder != null) {
                // A password-protected binder validates the form and loads first; isJoinPending
                // makes onMeetingLoaded go on to join. An unprotected binder joins at once.
                if (meetingBinder.isPasswordProtected()) {
                    isJoinPending = true;
                    loadMeetingBinder();
                } else {
                    joinMeeting(meetingBinder);
                }
            } else if (meetingUri != null) {
                // For links, the password flag takes priority over the waiting-room flag; the
                // waiting-room case creates a waiting user without loading the meeting first.
                if (isPasswordEnabled) {
                    loadMeetingBinder();
                } else if (isWaitingRoomEnabled) {
                    createWaitingUser();
                } else {
                    loadMeetingBinder();
                }
            }
        } else if (view.getId() == R.id.join_meeting_sso) {
            String domain = getDomain();
            // Progress is shown here and hidden in both callbacks below, whichever SSO branch
            // runs.
            showProgress();
            viewModel.fetchSsoOption(domain, new ResultCallback<SsoOption>() {
                @Override
                public void onSuccess(SsoOption option) {
                    // login type 3 goes through the web SSO flow
                    if (SsoUtils.getSsoType(option) == 3) {
                        Uri meetingLink = MeetingLinkUtils.extractMeetingUri(arguments);
                        Uri ssoUri = PortalLinkUtils.buildPortalUri(domain, viewModel.getOrgId(), option.internalIdpId, meetingLink);
                        PortalLinkUtils.openPortal(getContext(), ssoUri);
                    } else {
                        // For other SSO types, a PendingTask carrying the link, domain and, if
                        // present, the meeting binder is passed to handleSsoResult with the group
                        // summary and option.
                        PendingTask task = new PendingTask(200, meetingUri);
                        task.setDomain(domain);
                        if (meetingBinder != null) {
                            task.setAccount(meetingBinder);
                        }
                        PortalLinkUtils.handleSsoResult(getContext(), domain, viewModel.getGroup().createSummary(), task, option, true);
                    }
                    hideProgress();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    // On failure the same kind of pending task still goes through handleSsoResult,
                    // with a null summary and a null option.
                    PendingTask task = new PendingTask(200, meetingUri);
                    task.setDomain(domain);
                    if (meetingBinder != null) {
                        task.setAccount(meetingBinder);
                    }
                    PortalLinkUtils.handleSsoResult(getContext(), domain, null, task, null, true);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void closePage() {
        // Finishes the host activity when it is still attached; does nothing otherwise.
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    @Override
    public void showNoticeDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setMessage(R.string.join_meeting_notice)
                .setPositiveButton(R.string.verify_code_ok, null);
        builder.show();
    }
}
