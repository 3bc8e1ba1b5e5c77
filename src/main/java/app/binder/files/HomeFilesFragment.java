/*
 * Shows files on the Home page: a horizontal list of recent files, a vertical list of files and an
 * empty state that takes the lists' place. onCreate creates and starts an OverviewHomePresenter,
 * onInitView builds the views and attaches them to the presenter, and the presenter then drives
 * the page through the HomeFilesView methods. For limited users the vertical list and its adapter
 * are never set up, so the methods that use them check for null. Long-pressing a recent file
 * offers copy and send actions, limited by ACL checks and grouped under id 123. Page-visible
 * events and visible hints both call the presenter's setFragmentVisible.
 */
package app.binder.files;

import page.BaseFragment;
import page.PageTags;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;

import share.ShareHelper;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.SpacingItemDecoration;
import com.belrazo.util.Log;

import app.analytics.AnalyticsTracker;

import app.interactor.AppContext;

import app.media2.SnackbarUtils;

import java.util.List;

import app.model2.Entity;

import app.interactor.SearchInteractor;

import parcel.ParcelUtils;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;

import app.binder.SelectBinderFragment;

// Fragment that displays files on the Home page.
public class HomeFilesFragment extends BaseFragment<HomeFilesPresenter> implements HomeFilesView {

    /**
     * The title of the recent section, set once in onInitView.
     */
    private AppCompatTextView titleText;

    /** Horizontal list for displaying recent files. */
    private RecyclerView horizontalList;

    /**
     * Vertical list for displaying files; hidden for a limited user.
     */
    private RecyclerView verticalList;

    private Button viewAllButton;

    /**
     * Stays null for limited users, so every use checks it first.
     */
    private OverviewAdapter verticalAdapter;
    /**
     * The source of the selected item that the context menu actions act on.
     */
    private OverviewAdapter horizontalAdapter;

    /**
     * Hidden until showRecentFiles first runs.
     */
    private ConstraintLayout recentContainer;

    /**
     * Shown instead of the lists by showEmptyState; setUserVisibleHint acts only while it is
     * hidden.
     */
    private ConstraintLayout emptyView;

    private View sectionDivider;

    /**
     * Restored from saved state in onCreate; onSaveInstanceState always saves true, so a recreated
     * fragment starts with it true.
     */
    private boolean activityStatusChanged;
    /**
     * True until the first visible hint; onPageVisible passes it to the presenter, so that call
     * gets true only if no visible hint came before it.
     */
    private boolean firstHint = true;

    /**
     * Opens the home overview screen and records the click for analytics.
     */
    private void onViewAllClick(View view) {
        startActivity(OverviewActivity.newIntentForHomePage(getContext()));
        AnalyticsTracker.getInstance().track("overview", "files_view_all");
    }

    /**
     * Switches between content and the empty state, giving the lists and the empty view opposite
     * visibility; the null checks cover calls made before onInitView.
     */
    private void setContentVisible(boolean visible) {
        if (horizontalList != null) {
            horizontalList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (verticalList != null) {
            verticalList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);

        // The content layout must be set before any findView call below.
        setContentLayout(R.layout.fragment_home_files);

        emptyView = (ConstraintLayout) findView(R.id.empty_view);
        sectionDivider = findView(R.id.section_divider);

        recentContainer = (ConstraintLayout) findView(R.id.recent_container);
        // Stays hidden until the presenter delivers recent files.
        recentContainer.setVisibility(View.GONE);

        titleText = (AppCompatTextView) findView(R.id.recent_title);
        titleText.setText(AppContext.getResourceString(R.string.recent_files));

        viewAllButton = (Button) findView(R.id.view_all_button);
        viewAllButton.setOnClickListener(this::onViewAllClick);

        horizontalList = (RecyclerView) findView(R.id.recent_list);
        horizontalList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Adds spacing between the horizontal items and at the list's edges.
        SpacingItemDecoration divider = new SpacingItemDecoration(getContext(),
                R.dimen.item_spacing,
                R.dimen.item_spacing,
                R.dimen.edge_spacing);
        horizontalList.addItemDecoration(divider);
        horizontalAdapter = new OverviewAdapter(1, getContext());
        horizontalList.setAdapter(horizontalAdapter);

        verticalList = (RecyclerView) findView(R.id.files_list);
        if (MepCoreManager.getInstance().getSessionManager().getCurrentUser().isLimitedUser()) { //for a limited user, no vertical list.
            verticalList.setVisibility(View.GONE);
        }
        else {
            verticalList.setVisibility(View.VISIBLE);
            // Any exception from a layout pass is caught and logged, so the list skips that pass
            // instead of crashing.
            verticalList.setLayoutManager(new LinearLayoutManager(getContext()) {
                @Override
                public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Exception e) {
                        Log.e(PageTags.TAG, "IndexOutOfBoundsException");
                    }
                }
            });
            verticalAdapter = new OverviewAdapter( 2, getContext());
            verticalList.setAdapter(verticalAdapter);
            ((SimpleItemAnimator) verticalList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Attached after all views are set up, so view calls from the presenter find them in
        // place.
        mPresenter.attachView(this);
    }

    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        mPresenter.setFragmentVisible(firstHint);
    }

    @Override
    public void showError(int errCode, String errMsg) {
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.request_failed);
    }

    @Override
    public void showEmptyState() {
        setContentVisible(false);
    }

    @Override
    public void showSnackbar() {
        // Shows nothing when no anchor view is found.
        View anchor = findView(R.id.snackbar_anchor);
        if (anchor != null) {
            SnackbarUtils.showSnackbarFromResId(anchor, R.string.snackbar_message, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void showContentState() {
        setContentVisible(true);
    }

    @Override
    public void showLoadFailed() {
        UiUtils.showLongToastRes(AppContext.getAppContext(), R.string.load_failed);
    }

    @Override
    public void showFiles(List<SearchInteractor.SearchItem> files,  int totalCount) {
        if (verticalAdapter != null) {
            verticalAdapter.setItems(files, totalCount);
        }
    }

    /**
     * Handles only items in group 123, which onCreateContextMenu adds. Other groups, or having no
     * selected recent item, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 123) {
            return super.onContextItemSelected(item);
        }
        SearchInteractor.SearchItem searchItem = horizontalAdapter.getSelectedItem();
        if (searchItem == null) {
            return super.onContextItemSelected(item);
        }
        Entity entity = searchItem.getEntity();

        switch (item.getItemId()) {
            // Copy to: opens a binder picker limited to folders. It passes the source board id and
            // the selected file's object and item ids, wrapped as a parcelable entity.
            case 100: {
                Bundle args = new Bundle();
                args.putString("sourceBoardId", searchItem.getBoardId());
                args.putBoolean("only_show_folders", true);
                args.putInt("action_module", 6);
                args.putString("action_type", "action_copy");
                args.putInt("action_id", 124);
                EntityVO selectedEntity = new BinderFileVO();
                selectedEntity.setObjectId(entity.getObjectId());
                selectedEntity.setItemId(entity.getId());
                args.putParcelable("entity", ParcelUtils.wrap(selectedEntity));
                UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                break;
            }

            // Send: the shared helper is reset, then given the host activity and the entity,
            // before it starts.
            case 200: {
                //instance will go away when binder opens...
                ShareHelper.getInstance().reset(); //destroy existing
                ShareHelper.getInstance().setActivity(getHostActivity());
                ShareHelper.getInstance().setEntity(entity);
                ShareHelper.getInstance().start(true, false, null, 0);
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            //restore from the save instance
            activityStatusChanged = savedInstanceState.getBoolean("activity_status_changed",
                    false);
        }
        // Created and started here with no data; onInitView attaches it to the view.
        mPresenter = new OverviewHomePresenter();
        mPresenter.onStart(null);
    }

    /**
     * Copy is offered only if the ACL manager allows annotation, and send only if sharing is
     * allowed. Both use group 123 so that onContextItemSelected recognizes them, and with neither
     * allowed the menu stays empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AclManager aclManager = MepCoreManager.getInstance().getNotificationManager();
        if(aclManager.canAnnotate()) {
            menu.add(123, 100, 0, R.string.copy_to);
        }

        if(aclManager.isShareable()) {
            menu.add(123, 200, 0, R.string.send);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saves true, whatever the current value is.
        outState.putBoolean("activity_status_changed", true);
    }

    /**
     * Reveals the recent section and the divider and passes recent items with a total count of 0.
     * The vertical list is shown again only when it exists for this user.
     */
    @Override
    public void showRecentFiles(List<SearchInteractor.SearchItem> files) {
        if (recentContainer != null) {
            recentContainer.setVisibility(View.VISIBLE);
        }
        if (horizontalAdapter != null) {
            horizontalAdapter.setItems(files, 0);
        }
        sectionDivider.setVisibility(View.VISIBLE);
        if (verticalAdapter != null) {
            verticalList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On each visible hint after the first, and only while the empty view is hidden, sets
     * activityStatusChanged to false and tells the presenter the fragment is visible, passing
     * false. The first visible hint only clears firstHint, and hints that hide the page do
     * nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            if (!firstHint && emptyView != null && emptyView.getVisibility() == View.GONE) {
                activityStatusChanged = false;
                if (mPresenter != null) {
                    mPresenter.setFragmentVisible(false);
                }
                else {
                    Log.w(PageTags.TAG, "setUserVisibleHint: mPresenter is invalid!");
                }
            }
            firstHint = false;
        }
    }

}
