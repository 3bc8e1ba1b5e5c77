package com.belrazo.mepsdk.account;

import com.belrazo.binder.ui.meet.ring.MeetRingActivity;

/**
 * The screen that rings for an incoming meet of another signed-in account (activity code 22,
 * CallActivity.createIntent with an account id): the meet comes as its board's ids
 * ("MeetBinderObjectVO"), and it rings as MeetRingActivity does.
 */
public class MultiMeetRingActivity extends MeetRingActivity {
}
