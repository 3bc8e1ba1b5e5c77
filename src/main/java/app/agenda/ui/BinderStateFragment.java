/*
 * Runs the schedule-meet form as a passive view over MeetingSchedulePresenter. onCreate turns the
 * arguments into the start time, an optional UserBinder and the first invitee contacts, then
 * initializes the presenter. onViewCreated binds the rows and attaches the view, and the
 * showMeetInfo callback sets the MeetInfo that the rows, launchers and save read afterwards. Each
 * row opens a screen through a result launcher, and that result updates meetInfo or repeatEntity
 * and redraws only the affected text. Save gathers the form into meetInfo and hands it, with the
 * invitee list and binder, to presenter.showDetails.
 */
package app.agenda.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.contact.ContactInfo;
import app.contact.MeetInfo;
import app.core.ICalFactory;
import app.interactor.AppContext;
import app.media2.BinderUtil;
import app.meet.flow.MeetFlowEditFragment;
import app.meet.flow.MeetSecurityFragment;
import app.meet.flow.RemindMeFragment;
import app.model2.UserBinder;
import app.page.BaseFragment;
import app.res.R;
import app.util.TimeUtils2;
import app.util.TimeZoneUtils;
import parcel.ParcelUtils;
import repeat.MeetFlowRepeatFragment;

/**
 * The screen that schedules a new meet (Navigator.navigateToMeetScheduler): the meet's name, agenda,
 * start time, repeat rule, reminder and invitees, sent through MeetingSchedulePresenter. The time
 * slot comes from the "schedule_time" argument (the next half hour of that day), whose start the
 * time picker moves; "UserBinderVO" names the binder the meet is scheduled from, and "invitees"
 * the members it is scheduled with, to whom the invitee list's picker adds. The repeat end, time
 * zone and security rows and the switches act as the editor's (MeetFlowEditFragment's), through its code.
 */
public class BinderStateFragment extends BaseFragment implements MeetingScheduleView {

    /**
     * Initialized in onCreate, attached once the views exist, and detached and then cleaned up in
     * onDestroy.
     */
    private final MeetingSchedulePresenter presenter = new MeetingSchedulePresenter();
    /**
     * Null until showMeetInfo runs; the row handlers, launchers and schedule all dereference it,
     * so they depend on that callback having arrived.
     */
    private MeetInfo meetInfo;
    /**
     * Stays null unless the arguments carry UserBinderVO, and is passed as is to showDetails.
     */
    private UserBinder binder;
    /**
     * The repeat rule being edited. A freqType of 0 shows as repeat_never and hides the repeat end
     * row. The repeat and repeat end results replace it whole, and save serializes it into the
     * rrule.
     */
    private RepeatEntity repeatEntity = new RepeatEntity();
    /** The members the meet is scheduled with ("invitees"), invited once it is scheduled. */
    private final List<ContactInfo> invitees = new ArrayList<>();
    private TextView meetNameEdit;
    private TextView agendaEdit;
    private TextView repeatText;
    private TextView reminderText;
    private TextView startTimeText;
    private TextView endTimeText;
    private View repeatEndRow;
    private TextView repeatEndText;
    private TextView timeZoneText;
    private TextView securityText;
    /**
     * Whether the security screen reported showing its waiting-room recommendation; the flag goes
     * back to that screen on its next open.
     */
    private boolean hasShownWaitingRoomHint;
    /** The invitees shown, with the header whose button opens the contact picker. */
    private ItemListController inviteeList;

    /**
     * Launchers are registered in field initializers so that they exist before the fragment is
     * created, as registerForActivityResult requires. Each one ignores cancelled results and
     * results without data.
     */
    private final ActivityResultLauncher<Intent> repeatOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Parcelable parcelable = result.getData().getExtras().getParcelable("RepeatEntity");
            repeatEntity = (RepeatEntity) ParcelUtils.unwrap(parcelable);
            showRepeatInfo();
        }
    });

    /**
     * Repeat end results replace repeatEntity the same way the repeat screen's results do.
     */
    private final ActivityResultLauncher<Intent> repeatEndLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            repeatEntity = (RepeatEntity) ParcelUtils.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            showRepeatInfo();
        }
    });

    /**
     * A new zone changes how the times and the repeat end are formatted, so both are redrawn.
     */
    private final ActivityResultLauncher<Intent> timeZoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            meetInfo.setTimezone(((TimeZoneItem) result.getData().getExtras().getSerializable("data")).getName());
            showTimes();
            showRepeatInfo();
        }
    });

    /**
     * The security screen returns both the hint flag and the security type; MeetFlowEditFragment's
     * helpers apply the type and show it.
     */
    private final ActivityResultLauncher<Intent> securityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            hasShownWaitingRoomHint = result.getData().getExtras().getBoolean("has_popped_up_waiting_room_recommended");
            MeetFlowEditFragment.setSecurity(meetInfo, result.getData().getExtras().getInt("arg_security_type"));
            MeetFlowEditFragment.showSecurity(securityText, meetInfo);
        }
    });

    /**
     * Stores the picked reminder offset and shows it formatted as a duration.
     */
    private final ActivityResultLauncher<Intent> remindLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            meetInfo.setRemindOffset(result.getData().getExtras().getLong("remind_me_offset"));
            reminderText.setText(TimeUtils2.formatDurationText(getResources(), meetInfo.getRemindOffset()));
        }
    });

    /**
     * Picked contacts are appended to the shown invitee list; schedule later reads that list, not
     * the invitees field.
     */
    private final ActivityResultLauncher<Intent> inviteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            List<ContactInfo> picked = result.getData().getParcelableArrayListExtra("contacts");
            inviteeList.appendNewItems(picked, true);
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a schedule_time argument, the current time is used.
        long scheduleTime = System.currentTimeMillis();
        if (getArguments() != null) {
            scheduleTime = getArguments().getLong("schedule_time", scheduleTime);
            if (getArguments().containsKey("UserBinderVO")) {
                // Only the item and object ids are copied into a fresh UserBinder.
                EntityVO vo = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
                binder = new UserBinder();
                binder.setItemId(vo.getItemId());
                binder.setObjectId(vo.getObjectId());
            }
            if (getArguments().containsKey("invitees")) {
                List<EntityVO> members = ParcelUtils.unwrap(getArguments().getParcelable("invitees"));
                // Members of other VO types are skipped; each kept member becomes a ContactInfo
                // through createFromUser.
                for (EntityVO member : members) {
                    if (member instanceof BinderMemberVO) {
                        invitees.add(ContactInfo.createFromUser(((BinderMemberVO) member).toBinderMember()));
                    } else if (member instanceof UserObjectVO) {
                        invitees.add(ContactInfo.createFromUser(((UserObjectVO) member).toUserObject()));
                    }
                }
            }
        }
        // Runs even without arguments, using the current time.
        presenter.initialize(scheduleTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_session, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidx.appcompat.widget.Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.Schedule_Meet);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());
        // Save is a button inside the toolbar menu item's action view, not a menu item callback.
        Button saveBtn = toolbar.getMenu().findItem(R.id.menu_save).getActionView().findViewById(R.id.action_button);
        saveBtn.setText(R.string.save);
        saveBtn.setOnClickListener(v -> schedule());
        meetNameEdit = view.findViewById(R.id.meet_name);
        agendaEdit = view.findViewById(R.id.meet_agenda);
        repeatText = view.findViewById(R.id.repeat_text);
        reminderText = view.findViewById(R.id.reminder_text);
        startTimeText = view.findViewById(R.id.start_time_text);
        endTimeText = view.findViewById(R.id.end_time_text);
        repeatEndRow = view.findViewById(R.id.repeat_end_row);
        repeatEndText = view.findViewById(R.id.repeat_end_text);
        timeZoneText = view.findViewById(R.id.time_zone_text);
        securityText = view.findViewById(R.id.security_text);
        // a new meet has nothing to delete
        view.findViewById(R.id.delete_button).setVisibility(View.GONE);
        // The repeat end and time zone screens open through the editor's helpers with this form's
        // launchers, so their results come back here.
        repeatEndRow.setOnClickListener(v -> MeetFlowEditFragment.openRepeatEnd(getHostActivity(), repeatEndLauncher, repeatEntity, meetInfo, zone()));
        view.findViewById(R.id.time_zone_row).setOnClickListener(v -> MeetFlowEditFragment.openTimeZones(getHostActivity(), timeZoneLauncher, meetInfo));
        // The security screen is also told whether the meet repeats, that is, whether freqType is
        // other than 0.
        view.findViewById(R.id.security_row).setOnClickListener(v -> UiUtils.launchStackActivity(getHostActivity(), securityLauncher,
                Navigator.getActivityClass(8), MeetSecurityFragment.class.getName(), MeetFlowEditFragment.securityArgs(meetInfo, hasShownWaitingRoomHint, repeatEntity.getFreqType() != 0)));
        view.findViewById(R.id.start_time_row).setOnClickListener(v -> pickStartTime());
        // onItemAction opens InviteActivity with the contacts already in the list, and
        // inviteLauncher appends whatever it returns.
        inviteeList = new ItemListController(getHostActivity(), 0, false, new ItemListController.ItemListener() {
            @Override
            public void onItemRemoved(ContactInfo contact) {
            }

            @Override
            public void onItemAction(View v) {
                inviteLauncher.launch(InviteActivity.buildIntent(getHostActivity(), inviteeList.getItems(), true, false, 22));
            }
        });
        inviteeList.setContainer(view.findViewById(R.id.contacts_layout));
        // Seeds the list with the invitees read from the arguments.
        inviteeList.setItems(invitees, true);
        view.findViewById(R.id.repeat_row).setOnClickListener(v -> {
            // The repeat screen gets the current rule, the start time in milliseconds and the
            // meet's zone; its result arrives in repeatOptionLauncher.
            Bundle bundle = new Bundle();
            bundle.putParcelable("RepeatEntity", ParcelUtils.wrap(repeatEntity));
            bundle.putLong("startTime", meetInfo.getStartTime().getTime());
            bundle.putSerializable("extra_timezone", zone());
            UiUtils.launchStackActivity(getHostActivity(), repeatOptionLauncher, Navigator.getActivityClass(8), MeetFlowRepeatFragment.class.getName(), bundle);
        });
        view.findViewById(R.id.reminder_row).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putLong("remind_me_offset", meetInfo.getRemindOffset());
            UiUtils.launchStackActivity(getHostActivity(), remindLauncher, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), bundle);
        });
        // Attached last, after every view field is assigned, so presenter callbacks such as
        // showMeetInfo find the text views ready.
        presenter.attachView(this);
    }

    /** The time picker moves the start to the hour and minute picked on the same day; the meet keeps its length. */
    private void pickStartTime() {
        // The calendar is in the meet's zone, so the picker's hours and the new start follow that
        // zone rather than the device's.
        Calendar start = Calendar.getInstance(zone());
        start.setTime(meetInfo.getStartTime());
        // The length is measured before the start moves. For example, 10:00 to 10:30 picked as
        // 14:15 becomes 14:15 to 14:45 on the same date. The old start's seconds and milliseconds
        // are kept, and the final false argument opens the picker in 12-hour mode.
        TimePickerDialog picker = TimePickerDialog.newInstance((dialog, hour, minute, second) -> {
            long length = meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime();
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, minute);
            meetInfo.setStartTime(start.getTime());
            meetInfo.setEndTime(new Date(start.getTimeInMillis() + length));
            showTimes();
        }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), false);
        DialogUtils.showDialogFragment(this, picker, "Timepickerdialog");
    }

    /** The meet's time zone, in which its times show and are picked. */
    private TimeZone zone() {
        return TimeZoneUtils.createZoneInfo(meetInfo.getTimezone()).getTimeZone();
    }

    private void showTimes() {
        // Each time is formatted with both the device's default zone and the meet's zone, and the
        // zone row shows the meet's zone name.
        startTimeText.setText(TimeZoneUtils.formatDateTimeInZoneWithFlags(getHostActivity(), meetInfo.getStartTime().getTime(), TimeZone.getDefault(), zone()));
        endTimeText.setText(TimeZoneUtils.formatDateTimeInZoneWithFlags(getHostActivity(), meetInfo.getEndTime().getTime(), TimeZone.getDefault(), zone()));
        timeZoneText.setText(meetInfo.getTimeZoneName());
    }

    /** The repeat rule, and its end as the editor shows it (the end row only for a repeating meet). */
    private void showRepeatInfo() {
        repeatText.setText(repeatEntity.getFreqType() == 0 ? getString(R.string.repeat_never) : BinderUtil.getRepeatDescription(repeatEntity));
        repeatEndRow.setVisibility(repeatEntity.getFreqType() == 0 ? View.GONE : View.VISIBLE);
        MeetFlowEditFragment.showRepeatEnd(repeatEndText, repeatEntity, zone());
    }

    /** Sends the form: the name (the default name when blank), agenda, repeat rule, time zone, security and switches. */
    private void schedule() {
        // A blank name becomes default_meet_name_format filled with the signed-in user's name.
        String name = meetNameEdit.getText().toString();
        meetInfo.setTopic(TextUtils.isEmpty(name) ? AppContext.getFormattedString(R.string.default_meet_name_format, app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getName()) : name);
        meetInfo.setAgenda(agendaEdit.getText().toString());
        ICalFactory factory = AppContext.getInstance().getICalFactory();
        // Without an ICalFactory, the rrule on meetInfo is left unchanged.
        if (factory != null) {
            meetInfo.setRrule(factory.getRepeatParser().serialize(repeatEntity));
        }
        // Switch states are read from the current view at the moment of saving.
        MeetFlowEditFragment.collectSwitches(meetInfo, getView().findViewById(R.id.lock_switch), getView().findViewById(R.id.auto_record_switch),
                getView().findViewById(R.id.waiting_room_switch), getView().findViewById(R.id.passcode_switch), getView().findViewById(R.id.allow_join_switch));
        // Inviters are passed as null, and binder is null when no UserBinderVO argument was given.
        presenter.showDetails(meetInfo, inviteeList.getItems(), binder, null);
    }

    @Override
    public void onMeetScheduled() {
    }

    @Override
    public void showMeetInfo(MeetInfo meet, String yourName) {
        meetInfo = meet;
        // a new meet has no reminder until one is picked
        meetInfo.setRemindOffset(-1);
        reminderText.setText(TimeUtils2.formatDurationText(getResources(), meetInfo.getRemindOffset()));
        // Whatever zone the presenter's meet carried is replaced by the device's default zone id
        // before the times, repeat and security rows render.
        meetInfo.setTimezone(TimeZoneUtils.getDefaultZoneId());
        showTimes();
        showRepeatInfo();
        MeetFlowEditFragment.showSecurity(securityText, meetInfo);
    }

    @Override
    public void refreshContacts(List<ContactInfo> contactList) {
    }

    @Override
    public void updateContacts(List<ContactInfo> pendingContacts) {
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        com.belrazo.binder.ui.util.DialogUtils.showError(getHostActivity(), errorCode, errorMsg);
    }

    @Override
    public void close() {
        // When there is no host activity, nothing is closed.
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // The view is detached before the presenter's cleanup runs, and the base class's onDestroy
        // comes last.
        presenter.detachView();
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
