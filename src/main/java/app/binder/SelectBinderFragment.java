/*
 * Screen that lists binders through BinderListAdapter and lets the user search, page and pick one.
 * onCreate reads the fragment arguments, builds the adapter subclass that inflates and binds rows,
 * and creates and initializes the presenter; onViewCreated then installs paging on scroll, starts
 * loadBinders and attaches this view, so the presenter must exist before the view is created. The
 * presenter answers through setListItems, setMoreEnabled and the progress calls. A picked row goes
 * to onBinderSelected, which opens a folder or file picker with the binder added to the arguments.
 */
package app.binder;

import app.page.PresenterListFragment;

import app.res.R;

import app.util.AppLifecycle;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.util.Log;

import app.media2.BinderUtil;
import app.media2.ImageRecycler;

import app.config.BooleanResourceCache;

import theme.ColorUtils;


import java.util.List;

import app.model2.UserBinder;

import parcel.ParcelUtils;

import selectfolder.SelectFolderFragment;

import selectfile.SelectFileFragment;

public class SelectBinderFragment extends PresenterListFragment<BinderListPresenter> implements BinderListView {
    /**
     * Set in onCreate and cleared in onDestroy, so listeners check it for null.
     */
    protected BinderListAdapter adapter;
    /**
     * Inflated by showFooter and kept after hideFooter removes it from the list.
     */
    private View footerView;
    private CircularProgressIndicator progressIndicator;
    private SearchView searchView;
    private MaterialToolbar toolbar;
    private String sourceBoardId = null;
    private UserBinder initialBinder = null;
    private boolean showFlowConversation = true;
    /**
     * Set by the presenter through setMoreEnabled; while true the list shows a footer and
     * scrolling to the last row asks for more items.
     */
    private boolean moreEnabled = false;
    /**
     * True while the search menu item is expanded; it picks search paging over loadMore and gates
     * text-change searches.
     */
    private boolean searching = false;

    private int getActionId() {
        // Missing arguments or a missing action_id both give 0.
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("action_id", 0);
    }

    private UserBinder getBinderFromArgs() {
        if (getArguments() == null) {
            return null;
        }
        // The binder travels wrapped by ParcelUtils under the UserBinderVO key and is unwrapped
        // back into a UserBinder.
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("sourceBoardId");
    }

    private void setupToolbar(View container) {
        this.toolbar = container.findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when hosted in an AppCompatActivity; its up
        // arrow then reaches the home case of onOptionsItemSelected.
        if (getActivity() != null && (getActivity() instanceof AppCompatActivity)) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean isOnlyShowFolders() {
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean("only_show_folders");
    }

    private boolean isShowFiles() {
        // Defaults differ: with no arguments at all files are shown, but arguments that lack
        // show_files give false.
        if (super.getArguments() == null) {
            return true;
        }
        return super.getArguments().getBoolean("show_files", false);
    }

    private boolean isShowBinderDirectly() {
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean("show_binder_directly", false);
    }

    private void navigateUp() {
        // Finishes the activity with result code 0 and no data.
        UiUtils.finishWithResult(getActivity(), 0, null);
    }

    private void hideFooter() {
        // Only removes a footer that was inflated; footerView stays set, so showFooter relies on
        // the list's footer count rather than this field.
        if (this.footerView != null) {
            super.listView().removeFooterView(this.footerView);
        }
    }

    private void showFooter() {
        // The count check keeps repeated calls, one per setListItems, from stacking footers.
        if (super.listView().getFooterViewsCount() < 1) {
            this.footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer, (ViewGroup) null, false);
            super.listView().addFooterView(this.footerView);
        }
    }

    @Override // app.binder.BinderListView
    public void setMoreEnabled(boolean enabled) {
        this.moreEnabled = enabled;
    }

    protected boolean shouldShowCurrentBinder() {
        // The current_binder_enabled resource flag turns the current binder off regardless of
        // arguments; with it on, missing arguments or a missing key mean true.
        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.current_binder_enabled)) {
            return false;
        }
        if (super.getArguments() == null) {
            return true;
        }
        return super.getArguments().getBoolean("show_current_binder", true);
    }

    protected boolean canSelectBinder(UserBinder binder) {
        // Subclasses override this to change which rows show the select icon and which picks open
        // the next screen.
        return BinderListPresenterImpl.isSelectableBinder(binder);
    }

    protected void onBinderSelected(UserBinder binder) {
        if (!canSelectBinder(binder)) {
            Log.w("select_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }
        // The next screen gets a copy of this fragment's arguments with UserBinderVO replaced by
        // the picked binder, so flags such as action_id carry over.
        Bundle args = new Bundle();
        Bundle arguments = super.getArguments();
        if (arguments != null) {
            args.putAll(arguments);
        }
        args.remove("UserBinderVO");
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));

        // Folder mode wins over file mode; lazy_unload_board is true only for action id 139. With
        // no arguments folder mode is off and file mode on, so the file picker opens with
        // binder_id set. When neither applies nothing is shown.
        if (isOnlyShowFolders()) {
            SelectFolderFragment fragment = new SelectFolderFragment();
            args.putBoolean("lazy_unload_board", getActionId() == 139);
            UiUtils.showFragmentTagged(getActivity(), fragment, args, true, "SelectFolderFragment");
        } else if (isShowFiles()) {
            args.putString("binder_id", binder.getBoardId());
            SelectFileFragment selectFileFragment = new SelectFileFragment();
            UiUtils.showFragment(getActivity(), selectFileFragment, args, true);
        }
    }

    @Override // app.binder.BinderListView
    public void showProgress() {
        // progressIndicator is found in onViewCreated, so these calls need the view to exist.
        this.progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override // app.binder.BinderListView
    public void hideProgress() {
        this.progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu carries the search item and the up button handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        this.sourceBoardId = getSourceBoardId();
        this.initialBinder = getBinderFromArgs();
        if (getArguments() != null) {
            // show_flow_conversation defaults to true both without arguments and without the key.
            this.showFlowConversation = getArguments().getBoolean("show_flow_conversation", true);
        }
        this.adapter = new BinderListAdapter(getActivity()) {
            @Override
            protected void bindView(View convertView, Context context, int index) {
                // Rows for missing items are left as they were; titles fall back to an empty
                // string, and the title colour marks whether isSelectableBinder passes.
                UserBinder userBinder = (UserBinder) getItem(index);
                if (userBinder == null) {
                    return;
                }
                ViewHolder holder = (ViewHolder) convertView.getTag();
                String boardName = BinderUtil.getDisplayName(userBinder);
                if (TextUtils.isEmpty(boardName)) {
                    boardName = "";
                }
                holder.titleView.setText(boardName);
                holder.titleView.setTextColor(ColorUtils.getThemeColor(context, BinderListPresenterImpl.isSelectableBinder(userBinder) ? R.attr.enabled_text_color : R.attr.disabled_text_color, 0));
                CoverLoader.loadBinderCoverSimple(holder.coverView, userBinder);
                holder.selectIcon.setVisibility(canSelectBinder(userBinder) ? View.VISIBLE : View.GONE);
                holder.folderIcon.setVisibility(!AppLifecycle.isFolder(userBinder) ? View.GONE : View.VISIBLE);
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int binderType) {
                // Each row caches its views in a ViewHolder tag that bindView reads, and is
                // registered with ImageRecycler so onDestroy can recycle its images.
                View itemLayout = LayoutInflater.from(context).inflate(R.layout.binder_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = itemLayout.findViewById(R.id.binder_cover);
                holder.titleView = itemLayout.findViewById(R.id.binder_name);
                holder.selectIcon = itemLayout.findViewById(R.id.select_icon);
                holder.folderIcon = itemLayout.findViewById(R.id.folder_icon);
                itemLayout.setTag(holder);
                ImageRecycler.trackView(this, itemLayout);
                return itemLayout;
            }
        };
        // The presenter is created and initialized here, before onViewCreated uses it.
        super.bindAdapter(this.adapter);
        BinderListPresenterImpl presenter = new BinderListPresenterImpl();
        this.presenter = presenter;
        presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.select_binder, menu);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        // The search view starts expanded, with its close button hidden and its plate background
        // removed.
        searchView = (SearchView) searchMenu.getActionView();
        searchView.setFocusableInTouchMode(true);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageDrawable(null);
        View vSearchPlate = searchView.findViewById(R.id.search_plate);
        if (vSearchPlate != null) {
            vSearchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.search_hint));

        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override // android.view.MenuItem.OnActionExpandListener
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing leaves search mode, hides the footer and calls clearSearch;
                // moreEnabled is left for the presenter to set again.
                SelectBinderFragment.this.searching = false;
                SelectBinderFragment.this.hideFooter();
                if (SelectBinderFragment.this.presenter != null) {
                    ((BinderListPresenter) SelectBinderFragment.this.presenter).clearSearch();
                }
                return true;
            }

            @Override // android.view.MenuItem.OnActionExpandListener
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding turns off paging until the presenter re-enables it, enters search mode
                // and starts a search with an empty keyword.
                SelectBinderFragment.this.moreEnabled = false;
                SelectBinderFragment.this.hideFooter();
                SelectBinderFragment.this.searching = true;
                if (SelectBinderFragment.this.presenter != null) {
                    ((BinderListPresenter) SelectBinderFragment.this.presenter).search("", false);
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
            public boolean onQueryTextSubmit(String newText) {
                if (SelectBinderFragment.this.presenter != null) {
                    ((BinderListPresenter) SelectBinderFragment.this.presenter).search(newText, false);
                    // Returning false lets the SearchView also run its default submit action.
                    return false;
                }
                return false;
            }

            @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
            public boolean onQueryTextChange(String query) {
                // Text changes search only in search mode, so query edits made while the item is
                // collapsed send nothing.
                if (SelectBinderFragment.this.searching && SelectBinderFragment.this.presenter != null) {
                    ((BinderListPresenter) SelectBinderFragment.this.presenter).search(query, false);
                    return false;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the presenter stops telling this page of its binders (its listener is removed)
        if (this.presenter != null) {
            this.presenter.cleanup();
        }
        // Images of rows registered in newView are recycled, then the adapter is dropped so a late
        // scroll event finds null and does nothing.
        ImageRecycler.recycleViews(this.adapter);
        this.adapter = null;
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow leaves through navigateUp; other items go to the parent.
        if (id == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        this.progressIndicator = view.findViewById(R.id.progress_indicator);
        super.listView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastScrollState;

            @Override // android.widget.AbsListView.OnScrollListener
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override // android.widget.AbsListView.OnScrollListener
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every state change updates the adapter's loading flag, true unless idle (state
                // 0), and hides the keyboard.
                this.lastScrollState = scrollState;
                BinderListAdapter binderListAdapter = SelectBinderFragment.this.adapter;
                if (binderListAdapter != null) {
                    if (scrollState == 0) {
                        binderListAdapter.setLoading(false);
                        // Idle at the last item: request the next page of binders or search results.
                        if (view.getLastVisiblePosition() == view.getCount() - 1 && SelectBinderFragment.this.moreEnabled) {
                            // In search mode the next page comes from search with an empty keyword
                            // and loadMore true; otherwise from loadMore. Both depend on
                            // moreEnabled, which the presenter sets.
                            if (SelectBinderFragment.this.searching) {
                                ((BinderListPresenter) SelectBinderFragment.this.presenter).search("", true);
                            } else {
                                ((BinderListPresenter) SelectBinderFragment.this.presenter).loadMore();
                            }
                        }
                    } else {
                        binderListAdapter.setLoading(true);
                    }
                    DialogUtils.hideKeyboard(SelectBinderFragment.this.getContext(), view);
                }
            }
        });
        // Loading is requested before this fragment is attached as the presenter's view; the flags
        // and action id come from the arguments.
        presenter.loadBinders(shouldShowCurrentBinder(), getSourceBoardId(), this.showFlowConversation, getActionId());
        ((BinderListPresenter) this.presenter).attachView(this);
    }

    @Override // app.binder.BinderListView
    public void setListItems(List<UserBinder> items) {
        // With show_binder_directly and exactly one item, that item is picked at once, opening the
        // next screen; the list is still filled afterwards.
        if (items != null && items.size() == 1 && isShowBinderDirectly()) {
            onBinderSelected(items.get(0));
        }
        // The adapter is emptied first, so a null list leaves it empty; the footer then follows
        // moreEnabled as last set, so setMoreEnabled must come before this call to take effect.
        this.adapter.clear();
        if (items != null) {
            this.adapter.addAll(items);
            this.adapter.notifyDataSetChanged();
        }
        if (this.moreEnabled) {
            showFooter();
        } else {
            hideFooter();
        }
    }

    @Override
    public void onItemClicked(ListView listView, View v, int position, long id) {
        // Positions past the adapter count are ignored, and a null item at a valid position ends
        // the click too.
        if (position > listAdapter().getCount()) {
            return;
        }
        View view = this.searchView;
        // Search focus is dropped before the pick is handled.
        if (view != null && view.hasFocus()) {
            this.searchView.clearFocus();
        }
        UserBinder binder = (UserBinder) listAdapter().getItem(position);
        if (binder == null) {
            return;
        }
        onBinderSelected(binder);
    }
}
