/*
 * Shows team members in a RecyclerView, with an optional trailing more row. That row is marked by
 * a shared SENTINEL member, and getItemViewType finds it by identity, so no real member ever
 * matches. Member rows show name, a subtitle (a myself label, a lifecycle subtitle or a disabled
 * label), an avatar when there is a picture, an admin badge and a cover. Taps on member rows and
 * on the more row go to the ItemClickListener. Callers call setItems and then notifyDataSetChanged
 * themselves.
 */
package app.contacts2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.media2.DisplayNames;
import app.model2.GroupMember;
import app.res.FeatureFlags;
import app.res.R;
import app.util.AppLifecycle;

import app.interactor.AppContext;

import java.util.ArrayList;
import java.util.List;

public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberAdapter.ItemViewHolder> {
    private Context context;
    /**
     * View type values: LAST marks the more row, NORMAL marks a member row.
     */
    private static final int NORMAL = 1001;
    private static final int LAST = 1000;

    /**
     * Public switch that hides admin badges on every row when false.
     */
    public boolean showBadges = true;
    /**
     * One instance shared by all adapters, compared with == and never bound as a member.
     */
    private static final GroupMember SENTINEL = new GroupMember();

    private List<GroupMember> items = new ArrayList<>();
    private ItemClickListener listener;

    public TeamMemberAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<GroupMember> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == SENTINEL ? LAST : NORMAL;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        if (getItemViewType(position) == LAST) {
            // The more layout may not have item_root, so the click is attached only if it exists.
            if (holder.rootLayout != null) {
                holder.rootLayout.setOnClickListener(this::onMoreClicked);
            }
            return;
        }
        final GroupMember member = items.get(position);
        holder.nameText.setText(DisplayNames.fallbackName(member));
        if (member.isMyself2()) {
            holder.subtitleText.setText(AppContext.getResourceString(R.string.myself_label));
        } else {
            holder.subtitleText.setText(AppLifecycle.getSubtitle(member));
        }
        // Visibility and alpha are set on every bind because recycled holders keep the state of
        // their last member.
        holder.subtitleText.setVisibility(View.VISIBLE);
        holder.avatar.setVisibility(member.hasPicture() ? View.VISIBLE : View.GONE);
        holder.badgeText.setVisibility((showBadges && member.isAdminUser()) ? View.VISIBLE : View.GONE);
        // A cover is requested only when covers are enabled, not in legacy mode, and the member is
        // not an owner user type.
        boolean coverEnable = FeatureFlags.isCoverEnabled() && !FeatureFlags.isLegacyCover() && !member.isOwnerUserType();
        CoverLoader.loadItemCover(holder.coverView, member, coverEnable);
        holder.rootLayout.setOnClickListener(view -> onItemClicked(member, view));
        // The disabled label replaces any subtitle set above, and the row is dimmed to half
        // opacity.
        if (member.isDisabled()) {
            holder.subtitleText.setText(AppContext.getResourceString(R.string.disabled_label));
            holder.rootLayout.setAlpha(0.5f);
        } else {
            holder.rootLayout.setAlpha(1f);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        switch (type) {
            case LAST:
                view = LayoutInflater.from(context).inflate(R.layout.item_team_member_more, viewGroup, false);
                break;
            case NORMAL:
                view = LayoutInflater.from(context).inflate(R.layout.item_team_member, viewGroup, false);
                break;
            // Any unknown type falls back to the member row layout.
            default:
                view = LayoutInflater.from(context).inflate(R.layout.item_team_member, viewGroup, false);
                break;
        }

        return new ItemViewHolder(view);
    }

    /**
     * Adopts the caller's list without copying it. With addLast the sentinel is appended to that
     * same list, so the caller sees one extra element.
     */
    public void setItems(List<GroupMember> items, boolean addLast) {
        this.items = items;
        if (addLast)
            items.add(SENTINEL);

    }

    private void onMoreClicked(View v) {
        if (listener != null)
            listener.onMoreRequested();
    }


    private void onItemClicked(final GroupMember member, View v) {
        if (listener != null) {
            listener.onItemSelected(member);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rootLayout;
        ImageView avatar;
        TextView nameText;
        TextView subtitleText;
        MXCoverView coverView;
        TextView badgeText;

        public ItemViewHolder(View v) {
            super(v);
            rootLayout = v.findViewById(R.id.item_root);
            avatar = v.findViewById(R.id.item_icon);
            nameText = v.findViewById(R.id.item_name);
            subtitleText = v.findViewById(R.id.item_subtitle);
            coverView = v.findViewById(R.id.item_cover);
            badgeText = v.findViewById(R.id.item_badge);
        }
    }

    public interface ItemClickListener {
        void onItemSelected(final GroupMember member);


        void onMoreRequested();
    }

}
