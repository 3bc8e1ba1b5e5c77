/*
 * Shows one meet's details page and turns taps on its card into start, join, edit, delete,
 * reminder and tele-conference actions. onCreate reads the meet and launch options from the
 * arguments, createPresenter builds the card holder, and onViewCreated binds the meet to the card
 * and starts observing the join view model. Actions go to a presenter, which answers through the
 * show* and on*Success callbacks. Confirmation dialogs are told apart only by their tag in
 * onDialogResult, which also reads fields set before the dialog opened (applyToSeries,
 * recurringOptionsAdapter, recordId). Start and join either notify a registered listener, open a
 * vendor URL, run a handler task, or hand the meet back to the calling activity as a result and
 * finish.
 */
package app.meet.flow;

import app.interactor.AppContext;
import app.res.R;
import app.res.MEPError;

import app.media2.MessageUtils;

import resource.Resource;

import app.dialog.AlertDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.action2.AbsFlowDetailsFragment;

import app.binder.SelectBinderFragment;

import app.config.BooleanResourceCache;


import app.interactor.MyProfileInteractorImpl;

import app.livechat.MEPClientDelegate;

import app.media2.BinderLauncher;
import app.media2.BinderUtil;
import app.media2.ViewModelFactory;

import app.meet3.MeetParticipant;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.FileResource;
import app.model2.ElementRef;
import app.model2.User;
import app.model2.UserBinder;

import app.binder2.MepCoreManager;

import app.util.MeetUtil;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import handler.HandlerJoinTask;
import handler.HandlerStartTask;

import java.util.ArrayList;
import java.util.List;

import parcel.ParcelUtils;

import meeting.join.JoinMeetingData;
import meeting.join.JoinMeetingViewModel;

import pending.AccountHelper;
import app.meet.MeetRoleChecker;

import app.workflow.Callback;

import feed.FeedContract;

import app.notify.MeetNotifier;

/**
 * As the view and card listener, this fragment gets presenter results through the show* methods
 * and card taps through the on*Clicked methods.
 */
public class MeetDetailsFragment extends AbsFlowDetailsFragment<MeetEditPresenter, UserBinder, MeetCardHolder> implements MeetEditView, MeetCardHolder.MeetCardListener {

    private final static String TAG = "MeetDetails";

    /**
     * Created in createPresenter; null before that, which is why most callers check it first.
     */
    private MeetCardHolder attendeeAdapter;
    /**
     * Set together with recordId by onRecordMenu just before the context menu is built;
     * onCreateFlowContextMenu clears it again.
     */
    private boolean showCopyMenu = false;
    /**
     * The record picked from the card's record menu; onContextItemSelected passes it to the member
     * detail or copy flow.
     */
    private String recordId = null;
    /**
     * True when no binderFlow existed at onCreate; onViewCreated then binds the meet from the
     * arguments itself.
     */
    private boolean needsInitialBinder = false;
    /**
     * From "arg_handler". When true, start and join run handler tasks here; when false, the meet
     * is returned to the calling activity as a result.
     */
    private boolean needHandlerJoin = false;
    /**
     * Set by onMenuOptionOne (true) and onMenuOptionTwo (false). Both open the same
     * "update_recurring_meet_confirm_dlg", so this flag alone decides update or delete when it is
     * confirmed.
     */
    private boolean applyToSeries = true;
    /**
     * Read from the arguments, changed by setCanEdit, and passed on to the card, MembersFragment
     * and the start flow.
     */
    private boolean restartFlag = false;

    /**
     * Rebuilt each time a recurring scope dialog view is created; getSelectedRecurringScope reads
     * it after the dialog is confirmed.
     */
    private SingleChoiceAdapter recurringOptionsAdapter;
    private JoinMeetingViewModel viewModel;
    private JoinMeetingData joinMeetingData;

    @Override
    protected MeetEditPresenter createSessionController() {
        return new MeetEditPresenter();
    }

    @Override
    protected MeetCardHolder createPresenter() {
        // Inflated with no parent, so the card view is not attached to any hierarchy here.
        View adapterView = LayoutInflater.from(getActivity()).inflate(R.layout.item_detail_card_meet, null, false);

        attendeeAdapter = new MeetCardHolder(getContext(), adapterView, this, this);

        // Avatars show only for a meet opened with "arg_meet_from_calendar", which newInstance
        // always sets.
        attendeeAdapter.setAvatarShown(getArguments().containsKey("arg_meet_from_calendar"));
        attendeeAdapter.setCanStartEarly(restartFlag);
        // The card is only shown when a binder flow is already present.
        if (binderFlow != null) {
            attendeeAdapter.show();
        }

        return attendeeAdapter;
    }

    @Override
    public void onDeleteSuccess() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View contentView = inflater.inflate(R.layout.app_fav_toast, null);
        TextView textView = contentView.findViewById(R.id.toast_msg);
        // Toast width is the screen width less 48dp, e.g. on a 1080px screen where 48dp is 96px
        // the text is 984px wide.
        textView.getLayoutParams().width = (int) UiUtils.getScreenSize(getActivity()).width - UiUtils.dpToPx(getActivity(), 48.0F);
        textView.setText(getString(R.string.Meet_deleted));

        UiUtils.showToastView(getActivity(), contentView);
        // The meet is gone: its page closes, no longer told of the meet's changes.
        if (presenter != null)
            presenter.cleanup();
        // The activity closes right after the toast is queued.
        getActivity().finish();
    }


    @Override
    protected boolean hasActiveFlow() {
        // we are linked to either a flow or meet object
        if (getArguments().containsKey("arg_meet_from_calendar")) {
            return true;
        }
        return super.hasActiveFlow();
    }

    @Override
    public void onDetailsClicked() {
        // The members page opens only for internal users found among the meet's board users or,
        // failing that, the binder's users; otherwise the tap does nothing.
        boolean isMember = false;
        if (AppContext.isInternalUser() && flow != null) {
            for (BoardCollaborator user : ((UserBinder) flow).getBoardBinder().getUsers()) {
                if (user.getUserId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    isMember = true;
                    break;
                }
            }
        }
        if (!isMember && AppContext.isInternalUser() && binder != null) {
            for (BoardCollaborator user : binder.getUsers()) {
                if (user.getUserId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    isMember = true;
                    break;
                }
            }
        }

        if (isMember) {
            Bundle args = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            // The meet is copied into a UserBinderVO so it can travel in the Bundle.
            userBinderVO.copyFrom((UserBinder) flow);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
            args.putBoolean("start_meet_is_restart_flag", restartFlag);
            UiUtils.showFragmentClass(getActivity(), MembersFragment.class, args, true, MembersFragment.TAG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 1003 is the request code onRecordRowClicked uses to open RemindMeFragment; its
            // result carries the chosen "remind_me_offset".
            if (requestCode == 1003) {
                long reminderInterval = data.getExtras().getLong("remind_me_offset");
                Log.i(TAG, "onActivityResult: REQUEST_CODE_REMIND_OPTION, remind={}", reminderInterval);
                if (presenter != null)
                    presenter.createReminder(reminderInterval);
            }
        }
    }

    @Override
    protected void onCreateFlowContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (showCopyMenu) {
            // One-shot flag set by onRecordMenu. It is cleared so later context menus on
            // other views don't offer the copy item.
            showCopyMenu = false;
            // Only item 2 of group 11 is added here; onContextItemSelected handles items 1 and 2
            // of that group.
            menu.add(11, 2, 0, R.string.Create_copy);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items outside group 11 go straight to the base class; super is called in every case,
        // handled or not.
        if (item.getGroupId() == 11) {
            switch (item.getItemId()) {
                case 1: {
                    if (presenter != null)
                        presenter.openMemberDetail(recordId);
                    break;
                }
                case 2: {
                    Bundle args = new Bundle();
                    // SelectBinderFragment is asked to list folders only, hide the current binder
                    // and run a copy of recordId.
                    args.putInt("action_id", 107);
                    args.putBoolean("only_show_folders", true);
                    args.putBoolean("show_current_binder", false);
                    args.putString("action_type", "action_copy");
                    args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
                    args.putString("record_id", recordId);

                    UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Swaps in a new meet: stores it, gives it to the card and presenter, empties the feed and
     * rebuilds the participant list from the board's users.
     */
    public void bindMeet(UserBinder meet) {
        this.flow = meet;
        if (attendeeAdapter != null) {
            attendeeAdapter.setItem(meet);
        }
        if (presenter != null) {
            presenter.setMeet(meet);
        }
        if (feedAdapter != null) {
            // The old feed entries are dropped so nothing of the previous meet stays on screen.
            feedAdapter.setItems(null);
            feedAdapter.notifyDataSetChanged();
        }
        if (attendeeAdapter != null) {
            // Collaborators are copied into a List<User> because bindParticipants takes users.
            List<User> users = new ArrayList<>();

            for (BoardCollaborator user : flow.getBoardBinder().getUsers()) {
                users.add(user);
            }

            attendeeAdapter.bindParticipants(users);
        }
    }


    /**
     * play the recording
     */

    private void playRecording(FileResource recording) {
        // A missing recording or URL is only logged; nothing opens.
        if (recording != null) {
            String url = recording.getUrl();
            if (url != null) {
                UiUtils.openFile(getActivity(), url);
            } else {
                Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
            }
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binderFlow is checked here, before the view exists, so onViewCreated knows whether it
        // must bind the meet itself.
        if (binderFlow == null) {
            needsInitialBinder = true;
        }
        if (getArguments().containsKey("arg_meet_from_calendar")) {
            // The calendar argument is a wrapped UserBinderVO; it becomes the fragment's flow.
            UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("arg_meet_from_calendar"));
            flow = userBinderVO.toUserBinder();
        }

        if (getArguments().containsKey("arg_handler")) {
            needHandlerJoin = getArguments().getBoolean("arg_handler");
        }
        if (getArguments().containsKey("start_meet_is_restart_flag")) {
            restartFlag = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        if (getArguments().containsKey("join_meeting_data")) {
            joinMeetingData = getArguments().getParcelable("join_meeting_data");
        }

        ViewModelFactory viewModelFactory = ViewModelFactory.getInstance();
        // The view model is scoped to this fragment, so it survives configuration changes together
        // with its pending results.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(JoinMeetingViewModel.class);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copy the meet tele-conf text
     */
    private void copyText(String text) {
        // Empty or null text is ignored, so no empty message is shown.
        if (!TextUtils.isEmpty(text)) {
            MessageUtils.show(getActivity(), text);
        }
    }

    /**
     * Maps the picked label to a scope code: single session 10, following sessions 20, all
     * sessions 30. Labels are compared, not positions, because the update dialog can leave out
     * "following", e.g. a list of single/all with "all" picked still gives 30. No adapter or no
     * match gives 10.
     */
    private int getSelectedRecurringScope() {
        if (recurringOptionsAdapter == null) return 10;
        String selected = recurringOptionsAdapter.getSelectedItem();
        if (TextUtils.equals(selected, getString(R.string.meet_scope_single_session))) {
            return 10;
        } else if (TextUtils.equals(selected, getString(R.string.meet_scope_following_sessions))) {
            return 20;
        } else if (TextUtils.equals(selected, getString(R.string.meet_scope_all_sessions))) {
            return 30;
        }
        return 10;
    }

    @Override
    public void onError5(int errorCode, String msg) {
        // Error code 110 gets its own toast string; every other code gets the general start toast.
        if (errorCode == 110) {
            UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.start_toast_alive_winodws_limit);
        } else {
            UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.start_toast_general);
        }
    }

    /**
     * Handles the start button; a restart skips the early start prompt.
     *
     * @param restart is restart
     */
    @Override
    public void onJoinRequested(boolean restart) {
        // A Board carrying only the meet's board id decides whether the board is temporary; if so,
        // a notice dialog shows and nothing starts.
        if (flow != null) {
            Board board = new Board();
            board.setId(flow.getBoardId());
            if (board.isTemp()) {
                showStartTempMeetDialog();
                return;
            }
        }
        // A registered join listener takes over the whole start flow; none of the checks below
        // run.
        Callback<FeedContract> listener = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getJoinMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click start button: notify callback");
            listener.onEvent(null, new MeetParticipant(flow));
            return;
        }
        // While a meet is in progress the status alert is shown with false and this meet does not
        // start.
        if (LiveMeetManager.isMeetInProgress()) {
            setMeetingFlag(false);
            return;
        }

        // A restart skips the early start prompt. When MeetUtil shows the prompt, starting waits
        // for its confirmation through onStartConfirmed; when it returns false, the meet starts at
        // once.
        if (!restart && MeetUtil.showEarlyStartDialog(flow, getContext(), (dialog, which) -> onStartConfirmed(restart, dialog, which))) {
            return;
        }
        startMeet(restart);
    }

    private void startMeet(boolean restart) {
        // Vendor type 1 sends the join URL to the meet's original board and then opens the start
        // URL with false; the join path opens the join URL with true.
        if (flow.getVendorServiceType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), flow.getMeetOriginalBoardId(), flow.getVendorJoinMeetUrl(), null);
            UiUtils.launchZoomUrl(requireContext(), flow.getVendorStartMeetUrl(), false);
        } else {
            startMoxoMeet(restart);
        }
    }

    /**
     * share the join url to any app
     */
    @Override
    public void showJoinUrl(String url) {
        // The loading indicator is hidden before the share sheet opens.
        ActionMenuButton.hide();
        UiUtils.shareText(AppContext.getAppContext(), null, url);
    }

    /**
     * show the meet recordings
     */
    @Override
    public void showMembersAndJoin(List<FileResource> records, boolean canEdit) {
        if (attendeeAdapter != null) {
            attendeeAdapter.bindRecords(records, canEdit);
        }
    }

    /**
     * copy the tele-conf text to clipboard directly
     */
    @Override
    public void showTelConf(List<ElementRef> teleconfs) {
        // Tele-conference text is built only for meets.
        if (flow == null || !flow.isMeet()) {
            return;
        }
        boolean isPstnEnabled = MeetRoleChecker.isTelephonyEnabled();
        // Base text built from the session key and whether telephony is enabled; it is used
        // unchanged when the user is no owner and no dial-in entry is flagged.
        String teleconf = AccountHelper.buildTeleConfText(flow.getMeetSessionKey(), isPstnEnabled);
        ElementRef meetEvent = null;
        if (teleconfs != null) {
            // Only the first number flagged as default is used. A dial-in entry keeps its location
            // in the element id and its number in the page id.
            for (ElementRef tmpEvent : teleconfs) {
                if (tmpEvent.isFlag()) {
                    meetEvent = tmpEvent;
                    break;
                }
            }
        }
        // "Owner" here means the user can edit the meet and the meet has a password.
        boolean isMeetOwner = flow != null && MeetUtil.canEditMeet((UserBinder) flow) && !TextUtils.isEmpty(flow.getPassword());
        // Owner with dial-in entry: base text, password, session key, "location number" and
        // dial-in URL. Owner without: password and base text. Member with dial-in entry: the same
        // as the owner's first case without the password.
        if (meetEvent != null && isMeetOwner) {
            String shareText = AppContext.getResourceString(R.string.Meet_copied_tele_conf_info);
            teleconf = String.format(shareText, teleconf, flow.getPassword(), flow.getMeetSessionKey(), meetEvent.getElementId() +
                    " " + meetEvent.getPageId(), AppContext.getConfig().getDialInUrl());
        } else if (meetEvent == null && isMeetOwner) {
            String shareText = AppContext.getResourceString(R.string.Meet_copied_tele_conf_owner_has_no_pstn);
            teleconf = String.format(shareText, flow.getPassword(), teleconf);
        } else if (meetEvent != null && !isMeetOwner) {
            String shareText = AppContext.getResourceString(R.string.Meet_copied_tele_conf_member_has_pstn);
            teleconf = String.format(shareText, teleconf, flow.getMeetSessionKey(), meetEvent.getElementId() +
                    " " + meetEvent.getPageId(), AppContext.getConfig().getDialInUrl());
        }

        // The text is shown through MessageUtils, not placed on the clipboard here.
        copyText(teleconf);
    }

    @Override
    public void onSaveSuccess() {
        UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.Meet_saved);

    }

    @Override
    public View createRecurringMeetConfirmView(AlertDialogFragment dialog) {
        // The update dialog offers single, following (only when MeetUtil.hasUpcomingOccurrence is
        // false) and all; the edit and delete dialogs offer single and all. The first option is
        // preselected, and picking any option enables the positive button. Other tags get no
        // custom view.
        String tag = dialog.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_recurring_scope_options, null);
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.meet_scope_single_session));
            if (!MeetUtil.hasUpcomingOccurrence(flow)) {
                options.add(getString(R.string.meet_scope_following_sessions));
            }
            options.add(getString(R.string.meet_scope_all_sessions));
            RecyclerView recyclerView = view.findViewById(R.id.recycler_options);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recurringOptionsAdapter = new SingleChoiceAdapter();
            recurringOptionsAdapter.setItems(options);
            recurringOptionsAdapter.setSelectedPosition(0);
            // onDialogResult later reads this adapter through getSelectedRecurringScope, so it
            // must stay the one bound to this dialog.
            recurringOptionsAdapter.setListener(() -> onUpdateOptionSelected(dialog));
            recyclerView.setAdapter(recurringOptionsAdapter);
            return view;
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag) || "delete_recurring_meet_confirm_dlg".equals(tag)) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_recurring_scope_options, null);
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.meet_scope_single_session));
            options.add(getString(R.string.meet_scope_all_sessions));
            RecyclerView recyclerView = view.findViewById(R.id.recycler_options);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recurringOptionsAdapter = new SingleChoiceAdapter();
            recurringOptionsAdapter.setItems(options);
            recurringOptionsAdapter.setSelectedPosition(0);
            recurringOptionsAdapter.setListener(() -> onEditOptionSelected(dialog));
            recyclerView.setAdapter(recurringOptionsAdapter);
            return view;
        }
        return null;
    }

    private static void onUpdateOptionSelected(AlertDialogFragment dialog) {
        dialog.setPositiveButtonEnabled(true);
    }

    private static void onEditOptionSelected(AlertDialogFragment dialog) {
        dialog.setPositiveButtonEnabled(true);
    }

    /**
     * set the meeting status tip
     */
    private void setMeetingFlag(boolean isStart) {
        MeetUtil.showMeetStatusAlert(isStart);
    }

    @Override
    public void refreshView() {
        // Refreshes only the first feed row.
        feedAdapter.notifyItemChanged(0);
    }

    @Override
    public void showLoadingBinder() {
        // Once detached there is no activity to show the loading indicator in.
        if (!isDetached()) {
            ActionMenuButton.show(getActivity(), AppContext.getResourceString(R.string.Meet_loading));
        }
    }

    @Override
    public void showMeetInfo(BoardCollaborator organizer) {
        if (attendeeAdapter != null) {
            attendeeAdapter.bindCreatorName(organizer);
        }
    }

    @Override
    public void onRecordMenu(View view, String recordId) {
        // The card calls this before the context menu opens, so the copy item and recordId are
        // ready when onCreateFlowContextMenu runs.
        showCopyMenu = true;
        this.recordId = recordId;
    }


    @Override
    protected void updateInputVisibility() {
        // With the meet input bar flag off, the bottom bar stays hidden instead of following the
        // base class rules.
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.meet_input_bar)) {
            super.updateInputVisibility();
        } else {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getBinderId() {
        // Id precedence: the binder flow's id, then the meet's board id, then an empty string when
        // neither exists.
        if (binderFlow != null) {
            return binderFlow.getBinderId();
        }
        if (flow != null) {
            return flow.getBoardId();
        }
        return "";
    }

    @Override
    public void setCanEdit(boolean canEdit) {
        Log.d(TAG, "updateRestart = {}", canEdit);
        // Updates the field, the card's early start state and the first feed row; attendeeAdapter
        // must already exist.
        restartFlag = canEdit;
        attendeeAdapter.setCanStartEarly(canEdit);
        feedAdapter.notifyItemChanged(0);
    }

    @Override
    public void showMemberError() {
        ActionMenuButton.hide();
        UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.main_member_can_not_open);
    }

    @Override
    public void onMoreClicked() {
        // A meet that has started and not ended cannot be deleted. External meets first ask for
        // confirmation, whose positive button leads back to confirmDelete through onDialogResult.
        if (flow.isMeetStarted() && !flow.isMeetEnded()) {
            showCannotDeleteToast();
            return;
        }
        if (flow.isExternalMeet()) {
            showExternalMeetDialog("delete_external_meet_confirm_dlg");
        } else {
            confirmDelete();
        }
    }

    public void confirmDelete() {
        // A recurring meet that has not ended gets the expired-series dialog when BinderUtil
        // reports it outdated, otherwise the scope dialog; everything else gets the plain delete
        // confirmation.
        if (flow != null && ((UserBinder) flow).isRecurringMeet() && !flow.isMeetEnded()) {
            boolean isExpired = BinderUtil.isOutdated(flow);
            if (isExpired) {
                showDeleteExpiredRecurringDialog();
            } else {
                showDeleteRecurringDialog();
            }
        } else {
            showDeleteConfirmDialog();
        }
    }

    private void onFinishConfirmed(DialogInterface dialog, int which) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onStartConfirmed(boolean restart, DialogInterface dialog, int which) {
        startMeet(restart);
    }

    public void showCannotDeleteToast() {
        UiUtils.showToastMessage(getActivity(), getString(R.string.Meet_cannot_delete));
    }

    @Override
    public void onShareClicked(View v) {
        // A view tag holding text is shown as-is; otherwise the presenter loads the
        // tele-conference data, which comes back through showTelConf.
        if (!TextUtils.isEmpty((String) v.getTag())) {
            copyText((String) v.getTag());
        } else if (presenter != null) {
            presenter.loadMeetTelConf(flow.getMeetSessionKey());
        }
    }

    @Override
    public void onRecordPlay(View view, FileResource file) {
        playRecording(file);
    }

    @Override
    public void onRecordRowClicked() {
        // Same membership test as onDetailsClicked, except the binder's users are checked even
        // after a match in the board's users.
        boolean matched = false;
        if (AppContext.isInternalUser() && flow != null) {
            List<BoardCollaborator> users = ((UserBinder) flow).getBoardBinder().getUsers();
            for (BoardCollaborator user : users) {
                if (user.getUserId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    matched = true;
                    break;
                }
            }
        }
        if (AppContext.isInternalUser() && binder != null) {
            List<BoardCollaborator> users = binder.getUsers();
            for (BoardCollaborator user : users) {
                if (user.getUserId().equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    matched = true;
                    break;
                }
            }
        }

        if (matched) {
            // start RemindMeFragment to show the available reminder options for selection
            Bundle args = new Bundle();
            // The current reminder interval preselects an option; the result returns with request
            // code 1003 to onActivityResult.
            args.putLong("remind_me_offset", flow.getReminderInterval());
            UiUtils.startStackFromFragment(getActivity(), this, 1003, Navigator.getActivityClass(8),
                    RemindMeFragment.class.getName(), args);
        }
    }

    @Override
    public void onSecondaryActionClicked() {
        // External meets go through a confirmation that ends in onEditClicked; recurring meets, or
        // sessions with an original session key, pick a scope first; any other meet is edited with
        // scope 10.
        if (flow.isExternalMeet()) {
            showExternalMeetDialog("edit_external_meet_confirm_dlg");
        } else if (flow.isRecurringMeet() || !TextUtils.isEmpty(flow.getOriginalSessionKey())) {
            showEditRecurringDialog();
        } else {
            onEditClicked();
        }
    }

    private void onEditClicked() {
        editMeet(10);
    }

    private void editMeet(int scope) {
        // A registered edit listener replaces the built-in editor.
        Callback<FeedContract> listener = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getEditMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click edit button: notify callback");
            listener.onEvent(null, new MeetParticipant(flow));
            return;
        }
        openMeetEditor(scope);
    }

    @Override
    public void onStartClicked() {
        Callback<FeedContract> listener = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getJoinMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click join button: notify callback");
            listener.onEvent(null, new MeetParticipant(flow));
            return;
        }
        // Only a different meet in progress blocks joining; if this meet is the live one,
        // joinMoxoMeet brings it forward.
        if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isCurrentMeet(flow.getMeetSessionKey())) {
            setMeetingFlag(true);
        } else {
            if (flow.getVendorServiceType() == 1) {
                Log.d(TAG, "joinMeet: join zoom meeting");
                UiUtils.launchZoomUrl(requireContext(), flow.getVendorJoinMeetUrl(), true);
            } else {
                joinMoxoMeet();
            }
        }
    }

    private void joinMoxoMeet() {
        Log.d(TAG, "joinMoxoMeet: mNeedHandlerJoin={}", needHandlerJoin);
        // Handler mode without join data runs HandlerJoinTask. With join data, BinderLauncher is
        // tried first and the view model join is the fallback; its result comes back through
        // handleJoinState.
        if (needHandlerJoin) {
            if (joinMeetingData == null) {
                new HandlerJoinTask(getActivity(), flow).execute();
            } else {
                String meetId = joinMeetingData.getSessionCode();
                String email = joinMeetingData.getEmail();
                String fullName = joinMeetingData.getDisplayName();
                // The pre-join form stores the entered password as binderId.
                String password = joinMeetingData.getBinderId();

                if (AppContext.isInternalUser()) {
                    MeetUtil.showInviteDialog(flow);
                }

                boolean launched = BinderLauncher.launchBinderWithArgs(flow, requireContext(), email, fullName, password, meetId);
                if (!launched) {
                    viewModel.joinMeeting(meetId, fullName, email, password);
                }
            }
        } else {
            // This meet is already live, so the meet is brought forward and the page closes
            // instead of joining again.
            if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.isCurrentMeet(flow.getMeetSessionKey())) {
                MeetNotifier.getInstance().showMeet();
                if (presenter != null)
                    presenter.cleanup();
                getActivity().finish();
                return;
            }
            // The caller gets the meet and "join_meer_flag" true as the activity result and does
            // the join itself; the presenter is cleaned up before the page finishes.
            Intent data = new Intent();

            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom((UserBinder) flow);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(userBinderVO));
            data.putExtra("join_meer_flag", true);
            data.putExtras(bundle);
            if (presenter != null)
                presenter.cleanup();
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    private void openMeetEditor(int scope) {
        Navigator.navigateToMeetEditRecurring(getActivity(), flow, scope);
    }

    private void startMoxoMeet(boolean restart) {
        Log.d(TAG, "startMoxoMeet: mNeedHandlerJoin={}", needHandlerJoin);
        // Same split as joining: handler mode runs HandlerStartTask, otherwise the caller receives
        // the meet with "join_meer_flag" false and the restart flag.
        if (needHandlerJoin) {
            new HandlerStartTask(getActivity(), flow, restart).execute();
        } else {
            Intent data = new Intent();

            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom((UserBinder) flow);
            Bundle bundle = new Bundle();
            bundle.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(userBinderVO));
            data.putExtra("join_meer_flag", false);
            data.putExtra("start_meet_is_restart_flag", restart);
            data.putExtras(bundle);
            if (presenter != null)
                presenter.cleanup();
            getActivity().setResult(Activity.RESULT_OK, data);

            getActivity().finish();
        }
    }

    @Override
    public void onMenuOptionOne() {
        // update
        applyToSeries = true;
        // applyToSeries is set before this check, so it is already true even when there is no
        // meet.
        if (flow == null) return;

        if (((UserBinder) flow).isRecurringMeet()) {
            // A recurring meet with RSVP status 0 is updated for the whole series (scope 30) at
            // once; otherwise the user picks a scope first.
            boolean isAccept = flow.getRsvpStatus() == 0;
            if (isAccept) {
                if (presenter != null)
                    presenter.updateMeetByType(flow, 30);
            } else {
                showUpdateRecurringDialog();
            }
        } else {
            if (presenter != null)
                presenter.updateSingleMeet(flow);
        }
    }

    @Override
    public void onMenuOptionTwo() {
        // delete
        applyToSeries = false;
        // Shares the update dialog with onMenuOptionOne; applyToSeries false sends the confirmed
        // scope to deleteMeetByType instead.
        if (flow == null) return;

        if (((UserBinder) flow).isRecurringMeet()) {
            boolean isAccept = flow.getRsvpStatus() == 0;
            if (isAccept) {
                if (presenter != null)
                    presenter.deleteMeetByType(flow, 30);
            } else {
                showUpdateRecurringDialog();
            }
        } else {
            if (presenter != null)
                presenter.deleteSingleMeet(flow);
        }
    }

    @Override
    public void showMeetMembers(List<User> users) {
        if (attendeeAdapter != null) {
            attendeeAdapter.bindParticipants(users);
        }
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        // Each tag matches the show*Dialog method that opened it; "start_temp_meet_confirm_dlg"
        // has no branch here. super.onDialogResult runs after every branch.
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null)
                presenter.deleteMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null)
                presenter.onMeetAction(getSelectedRecurringScope());
        } else if ("delete_expired_recurring_confirm_dlg".equals(tag)) {
            if (presenter != null)
                presenter.updateMeetByRecurrence();
        } else if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            if (applyToSeries) {
                if (presenter != null)
                    presenter.updateMeetByType(flow, getSelectedRecurringScope());
            } else {
                if (presenter != null)
                    presenter.deleteMeetByType(flow, getSelectedRecurringScope());
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            onEditClicked();
        } else if ("delete_external_meet_confirm_dlg".equals(tag)) {
            confirmDelete();
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            editMeet(getSelectedRecurringScope());
        }
        super.onDialogResult(dialog);
    }

    private void onToolbarBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Follows the view model's create-user result: a progress indicator while requesting, the
     * waiting room once completed, and only hiding the progress for any other status.
     */
    private void handleStartState(Resource resource) {
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            startWaitingRoom();
        } else {
            hideProgress();
        }
    }

    /**
     * Join result: completion closes the activity, failure shows an error dialog with the result's
     * error code, and any other status only hides the progress.
     */
    private void handleJoinState(Resource resource) {
        Resource.ResourceStatus status = resource.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            showJoinErrorDialog(getContext(), resource.getErrorCode());
        } else {
            hideProgress();
        }
    }

    /**
     * The error code picks the message, with unknown codes falling back to "meeting invalid". The
     * dialog can't be cancelled, so the user must tap OK, which closes the activity.
     */
    private void showJoinErrorDialog(Context context, int errorCode) {
        String msg = "";
        if (errorCode == MEPError.MEPIncorrectMeetPasswordError.getCode()) {
            msg = getString(R.string.invalid_meeting_password);
        } else if (errorCode == 4) {
            msg = getString(R.string.this_service_is_ended);
        } else if (errorCode == 106) {
            msg = getString(R.string.meeting_is_not_started);
        } else {
            msg = getString(R.string.meeting_invalid);
        }
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
        alertDialogBuilder.setMessage(msg)
                .setPositiveButton(R.string.Ok, (dialog, which) -> onFinishConfirmed(dialog, which))
                .setCancelable(false);
        alertDialogBuilder.show();
    }


    private void showEditRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(AppContext.getResourceString(R.string.edit_recurring_meet_message));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getResourceString(R.string.Continue), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.Cancel), this);
        // The tag passed here is what onDialogResult and createRecurringMeetConfirmView match on.
        super.showDialog(builder.build(), "edit_recurring_meet_confirm_dlg");
    }

    private void showDeleteRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(AppContext.getResourceString(R.string.delete_recurring_meet_message));
        builder.setListener(this);
        builder.setPositiveButton(R.string.Continue, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.build(), "delete_recurring_meet_confirm_dlg");
    }

    private void showDeleteExpiredRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(AppContext.getResourceString(R.string.Meet_delete_meet));
        // The delete button is drawn in the record color.
        builder.setPositiveButton(R.string.Meet_delete, this, AppContext.getColor(R.color.record));
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.build(), "delete_expired_recurring_confirm_dlg");
    }

    /**
     * msg is the dialog tag, not its text; it decides in onDialogResult whether confirming edits
     * or deletes.
     */
    private void showExternalMeetDialog(String msg) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(AppContext.getResourceString(R.string.edit_external_meeting_message));
        builder.setMessage(AppContext.getResourceString(R.string.edit_external_meeting_tips));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getResourceString(R.string.Edit), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.Cancel), this);
        super.showDialog(builder.build(), msg);
    }

    private void showDeleteConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(AppContext.getResourceString(R.string.Meet_delete_meet));
        builder.setPositiveButton(R.string.Meet_delete, this, AppContext.getColor(R.color.record));
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.build(), "delete_confirm_dlg");
    }

    private void showStartTempMeetDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setMessage(AppContext.getResourceString(R.string.start_temp_meet_message));
        builder.setListener(this);
        // Only a negative OK button is set, and onDialogResult has no branch for this tag.
        builder.setNegativeButton(R.string.Ok, this);
        super.showDialog(builder.build(), "start_temp_meet_confirm_dlg");
    }

    private void showUpdateRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(AppContext.getResourceString(R.string.update_recurring_meet_message));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getResourceString(R.string.Continue), this);
        builder.setNegativeButton(AppContext.getResourceString(R.string.Cancel), this);
        super.showDialog(builder.build(), "update_recurring_meet_confirm_dlg");
    }

    private void startWaitingRoom() {
        // The waiting room gets the current user's display name and email together with the meet's
        // session key.
        String displayName = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
        String email = MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
        JoinMeetingData data = new JoinMeetingData(flow.getMeetSessionKey());
        data.setDisplayName(displayName);
        data.setEmail(email);
        WaitingRoomActivity.start(requireContext(), data, flow);
    }

    /**
     * Observers are bound to the view lifecycle, so they stop when the view is destroyed and are
     * registered again on each onViewCreated.
     */
    private void observeViewModel() {
        viewModel.getCreateUserResult().observe(getViewLifecycleOwner(), resource -> handleStartState(resource));
        viewModel.getJoinResult().observe(getViewLifecycleOwner(), resource -> handleJoinState(resource));
    }

    /**
     * Always stores the handler flag and the meet as a wrapped UserBinderVO; join data is added
     * only when given.
     */
    public static Fragment newInstance(UserBinder flow, JoinMeetingData joinMeetingData, boolean handler) {
        Fragment fragment = new MeetDetailsFragment();
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(flow);
        args.putBoolean("arg_handler", handler);
        args.putParcelable("arg_meet_from_calendar", ParcelUtils.wrap(userBinderVO));
        if (joinMeetingData != null) {
            args.putParcelable("join_meeting_data", joinMeetingData);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(R.string.Meet_details)));
        toolbar.setNavigationOnClickListener(this::onToolbarBack);
        // Attachments are switched off in the input bar on this page.
        if (inputController != null) {
            inputController.setAttachAllowed(false);
        }
        // Needed when onCreate found no binder flow: the meet from the arguments is bound to the
        // card and presenter here.
        if (needsInitialBinder && flow != null) {
            bindMeet((UserBinder) flow);
        }
        observeViewModel();
    }
}
