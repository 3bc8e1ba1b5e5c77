package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.model2.Team;
import app.res.R;
import com.belrazo.binder.ui.vo.UserTeamVO;
import resource.Resource;
import parcel.ParcelUtils;

/**
 * The profile of a client group (a team of type 20, from the "UserTeamVO" argument): its name and
 * the counts of its clients and of its internal members, as ClientGroupProfileViewModel loads
 * them; each count opens the list of those people (ClientGroupMemberListFragment, the internal
 * members as its manager list) over the page, into the activity's fragment_container.
 */
public class ProfileRelatedFragment extends Fragment {

    private ClientGroupProfileViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the activity's, which the member lists it opens take too
        viewModel = new ViewModelProvider(requireActivity()).get(ClientGroupProfileViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_client_group_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Team team = ((UserTeamVO) ParcelUtils.unwrap(requireArguments().getParcelable("UserTeamVO"))).toUserTeam();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(team.getName());
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        TextView clients = view.findViewById(R.id.client_group_clients);
        TextView members = view.findViewById(R.id.client_group_members);
        clients.setOnClickListener(v -> open(ClientGroupMemberListFragment.Factory.newInstance()));
        members.setOnClickListener(v -> open(ClientGroupMemberListFragment.Factory.newManagerInstance(requireArguments())));
        viewModel.getLoadState().observe(getViewLifecycleOwner(), resource -> {
            if (resource.getStatus() == Resource.ResourceStatus.COMPLETED) {
                clients.setText(getString(R.string.members_with_count, viewModel.getManagers().size()));
                members.setText(getString(R.string.managers_with_count, viewModel.getRegularMembers().size()));
            }
        });
        if (savedInstanceState == null) {
            viewModel.loadTeamMembers(team);
        }
    }

    private void open(Fragment list) {
        getParentFragmentManager().beginTransaction().add(R.id.fragment_container, list).addToBackStack(null).commit();
    }
}
