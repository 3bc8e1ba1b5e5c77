/*
 * Shows a static support screen. The layout is inflated in onCreateView, and both click handlers
 * are attached in onViewCreated. Toolbar navigation finishes the host activity. The contact button
 * opens an email composer addressed to the support email of the session's current group.
 */
package app.account;

import app.page.BaseFragment;
import app.res.R;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.util.UiUtils;

import app.binder2.MepCoreManager;

public class SupportFragment extends BaseFragment {
    /**
     * getActivity is null once the fragment is detached, so a late click does nothing.
     */
    private void onBackClicked(View view) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Returns without action in three cases: the fragment is detached, the group has no support
     * email, or no installed app handles the intent. ACTION_SENDTO with a mailto URI lets only
     * email apps respond.
     */
    private void onSupportClicked(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String email = MepCoreManager.getInstance().getSessionManager().getCurrentGroup().getSupportEmail();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        // startActivity throws when no activity can handle the intent, so the resolve check comes
        // first.
        if (UiUtils.canResolveIntent(activity, intent)) {
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        view.findViewById(R.id.btn_contact_support).setOnClickListener(this::onSupportClicked);
    }
}
