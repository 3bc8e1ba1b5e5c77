/*
 * Lists feeds under a row of tabs, one "All" tab plus one per session, and acts as the view for a
 * ListPresenter. The presenter is created in onCreate and attached at the end of onViewCreated,
 * after tabs, colours, list and adapter are set up. It is detached in onDestroyView and cleaned up
 * in onDestroy. Selecting a tab sets the adapter filter to that session's board id, or clears it
 * for "All". Session callbacks add tabs, or remove tabs along with their feeds; feed callbacks
 * pass lists to the adapter; and tapping a row opens GeneralFeedDetailActivity.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitems.BinderInfo;
import app.model2.Feed;
import app.model2.UserBinder;
import app.page.BaseFragment;
import app.res.R;
import branding.OrgBranding;
import presenter.ListPresenter;
import presenter.GeneralFeedsView;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Collection;
import java.util.List;

/**
 * 普通公告
 */
public class GeneralFeedsFragment extends BaseFragment implements GeneralFeedsView, GeneralFeedsAdapter.OnFeedClickListener, TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private GeneralFeedsAdapter adapter;

    /**
     * 重新布局, 将添加tab均分屏幕的宽度
     */
    private void setupTabs() {
        // The first child is taken as the container of the tab views. Each tab gets a minimum
        // width of the screen width divided by the tab count; for example 1080 px over 3 tabs
        // gives 360 px, so a few tabs still span the width.
        ViewGroup parent = (ViewGroup) tabLayout.getChildAt(0);
        int size = parent.getChildCount();
        if (size != 0) {
            Context context = getContext();
            if (context != null) {
                int mm = context.getResources().getDisplayMetrics().widthPixels;
                int width = mm / size;
                for (int i = 0, len = size; i < len; ++i) {
                    View child = parent.getChildAt(i);
                    child.setMinimumWidth(width);
                }
            }
        }
        // The bar is shown only with more than two tabs, that is "All" plus at least two sessions.
        tabLayout.setVisibility(tabLayout.getTabCount() > 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tab keeps its UserBinder in the tag, which onTabSelected and removeTab read back. Null
     * or empty input changes nothing and skips the relayout.
     */
    private void addTabs(Collection<UserBinder> sessions) {
        if (sessions != null && !sessions.isEmpty()) {
            for (UserBinder session : sessions) {
                TabLayout.Tab tab = tabLayout.newTab().setTag(session).setText(session.getDisplayName());
                tabLayout.addTab(tab);
            }
            setupTabs();
        }
    }

    /**
     * Matches by equals and removes only the first matching tab, returning at once, so the cached
     * count is never used after a removal.
     */
    private boolean removeTab(UserBinder s) {
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            UserBinder tabFilter = (UserBinder) tab.getTag();

            if (tabFilter != null && tabFilter.equals(s)) {
                tabLayout.removeTabAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * setFeeds does not notify, so it is done here. The list handed over becomes the adapter's own
     * and is sorted in place.
     */
    @Override
    public void setGroups(List<BinderInfo> groups) {
        if (adapter != null) {
            adapter.setFeeds(groups);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the feeds matching the given Feed objects; removeFeeds notifies by itself.
     */
    @Override
    public void showAddedGroups(List<Feed> groups) {
        if (adapter != null) {
            adapter.removeFeeds(groups);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void showAddedSessions(Collection<UserBinder> sessions) {
        addTabs(sessions);
    }

    @Override
    public void showItems(List<BinderInfo> infos) {
        if (adapter != null) {
            adapter.addFeeds(infos);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showSessionList(List<UserBinder> list) {
        addTabs(list);
    }

    /**
     * Hands the list to updateFeeds, which updates matching entries in place, adds the rest and
     * notifies.
     */
    @Override
    public void showRemovedItems(List<BinderInfo> infos) {
        if (adapter != null) {
            adapter.updateFeeds(infos);
        }
    }

    /**
     * For each session, its tab and every feed of its board id are removed. One notify and one tab
     * relayout follow the loop rather than one per session.
     */
    @Override
    public void showChangedSessions(Collection<UserBinder> sessions) {
        if (sessions != null) {
            for (UserBinder s : sessions) {
                removeTab(s);

                adapter.removeFeedsOf(s);
            }
            adapter.notifyDataSetChanged();

            setupTabs();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The "All" tab has a null tag, so selecting it clears the filter and every feed is
        // listed.
        UserBinder tabFilter = (UserBinder) tab.getTag();

        if (tabFilter != null) {
            adapter.setFilter(tabFilter.getBoardId());
        } else {
            adapter.setFilter(null);
        }
    }

    private ListPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create presenter
        presenter = new ListPresenter();
        // The presenter exists before the view and receives it only in onViewCreated.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_general_feeds, container, false);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // 移除TabListener
        tabLayout.removeOnTabSelectedListener(this);

        // Only detached here, not cleaned up, so the presenter outlives the view and a new view
        // can attach to it later.
        presenter.detachView();

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.tabLayout);

        // 添加"全部"这个Tab
        tabLayout.addTab(tabLayout.newTab().setText(R.string.All).setTag(null));
        // The listener is added after the "All" tab, so the automatic selection of that first tab
        // reaches no listener, and the adapter starts with no filter.
        tabLayout.addOnTabSelectedListener(this);

        // 设置Tab选中或者未选中字体颜色
        int color = OrgBranding.getInstance().getNewBrandingBackgroundColor();
        // Selected tabs use the brand colour and all others use t2. The selected state comes first
        // because a ColorStateList takes the first matching state set, and the empty set matches
        // any state.
        ColorStateList textList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},   // 选中的状态
                        new int[]{}                                 // 未选中的状态
                },
                new int[]{
                        color,
                        getResources().getColor(R.color.t2)
                }
        );
        tabLayout.setTabTextColors(textList);
        tabLayout.setSelectedTabIndicatorColor(color);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.menu_divider));
        recyclerView.addItemDecoration(decoration);

        adapter = new GeneralFeedsAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);

        // Attached last, after the adapter and tab bar exist, since the presenter's callbacks use
        // both.
        presenter.attachView(this);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onFeedClick(BinderInfo feed) {
        // createIntent adds FLAG_ACTIVITY_NEW_TASK only when the context is the Application.
        Intent it = GeneralFeedDetailActivity.createIntent(getContext(), feed);
        startActivity(it);
    }
}
