/*
 * Shows search results in one RecyclerView list with two sections, binders and then chats,
 * followed by a progress footer. setItems fills both lists, sorts the binders newest first by
 * getSortTime and puts a placeholder entry at the top of each non-empty section. getItemViewType
 * maps a position onto the binder list, then the chat list, then the footer, and onBindViewHolder
 * picks the entry with the same arithmetic. The text given to setSearchText highlights titles and
 * decides how each chat's member names are ordered, so set it before the rows are bound.
 */
package app.actionitems;

import app.interactor.AppContext;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.DisplayNames;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.res.R;
import theme.ColorUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.AvatarLoader;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BinderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UserBinder> binders = new ArrayList<>();
    private List<UserBinder> chats = new ArrayList<>();
    private AvatarLoader avatarLoader;
    private Context context;
    /**
     * Uses getSortTime, so the sort follows the same time that the binder rows display.
     */
    private final Comparator<UserBinder> order = this::compareByTime;
    private boolean progressVisible;
    /**
     * Starts empty, and every member passes matchesFilter against an empty query, since any string
     * contains the empty string.
     */
    private String searchText = "";

    /**
     * Binder and chat rows inflate the same layout; having two holder types lets onBindViewHolder
     * tell the sections apart with instanceof.
     */
    class BinderItemHolder extends RecyclerView.ViewHolder {
        public MXCoverView cover;
        public TextView moreCount;
        private TextView subtitle;
        private TextView title;
        private ExUnreadBadgeTextView unreadBadge;

        public BinderItemHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.titleText);
            this.subtitle = (TextView) view.findViewById(R.id.subtitleText);
            this.unreadBadge = (ExUnreadBadgeTextView) view.findViewById(R.id.unreadBadge);
            this.cover = (MXCoverView) view.findViewById(R.id.coverView);
            this.moreCount = (TextView) view.findViewById(R.id.moreCountText);
        }
    }

    class ChatItemHolder extends RecyclerView.ViewHolder {
        public MXCoverView cover;
        public TextView moreCount;
        private TextView subtitle;
        private TextView title;
        private ExUnreadBadgeTextView unreadBadge;

        public ChatItemHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.titleText);
            this.subtitle = (TextView) view.findViewById(R.id.subtitleText);
            this.unreadBadge = (ExUnreadBadgeTextView) view.findViewById(R.id.unreadBadge);
            this.cover = (MXCoverView) view.findViewById(R.id.coverView);
            this.moreCount = (TextView) view.findViewById(R.id.moreCountText);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView label;

        public HeaderHolder(View view) {
            super(view);
            this.label = (TextView) view.findViewById(R.id.headerText);
        }
    }

    class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public ProgressHolder(View view) {
            super(view);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    public BinderListAdapter(Context context) {
        this.context = context;
        this.avatarLoader = new AvatarLoader();
        // Size 0 and the theme's highlight color, with 0 passed as the default color, set how
        // search matches are drawn.
        this.avatarLoader.setSize(0).setColor(ColorUtils.resolveColor(context, R.attr.highlightColor, 0));
    }

    /**
     * The subtitle lists the chat's member display names joined by ", ", with the search text
     * highlighted.
     */
    private void bindChat(ChatItemHolder holder, UserBinder binder, int i) {
        holder.title.setText(BinderUtil.getMeetTitle(binder));
        List<BoardCollaborator> members = binder.getBoardBinder().getUsers();
        String text = "";
        // Members matching the search text come first, then the rest
        Iterator it = members.iterator();
        while (it.hasNext()) {
            BoardCollaborator next = (BoardCollaborator) it.next();
            if (matchesFilter(next, this.searchText)) {
                text = text + DisplayNames.contactDisplayName(next) + ", ";
                // Removing a matched member from the list that getUsers returned means the second
                // loop adds only the remaining members, so each name appears once.
                it.remove();
            }
        }
        it = members.iterator();
        while (it.hasNext()) {
            text = text + DisplayNames.contactDisplayName((BoardCollaborator) it.next()) + ", ";
        }
        if (!TextUtils.isEmpty(text)) {
            // Drops the trailing ", " that the loops leave; for example, "Ann, Bob, " becomes
            // "Ann, Bob".
            String substring = text.substring(0, text.length() - 2);
            holder.subtitle.setVisibility(View.VISIBLE);
            this.avatarLoader.loadHighlighted(substring, this.searchText, true).into(holder.subtitle);
        } else {
            holder.subtitle.setText("");
        }
        holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());
        bindChatBadges(holder, binder);
        holder.itemView.setOnClickListener(v -> openChat(binder, v));
    }

    private void bindBinder(BinderItemHolder holder, UserBinder binder, int i) {
        this.avatarLoader.loadText(BinderUtil.getMeetTitle(binder), this.searchText).into(holder.title);
        // The subtitle shows the same time the list is sorted by.
        holder.subtitle.setText(AppContext.getFormattedString(R.string.timeLabel, DateTimeUtils.formatDateTimeWithPrefix(getSortTime(binder), false)));
        holder.unreadBadge.setUnreadCount(binder.getFeedUnreadCount());
        bindBinderBadges(holder, binder);
        holder.itemView.setOnClickListener(v -> openBinder(binder, v));
    }

    /**
     * A started meet uses its start time and an unstarted one its creation time; any other binder
     * uses its last feed timestamp, or the board's updated time when that timestamp is zero or
     * negative.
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

    private void bindBinderBadges(BinderItemHolder holder, UserBinder binder) {
        int count = binder.getTotalMembers();
        // Example: 5 members sets the more count to 2 and shows it; 3 or fewer members hides it.
        if (count > 3) {
            holder.moreCount.setText(AppContext.getFormattedString(R.string.moreCount, Integer.valueOf(count - 3)));
            holder.moreCount.setVisibility(View.VISIBLE);
        } else {
            holder.moreCount.setVisibility(View.GONE);
        }
        holder.cover.setVisibility(View.VISIBLE);
        // Binders without a cover go through loadBinderCover, and those with one go through the
        // simpler loader.
        if (!binder.hasCover()) {
            CoverLoader.loadBinderCover(holder.cover, binder, false);
        } else {
            CoverLoader.loadBinderCoverSimple(holder.cover, binder);
        }
    }

    private void bindChatBadges(ChatItemHolder holder, UserBinder binder) {
        int count = binder.getTotalMembers();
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

    /**
     * Checks the display name against the query as typed; an empty query matches every member at
     * this step.
     */
    private boolean matchesFilter(BoardCollaborator member, String query) {
        if (DisplayNames.contactDisplayName(member).toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        if (!TextUtils.isEmpty(query)) {
            // Spaces are removed from the query only for the email, phone and id checks, so a
            // typed "555 123" matches a stored "555123".
            query = query.replace(" ", "");
        }
        String email = member.getEmail();
        if (!TextUtils.isEmpty(email)) {
            if (email.toLowerCase().contains(query.toLowerCase())) {
                return true;
            }
        }
        email = member.getDisplayEmail();
        if (!TextUtils.isEmpty(email)) {
            if (email.toLowerCase().contains(query.toLowerCase())) {
                return true;
            }
        }
        // Phone numbers are searched as stored; only the query is lowercased.
        email = member.getPhoneNumber();
        if (!TextUtils.isEmpty(email)) {
            if (email.contains(query.toLowerCase())) {
                return true;
            }
        }
        email = member.getDisplayPhoneNumber();
        if (!TextUtils.isEmpty(email)) {
            if (email.contains(query.toLowerCase())) {
                return true;
            }
        }
        email = member.getUniqueId();
        if (!TextUtils.isEmpty(email)) {
            if (email.toLowerCase().contains(query.toLowerCase())) {
                return true;
            }
        }
        email = member.getDisplayId();
        if (!TextUtils.isEmpty(email)) {
            if (email.toLowerCase().contains(query.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chat and binder rows both open through OpenChat with the adapter's context.
     */
    private void openChat(UserBinder binder, View view) {
        new OpenChat(this.context, null).openChat(binder);
    }

    private void openBinder(UserBinder binder, View view) {
        new OpenChat(this.context, null).openChat(binder);
    }

    // Newest first
    private int compareByTime(UserBinder first, UserBinder second) {
        // Example: times 100 and 200 return 1, which puts the entry with 200 first; equal times
        // return 0, and Collections.sort is stable, so such entries keep their order.
        long sortTime = getSortTime(first);
        long sortTime2 = getSortTime(second);
        if (sortTime < sortTime2) {
            return 1;
        }
        return sortTime > sortTime2 ? -1 : 0;
    }

    /**
     * Turns each binder's cache on only while the sort runs, during which getSortTime is called
     * twice per comparison, and turns it off again afterwards.
     */
    public void sortBinders() {
        for (UserBinder binder : binders) {
            binder.setCacheEnabled(true);
        }
        Collections.sort(binders, order);
        for (UserBinder binder : binders) {
            binder.setCacheEnabled(false);
        }
    }

    @Override
    public int getItemCount() {
        // Both lists already include their placeholder headers; the extra 1 is the progress
        // footer, so empty results still give one row.
        return ((this.binders.size() + 1) + this.chats.size());
    }

    // 0: section header, 1: binder row, 2: chat row, 3: progress footer
    @Override
    public int getItemViewType(int i) {
        // Example: two binders and one chat leave binders at size 3 and chats at size 2 after
        // setItems, for a count of 6 and types 0, 1, 1, 0, 2, 3 at positions 0 to 5.
        if (i == getItemCount() - 1) {
            return 3;
        }
        // An entry with an empty board id is drawn as a section header instead of as a row.
        if (!this.binders.isEmpty() && i < this.binders.size()) {
            if (TextUtils.isEmpty(this.binders.get(i).getBoardId())) {
                return 0;
            }
            return 1;
        } else if (TextUtils.isEmpty(this.chats.get(i - this.binders.size()).getBoardId())) {
            return 0;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The header label follows the section its position falls in; the footer's progress bar is
        // set to View.VISIBLE (0) or View.GONE (8).
        if (holder instanceof HeaderHolder) {
            if (this.binders.isEmpty() || i >= this.binders.size()) {
                ((HeaderHolder) holder).label.setText(R.string.memberMatchesHeader);
            } else {
                ((HeaderHolder) holder).label.setText(R.string.nameMatchesHeader);
            }
        } else if (holder instanceof ProgressHolder) {
            ((ProgressHolder) holder).progressBar.setVisibility(this.progressVisible ? 0 : 8);
        } else if (holder instanceof BinderItemHolder) {
            bindBinder((BinderItemHolder) holder, this.binders.get(i), i);
        } else if (holder instanceof ChatItemHolder) {
            // Chat positions start after the whole binder list, including its header.
            bindChat((ChatItemHolder) holder, this.chats.get(i - this.binders.size()), i);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;
        // Any type other than 0, 1 or 2 gets the loading footer.
        if (i == 0) {
            holder = new HeaderHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sectionHeader, viewGroup, false));
        } else if (i == 1) {
            holder = new BinderItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chatListItem, viewGroup, false));
        } else if (i == 2) {
            holder = new ChatItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chatListItem, viewGroup, false));
        } else {
            holder = new ProgressHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loadingFooter, viewGroup, false));
        }
        return holder;
    }

    /**
     * Binders are sorted before their placeholder is added, so the placeholder stays at index 0;
     * chats keep the order the caller gave.
     */
    public void setItems(List<UserBinder> list, List<UserBinder> list2) {
        this.binders.clear();
        this.binders.addAll(list);
        sortBinders();
        // An empty binder at the top of each non-empty section stands for its header
        if (!(this.binders == null || this.binders.isEmpty())) {
            this.binders.add(0, new UserBinder());
        }
        this.chats.clear();
        this.chats.addAll(list2);
        if (!this.chats.isEmpty()) {
            this.chats.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    /** The search's results: held chats first, then the server's (setItems). */
    public void setResults(List<UserBinder> list, List<UserBinder> list2) {
        setItems(list, list2);
    }

    /** Whether the next page is loading (setProgressVisible). */
    public void setLoadingMore(boolean loading) {
        setProgressVisible(loading);
    }

    public void setSearchText(String text) {
        this.searchText = text;
    }

    /**
     * Only showing the footer triggers a refresh; hiding it just stores the flag, which the footer
     * reads at its next bind.
     */
    public void setProgressVisible(boolean visible) {
        this.progressVisible = visible;
        if (visible) {
            notifyDataSetChanged();
        }
    }
}
