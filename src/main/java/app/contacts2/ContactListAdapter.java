/*
 * Feeds a RecyclerView with contact rows built from two sources, teams and allItems.
 * updateDataChange merges them into displayItems: it applies the search text only to allItems,
 * sorts by name, and appends the header and footer marker items when they are enabled. It then
 * passes the list to the callback and redraws every row. Whenever displayItems is non-empty, one
 * extra last position holds the load-more row. The plain setters only store a value, while
 * setAllItems, addTeams, removeTeams and setLoadingMore rebuild the list. Row clicks go to the
 * ItemActionListener, whose canSelect and isSelectionFull decide whether a row can be selected.
 */
package app.contacts2;

import app.res.R;
import app.res.FeatureFlags;

import theme.ColorUtils;

import app.text.StringUtils;

import app.util.AppLifecycle;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.media2.DisplayNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model2.Entity;
import app.model2.Team;
import app.model2.User;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "U9.l";
    private ContactListCallback callback;
    private ItemActionListener listener;
    /**
     * Compared with equals when rows are bound, so a different wrapper of the same user still
     * shows the selection mark.
     */
    private ContactItem selectedItem;
    private boolean showProgress;
    private Context context;
    private String filterName;
    /**
     * -1 by default. 1 turns on multi-select check boxes, 0 makes a row click record selectedItem,
     * and any other value only forwards clicks.
     */
    private int mode;
    private boolean searchEnabled;
    /**
     * teams and allItems are the sources; displayItems is rebuilt from them and is what the
     * RecyclerView shows.
     */
    private List<ContactItem> teams;
    private List<ContactItem> allItems;
    private List<ContactItem> displayItems;
    /**
     * Marker rows with no wrapped entity, recognised by identity in getItemViewType and
     * onBindViewHolder.
     */
    ContactItem headerItem;
    ContactItem footerItem;
    /**
     * While true, trailing teams are cut from the sorted list and the header and footer are left
     * out.
     */
    private boolean loadingMore;
    private boolean showHeader;
    private String searchText;
    private boolean showFooter;

    public interface ContactListCallback {

        void onItemBound(ContactViewHolder holder, ContactItem item);

        void onItemsChanged(List<ContactItem> list);
    }

    public interface ItemActionListener {

        boolean canSelect(ContactItem item);

        boolean isSelectionFull();

        void onFooterClick();

        void onHeaderClick();

        void onItemCheckChanged(ContactItem item, boolean checked);

        void onItemClick(ContactItem item);

        void onItemSelectionChanged(Object item, boolean selected);
    }

    class ActionViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconImage;
        private TextView titleText;

        public ActionViewHolder(View view) {
            super(view);
            this.titleText = (TextView) view.findViewById(R.id.nG);
            this.iconImage = (ImageView) view.findViewById(R.id.lg);
        }
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout container;
        ImageView presenceIcon;
        TextView nameText;
        TextView subtitleText;
        MXCoverView coverView;
        CheckBox checkBox;
        ImageView actionIcon;
        ViewStub viewStub;
        AppCompatImageView selectedMark;
        final ContactListCallback itemCallback;

        public ContactViewHolder(View view, ContactListCallback contactListCallback) {
            super(view);
            this.itemCallback = contactListCallback;
            this.container = (ConstraintLayout) view.findViewById(R.id.ut);
            this.presenceIcon = (ImageView) view.findViewById(R.id.Rb);
            this.nameText = (TextView) view.findViewById(R.id.nG);
            this.subtitleText = (TextView) view.findViewById(R.id.VF);
            this.coverView = (MXCoverView) view.findViewById(R.id.VH);
            this.checkBox = (CheckBox) view.findViewById(R.id.x5);
            this.actionIcon = (ImageView) view.findViewById(R.id.Gh);
            this.viewStub = (ViewStub) view.findViewById(R.id.Sb);
            this.selectedMark = (AppCompatImageView) itemView.findViewById(R.id.Lh);
        }
    }

    class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;
        private View indicatorView;

        public LoadMoreViewHolder(View view) {
            super(view);
            this.progressBar = (ProgressBar) view.findViewById(R.id.Cl);
            this.indicatorView = view.findViewById(R.id.ya);
        }
    }

    public ContactListAdapter(Context context, ContactListCallback contactListCallback) {
        this.mode = -1;
        this.searchEnabled = false;
        this.teams = new ArrayList();
        this.allItems = new ArrayList();
        this.displayItems = new ArrayList();
        ContactItem contactItem = new ContactItem();
        this.headerItem = contactItem;
        ContactItem contactItem2 = new ContactItem();
        this.footerItem = contactItem2;
        this.loadingMore = false;
        this.showHeader = false;
        this.searchText = "";
        this.showFooter = false;
        this.context = context;
        this.callback = contactListCallback;
    }

    // Sorts by name; while loading more, trailing teams are dropped from the list.
    private void sortItems(List<ContactItem> list) {
        Log.d(TAG, "sortWithTeams start");
        for (ContactItem item : list) {
            // Caching means each name is computed once during the sort instead of on every
            // comparison.
            item.setNameCached(true);
        }
        Collections.sort(list, (o1, o2) -> ContactListAdapter.compareNamesIgnoreCase((ContactItem) o1, (ContactItem) o2));
        if (this.loadingMore) {
            List<ContactItem> arrayList = new ArrayList<>();
            // Walks back from the end while the items are teams. Example: sorted [Ann(user),
            // Bo(team), Cy(team)] drops Bo and Cy, but [Bo(team), Ann(user)] drops nothing because
            // the last item is a user.
            for (int i = list.size() - 1; i >= 0 && (list.get(i).getItem() instanceof Team); i--) {
                arrayList.add(list.get(i));
            }
            // removeAll matches with ContactItem.equals, so it matches by id, not by position.
            list.removeAll(arrayList);
        }
        for (ContactItem item : list) {
            // Cleared so that later getName calls compute the name again instead of reusing the
            // sort-time value.
            item.setNameCached(false);
        }
        Log.d(TAG, "sortWithTeams end");
    }

    private static int compareNames(ContactItem contactItem, ContactItem contactItem2) {
        return contactItem.getName().compareToIgnoreCase(contactItem2.getName());
    }

    private static int compareNamesIgnoreCase(ContactItem contactItem, ContactItem contactItem2) {
        return contactItem.getName().compareToIgnoreCase(contactItem2.getName());
    }

    /**
     * Matches by id through ContactItem.equals, then rebuilds the list.
     */
    public void removeTeams(List<ContactItem> list) {
        this.teams.removeAll(list);
        updateDataChange();
    }

    public void setMode(int i) {
        this.mode = i;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Unlike setAllItems, this does not rebuild the list; call refresh afterwards.
     */
    public void setTeams(List<ContactItem> list) {
        this.teams.clear();
        this.teams.addAll(list);
    }

    public void setListener(ItemActionListener itemActionListener) {
        this.listener = itemActionListener;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setSelectedItem(ContactItem contactItem) {
        this.selectedItem = contactItem;
    }

    public void setAllItems(List<ContactItem> list) {
        this.allItems.clear();
        this.allItems.addAll(list);
        updateDataChange();
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        // The last position is the load-more row, so only that row is redrawn.
        notifyItemChanged(getItemCount() - 1);
    }

    public void setLoadingMore(boolean loadingMore) {
        Log.d(TAG, "showLoadMore isLoadMore = {}", Boolean.valueOf(loadingMore));
        // Rebuilds only on an actual change, because loadingMore affects both sorting and the
        // header and footer rows.
        if (this.loadingMore != loadingMore) {
            this.loadingMore = loadingMore;
            updateDataChange();
        }
    }

    public void refresh() {
        updateDataChange();
    }

    public void updateDataChange() {
        Log.d(TAG, "updateDataChange");
        ArrayList arrayList = new ArrayList();
        // Teams always go into the list; the search text filters only allItems.
        ArrayList arrayList2 = new ArrayList(this.teams);
        if (!this.allItems.isEmpty()) {
            // Filtering needs search to be enabled and the text to be non-empty;
            // StringUtils.contains is applied to each item's display name.
            if (isSearchEnabled() && !TextUtils.isEmpty(this.searchText)) {
                for (ContactItem contactItem : this.allItems) {
                    if (StringUtils.contains(contactItem.getName(), this.searchText)) {
                        arrayList2.add(contactItem);
                    }
                }
            } else {
                arrayList2.addAll(this.allItems);
            }
            // Sorting runs only when allItems has entries, so a list of teams alone keeps the
            // order set in addTeams.
            sortItems(arrayList2);
        }
        if (!arrayList2.isEmpty()) {
            arrayList.addAll(arrayList2);
        }
        this.displayItems = arrayList;
        // The header and footer are both added after the contacts, and only when at least one
        // contact is shown and no load is in progress.
        if (this.showHeader && !this.loadingMore && !this.displayItems.isEmpty()) {
            this.displayItems.add(this.headerItem);
        }
        if (this.showFooter && !this.loadingMore && !this.displayItems.isEmpty()) {
            this.displayItems.add(this.footerItem);
        }
        ContactListCallback contactListCallback = this.callback;
        if (contactListCallback != null) {
            contactListCallback.onItemsChanged(this.displayItems);
        }
        // The callback gets the new list first, and only then are the rows redrawn.
        notifyDataSetChanged();
    }

    // One extra row at the end for the load-more indicator.
    @Override
    public int getItemCount() {
        // An empty list shows no rows at all, not even the load-more row.
        if (this.displayItems.size() != 0) {
            return this.displayItems.size() + 1;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 4 is the load-more row, 8 a header or footer, and 2 a contact; onCreateViewHolder
        // maps each type to a layout.
        if (position == getItemCount() - 1) {
            return 4;
        }
        return (this.displayItems.get(position) == this.headerItem || this.displayItems.get(position) == this.footerItem) ? 8 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;
            // The spinner follows loadingMore and the indicator follows showProgress, each on its
            // own.
            loadMoreViewHolder.progressBar.setVisibility(this.loadingMore ? 0 : 8);
            loadMoreViewHolder.indicatorView.setVisibility(this.showProgress ? 0 : 8);
        } else if (holder instanceof ActionViewHolder) {
            ContactItem contactItem2 = this.displayItems.get(i);
            ContactItem contactItem3 = this.headerItem;
            if (contactItem2 == contactItem3) {
                ActionViewHolder actionViewHolder = (ActionViewHolder) holder;
                actionViewHolder.titleText.setText(R.string.Wg);
                actionViewHolder.iconImage.setImageResource(R.drawable.K1);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactListAdapter.ItemActionListener itemActionListener = listener;
                        if (itemActionListener != null) {
                            itemActionListener.onHeaderClick();
                        }
                    }
                });
            } else if (contactItem2 == this.footerItem) {
                ActionViewHolder actionViewHolder2 = (ActionViewHolder) holder;
                actionViewHolder2.titleText.setText(R.string.Xg);
                actionViewHolder2.iconImage.setImageResource(R.drawable.L1);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactListAdapter.ItemActionListener itemActionListener = listener;
                        if (itemActionListener != null) {
                            itemActionListener.onFooterClick();
                        }
                    }
                });
            }
        } else {
            final ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            final ContactItem contactItem4 = this.displayItems.get(i);
            boolean isSelected = true;
            // Disabled rows are dimmed to 30% opacity, and their click handlers below ignore them.
            if (contactItem4.isEnabled()) {
                contactViewHolder.coverView.setAlpha(1.0f);
                contactViewHolder.nameText.setAlpha(1.0f);
                contactViewHolder.subtitleText.setAlpha(1.0f);
            } else {
                contactViewHolder.coverView.setAlpha(0.3f);
                contactViewHolder.nameText.setAlpha(0.3f);
                contactViewHolder.subtitleText.setAlpha(0.3f);
            }
            boolean multiSelect = this.mode == 1;
            contactViewHolder.checkBox.setVisibility(multiSelect ? 0 : 8);
            if (multiSelect) {
                contactViewHolder.checkBox.setChecked(contactItem4.isSelected());
                if (contactItem4.isSelected() && contactItem4.isEnabled()) {
                    ConstraintLayout constraintLayout = contactViewHolder.container;
                    constraintLayout.setBackgroundColor(ColorUtils.resolveColor(constraintLayout, R.attr.s));
                } else {
                    ConstraintLayout constraintLayout2 = contactViewHolder.container;
                    constraintLayout2.setBackgroundColor(ColorUtils.resolveColor(constraintLayout2, R.attr.q));
                }
                contactViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!contactItem4.isEnabled()) {
                            return;
                        }
                        // A null listener allows every selection. Once isSelectionFull returns
                        // true, unselected rows cannot be added, but selected rows can still be
                        // cleared.
                        if (listener == null || listener.canSelect(contactItem4)) {
                            if (!contactItem4.isSelected() && listener != null && listener.isSelectionFull()) {
                                return;
                            }
                            contactItem4.setSelected(!contactItem4.isSelected());
                            // Redraws only this row. The listener is told after the flag flips and
                            // receives the new value.
                            notifyItemChanged(contactViewHolder.getBindingAdapterPosition());
                            if (listener != null) {
                                listener.onItemCheckChanged(contactItem4, contactItem4.isSelected());
                            }
                            if (listener != null) {
                                listener.onItemSelectionChanged(contactItem4, contactItem4.isSelected());
                            }
                        }
                    }
                });
            } else {
                ContactItem contactItem5 = this.selectedItem;
                // A row is marked when selectedItem equals it by id; disabled rows keep the plain
                // background even when marked.
                if (contactItem5 == null || !contactItem5.equals(contactItem4)) {
                    isSelected = false;
                }
                contactViewHolder.selectedMark.setVisibility(isSelected ? 0 : 8);
                if (!isSelected || !contactItem4.isEnabled()) {
                    ConstraintLayout constraintLayout3 = contactViewHolder.container;
                    constraintLayout3.setBackgroundColor(ColorUtils.resolveColor(constraintLayout3, R.attr.q));
                } else {
                    ConstraintLayout constraintLayout4 = contactViewHolder.container;
                    constraintLayout4.setBackgroundColor(ColorUtils.resolveColor(constraintLayout4, R.attr.n));
                    // Drawable alpha runs from 0 to 255, so 26 leaves the highlight at about 10%
                    // opacity.
                    contactViewHolder.container.getBackground().setAlpha(26);
                }
                contactViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!contactItem4.isEnabled()) {
                            return;
                        }
                        if (listener == null || listener.canSelect(contactItem4)) {
                            // Only mode 0 records the clicked row. No redraw is requested here, so
                            // the mark moves on the next bind.
                            if (mode == 0) {
                                selectedItem = contactItem4;
                            }
                            if (listener != null) {
                                listener.onItemClick(contactItem4);
                            }
                        }
                    }
                });
            }
            Entity item = contactItem4.getItem();
            if (item instanceof User) {
                User user = (User) item;
                contactViewHolder.nameText.setText(DisplayNames.fallbackName(user));
                contactViewHolder.presenceIcon.setVisibility(AppLifecycle.isOnlineUser(user) ? 0 : 8);
                boolean coverEnabled = FeatureFlags.isCoverEnabled();
                boolean legacyCover = FeatureFlags.isLegacyCover();
                // The last argument is true only when the cover flag is on, the legacy cover flag
                // is off and the user is not an owner type.
                CoverLoader.loadItemCover(contactViewHolder.coverView, user, coverEnabled && !legacyCover && !user.isOwnerUserType());
                contactViewHolder.subtitleText.setText(AppLifecycle.getSubtitle(user));
            } else if (item instanceof Team) {
                Team team = (Team) item;
                contactViewHolder.nameText.setText(team.getName());
                // Member type 20 picks R.plurals.g and any other type picks R.plurals.o.
                // memberCount sets both the plural form and the number shown.
                contactViewHolder.subtitleText.setText(this.context.getResources().getQuantityString(team.getTeamType() == 20 ? R.plurals.g : R.plurals.o, team.getTotalMembers(), Integer.valueOf(team.getTotalMembers())));
                // For teams this icon follows hasPicture instead of online state.
                contactViewHolder.presenceIcon.setVisibility(team.hasPicture() ? 0 : 8);
                CoverLoader.loadContactCover(contactViewHolder.coverView, team);
            }
            ImageView imageView = contactViewHolder.actionIcon;
            if (imageView != null) {
                // Reset on every bind because views are recycled; onItemBound runs last and may
                // change them again.
                imageView.setVisibility(View.GONE);
            }
            contactViewHolder.subtitleText.setVisibility(View.VISIBLE);
            contactViewHolder.checkBox.setEnabled(contactItem4.isEnabled());
            ContactListCallback contactListCallback = this.callback;
            if (contactListCallback != null) {
                contactListCallback.onItemBound(contactViewHolder, contactItem4);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 4) {
            return new LoadMoreViewHolder(LayoutInflater.from(this.context).inflate(R.layout.n7, viewGroup, false));
        } else if (i == 8) {
            return new ActionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.m7, viewGroup, false));
        } else {
            return new ContactViewHolder(LayoutInflater.from(this.context).inflate(R.layout.x8, viewGroup, false), this.callback);
        }
    }

    public void addItemToTop(ContactItem contactItem) {
        // Both branches insert into displayItems only. The item is not in teams or allItems, so
        // the next rebuild drops it.
        if (this.displayItems.size() >= 1) {
            this.displayItems.add(0, contactItem);
        } else {
            this.displayItems.add(contactItem);
        }
        notifyDataSetChanged();
    }

    public void addTeams(List<ContactItem> list, boolean isRefresh) {
        this.teams.addAll(list);
        if (isRefresh) {
            // Teams are sorted here only on refresh. Appended pages keep arrival order until
            // updateDataChange sorts the merged list, which it does only when allItems is
            // non-empty.
            Collections.sort(this.teams, (o1, o2) -> ContactListAdapter.compareNames((ContactItem) o1, (ContactItem) o2));
        }
        updateDataChange();
    }

    /**
     * Neither clear method redraws; the old rows stay until the next rebuild.
     */
    public void clearTeams() {
        List<ContactItem> list = this.teams;
        if (list != null) {
            list.clear();
        }
    }

    public void clearAllItems() {
        this.allItems.clear();
    }

    public List<ContactItem> getContacts() {
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(this.displayItems);
        // Returns a copy without the marker rows; remove uses equals, which for a marker matches
        // only that instance.
        arrayList.remove(this.headerItem);
        arrayList.remove(this.footerItem);
        return arrayList;
    }

    public List<ContactItem> getAllItems() {
        // Returns the live list, not a copy.
        return this.allItems;
    }

    public boolean isContactsEmpty() {
        // True when nothing is shown or only the marker rows are.
        if (this.displayItems != null && !this.displayItems.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            arrayList.addAll(this.displayItems);
            arrayList.remove(this.headerItem);
            arrayList.remove(this.footerItem);
            if (arrayList.isEmpty()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean isSearchEnabled() {
        return this.searchEnabled;
    }
}
