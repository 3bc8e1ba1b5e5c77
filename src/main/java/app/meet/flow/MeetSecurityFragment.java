/*
 * A settings screen that keeps one chosen meet security type: tapping a row sets it, a check mark
 * follows it, and both back and the toolbar's up arrow end the host activity with the choice as an
 * OK result. The arguments are read under the same keys the result is written with, so a result
 * can be passed back in as the arguments of a later visit.
 */
package app.meet.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dialog.AlertDialogBuilder;
import app.page.BaseActivity;
import app.page.BaseFragment;
import app.res.R;

/**
 * Picks a meet's security type and returns it under "arg_security_type": 1 no security, 2 waiting
 * room, 3 password protected, 4 private meeting. For a recurring meet ("is_recurrent_meeting"),
 * choosing no security raises the recurring-meet notice once; whether it was raised goes back
 * under "has_popped_up_waiting_room_recommended". Leaving the screen returns the current choice.
 */
public class MeetSecurityFragment extends BaseFragment implements View.OnClickListener, BaseActivity.ActionListener {
    /**
     * Parallel to CHECK_IDS: index i is security type i + 1 in both arrays, so reordering one
     * without the other puts the check mark on the wrong row.
     */
    private static final int[] ROW_IDS = {R.id.security_none_row, R.id.security_waiting_room_row,
            R.id.security_password_row, R.id.security_private_row};
    private static final int[] CHECK_IDS = {R.id.security_none_check, R.id.security_waiting_room_check,
            R.id.security_password_check, R.id.security_private_check};

    /**
     * Type 1, no security, stays when there are no arguments or no stored type.
     */
    private int securityType = 1;
    private boolean hasShownWaitingRoomHint;
    private boolean isRecurring;
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            securityType = args.getInt("arg_security_type", 1);
            hasShownWaitingRoomHint = args.getBoolean("has_popped_up_waiting_room_recommended", false);
            isRecurring = args.getBoolean("is_recurrent_meeting", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept so updateChecks can reach the check views; it is null until the view is made.
        return rootView = inflater.inflate(R.layout.fragment_meet_security, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.security_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when there is an action bar, so the up arrow
                // reaches onOptionsItemSelected only then.
                setHasOptionsMenu(true);
            }
        }
        for (int id : ROW_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Shows the check for the type read in onCreate before any tap.
        updateChecks();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < ROW_IDS.length; i++) {
            if (v.getId() == ROW_IDS[i]) {
                // Only a matching row sets the type: the third row, security_password_row at index
                // 2, gives type 3, and a view outside ROW_IDS leaves the type unchanged.
                securityType = i + 1;
            }
        }
        updateChecks();
        // The notice needs all three: no security picked, a recurring meet, and no earlier
        // showing, which counts a showing from a previous visit whose flag came back in the
        // arguments. Setting the flag right after means later taps skip it.
        if (securityType == 1 && isRecurring && !hasShownWaitingRoomHint) {
            new AlertDialogBuilder(requireContext())
                    .setTitle(R.string.recurring_meet_security_title)
                    .setMessage(R.string.recurring_meet_security_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            hasShownWaitingRoomHint = true;
        }
    }

    private void updateChecks() {
        // Before onCreateView there are no views to update.
        if (rootView == null) {
            return;
        }
        for (int i = 0; i < CHECK_IDS.length; i++) {
            // Exactly one check shows for a type from 1 to 4; any other value hides all four.
            rootView.findViewById(CHECK_IDS[i]).setVisibility(securityType == i + 1 ? View.VISIBLE : View.GONE);
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("arg_security_type", securityType);
        intent.putExtra("has_popped_up_waiting_room_recommended", hasShownWaitingRoomHint);
        // The result is RESULT_OK even when the choice did not change, and the fragment must still
        // be attached to an activity here.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public boolean handleBackPressed() {
        finishWithResult();
        // Returning true consumes the back press, so the activity ends only through
        // finishWithResult and always carries a result.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
