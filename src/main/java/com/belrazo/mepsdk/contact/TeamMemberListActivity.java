/*
 * Shows the member list of one team in main_container. It uses ClientGroupMemberListFragment when
 * the team type is 20, and TeamMemberListFragment otherwise. createIntent wraps the team as a
 * UserTeamVO under "UserTeamVO" and sets "key_can_open_client_profile" to false. The first
 * fragment is added to the back stack, so onBackPressed finishes the activity once at most one
 * entry remains, instead of popping back to an empty container.
 */
package com.belrazo.mepsdk.contact;

import app.page.BaseActivity;

import app.res.R;

import app.contacts2.TeamMemberListFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.vo.UserTeamVO;

import app.model2.Team;

import parcel.ParcelUtils;

import app.home.ClientGroupMemberListFragment;
import app.home.ClientGroupProfileViewModel;

public class TeamMemberListActivity extends BaseActivity {
    private static final String TAG = "TeamMemberListActivity";

    public static Intent createIntent(Context context, Team team) {
        Intent intent = new Intent(context, TeamMemberListActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed when starting from the Application context.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO userTeamVO = new UserTeamVO();
        userTeamVO.copyFrom(team);
        bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(userTeamVO));
        bundle.putBoolean("key_can_open_client_profile", false);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mepsdk_activity_content_container);
        setTitle("");
        FragmentManager fm = getSupportFragmentManager();
        Fragment content = fm.findFragmentById(R.id.main_container);
        // The fragment is built only on first creation. After recreation, the restored fragment is
        // kept.
        if (content == null) {
            Bundle bundle = getIntent().getExtras();
            UserTeamVO teamVO = (UserTeamVO) ParcelUtils.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
            if ((teamVO != null) && (teamVO.toUserTeam().getTeamType() == 20)) {
                content = new ClientGroupMemberListFragment();
                // The activity-scoped view model is paused and told to load the team's members
                // before the fragment is added.
                ClientGroupProfileViewModel clientGroupVM = new ViewModelProvider(this).get(ClientGroupProfileViewModel.class);
                clientGroupVM.setPaused(true);
                clientGroupVM.loadMembers(teamVO.toUserTeam());
            } else {
                content = new TeamMemberListFragment();
                // These flags are written into the intent's extras bundle, which then becomes the
                // fragment's arguments.
                bundle.putBoolean("arg_is_show_manager_view", false);
                bundle.putBoolean("arg_can_open_user_profile", false);
                content.setArguments(bundle);
            }
            content.setArguments(bundle);
            fm.beginTransaction().add(R.id.main_container, content, TAG).addToBackStack(null).commit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // For example, with one entry (the initial fragment) the activity finishes, and with two
        // entries the top one is popped.
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }
}
