package com.belrazo.mepsdk.waiting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.model2.UserBinder;
import app.page.BaseActivity;
import app.res.R;
import meeting.join.JoinMeetingData;

/**
 * Holds the waiting room (WaitingRoomFragment) of a meeting until the host lets the user in; back
 * asks the fragment to confirm leaving.
 */
public class WaitingRoomActivity extends BaseActivity {

    /** Opens the waiting room of the meet, with the join request's data. */
    public static void start(Context context, JoinMeetingData joinData, UserBinder meet) {
        Intent intent = new Intent(context, WaitingRoomActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("meet", meet);
        intent.putExtra("join_meeting_data", joinData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_room);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.waiting_room_container, WaitingRoomFragment.Companion.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.waiting_room_container);
        if (fragment instanceof WaitingRoomFragment) {
            ((WaitingRoomFragment) fragment).confirmLeave();
        } else {
            super.onBackPressed();
        }
    }
}
