/*
 * Displays a meeting's participants as rows with a cover, a title, a status subtitle and an
 * optional badge. updateItems takes the presenter's list, sorts it in place so read-only
 * collaborators come first, and redraws. getItems hands back that same list, which the member
 * fragment slices to find the rows on screen. Each bind picks the title and subtitle from the
 * member's fields and RSVP state, and a tap opens the member's profile.
 */
package app.meet.flow;

import app.res.FeatureFlags;
import app.res.R;

import app.media2.PhoneFormatter;

import app.model2.BoardCollaborator;
import app.model2.User;

import app.util.AppLifecycle;

import app.interactor.AppContext;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Meet頁面中的參與者 list
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {
    /**
     * Orders read-only collaborators before everyone else, and sorts each group by name ignoring
     * case. For example, Ann (read-only), bob and Carl (read-only) sort to Ann, Carl, bob. Members
     * that are not collaborators fall in the second group.
     */
    private static Comparator<MemberItem> SORT_ORDER = new Comparator<MemberItem>() {
        @Override
        public int compare(MemberItem o1, MemberItem o2) {
            User m1 = o1.getMember();

            if (m1 instanceof BoardCollaborator) {
                if (((BoardCollaborator) m1).isReadOnly()) {
                    User other = o2.getMember();
                    if (other instanceof BoardCollaborator && ((BoardCollaborator) other).isReadOnly()) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                    return -1;
                }
            }
            User m2 = o2.getMember();
            if (m2 instanceof BoardCollaborator) {
                if (((BoardCollaborator) m2).isReadOnly()) {
                    return 1;
                }
            }
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    /**
     * Package-visible and replaced wholesale by updateItems, so it is the very list the last
     * caller passed.
     */
    List<MemberItem> items = new ArrayList<>();

    // Context used to launch the profile details activity.
    protected Context context;

    public MemberAdapter(Context context) {
        this.context = context;
    }

    private boolean shouldShowBadge(User user) {
        return AppLifecycle.hasBadge(user);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list, and the fragment takes a subList view of it to query presence for the
     * visible rows.
     */
    public List<MemberItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        MemberItem item = items.get(position);
        User member = item.getMember();
        // The user's own row uses a formatted string built around the name instead of the fallback
        // chain below.
        if (member.isMyself2()) {
            holder.title.setText(AppContext.getFormattedString(R.string.PG, item.getName()));
        } else {
            // The title falls back from name to email to formatted phone number. If all three are
            // empty, the title is cleared for this row.
            String name = item.getName();
            if (!TextUtils.isEmpty(name)) {
                holder.title.setText(name);
            } else if (!TextUtils.isEmpty(member.getEmail())) {
                holder.title.setText(member.getEmail());
            } else if (!TextUtils.isEmpty(member.getPhoneNumber())) {
                holder.title.setText(PhoneFormatter.formatPhoneNumber(member.getPhoneNumber()));
            } else {
                holder.title.setText("");
            }
        }
        // Guards against an inflated row that has no badge view.
        if (holder.badge != null) {
            holder.badge.setVisibility(shouldShowBadge(member) ? View.VISIBLE : View.GONE);
        }
        boolean isSocialIntegration = FeatureFlags.isPresenceEnabled();
        boolean isEnterprise = FeatureFlags.isPresenceBlocked();
        // The third argument is true only when presence is enabled and not blocked.
        CoverLoader.loadItemCover(holder.cover, member, isSocialIntegration && !isEnterprise);
        // A known RSVP decides the subtitle, and read-only collaborators get an extra label with
        // the RSVP text in parentheses. Every branch sets the subtitle, even to empty, because a
        // recycled holder would otherwise keep the previous row's text.
        if (item.getRsvp() != null) {
            if (member instanceof BoardCollaborator && ((BoardCollaborator) member).isReadOnly()) {
                holder.subtitle.setText( String.format("%s(%s)", AppContext.getResourceString(R.string.Nc),
                        AppContext.getResourceString(item.getRsvp() ? R.string.ie : R.string.T6)));
            } else {
                holder.subtitle.setText(AppContext.getResourceString(item.getRsvp() ? R.string.ie : R.string.T6));
            }
        } else if (member instanceof BoardCollaborator) {
            BoardCollaborator temp = (BoardCollaborator) member;
            if (temp.isReadOnly()) {
                holder.subtitle.setText(String.format("%s ", AppContext.getResourceString(R.string.Nc)));
            } else if (temp.getSortIndex() == 10) {
                holder.subtitle.setText(String.format("%s ", AppContext.getResourceString(R.string.d)));
            } else if (temp.getSortIndex() == 20) {
                holder.subtitle.setText(String.format("%s ", AppContext.getResourceString(R.string.k6)));
            } else {
                holder.subtitle.setText(String.format("%s ", AppContext.getResourceString(R.string.pk)));
            }
        } else {
            holder.subtitle.setText("");
        }

        // The listener is reset on every bind so a recycled row opens the profile of its current
        // member. A member without a user id does nothing when tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(member.getUserId())) {
                    context.startActivity(ProfileDetailsActivity.newIntentWithEditOption(context, member, true, true));
                }
            }
        });
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.Eb, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Sorts the caller's list itself, so the presenter's list ends up in this order too, then
     * redraws every row.
     */
    public void updateItems(List<MemberItem> members) {
        this.items = members;
        Collections.sort(items, SORT_ORDER);
        notifyDataSetChanged();
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        public MXCoverView cover;
        public TextView title;
        public TextView subtitle;
        public ImageView badge;

        public MemberViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.Dg);
            title = itemView.findViewById(R.id.FD);
            subtitle = itemView.findViewById(R.id.GD);
            badge = itemView.findViewById(R.id.Rb);
        }
    }
}
