/*
 * Looks up an org's support address, shows it, and opens an email app addressed to it.
 * onViewCreated binds the views and then takes one of two paths: with no domain it reads the
 * session's current group at once; otherwise it shows progress and asks the session manager for
 * the group of that domain. Both paths end in showGroup, which stores the address and puts it on
 * screen. sendEmail reads the stored address later, so a tap before the lookup returns does
 * nothing.
 */
package contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.UiUtils;

import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.page.BaseFragment;
import app.res.R;

/**
 * Contact us: shows the support email of the org of the given domain (the signed-in org when the
 * domain is null) and writes to it through an email app.
 */
public class ContactUsFragment extends BaseFragment {
    /**
     * Stays null until showGroup runs, and also when the lookup fails or the group has no address;
     * sendEmail then returns without doing anything.
     */
    private String supportEmail;
    private TextView emailView;

    public static ContactUsFragment newInstance(String domain) {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });
        emailView = view.findViewById(R.id.tv_support_email);
        view.findViewById(R.id.btn_contact_support).setOnClickListener(v -> sendEmail());
        // An empty string is treated like a missing domain, so it falls back to the current group.
        String domain = getArguments() == null ? null : getArguments().getString("domain");
        if (TextUtils.isEmpty(domain)) {
            showGroup(MepCoreManager.getInstance().getSessionManager().getCurrentGroup());
            return;
        }
        showProgress();
        MepCoreManager.getInstance().getSessionManager().getGroupByDomain(domain, new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 group) {
                hideProgress();
                showGroup(group);
            }

            @Override
            public void onError2(int errorCode, String message) {
                hideProgress();
                showGroup(null);
            }
        });
    }

    private void showGroup(Group2 group) {
        supportEmail = group == null ? null : group.getSupportEmail();
        if (emailView != null) {
            emailView.setText(supportEmail);
        }
    }

    private void sendEmail() {
        Activity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(supportEmail)) {
            return;
        }
        // A mailto: uri with ACTION_SENDTO is handled only by email apps, and the canResolveIntent
        // check keeps startActivity from being called when no app can take it.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + supportEmail));
        if (UiUtils.canResolveIntent(activity, intent)) {
            startActivity(intent);
        }
    }
}
