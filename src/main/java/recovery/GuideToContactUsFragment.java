/*
 * Offers one button that opens the contact-us activity for the domain given to newInstance. The
 * domain is kept in the arguments bundle under "domain", so it survives the fragment being
 * recreated, and it is read only when the button is tapped.
 */
package recovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.page.BaseFragment;
import app.res.R;

import com.belrazo.mepwl.contactus.ContactUsActivity;

/**
 * Shown when the account to reset is unknown and the organisation allows no sign-up: it leads to
 * the contact-us page.
 */
public class GuideToContactUsFragment extends BaseFragment {

    /**
     * Create the fragment through this method rather than the constructor so the "domain" argument
     * is set; requireArguments in the click handler throws when there are no arguments.
     */
    public static GuideToContactUsFragment newInstance(String domain) {
        GuideToContactUsFragment fragment = new GuideToContactUsFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide_to_contact_us, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.guide_contact_us).setOnClickListener(v ->
                startActivity(ContactUsActivity.createIntent(requireContext(), requireArguments().getString("domain"))));
    }
}
