/*
 * Keeps its own copies of the feeds and of the selected feeds. Of the setters, only setFileCount
 * calls notifyDataSetChanged, so after changing the feeds or the selection the caller must notify
 * the adapter itself. Positions are shifted by headerCount: when the file count is above zero,
 * position 0 is the attachments row and feed i sits at position i + 1. userBinder and
 * channelSequence serve only to build the attachments page's arguments, and badgeColor also tints
 * the selected rows.
 */
package app.chat.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;

import app.interactor.AppContext;
import app.model2.Feed;
import app.model2.Note;
import app.model2.UserBinder;
import app.res.R;

/**
 * The feeds of a service request's conversation, one text row each (sender and message); a tap
 * opens the feed's media through the Listener, a long press selects the feed for the context menu.
 * While the request holds files, a first row counts them and opens their page (SRAttachmentFragment).
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.FeedHolder> {

    /** Told when a feed's row is tapped. */
    public interface Listener {
        void openFeedMedia(Feed item);
    }

    private final List<Feed> feeds = new ArrayList<>();
    /**
     * Membership is tested with contains, so selection follows the feeds' equals.
     */
    private final List<Feed> selectedFeeds = new ArrayList<>();
    private UserBinder userBinder;
    private String badgeColor;
    private long channelSequence;
    private int fileCount;
    private Listener listener;
    private Feed selectedItem;

    public void setUserBinder(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public void setBadgeColor(String badgeColor) {
        this.badgeColor = badgeColor;
    }

    public void setChannelSequence(long channelSequence) {
        this.channelSequence = channelSequence;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
        notifyDataSetChanged();
    }

    public void setFeeds(List<Feed> items) {
        feeds.clear();
        if (items != null) {
            feeds.addAll(items);
        }
    }

    public void addFeeds(List<Feed> items) {
        if (items != null) {
            feeds.addAll(items);
        }
    }

    /**
     * Removed feeds also leave the selection.
     */
    public void removeFeeds(List<Feed> items) {
        if (items != null) {
            feeds.removeAll(items);
            selectedFeeds.removeAll(items);
        }
    }

    public void setSelectedFeeds(List<Feed> items) {
        selectedFeeds.clear();
        if (items != null) {
            selectedFeeds.addAll(items);
        }
    }

    /** The feed last long-pressed; null before any. */
    public Feed getSelectedItem() {
        return selectedItem;
    }

    private int headerCount() {
        // Only a positive file count adds the header; zero or a negative count shows no
        // attachments row.
        return fileCount > 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // For example, 5 feeds and 2 files give 6 rows.
        return feeds.size() + headerCount();
    }

    @NonNull
    @Override
    public FeedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row is a bare TextView built in code, with a single view type for header and
        // feeds.
        TextView text = new TextView(parent.getContext());
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 12dp converted to pixels; at density 2.0 that is 24 pixels on each side.
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        return new FeedHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedHolder holder, int position) {
        if (position < headerCount()) {
            holder.text.setText(AppContext.getResourceString(R.string.attachments) + " (" + fileCount + ")");
            // Holders are recycled between header and feed rows, so the header resets the
            // background and removes the long-press listener a feed row may have left.
            holder.text.setBackgroundColor(Color.TRANSPARENT);
            holder.itemView.setOnClickListener(v -> openAttachments());
            holder.itemView.setOnLongClickListener(null);
            return;
        }
        // Subtracting headerCount maps the row back to its feed; with a header, row 1 is feed 0.
        Feed feed = feeds.get(position - headerCount());
        Note note = feed.getBoardComment();
        String sender = feed.getSenderName();
        // The body comes from the feed's board comment when it has one, else from its title; with
        // no sender the row shows just the body, and a sender with no body shows as "name: ".
        String body = note != null ? note.getText() : feed.getTitle();
        holder.text.setText(sender == null ? body : sender + ": " + (body == null ? "" : body));
        // badgeColor must be a string Color.parseColor accepts, such as "#FF8800", or it throws
        // IllegalArgumentException.
        holder.text.setBackgroundColor(selectedFeeds.contains(feed) && badgeColor != null
                ? Color.parseColor(badgeColor) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.openFeedMedia(feed);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Records the feed, then returns false so the long press is not consumed and the
            // view's context menu still opens.
            selectedItem = feed;
            return false;
        });
    }

    /** The request's files, on the page that takes the same arguments as the request's own. */
    private void openAttachments() {
        UiUtils.startStackActivity(AppContext.getAppContext(), Navigator.getActivityClass(8), SRAttachmentFragment.class.getName(),
                SRListAdapter.requestPageArgs(userBinder, badgeColor, channelSequence), SRAttachmentFragment.TAG);
    }

    static class FeedHolder extends RecyclerView.ViewHolder {
        final TextView text;

        FeedHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always builds a TextView.
            text = (TextView) itemView;
        }
    }
}
