/*
 * Shows the read receipts of one feed entry in a vertical list. onCreateView inflates and keeps
 * the root view. onViewCreated wires the toolbar, creates the presenter and adapter, and reads the
 * feed from the "BinderFeedVO" argument. When that converts to a feed, it gives the feed's user
 * ref to the adapter and presenter, attaches itself as the view and starts loading. The
 * ReadReceiptsView callbacks pass results to the adapter, and onDestroyView asks the presenter to
 * clean up.
 */
package com.belrazo.binder.ui.chat;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.interactor.BoardFlowApi;
import app.page.BaseFragment;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.BinderFeedVO;

import java.util.List;

import app.model2.Feed;

public class BinderFeedFragment extends BaseFragment implements ReadReceiptsView {
    private ReadReceiptsPresenter presenter;
    private RecyclerView recyclerView;
    private ReadReceiptsAdapter adapter;
    private Feed binderFeed;
    private View rootView;

    /**
     * The back arrow acts like the system back key, and does nothing once the fragment has no host
     * activity.
     */
    private void onNavigationClick(View v) {
        if (this.getHostActivity() != null) {
            this.getHostActivity().onBackPressed();
        }

    }

    @Override
    public void updateReadReceipt(BoardFlowApi.FlowHolder holder) {
        // Ignored while the adapter is still null, that is, before onViewCreated has run.
        if (this.adapter != null) {
            this.adapter.updateReceipt(holder);
        }

    }

    @Override
    public void showReadReceipts(List<BoardFlowApi.FlowHolder> holders) {
        if (this.adapter != null) {
            this.adapter.setReceipts(holders);
            this.adapter.notifyDataChanged();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_read_receipts, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.presenter != null) {
            this.presenter.cleanup();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            this.onNavigationClick(v);
        });
        this.presenter = new ReadReceiptsPresenterImpl();
        this.recyclerView = (RecyclerView)this.rootView.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getHostActivity()));
        this.adapter = new ReadReceiptsAdapter(this.getHostActivity());
        this.recyclerView.setAdapter(this.adapter);
        // Arguments must be set, since getArguments is used unchecked. A missing VO or a null feed
        // leaves the list empty, with the presenter never initialized or attached.
        BinderFeedVO vo = (BinderFeedVO)ParcelUtils.unwrap(this.getArguments().getParcelable("BinderFeedVO"));
        if (vo != null) {
            this.binderFeed = vo.toBinderFeed();
            if (this.binderFeed != null) {
                this.adapter.setBinderSession(this.binderFeed.getUserRef());
                // Initialize, then attach, then load, so the fragment is already attached as the
                // view when loading starts.
                this.presenter.initialize(this.binderFeed.getUserRef());
                this.presenter.attachView(this);
                this.presenter.loadReadReceipts(this.binderFeed);
            }
        }

    }
}
