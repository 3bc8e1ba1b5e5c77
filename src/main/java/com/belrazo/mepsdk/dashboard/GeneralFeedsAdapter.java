/*
 * Shows feed cards sorted newest first, capped at four cards plus a trailing "more" card when
 * there are more than four. The full list lives in items, and getItemCount rebuilds displayedItems
 * from it on every call. getItemViewType and onBindViewHolder read displayedItems, so they rely on
 * RecyclerView asking for the count first. Callers change items through setItems, addItems,
 * mergeItems and the remove methods; only mergeItems, removeItems and removeSameItems call
 * notifyDataSetChanged themselves. Each FeedViewHolder tags its view with the bound item, and both
 * click handling and the async icon callbacks read that tag.
 */
package com.belrazo.mepsdk.dashboard;

import app.actionitems.BinderInfo;
import app.model2.Feed;
import app.model2.UserBinder;
import app.res.R;
import app.util.GeneralFeedsUtil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.color.MaterialColors;
import androidx.recyclerview.widget.RecyclerView;

import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.BinderUtil;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {

    /**
     * Full list, kept sorted newest first by setItems and addItems; after setItems this is the
     * caller's own list object, so later changes on either side are shared.
     */
    private List<BinderInfo> items = new ArrayList<>();
    /**
     * Derived view of items, rebuilt in getItemCount; the positions given to getItemViewType,
     * onBindViewHolder and applyLayoutParams index into it.
     */
    private List<BinderInfo> displayedItems = new ArrayList<>();
    private FeedClickListener clickListener;
    private Context context;
    /**
     * Sentinel for the "more" card, compared by identity (==) and never by content; a click on
     * that card hands this same object to the listener.
     */
    static final BinderInfo MORE_ITEM = new BinderInfo();

    public GeneralFeedsAdapter(Context c, FeedClickListener clickListener) {
        this.clickListener = clickListener;
        this.context = c;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the "more" card and 0 a regular feed card; onCreateViewHolder picks the
        // layout from this value.
        if (displayedItems.get(position) == MORE_ITEM) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds displayedItems as a side effect on each call, so anything that calls it,
     * applyLayoutParams included, refreshes the displayed list.
     */
    @Override
    public int getItemCount() {
        BinderInfo more = MORE_ITEM;
        displayedItems.remove(more);
        if (items != null) {
            displayedItems.clear();
            // Example: 6 items give the first 4 plus MORE_ITEM, so the count is 5 with the more
            // card at position 4; exactly 4 items give those 4 and no more card.
            if (items.size() > 4) {
                displayedItems.addAll(items.subList(0, 4));
                displayedItems.add(more);
            } else {
                displayedItems.addAll(items);
            }

            return displayedItems.size();
        }
        return 0;
    }

    /**
     * Appends and re-sorts newest first; null or empty input is ignored. Does not notify, so the
     * caller must refresh the view.
     */
    public void addItems(List<BinderInfo> items) {
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            Collections.sort(this.items, GeneralFeedsUtil.getNewestFirst());
        }
    }

    /**
     * Removes every item whose binder id equals the binder's board id; TextUtils.equals counts two
     * nulls as equal. Does not notify.
     */
    public void removeItemsOf(UserBinder userBinder) {
        Iterator<BinderInfo> iterator = items.iterator();
        while(iterator.hasNext()) {
            BinderInfo item = iterator.next();
            if (TextUtils.equals(item.getBinderId(), userBinder.getBoardId())) {
                iterator.remove();
            }
        }
    }

    public void removeItems(List<Feed> feeds) {
        if (feeds != null) {
            // For each feed, removes at most one item: the first whose binder id is the feed's
            // board id and whose parent id is the feed's id. Notifies once afterwards; a null list
            // changes nothing and does not notify.
            for (Feed feed : feeds) {
                Iterator<BinderInfo> iterator = items.iterator();
                while (iterator.hasNext()) {
                    BinderInfo item = iterator.next();
                    if (TextUtils.equals(feed.getBoardId(), item.getBinderId())
                            && TextUtils.equals(feed.getId(), item.getParentId())) {
                        iterator.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    public void mergeItems(List<BinderInfo> feeds) {
        List<BinderInfo> newItems = null;
        // Items already present are updated in place; only the others are added.
        nextFeed:
        for (BinderInfo newItem : feeds) {
            for (BinderInfo oldItem : items) {
                // The first existing item that isSameAs matches takes the new values via copyFrom
                // and keeps its object identity, so views already tagged with it still pass the
                // identity check in the icon callbacks.
                if (newItem.isSameAs(oldItem)) {
                    oldItem.copyFrom(newItem);
                    continue nextFeed;
                }
            }

            // Allocated lazily, so newItems stays null when every incoming item matched an
            // existing one.
            if (newItems == null) {
                newItems = new ArrayList<>();
            }
            newItems.add(newItem);
        }

        if (newItems != null && !newItems.isEmpty()) {
            addItems(newItems);
        }
        // Notifies even when nothing was added or changed.
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int position) {
        holder.bind(displayedItems.get(position));
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 1 inflates the more layout; any other type inflates the regular feed card.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_general_feed_more, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_general_feed, parent, false);
        }
        return new FeedViewHolder(view);
    }

    /**
     * Keeps the given list itself and sorts it in place, so the caller's list order changes too.
     * Does not notify.
     */
    public void setItems(List<BinderInfo> binders) {
        this.items = binders;
        Collections.sort(binders, GeneralFeedsUtil.getNewestFirst());
    }

    /**
     * The listener field is read at click time, so a new listener also applies to holders that
     * already exist.
     */
    public void setClickListener(FeedClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface FeedClickListener {
        void onItemClick(BinderInfo mediaVO);
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * Both dimensions are read once per holder; applyLayoutParams uses cardWidth as the card
         * height and cardHeight as the width of the more card.
         */
        private final int cardWidth;
        private final int cardHeight;

        private TextView badgeView;
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;

        public FeedViewHolder(View itemView) {
            super(itemView);

            cardWidth = context.getResources().getDimensionPixelSize(R.dimen.feed_card_width);
            cardHeight = context.getResources().getDimensionPixelSize(R.dimen.feed_card_height);

            badgeView = itemView.findViewById(R.id.tv_badge);
            iconView = itemView.findViewById(R.id.iv_icon);
            titleView = itemView.findViewById(R.id.tv_title);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);

            // The click reads the item from the view tag set in bind, so the listener gets
            // whatever item the holder shows at that moment, MORE_ITEM included.
            itemView.setOnClickListener(v -> {onItemClick(v);});
        }

        private void onItemClick(View v) {
            BinderInfo binderInfo = (BinderInfo) v.getTag();
            if (clickListener != null) {
                clickListener.onItemClick(binderInfo);
            }
        }

        public void bind(BinderInfo item) {
            itemView.setTag(item);

            // The more card only gets its tag and layout params; its content comes from its
            // layout.
            if (item != MORE_ITEM) {
                // Resets to the placeholder before the async load, so a recycled view does not
                // keep the previous item's icon.
                iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.feed_icon_placeholder, null));
                loadIconFor(item);
                titleView.setText(item.getName());
                // The subtitle falls back to the description, and either is converted from HTML to
                // plain text; with neither, the text is cleared so no old value stays on a
                // recycled view.
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    subtitleView.setText(Html.fromHtml(item.getSubtitle()).toString());
                } else if (!TextUtils.isEmpty(item.getDescription())) {
                    subtitleView.setText(Html.fromHtml(item.getDescription()).toString());
                } else {
                    subtitleView.setText("");
                }

                // Tints the title's first compound drawable (the left one) with the theme colour
                // attribute.
                Drawable[] drawables = titleView.getCompoundDrawables();
                if (drawables != null && drawables.length > 0) {
                    Drawable drawable = drawables[0];
                    DrawableCompat.setTint(drawable, MaterialColors.getColor(titleView, R.attr.feed_title_icon_color));
                }

                // The badge is visible only when the item has a non-empty badge.
                badgeView.setVisibility(TextUtils.isEmpty(item.getBadge()) ? View.GONE : View.VISIBLE);
                badgeView.setText(item.getBadge());
            }

            // getAdapterPosition can be NO_POSITION (-1); applyLayoutParams then takes its
            // middle-card branch, unless the count is 0.
            applyLayoutParams(getAdapterPosition());
        }

        /**
         * Passes only the last path segment of the image URL, without its query, to loadIcon.
         * Example: "a/b/c?x=1" gives "c". A URL with no '/' loads nothing, and the placeholder
         * stays.
         */
        private void loadIconFor(BinderInfo binderInfo) {
            String url = binderInfo.getImage();
            if (!TextUtils.isEmpty(url)) {
                String prefix = "/";
                int index = url.lastIndexOf(prefix);
                int positionInfoStart = index + 1;
                // Looks for '?' only after the last '/', so a '?' earlier in the URL is ignored.
                int positionInfoEnd = url.indexOf("?", positionInfoStart);
                if (index >= 0 && index < url.length()) {
                    if (positionInfoEnd != -1) {
                        loadIcon(binderInfo, url.substring(positionInfoStart, positionInfoEnd));
                    } else {
                        loadIcon(binderInfo, url.substring(positionInfoStart));
                    }
                }
            }
        }

        private void loadIcon(BinderInfo binderInfo, String positionInfo) {
            // Board items with a binder id download through BinderUtil, and group items fetch a
            // flow thumbnail; any other item keeps the placeholder.
            if (BinderInfo.isBoard(binderInfo) && !TextUtils.isEmpty(binderInfo.getBinderId())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil.downloadResource(binderInfo.getBinderId(), positionInfo, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // The holder may have been rebound while the request ran; this identity
                        // check on the tag drops a result meant for an earlier item.
                        if (itemView.getTag() == binderInfo) {
                            loadImage(s);
                        }
                    }

                    @Override
                    public void onError2(int i, String s) {

                    }
                });
            } else if (BinderInfo.isGroup(binderInfo)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                MyProfileInteractorImpl.getInstance().getFlowThumbnail(positionInfo, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        if (itemView.getTag() == binderInfo) {
                            loadImage(s);
                        }
                    }

                    @Override
                    public void onError2(int i, String s) {

                    }
                });
            }
        }

        private void loadImage(String url) {
            if(!TextUtils.isEmpty(url)) {
                // Uses the application context, so the load is tied to the application's lifecycle
                // rather than a screen's; the placeholder shows during the load and on failure.
                Glide.with(AppContext.getAppContext())
                        .load(url)
                        .placeholder(R.drawable.feed_icon_placeholder)
                        .error(R.drawable.feed_icon_placeholder).into(iconView);
            }
        }

        /**
         * The more card's width is cardHeight; a regular card's width is the screen width minus
         * two edge margins (e.g. 1080 - 2*16 = 1048 px). Both use cardWidth as the height.
         */
        private void applyLayoutParams(int position) {
            int viewType = getItemViewType();
            int screenWidth = (int) UiUtils.getScreenSize(context).width;
            ViewGroup.MarginLayoutParams layoutParams = new RecyclerView.LayoutParams(viewType == 1 ? cardHeight : screenWidth - 2 * context.getResources().getDimensionPixelSize(R.dimen.feed_card_edge_margin), cardWidth);
            // The first card gets the edge margin on the left, the last card gets the gap on the
            // left and the edge margin on the right, and the others get the gap on the left.
            // Example with 5 cards: position 0 is edge-left, 1 to 3 are gap-left, and 4 is
            // gap-left and edge-right. A single card takes only the first branch, so it has no
            // right margin.
            if(position == 0) {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_card_edge_margin);
            } else if(position == getItemCount() - 1) {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_card_gap);
                layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_card_edge_margin);
            } else {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_card_gap);
            }
            layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_card_gap);
            layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.feed_card_gap);

            itemView.setLayoutParams(layoutParams);
        }
    }


    /** Removes the items that are the same as one of the given (same binder and parent). */
    public void removeSameItems(List<BinderInfo> infos) {
        if (infos != null) {
            // An item is removed when any of the given infos isSameAs it; there is one notify
            // after the whole pass.
            Iterator<BinderInfo> iterator = items.iterator();
            while (iterator.hasNext()) {
                BinderInfo item = iterator.next();
                for (BinderInfo info : infos) {
                    if (info.isSameAs(item)) {
                        iterator.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }
}
