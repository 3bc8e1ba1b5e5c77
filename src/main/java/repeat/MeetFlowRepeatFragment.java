/*
 * Lists the five repeat frequencies, marks the entity's current one and lets the user pick
 * another, then returns the entity when the screen is left. After each tap, bindOptions rebuilds
 * every row from the entity, so the check mark always follows the entity. The two static helpers,
 * setUpToolbar and finishWithEntity, are shared with MeetFlowRepeatEndFragment, so both screens
 * set up the toolbar and return their result the same way.
 */
package repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.util.ArrayList;

import app.media2.BinderUtil;
import app.page.BaseActivity;
import app.page.BaseFragment;
import app.res.R;
import parcel.ParcelUtils;

/**
 * Picks how a meet repeats: never, daily, weekly, monthly or yearly (RepeatEntity freqType 0 to
 * 4). The entity comes in under "RepeatEntity" and goes back under "RepeatEntity" when the screen is left.
 */
public class MeetFlowRepeatFragment extends BaseFragment implements BaseActivity.ActionListener {
    /**
     * Never null after onCreate; each tap edits it in place, and finishWithEntity sends it back.
     */
    private RepeatEntity repeatEntity;
    private LinearLayout optionList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            Parcelable parcelable = args.getParcelable("RepeatEntity");
            repeatEntity = parcelable != null ? (RepeatEntity) ParcelUtils.unwrap(parcelable) : null;
        }
        if (repeatEntity == null) {
            repeatEntity = new RepeatEntity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meet_repeat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpToolbar(this, view.findViewById(R.id.repeat_toolbar));
        optionList = view.findViewById(R.id.repeat_option_list);
        bindOptions();
    }

    private void bindOptions() {
        optionList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // One row per frequency from 0 to 4, each labelled by BinderUtil.getFrequencyLabel.
        for (int freq = 0; freq <= 4; freq++) {
            View row = inflater.inflate(R.layout.item_meet_repeat_option, optionList, false);
            ((TextView) row.findViewById(R.id.repeat_option_label)).setText(BinderUtil.getFrequencyLabel(freq));
            row.findViewById(R.id.repeat_option_check).setVisibility(repeatEntity.getFreqType() == freq ? View.VISIBLE : View.GONE);
            // Copied into a final local because the lambda can't capture the loop variable, which
            // keeps changing.
            final int chosen = freq;
            row.setOnClickListener(v -> {
                // Tapping the frequency that is already set keeps the chosen days; only a change
                // clears them.
                if (repeatEntity.getFreqType() != chosen) {
                    repeatEntity.setFreqType(chosen);
                    // Without days the rule repeats on the start's own weekday or day of month.
                    repeatEntity.setSelectDays(new ArrayList<>());
                }
                // Rebuilds all five rows so the check moves to the tapped one. For example,
                // tapping weekly while daily is set hides daily's check and shows weekly's.
                bindOptions();
            });
            optionList.addView(row);
        }
    }

    /**
     * Makes the toolbar the activity's action bar, shows the up arrow and turns on the fragment's
     * options menu, so the up tap reaches onOptionsItemSelected as android.R.id.home. The cast
     * needs an AppCompatActivity host; a fragment with no activity does nothing here.
     */
    static void setUpToolbar(BaseFragment fragment, Toolbar toolbar) {
        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                fragment.setHasOptionsMenu(true);
            }
        }
    }

    /**
     * Wraps the entity with ParcelUtils under "RepeatEntity", sets RESULT_OK and finishes the
     * host. The fragment must be attached, since getActivity is used without a null check.
     */
    static void finishWithEntity(BaseFragment fragment, RepeatEntity entity) {
        Intent intent = new Intent();
        intent.putExtra("RepeatEntity", ParcelUtils.wrap(entity));
        fragment.getActivity().setResult(Activity.RESULT_OK, intent);
        fragment.getActivity().finish();
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true marks the back press as handled once the result is set.
        finishWithEntity(this, repeatEntity);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithEntity(this, repeatEntity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
