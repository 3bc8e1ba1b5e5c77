/*
 * Shows a searchable list of chat binders, each row with a cover image, a title and an optional
 * badge, and passes row taps to a listener. setItems replaces the full source list under a lock
 * and then re-runs the current query. filterByQuery stores the query and starts an Android Filter;
 * its worker-thread pass copies the source list under the same lock and keeps entries whose title
 * contains the query. The published result replaces the visible list, which stays empty until the
 * first filter pass completes.
 */
package app.presence;

import app.res.R;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverLoader;

import app.media2.BinderUtil;
import app.model2.UserBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 搜索联系人适配器
 */
public class ContactSearchAdapter extends RecyclerView.Adapter<ContactSearchAdapter.ContactViewHolder> {

    /**
     * 联系人点击|监听器
     */
    public interface ItemClickListener {
        /**
         * 联系人点击|处理
         *
         * @param view 视图
         * @param user 用户数据
         */
        void onContactClick(View view, UserBinder user);
    }

    /**
     * 联系人条目
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView cover;
        private TextView nameView;
        private ImageView badge;

        public ContactViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            nameView = itemView.findViewById(R.id.name);
            badge = itemView.findViewById(R.id.badge);
        }
    }

    private ItemClickListener listener;
    protected Filter filter;
    protected String query;
    /**
     * Visible list read by binding. publishResults replaces it as a whole and never edits it in
     * place.
     */
    private List<UserBinder> items = new ArrayList<>();
    /**
     * Full unfiltered source. setItems writes it and the filter reads it, both under the lock.
     */
    private List<UserBinder> allItems = new ArrayList<>();
    /**
     * Guards allItems between setItems on the caller's thread and performFiltering on the filter's
     * worker thread.
     */
    protected final Object lock = new Object();

    /**
     * 构造方法
     *
     * @param listener 点击事件
     */
    public ContactSearchAdapter(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The tapped row's binder is read back from the view tag that onBindViewHolder sets.
     */
    private void onItemClick(View v) {
        UserBinder userBinder = (UserBinder) v.getTag();
        if (listener != null) {
            listener.onContactClick(v, userBinder);
        }
    }

    /**
     * 联系人|过滤器
     */
    private class ContactFilter extends Filter {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A result's text is its meeting title, the same string that matchesQuery searches.
            return BinderUtil.getMeetTitle((UserBinder) resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            List<UserBinder> allItemsList = null;

            // An empty constraint returns a copy of the whole source list and skips per-item
            // matching.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    allItemsList = new ArrayList<UserBinder>(allItems);
                }

                results.values = allItemsList;
                results.count = allItemsList.size();
                return results;
            }

            // The copy is made under the lock, so the loop below cannot collide with a concurrent
            // setItems.
            synchronized (lock) {
                allItemsList = new ArrayList<UserBinder>(allItems);
            }

            List<UserBinder> newItemsList = new ArrayList<UserBinder>();
            int count = allItemsList.size();
            for (int i = 0; i < count; i++) {
                UserBinder userBinder = allItemsList.get(i);
                // Matching reads the query field, not prefix. filterByQuery sets that field before
                // filtering starts, so the two agree.
                if (matchesQuery(userBinder))
                    newItemsList.add(userBinder);
            }

            results.values = newItemsList;
            results.count = newItemsList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The Filter delivers this on the main thread, so swapping the list and notifying here
            // stay in order with binding.
            items = (List<UserBinder>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Created on first use and reused for every later query.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void filterByQuery(String query) {
        this.query = query;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(query);
        }
    }

    /**
     * Case-insensitive substring test. For example, query "An" and title "Daniel" lowercase to
     * "an" and "daniel", which matches. An empty query accepts every item; otherwise an item with
     * an empty title is rejected. The English locale keeps lowercasing the same whatever the
     * device locale is.
     */
    protected boolean matchesQuery(UserBinder item) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }

        String name = BinderUtil.getMeetTitle(item);
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        return name.toLowerCase(Locale.ENGLISH)
                .contains(query.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        UserBinder item = items.get(position);
        CoverLoader.loadBinderCoverSimple(holder.cover, item);

        String title = BinderUtil.getMeetTitle(item);
        holder.nameView.setText(title);

        // The badge shows only for the two channel status codes tested here. The status is fetched
        // separately for each comparison.
        boolean showBadge = BinderUtil.getMeetChannelStatus(item) == 20
                || BinderUtil.getMeetChannelStatus(item) == 10;
        holder.badge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        // The tag lets the shared click handler find this row's binder without relying on its
        // position.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(this::onItemClick);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.item_contact_search, parent, false);
        return new ContactViewHolder(root);
    }

    /**
     * A null list leaves the source empty. The current query is then reapplied so the visible list
     * reflects the new data.
     */
    public void setItems(List<UserBinder> items) {
        synchronized (lock) {
            allItems.clear();
            if (items != null) {
                allItems.addAll(items);
            }
        }

        filterByQuery(query);
    }

}
