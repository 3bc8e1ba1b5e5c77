/*
 * Feeds a RecyclerView with a searchable list of ListItem rows, optionally headed by a blank
 * header row. setItems keeps the full list and reruns ItemFilter, which builds a new list off the
 * UI thread; publishResults copies it into visibleItems, and the binding methods read only
 * visibleItems. Each row's action button takes its look from a per-item state map changed through
 * setActionState, which redraws after a short delay. Button clicks go to the section listener and
 * popup menu choices to the action listener, and the section listener also hears the row count
 * after every filter pass.
 */
package app.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.binder2.MepCoreManager;
import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.livechat.MEPClientDelegate;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.res.R;
import app.util.AppLifecycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    /**
     * Consulted only by isFailed; null or empty means no member counts as failed. Setting it does
     * not redraw, so a change shows on the next bind.
     */
    private List<GroupMember> participants;

    private PendingInvitesFragment.ItemListener sectionListener;

    private ActionListener actionListener;

    /**
     * Все элементы списка
     */
    private List<ListItem> allItems = new ArrayList<>();

    /**
     * Элементы после фильтрации
     */
    private final List<ListItem> visibleItems = new ArrayList<>();

    /**
     * Action state per item, where an absent entry means 0. Keys match by ListItem.equals, which
     * compares the wrapped relation or binder, so a newly built item wrapping the same relation
     * finds the same state.
     */
    private final Map<ListItem, Integer> states = new HashMap<>();

    protected Filter filter;

    private String query;

    /**
     * When true, no header row is added and an empty query yields an empty list instead of every
     * item.
     */
    private boolean searchActive;

    protected final Object lock = new Object();

    private void refresh() {
        notifyDataSetChanged();
    }

    private void showPopupMenu(final ViewHolder holder, View view, final UserRelation document, ListItem item, final UserBinder folder) {
        PopupMenu popupMenu = new PopupMenu(holder.moreButton.getContext(), view, Gravity.END);
        popupMenu.getMenuInflater().inflate(R.menu.item_actions, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menu -> onMenuItemClick(document, item, folder, menu));
        popupMenu.show();
    }

    private void bindActionState(ViewHolder holder, ListItem item) {
        ((MEPClientDelegate) AppContext.getMepClientDelegate()).getResendInvitationListener();
        holder.container.setVisibility(View.VISIBLE);
        // 1: action in progress, 3: action disabled
        Integer state = states.get(item);
        // A missing entry reads as 0, and a stored 0 is dropped, so the map keeps only non-default
        // states.
        if (state == null) {
            state = 0;
        } else if (state == 0) {
            states.remove(item);
        }
        // State 1 blanks the label, shows the spinner and makes the button non-checkable; state 3
        // shows the disabled label and disables the button; any other value shows the normal
        // label, enabled.
        String title = state == 1 ? "" : holder.actionButton.getContext().getString(R.string.action_label);
        title = state == 3 ? holder.actionButton.getContext().getString(R.string.action_disabled_label) : title;
        holder.actionButton.setText(title);
        holder.actionButton.setEnabled(state != 3);
        holder.actionButton.setCheckable(state != 1);
        holder.progress.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans participants for the first member with this user id, where status 40 means failed. No
     * match, or no participants, returns false.
     */
    private boolean isFailed(String userId) {
        boolean isFailed = false;
        if (participants != null && !participants.isEmpty()) {
            // вектор участников
            for (GroupMember m : participants) {
                // участник найден
                if (m.getUserId().equals(userId)) {
                    // проверяем статус
                    isFailed = m.getStatus() == 40;
                    break;
                }
            }
        }
        return isFailed;
    }

    private void onActionClick(ListItem item, View view) {
        if (sectionListener != null) {
            sectionListener.onItemClick(item);
        }
    }

    private void onMoreClick(final ViewHolder holder, final UserRelation document, ListItem listItem, final UserBinder folder, View view) {
        showPopupMenu(holder, view, document, listItem, folder);
    }

    /**
     * Only the action menu entry is handled: an item with a relation passes that relation,
     * otherwise a folder item passes its collaborator stats. The result is false in every case, so
     * the click is reported as not consumed.
     */
    private boolean onMenuItemClick(UserRelation document, ListItem item, UserBinder box, MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_item_action) {
            if (actionListener != null) {
                if (document != null) {
                    actionListener.onItemAction(item.getDocument());
                } else if (box != null) {
                    actionListener.onItemAction(item.getStats());
                }
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Header rows use a fixed layout and get no data bound.
        if (getItemViewType(position) == 1) {
            return;
        }
        final ListItem item = visibleItems.get(position);
        final UserRelation document = item.getDocument();
        final UserBinder folder = item.getFolder();
        String title = item.getTitle();
        holder.title.setText(title);
        long size = item.getSize();
        // The size is the invited time from ListItem.getSize; when it is 0 the subtitle is still
        // filled in but hidden.
        holder.subtitle.setText(holder.subtitle.getContext().getString(R.string.last_time_format, DateTimeUtils.formatRelativeDayShort(size)));
        holder.subtitle.setVisibility(size == 0 ? View.GONE : View.VISIBLE);
        // Listeners are set on every bind because holders are recycled across items; a leftover
        // listener would act on the previous item.
        holder.actionButton.setOnClickListener(view -> onActionClick(item, view));
        bindActionState(holder, item);
        boolean isSuspended = false;
        // Only meet-channel folders can be suspended: when the relation returned for the folder
        // has status 200, or its user is a failed participant.
        if (folder != null) {
            if (BinderUtil.isChannelMeet(folder)) {
                UserRelation self = MepCoreManager.getInstance().getStatus().getBoardRelation(folder);
                if (self != null) {
                    isSuspended = self.getRelationStatus() == 200 || isFailed(self.getUserId());
                }
            }
        }
        boolean offline = !MepCoreManager.getInstance().isConnected();
        boolean selfie = AppLifecycle.isSelf(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        // Being offline, the current user counting as self per AppLifecycle, or a suspended folder
        // hides the more button; the bottom margin is reset because a recycled holder may still
        // carry the last row's padding.
        if (offline || selfie || isSuspended) {
            holder.moreButton.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.bottomMargin = 0;
            holder.itemView.setLayoutParams(params);
        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(view -> onMoreClick(holder, document, item, folder, view));
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // Only the last row gets extra bottom padding: with 5 visible rows, position 4 gets
            // list_bottom_padding and positions 0 to 3 get 0.
            params.bottomMargin = position == getItemCount() - 1
                    ? holder.itemView.getResources().getDimensionPixelSize(R.dimen.list_bottom_padding) : 0;
            holder.itemView.setLayoutParams(params);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_header, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_row, parent, false);
        }
        return new ViewHolder(itemView);
    }

    /**
     * Filtering runs asynchronously, so visibleItems and the count reported to the section
     * listener change only once publishResults runs.
     */
    public void setQuery(String query, boolean active) {
        this.query = query;
        this.searchActive = active;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setParticipants(List<GroupMember> participants) {
        this.participants = participants;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setSectionListener(PendingInvitesFragment.ItemListener sectionListener) {
        this.sectionListener = sectionListener;
    }

    /**
     * Stores the given list itself and refilters with the current query, which also switches
     * search mode off.
     */
    public void setItems(List<ListItem> items) {
        this.allItems = items;
        setQuery(query, false);
    }

    /**
     * Only states 1 and 3 are kept; any other value clears the entry back to 0. The no-argument
     * Handler binds to the calling thread's Looper, so this must be called on a thread that has
     * one, normally the main thread; the redraw follows about 200 ms later.
     */
    public void setActionState(ListItem item, int state) {
        if (state == 1 || state == 3) {
            states.put(item, state);
        } else {
            states.remove(item);
        }
        new Handler().postDelayed(() -> refresh(), 200l);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        final ListItem item = visibleItems.get(position);
        // An item with neither relation nor folder is drawn as a header only outside search;
        // during search it is bound like a normal row.
        if (item.getDocument() == null && item.getFolder() == null && !searchActive) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns the live list, header included, not a copy.
     */
    public List<ListItem> getVisibleItems() {
        return visibleItems;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;

        private TextView subtitle;

        private MaterialButton actionButton;

        private final ViewGroup container;

        private CircularProgressIndicator progress;

        private MaterialButton moreButton;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            actionButton = itemView.findViewById(R.id.action_button);
            container = itemView.findViewById(R.id.action_container);
            progress = itemView.findViewById(R.id.action_progress);
            moreButton = itemView.findViewById(R.id.more_button);
        }
    }

    /**
     * Per the Filter contract, performFiltering runs on a worker thread and publishResults on the
     * UI thread.
     */
    class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<ListItem> filtered = new ArrayList<>();
            // Empty query: outside search every item is shown, while in search mode nothing is
            // shown until text is typed.
            if (constraint == null || constraint.length() == 0) {
                synchronized (lock) {
                    if (!searchActive) {
                        filtered.addAll(allItems);
                    }
                }
            } else {
                synchronized (lock) {
                    for (int i = 0; i < allItems.size(); i++) {
                        ListItem item = allItems.get(i);
                        // matchesQuery reads the query field rather than constraint; setQuery
                        // passes that same field, so the two agree.
                        if (matchesQuery(item)) {
                            filtered.add(item);
                        }
                    }
                }
            }
            // Adds the header in front when there is any row and search is off; 3 matches give 4
            // entries and a count of 4.
            if (filtered.size() > 0 && !searchActive) {
                filtered.add(0, new ListItem());
            }
            // The result is a new list; publishResults copies it into visibleItems on the UI thread.
            filterResults.values = filtered;
            filterResults.count = filtered.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                visibleItems.clear();
                if (results.values != null) {
                    visibleItems.addAll((List<ListItem>) results.values);
                }
                notifyDataSetChanged();
                if (sectionListener != null) {
                    // The count includes the header; the flag is true only when nothing matched a
                    // non-empty query.
                    sectionListener.onListChanged(results.count, results.count == 0 && !TextUtils.isEmpty(query));
                }
            }
        }
    }


    /**
     * Case-insensitive substring test using English-locale lowercasing, so query "an" matches the
     * title "Diane". An empty query matches everything, and an item with an empty title never
     * matches a non-empty query.
     */
    protected boolean matchesQuery(ListItem item) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        String source = item.getTitle();
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        return source.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    interface ActionListener {
        void onItemAction(User user);
    }
}
