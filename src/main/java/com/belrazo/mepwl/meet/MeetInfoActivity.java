/*
 * Shows a meet details page in a single-container activity, taking a user binder, optional join
 * data and a domain from intent extras. launch turns the user binder into a wrapped value object,
 * and onCreate and onNewIntent unwrap it into fields that showMeetDetails passes to
 * MeetDetailsFragment.
 */
package com.belrazo.mepwl.meet;

import app.meet.flow.MeetDetailsFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import app.res.R;
import com.belrazo.util.Log;

import app.model2.UserBinder;

import parcel.ParcelUtils;

import meeting.join.JoinMeetingData;

public class MeetInfoActivity extends MXStackActivity {
    private static final String TAG = MeetInfoActivity.class.getName();
    private String domain;
    private UserBinder userBinder;
    private JoinMeetingData joinMeetingData;

    /**
     * A null user binder or join data leaves its key out of the bundle, which later leaves the
     * matching field null; the domain is stored even when null.
     */
    public static void launch(Context context, UserBinder userBinder, JoinMeetingData data, String domain) {
        Intent intent = new Intent(context, MeetInfoActivity.class);

        Bundle args = new Bundle();
        if (userBinder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(userBinder);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
        }

        if (data != null) {
            args.putParcelable("join_meeting_data", data);
        }

        args.putString("arg_domain", domain);

        intent.putExtras(args);
        context.startActivity(intent);
    }

    private void showMeetDetails(UserBinder userBinder) {
        if (userBinder == null) {
            // Without a user binder no fragment is added, so the container stays empty.
            Log.e(TAG, "mUserBinder is null.");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // If a fragment already fills the container, as after recreation, nothing new is added.
        // The activity reads no result, so the details page joins and starts the meet itself.
        Fragment fragment = fm.findFragmentById(R.id.content_fragment_container);
        if (fragment == null) {
            fragment = MeetDetailsFragment.newInstance(userBinder, joinMeetingData, true);
            FragmentTransaction trans = fm.beginTransaction();
            // commitAllowingStateLoss lets the add run even after state has been saved, though
            // such a transaction may then be lost on restore.
            trans.add(R.id.content_fragment_container, fragment,
                    "MeetDetails").addToBackStack("MeetDetails").commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_container);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            domain = args.getString("arg_domain");
            if (args.containsKey("UserBinderVO")) {
                // unwrap reverses the ParcelUtils.wrap done in launch, and toUserBinder rebuilds
                // the model object.
                UserBinderVO vo = ParcelUtils.unwrap(args
                        .getParcelable("UserBinderVO"));
                userBinder = vo.toUserBinder();
            }
            joinMeetingData = args.getParcelable("join_meeting_data");
        }
        showMeetDetails(userBinder);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent overwrites domain and join data, with null when their keys are absent, but
        // keeps the previous user binder if none is sent.
        Bundle args = intent.getExtras();
        if (args != null) {
            domain = args.getString("arg_domain");
            if (args.containsKey("UserBinderVO")) {
                UserBinderVO vo = ParcelUtils.unwrap(args
                        .getParcelable("UserBinderVO"));
                userBinder = vo.toUserBinder();
            }
            joinMeetingData = args.getParcelable("join_meeting_data");
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping synchronously undoes the add that put the old details page on the back stack, so
        // showMeetDetails finds an empty container and adds a page with the new data.
        fragmentManager.popBackStackImmediate();
        showMeetDetails(userBinder);
    }

}
