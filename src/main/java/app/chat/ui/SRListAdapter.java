/*
 * Shows a user's binders as a list of request rows, with an optional first-time tip row, and opens
 * a binder when its row is tapped. setRequests copies the binders into allRequests, starts loading
 * the channel list used for badge colors, and calls sortRequests. sortRequests sorts allRequests
 * by a per-user stored choice and calls refresh. refresh rebuilds visibleRequests, the list the
 * RecyclerView reads, either as all binders plus the tip or as the binders matching the query, and
 * reports a count to the listener. A binder with an empty id marks the tip row. query and
 * searching are kept so that a later sort reapplies the same filter.
 */
package app.chat.ui;

import app.res.R;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ScreenSize;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;
import com.belrazo.util.Log;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SrChannelListInteractorImpl;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.PreferenceStore;
import app.media2.RelativeDateFormatter;
import app.model2.BinderEntity;
import app.model2.UserBinder;

import app.interactor.AppContext;

import parcel.ParcelUtils;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SRListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Master list in the current sort order; it is never bound directly, only copied or filtered
     * into visibleRequests.
     */
    private List<UserBinder> allRequests = new ArrayList<>();
    /**
     * Backs getItemCount, getItemViewType and binding; it is cleared and rebuilt on every refresh
     * and may start with an id-less tip placeholder.
     */
    private List<UserBinder> visibleRequests = new ArrayList<>();
    /**
     * Refilled on each setRequests and sorted by ItemListContract.comparator; a row's badge color
     * comes from its channel's position in this list.
     */
    private List<BinderEntity> srChannels = new ArrayList<>();
    private OnCountChangedListener listener;
    private String query;
    private boolean searching;
    /**
     * Only stored by setEnabled, so it takes effect at the next bind and count report; while
     * false, rows are drawn at half opacity.
     */
    private boolean enabled;

    /**
     * The four orders that sortRequests chooses from.
     */
    private final Comparator<UserBinder> byDateDesc = SRListAdapter::compareByDateDesc;
    private final Comparator<UserBinder> byDateAsc = SRListAdapter::compareByDateAsc;
    private final Comparator<UserBinder> byActivityDesc = SRListAdapter::compareByActivityDesc;
    private final Comparator<UserBinder> byActivityAsc = SRListAdapter::compareByActivityAsc;

    private Context context;

    public SRListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Activity time is the reopen time, or the created time when the reopen time is 0. Example: A
     * reopened at 50 and B never reopened but created at 100 give 50 < 100, so A sorts first.
     * Explicit comparisons return -1, 0 or 1 without subtracting longs.
     */
    private static int compareByActivityAsc(UserBinder b1, UserBinder b2) {
        long t1 = b1.getReopenTime() == 0 ? b1.getCreatedTime() : b1.getReopenTime();
        long t2 = b2.getReopenTime() == 0 ? b2.getCreatedTime() : b2.getReopenTime();
        if (t1 < t2) {
            return -1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Forwards to openItem with the binder, color and sequence captured when the row was bound.
     */
    private void openRequest(UserBinder binder, String color, long channelSequence, View v) {
        openItem(binder, color, channelSequence);
    }

    /**
     * Opens ChatSttFragment in the stack activity class from Navigator.getActivityClass(8),
     * started from the application context, with requestPageArgs as its arguments, and returns
     * null as the Kotlin Unit result.
     */
    private static kotlin.Unit openServiceRequestPage(UserBinder binder, String color, long channelSequence, Boolean aBoolean) {
        UiUtils.startStackActivity(AppContext.getAppContext(), Navigator.getActivityClass(8),
                ChatSttFragment.class.getName(), requestPageArgs(binder, color, channelSequence), ChatSttFragment.TAG);
        return null;
    }

    /** The arguments of a request's pages: ChatSttFragment and SRAttachmentFragment read the same keys. */
    static Bundle requestPageArgs(UserBinder binder, String color, long channelSequence) {
        Bundle params = new Bundle();
        // The binder is copied into a UserBinderVO and wrapped by ParcelUtils;
        // SRAttachmentFragment.onCreate reverses this with unwrap and toUserBinder.
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        params.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        params.putString("type_badge_color", color);
        params.putLong("type_channel_sequence", channelSequence);
        return params;
    }

    private void openItem(UserBinder binder, String color, long channelSequence) {
        // When isBoardType100 holds, the binder opens as a chat through OpenChat. Otherwise the
        // request page opens inside the access-check callback, with that check's result passed
        // along.
        if (binder.isBoardType100()) {
            // open flow conversation page
            Log.d(SearchResultFragment.TAG, "onBindViewHolder: open flow conversation.");
            new OpenChat(context, null).openChat(binder);
        } else {
            // open service request page
            Log.d(SearchResultFragment.TAG, "onBindViewHolder: open service request.");

            MyProfileInteractorImpl.getInstance().checkAccess(result -> {
                openServiceRequestPage(binder, color, channelSequence, result);
                return null;
            });
        }
    }

    /**
     * Bind the SR status label.
     *
     * @param viewHolder SR list activity view holder.
     * @param binder     The binder (SR) which contains related info.
     */
    private void bindStatusLabel(ItemViewHolder viewHolder, UserBinder binder) {
        // A nonzero reopen time wins over the created time, the same rule the activity sorts use.
        long reopenTime = binder.getReopenTime();
        if (reopenTime != 0) {
            viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(R.drawable.reopenIcon), null, null, null);
            // Today or yesterday uses the day-worded string; any other time uses the date-worded
            // one.
            if (DateTimeUtils.isToday(reopenTime) || DateTimeUtils.isYesterday(reopenTime)) {
                viewHolder.status.setText(AppContext.getFormattedString(R.string.reopenedOnDay,
                        RelativeDateFormatter.formatRelativeDate(reopenTime), false, true));
            } else {
                viewHolder.status.setText(AppContext.getFormattedString(R.string.reopenedOnDate,
                        RelativeDateFormatter.formatRelativeDate(reopenTime), false, true));
            }
        } else {
            long createdTime = binder.getCreatedTime();
            // The drawable is cleared explicitly because holders are recycled; a holder that last
            // showed a reopened row would otherwise keep its icon.
            viewHolder.status.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // Same today-or-yesterday choice as above, applied to the created time.
            if (DateTimeUtils.isToday(createdTime) || DateTimeUtils.isYesterday(createdTime)) {
                viewHolder.status.setText(AppContext.getFormattedString(R.string.createdOnDay,
                        RelativeDateFormatter.formatRelativeDay(createdTime, false, true)));
            } else {
                viewHolder.status.setText(AppContext.getFormattedString(R.string.createdOnDate,
                        RelativeDateFormatter.formatRelativeDay(createdTime, false, true)));
            }
        }
    }

    private void bindIconHolder(IconViewHolder iconHolder) {
        // Tapping the tip's icon hides the tip and stores that choice for the current user.
        iconHolder.icon.setOnClickListener(this::dismissFirstTimeTip);
    }

    private void populateAll() {
        visibleRequests.addAll(allRequests);
        // The flag key is the user id followed by the key text, trailing space included, and
        // dismissFirstTimeTip must write the exact same key. An unset flag reads as true, so the
        // tip shows until it is dismissed.
        if (PreferenceStore.get(AppContext.getAppContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true)) {
            // an item without id is shown as the first-time tip
            visibleRequests.add(0, new UserBinder());
        }
        // The count leaves out the tip: 5 binders with the tip shown give 6 rows, but the listener
        // receives 5.
        if (null != listener) {
            listener.onCountChanged(allRequests.size(), enabled);
        }
    }

    private void applySearchFilter(String query) {
        // Matching is a case-insensitive substring test on the title, then on the description, and
        // else-if adds each binder at most once. Example: the query "Inv" matches the title
        // "Invoice 7" because both sides are lowercased. No tip row is added in search mode.
        if (!StringUtils.isEmpty(query)) {
            for (UserBinder request : allRequests) {
                if (BinderUtil.getMeetTitle(request).toLowerCase().contains(query.toLowerCase())) {
                    visibleRequests.add(request);
                } else if (request.getRecordingSettings().getDescription().toLowerCase().contains(query.toLowerCase())) {
                    visibleRequests.add(request);
                }
            }
            if (null != listener) {
                listener.onCountChanged(visibleRequests.size(), enabled);
            }
        } else {
            if (null != listener) {
                listener.onCountChanged(allRequests.size(), enabled);
            }
        }
    }

    private void dismissFirstTimeTip(View icon) {
        PreferenceStore.put(AppContext.getAppContext(), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
        // Relies on the tip being at index 0, where populateAll puts it; the tip is only present
        // outside search mode.
        visibleRequests.remove(0);
        notifyDataSetChanged();
    }

    /**
     * Newest last feed first: timestamps 300 and 200 give -1, so the binder at 300 sorts ahead.
     */
    private static int compareByDateDesc(UserBinder b1, UserBinder b2) {
        long t1 = b1.getLastFeedTimestamp();
        long t2 = b2.getLastFeedTimestamp();
        if (t1 > t2) {
            return -1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Mirror of compareByDateDesc: the oldest last feed comes first.
     */
    private static int compareByDateAsc(UserBinder b1, UserBinder b2) {
        long t1 = b1.getLastFeedTimestamp();
        long t2 = b2.getLastFeedTimestamp();
        if (t1 < t2) {
            return -1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Uses the same activity time as compareByActivityAsc with the result reversed, so the latest
     * reopen or creation comes first.
     */
    private static int compareByActivityDesc(UserBinder b1, UserBinder b2) {
        long t1 = b1.getReopenTime() == 0 ? b1.getCreatedTime() : b1.getReopenTime();
        long t2 = b2.getReopenTime() == 0 ? b2.getCreatedTime() : b2.getReopenTime();
        if (t1 > t2) {
            return -1;
        } else if (t1 == t2) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Used for assigning new dataset and perform refresh operation.
     *
     * @param query     The query string.
     * @param searching The search process is active or not.
     */
    public void refresh(String query, boolean searching) {
        this.searching = searching;
        this.query = query;
        // Both branches only append, so the list is cleared first; the single notifyDataSetChanged
        // below then redraws every row, the tip included.
        visibleRequests.clear();
        if (!this.searching) {
            populateAll();
        } else {
            applySearchFilter(query);
        }
        notifyDataSetChanged();
    }

    /**
     * @param listener The listener which is used to listen data count changed.
     */
    public void setCountListener(OnCountChangedListener listener) {
        this.listener = listener;
    }

    /**
     * @param binderList The new binder list which is used to update the data source and as well as
     *                   refresh the UI.
     */
    public void setRequests(List<UserBinder> binderList) {
        // The elements are copied into the adapter's own list, so sorting here never reorders the
        // caller's list.
        allRequests.clear();
        allRequests.addAll(binderList);

        // Channels are cleared and fetched again on every call. A row bound before they arrive
        // keeps its own sequence and gets the first color. onSuccess sorts the channels and
        // rebinds all rows.
        srChannels.clear();
        new SrChannelListInteractorImpl().fetchMembers(MyProfileInteractorImpl.getInstance().getFlowId(), new ResultCallback<List<BinderEntity>>() {
            @Override
            public void onSuccess(List<BinderEntity> channels) {
                Log.d(SearchResultFragment.TAG, "retrieveSRChannels: ");
                if (channels != null) {
                    srChannels.addAll(channels);
                    Collections.sort(srChannels, ItemListContract.comparator);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError2(int i, String s) {
                // On error srChannels stays empty, so rows keep the first color and binders
                // without a sequence keep 0.
                Log.e(SearchResultFragment.TAG, "retrieveSRChannels: errorCode={}, message={}", i, s);
            }
        });
        // Sorting and the first refresh run right away, without waiting for the channel result.
        sortRequests();
    }

    /**
     * @param enabled Flag used to decide to enable the SR list item or not.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Perform sort operation.
     */
    public void sortRequests() {
        // The order is stored per user under the user id plus "_sr_sort_type". It reads 1 when
        // unset, and any value other than 1, 2 or 3 sorts by activity ascending.
        int type = PreferenceStore.get(context, MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId() + "_sr_sort_type", 1);
        if (type == 1) { // By date descending
            Collections.sort(allRequests, byDateDesc);
        } else if (type == 3) { // By date ascending
            Collections.sort(allRequests, byDateAsc);
        } else if (type == 2) /*By activity descending*/ {
            Collections.sort(allRequests, byActivityDesc);
        } else /*By activity ascending*/ {
            Collections.sort(allRequests, byActivityAsc);
        }
        // Reapplies the stored query and search mode so that the new order reaches
        // visibleRequests.
        refresh(query, searching);
    }

    @Override
    public int getItemCount() {
        return visibleRequests.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            UserBinder binder = visibleRequests.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;

            viewHolder.container.setAlpha(enabled ? 1 : 0.5F);
            viewHolder.title.setText(BinderUtil.getMeetTitle(binder));
            int unreadCount = binder.getFeedUnreadCount();
            // Rows with unread feeds get a fake-bold title; the same count drives the badge below.
            viewHolder.title.getPaint().setFakeBoldText(unreadCount > 0);
            // The pin icon shows only when the recording settings report a file.
            viewHolder.pinIcon.setVisibility(binder.getRecordingSettings().hasFile() ? View.VISIBLE : View.GONE);

            bindStatusLabel(viewHolder, binder);

            long lastFeedTimestamp = binder.getLastFeedTimestamp();
            // Same today-or-yesterday choice as the status label, applied to the last feed time.
            if (DateTimeUtils.isToday(lastFeedTimestamp) || RelativeDateFormatter.isYesterday(lastFeedTimestamp)) {
                viewHolder.date.setText(AppContext.getFormattedString(R.string.updatedOnDay,
                        RelativeDateFormatter.formatRelativeDay(lastFeedTimestamp, false, true)));
            } else {
                viewHolder.date.setText(AppContext.getFormattedString(R.string.updatedOnDate,
                        RelativeDateFormatter.formatRelativeDay(lastFeedTimestamp, false, true)));
            }
            viewHolder.unreadBadge.setUnreadCount(unreadCount);

            BinderEntity binderEntity = new BinderEntity();
            binderEntity.setBinderId(MyProfileInteractorImpl.getInstance().getFlowId());
            long sequence = binder.getChannelSequence();
            // A binder with sequence 0 borrows the first channel's sequence once channels have
            // loaded; with none loaded it stays 0.
            if (sequence == 0 && !srChannels.isEmpty()) {
                sequence = srChannels.get(0).getSequence();
            }
            // The probe id is the sequence zero-padded to 12 digits after a fixed prefix; for
            // example, sequence 42 gives an id ending in 000000000042.
            binderEntity.setId(String.format("00000000-0000-0000-0000-%012d", sequence));
            // indexOf gives -1 when no channel matches, and Math.max turns that into 0. The color
            // index then cycles: index 7 with 5 colors gives 7 % 5 = 2.
            int index = Math.max(srChannels.indexOf(binderEntity), 0);
            String color = ScreenSize.colors[index % ScreenSize.colors.length];
            viewHolder.typeBadge.setTypeColor(Color.parseColor(color));

            viewHolder.typeBadge.setText(binderEntity.getName());

            // A copy is needed because a lambda may only capture an effectively final local, and
            // sequence may be reassigned above.
            long finalSequence = sequence;
            // Color and sequence are fixed at bind time, so a click opens the page with what the
            // row shows.
            holder.itemView.setOnClickListener((v) -> openRequest(binder, color, finalSequence, v));
        } else if (holder instanceof IconViewHolder) {
            IconViewHolder iconHolder = (IconViewHolder) holder;
            bindIconHolder(iconHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 is the tip, as returned by getItemViewType; every other type gets a request row.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.srTipItem, parent, false);
            return new IconViewHolder(itemView);
        }
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.srListItem, parent, false);

        // On Android 10 and later with a large screen, the row's elevatedLayout is raised to
        // elevation 12 when the layout contains one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isLargeScreen(AppContext.getAppContext())) {
            View alignmentView = itemView.findViewById(R.id.elevatedLayout);
            if (alignmentView != null)
                alignmentView.setElevation(12.0f);
        }

        return new ItemViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        UserBinder item = visibleRequests.get(position);
        // A binder with an empty id is the tip placeholder added by populateAll; every real binder
        // is type 2.
        if (StringUtils.isEmpty(item.getId())) {
            return 1;
        }
        return 2;
    }

    /**
     * This interface is used to monitor the count change event.
     */
    interface OnCountChangedListener {
        /**
         * This method will be called back when the item count changed.
         *
         * @param count   The new item count of list.
         * @param enabled Used to decide whether to enable the item or not.
         */
        void onCountChanged(int count, boolean enabled);
    }

    /**
     * This class represents one SR info item holder.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        private TextView title;
        private TextView status;
        private ImageView pinIcon;
        private ExUnreadBadgeTextView unreadBadge;
        private ConstraintLayout container;
        private MXSRTypeBadgeView typeBadge;

        /**
         * @param itemView SR item view.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
            pinIcon = itemView.findViewById(R.id.contentView);
            unreadBadge = itemView.findViewById(R.id.unreadBadge);
            container = itemView.findViewById(R.id.container);
            typeBadge = itemView.findViewById(R.id.typeBadge);
        }
    }

    /**
     * This class represents one SR info icon item holder.
     */
    class IconViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        /**
         * @param itemView SR info icon item view.
         */
        public IconViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.tipIcon);
        }
    }
}
