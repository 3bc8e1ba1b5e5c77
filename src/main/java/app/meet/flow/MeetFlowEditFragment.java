/*
 * Drives the edit screen for an existing meet. onCreate builds the presenter, the invitee list
 * controller and an activity-scoped member count view model; onViewCreated finds the form's views
 * and then attaches this fragment to the presenter, whose setSession and showMembers calls fill
 * the form. Each row opens a picker or a stacked screen through an activity result launcher, and
 * each result handler writes into the shared meetInfo and repaints its row. Invitee edits are kept
 * as two lists, contacts added and existing members removed, which showMembers and the save paths
 * hand to the presenter. Saving reads the form back into meetInfo and picks a presenter call from
 * saveType and the binder's recurring state.
 */
package app.meet.flow;

import app.page.PresenterFragment;

import app.res.R;

import app.util.TimeUtils2;
import app.util.TimeZoneUtils;
import app.util.MeetUtil;
import app.util.MembersCountViewModel;

import parcel.ParcelUtils;

import app.agenda.ui.ItemListController;
import app.agenda.ui.TimeZoneItem;

import app.contact.ContactInfo;
import app.contact.MeetInfo;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import app.binder2.MepCoreManager;

import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.ErrorDialogUtil;
import app.media2.ViewUtils;
import app.media2.TimeSetListenerProxy;
import app.media2.ViewModelFactory;

import app.config.BooleanResourceCache;

import app.interactor.AppContext;
import app.core.ICalFactory;

import theme.ColorUtils;

import app.dialog.AlertDialogBuilder;

import tokens.ClientTokens;

import repeat.MeetFlowRepeatFragment;
import repeat.MeetFlowRepeatEndFragment;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as the presenter's MemberListView and the invitee list's ItemListener, and takes row
 * clicks through onClick. Most view fields stay null until onViewCreated, which is why the setters
 * below check them before use.
 */
public class MeetFlowEditFragment extends PresenterFragment<MeetPresenter> implements View.OnClickListener, ItemListController.ItemListener, MemberListView {
    private static final String TAG = "MeetFlowEditFragment";

    protected MaterialToolbar toolbar;
    private MenuItem saveMenuItem;

    // cached views
    protected TextView reminderText;
    private EditText agendaEdit;
    private TextView endTimeText;
    protected TextView securityText;
    private EditText meetNameEdit;
    private TextView startTimeText;
    private TextView recordHintText;
    private SwitchCompat lockSwitch;
    private SwitchCompat autoRecordSwitch;
    private RelativeLayout repeatRow;
    private RelativeLayout repeatEndRow;
    private RelativeLayout startTimeRow;
    private RelativeLayout endTimeRow;
    private TextView repeatText;
    private TextView repeatEndText;
    private Button recurringButton;
    private SwitchCompat waitingRoomSwitch;
    private SwitchCompat passcodeSwitch;
    private SwitchCompat allowJoinSwitch;
    private RelativeLayout timeZoneRow;
    private TextView timeZoneText;

    protected View reminderRow;
    protected View securityRow;

    /**
     * Repeat rule being edited. loadRepeatEntity parses it from the binder's rrule, the repeat
     * screens' results replace it, and collectMeetInfo serializes it back into meetInfo. It stays
     * null when the meet_repeat_enabled flag is off or no ICalFactory is available.
     */
    protected RepeatEntity repeatEntity = null;


    /**
     * Binder of the meet. onCreate makes a stub from the arguments' item and object ids, and
     * setSession replaces it with the loaded binder through bindMeetBinder.
     */
    protected UserBinder meetBinder;
    /**
     * Working copy of the form's values. It is null until the first setSession, so onClick and
     * saveMeet do nothing before then.
     */
    protected MeetInfo meetInfo;
    protected LinearLayout contactsLayout;

    /**
     * Contacts invited during this edit that are not yet members. showMembers drops an entry once
     * the member list contains it, and onItemRemoved drops it when the contact is removed before
     * saving.
     */
    private List<ContactInfo> newInvitees = new ArrayList<ContactInfo>();
    /**
     * Existing members removed during this edit. When addInvitees sees one of them re-invited, it
     * takes it back out of this list instead of adding it to newInvitees.
     */
    private List<BoardCollaborator> selectedInvitees = new ArrayList<BoardCollaborator>();
    /**
     * Board holding only the meet's board id, set in bindMeetBinder. The delete and save paths
     * read its original session key.
     */
    protected Board repeatInfo;

    protected ItemListController itemListController;

    /**
     * Zone the meet's times are shown and picked in. It is null until setSession, and every
     * formatter and picker here reads it, so none of them may run earlier.
     */
    private TimeZoneItem timeZoneInfo = null;
    /**
     * Meet length, kept so that moving the start moves the end with it. For example, 10:00 to
     * 11:00 gives 3,600,000, and moving the start to 14:00 puts the end at 15:00. After
     * setSession, only the end picker changes it.
     */
    private long durationMillis = 0;
    /**
     * Checked before the recurring security notice is shown. showRecurringNotice sets it, and the
     * security screen's result overwrites it with its own flag.
     */
    private boolean hasShownWaitingRoomHint = false;
    /**
     * Save mode from the RecurringMeetSaveType argument, 10 when absent; the code tests only for
     * 10 and 30. With 30, editability follows isMeetPending and saving goes through
     * saveAllOccurrences. Otherwise editability follows the recurring checks and saving goes
     * through saveRecurringFromNow or updateNormalMeet.
     */
    private int saveType = 10;

    /**
     * Member counter shared across the activity, used by the user limit checks. Each save path
     * subtracts one from its total before checking, so a total of 6 checks 5 invitees.
     */
    private MembersCountViewModel viewModel;

    /**
     * registerForActivityResult has to be called before the fragment reaches the started state,
     * and field initializers meet that. This launcher merges the contacts the invite screen
     * returns in its contacts extra.
     */
    private ActivityResultLauncher<Intent> inviteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                ArrayList<ContactInfo> contacts = data.getParcelableArrayListExtra("contacts");
                addInvitees(contacts);
            }
        }
    });

    /**
     * Takes the edited rule back from the repeat end screen and repaints only the end row. The
     * RepeatEntity extra is a ParcelUtils wrapper, so it is unwrapped before the cast.
     */
    private ActivityResultLauncher<Intent> repeatEndLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Parcelable parcelable = data.getExtras().getParcelable("RepeatEntity");
                repeatEntity = (RepeatEntity) ParcelUtils.unwrap(parcelable);
                showStartAndEndDate();
            }
        }
    });

    /**
     * Takes the rule back from the repeat screen and repaints both repeat rows, whose visibility
     * depends on the rule's frequency.
     */
    private ActivityResultLauncher<Intent> repeatOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Parcelable parcelable = data.getExtras().getParcelable("RepeatEntity");
                repeatEntity = (RepeatEntity) ParcelUtils.unwrap(parcelable);
                showRepeatInfo();

                // Shows the notice only when the meet has none of waiting room, passcode or host
                // only, the new rule is recurring, and the hint flag is still false.
                if (!meetInfo.isWaitingRoom() && !meetInfo.isPasscodeOnly() && !meetInfo.isHostOnly() && isRecurring() && !hasShownWaitingRoomHint) {
                    showRecurringNotice(requireContext());
                }
            }
        }
    });

    private ActivityResultLauncher<Intent> timeZoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                // The old zone is kept so the start time can be compared as it reads before and
                // after the change.
                TimeZoneItem oldTimeZoneInfo = timeZoneInfo;
                timeZoneInfo = (TimeZoneItem) data.getExtras().getSerializable("data");
                // meetInfo keeps only the zone name, while timeZoneInfo holds the TimeZone the
                // formatters and pickers use. Both are set before the time rows repaint.
                meetInfo.setTimezone(timeZoneInfo.getName());
                setTimeZoneText(meetInfo.getTimeZoneName());
                setMeetStartTime(meetInfo.getStartTime().getTime());
                setMeetEndTime(meetInfo.getEndTime().getTime());

                // Repeat days come from the start's displayed date. They are recomputed only when
                // the start reads differently in the new zone than in the old one.
                if (!TimeZoneUtils.isSameDisplayedTime(getHostActivity(), meetInfo.getStartTime().getTime(), TimeZone.getDefault(), oldTimeZoneInfo.getTimeZone(), timeZoneInfo.getTimeZone())) {
                    refreshRepeatInfo();
                }
            }
        }
    });

    private ActivityResultLauncher<Intent> securityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                // The security screen's recommendation flag is kept, so the recurring notice is
                // not shown again after that screen has raised its own.
                hasShownWaitingRoomHint = data.getExtras().getBoolean("has_popped_up_waiting_room_recommended");

                setSecurity(meetInfo, data.getExtras().getInt("arg_security_type"));
                updateSecurityText(meetInfo);
                // the Security row's host only and the Lock switch are the meet's one private value
                if (lockSwitch != null) {
                    lockSwitch.setChecked(meetInfo.isHostOnly());
                }
            }
        }
    });

    /** Sets the meet's security flags from the security screen's type (the scheduler's Security row too). */
    public static void setSecurity(MeetInfo meetInfo, int type) {
        // Each type leaves at most one flag set: 2 sets waiting room, 3 passcode, 4 host only, and
        // any other value clears all three. securityArgs maps the flags back to the same numbers,
        // so a round trip keeps the choice.
        if (type == 2) {
            meetInfo.setPasscodeOnly(false);
            meetInfo.setHostOnly(false);
            meetInfo.setWaitingRoom(true);
        } else if (type == 3) {
            meetInfo.setPasscodeOnly(true);
            meetInfo.setHostOnly(false);
            meetInfo.setWaitingRoom(false);
        } else if (type == 4) {
            meetInfo.setHostOnly(true);
            meetInfo.setPasscodeOnly(false);
            meetInfo.setWaitingRoom(false);
        } else {
            meetInfo.setHostOnly(false);
            meetInfo.setPasscodeOnly(false);
            meetInfo.setWaitingRoom(false);
        }
    }

    /**
     * Stores the offset returned by the reminder screen in meetInfo and repaints the reminder row.
     */
    private ActivityResultLauncher<Intent> remindLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mRemindLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                long offset = data.getExtras().getLong("remind_me_offset");
                meetInfo.setRemindOffset(offset);
                updateReminderText(meetInfo);
            }
        }
    });

    /**
     * Merges contacts chosen on the invite screen. A contact whose item is a User with the same
     * user id as a member in selectedInvitees is a removed member coming back: its item is swapped
     * for that collaborator, and it leaves selectedInvitees rather than joining newInvitees. Null
     * or empty input changes nothing.
     */
    public void addInvitees(List<ContactInfo> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        List<BoardCollaborator> updatedMembers = new ArrayList<>();
        List<ContactInfo> newMembers = new ArrayList<>();
        for (ContactInfo member : list) {
            boolean hasMatchInSelectedMembers = false;
            Object item = member.getItem();
            for (BoardCollaborator selectedMember : selectedInvitees) {
                if ((item instanceof User) && TextUtils.equals(selectedMember.getUserId(), ((User) item).getUserId())) {
                    hasMatchInSelectedMembers = true;
                    member.setItem(selectedMember);
                    updatedMembers.add(selectedMember);
                    break;
                }
            }
            if (!hasMatchInSelectedMembers) {
                newMembers.add(member);
            }
        }
        // Removal waits until after the loop, because removing from selectedInvitees while
        // iterating over it would throw.
        selectedInvitees.removeAll(updatedMembers);
        newInvitees.addAll(newMembers);

        // The presenter's members are reset only when the controller reports that it appended
        // something. The count view model gets the whole list either way and then refetches.
        if (itemListController != null && itemListController.appendNewItems(list, meetBinder.isOwner())) {
            presenter.setMembers(list);
        }
        viewModel.addMembers(list);
        viewModel.fetchAllUsers(null);
    }

    /**
     * Dispatches on the tag given to showDialogFragment. The plain delete confirmation deletes the
     * meet; the recurring one passes saveType to presenter.onMeetAction.
     */
    @Override
    public void onDialogResult(AlertDialogFragment dialogFragment) {
        super.onDialogResult(dialogFragment);
        String tag = dialogFragment.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            deleteNormalMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.onMeetAction(saveType);
            }
        }
    }

    protected void deleteNormalMeet() {
        Log.d(TAG, "deleteNormalMeet: ");
        // Nothing happens when the presenter is null.
        if (presenter != null) {
            presenter.deleteMeet();
        }
    }

    /**
     * Runs on the list's add action. The user limit is checked first against the current total
     * minus one. The invite screen then receives the listed items plus the members removed in this
     * edit, converted by the presenter, and the view model's members as initial_members.
     */
    @Override
    public void onItemAction(View v) {
        if (ErrorDialogUtil.checkUsersLimit(true, viewModel.getTotalCount() - 1))
            return;

        List<ContactInfo> items = new ArrayList<>();
        items.addAll(itemListController.getItems());
        items.addAll(presenter.toMemberItems(selectedInvitees));
        Intent intent = InviteActivity.buildIntent(getHostActivity(), items, true, presenter.isRecurring(), 22);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.getParcelableMembers()));
        intent.putExtra("session_users_limitation_enabled", isSessionUsersLimitEnabled());
        inviteLauncher.launch(intent);
    }

    /**
     * Returns true in this class; the value goes to the invite screen as
     * session_users_limitation_enabled.
     */
    public boolean isSessionUsersLimitEnabled() {
        return true;
    }

    /**
     * True when presenter.isRepeatValid accepts meetInfo. saveMeet also saves when either invitee
     * list is non-empty, whatever this returns.
     */
    protected boolean canUpdateMeet() {
        return presenter.isRepeatValid(meetInfo);
    }

    @Override
    public void setRsvpEnabled(boolean rsvpEnabled) {
        View contentView = LayoutInflater.from(getHostActivity()).inflate(R.layout.rsvp_info, null);
        TextView contentText = contentView.findViewById(R.id.content);
        // The width is the screen width less 48 dp. On a 1080 px screen at 3x density that is 1080
        // - 144 = 936 px.
        contentText.getLayoutParams().width = (int) UiUtils.getScreenSize(getHostActivity()).width - UiUtils.dpToPx(getHostActivity(), 48.0F);
        if (rsvpEnabled) {
            contentText.setText(getString(R.string.rsvp_enabled));
        } else {
            contentText.setText(getString(R.string.rsvp_disabled));
        }
        UiUtils.showToastView(getHostActivity(), contentView);
    }

    /**
     * Copies four of the board's flags onto the waiting room, passcode, allow join and lock
     * switches. A null board, or a switch not yet found, is skipped.
     */
    @Override
    public void setRepeatInfo(Board board) {
        if (board == null) {
            return;
        }
        if (waitingRoomSwitch != null) {
            waitingRoomSwitch.setChecked(board.isReminderTabEnabled());
        }

        if (passcodeSwitch != null) {
            passcodeSwitch.setChecked(board.isParticipantVideoOn());
        }

        if (allowJoinSwitch != null) {
            allowJoinSwitch.setChecked(board.isMuteParticipantsUponEntry());
        }

        if (lockSwitch != null) {
            lockSwitch.setChecked(board.isPrivate());
        }
    }

    public void setAutoRecordChecked(boolean setChecked) {
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setChecked(setChecked);
        }
    }

    @Override
    public void setSession(UserBinder meetBinder, boolean isAutoRecordChecked) {
        if (meetBinder == null) {
            return;
        }
        // bindMeetBinder runs first because updateToolbarIcon and updateFieldsEnabled read
        // meetBinder.
        bindMeetBinder(meetBinder);
        updateToolbarIcon();

        if (meetInfo == null) {
            meetInfo = new MeetInfo();
            long meetStartTime = BinderUtil.getMeetStartTime(meetBinder);
            long meetEndTime = BinderUtil.getMeetEndTime(meetBinder);
            // The duration is taken from the binder's times only here, so the start picker can
            // carry it over to a new start.
            durationMillis = meetEndTime - meetStartTime;

            meetInfo.setTopic(meetBinder.getDisplayName());
            meetInfo.setStartTime(new Date(meetStartTime));
            meetInfo.setEndTime(new Date(meetEndTime));
            meetInfo.setAgenda(meetBinder.getMeetAgenda());
            meetInfo.setRrule(meetBinder.getRrule());
            // A binder zone that findZoneId cannot resolve, or no zone at all, falls back to the
            // default zone id.
            if (!TextUtils.isEmpty(meetBinder.getMeetTimezone())) {
                String timeZoneId = TimeZoneUtils.findZoneId(meetBinder.getMeetTimezone());
                timeZoneId = TextUtils.isEmpty(timeZoneId) ? TimeZoneUtils.getDefaultZoneId() : timeZoneId;
                meetInfo.setTimezone(timeZoneId);
            } else {
                meetInfo.setTimezone(TimeZoneUtils.getDefaultZoneId());
            }

            meetInfo.setRemindOffset(meetBinder.getMeetReminderInterval());
            meetInfo.setHostOnly(meetBinder.isPrivate());
            meetInfo.setPasscodeOnly(meetBinder.isPasswordProtected());
            meetInfo.setWaitingRoom(meetBinder.isWaitingRoomEnabled());
        }

        // timeZoneInfo must exist before the time rows just below are formatted.
        timeZoneInfo = TimeZoneUtils.createZoneInfo(meetInfo.getTimezone());

        setMeetName(meetInfo.getTopic());
        setMeetAgenda(meetInfo.getAgenda());

        setMeetStartTime(meetInfo.getStartTime().getTime());
        setMeetEndTime(meetInfo.getEndTime().getTime());

        // The repeat rule is loaded only when the meet_repeat_enabled resource is on; otherwise
        // repeatEntity keeps its value.
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.meet_repeat_enabled)) {
            loadRepeatEntity(meetBinder);
        }
        setAutoRecordChecked(isAutoRecordChecked);
        updateReminderText(meetInfo);
        updateSecurityText(meetInfo);
        setTimeZoneText(meetInfo.getTimeZoneName());
        updateFieldsEnabled(meetBinder);
    }

    /**
     * Enables the form only when presenter.isLoading() returns true (or there is no presenter) and
     * the binder passes the saveType check: isMeetPending for 30, isRecurringMeet otherwise. Auto
     * record also needs presenter.canJoin() to be false, matching the enforced state set in
     * onViewCreated.
     */
    private void updateFieldsEnabled(UserBinder binder) {
        boolean isEnableForSingle = true;
        if (presenter != null) {
            isEnableForSingle = presenter.isLoading();
        }

        boolean isEnableForScheduled;
        if (saveType == 30) {
            isEnableForScheduled = isEnableForSingle && BinderUtil.isMeetPending(binder);
        } else {
            isEnableForScheduled = isEnableForSingle && BinderUtil.isRecurringMeet(binder);
        }

        if (meetNameEdit != null) {
            meetNameEdit.setEnabled(isEnableForScheduled);
        }
        if (agendaEdit != null) {
            agendaEdit.setEnabled(isEnableForScheduled);
        }
        if (startTimeRow != null) {
            startTimeRow.setEnabled(isEnableForScheduled);
        }
        if (endTimeRow != null) {
            endTimeRow.setEnabled(isEnableForScheduled);
        }
        if (repeatRow != null) {
            repeatRow.setEnabled(isEnableForScheduled);
        }
        if (reminderRow != null) {
            reminderRow.setEnabled(isEnableForScheduled);
        }
        if (repeatEndRow != null) {
            repeatEndRow.setEnabled(isEnableForScheduled);
        }
        if (lockSwitch != null) {
            lockSwitch.setEnabled(isEnableForScheduled);
        }
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setEnabled(isEnableForScheduled && !presenter.canJoin());
        }
        if (waitingRoomSwitch != null) {
            waitingRoomSwitch.setEnabled(isEnableForScheduled);
        }
        if (passcodeSwitch != null) {
            passcodeSwitch.setEnabled(isEnableForScheduled);
        }

        if (allowJoinSwitch != null) {
            allowJoinSwitch.setEnabled(isEnableForScheduled);
        }

        // The delete button is enabled under the presenter check alone when the binder is pending
        // (saveType 30) or passes isScheduledWaiting (other types); otherwise it is hidden.
        if (saveType == 30) {
            if (BinderUtil.isMeetPending(binder)) {
                if (recurringButton != null) {
                    recurringButton.setEnabled(isEnableForSingle);
                }
            } else {
                if (recurringButton != null) {
                    recurringButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (BinderUtil.isScheduledWaiting(binder)) {
                if (recurringButton != null) {
                    recurringButton.setEnabled(isEnableForSingle);
                }
            } else {
                if (recurringButton != null) {
                    recurringButton.setVisibility(View.GONE);
                }
            }
        }
        if (timeZoneRow != null) {
            timeZoneRow.setEnabled(isEnableForScheduled);
        }

        if (securityRow != null) {
            securityRow.setEnabled(isEnableForScheduled);
        }
    }

    private void setMeetName(String meetName) {
        Log.i(TAG, "setMeetName");
        if (meetNameEdit != null) {
            meetNameEdit.setText(meetName);
        }
    }

    private void setMeetAgenda(String meetTopic) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(meetTopic);
        }
    }

    /**
     * Formats the instant in the meet's zone, passing the device default zone as well, so
     * timeZoneInfo must already be set.
     */
    private void setMeetStartTime(long meetStartTime) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            startTimeText.setText(TimeZoneUtils.formatDateTimeInZoneWithFlags(getHostActivity(), meetStartTime, TimeZone.getDefault(), timeZoneInfo.getTimeZone()));
        }
    }

    private void setMeetEndTime(long meetEndTime) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            endTimeText.setText(TimeZoneUtils.formatDateTimeInZoneWithFlags(getHostActivity(), meetEndTime, TimeZone.getDefault(), timeZoneInfo.getTimeZone()));
        }
    }

    /**
     * Chooses the recurring confirmation for a recurring meet that has not ended, or for a meet
     * whose repeatInfo carries an original session key; otherwise it chooses the plain
     * confirmation. repeatInfo is set in bindMeetBinder, so setSession must have run.
     */
    public void showDeleteFlow() {
        UserBinder meetBinder = this.meetBinder;
        if (meetBinder != null && meetBinder.isRecurringMeet() && !meetBinder.isMeetEnded()) {
            showDeleteRecurringDialog();
        } else if (!TextUtils.isEmpty(repeatInfo.getOriginalSessionKey())) {
            showDeleteRecurringDialog();
        } else {
            showDeleteDialog();
        }
    }

    /**
     * The sub message depends on saveType: 10 and 30 each have their own hint, and other values
     * have none. The tag routes the result to onDialogResult.
     */
    private void showDeleteRecurringDialog() {
        AlertDialogFragment.Builder dialogBuilder = new AlertDialogFragment.Builder(getHostActivity());
        dialogBuilder.setMessage(AppContext.getResourceString(R.string.delete_recurring_meet));
        dialogBuilder.setListener(this);
        if (saveType == 10) {
            dialogBuilder.setSubMessage(R.string.delete_recurring_from_now_hint);
        } else if (saveType == 30) {
            dialogBuilder.setSubMessage(R.string.delete_recurring_all_hint);
        }
        dialogBuilder.setPositiveButton(R.string.delete_recurring_confirm, this);
        dialogBuilder.setNegativeButton(R.string.cancel, this);
        dialogBuilder.setCancelable(true);

        AlertDialogFragment dialogFragment = dialogBuilder.build();
        super.showDialogFragment(dialogFragment, "delete_recurring_meet_confirm_dlg");
    }

    /**
     * The delete button uses the delete_action color, and the tag routes the result to
     * deleteNormalMeet through onDialogResult.
     */
    private void showDeleteDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(AppContext.getResourceString(R.string.delete_meet_confirm));
        builder.setPositiveButton(R.string.delete, this, AppContext.getColor(R.color.delete_action));
        builder.setNegativeButton(R.string.cancel, this);
        AlertDialogFragment dialogFragment = builder.build();
        super.showDialogFragment(dialogFragment, "delete_confirm_dlg");
    }

    public void showCannotDeleteMessage() {
        UiUtils.showToastMessage(getHostActivity(), getString(R.string.cannot_delete_started_meet));
    }

    /**
     * Shows the editable navigation icon and the save item when presenter.isLoading() returns true
     * and the binder passes the saveType check: isMeetPending for 30, isRepeatingOrSeries
     * otherwise. In every other case it shows the read only icon and hides save.
     */
    private void updateToolbarIcon() {
        boolean enable = true;
        if (presenter != null)
            enable = presenter.isLoading();
        if (saveType == 30) {
            if (enable && BinderUtil.isMeetPending(meetBinder)) {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.nav_icon_editable);
                }

                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(true);
                }
            } else {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.nav_icon_readonly);
                }

                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(false);
                }
            }
        } else {
            if (enable && BinderUtil.isRepeatingOrSeries(meetBinder)) {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.nav_icon_editable);
                }

                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(true);
                }
            } else {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.nav_icon_readonly);
                }

                if (saveMenuItem != null) {
                    saveMenuItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Only shows the meet_refresh_notice alert; nothing in the form is reloaded here.
     */
    @Override
    public void refresh() {
        AlertDialogBuilder alert = new AlertDialogBuilder(getHostActivity());
        alert.setMessage(R.string.meet_refresh_notice)
                .setPositiveButton(R.string.ok, null);
        alert.show();
    }

    /**
     * Rebuilds the invitee list from the presenter's members. Members removed in this edit are
     * left out, and each member's match in newInvitees is dropped because it is now listed as a
     * member. A non-owner matches on user id and an owner on group id. The pending newInvitees
     * that remain are appended at the end.
     */
    @Override
    public void showMembers(List<BoardCollaborator> collaboratorList) {
        if (itemListController == null || collaboratorList == null || meetBinder == null)
            return;

        List<ContactInfo> infos = new ArrayList<>();
        for (BoardCollaborator member : collaboratorList) {
            if (!selectedInvitees.contains(member)) {
                infos.add(new ContactInfo(member));
            }

            Iterator<ContactInfo> it = newInvitees.iterator();
            while (it.hasNext()) {
                ContactInfo contactInfo = it.next();
                if ((!member.isOwner() && TextUtils.equals(contactInfo.getUserId2(), member.getUserId())) || (member.isOwner() && TextUtils.equals(contactInfo.getUserId2(), member.getGroupId()))) {
                    it.remove();
                    // For each member, only the first matching pending contact is dropped.
                    break;
                }
            }
        }

        if (newInvitees != null && !newInvitees.isEmpty()) {
            infos.addAll(newInvitees);
        }
        // Uses the same editability rule as updateFieldsEnabled, except that for saveType other
        // than 30 the binder check is isRecurringOrScheduled.
        boolean enabled = true;
        if (presenter != null) {
            enabled = presenter.isLoading();
        }
        if (saveType == 30) {
            if (!enabled || !BinderUtil.isMeetPending(meetBinder)) {
                enabled = false;
            }
        } else {
            if (!enabled || !BinderUtil.isRecurringOrScheduled(meetBinder)) {
                enabled = false;
            }
        }

        if (contactsLayout != null) {
            // An empty list is hidden only when editing is off. Otherwise the list is shown and
            // the presenter's members are reset to what the controller now holds.
            if (collaboratorList.isEmpty() && !enabled) {
                contactsLayout.setVisibility(View.GONE);
            } else {
                contactsLayout.setVisibility(View.VISIBLE);
                itemListController.setItems(infos, enabled);
                presenter.setMembers(itemListController.getItems());
            }
        }
        // The count view model restarts from the presenter's selected members before refetching.
        viewModel.setInitialMemberList(presenter.getSelectedMembers(), null);
        viewModel.fetchAllUsers(null);
    }

    @Override
    public void onMeetingClosed() {
        UiUtils.finishActivity(getHostActivity());
    }

    @Override
    public void onPresenceUpdated(List<ContactInfo> members) {
        if (itemListController != null) {
            itemListController.refreshView();
        }
    }

    /**
     * Shows a date picker, then a time picker, both in the meet's zone. The date picker starts at
     * the stored start after TimeUtils2.roundUpToFiveMinutes. The time picker steps by one hour
     * and five minutes, and for today it cannot go before the rounded current time.
     */
    public void showStartTimePicker() {
        final Calendar mCalendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        final Calendar calendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        calendar.setTime(TimeUtils2.roundUpToFiveMinutes(meetInfo.getStartTime()));
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            public void Zb(DatePickerDialog view, Calendar calendar) { }

            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The chosen date goes into the same calendar the time picker later completes, so
                // date and time end up as one instant.
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy((h, m, s) -> {
                    applyTime(calendar, h, m, s);
                }), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                tpd.vibrate(false);
                tpd.setTimeInterval(1, 5);
                Calendar now = Calendar.getInstance(timeZoneInfo.getTimeZone());
                now.setTime(TimeUtils2.roundUpToFiveMinutes(now.getTime()));
                // A pick for today cannot start before the rounded current time; any other day
                // allows times from midnight.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    tpd.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(DialogUtils.isDarkMode(getContext()));
                }
                tpd.setAccentColor(ColorUtils.getThemeColor(getContext(), R.attr.picker_accent_color, 0));
                DialogUtils.showDialogFragment(MeetFlowEditFragment.this, tpd, "Timepickerdialog");
            }

            // Applies hour and minute only; the seconds keep the calendar's earlier value. The end
            // becomes start plus durationMillis, so moving the start to 09:30 with a 45 minute
            // duration gives 10:15. The old start is read first, so a change of day can trigger
            // refreshRepeatInfo to re-derive the repeat days.
            private void applyTime(Calendar calendar, int h, int m, int s) {
                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, m);
                long origMeetStartTime = meetInfo.getStartTime().getTime();
                setMeetStartTime(calendar.getTimeInMillis());
                if (meetInfo != null) {
                    meetInfo.setStartTime(calendar.getTime());
                }
                long endTime = calendar.getTimeInMillis() + durationMillis;
                setMeetEndTime(endTime);
                if (meetInfo != null) {
                    meetInfo.setEndTime(new Date(endTime));
                }

                if (!DateTimeUtils.isSameDay(meetInfo.getStartTime().getTime(), origMeetStartTime)) {
                    refreshRepeatInfo();
                }
            }
        }, calendar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(DialogUtils.isDarkMode(getContext()));
        }
        // The minimum date is the current day in the meet's zone, not the stored start.
        dpd.setMinDate(mCalendar);
        dpd.setAccentColor(ColorUtils.getThemeColor(getContext(), R.attr.picker_accent_color, 0));
        DialogUtils.showDialogFragment(this, dpd, "Datepickerdialog");
    }

    /**
     * Picks the end in the meet's zone. The date cannot go before the start date, and on the
     * start's own day the time cannot go before the start time.
     */
    public void showEndTimePicker() {
        final Calendar calendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        calendar.setTime(meetInfo.getEndTime());
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            public void Zb(DatePickerDialog view, Calendar calendar) { }

            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy((h, m, s) -> {
                    applyTime(calendar, h, m, s);
                }), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                tpd.vibrate(false);
                tpd.setTimeInterval(1, 5);
                Calendar meetStartTime = Calendar.getInstance(timeZoneInfo.getTimeZone());
                meetStartTime.setTimeInMillis(meetInfo.getStartTime().getTime());
                if (DateTimeUtils.isSameDay(meetInfo.getStartTime().getTime(), calendar.getTimeInMillis())) {
                    tpd.setMinTime(meetStartTime.get(Calendar.HOUR_OF_DAY), meetStartTime.get(Calendar.MINUTE), meetStartTime.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                tpd.setAccentColor(ColorUtils.getThemeColor(getContext(), R.attr.picker_accent_color, 0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(DialogUtils.isDarkMode(getContext()));
                }
                DialogUtils.showDialogFragment(MeetFlowEditFragment.this, tpd, "Timepickerdialog");
            }

            // The new end resets durationMillis. For example, start 10:00 and end 11:30 gives
            // 5,400,000, so a later start change keeps the 90 minutes.
            private void applyTime(Calendar calendar, int h, int m, int s) {
                calendar.set(Calendar.HOUR_OF_DAY, h);
                calendar.set(Calendar.MINUTE, m);
                setMeetEndTime(calendar.getTimeInMillis());
                if (meetInfo != null) {
                    durationMillis = calendar.getTimeInMillis() - meetInfo.getStartTime().getTime();
                    meetInfo.setEndTime(calendar.getTime());
                }
            }
        }, calendar);
        Calendar startTimeCalendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        startTimeCalendar.setTimeInMillis(meetInfo.getStartTime().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(DialogUtils.isDarkMode(getContext()));
        }
        dpd.setMinDate(startTimeCalendar);
        dpd.setAccentColor(ColorUtils.getThemeColor(getContext(), R.attr.picker_accent_color, 0));
        DialogUtils.showDialogFragment(this, dpd, "Datepickerdialog");
    }

    /**
     * Ignores every click until setSession has built meetInfo. Repeat, repeat end, reminder and
     * security open stacked screens, and their results come back through the matching launcher
     * field. The delete button goes through onDeleteClicked.
     */
    @Override
    public void onClick(View v) {
        if (meetInfo == null) {
            Log.e(TAG, "mMeetInfo is null");
            return;
        }

        int i = v.getId();
        if (R.id.start_time_row == i) {
            showStartTimePicker();
        } else if (R.id.end_time_row == i) {
            showEndTimePicker();
        } else if (R.id.repeat_row == i) {
            Bundle bundle = new Bundle();
            // The repeat screen gets the rule wrapped for parceling, the start instant and the
            // meet's TimeZone.
            bundle.putParcelable("RepeatEntity", ParcelUtils.wrap(repeatEntity));
            bundle.putLong("startTime", meetInfo.getStartTime().getTime());
            bundle.putSerializable("extra_timezone", timeZoneInfo.getTimeZone());
            UiUtils.launchStackActivity(getHostActivity(), repeatOptionLauncher, Navigator.getActivityClass(8), MeetFlowRepeatFragment.class.getName(), bundle);
        } else if (R.id.repeat_end_row == i) {
            openRepeatEnd(getHostActivity(), repeatEndLauncher, repeatEntity, meetInfo, timeZoneInfo.getTimeZone());
        } else if (R.id.delete_button == i) {
            onDeleteClicked();
        } else if (R.id.time_zone_row == i) {
            if (ViewUtils.isRapidRepeat())
                return;
            openTimeZones(getHostActivity(), timeZoneLauncher, meetInfo);
        } else if (R.id.reminder_row == i) {
            Bundle bundle = new Bundle();
            bundle.putLong("remind_me_offset", meetInfo.getRemindOffset());
            UiUtils.launchStackActivity(getHostActivity(), remindLauncher, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), bundle);
        } else if (R.id.security_row == i) {
            UiUtils.launchStackActivity(getHostActivity(), securityLauncher, Navigator.getActivityClass(8), MeetSecurityFragment.class.getName(), securityArgs(meetInfo, hasShownWaitingRoomHint, isRecurring()));
        }
    }

    /** The security screen's arguments for the meet (the scheduler's Security row opens it too). */
    public static Bundle securityArgs(MeetInfo meetInfo, boolean hasShownWaitingRoomHint, boolean recurring) {
        Bundle bundle = new Bundle();
        // Type 1 is the default. Host only wins over passcode, which wins over waiting room, so
        // host only plus passcode sends 4.
        int type = 1;
        if (meetInfo.isHostOnly()) {
            type = 4;
        } else if (meetInfo.isPasscodeOnly()) {
            type = 3;
        } else if (meetInfo.isWaitingRoom()) {
            type = 2;
        }
        bundle.putInt("arg_security_type", type);
        bundle.putBoolean("has_popped_up_waiting_room_recommended", hasShownWaitingRoomHint);
        bundle.putBoolean("is_recurrent_meeting", recurring);
        return bundle;
    }

    /** Opens the repeat end screen for the meet's repeat rule (the scheduler's Repeat ends row too). */
    public static void openRepeatEnd(Activity host, ActivityResultLauncher<Intent> repeatEndLauncher, RepeatEntity repeatEntity, MeetInfo meetInfo, TimeZone zone) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("RepeatEntity", ParcelUtils.wrap(repeatEntity));
        bundle.putLong("extra_schedule_meet_start_time", meetInfo.getStartTime().getTime());
        bundle.putSerializable("extra_timezone", zone);
        UiUtils.launchStackActivity(host, repeatEndLauncher, Navigator.getActivityClass(8), MeetFlowRepeatEndFragment.class.getName(), bundle);
    }

    /** Opens the time zone list for the meet (the scheduler's Time zone row too). */
    public static void openTimeZones(Activity host, ActivityResultLauncher<Intent> timeZoneLauncher, MeetInfo meetInfo) {
        Intent intent = new Intent(host, TimeZoneActivity.class);
        intent.putExtra("startTime", meetInfo.getStartTime().getTime());
        timeZoneLauncher.launch(intent);
    }

    private void showRecurringNotice(Context context) {
        AlertDialogBuilder alert = new AlertDialogBuilder(context);
        alert.setTitle(R.string.recurring_meet_security_title)
                .setMessage(R.string.recurring_meet_security_message)
                .setPositiveButton(R.string.ok, null);
        alert.show();
        hasShownWaitingRoomHint = true;
    }

    /**
     * True when the current rule serializes to a non-empty rrule and the start time is after the
     * epoch; it is false when there is no ICalFactory.
     */
    private boolean isRecurring() {
        ICalFactory factory = AppContext.getInstance().getICalFactory();
        String rrule = factory != null ? factory.getRepeatParser().serialize(repeatEntity) : null;
        long startTime = meetInfo.getStartTime().getTime();
        return !TextUtils.isEmpty(rrule) && startTime > 0;
    }

    /**
     * A meet that has started and not ended cannot be deleted, so only a toast is shown; otherwise
     * showDeleteFlow picks the dialog.
     */
    private void onDeleteClicked() {
        if (meetBinder.isMeetStarted() && !meetBinder.isMeetEnded()) {
            showCannotDeleteMessage();
            return;
        }
        showDeleteFlow();
    }

    private void onSaveClicked(View v) {
        saveMeet();
    }

    /**
     * Saves only when presenter.isLoading() returns true; otherwise it shows meet_edit_not_allowed
     * with the meet title. A start before the current minute is refused with an alert: at 10:07:42
     * the cutoff is 10:07:00, so 10:05 is refused and 10:07 is saved.
     */
    private void saveMeet() {
        UiUtils.hideKeyboard(getHostActivity());
        MeetPresenter presenter = this.presenter;
        if ((presenter == null) || (meetInfo == null)) {
            if (meetInfo == null) {
                Log.w(TAG, "save: invalid meet info");
            }
            return;
        }
        if (presenter.isLoading()) {
            Date startTime = meetInfo.getStartTime();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (startTime.before(calendar.getTime())) {
                Log.w(TAG, "Schedule meet start date is before now.");
                AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
                builder.setTitle(R.string.invalid_start_time)
                        .setMessage(R.string.start_time_before_now)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false);
                builder.show();
                return;
            }
            // The form is read back before canUpdateMeet checks the repeat rule, so the check sees
            // the edited values.
            collectMeetInfo();
            // When the repeat rule does not validate and neither invitee list holds anything, the
            // screen closes without saving.
            if (canUpdateMeet() || !newInvitees.isEmpty() || !selectedInvitees.isEmpty()) {
                Log.d(TAG, "save: mSelectSaveType={}", saveType);
                // With saveType 10, a recurring meet goes through saveRecurringFromNow and every
                // other meet through updateNormalMeet. saveType 30 goes through
                // saveAllOccurrences, and other values save nothing.
                if (saveType == 10) {
                    if (meetBinder.isRecurringMeet()) {
                        saveRecurringFromNow();
                    } else if (!TextUtils.isEmpty(repeatInfo.getOriginalSessionKey())) {
                        updateNormalMeet();
                    } else {
                        updateNormalMeet();
                    }
                } else if (saveType == 30) {
                    saveAllOccurrences();
                }
            } else {
                onMeetingClosed();
            }
        } else {
            MXAlertDialog.showMessage(getHostActivity(), getString(R.string.meet_edit_not_allowed, presenter.getMeetTitle()), null);
        }
    }

    /**
     * An empty name becomes default_meet_name_format filled with the current user's name. The
     * rrule is written only when an ICalFactory exists; otherwise meetInfo keeps the rrule it had.
     */
    protected void collectMeetInfo() {
        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        String name = meetNameEdit.getText().toString();
        String meetName = TextUtils.isEmpty(name) ? AppContext.getFormattedString(R.string.default_meet_name_format, MyProfileInteractorImpl.getInstance().getCurrentUser().getName()) : name;
        meetInfo.setTopic(meetName);
        meetInfo.setAgenda(agendaEdit.getText().toString());
        ICalFactory factory = AppContext.getInstance().getICalFactory();
        if (factory != null) {
            meetInfo.setRrule(factory.getRepeatParser().serialize(repeatEntity));
        }
        collectSwitches(meetInfo, lockSwitch, autoRecordSwitch, waitingRoomSwitch, passcodeSwitch, allowJoinSwitch);
    }

    /** Reads the form's switches into the meet (the scheduler's switches too). */
    public static void collectSwitches(MeetInfo meetInfo, SwitchCompat lockSwitch, SwitchCompat autoRecordSwitch,
                                       SwitchCompat waitingRoomSwitch, SwitchCompat passcodeSwitch, SwitchCompat allowJoinSwitch) {
        // A missing switch reads as off. Waiting room and passcode also read off when the
        // notification manager is unsupported, which matches onViewCreated hiding those rows in
        // that case.
        meetInfo.setLocked(lockSwitch != null && lockSwitch.isChecked());
        meetInfo.setRecordOption(autoRecordSwitch != null && autoRecordSwitch.isChecked());
        meetInfo.setWaitingRoomChecked(MepCoreManager.getInstance().getNotificationManager().isSupported()
                && waitingRoomSwitch != null && waitingRoomSwitch.isChecked());
        meetInfo.setPasscodeChecked(MepCoreManager.getInstance().getNotificationManager().isSupported()
                && passcodeSwitch != null && passcodeSwitch.isChecked());
        meetInfo.setAllowJoinChecked(allowJoinSwitch.isChecked());
    }

    /**
     * Stops when checkMaxUsers reports the limit reached for the total minus one; otherwise it
     * passes both invitee lists and saveType to presenter.updateMeetWithType.
     */
    private void saveRecurringFromNow() {
        int nInviteesCount = viewModel.getTotalCount() - 1;
        if (ErrorDialogUtil.checkMaxUsers(true, nInviteesCount))
            return;

        if (presenter != null && meetInfo != null && itemListController != null)
            presenter.updateMeetWithType(meetInfo, newInvitees, selectedInvitees, saveType);
    }

    private void showStartAndEndDate() {
        showRepeatEnd(repeatEndText, repeatEntity, timeZoneInfo.getTimeZone());
    }

    /** Shows the repeat rule's end in the row's text, in the meet's zone (the scheduler's Repeat ends row too). */
    public static void showRepeatEnd(TextView repeatEndText, RepeatEntity repeatEntity, TimeZone zone) {
        if (repeatEntity != null && repeatEndText != null) {
            // End type 4 shows repeat_never. Every other type formats the end date in the meet's
            // zone, so those rules need an end date.
            if (repeatEntity.getEndType() == 4) {
                repeatEndText.setText(repeatEndText.getContext().getString(R.string.repeat_never));
            } else {
                repeatEndText.setText(TimeZoneUtils.formatDateTimeInZone(repeatEndText.getContext(),
                        repeatEntity.getEndDate().getTime(), TimeZone.getDefault(), zone));
            }
        }
    }

    /**
     * With saveType 10 and a binder that is recurring or has an original session key, both repeat
     * rows are hidden. Otherwise, with a rule present, frequency 0 shows repeat_never and hides
     * the end row, and any other frequency shows the description, the end row and its date.
     */
    private void showRepeatInfo() {
        if (repeatText == null) {
            return;
        }
        if ((saveType == 10) && (meetBinder.isRecurringMeet() || !TextUtils.isEmpty(meetBinder.getOriginalSessionKey()))) {
            if (repeatRow != null) {
                repeatRow.setVisibility(View.GONE);
            }
            if (repeatEndRow != null) {
                repeatEndRow.setVisibility(View.GONE);
            }
        } else if (repeatEntity != null) {
            String description;
            if (repeatEntity.getFreqType() == 0) {
                description = getString(R.string.repeat_never);
                if (repeatEndRow != null) {
                    repeatEndRow.setVisibility(View.GONE);
                }
            } else {
                description = BinderUtil.getRepeatDescription(repeatEntity);
                if (repeatEndRow != null) {
                    repeatEndRow.setVisibility(View.VISIBLE);
                }
                showStartAndEndDate();
            }
            repeatText.setText(description);
        }
    }

    /**
     * Re-derives the rule's selected days from the start time in the meet's zone through
     * MeetUtil.setSelectDaysFromDate, then repaints. It runs after the start moves to another day,
     * or after a zone change alters how the start reads.
     */
    private void refreshRepeatInfo() {
        if (repeatText == null) {
            return;
        }
        if (repeatEntity != null && timeZoneInfo != null && meetInfo != null) {
            MeetUtil.setSelectDaysFromDate(timeZoneInfo.getTimeZone(), meetInfo.getStartTime().getTime(), repeatEntity);
        }
        showRepeatInfo();
    }

    /**
     * Applies the same user limit check as the other save paths, then hands the listed items and
     * both invitee lists to presenter.saveMeet. Nothing is sent without a presenter, meetInfo and
     * an item list controller.
     */
    protected void updateNormalMeet() {
        int nInviteesCount = viewModel.getTotalCount() - 1;
        Log.d(TAG, "updateNormalMeetInfo: inviteesCount={}", nInviteesCount);

        if (ErrorDialogUtil.checkMaxUsers(true, nInviteesCount))
            return;

        if (presenter != null && meetInfo != null && itemListController != null) {
            presenter.saveMeet(meetInfo, itemListController.getItems(), newInvitees, selectedInvitees);
        }
    }

    /**
     * Parses the binder's rrule into repeatEntity and repaints the repeat rows; with no
     * ICalFactory the rule is left unchanged.
     */
    protected void loadRepeatEntity(UserBinder binder) {
        if (binder == null) {
            return;
        }
        ICalFactory factory = AppContext.getInstance().getICalFactory();
        if (factory != null) {
            repeatEntity = factory.getRepeatParser().parse(binder.getRrule());
            showRepeatInfo();
        }
    }

    /**
     * Like saveRecurringFromNow, but sends the two invitee lists to presenter.saveRepeatMeet,
     * without saveType.
     */
    private void saveAllOccurrences() {
        int nInviteesCount = viewModel.getTotalCount() - 1;
        if (ErrorDialogUtil.checkMaxUsers(true, nInviteesCount))
            return;

        if (presenter != null && meetInfo != null && itemListController != null)
            presenter.saveRepeatMeet(meetInfo, newInvitees, selectedInvitees);
    }

    /**
     * Formats the reminder offset with TimeUtils2.formatDurationText. reminderText is assigned in
     * onViewCreated, so that must have run first.
     */
    protected void updateReminderText(MeetInfo info) {
        if (info == null)
            return;
        long interval = info.getRemindOffset();
        reminderText.setText(TimeUtils2.formatDurationText(getResources(), interval));
    }

    protected void updateSecurityText(MeetInfo info) {
        showSecurity(securityText, info);
    }

    /** Shows the meet's security in the row's text (the scheduler's Security row too). */
    public static void showSecurity(TextView securityText, MeetInfo info) {
        // Account-wide settings go first: enforced private meetings read host only, and guest
        // users read passcode. Only then do the meet's flags decide, with waiting room checked
        // before passcode and host only. A null meet leaves the text as it is.
        if (MepCoreManager.getInstance().getSessionManager().getConnectionManager().isPrivateMeetingEnforced()) {
            securityText.setText(securityText.getResources().getString(R.string.security_host_only));
        } else if (MepCoreManager.getInstance().getSessionManager().getConnectionManager().isGuestUser()) {
            securityText.setText(securityText.getResources().getString(R.string.security_passcode));
        } else if (info != null) {
            if (info.isWaitingRoom()) {
                securityText.setText(R.string.security_waiting_room);
            } else if (info.isPasscodeOnly()) {
                securityText.setText(securityText.getResources().getString(R.string.security_passcode));
            } else if (info.isHostOnly()) {
                securityText.setText(securityText.getResources().getString(R.string.security_host_only));
            } else {
                securityText.setText(securityText.getResources().getString(R.string.security_none));
            }
        }
    }

    /**
     * A null name leaves the previous text in place.
     */
    private void setTimeZoneText(String timeZoneName) {
        if (timeZoneName != null) {
            timeZoneText.setText(timeZoneName);
        }
    }

    /**
     * Stores the binder, rebuilds repeatInfo with only its board id, and points the item list at
     * the binder. itemListController is created in onCreate, so this cannot run before it.
     */
    private void bindMeetBinder(UserBinder meetBinder) {
        this.meetBinder = meetBinder;
        this.repeatInfo = new Board();
        repeatInfo.setObjectId(meetBinder.getBoardId());

        itemListController.setSource(meetBinder);
    }

    /** The editor's meet presenter, for subclasses that keep a presenter of their own. */
    protected MeetPresenter getMeetPresenter() {
        return presenter;
    }

    /**
     * Returns the client_token parcel from the arguments, or null when the fragment has no
     * arguments.
     */
    protected ClientTokens.Token getClientToken() {
        if (super.getArguments() == null) {
            return null;
        }
        return (ClientTokens.Token) getArguments().getParcelable("client_token");
    }

    /**
     * Updates the count view model, then records the removal. A pending contact whose User matches
     * the entity's id and object id is simply dropped from newInvitees. Any other entity becomes a
     * collaborator stub in selectedInvitees for the save paths.
     */
    @Override
    public void onItemRemoved(ContactInfo info) {
        if (info == null) {
            return;
        }
        viewModel.removeMember(info);
        viewModel.fetchAllUsers(null);
        Object item = info.getItem();
        if (item instanceof Entity) {
            BoardCollaborator member = new BoardCollaborator();
            member.setObjectId(((Entity) item).getObjectId());
            member.setItemId(((Entity) item).getId());
            for (ContactInfo contactInfo : newInvitees) {
                Object obj = contactInfo.getItem();
                if (obj instanceof User) {
                    User user = (User) obj;
                    if (user.getId().equals(member.getId()) && user.getObjectId().equals(member.getObjectId())) {
                        // Returning right after the removal leaves the for-each loop before it can
                        // step over the changed list.
                        newInvitees.remove(contactInfo);
                        return;
                    }
                }
            }

            selectedInvitees.add(member);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_session, container, false);
    }

    /**
     * Finds every view and wires its listeners. presenter.attachView comes last, so calls back
     * into this view find the fields assigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            onNavigateBack(v);
        });
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(R.string.edit_meet_title)));
        // The save item uses a custom action view, so the click is set on its button rather than
        // handled through the menu.
        saveMenuItem = toolbar.getMenu().findItem(R.id.menu_save);
        Button saveBtn = saveMenuItem.getActionView().findViewById(R.id.action_button);
        saveBtn.setText(R.string.save);
        saveBtn.setOnClickListener(v -> {
            onSaveClicked(v);
        });

        meetNameEdit = view.findViewById(R.id.meet_name);
        agendaEdit = view.findViewById(R.id.meet_agenda);
        startTimeRow = view.findViewById(R.id.start_time_row);
        startTimeRow.setOnClickListener(this);
        startTimeText = view.findViewById(R.id.start_time_text);
        endTimeRow = view.findViewById(R.id.end_time_row);
        endTimeRow.setOnClickListener(this);
        endTimeText = view.findViewById(R.id.end_time_text);
        repeatRow = view.findViewById(R.id.repeat_row);
        repeatRow.setOnClickListener(this);
        repeatText = view.findViewById(R.id.repeat_text);
        repeatEndRow = view.findViewById(R.id.repeat_end_row);
        repeatEndRow.setOnClickListener(this);
        repeatEndText = view.findViewById(R.id.repeat_end_text);

        // The delete_button view is the one updateFieldsEnabled enables or hides as
        // recurringButton; its clicks reach onDeleteClicked through onClick.
        recurringButton = view.findViewById(R.id.delete_button);
        recurringButton.setOnClickListener(this);

        lockSwitch = view.findViewById(R.id.lock_switch);
        // Reacts only when the switch disagrees with meetInfo, so setChecked calls that already
        // match do nothing. Turning it on selects host only and clears the other security flags;
        // turning it off clears host only alone.
        lockSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (meetInfo != null && checked != meetInfo.isHostOnly()) {
                if (checked) {
                    setSecurity(meetInfo, 4);
                } else {
                    meetInfo.setHostOnly(false);
                }
                updateSecurityText(meetInfo);
            }
        });
        recordHintText = view.findViewById(R.id.record_hint_text);
        autoRecordSwitch = view.findViewById(R.id.auto_record_switch);
        View autoRecordLayout = view.findViewById(R.id.auto_record_layout);
        // The auto record row shows only when presenter.isMeetEditable() is true. When
        // presenter.canJoin() is true, recording is forced on and the switch is locked. Otherwise
        // it starts off and editable until setSession applies the saved state.
        boolean autoRecordVisible = presenter.isMeetEditable();
        autoRecordLayout.setVisibility(autoRecordVisible ? View.VISIBLE : View.GONE);
        Log.d(TAG, "MeetFlowEditFragment isAutoRecordMeetEnable = {}", presenter.canJoin());
        if (presenter.canJoin()) {
            recordHintText.setText(getString(R.string.auto_record_enforced));
            recordHintText.setEnabled(false);
            autoRecordSwitch.setEnabled(false);
            autoRecordSwitch.setChecked(true);
        } else {
            autoRecordSwitch.setChecked(false);
            autoRecordSwitch.setEnabled(true);
            recordHintText.setEnabled(true);
            recordHintText.setText(getString(R.string.auto_record_hint));
        }

        allowJoinSwitch = view.findViewById(R.id.allow_join_switch);
        waitingRoomSwitch = view.findViewById(R.id.waiting_room_switch);

        View waitingRoomLayout = view.findViewById(R.id.waiting_room_layout);
        // The waiting room and passcode rows are shown only when the notification manager reports
        // support.
        waitingRoomLayout.setVisibility(MepCoreManager.getInstance().getNotificationManager().isSupported() ? View.VISIBLE : View.GONE);
        passcodeSwitch = view.findViewById(R.id.passcode_switch);
        View passcodeLayout = view.findViewById(R.id.passcode_layout);
        passcodeLayout.setVisibility(MepCoreManager.getInstance().getNotificationManager().isSupported() ? View.VISIBLE : View.GONE);
        contactsLayout = view.findViewById(R.id.contacts_layout);
        // The list gets its container here and starts empty and editable; showMembers fills it
        // later.
        itemListController.setContainer(contactsLayout);
        itemListController.setItems(null, true);

        timeZoneRow = view.findViewById(R.id.time_zone_row);
        timeZoneRow.setOnClickListener(this);
        timeZoneText = view.findViewById(R.id.time_zone_text);

        reminderRow = view.findViewById(R.id.reminder_row);
        reminderRow.setOnClickListener(this);
        reminderText = view.findViewById(R.id.reminder_text);

        securityRow = view.findViewById(R.id.security_row);
        securityRow.setOnClickListener(this);
        securityText = view.findViewById(R.id.security_text);

        // Guest users get no reminder row.
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isGuestUser()) {
            if (reminderRow != null) {
                reminderRow.setVisibility(View.GONE);
            }
        }

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            EntityVO vo = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            meetBinder = new UserBinder();
            meetBinder.setItemId(vo.getItemId());
            meetBinder.setObjectId(vo.getObjectId());
            saveType = getArguments().getInt("RecurringMeetSaveType", 10);
        }

        itemListController = new ItemListController(getHostActivity(), meetBinder, 2, this);
        itemListController.setKind(saveType);

        presenter = new MeetFlowEditPresenter();
        // loadBinder receives the stub, which holds only the item and object ids.
        presenter.loadBinder(meetBinder);
        presenter.setMeetType(saveType);

        viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.create(AppContext.getApplication()))
                .get(MembersCountViewModel.class);
    }

    private void onNavigateBack(View v) {
        // Does nothing once the fragment has no host activity; otherwise it uses the activity's
        // back handling.
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
