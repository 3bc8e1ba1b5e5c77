/*
 * Shows a list of chat rows built from relation items and narrows it to those whose title contains
 * the typed filter text, ignoring case. setChats replaces the full list and reapplies the current
 * filter, and filter rebuilds the shown subset in place and tells an optional empty-state listener
 * whether any rows matched. Each bound row takes its title, subtitle, cover and unread badge from
 * the item's binder when it has one, and from its relation otherwise. Tapping a row opens the
 * binder's chat directly or passes the relation to the click listener, while the chat button
 * always goes to the listener.
 */
package com.belrazo.mepsdk.dashboard;

import app.actionitems.RelationItem;
import app.binder2.MepCoreManager;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.UrlUtils;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.res.R;
import app.res.FeatureFlags;
import app.util.AppLifecycle;

import app.interactor.AppContext;
import theme.ColorUtils;
import app.text.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UiUtils;
import app.media2.ImageLoader;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The adapter for a filterable list of chats and user relations */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {
    private Context context;
    private ImageLoader imageLoader;
    private OnChatClickListener chatClickListener;
    private LayoutStyle layoutStyle = LayoutStyle.NORMAL;
    private OnChatListChangedListener emptyStateListener;
    /**
     * allChats holds everything passed to setChats, and displayedChats is the subset that
     * positions index into. Both are only changed in place, never reassigned.
     */
    private List<RelationItem> allChats = new ArrayList<>();
    private List<RelationItem> displayedChats = new ArrayList<>();
    /**
     * The last text given to filter. setChats reapplies it, and each bind passes it to the image
     * loader along with the title.
     */
    private String filterText = "";

    /**
     * onItemClick is reached only for rows without a binder; onButtonClick gets both values, and
     * either may be null.
     */
    public interface OnChatClickListener {
        void onItemClick(UserRelation relation);
        void onButtonClick(UserBinder chat, UserRelation relation);
    }

    /**
     * Picks the row layout in onCreateViewHolder; CARD also turns on the end-margin change in
     * onBindViewHolder.
     */
    public enum LayoutStyle {
        NORMAL,
        CARD
    }

    /**
     * Called only from filter's non-empty-text branch, after the matches have been collected.
     */
    interface OnChatListChangedListener {
        void onListNotEmpty();
        void onListEmpty();
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private ImageView typeIcon;
        private final ImageButton chatButton;
        private final View callButton;
        private final View cardContent;
        private TextView titleView;
        private TextView subtitleView;
        private ExUnreadBadgeTextView unreadBadge;

        public ChatViewHolder(View view) {
            super(view);

            cover = view.findViewById(R.id.Df);
            typeIcon = view.findViewById(R.id.Af);
            titleView = view.findViewById(R.id.nG);
            subtitleView = view.findViewById(R.id.RC);
            unreadBadge = view.findViewById(R.id.CG);
            chatButton = view.findViewById(R.id.G3);
            callButton = view.findViewById(R.id.Nj);
            cardContent = view.findViewById(R.id.Oj);
        }
    }

    /**
     * A binder takes precedence: it is opened directly and the listener is skipped. A
     * relation-only row goes to the listener, and with both null nothing happens.
     */
    private void onChatClicked(UserBinder binder, UserRelation relation, View view) {
        if (binder != null) {
            new OpenChat(context, null).openChat(binder);
        } else if (relation != null) {
            if (chatClickListener != null) {
                chatClickListener.onItemClick(relation);
            }
        }
    }

    private void onChatButtonClicked(UserBinder binder, UserRelation relation, View view) {
        if (chatClickListener != null) {
            chatClickListener.onButtonClick(binder, relation);
        }
    }

    /**
     * Leaves the style at NORMAL. The loader's error value comes from a theme attribute, with 0 as
     * the fallback.
     */
    public ChatListAdapter(Context context, OnChatClickListener clickListener) {
        this.context = context;
        this.chatClickListener = clickListener;
        imageLoader = new ImageLoader();
        imageLoader.placeholder(0).error(ColorUtils.getColor(context, R.attr.n, 0));
    }

    public ChatListAdapter(Context context, OnChatClickListener clickListener, LayoutStyle style) {
        this.context = context;
        this.chatClickListener = clickListener;
        layoutStyle = style;
        imageLoader = new ImageLoader();
        imageLoader.placeholder(0).error(ColorUtils.getColor(context, R.attr.n, 0));
    }

    @Override
    public int getItemCount() {
        return (displayedChats != null) ? displayedChats.size() : 0;
    }

    /**
     * Returns the adapter's own list rather than a copy. Changes made through it reach
     * displayedChats only at the next filter or setChats call.
     */
    public List<RelationItem> getAllChats() { return allChats; }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        UserRelation relation = displayedChats.get(position).getRelation();
        UserBinder binder = displayedChats.get(position).getBinder();
        // The relation is shown as the user unless it is null, has a blank id or has status 0. In
        // those cases the binder's board stands in when a binder exists, and otherwise user may
        // stay null.
        User user = relation;
        if (user == null || UrlUtils.isBlank(user.getUserId()) || relation.getRelationStatus() == 0) {
            if (binder != null) {
                user = binder.getBoard();
            }
        }
        if (binder != null) {
            imageLoader.load(BinderUtil.getMeetTitle(binder), filterText).into(holder.titleView);
        } else {
            imageLoader.load(DisplayNames.userFullName(user), filterText).into(holder.titleView);
        }
        boolean enabledForBadge;
        // An unavailable binder is drawn at half opacity with no badge or type icon, and it also
        // loses its avatar owner below.
        if (binder != null && BinderUtil.isUnavailableMeet(binder)) {
            holder.subtitleView.setText(AppContext.getResourceString(R.string.f6));
            holder.itemView.setAlpha(0.5f);
            holder.unreadBadge.setVisibility(View.GONE);
            holder.typeIcon.setVisibility(View.GONE);
            enabledForBadge = false;
        } else {
            holder.subtitleView.setText(AppLifecycle.getSubtitle(user));
            holder.itemView.setAlpha(1.0f);
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.typeIcon.setVisibility(View.VISIBLE);
            // Relation-only rows always show a count of 0.
            holder.unreadBadge.setUnreadCount(binder != null ? binder.getFeedUnreadCount() : 0);
            enabledForBadge = true;
        }
        // The feature flag can only turn the badge off. The binder cover gets the user as owner
        // only when the badge stays enabled and avatars are allowed.
        enabledForBadge = FeatureFlags.isUnreadBadgeEnabled() && enabledForBadge;
        final boolean isAvatarDisabled = FeatureFlags.isAvatarDisabled();
        if (binder != null) {
            CoverLoader.loadBinderCoverWithOwner(holder.cover, binder, (!enabledForBadge || isAvatarDisabled) ? null : user);
        } else {
            CoverLoader.loadItemCover(holder.cover, user, enabledForBadge && !isAvatarDisabled);
        }
        // Listeners are set again on every bind because recycled holders would otherwise keep the
        // previous row's binder and relation.
        holder.itemView.setOnClickListener(view -> onChatClicked(binder, relation, view));

        // Show button to open a new 1-1 chat
        final boolean isCallEnabled = MepCoreManager.getInstance().isConnected()
                && MepCoreManager.getInstance().getNotificationManager().isEnabled();
        // Chat is allowed for an active relation whose binder, if any, is not inactive, or for an
        // available conversation binder.
        boolean isChatEnabled = (relation != null && !relation.isDisabled() && (binder == null || !binder.isInactive()))
                || (binder != null && binder.isConversation() && !BinderUtil.isUnavailableMeet(binder));
        holder.callButton.setVisibility(isCallEnabled ? View.VISIBLE : View.GONE);

        // In CARD style the content reserves 40dp at its end while the call button is visible and
        // 0 otherwise. setLayoutParams makes the edited params take effect.
        final ViewGroup.LayoutParams lp = holder.cardContent.getLayoutParams();
        if (layoutStyle == LayoutStyle.CARD && lp instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) lp).setMarginEnd(UiUtils.dpToPx(context, isCallEnabled ? 40 : 0));
            holder.cardContent.setLayoutParams(lp);
        }
        // Both branches set the state, so a recycled button never keeps a disabled state from an
        // earlier row.
        if (isCallEnabled) {
            holder.chatButton.setEnabled(isChatEnabled);
        } else {
            holder.chatButton.setEnabled(true);
        }
        holder.chatButton.setOnClickListener(v -> onChatButtonClicked(binder, relation, v));
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        // The viewType argument is not consulted; every row uses the one layout chosen by the
        // style.
        if (layoutStyle == LayoutStyle.NORMAL) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.B7, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.C7, parent, false);
        }

        ChatViewHolder vh = new ChatViewHolder(view);

        return vh;
    }

    public void filter(String text) {
        filterText = text;
        // This branch restores the full list without calling the empty-state listener.
        if (StringUtils.isEmpty(text)) {
            displayedChats.clear();
            displayedChats.addAll(allChats);
            notifyDataSetChanged();
        } else {
            Iterator<RelationItem> iterator = allChats.listIterator();
            displayedChats.clear();
            while (iterator.hasNext()) {
                RelationItem item = iterator.next();
                UserRelation relation = item.getRelation();
                User user = relation;
                UserBinder binder = item.getBinder();
                // Uses the same user choice as onBindViewHolder, so matching runs on the string
                // that is shown as the title.
                if (user == null || UrlUtils.isBlank(user.getUserId()) || relation.getRelationStatus() == 0) {
                    if (binder != null) {
                        user = binder.getBoard();
                    }
                }
                if (binder != null) {
                    // Case-insensitive substring test: the text "AN" matches the title "Dana Lee".
                    if (BinderUtil.getMeetTitle(binder).toLowerCase().contains(filterText.toLowerCase())) {
                        displayedChats.add(item);
                    }
                } else {
                    if (DisplayNames.userFullName(user).toLowerCase().contains(filterText.toLowerCase())) {
                        displayedChats.add(item);
                    }
                }
            }
            if (emptyStateListener != null) {
                if (displayedChats.isEmpty()) {
                    emptyStateListener.onListEmpty();
                } else {
                    emptyStateListener.onListNotEmpty();
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the entries, so later edits to the caller's list do not reach the adapter. With a
     * filter active, filter does the repopulating, the notifying and the listener calls.
     */
    public void setChats(List<RelationItem> relations) {
        allChats.clear();
        allChats.addAll(relations);
        displayedChats.clear();
        if (StringUtils.isEmpty(filterText)) {
            displayedChats.addAll(relations);
            notifyDataSetChanged();
        } else {
            filter(filterText);
        }
    }

    /**
     * Package-private, and it stays null until set, in which case filter skips the callbacks.
     */
    void setEmptyStateListener(OnChatListChangedListener emptyStateListener) {
        this.emptyStateListener = emptyStateListener;
    }
}
