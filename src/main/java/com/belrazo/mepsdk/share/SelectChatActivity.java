/*
 * Lets the user pick one binder from a list and hands it back to the caller as an activity result.
 * onCreate builds an adapter that draws each row, a scroll listener that asks the presenter for
 * the next page when the list comes to rest at its end, and starts the first load. The presenter
 * answers through the BinderListView callbacks, above all setListItems. A tap on a selectable row
 * stores it in selectedItem and enables Done, which shows a share dialog whose confirmation writes
 * the result. Expanding the search item sets searching, which sends typing and paging to
 * presenter.search.
 */
package com.belrazo.mepsdk.share;

import app.binder.BinderListAdapter;
import app.binder.BinderListPresenter;
import app.binder.BinderListPresenterImpl;
import app.binder.BinderListView;
import theme.ColorUtils;
import app.config.BooleanResourceCache;
import app.media2.BinderUtil;
import app.media2.ImageRecycler;
import app.model2.UserBinder;
import app.page.BaseActivity;
import app.res.R;
import app.util.AppLifecycle;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.CoverLoader;
import parcel.ParcelUtils;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.List;

public class SelectChatActivity extends BaseActivity implements BinderListView, AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private CircularProgressIndicator progressIndicator;
    private MenuItem searchItem;
    private MenuItem doneItem;
    private ListView listView;
    private View footerView;
    /**
     * Set by the presenter through setMoreEnabled. setListItems reads it to show or drop the
     * loading footer, and the scroll listener reads it to decide whether to page. Expanding search
     * resets it to false.
     */
    private boolean hasMore = false;
    private BinderListAdapter adapter;
    private BinderListPresenter presenter;
    private String searchQuery;
    /**
     * True only while the search action view is expanded. While it is set, query changes and
     * paging go to presenter.search instead of loadMore.
     */
    private boolean searching = false;
    /**
     * The single current pick. It survives list reloads and is matched by equals in bindView, so
     * the tick reappears on whichever row equals it. Null keeps Done disabled and makes Done
     * cancel.
     */
    private UserBinder selectedItem;

    /**
     * Only binders that are usable (neither deleted nor inactive) and are not channel meets can be
     * picked. Null is rejected, so
     * adapter lookups can be passed straight in.
     */
    private boolean isSelectable(UserBinder item) {
        return item != null && BinderUtil.isClosed(item) && !BinderUtil.isChannelMeet(item);
    }

    /**
     * The flag is stored under show_share_file_warning and read back by confirmShare for the share
     * dialog. A plain Application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is added
     * for that case.
     */
    public static Intent createIntent(Context context, boolean showShareFileMessage) {
        Intent intent = new Intent(context, SelectChatActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("show_share_file_warning", showShareFileMessage);
        return intent;
    }

    private boolean isShareEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.share_enabled);
    }

    /**
     * Registered as the adapter listener in onCreate. A result of -1 is skipped, so a pick that is
     * not among the current rows leaves the scroll position as it is.
     */
    private void scrollToSelected() {
        if (selectedItem != null && adapter != null) {
            int position = adapter.positionOf(selectedItem);
            if (position != -1) {
                listView.setSelection(position);
            }
        }
    }

    private void onShareConfirmed(DialogInterface dialog, int which) {

        // Reached only from the dialog's confirm button, which confirmShare shows only when
        // selectedItem is set. The binder is copied into a UserBinderVO so it can be wrapped as a
        // parcel for the result intent.
        UserBinderVO item = new UserBinderVO();
        item.copyFrom(selectedItem);

        Intent data = new Intent();
        data.putExtra("data", ParcelUtils.wrap(item));
        // the share-in screen (MoxoSchemeActivity) reads the pick and the shared text under these
        data.putExtra("extra_open_in_binder", ParcelUtils.wrap(item));
        // Forwards the EXTRA_TEXT of the intent that started this screen, which is null when the
        // starter sent none.
        data.putExtra("extra_open_in_share_text", getIntent().getStringExtra(Intent.EXTRA_TEXT));
        // The result must be set before finish for the caller to receive this intent.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Runs when Done is tapped. With a pick, the dialog gets the warning flag from the launch
     * intent and calls onShareConfirmed on confirm. Without a pick, the screen closes as
     * cancelled.
     */
    private void confirmShare() {
        if (selectedItem != null) {
            boolean showMessage = getIntent().getBooleanExtra("show_share_file_warning", false);
            DialogUtils.showShareDialog(this, showMessage, selectedItem, null,
                (dialog, which) -> onShareConfirmed(dialog, which));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * footerView is kept after removal, so later calls remove the same reference again. ListView
     * treats removing a footer that is not attached as a no-op.
     */
    private void removeFooter() {
        if (footerView != null) {
            listView.removeFooterView(footerView);
        }
    }

    private void addFooter() {
        // The count check keeps repeated setListItems calls with hasMore true from stacking
        // footers. A fresh footer view is inflated each time one is added.
        if (listView.getFooterViewsCount() < 1) {
            footerView = LayoutInflater.from(this).inflate(R.layout.view_list_footer_loading, null, false);
            listView.addFooterView(footerView);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has set doneItem. setEnabled alone does not recolor
     * the title, so the title is rebuilt as a span: the action color when enabled, the disabled
     * text color otherwise.
     */
    private void updateDoneState(boolean enabled) {
        if (doneItem != null) {
            doneItem.setEnabled(enabled);
            SpannableString title = new SpannableString(getString(R.string.done));
            title.setSpan(
                new ForegroundColorSpan(ColorUtils.getThemeColor(this,
                    enabled ? R.attr.action_color : R.attr.disabled_text_color, 0)),
                0, title.length(), 0);
            doneItem.setTitle(title);
        }
    }

    /**
     * Only stores the flag, which takes effect at the next setListItems or scroll to the end. The
     * presenter has to call this before setListItems for the footer to match.
     */
    @Override
    public void setMoreEnabled(boolean enabled) {
        this.hasMore = enabled;
    }

    @Override
    public void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressIndicator.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_chat);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_navigation);
        setTitle(R.string.binder);

        progressIndicator = findViewById(R.id.progress_indicator);
        (adapter = new BinderListAdapter(this) {
            @Override
            protected void bindView(View convertView, Context context, int position) {
                UserBinder item = super.getItem(position);
                // A null item is skipped, leaving the recycled row as it was.
                if (item == null) return;

                ViewHolder holder = (ViewHolder) convertView.getTag();

                String title = BinderUtil.getMeetTitle(item);
                // A null or empty title becomes an empty string before setText.
                if (TextUtils.isEmpty(title)) title = "";
                holder.titleView.setText(title);
                // Rows that cannot be picked are drawn in the disabled text color and lose the
                // select icon, matching the isSelectable check in onItemClick.
                holder.titleView.setTextColor(ColorUtils.getThemeColor(SelectChatActivity.this,
                    isSelectable(item) ? R.attr.text_color : R.attr.disabled_text_color, 0));
                CoverLoader.loadBinderCoverSimple(holder.coverView, item);
                holder.selectIcon.setVisibility(isSelectable(item) ? View.VISIBLE : View.GONE);
                holder.folderIcon.setVisibility(AppLifecycle.isFolder(item) ? View.VISIBLE : View.GONE);

                // Views are recycled, so the tick drawable is cleared on every row that is not the
                // pick, not only set on the one that is.
                if (selectedItem == null || !selectedItem.equals(item)) {
                    holder.selectIcon.setImageDrawable(null);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.svg_selected_2);
                }
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_select_chat, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = view.findViewById(R.id.cover_view);
                holder.titleView = view.findViewById(R.id.title_view);
                holder.selectIcon = view.findViewById(R.id.select_icon);
                holder.folderIcon = view.findViewById(R.id.folder_icon);
                view.setTag(holder);
                ImageRecycler.trackView(this, view);
                return view;
            }
        }).setListener(() -> scrollToSelected());

        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // Paging is driven by scroll state only, since onScroll is empty. The adapter's loading
        // flag is set while the list moves and cleared when it rests.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (adapter == null) return;

                if (this.scrollState == SCROLL_STATE_IDLE) {
                    adapter.setLoading(false);
                    // getCount includes the footer once it is added. With 20 rows and the footer,
                    // the count is 21, and paging starts when position 20, the footer, is last
                    // visible. Paging also needs hasMore, which search expansion clears.
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                        && hasMore) {
                        // In search mode the next page comes from presenter.search with an empty
                        // query and true as the second argument, not from loadMore.
                        if (searching) {
                            presenter.search("", true);
                        } else {
                            presenter.loadMore();
                        }
                    }
                } else {
                    adapter.setLoading(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // The presenter is created and the first page requested before attachView. The first
        // argument of loadBinders comes from the share_enabled boolean resource.
        presenter = new BinderListPresenterImpl();
        presenter.onInitialize(null);

        presenter.loadBinders(isShareEnabled(), searchQuery, true, 0);
        presenter.attachView(this);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so rebuilding it does not duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_select_chat, menu);
        doneItem = menu.findItem(R.id.done_item);
        searchItem = menu.findItem(R.id.search_item);

        // Done starts disabled each time the menu is built, and onItemClick enables it once a pick
        // exists.
        updateDoneState(false);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_binder));
        View closeButton = searchView.findViewById(R.id.search_close_btn);
        if (closeButton != null) closeButton.setBackground(null);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Text changes are forwarded only after expansion has set searching.
                if (searching) {
                    presenter.search(query, false);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Entering search clears hasMore and the footer, so paging left over from the full
                // list can neither fire nor show. Then an empty-query search starts.
                hasMore = false;
                removeFooter();
                searching = true;
                presenter.search("", false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Leaving search drops the footer and has the presenter clear the search. hasMore
                // keeps its last value until the presenter sets it again.
                searching = false;
                removeFooter();
                presenter.clearSearch();
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // presenter is nulled so that a later onDetachedFromWindow skips onDetach.
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.onDetach();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // A tap on a row that cannot be picked keeps the previous pick. notifyDataSetChanged
        // redraws the rows so the tick moves to the new pick.
        UserBinder item = adapter.getItem(pos);
        if (isSelectable(item)) {
            this.selectedItem = item;
            adapter.notifyDataSetChanged();
        }

        // Done tracks whether any pick exists, not the tapped row. It stays enabled after a tap on
        // an unselectable row if something was picked earlier.
        updateDoneState(this.selectedItem != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both branches fall through to super.onOptionsItemSelected. Done goes to confirmShare,
        // which either opens the dialog or cancels.
        if (itemId == android.R.id.home) {
            onBackPressed();
            setResult(RESULT_CANCELED);
        } else if (itemId == R.id.done_item) {
            confirmShare();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setListItems(List<UserBinder> items) {
        // Rows are replaced wholesale, and a null list leaves the adapter empty. The footer then
        // follows hasMore as last set by setMoreEnabled.
        adapter.clear();
        if (items != null) {
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
        if (hasMore) {
            addFooter();
        } else {
            removeFooter();
        }
    }

}
