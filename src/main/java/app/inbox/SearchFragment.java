/*
 * Shows a list of UserRelation items with a toolbar search field and an empty-state view. onCreate
 * creates and initializes the presenter, and onViewCreated builds the adapter and attaches the
 * presenter, which pushes items through showItems into the adapter. Search text flows from the
 * SearchView through filterItems into the adapter's filter, whose SearchListener callback decides
 * whether the list or the empty view is visible. The searching flag is set while the search action
 * is expanded, and it changes which items are kept, which empty texts appear and whether presenter
 * updates are accepted.
 */
package app.inbox;

import app.interactor.AppContext;
import android.app.Activity;
import com.google.android.material.snackbar.Snackbar;

import app.page.PresenterFragment;

import app.res.R;
import app.res.ToastUtils;

import app.util.WindowInsetsUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;

import app.media2.SnackbarUtils;

import java.util.List;

import app.model2.UserRelation;

import app.binder2.MepCoreManager;

public class SearchFragment extends PresenterFragment<SearchPresenter> implements SearchListView, ItemListAdapter.AdapterHost {

    interface SearchListener {
        void onFilterResult(int count, boolean isNoMatches);

        void onItemSelected(UserRelation item);
    }

    private Toolbar toolbar;
    /**
     * True while the search action view is expanded; passed to the adapter as its clear-on-empty
     * flag.
     */
    private boolean searching;
    private RecyclerView recyclerView;
    private ItemListAdapter adapter;
    private MXNoDataView emptyView;

    /**
     * Hides the list when nothing is visible and picks either the search texts or the plain
     * empty-list texts by the searching flag.
     */
    private void updateEmptyState() {
        List<UserRelation> list = adapter.getVisibleItems();
        if (list == null || list.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if (searching) {
                emptyView.setTitle(AppContext.getResourceString(R.string.search_empty_title));
                emptyView.setInfo(AppContext.getResourceString(R.string.search_empty_info));
            } else {
                emptyView.setTitle(AppContext.getResourceString(R.string.list_empty_title));
                emptyView.setInfo(AppContext.getResourceString(R.string.list_empty_info));
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void onItemClicked(UserRelation item) {
        // Items with a social type open the social-channel screen when the organization config
        // enables it; all others go to the presenter.
        if (MepCoreManager.getInstance().getSessionManager().getOrgConfig().isSocialChannelEnabled() && !TextUtils.isEmpty(item.getSocialType())) {
            startActivity(CreateSocialChannelActivity.createIntent(getContext(), item, false));
        } else if (presenter != null) {
            presenter.onItemSelected(item);
        }
    }

    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity)getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity)getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void showItems(List<UserRelation> itemList) {
        // While searching, presenter updates are dropped rather than queued, so the list under an
        // active search is not replaced.
        if (searching) {
            return;
        }

        adapter.setItems(itemList);
    }

    private void applyInsets(View rootView, int top, int bottom) {
        // The top inset becomes the toolbar's top padding and the bottom inset becomes the root's
        // bottom padding; the other paddings are kept.
        ViewCompat.setPaddingRelative(toolbar, ViewCompat.getPaddingStart(toolbar), top, ViewCompat.getPaddingEnd(toolbar), toolbar.getPaddingBottom());
        ViewCompat.setPaddingRelative(rootView, ViewCompat.getPaddingStart(rootView), rootView.getPaddingTop(), ViewCompat.getPaddingEnd(rootView), bottom);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            SnackbarUtils.showSnackbarFromResId(super.getView(), R.string.result_success_message, Snackbar.LENGTH_LONG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which builds the search field.
        setHasOptionsMenu(true);

        presenter = new InboxEntryPresenter();
        // Created here so it exists before onViewCreated attaches the view.
        presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Keeps the field expanded as a text box and strips the search icon and the plate
        // background.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView iconView = searchView.findViewById(R.id.search_mag_icon);
        iconView.setVisibility(View.GONE);
        iconView.setImageDrawable(null);
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.search_hint));
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                // Leaving search restores the full list: with searching false, an empty query
                // keeps every item.
                filterItems("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                // Entering search starts with a blank list: an empty query with clearOnEmpty set
                // yields no items, and onFilterResult(0, false) while searching shows the empty
                // recycler, not the empty view.
                filterItems("");
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterItems(query);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterItems(newText);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_relation_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screen_title);
        setupToolbar();

        if (DialogUtils.isTabletLayout()) {
            View rootView = view.findViewById(R.id.content_root);
            WindowInsetsUtils.setInsetsListener(requireActivity(), (top, bottom) -> applyInsets(rootView, top, bottom));
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ItemListAdapter();
        adapter.setHost(this);
        adapter.setListener(new SearchListener() {
            @Override
            public void onFilterResult(int count, boolean isNoMatches) {
                // Only a non-empty search with zero matches reaches here, so updateEmptyState
                // shows the search texts.
                if (isNoMatches) {
                    updateEmptyState();
                    return;
                }

                // A zero count outside search means the list itself is empty; during search, an
                // empty query keeps the list visible with no rows.
                if (!searching && count == 0) {
                    updateEmptyState();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemSelected(UserRelation item) {
                SearchFragment.this.onItemClicked(item);
            }
        });
        // Assigned before the adapter is set and the presenter attached, since the listener and
        // updateEmptyState use it once results arrive.
        emptyView = view.findViewById(R.id.no_data_view);
        recyclerView.setAdapter(adapter);

        // Last, so items the presenter pushes through showItems find the adapter already set up.
        presenter.attachView(this);
    }

    @Override
    public void showToast(String toast) {
        ToastUtils.showToast(toast, 0L, null);
    }

    private void filterItems(String query) {
        if (adapter != null) {
            // The adapter is null until onViewCreated, so earlier calls do nothing; searching goes
            // along as the clear-on-empty flag.
            adapter.applyFilter(query, searching);
        }
    }
}
