/*
 * Shows the meets given to setMeets as cards with a title and two buttons, whose text and action
 * follow each meet's section. Section 2 gets accept and decline. Any other section gets dismiss,
 * with start as the primary action only for an owned section-0 meet, and join otherwise. Every
 * callback goes to the Listener with the item bound at that position, and a tap on the card asks
 * for its details. setMeets does not notify the adapter itself.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.res.R;

/**
 * The timeline's meet section: a card per shown meet, with the actions of its display mode (an
 * invite is accepted or declined; an ongoing meet is joined; a reminded meet is started by its
 * owner, else joined; the last two can be dismissed). Tapping a card opens its details.
 */
class ParticipantPresenter extends RecyclerView.Adapter<ParticipantPresenter.MeetHolder> {

    /**
     * This adapter calls every callback except onMeetRemindClicked and onMeetsScrollTop.
     */
    interface Listener {
        void onMeetDetailsClicked(MeetItem meet);

        void onMeetDismissClicked(MeetItem meet);

        void onMeetRemindClicked(MeetItem item, long minutes);

        void onMeetJoinClicked(MeetItem item);

        void onMeetDeclineClicked(MeetItem item);

        void onMeetAcceptClicked(MeetItem item);

        void onMeetStartClicked(MeetItem meetItem);

        void onMeetsScrollTop();
    }

    private final Context context;
    private final Listener listener;
    private final List<MeetItem> meets = new ArrayList<>();

    ParticipantPresenter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    boolean hasMeets() {
        return !meets.isEmpty();
    }

    /**
     * Clearing first makes this a replacement, not an append; later changes to items do not touch
     * the cards.
     */
    void setMeets(List<MeetItem> items) {
        meets.clear();
        meets.addAll(items);
    }

    @NonNull
    @Override
    public MeetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context given to the constructor, not the parent's.
        return new MeetHolder(LayoutInflater.from(context).inflate(R.layout.timeline_meet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MeetHolder holder, int position) {
        MeetItem item = meets.get(position);
        holder.title.setText(item.getTitle());
        holder.itemView.setOnClickListener(view -> listener.onMeetDetailsClicked(item));
        // Section 2 is the invite display mode.
        if (item.getSection() == 2) {
            holder.primary.setText(R.string.timeline_meet_accept);
            holder.primary.setOnClickListener(view -> listener.onMeetAcceptClicked(item));
            holder.secondary.setText(R.string.Decline);
            holder.secondary.setOnClickListener(view -> listener.onMeetDeclineClicked(item));
        } else {
            // An owner's reminder (section 0) gets Start. Another user's reminder, an ongoing meet
            // (section 1), or a meet whose display mode was never set (-1) gets Join.
            if (item.getSection() == 0 && item.getUserBinder().isOwner()) {
                holder.primary.setText(R.string.timeline_meet_start);
                holder.primary.setOnClickListener(view -> listener.onMeetStartClicked(item));
            } else {
                holder.primary.setText(R.string.timeline_meet_join);
                holder.primary.setOnClickListener(view -> listener.onMeetJoinClicked(item));
            }
            // Both buttons are reset on every bind, so a recycled card that showed Decline is
            // overwritten.
            holder.secondary.setText(R.string.dismiss);
            holder.secondary.setOnClickListener(view -> listener.onMeetDismissClicked(item));
        }
    }

    @Override
    public int getItemCount() {
        return meets.size();
    }

    /**
     * The three views are looked up once per card and reused across binds.
     */
    static class MeetHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final Button primary;
        final Button secondary;

        MeetHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.timeline_meet_title);
            primary = itemView.findViewById(R.id.timeline_meet_primary);
            secondary = itemView.findViewById(R.id.timeline_meet_secondary);
        }
    }
}
