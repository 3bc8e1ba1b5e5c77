/*
 * Keeps one list row's root view and looks up its child views by id on request. No child view is
 * cached, so every getter runs findViewById over the row again each time it is called.
 */
package app.actionitems;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

/**
 * A row of FlowListAdapter (layout v7): the flow's cover, title, unread badge, due state and status.
 */
public class FlowViewHolder extends RecyclerView.ViewHolder {

    public FlowViewHolder(View itemView) {
        super(itemView);
    }

    public MXCoverView getCoverView() {
        return itemView.findViewById(R.id.flow_cover);
    }

    public TextView getTitleView() {
        return itemView.findViewById(R.id.flow_title);
    }

    public ExUnreadBadgeTextView getUnreadView() {
        return itemView.findViewById(R.id.flow_unread);
    }

    /**
     * The due-state view is found under flow_due and returned as a FlowDueIndicator, so the row
     * layout must use that view type for this id.
     */
    public FlowDueIndicator getMeetIndicator() {
        return itemView.findViewById(R.id.flow_due);
    }

    public TextView getSubtitleView() {
        return itemView.findViewById(R.id.flow_subtitle);
    }
}
