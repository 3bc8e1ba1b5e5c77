/*
 * Shows the user's service requests in a list split into an open tab and a closed tab, with a
 * search box, a sort sheet and a button that opens the add-request screen. onCreate builds and
 * starts a SearchResultPresenter. onViewCreated wires the tabs, search box and adapter and
 * attaches the view only at the end, so the presenter's first showRequests call finds tabLayout
 * and adapter ready. Tab changes go to the presenter, which sends lists and counts back through
 * showRequests, while typed queries go straight to the adapter, which reports filtered counts
 * through onCountChanged. The sort order and a tip flag are kept in PreferenceStore under keys
 * that start with the current user's id.
 */
package app.chat.ui;

import app.res.R;
import app.res.FeatureFlags;

import app.util.SearchViewStyler;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import app.media2.PreferenceStore;

import java.util.List;

import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import app.page.PresenterFragment;

import app.interactor.AppContext;

import theme.ColorUtils;

import branding.OrgBranding;

public class SearchResultFragment extends PresenterFragment<SearchResultContract>
        implements SearchResultView, SRListAdapter.OnCountChangedListener {
    /**
     * Log tag used when the view is inflated in embeddable mode.
     */
    public static final String TAG = "c0";

    private RecyclerView recyclerView;
    private SearchView searchView;
    private SRListAdapter adapter;
    private TabLayout tabLayout;
    private View sortButton;
    private ExtendedFloatingActionButton addButton;
    /**
     * Argument key that newInstance writes and isEmbeddable reads.
     */
    private static final String EMBEDDABLE_FRAGMENT_KEY = "embeddable_fragment";
    /**
     * Appended to the current user's id to form the per-user tip preference key, and also used as
     * the key inside the saved-state bundle.
     */
    private static final String FIRST_TIME_CREATE_SR_TIP_FLAG = "FIRST_TIME_CREATE_SR_TIP_FLAG ";

    /**
     * Stores the embeddable choice in the fragment's arguments, so it is still there after the
     * system recreates the fragment.
     */
    public static SearchResultFragment newInstance(boolean embeddable) {
        Bundle args = new Bundle();
        args.putBoolean(EMBEDDABLE_FRAGMENT_KEY, embeddable);
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // On recreation, this writes the tip flag saved by onSaveInstanceState back into the
        // per-user preference, because onDestroy set it to false. If the bundle has no entry,
        // false is written.
        if (savedInstanceState != null) {
            PreferenceStore.put(requireContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + FIRST_TIME_CREATE_SR_TIP_FLAG,
                    savedInstanceState.getBoolean(FIRST_TIME_CREATE_SR_TIP_FLAG, false));
        }
        // The presenter is created and started before any view exists. It gets the view later, in
        // onViewCreated, through attachView.
        presenter = new SearchResultPresenter();
        presenter.start(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // In embeddable mode the layout is inflated through the org branding theme wrapped around
        // the host context, so themed attributes resolve from that theme. The search background is
        // built from the same themed context.
        if (isEmbeddable()) {
            int themeRes = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            Context context = new ContextThemeWrapper(requireContext(), themeRes);
            LayoutInflater themedInflater = inflater.cloneInContext(context);
            rootView = themedInflater.inflate(R.layout.fragment_search_result, container, false);
            searchView = rootView.findViewById(R.id.searchView);
            searchView.setBackground(DialogUtils.createSearchViewBackground(context));
            // The extra search view styling runs only when the feature flag is on, and only in
            // embeddable mode.
            if (FeatureFlags.isEnabled()) {
                SearchViewStyler styler = new SearchViewStyler();
                styler.apply(searchView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
            searchView = rootView.findViewById(R.id.searchView);
            searchView.setBackground(DialogUtils.createSearchViewBackground(requireContext()));
        }
        return rootView;
    }

    private boolean isEmbeddable() {
        // A fragment built with the bare constructor has no arguments and is treated as not
        // embeddable.
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean(EMBEDDABLE_FRAGMENT_KEY, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initTabs must run before attachView below. Attaching leads to showRequests, which sets
        // tab titles by index.
        initTabs();
        initAddButton(view);
        sortButton = view.findViewById(R.id.sort_btn);
        sortButton.setOnClickListener((v)->onSortClicked(v));
        initSearchView(view);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter reports counts after each filter back to this fragment through
        // onCountChanged.
        adapter = new SRListAdapter(getContext());
        adapter.setCountListener(this);
        recyclerView.setAdapter(adapter);

        // Attaching comes last because it makes the presenter reload from its repository and call
        // showRequests at once.
        presenter.attachView(this);
    }

    private void initAddButton(View view) {
        addButton = view.findViewById(R.id.add_btn);
        addButton.setOnClickListener((v)->onAddClicked(v));
    }

    private void initTabs() {
        tabLayout = rootView.findViewById(R.id.tab_layout);
        // The order of these tabs matters. Position 0 carries the open tag and position 1 the
        // closed tag, and showRequests and onCountChanged set the titles by those positions.
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_open_tag"));
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_close_tag"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag string goes to the presenter, which compares it to the open tag to
                // choose which list to send back.
                if (presenter != null) {
                    presenter.selectTab((String)tab.getTag());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initSearchView(View view) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // An empty query passes undoneOnly as false and any other query passes true. For
                // example, clearing the box after typing refreshes with an empty keyword and
                // false.
                search(query, !TextUtils.isEmpty(query));
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Submitting always refreshes with undoneOnly set to true, even for an empty
                // query.
                search(newText, true);
                return false;
            }

        });
    }

    /**
     * Filtering happens only in the adapter, so the presenter's lists and its tab choice are not
     * changed.
     */
    private void search(String keyword, boolean undoneOnly) {
        adapter.refresh(keyword, undoneOnly);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the per-user tip flag each time the fragment is destroyed. onCreate writes the
        // saved value back when the fragment is recreated.
        PreferenceStore.put(AppContext.getAppContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + FIRST_TIME_CREATE_SR_TIP_FLAG, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the tip flag, defaulting to true when it is unset, and saves it in the bundle so
        // onCreate can restore it.
        Boolean showFlag = (Boolean) PreferenceStore.get(AppContext.getAppContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + FIRST_TIME_CREATE_SR_TIP_FLAG, true);
        outState.putBoolean(FIRST_TIME_CREATE_SR_TIP_FLAG, showFlag);
    }

    private void onAddClicked(View v) {
        if (searchView != null) {
            searchView.clearFocus();
        }
        // Search focus is cleared first, then the add-request screen opens in a stacked activity.
        UiUtils.startStackActivity(this.getContext(), Navigator.getActivityClass(8),
                AddRequestFragment.class.getName(), null, AddRequestFragment.TAG);
    }

    private void onSortClicked(View v) {
        showSortDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the host activity, and the call still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSortDialog() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        // A new bottom sheet is built on every tap, so the highlighted row always matches the
        // stored sort type at the moment it opens.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        bottomSheetDialog.setContentView(R.layout.fragment_search_list_sort);
        LinearLayout newestItem = bottomSheetDialog.findViewById(R.id.newest_layout);
        LinearLayout oldestItem = bottomSheetDialog.findViewById(R.id.oldest_layout);
        TextView newestTitle = bottomSheetDialog.findViewById(R.id.newest_title);
        // These casts expect the layout to give both option rows a GradientDrawable background.
        GradientDrawable newestBackground = (GradientDrawable) newestItem.getBackground();
        TextView oldestTitle = bottomSheetDialog.findViewById(R.id.oldest_title);
        GradientDrawable oldestBackground = (GradientDrawable) oldestItem.getBackground();
        AppCompatImageView desImg = bottomSheetDialog.findViewById(R.id.desc_img);
        AppCompatImageView ascImg = bottomSheetDialog.findViewById(R.id.asc_img);

        // Sort types: 1/3 = newest option selected (descending/ascending), 2/4 = oldest option selected (descending/ascending)
        int sortType = (int) PreferenceStore.get(getContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + "_sr_sort_type",
                1);
        // One row gets the selected colors and a visible arrow, and the other gets the unselected
        // colors and a hidden arrow. The ascending states (3 and the final branch) turn the arrow
        // 180 degrees. Any value other than 1, 2 or 3 falls to the final branch. Alpha 19 out of
        // 255 keeps each fill faint.
        if (sortType == 1) {
            desImg.setVisibility(View.VISIBLE);
            desImg.setContentDescription("descending");
            newestBackground.setColor(ColorUtils.getThemeColor(desImg, R.attr.selectedColor));
            newestBackground.setAlpha(19);
            newestTitle.setTextColor(ColorUtils.getThemeColor(newestTitle, R.attr.selectedColor));

            ascImg.setVisibility(View.INVISIBLE);
            oldestBackground.setColor(ColorUtils.getThemeColor(ascImg, R.attr.unselectedBackgroundColor));
            oldestBackground.setAlpha(19);
            oldestTitle.setTextColor(ColorUtils.getThemeColor(oldestTitle, R.attr.unselectedTextColor));
        } else if (sortType == 3) {
            desImg.setVisibility(View.VISIBLE);
            desImg.setContentDescription("ascending");
            desImg.setRotation(180);
            newestBackground.setColor(ColorUtils.getThemeColor(desImg, R.attr.selectedColor));
            newestBackground.setAlpha(19);
            newestTitle.setTextColor(ColorUtils.getThemeColor(newestTitle, R.attr.selectedColor));

            ascImg.setVisibility(View.INVISIBLE);
            oldestBackground.setColor(ColorUtils.getThemeColor(ascImg, R.attr.unselectedBackgroundColor));
            oldestBackground.setAlpha(19);
            oldestTitle.setTextColor(ColorUtils.getThemeColor(oldestTitle, R.attr.unselectedTextColor));
        } else if (sortType == 2) {
            desImg.setVisibility(View.INVISIBLE);
            newestBackground.setColor(ColorUtils.getThemeColor(desImg, R.attr.unselectedBackgroundColor));
            newestBackground.setAlpha(19);
            newestTitle.setTextColor(ColorUtils.getThemeColor(newestTitle, R.attr.unselectedTextColor));

            ascImg.setVisibility(View.VISIBLE);
            ascImg.setContentDescription("descending");
            oldestBackground.setColor(ColorUtils.getThemeColor(ascImg, R.attr.selectedColor));
            oldestBackground.setAlpha(19);
            oldestTitle.setTextColor(ColorUtils.getThemeColor(oldestTitle, R.attr.selectedColor));
        } else {
            //最早排前面：
            desImg.setVisibility(View.INVISIBLE);
            newestBackground.setColor(ColorUtils.getThemeColor(desImg, R.attr.unselectedBackgroundColor));
            newestBackground.setAlpha(19);
            newestTitle.setTextColor(ColorUtils.getThemeColor(newestTitle, R.attr.unselectedTextColor));

            ascImg.setVisibility(View.VISIBLE);
            ascImg.setContentDescription("ascending");
            ascImg.setRotation(180);
            oldestBackground.setColor(ColorUtils.getThemeColor(ascImg, R.attr.selectedColor));
            oldestBackground.setAlpha(19);
            oldestTitle.setTextColor(ColorUtils.getThemeColor(oldestTitle, R.attr.selectedColor));
        }
        //最新排前面：
        newestItem.setOnClickListener((view) -> {
            // Both row handlers store the new type, ask the adapter to re-sort and then dismiss
            // the sheet.
            onSortNewestSelected(bottomSheetDialog, view);
        });
        //最早排前面：
        oldestItem.setOnClickListener((view) -> {
            onSortOldestSelected(bottomSheetDialog, view);
        });
        bottomSheetDialog.show();
    }

    /**
     * Tapping the newest row toggles between 1 and 3 only when the current type is 1; any other
     * type switches to 1. For example, 1 becomes 3, 3 becomes 1 and 2 becomes 1.
     */
    private void onSortNewestSelected(BottomSheetDialog dialog, View view) {
        int requestSortType = (int) PreferenceStore.get(getContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + "_sr_sort_type",
                1);
        if (requestSortType == 1) {
            PreferenceStore.put(getContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + "_sr_sort_type",
                    3);
        } else {
            PreferenceStore.put(getContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + "_sr_sort_type",
                    1);
        }

        if (adapter != null) {
            // The new type is stored before the adapter is asked to re-sort, and the presenter
            // takes no part in sorting.
            adapter.sortRequests();
        }
        dialog.dismiss();
    }

    /**
     * Works like onSortNewestSelected for the oldest row: 2 becomes 4, and any other type,
     * including 4, becomes 2.
     */
    private void onSortOldestSelected(BottomSheetDialog dialog, View view) {
        int requestSortType = (int) PreferenceStore.get(getContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + "_sr_sort_type",
                1);
        if (requestSortType == 2) {
            PreferenceStore.put(getContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + "_sr_sort_type",
                    4);
        } else {
            PreferenceStore.put(getContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getId() + "_sr_sort_type",
                    2);
        }
        if (adapter != null) {
            adapter.sortRequests();
        }
        dialog.dismiss();
    }

    @Override
    public void onCountChanged(int count, boolean undoneOnly) {
        if (undoneOnly) {
            tabLayout.getTabAt(0).setText(String.format(AppContext.getResourceString(R.string.open_count), count));
        } else {
            tabLayout.getTabAt(1).setText(String.format(AppContext.getResourceString(R.string.closed_count), count));
        }
    }

    @Override
    public void showRequests(List<UserBinder> items, int undoneCount, int completedCount) {
        // Both counts come from the presenter's full lists, so they replace any filtered counts
        // set earlier by onCountChanged.
        tabLayout.getTabAt(0).setText(String.format(AppContext.getResourceString(R.string.open_count), undoneCount));
        tabLayout.getTabAt(1).setText(String.format(AppContext.getResourceString(R.string.closed_count), completedCount));

        // The adapter is enabled only while the open tab, at position 0, is selected.
        adapter.setEnabled(tabLayout.getSelectedTabPosition() == 0);
        adapter.setRequests(items);
        // Rebinds the whole list after it has been replaced.
        adapter.notifyDataSetChanged();
    }
}
