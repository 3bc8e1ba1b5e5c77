/*
 * Packs the domain, QR token, optional member and QR flag into the fragment arguments, which every
 * later step reads back. When the view is created the title shows the raw domain, and a
 * SignupViewModel scoped to this fragment loads the group for that domain. The title then switches
 * to the group's display name if the load succeeds. Continue builds SignupData from the domain and
 * token and starts OnBoardingActivity's sign-up. The org passed along comes from the loaded group
 * when there is one.
 */
package com.belrazo.mepwl.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.model2.Group2;
import app.model2.GroupMember;
import app.model2.OrgInfo;
import app.res.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import resource.Resource;
import signup.SignupData;
import signup.SignupViewModel;
import signup.SignupViewModelFactory;

/**
 * An invitation from a business card (a link or its QR code): shows the org that the card is of,
 * and continues to the sign-up into that org with the card's token; the card's member, when the
 * link names one, is the invitee that the sign-up is for.
 */
public class InvitationFragment extends Fragment {
    public static final String TAG = "InvitationFragment";

    private SignupViewModel viewModel;
    private TextView titleView;

    public static InvitationFragment newInstance(String domain, String qrToken, GroupMember member, boolean isQrCode) {
        InvitationFragment fragment = new InvitationFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("qr_token", qrToken);
        // Left out when null, so getParcelable in onContinueClicked returns null for links that
        // name no member.
        if (member != null) {
            args.putParcelable("group_member", member);
        }
        args.putBoolean("is_qr_code", isQrCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup_prompt, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.tv_title);
        // The domain stays as the title until a loaded group supplies a display name.
        titleView.setText(getDomain());
        ((TextView) view.findViewById(R.id.tv_subtitle)).setText(R.string.invitation_join_org);
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> onContinueClicked());
        // Scoped to this fragment, not the activity, so the group load and its result belong to
        // this page alone.
        viewModel = new ViewModelProvider(this, new SignupViewModelFactory()).get(SignupViewModel.class);
        viewModel.getGroupLiveData().observe(getViewLifecycleOwner(), this::onGroupLoaded);
        viewModel.loadGroup(getDomain());
    }

    private String getDomain() {
        return requireArguments().getString("domain");
    }

    private void onGroupLoaded(Resource<Group2> resource) {
        // A failed or still running load, or a group with an empty display name, leaves the domain
        // as the title.
        if (resource.getStatus() == Resource.ResourceStatus.COMPLETED && resource.getData() != null
                && !TextUtils.isEmpty(resource.getData().getDisplayName())) {
            titleView.setText(resource.getData().getDisplayName());
        }
    }

    private void onContinueClicked() {
        Resource<Group2> resource = viewModel.getGroupLiveData().getValue();
        // If no group has loaded yet, or the last result has no data, the org is built from the
        // domain alone with a null second value.
        OrgInfo org = resource != null && resource.getData() != null
                ? resource.getData().toOrgInfo() : new OrgInfo(getDomain(), null);
        SignupData signupData = new SignupData();
        signupData.setDomain(getDomain());
        // The card's token is the sign-up code, so the sign-up is tied to this invitation.
        signupData.setCode(requireArguments().getString("qr_token"));
        GroupMember member = requireArguments().getParcelable("group_member");
        Intent intent = OnBoardingActivity.createSignupIntent(requireContext(), org, signupData, member, null);
        startActivity(intent);
    }
}
