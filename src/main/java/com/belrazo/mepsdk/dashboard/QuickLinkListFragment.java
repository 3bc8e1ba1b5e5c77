/*
 * Shows quick links in a vertical list and hands taps to the app-wide quick link handler. When the
 * view is created, it reads the general quick links at once, then asks asynchronously for the
 * subscribed ones. On success the subscribed links come first with the general ones appended; on
 * error only the general ones are shown. The adapter is built in onCreate, so it outlives a
 * recreated view.
 */
package com.belrazo.mepsdk.dashboard;

import app.res.R;
import app.res.MEPClient;

import app.util.CustomTitleUtil;
import app.util.QuickLinkUtils;

import app.actionitems.AppItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.util.Log;

import java.util.List;

import app.interactor.ResultCallback;
import app.page.BaseFragment;

public class QuickLinkListFragment extends BaseFragment implements QuickLinkAdapter.OnQuickLinkClickListener {
    private RecyclerView recyclerView;
    private QuickLinkAdapter adapter;

    /**
     * Closes the hosting activity rather than popping a back stack.
     */
    private void navigateBack(View v) {
        requireActivity().finish();
    }

    private void loadQuickLinks() {
        final List<AppItem> generalQuickLinks = QuickLinkUtils.loadQuickLinks(1);
        QuickLinkUtils.fetchSubscribedQuickLinks(new ResultCallback<List<AppItem>>() {
            @Override
            public void onSuccess(List<AppItem> quickLinks) {
                // A null subscribed list skips the merge and is passed on as null, which hides the
                // list even when general links exist.
                if (quickLinks != null) {
                    // Appends into the list returned by the callback, so the subscribed links stay
                    // at the top.
                    quickLinks.addAll(generalQuickLinks);
                }
                showQuickLinks(quickLinks);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("QuickLinkListFragment", "onError: errorCode={}, message={}", errorCode, message);
                showQuickLinks(generalQuickLinks);
            }

        });
    }

    @Override
    public void onQuickLinkClicked(AppItem link) {
        MEPClient.QuickLinkHandler handler = MEPClient.getQuickLinkHandler();
        if (handler != null) {
            // Only the link is passed, and the other handler arguments are null; nothing happens
            // when no handler is set.
            handler.onQuickLinkClick(null, null, link, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new QuickLinkAdapter(getActivity(), 2, this);
        adapter.setSpacingEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quick_link_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::navigateBack);

        String appTitle = CustomTitleUtil.getTitle("quicklink");

        // A non-empty custom title replaces the toolbar title from the layout.
        if (!appTitle.isEmpty()) {
            toolbar.setTitle(appTitle);
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        loadQuickLinks();
    }

    public void showQuickLinks(List<AppItem> quickLinks) {
        // Hides the list on null or empty input and leaves the adapter's previous items as they
        // were.
        if (quickLinks == null || quickLinks.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            return;
        }

        adapter.setItems(quickLinks);
    }
}
