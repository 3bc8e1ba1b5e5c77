/*
 * Runs a screen where the user checks the invitees, can edit a topic, and starts a call. onCreate
 * reads the fragment arguments and builds the member list controller. It then seeds the presenter
 * with the invitees and copies the presenter's users into a MembersCountViewModel. onViewCreated
 * wires the views and attaches this fragment to the presenter last, and the presenter at once
 * pushes the invite list back through onMembersAdded. The Start button checks the member limit,
 * then either shows the meet-status alert or hands the topic, options and chosen items to the
 * presenter's startCall. Contacts picked in InviteActivity come back with request code 100 and are
 * added to the controller, the presence query and the view model.
 */
package app.agenda.ui;

import app.interactor.AppContext;

import app.meet.MeetServiceOptions;

import app.res.R;

import app.dialog.AlertDialogBuilder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import tokens.ClientTokens;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.Toaster;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;

import app.media2.ErrorDialogUtil;
import app.media2.PreferenceStore;
import app.media2.ViewModelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.contact.ContactInfo;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.User;
import app.model2.UserBinder;
import app.binder2.MepCoreManager;
import app.core.UserModel;
import app.page.BaseFragment;
import app.util.MeetUtil;
import app.util.MembersCountViewModel;

import parcel.ParcelUtils;

/**
 * Screen that collects a topic and members, then has the presenter start either a one-to-one audio
 * call or a meet. The presenter reports back through CallNowView, and member edits arrive through
 * ItemListController.ItemListener.
 */
public class CallNowFragment extends BaseFragment implements CallNowView, ItemListController.ItemListener {

    public static String TAG = "CallNowFragment";

    protected Toolbar toolbar;
    protected EditText searchInput;
    protected LinearLayout selectedContainer;

    protected ItemListController memberSelector;
    protected CallNowPresenter presenter;

    protected String defaultTopic;
    /**
     * Stays null unless the arguments carry "invitees"; the presenter's initialize accepts null
     * and then builds empty lists.
     */
    List<EntityVO> invitees = null;
    /**
     * Read from "is_show_call_topic", default false. It picks one of two layouts: the topic input,
     * or the member container, never both.
     */
    private boolean showTopic;
    private MaterialSwitch topicSwitch;
    private TextView countText;
    /**
     * The provider uses the host activity as owner, so this model outlives a recreated fragment
     * and is shared with anything in the same activity that asks for this class.
     */
    private MembersCountViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_call_now, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the Start button never appears.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            showTopic = getArguments().getBoolean("is_show_call_topic", false);
            if (getArguments().containsKey("invitees")) {
                invitees = ParcelUtils.unwrap(getArguments().getParcelable("invitees"));
            }
            defaultTopic = getArguments().getString("arg_default_meet_topic", "");
        }
        // Passing this as the listener routes add and remove taps on the list to onItemAction and
        // onItemRemoved below.
        memberSelector = new ItemListController(getHostActivity(), 0, false, this);
        memberSelector.setShowCheckboxes(false);
        // Fallback topic when the argument is missing or empty: the current user's first name, or
        // the display name if the first name is empty, formatted into default_meet_topic.
        if (TextUtils.isEmpty(defaultTopic)) {
            String firstName = MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName();
            if (TextUtils.isEmpty(firstName)) {
                firstName = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
            }
            defaultTopic = AppContext.getFormattedString(R.string.default_meet_topic, firstName);
        }
        // initialize fills the list that getUserObjects returns, so it must run before the view
        // model is seeded.
        presenter = new DefaultCallNowPresenter();
        presenter.initialize(invitees);
        this.viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.create(AppContext.getApplication())).get(MembersCountViewModel.class);
        // The second argument is passed as null; from here on the view model's total count drives
        // the limit checks.
        viewModel.setInitialMemberList(presenter.getUserObjects(), null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();

        countText = view.findViewById(R.id.member_limit_text);
        searchInput = view.findViewById(R.id.topic_input);
        searchInput.setVisibility(shouldShowTopic() ? View.VISIBLE : View.GONE);
        // The label copies the input's visibility so the two are always shown or hidden together.
        view.findViewById(R.id.topic_label).setVisibility(searchInput.getVisibility());
        searchInput.setText(defaultTopic);

        selectedContainer = view.findViewById(R.id.members_container);
        // The controller only gets a container in this mode, so member rows are drawn only when
        // the topic is hidden.
        selectedContainer.setVisibility(isTopicHidden() ? View.VISIBLE : View.GONE);
        if (isTopicHidden()) {
            memberSelector.setContainer(selectedContainer);
        }


        topicSwitch = view.findViewById(R.id.join_switch);
        topicSwitch.setVisibility(canShowJoinSwitch() ? View.VISIBLE : View.GONE);
        topicSwitch.setOnCheckedChangeListener(this::onTopicSwitchChanged);
        // The listener is set before the saved state is restored, so restoring true fires
        // onTopicSwitchChanged and stores the same value again; the default is false.
        topicSwitch.setChecked((boolean) PreferenceStore.get(getContext(), AppContext.getInstance().getPreferenceKey(), Boolean.FALSE));

        view.findViewById(R.id.join_switch_label).setVisibility(canShowJoinSwitch() ? View.VISIBLE : View.GONE);
        // Attaching comes last because the presenter calls onMembersAdded at once, which uses
        // memberSelector and, through refreshInviteCount, countText.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_call_now, menu);
        // The Start button lives in the menu item's action view, not in the layout, so its click
        // handler is set here.
        Button button = menu.findItem(R.id.action_start_call).getActionView().findViewById(R.id.action_button);
        button.setText(R.string.start);
        button.setOnClickListener(this::onInviteButtonClick);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the keyboard on the topic input 300 ms after each resume.
        UiUtils.showKeyboardDelayed(searchInput, getHostActivity(), 300L);
    }


    private void onTopicSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Saving on every toggle lets the next opening restore the choice in onViewCreated.
        PreferenceStore.put(getContext(), AppContext.getInstance().getPreferenceKey(), isChecked);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter's services are released only when the fragment itself goes; onDestroyView
        // only detaches the view.
        if (presenter != null) presenter.cleanup();
        Toaster.cancel(getHostActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here means presenter callbacks that arrive while no view exists skip every UI
        // call.
        if (presenter != null) presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up arrow finishes the whole host activity, then still falls through to super.
        if (itemId == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onInviteButtonClick(View v) {
        checkInviteLimit();
    }

    protected void performStartMeet() {
        String topic = searchInput.getText().toString();
        // An empty input falls back to defaultTopic. When the input is hidden, it still holds
        // defaultTopic from onViewCreated.
        if (TextUtils.isEmpty(topic)) {
            topic = defaultTopic;
        }
        UiUtils.hideKeyboardFromView(getHostActivity(), searchInput);
        if (presenter != null && memberSelector != null) {
            MeetServiceOptions.MeetOptions options = new MeetServiceOptions.MeetOptions();
            options.callNow = true;
            // Auto-join is false whenever the session has audio disabled; otherwise it follows the
            // switch.
            options.autoJoin = !MepCoreManager.getInstance().getSessionManager().isAudioEnabled() ? false : topicSwitch.isChecked();
            options.video = MepCoreManager.getInstance().getNotificationManager().canAccessInfo();
            // The presenter may overwrite or clear this binder, depending on whether the chosen
            // members match the binder's members.
            options.binder = getInitialUserBinder();
            presenter.startCall(topic, getInitialUserBinder(), options, memberSelector.getItems());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        switch (requestCode) {
            // Code 100 matches the request started in onItemAction. The returned "contacts" go to
            // the controller, the presence query and the view model, and the count is refreshed
            // even when no contacts came back; other codes go to super.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<ContactInfo> contacts = data.getParcelableArrayListExtra("contacts");
                    if (contacts != null) {
                        memberSelector.appendItems(contacts);
                        presenter.queryPresence(contacts);
                        viewModel.addMembers(contacts);
                    }
                    refreshInviteCount();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAutoJoin(boolean autoJoin) {
        // It only shows the meet-status alert for the given flag; no option or setting is changed.
        MeetUtil.showMeetStatusAlert(autoJoin);
    }

    private void joinOrStartMeet() {
        // While another meet is in progress, nothing is started and the alert is shown with false.
        if (LiveMeetManager.isMeetInProgress()) {
            setAutoJoin(false);
        } else {
            performStartMeet();
        }
    }

    @Override
    public void showMaxMembersDialog() {
        AlertDialogBuilder dialog = new AlertDialogBuilder(getHostActivity());
        dialog.setMessage(R.string.max_members_reached).setPositiveButton(R.string.ok, null);
        dialog.show();
    }

    @Override
    public void showNetworkError() {
        Toaster.show(getHostActivity(), AppContext.getResourceString(R.string.calling));
    }

    @Override
    public void showInviteError() {
        Toaster.show(getHostActivity(), AppContext.getResourceString(R.string.starting_meet));
    }

    @Override
    public void onStartMeet() {
        // The second flag is the switch state only when the switch is shown; otherwise it is
        // false, matching the autoJoin rule in performStartMeet.
        LiveMeetManager.getInstance().updateMeetFlags(true, canShowJoinSwitch() ? topicSwitch.isChecked() : false);
        Navigator.navigateToLiveMeet(AppContext.getAppContext(), null);
    }

    @Override
    public void onFinish() {
        UiUtils.hideKeyboardFromView(getHostActivity(), searchInput);
        getHostActivity().finish();
    }

    @Override
    public void onMembersChanged(List<ContactInfo> list) {
        if (memberSelector != null) {
            memberSelector.refreshView();
        }
    }

    @Override
    public void onMembersAdded(List<ContactInfo> list) {
        // Replaces the controller's items, then queries presence for the full resulting list and
        // recounts. On attach this receives the presenter's inviteMembers.
        memberSelector.setItems(list, true);
        presenter.queryPresence((memberSelector.getItems()));
        refreshInviteCount();
    }

    @Nullable
    protected ClientTokens.Token getClientToken() {
        // Returns null with no arguments, and also when the "client_token" key is absent.
        if (super.getArguments() == null) return null;
        return getArguments().getParcelable("client_token");
    }

    @Nullable
    protected UserBinder getInitialUserBinder() {
        // Returns null unless the arguments carry "UserBinderVO"; otherwise it unwraps the parcel
        // and converts it to a UserBinder.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO userBinderVO = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
            return userBinderVO.toUserBinder();
        }
        return null;
    }

    /**
     * Sent to InviteActivity as "session_users_limitation_enabled"; it always returns true unless
     * a subclass overrides it.
     */
    public boolean isSessionUsersLimitationEnabled() {
        return true;
    }

    public void checkInviteLimit() {
        // The check gets the total minus one, while the dialog shows the full total. For example,
        // a total of 11 with a limit of 10 passes 10 to the check, and if it fails the dialog
        // reads "(11/10)".
        if (ErrorDialogUtil.checkMaxUsers(false, viewModel.getTotalCount() - 1)) {
            long usersLimit = ErrorDialogUtil.getUsersLimit();
            long size = viewModel.getTotalCount();
            MXAlertDialog.showTitledMessage(AppContext.getAppContext(), AppContext.getResourceString(R.string.member_limit_title),
                    String.format(Locale.getDefault(), "%s (%d/%d)", AppContext.getResourceString(R.string.member_limit_message), size, usersLimit),
                    R.string.ok, null);
        } else {
            joinOrStartMeet();
        }
    }

    protected boolean isTopicHidden() {
        return !showTopic;
    }

    protected boolean shouldShowTopic() {
        return showTopic;
    }

    protected boolean canShowJoinSwitch() {
        // The join switch needs audio enabled for the session and a non-guest user; onStartMeet
        // also relies on this to pick the auto-join flag.
        return MepCoreManager.getInstance().getSessionManager().isAudioEnabled() && !MyProfileInteractorImpl.getInstance().getCurrentUser().isGuestUser();
    }

    @Override
    public void onCallPeerSelected(User peer) {
        Bundle extras = new Bundle();
        extras.putParcelable("call_peer_user", new UserModel(peer));
        Navigator.navigateToAudioCall(getContext(), null, extras);
    }

    private void setupToolbar() {
        // The casts assume the host is an AppCompatActivity; with no host nothing is set up.
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onItemAction(View view) {
        // If the limit alert shows, the picker does not open. Otherwise the picker gets the
        // controller items plus the presenter's team members, and the view model's members go as
        // "initial_members".
        if (ErrorDialogUtil.showLimitAlertIfExceeded(true, viewModel.getTotalCount() - 1)) {
            return;
        }
        List<ContactInfo> members = new ArrayList<>();
        members.addAll(memberSelector.getItems());
        members.addAll(presenter.getSelectedMembers());
        Intent intent = InviteActivity.buildIntent(getHostActivity(), members, true, presenter.isMeetRunning(), 23);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.getParcelableMembers()));
        intent.putExtra("session_users_limitation_enabled", isSessionUsersLimitationEnabled());
        startActivityForResult(intent, 100);
    }

    @Override
    public void onItemRemoved(ContactInfo contact) {
        // The member leaves the count model first, so the recount sees the reduced set.
        viewModel.removeMember(contact);
        refreshInviteCount();
    }

    protected void refreshInviteCount() {
        // The count comes from the size of the fetched user map. With a limit of 10 and 12 users
        // the label reads "(12/10)"; a limit of 0 or less, or 10 users or fewer, hides it.
        viewModel.fetchAllUsers(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> stringObjectMap) {
                long usersLimit = ErrorDialogUtil.getUsersLimit();
                long size = stringObjectMap.size();
                if (usersLimit > 0 && size > usersLimit) {
                    countText.setText(String.format(Locale.getDefault(), "%s (%d/%d)", CallNowFragment.this.getString(R.string.member_limit_exceeded), size, usersLimit));
                    countText.setVisibility(View.VISIBLE);
                } else {
                    countText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // A failed fetch is only logged, and the label keeps its last state.
                Log.e(TAG, "fetchAllUsers errorCode={},message={}", errorCode, message);
            }
        });
    }
}
