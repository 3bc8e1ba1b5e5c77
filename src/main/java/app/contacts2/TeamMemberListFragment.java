/*
 * Shows the members of one team as a list, sorted on the device. onCreate reads the team and the
 * profile switch from the arguments, and onCreateView builds the list and its adapter.
 * onViewCreated then fetches the members, sorts a copy with compareMembers and hands it to that
 * adapter. This order matters because the fetch callback uses the adapter that onCreateView
 * created.
 */
package app.contacts2;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.model2.GroupMember;
import app.model2.Team;
import app.page.BaseFragment;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.util.Log;

import parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All members of a team, in the team detail's order (myself, admins, then by name). The team
 * arrives as a wrapped UserTeamVO under "UserTeamVO"; "arg_is_show_manager_view" (default true)
 * shows the admin badges and "arg_can_open_user_profile" (default true) lets a tap open the
 * member's profile.
 */
public class TeamMemberListFragment extends BaseFragment {
    public static final String TAG = "TeamMemberListFragment";

    private TeamMemberAdapter adapter;
    /**
     * Stays null when the "UserTeamVO" argument is missing or unwraps to null; then onViewCreated
     * fetches nothing and the list stays empty.
     */
    private Team team;
    private boolean canOpenProfile = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("UserTeamVO")) {
            Parcelable wrapped = args.getParcelable("UserTeamVO");
            UserTeamVO teamVO = (UserTeamVO) ParcelUtils.unwrap(wrapped);
            if (teamVO != null) {
                team = teamVO.toUserTeam();
            }
        }
        if (args != null) {
            // A missing key keeps true, and with no arguments at all the field keeps its initial
            // true, so profiles open unless the caller turns them off.
            canOpenProfile = args.getBoolean("arg_can_open_user_profile", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.setBackgroundColor(0xFFFFFFFF);
        list.setLayoutManager(new FixedLinearLayoutManager(inflater.getContext()));
        // A tap opens the profile only for a non-null member while canOpenProfile is true; the
        // "more" request is ignored.
        adapter = new TeamMemberAdapter(getActivity(), new TeamMemberAdapter.ItemClickListener() {
            @Override
            public void onItemSelected(GroupMember member) {
                if (member != null && canOpenProfile) {
                    startActivity(ProfileDetailsActivity.newIntentWithEditOption(getActivity(), member, true, true));
                }
            }

            @Override
            public void onMoreRequested() {
            }
        });
        Bundle args = getArguments();
        // Without arguments the badges are shown, matching the key's default of true.
        adapter.showBadges = args == null || args.getBoolean("arg_is_show_manager_view", true);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a team neither the progress indicator nor the fetch starts.
        if (team == null) {
            return;
        }
        showProgress();
        new BizGroupInteractorImpl().fetchTeamMembers2(team, new ResultCallback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> members) {
                hideProgress();
                // The list is sorted as a copy, so the list the callback received keeps its order.
                List<GroupMember> items = new ArrayList<>(members);
                Collections.sort(items, TeamMemberListFragment::compareMembers);
                adapter.setItems(items, false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                // A failure is only logged. The list keeps what it showed before, which is nothing
                // on the first load.
                Log.w(TAG, "fetchTeamMembers: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Ranks the current user first, then admins, then the rest by fallback name ignoring case. For
     * example, admin "bob" comes before non-admin "Alice" even though Alice is earlier by name,
     * and two non-admins "alice" and "Bob" sort alice first.
     */
    private static int compareMembers(GroupMember user1, GroupMember user2) {
        if (user1.isMyself2() != user2.isMyself2()) {
            return user1.isMyself2() ? -1 : 1;
        }
        if (user1.isAdminUser() != user2.isAdminUser()) {
            return user1.isAdminUser() ? -1 : 1;
        }
        return DisplayNames.fallbackName(user1).compareToIgnoreCase(DisplayNames.fallbackName(user2));
    }
}
