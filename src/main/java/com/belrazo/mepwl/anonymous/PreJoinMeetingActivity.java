/*
 * Hosts the screen shown before joining a meeting. The static start helpers pack the meeting,
 * domain, URI, page id and two meeting flags into the launch intent. onCreate and onNewIntent read
 * page_id and show either InfoInputBeforeJoinMeetingFragment (0) or SsoLoginFragment (1), each
 * given the whole extras bundle as its arguments. A local broadcast with action
 * "action_anonymous_join_close" ends the activity, so any component in the process can close it.
 */
package com.belrazo.mepwl.anonymous;

import app.contacts.view.InfoInputBeforeJoinMeetingFragment;
import app.model2.UserBinder;
import app.page.BaseActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.vo.UserBinderVO;
import app.res.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import parcel.ParcelUtils;

public class PreJoinMeetingActivity extends BaseActivity {
	/**
	 * Finishes this activity on the "action_anonymous_join_close" broadcast. Registered in
	 * onCreate and unregistered in onDestroy through LocalBroadcastManager.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_anonymous_join_close")) {
				finish();
			}
		}
	};

	/**
	 * meet is copied into a UserBinderVO and wrapped through ParcelUtils so it can travel as a
	 * Parcelable. A null meet, an empty domain and a null uri are left out of the bundle rather
	 * than stored, so the fragments must treat "meet", "domain" and "arg_uri" as optional. page_id
	 * and both flags are always written.
	 */
	public static void start(Context context, String domain, Uri uri,
			UserBinder meet, int pageId, boolean isMeetingPasswordEnabled,
			boolean isWaitingRoomEnabled) {
		Intent intent = new Intent(context, PreJoinMeetingActivity.class);
		Bundle bundle = new Bundle();
		if (meet != null) {
			UserBinderVO userBinderVO = new UserBinderVO();
			userBinderVO.copyFrom(meet);
			bundle.putParcelable("meet", ParcelUtils.wrap(userBinderVO));
		}
		if (!TextUtils.isEmpty(domain)) {
			bundle.putString("domain", domain);
		}
		if (uri != null) {
			bundle.putParcelable("arg_uri", uri);
		}
		bundle.putInt("page_id", pageId);
		bundle.putBoolean("is_meeting_password_enabled", isMeetingPasswordEnabled);
		bundle.putBoolean("is_waiting_room_enabled", isWaitingRoomEnabled);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Page 0, the info-input page, carries the meeting with its password and waiting-room flags.
	 */
	public static void startWithBinder(Context context, String domain, Uri uri, UserBinder meet,
			boolean isMeetingPasswordEnabled, boolean isWaitingRoomEnabled) {
		start(context, domain, uri, meet, 0,
				isMeetingPasswordEnabled, isWaitingRoomEnabled);
	}

	/**
	 * Page 1, the login page; no meeting is passed and both flags are false.
	 */
	public static void startGuideToLogin(Context context, String domain, Uri uri) {
		start(context, domain, uri, null, 1, false, false);
	}

	/**
	 * The entry count is read once before the loop, and each entry is popped synchronously; with
	 * zero entries nothing happens.
	 */
	private void popAllFragments() {
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		for (int i = 0; i < count; i++) {
			fm.popBackStackImmediate();
		}
	}

	/**
	 * If a fragment with this tag already exists, the back stack is cleared first. A fresh
	 * SsoLoginFragment then replaces whatever is in R.id.content under that tag, and the
	 * transaction is not added to the back stack.
	 */
	private void showGuideToLoginFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("GuideToLoginBeforeJoinMeetingFragment");
		if (fragment != null) {
			popAllFragments();
		}
		fragment = SsoLoginFragment.Companion.newInstance();
		// getIntent() returns the intent set by onNewIntent, so a relaunch passes its own meeting
		// and flags to the new fragment rather than the first launch's.
		fragment.setArguments(this.getIntent().getExtras());
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.content, fragment, "GuideToLoginBeforeJoinMeetingFragment")
				.commit();
	}

	private void showInfoInputFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("InfoInputBeforeJoinMeetingFragment");
		if (fragment != null) {
			popAllFragments();
		}
		fragment = InfoInputBeforeJoinMeetingFragment.newInstance();
		fragment.setArguments(this.getIntent().getExtras());
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.content, fragment, "InfoInputBeforeJoinMeetingFragment")
				.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter("action_anonymous_join_close");
		// Paired with the unregister in onDestroy; without it, LocalBroadcastManager would keep
		// the receiver, and with it the finished activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
		setContentView(R.layout.pre_join_meeting_act);

		// page 0: info input, page 1: guide to login
		int pageId = getIntent().getIntExtra("page_id", 0);
		// This runs on every onCreate, including recreation with savedInstanceState, so a restored
		// fragment is found by tag and replaced by a new instance. A page_id other than 0 or 1
		// shows no fragment.
		if (pageId == 0) {
			showInfoInputFragment();

		} else if (pageId == 1) {
			showGuideToLoginFragment();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first; without it getIntent() would still return the old intent, and
		// the old page_id and meeting would be shown again.
		setIntent(intent);
		int pageId = getIntent().getIntExtra("page_id", 0);
		if (pageId == 0) {
			showInfoInputFragment();

		} else if (pageId == 1) {
			showGuideToLoginFragment();
		}
	}
}
