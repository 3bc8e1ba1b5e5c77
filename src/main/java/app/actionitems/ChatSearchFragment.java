/*
 * Shows a chat list with a search field, switching one ConcatAdapter between two child adapters:
 * resultsAdapter, a ChatListAdapter in search mode shown while the query is empty, and
 * searchSource, a BinderListAdapter that holds matches. Typing is debounced through searchHandler
 * on the main looper and ends in runSearch, which sets the loading state and passes the query to
 * the presenter's showAlert. The presenter answers through the BinderListView methods, and
 * showChanges swaps searchSource in when results change. Scrolling to the end of searchSource asks
 * for more with loadMore true. searchView exists only after the options menu is built, so the
 * handler, scroll listener and showEmpty check it for null.
 */
package app.actionitems;

import app.res.R;
import app.res.MEPClient;

import app.util.FeedAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.UserBinder;
import app.page.PresenterFragment;

import app.widgetres.AttrRes;

import com.belrazo.mepsdk.internal.landing.CreateChatActivity;

import java.util.List;

/**
 * Pagina de búsqueda de chat
 *
 */
public class ChatSearchFragment extends PresenterFragment<HomeView>
        implements BinderListView {

    public static final String SCREEN_TAG = "q0";
    /** The screen's tag, as the dashboard names it (SCREEN_TAG). */
    public static final String TAG = SCREEN_TAG;
    /**
     * Starts with resultsAdapter alone; runSearch and showChanges swap which child it holds, and
     * several methods test membership to learn which view is on screen.
     */
    private ConcatAdapter concatAdapter;
    private ChatListAdapter resultsAdapter;
    private BinderListAdapter searchSource;
    private SearchView searchView;
    private MenuItem createChatItem;
    private RecyclerView resultsList;
    private ConstraintLayout emptyLayout;
    private ConstraintLayout loadingLayout;

    /**
     * Uses FeedAdapter's "group" label when it is not empty, else the default chats title; the
     * search hint follows the same rule.
     */
    private String getScreenTitle() {
        String groupName = FeedAdapter.getLabel("group");
        if (!groupName.isEmpty()) {
            return groupName;
        }
        return getString(R.string.title_chats);
    }

    /**
     * False when the fragment was created without arguments.
     */
    private boolean isArchived() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // presenter is a PresenterFragment field; it is started here but only attached to this
        // view in onViewCreated.
        presenter = new MemberBinderPresenter();
        presenter.start(null);

        FragmentActivity activity = getActivity();
        resultsAdapter = new ChatListAdapter(activity);
        resultsAdapter.setSearchMode(true);

        activity = requireActivity();
        searchSource = new BinderListAdapter(activity);

        // Only resultsAdapter is added at first, so the screen opens on the plain list.
        concatAdapter = new ConcatAdapter(resultsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is a base-class field, set as the view is returned.
        return rootView = inflater.inflate(R.layout.fragment_chat_search,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getScreenTitle());

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it searchView, is set up only when the activity has a
                // support action bar.
                setHasOptionsMenu(true);
            }
        }

        resultsList = view.findViewById(R.id.search_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultsList.setLayoutManager(layoutManager);
        resultsList.setAdapter(concatAdapter);
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Every scroll state change takes focus off the search field once it exists;
                // paging only applies when searchSource is on screen.
                if (searchView == null) {
                    return;
                }

                searchView.clearFocus();

                List<? extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> adapters = concatAdapter.getAdapters();

                // Not showing search results, no pagination
                if (adapters.contains(resultsAdapter)) {
                    return;
                }

                // Only an idle list is checked, so one fling asks for more at most once, when it
                // stops.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;

                // Reaching the last position in the whole ConcatAdapter, e.g. position 19 of 20
                // items, re-runs the current query with loadMore true, which keeps the list
                // visible instead of showing the loading view.
                if (layoutManager.findLastVisibleItemPosition()
                        == layoutManager.getItemCount() - 1) {
                    // Ask for more results
                    runSearch(searchView.getQuery().toString(), true);
                    // showChanges clears this flag again when the next answer arrives.
                    searchSource.setLoadingMore(true);
                }
            }
        });
        emptyLayout = view.findViewById(R.id.empty_view);
        loadingLayout = view.findViewById(R.id.loading_view);

        if (presenter != null) {
            presenter.setRefreshing(isArchived());
            presenter.attachView(this);
        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // setup menu item and search view.
        inflater.inflate(R.menu.menu_chat_search, menu);

        createChatItem = menu.findItem(R.id.menu_create_chat);
        // The create action is hidden for archived lists and when MEPClient does not allow
        // creating chats.
        createChatItem.setVisible(
                MEPClient.canCreateChat()
                        && !isArchived()
        );

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();

        View v = searchView.findViewById(AttrRes.search_background);
        if (v != null) {
            v.setBackground(null);
        }

        if (!FeedAdapter.getLabel("group").isEmpty()) {
            searchView.setQueryHint(getString(R.string.search_hint_group));
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        // Debounce the search
                        searchHandler.removeCallbacksAndMessages(null);
                        // Each keystroke drops the pending message and posts a new one 500 ms out,
                        // so typing "abc" quickly runs one search 500 ms after the "c"; returning
                        // false leaves SearchView's default handling in place.
                        searchHandler.sendMessageDelayed(new Message(), 500);

                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Search right away
                        searchHandler.removeCallbacksAndMessages(null);
                        // Dropping the pending message first keeps a debounced search from
                        // repeating the submitted one.
                        runSearch(searchView.getQuery().toString(), false);
                        return false;
                    }
                }
        );
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Hide the add button when the search action view is expanded and visible
                if (createChatItem != null) {
                    createChatItem.setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Rebuilding the menu runs onCreateOptionsMenu again, which restores the create
                // item from its usual rule and reassigns searchView.
                requireActivity().invalidateOptionsMenu();

                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation closes the whole activity.
            getActivity().finish();
        } else if (id == R.id.menu_create_chat) {
            Intent createChatIntent = CreateChatActivity.createIntent(getContext(), null);
            startActivity(createChatIntent);
        }
        // Always returns the superclass result, even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any delayed search so runSearch doesn't run after the fragment is destroyed.
        searchHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Any message, whatever it holds, runs a search for the current query text; messages come from
     * the debounce in onQueryTextChange and from showEmpty.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (searchView == null) return;

            runSearch(searchView.getQuery().toString(), false);
        }
    };

    /**
     * Passes the query to searchSource first, even when it is empty. An empty query puts
     * resultsAdapter back and shows the list. Otherwise a fresh search hides the list behind the
     * loading view while a load-more keeps the list showing, and the presenter's showAlert gets
     * the query and the flag.
     */
    private void runSearch(String query, Boolean loadMore) {
        searchSource.setSearchText(query);

        if (TextUtils.isEmpty(query)) {
            concatAdapter.removeAdapter(searchSource);
            concatAdapter.addAdapter(resultsAdapter);
            resultsList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            return;
        }

        if (loadMore) {
            resultsList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            resultsList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        presenter.showAlert(query, loadMore);
    }

    // MARK: BinderListView ----------------------------------------------------------------------------------------

    @Override
    public void showBinders(List<UserBinder> binders) {
        // The binders argument is not read: while searchSource is shown the current search is
        // re-run through the presenter, else resultsAdapter is re-sorted from what it holds and
        // redrawn.
        List<? extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> adapters = concatAdapter.getAdapters();
        if (adapters.contains(searchSource)) {
            presenter.refreshSearch(searchView.getQuery().toString());
        } else if (resultsAdapter != null) {
            resultsAdapter.sortItems();
            resultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showSortedBinders(List<UserBinder> binders) {
        // A null or empty list hides the list but leaves resultsAdapter's old items in place.
        if (binders == null || binders.isEmpty()) {
            resultsList.setVisibility(View.GONE);
            return;
        }
        resultsAdapter.setItems(binders);
        resultsList.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateBinders(List<UserBinder> binders) {
        List<? extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> adapters = concatAdapter.getAdapters();
        if (adapters.contains(searchSource)) {
            presenter.refreshSearch(searchView.getQuery().toString());
        } else if (resultsAdapter != null) {
            resultsAdapter.updateItems(binders);
            resultsAdapter.sortItems();
            resultsAdapter.notifyDataSetChanged();
            // After merging the update, the list is hidden if nothing is left in it.
            resultsList.setVisibility(resultsAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void removeBinders(List<UserBinder> binders) {
        List<? extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> adapters = concatAdapter.getAdapters();
        if (adapters.contains(searchSource)) {
            presenter.refreshSearch(searchView.getQuery().toString());
        } else if (resultsAdapter != null) {
            resultsAdapter.removeItems(binders);
            resultsAdapter.sortItems();
            resultsAdapter.notifyDataSetChanged();

            // Removing the last item closes the activity.
            if (resultsAdapter.isEmpty()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void showChanges(List<UserBinder> inserted, List<UserBinder> removed) {
        if ((inserted == null || inserted.isEmpty()) &&
                (removed == null || removed.isEmpty())) {
            // A load-more that brings nothing keeps the current results on screen.
            if (concatAdapter.getAdapters().contains(searchSource)
                    && resultsList.getVisibility() == View.VISIBLE) {
                searchSource.setLoadingMore(false);
                return;
            }
            // With nothing inserted or removed and no search results on screen, the empty view
            // replaces both the list and the loading view.
            resultsList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            resultsList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            // Any change swaps resultsAdapter out for searchSource before the results are handed
            // over.
            concatAdapter.removeAdapter(resultsAdapter);
            concatAdapter.addAdapter(searchSource);
            searchSource.setLoadingMore(false);
            searchSource.setResults(inserted, removed);
        }
    }

    @Override
    public void showEmpty() {
        if (searchView == null) return;

        // Schedules a search for the current query one second later on the same handler, so a
        // keystroke before then cancels it.
        searchHandler.sendMessageDelayed(new Message(), 1000);
    }
}
