/*
 * Shows an invited member's email with a prompt text and a continue button. The SignupData and
 * GroupMember given to newInstance travel in the arguments under "signup_data" and "group_member".
 * On continue, both are read back and handed to OnBoardingActivity.showPendingUserSignupFragment,
 * along with the same arguments and this page's resolved tag.
 */
package signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model2.GroupMember;
import app.page.PageFragment;
import app.res.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * Tells a user whom the org has invited that the account waits for its sign-up; continue opens
 * the invitee's sign-up.
 */
public class PendingUserSignupPromptFragment extends PageFragment {

    public static PendingUserSignupPromptFragment newInstance(SignupData signupData, GroupMember member) {
        PendingUserSignupPromptFragment fragment = new PendingUserSignupPromptFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onViewCreated and onContinueClicked read back.
        args.putParcelable("signup_data", signupData);
        args.putParcelable("group_member", member);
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
        // A missing member leaves the title text null instead of failing.
        GroupMember member = requireArguments().getParcelable("group_member");
        ((TextView) view.findViewById(R.id.tv_title)).setText(member != null ? member.getEmail() : null);
        ((TextView) view.findViewById(R.id.tv_subtitle)).setText(R.string.pending_user_signup_prompt);
        view.findViewById(R.id.btn_continue).setOnClickListener(v -> onContinueClicked());
    }

    private void onContinueClicked() {
        // When hosted by any other activity, the tap does nothing.
        if (getActivity() instanceof OnBoardingActivity) {
            SignupData signupData = requireArguments().getParcelable("signup_data");
            GroupMember member = requireArguments().getParcelable("group_member");
            ((OnBoardingActivity) getActivity()).showPendingUserSignupFragment(getArguments(), signupData, member, getResolvedPageTag());
        }
    }
}
