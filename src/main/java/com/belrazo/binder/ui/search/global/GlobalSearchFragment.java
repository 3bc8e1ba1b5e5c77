/*
 * search reads the keyword and the current filters and hands them to SearchPresenter, which
 * answers through the SearchResultView methods. setResults replaces the list and addResults
 * appends a page. Filter picks come back in onActivityResult, where they are turned into creator
 * ids and board ids, counted for the adapter's filter row, and searched again. The loading flag,
 * set by search and cleared by every presenter answer, keeps scrolling from asking for more pages
 * while one is loading. The presenter's view is attached in onViewCreated, detached in
 * onDestroyView and cleaned up in onDestroy.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import app.model2.FeedEntry;
import app.contact.ContactInfo;
import app.interactor.SearchInteractor;
import app.page.BaseFragment;
import app.res.R;
import binder.search.FilterFragment;
import binder.search.SearchPresenter;
import binder.search.SearchResultView;
import parcel.ParcelUtils;

/**
 * The global search page (GlobalSearchController.createGlobalSearchFragment): a keyword box, the
 * results (GlobalSearchAdapter) and, in the results' first row, the filters (FilterFragment: who
 * shared, in which binders, when). A search started from a binder (the "entity" argument) is kept
 * to that binder. Picks in the results go to GlobalSearchController's listeners.
 */
public class GlobalSearchFragment extends BaseFragment implements SearchResultView {

    private static final int REQUEST_FILTER = 1;

    /**
     * The presenter lives as long as the fragment and outlives views, which are attached and
     * detached around it.
     */
    private SearchPresenter presenter;
    private GlobalSearchAdapter adapter;
    private EditText keywordView;
    /**
     * Both lists are rebuilt from the last filter result. They are final, so they are cleared
     * rather than replaced.
     */
    private final List<String> boardIds = new ArrayList<>();
    private final List<String> creators = new ArrayList<>();
    private SearchInteractor.DateRange dateRange;
    private ArrayList<ContactInfo> sharedBy;
    private List<UserBinderVO> sharedIn;
    /**
     * True from a search call until the presenter answers with results or an error.
     */
    private boolean loading;

    public static GlobalSearchFragment newInstance() {
        return new GlobalSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SearchPresenter();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_global_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keywordView = view.findViewById(R.id.global_search_input);
        keywordView.setOnEditorActionListener(this::onEditorAction);
        RecyclerView list = view.findViewById(R.id.global_search_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GlobalSearchAdapter(getActivity());
        // The adapter's item click is the filter row, so it opens the filter screen.
        adapter.setOnItemClickListener(v -> openFilters());
        adapter.setListener(transaction -> presenter.loadBinder(transaction));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads more only when scrolling down has reached the end and no page is already
                // loading.
                if (dy > 0 && !loading && !recyclerView.canScrollVertically(1)) {
                    search(true);
                }
            }
        });
        // The binder passed as "entity" tags the adapter so results show that they are scoped to
        // it.
        EntityVO scope = getArguments() == null ? null : (EntityVO) ParcelUtils.unwrap(getArguments().getParcelable("entity"));
        if (scope != null) {
            adapter.setTagValue(scope.getObjectId());
        }
        // Attached last, so presenter callbacks find the adapter and keyword view ready.
        presenter.attachView(this);
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // IME_NULL covers Enter from a hardware keyboard, which sends no IME action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
            search(false);
            return true;
        }
        return false;
    }

    /** Searches the keyword with the filters set; loadMore fetches the next page. */
    void search(boolean loadMore) {
        String keyword = keywordView.getText().toString().trim();
        // An empty keyword returns before loading is set, so the scroll listener is never locked
        // by it.
        if (keyword.isEmpty()) {
            return;
        }
        loading = true;
        adapter.setSourceId(keyword);
        // A copy, so adding the scope binder never changes boardIds. The scope applies only when
        // no binder filter is chosen. For example, two binders picked in the filters are searched
        // as they are, while none picked means only the scoped binder.
        List<String> boards = new ArrayList<>(boardIds);
        EntityVO scope = getArguments() == null ? null : (EntityVO) ParcelUtils.unwrap(getArguments().getParcelable("entity"));
        if (scope != null && boards.isEmpty()) {
            boards.add(scope.getObjectId());
        }
        presenter.search(keyword, null, boards, creators, dateRange, loadMore);
    }

    private void openFilters() {
        Bundle args = new Bundle();
        if (sharedBy != null) {
            args.putParcelableArrayList("shared_by_filter", sharedBy);
        }
        if (sharedIn != null) {
            args.putParcelable("shared_in_filter", ParcelUtils.wrap(sharedIn));
        }
        if (dateRange != null) {
            args.putParcelable("date_sent_filter", dateRange);
        }
        // Tells the filter screen whether this search was opened from a binder.
        args.putBoolean("binder_search", getArguments() != null && getArguments().containsKey("entity"));
        UiUtils.startStackFromFragment(getActivity(), this, REQUEST_FILTER, Navigator.getActivityClass(8),
                FilterFragment.class.getName(), args);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, a cancel or a missing intent keeps the current filters.
        if (requestCode != REQUEST_FILTER || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        sharedBy = data.getParcelableArrayListExtra("shared_by_filter");
        sharedIn = data.hasExtra("shared_in_filter")
                ? (List<UserBinderVO>) ParcelUtils.unwrap(data.getParcelableExtra("shared_in_filter")) : null;
        dateRange = data.getParcelableExtra("date_sent_filter");
        creators.clear();
        if (sharedBy != null) {
            for (ContactInfo contact : sharedBy) {
                // Each "shared by" contact becomes a creator user id for the search.
                creators.add(contact.getUserId2());
            }
        }
        boardIds.clear();
        if (sharedIn != null) {
            for (UserBinderVO binder : sharedIn) {
                boardIds.add(binder.toUserBinder().getBoardId());
            }
        }
        // Counts every chosen contact and binder, plus one for a date range. For example, two
        // contacts, one binder and a range give 4, and the filter row then shows selection mode
        // with 4.
        int count = (sharedBy == null ? 0 : sharedBy.size()) + (sharedIn == null ? 0 : sharedIn.size())
                + (dateRange == null ? 0 : 1);
        adapter.setSelectionMode(count > 0, count);
        search(false);
    }

    @Override
    public void setResults(List<SearchInteractor.SearchItem> items) {
        loading = false;
        // The adapter gets its own copy of the presenter's list.
        adapter.setItems(new ArrayList<>(items));
    }

    @Override
    public void addResults(List<SearchInteractor.SearchItem> items) {
        loading = false;
        // An empty page leaves the list as it is but still clears loading, so scrolling may ask
        // again.
        if (!items.isEmpty()) {
            adapter.addItems(items);
        }
    }

    @Override
    public void showLoadError() {
        loading = false;
        Toast.makeText(getContext(), R.string.ERR_UNABLE_PROCESS_REQUEST, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showBinder(FeedEntry feedEntry) {
        Navigator.navigateToFlowDetail(getContext(), feedEntry, null);
    }

    @Override
    public void setKeyword(String keyword) {
        // The text is replaced only when it differs, so an echo of the typed keyword leaves the
        // text and cursor alone.
        if (!keyword.equals(keywordView.getText().toString().trim())) {
            keywordView.setText(keyword);
        }
    }

    @Override
    public void onDestroyView() {
        // Detached here because the views go away with this call, while the presenter stays until
        // onDestroy.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }
}
