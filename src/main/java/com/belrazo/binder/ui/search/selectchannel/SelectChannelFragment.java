/*
 * Screen for picking binders: it shows a sorted list of binders supplied by a presenter, with a
 * checkbox per row, and above it a strip holding the current picks. The initial selection comes
 * from the fragment arguments and is kept in selectedBinders. Tapping a list row toggles a binder
 * in both selectedBinders and the strip, while the strip's remove button drops it from
 * selectedBinders through a listener. Opening the search action saves the loaded list, and each
 * query change is debounced through a Handler before the presenter is asked to search; closing
 * search restores the saved list. Done is enabled only when the selection differs from the one
 * passed in, and choosing it returns the new selection as an activity result.
 */
package com.belrazo.binder.ui.search.selectchannel;

import app.res.R;
import android.app.Activity;

import app.view.BinderListView;
import app.view.ContentView;

import app.page.PresenterFragment;

import theme.ColorUtils;
import parcel.ParcelUtils;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import app.media2.BinderUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.model2.UserBinder;
import app.model2.CurrentUser;

import app.interactor.ChannelListInteractor;
import app.interactor.ChannelListInteractorImpl;
import app.interactor.MyProfileInteractorImpl;

import app.binder2.MepCoreManager;

public class SelectChannelFragment extends PresenterFragment<ContentView>
        implements BinderListView, TabLayout.OnTabSelectedListener,
                   View.OnClickListener {
    public static final String TAG = "c";

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private MXSelectChannelLayout channelLayout;
    private RecyclerView recyclerView;
    private ChannelListAdapter adapter;
    protected MXNoDataView noDataView;
    private MenuItem searchItem;
    private MenuItem doneItem;

    /**
     * Holds the current picks. It starts as the binders from the arguments and is compared against
     * them by hasSelectionChanged. The strip in channelLayout holds its own copy, which the click
     * handlers keep in step.
     */
    private List<UserBinder> selectedBinders = new ArrayList<>();

    // 1: all, 2: internal only, 4: external only
    private int filterType = 1;
    private String query = "";
    private boolean searching = false;
    /**
     * When true, the list adds one trailing progress row, and reaching the end at rest calls the
     * presenter. The value is set by showEmpty.
     */
    private boolean hasLoadMore = false;

    private Comparator<UserBinder> binderComparator = (b1, b2) -> {
        return compareBinders(b1, b2);
    };

    /**
     * Both maps are keyed by board id. compareBinders prefers a title from nameOverrides, and in
     * sortTimes it keeps the first sort time it computes for each binder.
     */
    HashMap<String, String> nameOverrides = new HashMap<>();
    HashMap<String, Long> sortTimes = new HashMap<>();

    // Binders shown before the search view was opened, restored when it closes
    private List<UserBinder> savedBinders = new ArrayList<>();


    /**
     * Rebuilds the argument selection on each call by unwrapping the parcelled UserBinderVO list
     * under extra_select_channel and converting each entry. It returns an empty list when the key
     * or the list is absent or empty. It expects the fragment to have arguments, because
     * getArguments() is dereferenced directly.
     */
    private List<UserBinder> loadSelectedBinders() {
        List<UserBinder> userBinders = new ArrayList<>();
        if (getArguments().containsKey("extra_select_channel")) {

            List<UserBinderVO> binders = (List<UserBinderVO>) ParcelUtils
                    .unwrap(
                            super.getArguments().getParcelable(
                                    "extra_select_channel"));
            if (binders != null && !binders.isEmpty()) {

                for (UserBinderVO vo : binders) {
                    userBinders.add(vo.toUserBinder());
                }
            }
        }
        return userBinders;
    }

    /**
     * The comparison ignores order and uses UserBinder equality. With an initial [A, B], a current
     * [B, A] is unchanged, while [A] or [A, C] counts as changed. Checking sizes first lets the
     * single membership loop decide when neither list repeats an entry.
     */
    private boolean hasSelectionChanged() {
        List<UserBinder> oldSelection = loadSelectedBinders();
        if (oldSelection.size() != selectedBinders.size()) {
            return true;
        }

        for (UserBinder b : selectedBinders) {
            if (!oldSelection.contains(b))
                return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedBinders.clear();
        // The selection is seeded from the arguments before any view exists, so onViewCreated can
        // hand it to the strip.
        List<UserBinder> binders = loadSelectedBinders();
        selectedBinders.addAll(binders);

        ChannelListInteractor interactor = new ChannelListInteractorImpl();
        // The interactor is scoped to the current user's flow id before the presenter gets it. The
        // last argument passes the show_ACD flag through.
        interactor.setGroup(MyProfileInteractorImpl.getInstance().getFlowId(), null);
        presenter = new SelectChannelPresenter(MepCoreManager
                .getInstance()
                .getMessageManager(),
                interactor
                , shouldShowAcd());
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_select_channel, container, false);
    }

    /**
     * Sorts newest first, then by title. Each binder's time is its last feed timestamp when
     * positive, else its updated time, cached per board id. For times 200 and 100 it returns -1,
     * which puts b1 first. On equal times it compares titles ignoring case, and an override title
     * wins over BinderUtil.getMeetTitle. If either title is null, the two count as equal.
     */
    private int compareBinders(UserBinder b1, UserBinder b2) {

        if (!sortTimes.containsKey(b1.getBoardId())) {
            sortTimes.put(b1.getBoardId(), b1.getLastFeedTimestamp() > 0 ? b1.getLastFeedTimestamp() : b1.getUpdatedTime());
        }

        if (!sortTimes.containsKey(b2.getBoardId())) {
            sortTimes.put(b2.getBoardId(), b2.getLastFeedTimestamp() > 0 ? b2.getLastFeedTimestamp() : b2.getUpdatedTime());
        }

        // Both keys are present here, because the two checks above fill any missing entry.
        long time1 = sortTimes.get(b1.getBoardId());
        long time2 = sortTimes.get(b2.getBoardId());

        if (time1 > time2) {
            return -1;
        }
        if (time1 < time2) {
            return 1;
        }

        String name1 = null;
        String name2 = null;

        if (nameOverrides.containsKey(b1.getBoardId())) {
            name1 = nameOverrides.get(b1.getBoardId());
        } else {
            name1 = BinderUtil.getMeetTitle(b1);
        }

        if (nameOverrides.containsKey(b2.getBoardId())) {
            name2 = nameOverrides.get(b2.getBoardId());
        } else {
            name2 = BinderUtil.getMeetTitle(b2);
        }

        if (name1 != null && name2 != null) {
            return name1.compareToIgnoreCase(name2);
        }

        return 0;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            // Lets the layout draw under the system bars. applyWindowInsets then pads the app bar
            // and content by hand.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar exists. The search and
                // Done items therefore exist only in that case.
                setHasOptionsMenu(true);
            }
        }

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);

        CurrentUser user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        boolean internalUser = user != null ? user.isInternalUser() : false;
        tabLayout.setVisibility(View.GONE);
        // Only internal users get the three filter tabs, tagged 1, 2 and 4 like filterType. For
        // other users the tab layout stays empty, which also stops showSearchView from showing it.
        if (internalUser) {
            tabLayout.addTab(tabLayout.newTab()
                    .setText(R.string.tab_all).setTag(1));
            tabLayout.addTab(tabLayout.newTab()
                    .setText(R.string.tab_internal).setTag(2));
            tabLayout.addTab(tabLayout.newTab()
                    .setText(R.string.tab_external).setTag(4));
            tabLayout.addOnTabSelectedListener(this);
        }

        // The selected state must come before the empty state set. A ColorStateList uses the first
        // matching entry, and the empty set matches every state.
        tabLayout.setTabTextColors(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        }, new int[]{ColorUtils.getColor(requireContext(), R.attr.colorPrimary, 0),
                ColorUtils.getColor(requireContext(), R.attr.colorTextSecondary, 0)}));
        tabLayout.setSelectedTabIndicatorColor(ColorUtils.getColor(requireContext(), R.attr.colorPrimary, 0));


        channelLayout = view.findViewById(R.id.select_channel_layout);
        // The strip's remove button already drops the binder from the strip's own adapter. This
        // listener removes it from selectedBinders and refreshes the list's checkboxes.
        channelLayout.setOnBinderItemListener((b) -> {

            this.removeSelected(b);
        });
        if (!selectedBinders.isEmpty()) {
            // addBinders copies the entries into the strip's adapter, so from here on the strip
            // and selectedBinders are separate lists.
            channelLayout.addBinders(selectedBinders);

        }


        recyclerView = (RecyclerView) view.findViewById(R.id.channel_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ChannelListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Fires when scrolling stops with the last row in view. With 20 binders
                        // plus a progress row the count is 21, so the last visible position, 20,
                        // plus 1 matches. Only then, and only while hasLoadMore is set, is the
                        // presenter called, with whether a search is active.
                        if (((LinearLayoutManager) SelectChannelFragment.this.recyclerView
                                .getLayoutManager())
                                .findLastVisibleItemPosition() + 1 ==
                                ((LinearLayoutManager) SelectChannelFragment.this.recyclerView
                                        .getLayoutManager())
                                        .getItemCount()) {
                            if (hasLoadMore && presenter != null) {
                                presenter.showLoading(searching);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        noDataView = (MXNoDataView) view.findViewById(R.id.no_data_view);

        // The presenter is attached after the adapter and the no-data view are set, because the
        // show callbacks below use them without null checks.
        presenter.attachView(this);

        ViewGroup searchContainer = view.findViewById(R.id.content_container);
        AppBarLayout customLayout = view.findViewById(R.id.app_bar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(searchContainer,
                (v, inset) -> applyWindowInsets(customLayout, searchContainer, v,
                        inset));
    }

    /**
     * Puts the top inset of the system bars into the app bar's top padding. It puts the combined
     * bottom inset of the bars and keyboard into the content container's bottom padding, and keeps
     * all other padding. Returning CONSUMED stops the insets from reaching child views.
     */
    private static WindowInsetsCompat applyWindowInsets(
            AppBarLayout customLayout, ViewGroup searchContainer, View v,
            WindowInsetsCompat inset) {
        Insets sysInset =
                inset.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        customLayout.setPadding(customLayout.getPaddingLeft(), sysInset.top,
                customLayout.getPaddingRight(), customLayout.getPaddingBottom());
        searchContainer.setPadding(searchContainer.getPaddingLeft(),
                searchContainer.getPaddingTop(), searchContainer.getPaddingRight(),
                sysInset.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_select_channel, menu);
        searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // The search field stays expanded, with no close button and no plate background, so it
        // shows as a plain text field.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setVisibility(View.GONE);
        //clear btn
        closeButton.setImageDrawable(null);
        View searchFrame = searchView.findViewById(R.id.search_plate);
        if (searchFrame != null) {
            searchFrame.setBackground(null);
        }
        searchView.setQueryHint(this.getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Text changes count only while the search action is expanded. Each change cancels
                // the pending message and schedules a new one 500 ms later, so typing a, b and c
                // within that window runs one search for abc. An empty query hides the list and
                // the no-data view at once.
                if (searching) {
                    handler.removeCallbacksAndMessages(null);

                    query = text;
                    if (SelectChannelFragment.this.query.isEmpty()) {
                        if (noDataView != null) {
                            noDataView.setVisibility(View.GONE);
                        }
                        if (recyclerView != null) {
                            recyclerView.setVisibility(View.GONE);
                        }
                    }

                    handler.sendEmptyMessageDelayed(0, 500);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                return true;
            }
        });

        searchItem.setChecked(true);

        // Order matters here. On expand, searching is set before showSearchView, so its list swap
        // and later filtering run in search mode. On collapse, query and filterType are reset
        // before the saved list is restored.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;
                SelectChannelFragment.this.showSearchView(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                query = "";
                filterType = 1;
                SelectChannelFragment.this.showSearchView(false);
                return true;
            }
        });

        doneItem = menu.findItem(R.id.menu_done);
        // This reflects the selection when the menu is built. Later changes go through
        // updateDoneItem.
        doneItem.setEnabled(hasSelectionChanged());

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The Handler is created on the thread that builds the fragment, so refreshSearch runs on that
     * thread's looper. Any message triggers it, and the debounce in onQueryTextChange works by
     * removing pending messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SelectChannelFragment.this.refreshSearch();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (id == R.id.menu_done) {

            // Done does nothing unless the selection differs from the arguments. Only the item id
            // and object id are copied into each UserBinderVO. An empty selection returns
            // RESULT_OK with no extra_select_channel entry.
            if (hasSelectionChanged()) {

                Bundle data = new Bundle();
                List<UserBinderVO> binders = new ArrayList<UserBinderVO>();
                if (selectedBinders != null && !selectedBinders.isEmpty()) {

                    for (UserBinder b : selectedBinders) {
                        UserBinderVO fileVo = new UserBinderVO();
                        fileVo.setItemId(b.getId());
                        fileVo.setObjectId(b.getObjectId());
                        binders.add(fileVo);
                    }

                    data.putParcelable("extra_select_channel",
                            ParcelUtils.wrap(binders));
                }
                Intent intent = new Intent();
                intent.putExtras(data);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

            }
        }
        return super.onOptionsItemSelected(item);
    }


    private void updateDoneItem() {
        if (doneItem != null) {
            doneItem.setEnabled(hasSelectionChanged());
        }
    }


    @Override
    public void onDestroyView() {
        // Drops any pending debounced search, so refreshSearch does not run after the views are
        // gone.
        handler.removeCallbacksAndMessages(null);

        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroyView();
    }


    /**
     * On open, the tab row is shown if it has more than one tab and reset to the first tab. The
     * list is hidden, and the loaded binders move into savedBinders while allBinders is emptied
     * for results. The visible rows are not rebuilt; they stay hidden until a later applyFilter
     * calls updateEmptyView. On close, the tabs are hidden and setBinders restores the saved
     * binders, which applyFilter shows in full and sorted because searching is already false.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getActivity() == null) {
            return;
        }
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
            tabLayout.getTabAt(0).select();
        }
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            savedBinders.clear();
            savedBinders.addAll(adapter.allBinders);
            adapter.allBinders.clear();
        } else {
            adapter.setBinders(savedBinders);
        }
    }

    /**
     * getItemCount includes the progress row. With hasLoadMore set, an empty result still counts
     * 1, so the no-data view stays hidden.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void showRecent(Collection<UserBinder> binders) {
        adapter.setBinders(new ArrayList<>(binders));
    }

    @Override
    public void showPinned(Collection<UserBinder> binders) {
        adapter.refresh(new ArrayList<>(binders));
    }

    @Override
    public void showOwned(Collection<UserBinder> binders) {
        adapter.addAll(new ArrayList<>(binders));

    }

    @Override
    public void showShared(Collection<UserBinder> binders) {
        adapter.removeAll(new ArrayList<>(binders));
    }

    @Override
    public void showEmpty(boolean hasLoadMore) {
        Log.d(TAG, "hasLoadMore = {}", hasLoadMore);
        // Only records the flag. The progress row appears or disappears at the adapter's next
        // notifyDataSetChanged.
        this.hasLoadMore = hasLoadMore;
    }

    /**
     * Maps by tab position, not by tag: 0 to all (1), 1 to internal (2), and any other position to
     * external (4). Both views are hidden first, and applyFilter shows one of them again through
     * updateEmptyView.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tabLayout.getSelectedTabPosition() == 0) {
            filterType = 1;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            filterType = 2;
        } else {
            filterType = 4;
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        adapter.applyFilter();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Called after the strip has already dropped b. The refresh clears that binder's checkbox in
     * the list.
     */
    private void removeSelected(UserBinder b) {
        selectedBinders.remove(b);
        adapter.notifyDataSetChanged();
        updateDoneItem();
    }


    /**
     * Runs from the handler after the debounce delay and does nothing once search mode has ended.
     * A non-empty query clears the previous results before the presenter is asked to search.
     */
    private void refreshSearch() {
        if (searching) {
            if (query.isEmpty()) {
                if (noDataView != null) {
                    noDataView.setVisibility(View.GONE);
                }
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                adapter.allBinders.clear();
                presenter.search(query);
            }
        }
    }


    class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;
        private TextView nameView;
        private CheckBox checkBox;

        public ChannelViewHolder(View itemView) {
            super(itemView);

            coverView = (MXCoverView) itemView.findViewById(R.id.channel_cover);
            nameView = (TextView) itemView.findViewById(R.id.channel_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.channel_checkbox);
        }
    }

    /**
     * Keeps every loaded binder in allBinders and the filtered, sorted rows in visibleBinders. The
     * mutators below all go through applyFilter, which rebuilds visibleBinders and refreshes the
     * whole list.
     */
    class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<UserBinder> visibleBinders = new ArrayList<>();
        private List<UserBinder> allBinders = new ArrayList<>();

        final int itemViewType = 1001;
        final int loadMoreViewType = 1002;

        public void addAll(List<UserBinder> binders) {
            allBinders.addAll(binders);
            applyFilter();
        }

        /**
         * Toggles b in both selectedBinders and the strip, then refreshes the rows and the Done
         * item. The binder comes from the row's tag, which onBindViewHolder sets.
         */
        private void onItemClick(View view) {
            UserBinder b = (UserBinder) view.getTag();
            if (selectedBinders.contains(b)) {
                selectedBinders.remove(b);
                channelLayout.removeBinder(b);
            } else {
                selectedBinders.add(b);
                channelLayout.addBinder(b);
            }
            notifyDataSetChanged();
            updateDoneItem();
        }

        public void removeAll(List<UserBinder> binders) {
            allBinders.removeAll(binders);
            applyFilter();
        }

        public void refresh(List<UserBinder> binders) {
            applyFilter();
        }

        public void setBinders(List<UserBinder> recentSelected) {
            allBinders.clear();
            allBinders.addAll(recentSelected);
            applyFilter();
        }

        /**
         * Filtering applies only in search mode. Type 2 keeps binders that are not external, not
         * relation and not meet, type 4 keeps external or relation binders that are not meets, and
         * type 1 keeps all of them. Outside search every binder is shown. updateEmptyView runs
         * before the sort and notify, but it already sees the new count.
         */
        private void applyFilter() {
            if (searching) {
                visibleBinders.clear();
                for (UserBinder binder : allBinders) {
                    if (filterType == 1) {
                        visibleBinders.add(binder);
                    } else if (filterType == 2) {
                        if (!binder.isExternal() && !binder.isRelation() && !binder.isMeet()) {
                            visibleBinders.add(binder);
                        }
                    } else if (filterType == 4) {
                        if ((binder.isExternal() || binder.isRelation()) && !binder.isMeet()) {
                            visibleBinders.add(binder);
                        }
                    }
                }
                updateEmptyView();
            } else {
                visibleBinders.clear();
                visibleBinders.addAll(allBinders);
                updateEmptyView();
            }
            Collections.sort(visibleBinders, binderComparator);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 visible binders and hasLoadMore set, getItemCount is 4, so position 3 becomes
            // the progress row.
            if (hasLoadMore
                    && position == getItemCount() - 1) {
                return loadMoreViewType;
            }
            return itemViewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Progress rows need no binding.
            if (holder instanceof ChannelViewHolder) {
                ChannelViewHolder binderHolder = (ChannelViewHolder) holder;
                UserBinder b = visibleBinders.get(position);
                binderHolder.nameView.setText(BinderUtil.getMeetTitle(b));

                CoverLoader.loadBinderCoverSimple(binderHolder.coverView, b);

                binderHolder.checkBox.setChecked(selectedBinders.contains(b));

                if (selectedBinders.contains(b)) {
                    binderHolder.itemView.setBackgroundColor(ColorUtils
                            .getColor(requireContext(), R.attr.colorPrimary, 0));
                    // An alpha of 26 out of 255 gives selected rows a faint tint of the primary
                    // color.
                    binderHolder.itemView.getBackground().setAlpha(26);
                } else {
                    binderHolder.itemView.setBackgroundColor(ColorUtils
                            .getColor(requireContext(), R.attr.colorBackground, 0));
                }

                binderHolder.itemView.setTag(b);
                // A new listener is set on every bind, so a recycled row always acts on the binder
                // now in its tag.
                binderHolder.itemView.setOnClickListener((v) -> {
                    this.onItemClick(v);
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == itemViewType) {
                final View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_select_channel, parent, false);
                return new ChannelViewHolder(view);
            } else {
                final View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_load_more, parent, false);
                return new ProgressViewHolder(view);
            }
        }

        @Override
        public int getItemCount() {
            return visibleBinders.size() + (hasLoadMore ? 1 : 0);
        }
    }

    /**
     * Reads the show_ACD argument, and returns false when there are no arguments or no such key.
     */
    private boolean shouldShowAcd() {
        Bundle b = this.getArguments();
        if (b != null) {
            return b.getBoolean("show_ACD", false);
        } else {
            return false;
        }
    }
}
