/*
 * Feeds a RecyclerView with BinderInfo feeds kept newest first, optionally narrowed to one binder
 * id. feeds holds the full list, and getItemCount rebuilds filteredFeeds from it and the current
 * filter. onBindViewHolder then reads positions from that rebuilt list, so binding relies on
 * getItemCount having run since the last change. addFeeds, setFeeds and removeFeedsOf leave
 * notifying to the caller, while removeFeeds, updateFeeds and setFilter notify themselves. Each
 * row holder shows title, description and source, loads its icon asynchronously, and reports
 * clicks with the feed kept in the row's tag.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitems.BinderInfo;
import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.BinderUtil;
import app.model2.Feed;
import app.model2.UserBinder;
import app.res.R;
import app.util.GeneralFeedsUtil;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.color.MaterialColors;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {

    public interface OnFeedClickListener {
        void onFeedClick(BinderInfo group);
    }

    private Context context;
    private List<BinderInfo> feeds = new ArrayList<>();
    /**
     * Either the very same list as feeds when no filter is set, or a new list of matches. It is
     * rebuilt on each getItemCount call and is null until the first one.
     */
    private List<BinderInfo> filteredFeeds;
    private OnFeedClickListener listener;
    /**
     * A binder id; null or empty shows every feed.
     */
    private String filter;

    public GeneralFeedsAdapter(Context context, OnFeedClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Example: with feeds from binders A, B, A and filter "A", filteredFeeds becomes a new
        // list of the two A feeds and the count is 2.
        if (TextUtils.isEmpty(filter)) {
            filteredFeeds = feeds;
        } else {
            if (feeds != null) {
                filteredFeeds = new ArrayList<>();
                for (BinderInfo f : feeds) {
                    if (TextUtils.equals(f.getBinderId(), filter)) {
                        filteredFeeds.add(f);
                    }
                }
            }
        }

        return filteredFeeds != null ? filteredFeeds.size() : 0;
    }

    /**
     * Null or empty input is ignored. Otherwise the whole list is re-sorted with the newest-first
     * comparator after appending, so existing rows may change position. Duplicates are not
     * checked, and the caller must notify.
     */
    public void addFeeds(List<BinderInfo> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            this.feeds.addAll(feeds);
            Collections.sort(this.feeds, GeneralFeedsUtil.getNewestFirst());
        }
    }

    /**
     * Drops every feed whose binder id equals the session's board id. The iterator's remove avoids
     * the ConcurrentModificationException that removing inside a for-each would raise. The caller
     * must notify.
     */
    public void removeFeedsOf(UserBinder session) {
        Iterator<BinderInfo> iterator = feeds.iterator();
        while (iterator.hasNext()) {
            BinderInfo f = iterator.next();
            if (TextUtils.equals(f.getBinderId(), session.getBoardId())) {
                iterator.remove();
            }
        }
    }

    /**
     * A Feed matches a BinderInfo when the board id equals the binder id and the feed id equals
     * the parent id. The break removes at most one entry per Feed, so a second matching entry
     * stays. Null input skips both removal and notification.
     */
    public void removeFeeds(List<Feed> removed) {
        if (removed != null) {
            Iterator<Feed> iterator = removed.iterator();
            while (iterator.hasNext()) {
                Feed feed = iterator.next();

                Iterator<BinderInfo> it = feeds.iterator();
                while (it.hasNext()) {
                    BinderInfo d = it.next();

                    if (TextUtils.equals(feed.getBoardId(), d.getBinderId())
                            && TextUtils.equals(feed.getId(), d.getParentId())) {
                        it.remove();
                        break;
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Merges changes in place. A change that isSameAs an existing entry is copied into it with
     * copyFrom, which keeps the object that row tags and pending icon callbacks compare against.
     * The rest are collected and handed to addFeeds, so the list is re-sorted only when new
     * entries were added. Example: feeds X, Y with changes Y', Z update Y from Y' and add Z.
     * changed must not be null.
     */
    public void updateFeeds(List<BinderInfo> changed) {
        List<BinderInfo> newl = null;

        // 更新已有的feed, 并将没有的新的feed加入到另一个集合
        for (BinderInfo dd : changed) {
            boolean found = false;

            for (BinderInfo d : feeds) {
                if (dd.isSameAs(d)) {
                    d.copyFrom(dd);
                    found = true;
                    break;
                }
            }

            if (!found) {
                if (newl == null) {
                    newl = new ArrayList<>();
                }
                newl.add(dd);
            }
        }

        // 添加新的feed
        if (newl != null && !newl.isEmpty()) {
            addFeeds(newl);
        }

        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself and sorts it in place. The caller's list is reordered, and
     * later additions or removals here change it too. A null list fails in the sort.
     */
    public void setFeeds(List<BinderInfo> groups) {
        this.feeds = groups;
        Collections.sort(groups, GeneralFeedsUtil.getNewestFirst());
    }

    /**
     * Notifies so that getItemCount recomputes filteredFeeds for the new binder id.
     */
    void setFilter(String filter) {
        this.filter = filter;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        // 绑定数据
        holder.bind(filteredFeeds.get(position));
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.feed_item_layout, parent, false);
        return new FeedViewHolder(view);
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView subtitleView, titleView, descriptionView;

        private final int spacing = context.getResources().getDimensionPixelSize(R.dimen.padding_8);

        public FeedViewHolder(View itemView) {
            super(itemView);

            subtitleView = itemView.findViewById(R.id.count);
            iconView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);

            itemView.setOnClickListener(v -> onItemClick(v));
        }

        /**
         * The feed comes from the view tag set in bind, so a click reports whatever feed the row
         * shows at that moment.
         */
        private void onItemClick(View v) {
            BinderInfo feed = (BinderInfo) v.getTag();
            if (listener != null) {
                listener.onFeedClick(feed);
            }
        }

        /**
         * Takes the last path segment of the image address, without any query string, as the
         * resource id. Example: "a/b/icon42?x=1" gives "icon42". An address with no "/" loads
         * nothing, and one ending in "/" passes on an empty id.
         */
        private void loadIconFromUrl(BinderInfo feed) {
            String src = feed.getImage();
            if (!TextUtils.isEmpty(src)) {
                // 从网络下载icon
                String resId;
                int start = src.lastIndexOf("/");
                if (start >= 0 && start < src.length()) {
                    // 去掉URL中的查询参数
                    int end = src.indexOf("?", start + 1);

                    if (end != -1) {
                        resId = src.substring(start + 1, end);
                    } else {
                        resId = src.substring(start + 1);
                    }

                    // 加载资源
                    loadIconFor(feed, resId);
                }
            }
        }

        /**
         * Boards with a binder id download through BinderUtil, groups fetch a thumbnail through
         * MyProfileInteractorImpl, and other feeds keep the default icon. Both error callbacks do
         * nothing, so a failure leaves the default icon in place.
         */
        private void loadIconFor(BinderInfo feed, String resId) {
            if (BinderInfo.isBoard(feed) && !TextUtils.isEmpty(feed.getBinderId())) {
                // 如果是聊天类型
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil.downloadResource(feed.getBinderId(), resId, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // Rows are recycled, so the result is shown only if the row's tag is still
                        // this exact feed object; otherwise a late answer for an earlier feed
                        // would paint the wrong icon.
                        if (itemView.getTag() == feed) {
                            showIcon(s);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {

                    }
                });
            } else if (BinderInfo.isGroup(feed)) {
                // 如果是群组类型
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");

                MyProfileInteractorImpl.getInstance().getFlowThumbnail(resId, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String image) {
                        if (itemView.getTag() == feed) {
                            showIcon(image);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {

                    }
                });
            }
        }

        private void showIcon(String icon) {
            Glide.with(AppContext.getAppContext()).load(icon).placeholder(R.drawable.default_icon).error(R.drawable.default_icon).into(iconView);
        }

        /**
         * New LayoutParams are set on each bind, so a recycled view that was once at position 0
         * loses its top margin at other positions.
         */
        private void applyMargins(int position) {
            // 重新布局, 边距为一个dimen值
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_16);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_16);

            // 第一个组件上面添加间距
            if (position == 0) {
                params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_16);
            }
            itemView.setLayoutParams(params);
        }

        /**
         * The tag is set first because the icon callbacks and the click handler compare against
         * it. The default icon is set before loading so a recycled row never shows the previous
         * feed's image while the new one loads.
         */
        public void bind(BinderInfo feed) {
            // 将数据保存到组件
            itemView.setTag(feed);

            // 添加通用icon
            iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_icon, null));

            // 设置会话的icon
            loadIconFromUrl(feed);

            // feed标题
            titleView.setText(feed.getName());

            // feed描述
            if (!TextUtils.isEmpty(feed.getSubtitle())) {
                // 设置feed子标题
                descriptionView.setText(Html.fromHtml(feed.getSubtitle()).toString());
            } else if (!TextUtils.isEmpty(feed.getDescription())) {
                // 没有子标题, 根据feed描述
                descriptionView.setText(Html.fromHtml(feed.getDescription()).toString());
            } else {
                // Subtitle wins over description, and either is passed through Html.fromHtml and
                // toString, so tags are stripped and entities decoded. With neither, the text is
                // cleared so a recycled row keeps no old description.
                descriptionView.setText("");
            }

            // tint标题左侧图标的颜色
            Drawable[] hints = titleView.getCompoundDrawables();
            if (hints != null && hints.length > 0) {
                // Tints the first compound drawable, the left one, with the theme's m3_primary
                // colour.
                int tint = MaterialColors.getColor(titleView, R.attr.m3_primary);
                DrawableCompat.setTint(hints[0], tint);
            }

            // feed来源
            subtitleView.setVisibility(TextUtils.isEmpty(feed.getSourceId()) ? View.GONE : View.VISIBLE);
            // The source line is hidden when the feed has no source id.
            subtitleView.setText(feed.getSourceId());

            // 重新布局
            applyMargins(getAdapterPosition());
        }
    }
}
