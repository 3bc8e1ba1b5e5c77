/*
 * Offers one button that asks the hosting activity, through ForgotPasswordNavigator, to open the
 * sign-up page. The domain, account, phone flag and pass token are kept in the arguments. An
 * invited user is kept in a field that newInstanceForUser sets. A tap passes on the domain, the
 * user, the phone flag and the account, and does nothing when the activity is not a navigator.
 */
package recovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model2.GroupMember;
import app.page.BaseFragment;
import app.res.R;

/**
 * Shown when the account to reset has not signed up yet: it leads to the sign-up page.
 */
public class GuideToSignUpFragment extends BaseFragment {

    /**
     * Null unless newInstanceForUser set it; it is held only in this field and not in the
     * arguments bundle.
     */
    private GroupMember user;

    public static GuideToSignUpFragment newInstance(String domain, String account, boolean isPhone, String passToken) {
        GuideToSignUpFragment fragment = new GuideToSignUpFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("account", account);
        args.putBoolean("is_phone", isPhone);
        args.putString("pass_token", passToken);
        fragment.setArguments(args);
        return fragment;
    }

    /** For an invited user whose sign-up is pending. */
    public static GuideToSignUpFragment newInstanceForUser(String domain, GroupMember user, boolean isPhone, String passToken) {
        // The account is passed as null here because the user object stands for it, so showSignUp
        // then receives a null account.
        GuideToSignUpFragment fragment = newInstance(domain, null, isPhone, passToken);
        fragment.user = user;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_sign_up, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.guide_sign_up).setOnClickListener(v -> {
            // When the host does not implement the navigator, a tap does nothing.
            if (getActivity() instanceof ForgotPasswordNavigator) {
                Bundle args = requireArguments();
                ((ForgotPasswordNavigator) getActivity()).showSignUp(args.getString("domain"), user,
                        args.getBoolean("is_phone"), args.getString("account"));
            }
        });
    }
}
