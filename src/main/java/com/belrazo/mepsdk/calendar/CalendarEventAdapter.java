/*
 * Turns a list of BoardCollaborator entries into rows with a cover, a title, a secondary line and
 * an optional status view. Teams and single members are drawn in different ways. setItems replaces
 * the backing list and rebinds everything. onBindViewHolder picks the branch from isOwner and
 * wires click and long-click to the listener, if one was registered before the row was bound. The
 * UserBinder given at construction decides whether the current user's own name and cover replace
 * those of the entry.
 */
package com.belrazo.mepsdk.calendar;

import app.interactor.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.binder2.MepCoreManager;
import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.media2.DisplayNames;
import app.res.R;
import app.util.AppLifecycle;

import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CalendarEventAdapter extends RecyclerView.Adapter<CalendarEventAdapter.EventRowHolder> {

    class EventRowHolder extends RecyclerView.ViewHolder {
        private MXCoverView coverView;
        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;
        private TextView durationView;
        private TextView statusView;

        public EventRowHolder(View itemView) {
            super(itemView);
            coverView = (MXCoverView) itemView.findViewById(R.id.calendar_event_cover);
            iconView = (ImageView) itemView.findViewById(R.id.calendar_event_icon);
            titleView = (TextView) itemView.findViewById(R.id.calendar_event_title);
            timeView = (TextView) itemView.findViewById(R.id.calendar_event_time);
            durationView = (TextView) itemView.findViewById(R.id.calendar_event_duration);
            statusView = (TextView) itemView.findViewById(R.id.calendar_event_status);
        }
    }

    public interface EventClickListener {
        void onEventClick(BoardCollaborator event);

        void onEventLongClick(View view, BoardCollaborator event);
    }

    /**
     * The adapter owns this list: setItems copies the caller's entries in, so later changes to the
     * caller's list show only after another setItems.
     */
    private List<BoardCollaborator> events = new ArrayList<>(0);
    private final Context context;
    /**
     * May be null, in which case every inbox check below is false.
     */
    private final UserBinder calendar;


    public CalendarEventAdapter(Context context, UserBinder calendar) {
        this.context = context;
        this.calendar = calendar;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onBindViewHolder(EventRowHolder holder, int position) {
        final BoardCollaborator event = events.get(position);
        // Entries with isOwner are drawn as teams (name, member count, team cover); all others as
        // single members.
        final boolean isTeam = event.isOwner();
        if (!isTeam) {
            holder.iconView.setVisibility(AppLifecycle.shouldShowIcon(event) ? View.VISIBLE : View.GONE);
            // True only for a manageable entry in an inbox calendar; the title and cover then show
            // the signed-in user from the session rather than the entry.
            boolean isMyself = calendar != null && calendar.isInbox() && event.isManageable();
            if (isMyself) {
                holder.titleView.setText(MepCoreManager.getInstance().getSessionManager().getConnectionManager().getCurrentUserName());
            } else {
                holder.titleView.setText(DisplayNames.preferredName(event));
            }

            String text;
            // Order matters: the member_is_me label wins over the inbox-owner label, and only when
            // neither applies is the status text asked from AppLifecycle.
            if (event.isMyself2()) {
                text = AppContext.getResourceString(R.string.member_is_me);
            } else if (isMyself) {
                text = AppContext.getResourceString(R.string.member_is_inbox_owner);
            } else {
                text = AppLifecycle.getStatusText(event);
            }
            holder.timeView.setText(text);
            // Deleted only gives status_deleted, and both flags give status_deleted_and_removed.
            // Board-user-deleted only keeps the text chosen above. All three dim the row to half
            // alpha, and the else branch restores full alpha on recycled rows.
            if (event.isDeleted() || event.isBoardUserDeleted()) {
                if (!event.isBoardUserDeleted()) {
                    holder.timeView.setText(R.string.status_deleted);
                } else if (event.isDeleted()) {
                    holder.timeView.setText(R.string.status_deleted_and_removed);
                }
                holder.itemView.setAlpha(0.5f);
            } else {
                holder.itemView.setAlpha(1.0f);
            }
            boolean isPrivate = calendar != null && calendar.isInbox() && MyProfileInteractorImpl.getInstance().getUser().isAllowed();
            // The status shows only when the entry is read-only, the inbox/allowed check is false,
            // and it is not the board-user-deleted-but-not-deleted case. For example, a read-only,
            // deleted and removed entry in a non-inbox calendar shows it.
            boolean showStatus = !((event.isBoardUserDeleted() && !event.isDeleted()) || !event.isReadOnly() || isPrivate);
            holder.statusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);


            // The duration view is hidden in both branches.
            holder.durationView.setVisibility(View.GONE);

            if (isMyself) {
                CoverLoader.loadCurrentUserCover(holder.coverView, true);
            } else {
                CoverLoader.loadItemCover(holder.coverView, event, true);
            }
        } else {
            holder.iconView.setVisibility(AppLifecycle.shouldShowTeamIcon(event.getPermissions()) ? View.VISIBLE : View.GONE);
            holder.titleView.setText(event.getTeamName());
            int number = event.getPermissionLevel();
            // A permissions type of 20 selects a separate plural resource. getPermissionLevel is
            // both the quantity that picks the plural form and the number formatted into it, so a
            // level of 3 yields the plural string for 3.
            int pluralId = (event.getPermissions().getType() == 20) ? R.plurals.member_count_type_20 : R.plurals.member_count;
            holder.timeView.setText(context.getResources().getQuantityString(pluralId, number, number));

            CoverLoader.loadUserCover(holder.coverView, event);

            holder.itemView.setAlpha(1.0f);
            holder.statusView.setVisibility(View.GONE);

            holder.durationView.setVisibility(View.GONE);
        }
        // Listeners are attached only if one was set before this bind; calling setClickListener
        // later affects a row only once it is rebound. Each handler holds the final event of its
        // own position.
        if (clickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickListener.onEventLongClick(v, event);
                    // Returning true consumes the long press, so the normal click does not also
                    // fire.
                    return true;
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onEventClick(event);
                }
            });
        }
    }

    @Override
    public EventRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        final View view = inflater.inflate(R.layout.calendar_event_item, parent, false);
        return new EventRowHolder(view);
    }

    public void setItems(List<BoardCollaborator> events) {
        this.events.clear();
        if (events != null) {
            this.events.addAll(events);
        }
        // A full notifyDataSetChanged rebinds every visible row, since no per-item diff is
        // computed.
        notifyDataSetChanged();
    }

    private EventClickListener clickListener;

    /**
     * Must be called before rows are bound to take effect on them.
     */
    void setClickListener(EventClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
