/*
 * Wraps a RecentBindersAdapter in the list and title that SectionLayout supplies, and adds a
 * hidden tip view. The binder list can be replaced whole or changed by added and removed
 * collections, and the tip is toggled separately.
 */
package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.chat.ui.SearchResultFragment;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.dashboard.RecentBindersAdapter;
import com.belrazo.mepsdk.dashboard.SectionLayout;

import java.util.Collection;
import java.util.List;

/**
 * The dashboard's service-request section: the request binders, a row opens the chat, and a
 * get-started tip while the user has nothing yet; the title opens the list of the user's requests.
 */
public class SRLayout extends SectionLayout {

    private final RecentBindersAdapter adapter;
    private final TextView tipsView;

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter starts empty until setSRBinders or addBinders gives it items.
        adapter = new RecentBindersAdapter(context, null);
        listView.setAdapter(adapter);
        tipsView = new TextView(context);
        tipsView.setVisibility(GONE);
        // Index 1 puts the tip directly after the section's first child.
        addView(tipsView, 1);
        titleView.setText(R.string.service_requests);
        // A title tap opens the SearchResultFragment page through UiUtils.startStackActivity.
        titleView.setOnClickListener(v -> UiUtils.startStackActivity(context, Navigator.getActivityClass(8),
                SearchResultFragment.class.getName(), null, SearchResultFragment.TAG));
    }

    public void setSRBinders(List<UserBinder> binders) {
        adapter.setItems(binders);
    }

    public void addBinders(Collection<UserBinder> binders) {
        adapter.addItems(binders);
    }

    public void removeBinders(Collection<UserBinder> binders) {
        adapter.removeItems(binders);
    }

    public void setShowGetStartTips(boolean show) {
        tipsView.setVisibility(show ? VISIBLE : GONE);
    }
}
