/*
 * Shows a flat RecyclerView list of chats, one row each with title, time, unread count and cover.
 * setItems replaces the list, sorts it newest first by getSortTime and refreshes. addItems,
 * updateItems and removeItems change the list without sorting or notifying, so the caller calls
 * sortItems and a notify method afterwards. Tapping a row opens the chat through OpenChat.
 */
package app.actionitems;

import app.interactor.AppContext;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.model2.UserBinder;
import app.res.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatRowHolder> {
    private Context context;
    private boolean loading = false;
    private final Comparator<UserBinder> order = this::compareByTime;
    private List<UserBinder> items = new ArrayList<>();

    class ChatRowHolder extends RecyclerView.ViewHolder {
        private TextView title;
        public MXCoverView cover;
        public TextView moreCount;
        private TextView subtitle;
        private ExUnreadBadgeTextView unreadBadge;

        public ChatRowHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.titleText);
            this.subtitle = (TextView) view.findViewById(R.id.subtitleText);
            this.unreadBadge = (ExUnreadBadgeTextView) view.findViewById(R.id.unreadBadge);
            this.cover = (MXCoverView) view.findViewById(R.id.coverView);
            this.moreCount = (TextView) view.findViewById(R.id.moreCountText);
        }
    }

    public ChatListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A started meet sorts by its start time and an unstarted one by its creation time; any other
     * chat uses its last feed timestamp, or the board's updated time when that timestamp is not
     * positive.
     */
    private long getSortTime(UserBinder binder) {
        long meetStartTime;
        if (binder.isMeet()) {
            if (binder.isMeetStarted()) {
                meetStartTime = binder.getMeetStartTime();
            } else {
                meetStartTime = binder.getCreatedTime();
            }
        } else {
            meetStartTime = binder.getLastFeedTimestamp();
            if (meetStartTime <= 0) {
                meetStartTime = binder.getBoardBinder().getUpdatedTime();
            }
        }
        return meetStartTime;
    }

    private void bindCover(ChatRowHolder holder, UserBinder binder) {
        int count = binder.getTotalMembers();
        // More than three members shows the number beyond three; for example, 7 members gives 4.
        if (count > 3) {
            holder.moreCount.setText(AppContext.getFormattedString(R.string.moreCount, Integer.valueOf(count - 3)));
            holder.moreCount.setVisibility(View.VISIBLE);
        } else {
            holder.moreCount.setVisibility(View.GONE);
        }
        holder.cover.setVisibility(View.VISIBLE);
        if (!binder.hasCover()) {
            CoverLoader.loadBinderCover(holder.cover, binder, false);
        } else {
            CoverLoader.loadBinderCoverSimple(holder.cover, binder);
        }
    }

    // Newest first
    private int compareByTime(UserBinder first, UserBinder second) {
        // Returns 1 when the first chat is older, so later times sort to the top; equal times give
        // 0.
        long sortTime = getSortTime(first);
        long sortTime2 = getSortTime(second);
        if (sortTime < sortTime2) {
            return 1;
        }
        return sortTime > sortTime2 ? -1 : 0;
    }

    private void openChat(UserBinder binder, View view) {
        new OpenChat(this.context, null).openChat(binder);
    }

    @Override
    public int getItemCount() {
        List<UserBinder> list = this.items;
        // Reports 0 if the list is null.
        return list != null ? list.size() : 0;
    }

    public void addItems(List<UserBinder> list) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.addAll(list);
    }

    public boolean isEmpty() {
        List<UserBinder> list = this.items;
        return list == null ? true : list.isEmpty();
    }

    @Override
    public void onBindViewHolder(ChatRowHolder holder, int i) {
        UserBinder binder = this.items.get(i);
        holder.title.setText(BinderUtil.getMeetTitle(binder));
        holder.subtitle.setText(AppContext.getFormattedString(R.string.timeLabel, DateTimeUtils.formatDateTimeWithPrefix(getSortTime(binder), false)));
        holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());
        bindCover(holder, binder);
        holder.itemView.setOnClickListener(v -> openChat(binder, v));
    }

    @Override
    public ChatRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ChatRowHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chatListItem, viewGroup, false));
    }

    /**
     * Removes every entry that equals one in the given list, as decided by UserBinder's equals.
     */
    public void removeItems(List<UserBinder> collection) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.removeAll(collection);
    }

    public void setItems(List<UserBinder> list) {
        this.items.clear();
        this.items.addAll(list);
        sortItems();
        notifyDataSetChanged();
    }

    /** Whether the list serves a search (setLoading). */
    public void setSearchMode(boolean searchMode) {
        setLoading(searchMode);
    }

    /** Adds the chats; the caller sorts and notifies (addItems). */
    public void updateItems(List<UserBinder> list) {
        addItems(list);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Caching is on only while the sort runs, during which getSortTime is called twice per
     * comparison.
     */
    public void sortItems() {
        for (UserBinder binder : items) {
            binder.setCacheEnabled(true);
        }
        Collections.sort(items, order);
        for (UserBinder binder : items) {
            binder.setCacheEnabled(false);
        }
    }
}
