/*
 * Shows quick-link items sorted by QuickLinkUtils' comparator, either all of them or a short
 * preview. In compact mode (mode 2 or a tablet) every item is a row. Otherwise getItemCount
 * rebuilds visibleItems on each call as the first three items (list, mode 0) or the first four
 * (grid, mode 1), followed by the shared moreItem sentinel once items overflow. getItem and
 * getItemViewType read whichever list that count came from. The holder stores each bound item as
 * the row's tag: clicks read it back from there, and asynchronous thumbnail loads check it before
 * drawing. The holder also sizes and spaces rows from their position, and labels the moreItem row
 * with how many items it hides.
 */
package com.belrazo.mepsdk.dashboard;

import app.actionitems.AppItem;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.BinderUtil;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.UserBinder;
import app.res.R;
import app.util.CustomTitleUtil;
import app.util.QuickLinkUtils;

import app.interactor.AppContext;
import theme.ColorUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * QuickLink list adapter
 */
public class QuickLinkAdapter extends RecyclerView.Adapter<QuickLinkAdapter.QuickLinkViewHolder> {
    private Context context;
    private OnQuickLinkClickListener clickListener;

    /**
     * allItems is the full sorted set, while visibleItems is derived from it in getItemCount and
     * matters only outside compact mode.
     */
    private List<AppItem> allItems = new ArrayList<>();
    private List<AppItem> visibleItems = new ArrayList<>();

    /**
     * A static sentinel shared by every adapter and always compared by identity, so it never
     * equals a real item.
     */
    public static final AppItem moreItem = new AppItem();

    /**
     * The adapter's display mode, distinct from the per-row view type RecyclerView passes to
     * onCreateViewHolder. Here 1 means grid with path thumbnails and 2 forces compact mode.
     */
    private int viewType;

    /**
     * Adds larger outer margins at the ends of the list and under the list-mode moreItem row.
     */
    private boolean spacingEnabled = false;

    /**
     * Handle QuickLink item click
     */
    public interface OnQuickLinkClickListener {
        void onQuickLinkClicked(AppItem qItem);
    }

    public QuickLinkAdapter(Context context, int viewType, OnQuickLinkClickListener clickListener) {
        this.clickListener = clickListener;
        this.context = context;
        this.viewType = viewType;
    }

    public void setClickListener(OnQuickLinkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private boolean isCompactMode() {
        return (this.viewType == 2
                || DialogUtils.isTablet(context));
    }

    /**
     * Return the number of items
     */
    @Override
    public int getItemCount() {
        // Example: a grid holding 6 items gives count 4, so the rows are the first four items plus
        // moreItem, 5 in all. A list holding exactly 3 items shows those 3 with no moreItem row.
        if (isCompactMode()) {
            return allItems.size();
        } else {
            int count = (this.viewType == 1) ? 4 : 3;

            visibleItems.remove(moreItem);

            // allItems can be null after setItems(null); the preview path then reports no rows.
            if (allItems != null) {
                visibleItems.clear();
                if (allItems.size() > count) {
                    visibleItems.addAll(allItems.subList(0, count));
                    visibleItems.add(moreItem);
                } else {
                    // Append all visible items to RecyclerView
                    visibleItems.addAll(allItems);
                }
                return visibleItems.size();
            }
            return 0;
        }
    }

    private AppItem getItem(int position) {
        return (isCompactMode()) ? allItems.get(position) : visibleItems.get(position);
    }

    /**
     * Return the item type according to QuickLinkViewHolder position
     */
    @Override
    public int getItemViewType(int position) {
        // Row view type 1 marks the moreItem row and 0 marks a normal item; onCreateViewHolder
        // receives this as its viewType.
        AppItem item = getItem(position);
        if (item == moreItem)
            return 1;

        return 0;
    }

    /**
     * Null or empty input is ignored; otherwise the items are appended and the whole list is
     * re-sorted.
     */
    public void addItems(List<AppItem> aItems) {
        if (aItems != null && !aItems.isEmpty()) {
            this.allItems.addAll(aItems);

            Collections.sort(allItems, QuickLinkUtils.getComparator());
        }
    }

    /**
     * Keeps the caller's list object itself and sorts it in place, so the caller sees the new
     * order and shares later changes with the adapter.
     */
    public void setItems(List<AppItem> aItems) {
        this.allItems = aItems;

        Collections.sort(allItems, QuickLinkUtils.getComparator());
    }

    public void setSpacingEnabled(boolean enabled) {
        this.spacingEnabled = enabled;
    }

    /**
     * Removes every item whose target equals the board id. TextUtils.equals also counts two nulls
     * as equal.
     */
    public void removeChat(UserBinder chat) {
        Iterator<AppItem> iter = allItems.iterator();
        while (iter.hasNext()) {
            AppItem cItem = iter.next();
            if (TextUtils.equals(cItem.getTarget(), chat.getBoardId())) {
                iter.remove();
            }
        }
    }

    public int getAllItemCount() {
        return allItems.size();
    }

    /**
     * For each feed, removes at most the first item whose target matches the feed's object id and
     * whose owner matches the feed's id. The break also keeps the iterator from being used after a
     * removal.
     */
    public void removeItems(List<Feed> feeds) {
        if (feeds != null) {
            for (Entity entity : feeds) {
                Feed feed = (Feed) entity;
                Iterator<AppItem> iter = allItems.iterator();
                while (iter.hasNext()) {
                    AppItem cItem = iter.next();
                    if (TextUtils.equals(feed.getObjectId(), cItem.getTarget())
                            && TextUtils.equals(feed.getId(), cItem.getOwnerId())) {
                        iter.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Merges by isSameTarget: a matching compatible item updates the existing entry in place, and
     * a matching incompatible one removes it. Unmatched compatible items are added through
     * addItems, which sorts them. Existing items absent from the input are kept.
     */
    public void updateItems(List<AppItem> aItems) {
        final List<AppItem> toAdd = new ArrayList<>();
        for (AppItem item : aItems) {
            Iterator<AppItem> iter = allItems.iterator();
            boolean added = false;
            while (iter.hasNext()) {
                AppItem componentItem = iter.next();
                if (item.isSameTarget(componentItem)) {
                    added = true;
                    // Remove android unsupported types
                    if (QuickLinkUtils.isAndroidCompatible(item)) {
                        componentItem.updateFrom(item);
                    } else {
                        iter.remove();
                    }
                    break;
                }
            }
            if (!added) {
                if (QuickLinkUtils.isAndroidCompatible(item)) {
                    toAdd.add(item);
                }
            }
        }

        if (!toAdd.isEmpty()) {
            addItems(toAdd);
        }

        notifyDataSetChanged();
    }

    /**
     * Return the ViewHolder
     */
    @NonNull
    @Override
    public QuickLinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        boolean useCompactLayout = DialogUtils.isCompactLayout(context);
        int layoutId;
        boolean isGridMode = (this.viewType == 1);
        // The local viewType is the row type, while this.viewType is the adapter mode. Moreitem
        // and normal rows each pick between a compact grid, regular grid or list layout.
        if (viewType == 1) {
            layoutId = (isGridMode) ? (useCompactLayout ? R.layout.F7 : R.layout.G7) : R.layout.u7;
        } else {
            layoutId = (isGridMode) ? (useCompactLayout ? R.layout.z7 : R.layout.A7) : R.layout.y7;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new QuickLinkViewHolder(view);
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(@NonNull QuickLinkViewHolder holder, int position) {
        AppItem item = getItem(position);
        holder.bind(item);
    }

    class QuickLinkViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView titleView;
        private TextView subtitleView;
        private TextView emptyLabel;

        /**
         * Provide a reference to the type of views that we are using
         * (custom ViewHolder)
         */
        public QuickLinkViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.tg);
            titleView = view.findViewById(R.id.nG);
            subtitleView = view.findViewById(R.id.RC);
            emptyLabel = view.findViewById(R.id.JE);

            // The item is read from the row tag at click time, so the listener gets whatever bind
            // stored last, including moreItem.
            view.setOnClickListener(this::onItemClicked);
        }

        private void bindItem(AppItem item) {
            // Resets to the default drawable before any async load, so a recycled row does not
            // show the previous item's thumbnail.
            icon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.E5, null));
            if (QuickLinkAdapter.this.viewType == 1) {
                loadThumbnailFromPath(item);
            } else {
                loadThumbnailFromUrl(item);
            }

            titleView.setText(item.getName());
            subtitleView.setText(item.getDescription());

            if (QuickLinkAdapter.this.viewType == 1) {
                Drawable[] drawables = titleView.getCompoundDrawables();
                if (drawables != null && drawables.length > 0) {
                    // Tints only the first compound drawable of the title with the theme color.
                    DialogUtils.applyTint(drawables[0], ColorUtils.getThemeColor(titleView,
                            R.attr.n));
                }
                applyGridMargins(getAdapterPosition());
            } else {
                applyListMargins(getAdapterPosition());
            }
        }

        private void onItemClicked(View view) {
            final AppItem item = (AppItem) view.getTag();
            if (clickListener != null) {
                clickListener.onQuickLinkClicked(item);
            }
        }

        /**
         * An item with a target downloads the named resource under that target; otherwise a flow
         * thumbnail is fetched by name. Each callback draws only if the row's tag is still this
         * item, so late results for a recycled row are dropped. Errors leave the default icon in
         * place.
         */
        private void loadThumbnailByName(AppItem item, String name) {
            if (!TextUtils.isEmpty(item.getTarget())) {
                BinderUtil.downloadResource(item.getTarget(), name, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        if (itemView.getTag() == item) {
                            loadImage(data);
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {

                    }
                });
            } else {
                MyProfileInteractorImpl.getInstance().getFlowThumbnail(name, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        if (itemView.getTag() == item) {
                            loadImage(data);
                        }
                    }

                    @Override
                    public void onError2(int errCode, String errMsg) {

                    }
                });
            }
        }

        /**
         * Sides use l0 and top and bottom use n0. With spacing on, the first row's top and the
         * last row's bottom widen to l0. Because of the else-if, a single row gets only the wider
         * top.
         */
        private void applyListMargins(int position) {
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            int sideMargins = context.getResources().getDimensionPixelSize(R.dimen.l0);
            int startMargin = sideMargins;
            int endMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
            int topMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);
            int bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);

            if (spacingEnabled) {
                if (position == 0) {
                    topMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
                } else if (position == getItemCount() - 1) {
                    bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
                }
            }

            params.setMargins(startMargin, topMargin, endMargin, bottomMargin);
            itemView.setLayoutParams(params);
        }

        private void applyGridMargins(int position) {
            // Column width is half of the screen's pixel width less 40dp. Example: 1080 px at
            // density 3 gives (1080 − 120) / 2 = 480 px.
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            float dpWidth = dm.widthPixels;
            float d = context.getResources().getDisplayMetrics().density;
            float padding = (d * 40);
            int colWidth = (int) ((dpWidth - padding) / 2);
            int rowHeight = context.getResources().getDimensionPixelSize(R.dimen.k0);

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(colWidth, rowHeight);

            // The first cell gets l0 on the left and the last cell gets l0 on the right; every
            // other side uses n0.
            if (position == 0) {
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);
            } else if (position == getItemCount() - 1) {
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
            } else {
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);
            }
            params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.m0);
            params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.m0);

            itemView.setLayoutParams(params);
        }

        /**
         * Sizes the moreItem row. In list mode it spans the width and its bottom margin follows
         * spacingEnabled; in other modes it is a fixed q0 by k0 cell.
         */
        private void applyEmptyMargins() {
            if (viewType == 0) {
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
                params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);
                if (spacingEnabled) {
                    params.bottomMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.l0);
                } else {
                    params.bottomMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.n0);
                }

                itemView.setLayoutParams(params);
            } else {
                int rectSize = context.getResources().getDimensionPixelSize(R.dimen.q0);
                int rowHeight = context.getResources().getDimensionPixelSize(R.dimen.k0);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(rectSize, rowHeight);
                params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.n0);
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.l0);
                params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.m0);
                params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.m0);

                itemView.setLayoutParams(params);
            }
        }

        private void loadThumbnailFromUrl(AppItem item) {
            String tiledIcon = item.getIcon();
            if (!TextUtils.isEmpty(tiledIcon)) {
                // File name between the last '/' and an optional query string
                int lastIdx = tiledIcon.lastIndexOf("/");
                int queryIdx = tiledIcon.indexOf("?", lastIdx + 1);
                if (lastIdx >= 0 && lastIdx < tiledIcon.length()) {
                    String name = queryIdx != -1
                            ? tiledIcon.substring(lastIdx + 1, queryIdx)
                            : tiledIcon.substring(lastIdx + 1);
                    loadThumbnailByName(item, name);
                }
            }
        }

        private void loadImage(String data) {
            // Loads with the application context, showing the default drawable while loading and
            // on failure.
            if (!TextUtils.isEmpty(data)) {
                Glide.with(AppContext.getAppContext()).load(data)
                        .placeholder(R.drawable.E5)
                        .error(R.drawable.E5)
                        .into(icon);
            }
        }

        private void loadThumbnailFromPath(AppItem item) {
            // Same name parsing as loadThumbnailFromUrl, but it reads the tiled icon; grid mode
            // uses this one.
            String tiledIcon = item.getTiledIcon();
            if (!TextUtils.isEmpty(tiledIcon)) {
                // File name between the last '/' and an optional query string
                int lastIdx = tiledIcon.lastIndexOf("/");
                int queryIdx = tiledIcon.indexOf("?", lastIdx + 1);
                if (lastIdx >= 0 && lastIdx < tiledIcon.length()) {
                    String name = queryIdx != -1
                            ? tiledIcon.substring(lastIdx + 1, queryIdx)
                            : tiledIcon.substring(lastIdx + 1);
                    loadThumbnailByName(item, name);
                }
            }
        }

        public void bind(AppItem item) {
            // The tag must be set first because click handling and the thumbnail callbacks compare
            // against it.
            itemView.setTag(item);
            if (item != moreItem) {
                bindItem(item);
            } else if (QuickLinkAdapter.this.viewType == 0) {
                // Only list mode labels the row. Example: 5 items hide 5 − 3 = 2, giving the
                // plural for 2, unless a custom quicklink title exists, in which case a fixed
                // string is shown.
                if (allItems.size() > 3) {
                    int limit = 3;
                    int extra = allItems.size() - limit;
                    if (extra > 0) {
                        if (!CustomTitleUtil.getTitle("quicklink").isEmpty()) {
                            emptyLabel.setText(context.getString(R.string.pu));
                        } else {
                            emptyLabel.setText(context.getResources().getQuantityString(R.plurals.c, extra, extra));
                        }
                    }
                }
                applyEmptyMargins();
            } else {
                applyEmptyMargins();
            }
        }
    }

    /** All items, the hidden ones too. */
    public List<AppItem> getAllItems() {
        // Returns a copy, so callers cannot change the adapter's list through it.
        return new ArrayList<>(allItems);
    }
}
