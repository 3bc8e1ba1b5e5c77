/*
 * Shows ContactInfo items from a BinderAdapter inside a LinearLayout by asking the adapter for
 * each row view and adding it, and handles clicks on those rows. Any change goes through the
 * adapter first: setItems or appendNewItems fill it, sortItems orders it, and rebuildItemViews
 * drops all child views and inflates them again. A click opens a profile or resource, or toggles
 * selection in select mode. A long click may show a Remove popup, decided by mode, kind and the
 * state of the source binder; removal then informs the ItemListener. Nothing is shown until
 * setContainer supplies the layout.
 */
package app.agenda.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import app.config.BooleanResourceCache;
import app.contact.ContactInfo;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BasicResource;
import app.model2.BoardCollaborator;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import permission.PermissionNotifier;
import app.res.R;
import app.media2.BinderUtil;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class ItemListController implements View.OnClickListener,
        View.OnLongClickListener, BinderAdapter.OnActionClickListener {

    /**
     * Null until setContainer; rebuilds and click handling return early without it.
     */
    protected LinearLayout container;
    protected BinderAdapter adapter;

    protected ItemListener listener;
    protected Context context;

    /**
     * Set by setItems; also decides whether HEADER_ITEM is added to the adapter.
     */
    protected boolean longClickEnabled = true;
    private boolean selectMode = false;
    private boolean openProfileOnClick = true;
    /**
     * Mode 2 turns on subtitles and narrows when the long-click menu appears.
     */
    private int mode = 0;
    /**
     * Kind 30 tests the source binder with isMeetPending; any other kind uses isReadyToJoin.
     */
    private int kind = 10;
    /**
     * Stays null with the second constructor until setSource is called, and is passed as is to
     * BinderUtil in onLongClick.
     */
    private UserBinder binder;

    public ItemListController(Context context, UserBinder binder, int mode, ItemListener listener) {
        initialize(context, binder, mode, false, listener);
    }

    public ItemListController(Context context, int mode, boolean selectMode, ItemListener listener) {
        initialize(context, null, mode, selectMode, listener);
    }

    /**
     * Out-of-range positions are ignored. A null convertView means every rebuild creates fresh
     * views, and appending keeps child order equal to adapter order.
     */
    private void addItemView(int position) {
        if (adapter == null) {
            return;
        }
        int cnt = adapter.getCount();
        if (position < 0 || position >= cnt) {
            return;
        }
        View view = adapter.getView(position, null, container);
        view.setOnClickListener(this);
        if (longClickEnabled) {
            view.setOnLongClickListener(this);
        }
        container.addView(view, container.getChildCount());
    }

    /**
     * Checks run in order: an external User is refused through checkPermission, then the
     * profile-view flag must be on. A Team, or a BoardCollaborator that is owner (opened through
     * its getPermissions team), opens a team profile. A User with a non-empty id opens an editable
     * profile, a BasicResource opens itself, and any other item does nothing.
     */
    private void openItemDetails(View view, ContactInfo contact) {
        if (contact == null) {
            return;
        }
        Object item = contact.getItem();

        if ((item instanceof User) && !checkPermission((User) item)) {
            return;
        }

        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.enable_profile_view)) {
            return;
        }

        if (item instanceof Team || (item instanceof BoardCollaborator && ((BoardCollaborator) item).isOwner())) {
            Team team = null;
            if (item instanceof BoardCollaborator) {
                team = ((BoardCollaborator) item).getPermissions();
            } else {
                team = (Team) item;
            }

            if (team != null) {
                context.startActivity(TeamProfileDetailsActivity.createIntentFromMeet(context, team, true));
            }

            return;
        }
        if ((item instanceof User)) {
            User user = (User) item;
            if (!TextUtils.isEmpty(user.getUserId())) {
                context.startActivity(ProfileDetailsActivity.newIntentWithEditOption(context, user, true, true));
            }
        } else if (item instanceof BasicResource) {
            contact.open();
        }
    }

    /**
     * Resorting and rebuilding happen before the listener runs, so it sees the updated views.
     */
    private void removeItem(ContactInfo contact) {

        adapter.removeItem(contact);

        adapter.sortItems();

        rebuildItemViews();

        if (listener != null) {
            listener.onItemRemoved(contact);
        }
    }

    /**
     * Each controller creates its own adapter. Subtitles are enabled only for mode 2, and the
     * action listener routes header clicks to onHeaderClick.
     */
    private void initialize(Context context, UserBinder binder, int mode, boolean selectMode, ItemListener listener) {

        this.context = context;

        this.listener = listener;

        this.binder = binder;

        adapter = new BinderAdapter(context);

        this.mode = mode;

        this.selectMode = selectMode;

        adapter.setSelectionMode(selectMode);

        if (this.mode == 2) {
            adapter.setShowSubtitle(true);
        }

        adapter.setActionListener(this);
    }

    /**
     * setViewMode receives count minus one, e.g. 4 for five items and -1 when the adapter is
     * empty.
     */
    private void rebuildItemViews() {
        if (adapter == null || container == null) {
            return;
        }
        container.removeAllViews();
        int cnt = adapter.getCount();
        adapter.setViewMode(cnt - 1);
        for (int i = 0; i < cnt; i++) {
            addItemView(i);
        }
    }

    /**
     * The string resource id serves as the menu item id, so the click handler compares against it.
     */
    private void showItemMenu(View view, final ContactInfo contact) {
        PopupMenu popup = new PopupMenu(context, view);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, R.string.remove, Menu.NONE, R.string.remove);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (R.string.remove == (id)) {
                    removeItem(contact);
                }
                return false;
            }
        });

        popup.show();
    }

    @Override
    public void onHeaderClick(View view) {
        if (listener != null) {
            listener.onItemAction(view);
        }
    }

    public boolean appendItems(List<ContactInfo> items) {
        return appendNewItems(items, true);
    }

    /**
     * Input items already in the adapter are skipped, but duplicates inside the input itself are
     * not. Returns true for any non-empty input, even when every item was skipped.
     */
    public boolean appendNewItems(List<ContactInfo> items, boolean sort) {
        if (items == null || items.isEmpty() || adapter == null) {
            return false;
        }
        List<ContactInfo> newItems = new ArrayList<>();

        for (ContactInfo item : items) {
            if (adapter != null && !adapter.containsItem(item)) {
                newItems.add(item);
            }
        }
        adapter.appendItems(newItems);
        adapter.sortItems();
        rebuildItemViews();

        return true;
    }

    /**
     * Returns only the selected items, or null when there is no adapter.
     */
    public List<ContactInfo> getItems() {
        if (adapter != null) {
            return adapter.getSelectedItems();
        }
        return null;
    }

    /**
     * External accounts are refused and PermissionNotifier.notifyDenied is raised; every other
     * user passes.
     */
    public boolean checkPermission(User user) {
        boolean bk;
        if (!user.isExternalAccount()) {
            bk = true;
        } else {
            PermissionNotifier.notifyDenied();
            bk = false;
        }
        return bk;
    }

    public void refreshView() {
        rebuildItemViews();
    }

    /**
     * The view's tag must be the BinderAdapter.ViewHolder set by getView. The header row is
     * ignored. In select mode the checkbox is toggled, its state copied to the item, and the views
     * rebuilt.
     */
    protected void handleItemClick(View view) {
        if (container == null) {
            return;
        }
        BinderAdapter.ViewHolder viewHolder = (BinderAdapter.ViewHolder) view.getTag();
        if (viewHolder == null) {
            return;
        }
        ContactInfo contact = viewHolder.item;
        if (contact == BinderAdapter.HEADER_ITEM || adapter == null) {
            return;
        }
        if (selectMode) {
            viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
            viewHolder.item.setSelected(viewHolder.checkBox.isChecked());
            rebuildItemViews();
        } else if (openProfileOnClick && contact != null) {
            openItemDetails(view, contact);
        }
    }

    public void setShowCheckboxes(boolean selMode) {
        if (adapter != null) {
            adapter.setShowDetail(selMode);
        }
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setSource(UserBinder binder) {
        this.binder = binder;
    }

    /**
     * Replaces all adapter content; a null list counts as empty. The header row is added only when
     * long click is enabled, then the items are sorted and the views rebuilt.
     */
    public void setItems(List<ContactInfo> items, boolean longClickEnabled) {
        this.longClickEnabled = longClickEnabled;
        if (adapter != null) {
            adapter.clear();
            DialogUtils.hideKeyboard(container);
            if (items == null) {
                items = new ArrayList<>();
            }
            adapter.appendItems(items);
            if (longClickEnabled) {
                adapter.add(BinderAdapter.HEADER_ITEM);
            }
            adapter.sortItems();
            rebuildItemViews();
        }
    }

    /**
     * Rebuilds at once, so items set before the container existed appear now.
     */
    public void setContainer(LinearLayout container) {
        this.container = container;
        rebuildItemViews();
    }

    @Override
    public void onClick(View view) {
        handleItemClick(view);
    }

    @Override
    public boolean onLongClick(View view) {

        if (selectMode || container == null) {
            return true;
        }
        BinderAdapter.ViewHolder viewHolder = (BinderAdapter.ViewHolder) view.getTag();
        if (viewHolder == null) {
            return true;
        }
        ContactInfo contact = viewHolder.item;
        if (contact == BinderAdapter.HEADER_ITEM || contact == null) {
            return true;
        }

        boolean isBoardGone = false;

        if (kind == 30) {
            isBoardGone = BinderUtil.isMeetPending(binder);
        } else {
            isBoardGone = BinderUtil.isReadyToJoin(binder);
        }

        Object item = contact.getItem();
        if (item instanceof User) {
            User user = (User) item;
            // isMyself2 is tried first; only if it is false is the id compared with the signed-in
            // user's.
            boolean sameuser = user.isMyself2() || TextUtils.equals(user.getUserId(),
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());

            if (sameuser && !(item instanceof BoardCollaborator && ((BoardCollaborator) item).isOwner())
                    && !(item instanceof Team)) {
                return true;
            }
        }

        if (mode == 2) {
            if (isBoardGone && !(item instanceof BoardCollaborator && ((BoardCollaborator) item).isReadOnly())) {
                showItemMenu(view, contact);
            } else if (!(item instanceof BoardCollaborator)) {
                showItemMenu(view, contact);
            }
        } else {
            showItemMenu(view, contact);
        }
        return true;
    }

    /**
     * onItemRemoved fires after the adapter and views are updated; onItemAction carries header
     * clicks.
     */
    public interface ItemListener {
        void onItemRemoved(final ContactInfo contact);

        void onItemAction(View view);
    }
}
