/*
 * Shows one team's detail screen: a header with cover, name, description and member count, a
 * preview of the members, and a list of recent shared sessions. onCreate unwraps the team from the
 * "UserTeamVO" argument and initializes a TeamDetailPresenter. onViewCreated finds every view
 * before calling attachView, which pushes data back through the TeamListView callbacks. Member
 * rows open a profile, the more row opens the full member list, recent rows open a chat, and the
 * view-all button opens a contact search for the same team. Each new screen is added over
 * R.id.fragment_container and put on the back stack.
 */
package app.contacts2;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.GroupMember;
import app.model2.Team;
import app.model2.UserBinder;
import app.page.PresenterFragment;
import app.presence.ContactSearchAdapter;
import app.presence.ContactSearchFragment;
import app.res.R;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.interactor.AppContext;

import parcel.ParcelUtils;

import java.util.List;

public class TeamDetailFragment extends PresenterFragment<TeamDetailPresenter> implements TeamListView, View.OnClickListener {

    /**
     * View fields are filled in onViewCreated; the setters that check them for null still work if
     * a layout lacks one of these ids.
     */
    private MXCoverView coverView;
    private TextView nameText;
    private TextView memberCountText;
    private TextView descriptionText;
    private RecyclerView membersList;
    private TeamMemberAdapter memberAdapter;
    private RecyclerView recentList;
    private ContactSearchAdapter recentAdapter;
    private TextView membersHeaderText;
    private View emptyMembersView;
    private TextView viewAllButton;
    private TextView emptyRecentView;
    private View recentMoreView;
    private View descriptionContainer;

    /**
     * Set by showTeamInfo and read by onClick. attachView calls showTeamInfo before the user can
     * tap anything, so onClick sees the loaded team.
     */
    private Team team;

    /**
     * The clicked view is not used. OpenChat gets the hosting activity and opens the chat for the
     * tapped binder.
     */
    private void openChat(View v, UserBinder userBinder) {
        new OpenChat(getActivity(), null).openChat(userBinder);
    }

    @Override
    public void showRecentSessions(List<UserBinder> sessions) {
        // A null or empty list shows the empty label and hides the more row. The adapter is not
        // touched on this branch.
        if (sessions == null || sessions.isEmpty()) {
            if (emptyRecentView != null)
                emptyRecentView.setVisibility(View.VISIBLE);
            if (recentMoreView != null) {
                recentMoreView.setVisibility(View.GONE);
            }
        } else {
            if (emptyRecentView != null)
                emptyRecentView.setVisibility(View.GONE);
            // Caps the list at five rows. For 8 sessions the adapter gets items 0 to 4, the
            // view-all label is formatted with 8, and the more row becomes visible.
            if (sessions.size() > 5) {
                recentAdapter.setItems(sessions.subList(0, 5));
                if (viewAllButton != null)
                    viewAllButton.setText(AppContext.getFormattedString(R.string.view_all_count, sessions.size()));
                if (recentMoreView != null) {
                    recentMoreView.setVisibility(View.VISIBLE);
                }
            } else {
                recentAdapter.setItems(sessions);
                if (recentMoreView != null) {
                    recentMoreView.setVisibility(View.GONE);
                }
            }
            // Runs on both non-empty branches, because setItems only swaps the list.
            recentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showMembers(List<GroupMember> items) {
        // The passed list is not used. The adapter keeps the list it got in showTeamMembers, and
        // presence updates change those same member objects, so a plain refresh redraws them.
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void showTeamInfo(Team team) {
        this.team = team;
        if (coverView != null) {
            CoverLoader.loadContactCover(coverView, team);
        }
        if (nameText != null) {
            nameText.setText(team.getName());
        }
        // An empty or null description hides the whole description block instead of showing an
        // empty text.
        if (TextUtils.isEmpty(team.getDescription())) {
            if (descriptionContainer != null)
                descriptionContainer.setVisibility(View.GONE);
        } else {
            if (descriptionContainer != null)
                descriptionContainer.setVisibility(View.VISIBLE);
            if (descriptionText != null)
                descriptionText.setText(team.getDescription());
        }
        if (memberCountText != null) {
            // Team type 20 selects a separate plural resource. The total member count picks the
            // plural form and also fills the placeholder.
            memberCountText.setText(getResources().getQuantityString(team.getTeamType() == 20 ? R.plurals.team_members_type20 : R.plurals.team_members, team.getTotalMembers(), team.getTotalMembers()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_all_button) {
            ContactSearchFragment fragment = new ContactSearchFragment();
            Bundle bundle = new Bundle();
            // Copies the current team into a UserTeamVO and wraps it under the same "UserTeamVO"
            // key that onCreate reads, so ContactSearchFragment gets its team the same way this
            // fragment does.
            UserTeamVO teamVO = new UserTeamVO();
            teamVO.copyFrom(team);
            bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(teamVO));
            fragment.setArguments(bundle);
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment, ContactSearchFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Team team = null;
        // getArguments() must be non-null. Without the key the team stays null, and the presenter
        // is still initialized with null.
        if (getArguments().containsKey("UserTeamVO")) {
            Parcelable wrappedUserTeamVO = getArguments().getParcelable("UserTeamVO");
            UserTeamVO userTeamVO = (UserTeamVO) ParcelUtils.unwrap(wrappedUserTeamVO);
            team = userTeamVO.toUserTeam();
        }
        // The presenter is created and initialized here, before onViewCreated calls attachView,
        // which matches the order the presenter needs.
        TeamDetailPresenter presenter = new TeamDetailPresenter();
        this.presenter = presenter;
        presenter.initialize(team);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_detail, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back key, so it pops the back stack or finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // The options menu is only enabled once the toolbar is the action bar, so
                // onOptionsItemSelected only gets the home item when the up arrow is shown.
                setHasOptionsMenu(true);
            }
        }
        emptyMembersView = view.findViewById(R.id.empty_members);
        descriptionContainer = view.findViewById(R.id.description_container);
        coverView = view.findViewById(R.id.team_cover);
        nameText = view.findViewById(R.id.team_name);
        memberCountText = view.findViewById(R.id.team_member_count);
        descriptionText = view.findViewById(R.id.team_description);
        membersHeaderText = view.findViewById(R.id.members_header);
        // Shows a count of 0 until showTeamMembers sets the real total.
        membersHeaderText.setText(getString(R.string.members_count, 0));
        membersList = view.findViewById(R.id.members_list);
        membersList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        memberAdapter = new TeamMemberAdapter(getActivity(), new TeamMemberAdapter.ItemClickListener() {
            @Override
            public void onItemSelected(GroupMember member) {
                // A null member is ignored. The two true flags are passed to
                // ProfileDetailsActivity as given.
                if (member != null) {
                    startActivity(ProfileDetailsActivity.newIntentWithEditOption(getActivity(), member, true, true));
                }

            }

            @Override
            public void onMoreRequested() {
                // The more row opens TeamMemberListFragment with this fragment's own arguments, so it receives
                // the same wrapped team.
                TeamMemberListFragment fragment = new TeamMemberListFragment();
                fragment.setArguments(getArguments());
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, fragment, TeamMemberListFragment.TAG)
                        .addToBackStack(null)
                        .commit();
            }
        });
        membersList.setAdapter(memberAdapter);
        recentList = view.findViewById(R.id.recent_list);
        recentList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Each recent row opens a chat for its binder through openChat.
        recentAdapter = new ContactSearchAdapter((view12, userBinder) -> {
            openChat(view12, userBinder);
        });
        recentList.setAdapter(recentAdapter);
        viewAllButton = view.findViewById(R.id.view_all_button);
        // The button is wired to this fragment's onClick, which checks the id before acting.
        viewAllButton.setOnClickListener(this);
        emptyRecentView = view.findViewById(R.id.empty_recent);
        recentMoreView = view.findViewById(R.id.recent_more);
        // Must come last. attachView calls showTeamInfo right away and starts the fetches, so
        // every view field and adapter has to exist first.
        presenter.attachView(this);
    }

    @Override
    public void showTeamMembers(List<GroupMember> items, boolean showMore, int totalItems) {
        // An empty list shows the placeholder and hides the list, without updating the adapter.
        if (items.isEmpty()) {
            emptyMembersView.setVisibility(View.VISIBLE);
            membersList.setVisibility(View.GONE);
        } else {
            emptyMembersView.setVisibility(View.GONE);
            membersList.setVisibility(View.VISIBLE);
            memberAdapter.setItems(items, showMore);
            memberAdapter.notifyDataSetChanged();
        }
        // The header shows the full team size, not the number of rows. With 25 members and 10 rows
        // shown, it is formatted with 25.
        membersHeaderText.setText(getString(R.string.members_count, totalItems));
    }
}
