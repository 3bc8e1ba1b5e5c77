/*
 * Lets the user choose whether a meet's repeating never ends or ends on a picked date, working on
 * one RepeatEntity read in onCreate. onCreate takes the entity, the meet's start time and its time
 * zone from the arguments, with fallbacks. onViewCreated wires the two rows, and every change to
 * the entity is followed by updateViews, which redraws the checks and the date. Leaving by back or
 * by the home button passes the entity to MeetFlowRepeatFragment.finishWithEntity, which returns
 * it to the caller and finishes the activity.
 */
package repeat;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.util.Calendar;
import java.util.TimeZone;

import app.page.BaseActivity;
import app.page.BaseFragment;
import app.res.R;
import app.util.TimeZoneUtils;
import parcel.ParcelUtils;

/**
 * Picks when a meet's repeating ends: never (RepeatEntity.END_NEVER) or on a date picked no
 * earlier than the meet's start (END_BY_DATE, the end of that day in the meet's zone). The entity
 * comes in under "RepeatEntity" with "extra_schedule_meet_start_time" and "extra_timezone", and
 * goes back under "RepeatEntity" when the screen is left.
 */
public class MeetFlowRepeatEndFragment extends BaseFragment implements View.OnClickListener, BaseActivity.ActionListener {
    /**
     * Never null after onCreate, because a missing or null argument gives a new entity.
     */
    private RepeatEntity repeatEntity;
    /**
     * The meet's start in epoch milliseconds, 0 when there are no arguments. It is the picker's
     * first date when no end date is set, and it is always the picker's minimum date.
     */
    private long startTime;
    /**
     * The zone in which the picked day becomes an end time; it is the device default when none is
     * given.
     */
    private TimeZone timeZone;
    /**
     * Kept from onCreateView so updateViews can find the rows; updateViews therefore can't run
     * before the view exists.
     */
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            Parcelable parcelable = args.getParcelable("RepeatEntity");
            repeatEntity = parcelable != null ? (RepeatEntity) ParcelUtils.unwrap(parcelable) : null;
            startTime = args.getLong("extra_schedule_meet_start_time");
            timeZone = (TimeZone) args.getSerializable("extra_timezone");
        }
        if (repeatEntity == null) {
            repeatEntity = new RepeatEntity();
        }
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_meet_repeat_end, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MeetFlowRepeatFragment.setUpToolbar(this, view.findViewById(R.id.repeat_end_toolbar));
        view.findViewById(R.id.repeat_end_never_row).setOnClickListener(this);
        view.findViewById(R.id.repeat_end_date_row).setOnClickListener(this);
        updateViews();
    }

    private void updateViews() {
        // An END_BY_DATE type with no date still counts as never, so the date formatting below
        // never reads a null date.
        boolean never = repeatEntity.getEndType() == RepeatEntity.END_NEVER || repeatEntity.getEndDate() == null;
        rootView.findViewById(R.id.repeat_end_never_check).setVisibility(never ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.repeat_end_date_check).setVisibility(never ? View.GONE : View.VISIBLE);
        TextView dateText = rootView.findViewById(R.id.repeat_end_date_text);
        // Formats the end time for the meet's zone, passing the device's default zone alongside
        // it.
        dateText.setText(never ? "" : TimeZoneUtils.formatDateTimeInZone(getContext(),
                repeatEntity.getEndDate().getTime(), TimeZone.getDefault(), timeZone));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.repeat_end_never_row) {
            repeatEntity.setEndType(RepeatEntity.END_NEVER);
            repeatEntity.setEndDate(null);
            updateViews();
        } else if (v.getId() == R.id.repeat_end_date_row) {
            // The calendar uses the meet's zone, so the picker's year, month and day are those of
            // the meet's zone rather than the device's.
            final Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTimeInMillis(repeatEntity.getEndDate() != null ? repeatEntity.getEndDate().getTime() : startTime);
            DatePickerDialog dialog = new DatePickerDialog(requireContext(), (picker, year, month, day) -> {
                // Takes the picker's year, 0-based month and day and sets the time to 23:59:59 in
                // the meet's zone.
                calendar.set(year, month, day, 23, 59, 59);
                repeatEntity.setEndType(RepeatEntity.END_BY_DATE);
                repeatEntity.setEndDate(calendar.getTime());
                updateViews();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Days before the meet's start can't be picked; when startTime is 0 because the
            // argument is missing, the minimum is the epoch.
            dialog.getDatePicker().setMinDate(startTime);
            dialog.show();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back always returns the entity with RESULT_OK, whether or not it changed, and reports
        // the press as handled.
        MeetFlowRepeatFragment.finishWithEntity(this, repeatEntity);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, which setUpToolbar enables, ends the screen the same way back
        // does.
        if (item.getItemId() == android.R.id.home) {
            MeetFlowRepeatFragment.finishWithEntity(this, repeatEntity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
