/*
 * Shows a searchable list of pending invites and passes user actions to a PendingInvitesPresenter
 * created in onCreate. The presenter pushes sorted lists through showItems and per-item results
 * through showItemState and showItemAt. The adapter reports list changes back through a section
 * listener, which switches between the list and the empty-state view. While the search action view
 * is expanded, pushed lists are held in pendingItems and applied when it collapses. Screens opened
 * for an item return through onActivityResult, which turns the outcome into a final item state,
 * while attachView, detachView and cleanup follow the view and fragment lifecycle.
 */
package app.ui;

import app.interactor.AppContext;
import app.conversation.ContactInputFragment;
import app.dialog.AlertDialogBuilder;
import app.home.ObjectDetailFragment;
import app.media2.SnackbarUtils;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.PresenterFragment;
import app.page.Presenter;
import org.parceler.Parcels;
import app.res.R;
import app.util.WindowInsetsUtils;
import android.app.Activity;
import com.google.android.material.snackbar.Snackbar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.MXNoDataView;

import java.util.List;

public class PendingInvitesFragment extends PresenterFragment<ItemPresenter> implements ItemView, ItemAdapter.ActionListener {
    /**
     * Created in onViewCreated; several entry points null-check it because presenter callbacks can
     * arrive before then.
     */
    private ItemAdapter adapter;
    /**
     * True while the search action view is expanded; it redirects presenter pushes into
     * pendingItems and is passed to the adapter with each query.
     */
    private boolean searchActive;
    /**
     * Latest list pushed during a search, or null if none arrived; each push overwrites the
     * previous one, so only the most recent is kept.
     */
    private List<ListItem> pendingItems;
    private MXNoDataView noDataView;
    private RecyclerView recyclerView;
    private Toolbar toolbar;

    /**
     * Adapter callback installed through setSectionListener: onListChanged reports the row count
     * and whether a filter matched nothing, and onItemClick forwards taps.
     */
    public interface ItemListener {
        void onListChanged(int count, boolean noMatches);

        void onItemClick(ListItem listItem);
    }

    /**
     * Marks the item with action state 1 at once, then lets the presenter run the request; the
     * presenter's result later replaces it with 3 or 2 through showItemState.
     */
    private void onItemSelected(ListItem item) {
        ItemAdapter itemAdapter = this.adapter;
        if (itemAdapter != null) {
            itemAdapter.setActionState(item, 1);
        }
        Presenter presenter = this.presenter;
        if (presenter != null) {
            ((ItemPresenter) presenter).onItemClick(item);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // Built here rather than in onViewCreated so one presenter outlives view recreation.
        // initialize(null) leaves it without a count listener, so refreshView only pushes lists.
        this.presenter = new PendingInvitesPresenter();
        this.presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.admin_board_search, menu);
        MenuItem menuFindItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) menuFindItem.getActionView();
        // Opening the search expanded, with the magnifier icon hidden and the plate background
        // removed, leaves only the text field in the toolbar.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView imageView = searchView.findViewById(R.id.search_mag_icon);
        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        View viewFindViewById = searchView.findViewById(R.id.search_plate);
        if (viewFindViewById != null) {
            viewFindViewById.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search_board));
        menuFindItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // searchActive must be cleared before replaying pendingItems, otherwise showItems
                // would store the list again instead of displaying it.
                PendingInvitesFragment.this.searchActive = false;
                if (PendingInvitesFragment.this.pendingItems != null) {
                    PendingInvitesFragment.this.showItems(PendingInvitesFragment.this.pendingItems);
                    PendingInvitesFragment.this.pendingItems = null;
                }
                PendingInvitesFragment.this.applySearchQuery("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                PendingInvitesFragment.this.searchActive = true;
                PendingInvitesFragment.this.applySearchQuery("");
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                PendingInvitesFragment.this.applySearchQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                PendingInvitesFragment.this.applySearchQuery(query);
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Called before super so the presenter stops its conversation-store callbacks while this
        // fragment's views still exist; the presenter's view reference is cleared only by cleanup
        // in onDestroy.
        this.presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_pending_invites, viewGroup, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar's up arrow is handled here, and it finishes the whole host activity
        // rather than popping a fragment.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        requireActivity().finish();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar();
        // On tablet layouts the top inset pads the toolbar and the bottom inset pads the fragment
        // container.
        if (DialogUtils.isTabletLayout()) {
            View viewFindViewById = view.findViewById(R.id.fragment_container);
            WindowInsetsUtils.setInsetsListener(requireActivity(), (i, i2) -> applyWindowInsets(viewFindViewById, i, i2));
        }
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.adapter = new ItemAdapter();
        this.adapter.setActionListener(this);
        this.adapter.setSectionListener(new ItemListener() {
            @Override
            public void onListChanged(int count, boolean noMatches) {
                // When noMatches is true the empty state is always recomputed. Otherwise the list stays
                // visible while searching or when the count is nonzero. A zero count outside
                // search falls through to updateEmptyState.
                if (noMatches) {
                    PendingInvitesFragment.this.updateEmptyState();
                } else if (PendingInvitesFragment.this.searchActive || count != 0) {
                    PendingInvitesFragment.this.noDataView.setVisibility(View.GONE);
                    PendingInvitesFragment.this.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    PendingInvitesFragment.this.updateEmptyState();
                }
            }

            @Override
            public void onItemClick(ListItem listItem) {
                // The presenter created in onCreate always returns false from onItemLongClick, so
                // every tap ends in onItemSelected.
                if (PendingInvitesFragment.this.presenter != null && ((ItemPresenter) PendingInvitesFragment.this.presenter).onItemLongClick(listItem)) {
                    return;
                }
                PendingInvitesFragment.this.onItemSelected(listItem);
            }
        });
        // noDataView must be assigned before the presenter can push lists, because onListChanged
        // and updateEmptyState dereference it.
        this.noDataView = (MXNoDataView) view.findViewById(R.id.no_data_view);
        // attachView runs last so the adapter, recyclerView and noDataView all exist before the
        // presenter registers its store listeners and starts pushing lists.
        this.recyclerView.setAdapter(this.adapter);
        ((ItemPresenter) this.presenter).attachView(this);
    }

    private void setupToolbar() {
        // Skipped when there is no host activity; the host is cast to AppCompatActivity, so it
        // must be one.
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(this.toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.mxsocial_ic_arrow_left_vector);
        }
    }

    /**
     * Replaces only the toolbar's top padding and the container's bottom padding, keeping the
     * other sides, so repeated inset callbacks do not add up.
     */
    private void applyWindowInsets(View view, int top, int bottom) {
        Toolbar toolbar = this.toolbar;
        ViewCompat.setPaddingRelative(toolbar, ViewCompat.getPaddingStart(toolbar), top, ViewCompat.getPaddingEnd(this.toolbar), this.toolbar.getPaddingBottom());
        ViewCompat.setPaddingRelative(view, ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), bottom);
    }

    @Override
    public void showItems(List<ListItem> list) {
        // Presenter pushes are ignored while searching, so a live update never replaces the list
        // being filtered. Collapsing the search applies the latest one.
        if (this.searchActive) {
            this.pendingItems = list;
            return;
        }
        // The presenter sends a fresh sorted copy each time rather than a diff, so all rows are
        // redrawn.
        this.adapter.setItems(list);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before onViewCreated has built the adapter.
     */
    private void applySearchQuery(String query) {
        ItemAdapter itemAdapter = this.adapter;
        if (itemAdapter != null) {
            itemAdapter.setQuery(query, this.searchActive);
        }
    }

    /**
     * Reads the adapter's filtered rows rather than the pushed list, so an empty search result and
     * an empty invite list get different titles.
     */
    private void updateEmptyState() {
        List<ListItem> listVisibleItems = this.adapter.getVisibleItems();
        if (listVisibleItems == null || listVisibleItems.isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            this.noDataView.setVisibility(View.VISIBLE);
            if (this.searchActive) {
                this.noDataView.setTitle(AppContext.getResourceString(R.string.No_Pending_Invites_for_Search));
                this.noDataView.setInfo(AppContext.getResourceString(R.string.Try_another_search_term));
                return;
            } else {
                this.noDataView.setTitle(AppContext.getResourceString(R.string.No_pending_invites_title));
                this.noDataView.setInfo(AppContext.getResourceString(R.string.No_Pending_Invites_info));
                return;
            }
        }
        this.noDataView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDocument(UserRelation userRelation) {
        // The relation is copied into a parcelable value object and opened in a stacked screen
        // with request code 141; onActivityResult reads the outcome back under that code.
        Bundle bundle = new Bundle();
        UserRelationVO userRelationVO = new UserRelationVO();
        userRelationVO.copyFrom(userRelation);
        bundle.putParcelable("UserRelationVO", Parcels.wrap(userRelationVO));
        UiUtils.startStackFromFragment(getHostActivity(), this, 141, MXStackActivity.class, ContactInputFragment.class.getName(), bundle);
    }

    @Override
    public void showParticipants(List<GroupMember> list) {
        ItemAdapter itemAdapter = this.adapter;
        if (itemAdapter != null) {
            itemAdapter.setParticipants(list);
        }
    }

    @Override
    public void showItemState(ListItem listItem, boolean succeeded) {
        ItemAdapter itemAdapter = this.adapter;
        if (itemAdapter != null) {
            // 3 for success and 2 for failure, replacing the 1 set by onItemSelected.
            itemAdapter.setActionState(listItem, succeeded ? 3 : 2);
        }
    }

    @Override
    public void showItemAt(int errorCode, ListItem listItem) {
        // The error code is the first parameter here but the second of showItemMenu.
        showItemMenu(listItem, errorCode);
    }

    /**
     * Any code other than 3000 gets the generic message. Both dialogs offer Cancel, which just
     * dismisses, and Delete, which hands the item to onDeleteConfirmed.
     */
    private void showItemMenu(final ListItem listItem, int errorCode) {
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getHostActivity());
        // 3000: the invite link has expired
        if (errorCode == 3000) {
            alertDialogBuilder.setTitle(R.string.Link_has_expired).setMessage(R.string.This_link_has_expired);
        } else {
            alertDialogBuilder.setTitle(R.string.Sorry).setMessage(R.string.link_has_errror);
        }
        alertDialogBuilder.setNegativeButton(R.string.CANCEL, null).setPositiveButton(R.string.DELETE, (dialogInterface, i2) -> onDeleteConfirmed(listItem, dialogInterface, i2)).show();
    }

    /**
     * Confirming passes the item to the presenter's onItemClick, the same entry point a normal tap
     * uses.
     */
    private void onDeleteConfirmed(ListItem listItem, DialogInterface dialogInterface, int i) {
        ((ItemPresenter) this.presenter).onItemClick(listItem);
    }

    @Override
    public void onItemAction(User user) {
        // Only the object and item IDs are carried. Request code 1002 makes onActivityResult show
        // the approval snackbar when this screen returns OK.
        EntityVO userObjectVO = new UserObjectVO();
        userObjectVO.setObjectId(user.getObjectId());
        userObjectVO.setItemId(user.getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("UserObjectVO", Parcels.wrap(userObjectVO));
        UiUtils.startStackFromFragmentTagged(getContext(), this, 1002, Navigator.getActivityClass(8), ObjectDetailFragment.class.getName(), bundle, ObjectDetailFragment.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored unless the screen returned RESULT_OK with an Intent.
        ListItem item = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode != 141) {
                if (requestCode == 1002) {
                    SnackbarUtils.showSnackbarFromResId(super.getView(), R.string.APPROVED_TO_JOIN, Snackbar.LENGTH_LONG);
                }
            } else {
                // A returned binder value object is converted back to a model and wrapped with no
                // collaborator info.
                UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(data.getExtras().getParcelable("UserBinderVO"));
                if (userBinderVO != null) {
                    UserBinder userBinder = userBinderVO.toUserBinder();
                    item = new ListItem(userBinder, null);
                }
                // Both extras are read; when both are present, the relation-based item built here
                // replaces the binder-based one.
                UserRelationVO userRelationVO = (UserRelationVO) Parcels.unwrap(data.getExtras().getParcelable("UserRelationVO"));
                if (userRelationVO != null) {
                    item = new ListItem(userRelationVO.toUserRelation());
                }
                ItemAdapter itemAdapter = this.adapter;
                if (itemAdapter != null && item != null) {
                    // The isSuccess extra defaults to false, so a result without it shows failure
                    // state 2; isSuccess=true yields 3.
                    itemAdapter.setActionState(item, data.getBooleanExtra("isSuccess", false) ? 3 : 2);
                }
            }
        }
    }
}
