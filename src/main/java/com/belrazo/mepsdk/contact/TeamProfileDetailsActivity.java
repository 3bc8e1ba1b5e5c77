/*
 * Shows details for one team. It hosts ProfileRelatedFragment when the team type is 20 and
 * TeamDetailFragment otherwise, and passes the intent extras through as the fragment's arguments.
 * Three factories build those extras. Each wraps the team as a UserTeamVO and sets
 * "key_can_open_client_profile". createIntent also wraps a binder as a BinderObjectVO, and
 * createIntentFromMeet also sets "key_open_client_profile_from_meet" to true. The initial fragment
 * goes on the back stack, so back finishes the activity at one entry or fewer and pops otherwise.
 */
package com.belrazo.mepsdk.contact;

import app.page.BaseActivity;

import app.res.R;

import app.contacts2.TeamDetailFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.model2.Team;
import app.model2.Board;

import parcel.ParcelUtils;

import app.home.ProfileRelatedFragment;

public class TeamProfileDetailsActivity extends BaseActivity {
    /**
     * Team and binder are both copied into wrapped value objects. The other two factories omit
     * "BinderObjectVO".
     */
    public static Intent createIntent(Context context, Team team, Board binder, boolean canOpenClientProfile) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.copyFrom(team);
        bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(teamVO));
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createIntentForTeam(Context context, Team team, boolean canOpenClientProfile) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.copyFrom(team);
        bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(teamVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Same extras as createIntentForTeam, plus "key_open_client_profile_from_meet" set to true.
     */
    public static Intent createIntentFromMeet(Context context, Team team, boolean canOpenClientProfile) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.copyFrom(team);
        bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(teamVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
        bundle.putBoolean("key_open_client_profile_from_meet", true);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_activity_content_container);
        FragmentManager fm = getSupportFragmentManager();
        Fragment content = fm.findFragmentById(R.id.main_container);
        // The fragment is created only when none was restored, so recreation keeps the existing
        // one.
        if (content == null) {
            UserTeamVO teamVO = (UserTeamVO) ParcelUtils.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
            // A missing or unwrappable UserTeamVO yields null and falls through to
            // TeamDetailFragment.
            if ((teamVO != null) && (teamVO.toUserTeam().getTeamType() == 20)) {
                content = new ProfileRelatedFragment();
            } else {
                content = new TeamDetailFragment();

            }
            // Whichever fragment is chosen receives the full intent extras, including any binder
            // and flags set by the factory.
            content.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(R.id.main_container, content, TAG).addToBackStack(null).commit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // For example, with only the initial fragment on the stack the count is 1 and the activity
        // finishes, while a count of 2 pops one entry.
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    /**
     * Both fragment types are added under this tag, including ProfileRelatedFragment.
     */
    private static final String TAG = TeamDetailFragment.class.getSimpleName();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
