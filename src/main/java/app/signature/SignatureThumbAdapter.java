/*
 * Shows submissions as selectable thumbnails in a RecyclerView. Each row gets a color chosen by
 * its position from a resource array, a cover and name taken from a workflow role for placeholder
 * actors or from the resolved user otherwise, and a badge when the submission has elements. The
 * selected position is shared state: clicks, setSelectedPosition, selectItemFor and positionOf
 * change it, and the next bind of that row reports it to the listener. animateSelection turns
 * animation off for one report after selectItemFor, and silentRebind suppresses one report after
 * requestSilentRebind. Items, templates, owner id and listener come from setters.
 */
package app.signature;

import app.interactor.AppContext;
import app.sign.SignatureContext;
import app.media2.DisplayNames;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Submission;
import app.model2.User;
import app.model2.WorkflowRole;
import app.res.R;
import signing.FieldValueResolver;
import app.resource2.SvgElement;
import app.util.AppLifecycle;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class SignatureThumbAdapter extends RecyclerView.Adapter<SignatureThumbAdapter.ThumbViewHolder> {

    /**
     * setItems replaces this list by reference without notifying, so the caller must notify the
     * adapter after replacing it.
     */
    private List<Submission> items = new ArrayList<>();
    /**
     * Index of the highlighted row; positionOf sets it to -1 for a missing submission, and then no
     * row is highlighted.
     */
    private int selectedPosition = 0;
    /**
     * Sent to the listener. selectItemFor clears it, and the bind that reports the selection sets
     * it back to true.
     */
    private boolean animateSelection = true;
    /**
     * Set by requestSilentRebind and cleared by the next bind of the selected row, whether or not
     * a listener is set. If that row is not bound, the flag stays set.
     */
    private boolean silentRebind = false;
    private OnItemSelectedListener listener;

    /**
     * Color strings read once in the constructor and cycled by position.
     */
    private String[] itemColors;
    private List<WorkflowRole> templates = new ArrayList<>();
    private String ownerId;

    public SignatureThumbAdapter() {
        itemColors = AppContext.getAppContext().getResources().getStringArray(R.array.signee_colors);
    }

    /**
     * Linear search by user id in which the first match wins; with no match it returns null, which
     * leaves the row title blank.
     */
    private WorkflowRole findTemplateByKey(String userId) {
        for (WorkflowRole wf: templates) {
            if (wf.getUserId().equals(userId)) {
                return wf;
            }
        }
        return null;
    }

    /**
     * Rebinds every row so the old row loses its highlight and the new one reports to the
     * listener.
     */
    private void onItemClicked(int position, View v) {
        selectedPosition = position;
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the submission for an SVG element through SignatureContext by the element's unique id,
     * and moves the selection only when the match is a different row. Example: selection 0 and
     * match at 2 give selectedPosition 2 and animateSelection false, and every row is rebound.
     */
    public void selectItemFor(SvgElement element) {
        Entity entity = SignatureContext.getInstance().findSubmission(element.getUniqueId());
        if (entity == null) return;

        for (int i = 0; i < items.size(); i++) {
            Submission submission = items.get(i);
            if (entity.equals(submission) && i != selectedPosition) {
                selectedPosition = i;
                animateSelection = false;
                notifyItemRangeChanged(0, items.size());
                break;
            }
        }
    }

    /**
     * Rebinds all rows while the selected row skips its listener report once.
     */
    public void requestSilentRebind() {
        silentRebind = true;
        notifyItemRangeChanged(0, items.size());
    }

    /**
     * Positions out of range, including -1, return null instead of throwing.
     */
    public Submission getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Also makes the found index the selection, but without notifying, so highlights change only
     * on the next rebind; a missing submission gives -1.
     */
    public int positionOf(Submission submission) {
        selectedPosition = items.indexOf(submission);
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(ThumbViewHolder holder, int position) {
        Submission submission = items.get(position);
        // A null submission or actor returns early and leaves the recycled row showing whatever
        // was last bound to it.
        if (submission == null) return;
        User user = submission.getActor();
        if (user == null) return;

        // Example: with 5 colors, position 7 uses the color at index 2.
        int color = Color.parseColor(itemColors[position % itemColors.length]);

        // The cover background must be a GradientDrawable or the cast throws; its stroke takes the
        // row color.
        GradientDrawable drawable = (GradientDrawable) holder.cover.getBackground();
        drawable.setStroke(AppContext.getDimensionPixelSize(R.dimen.cover_stroke_width), color);

        // Placeholder actors are shown through their workflow role: the role cover, the role name
        // or a blank title, and no status icon.
        if (user.isPlaceholder()) {
            WorkflowRole role = findTemplateByKey(user.getUserId());
            CoverLoader.loadResourceCover(holder.cover, role);
            holder.titleText.setText(role == null ? "": role.getDisplayName());
            holder.checkIcon.setVisibility(View.GONE);
        } else {
            // Non-placeholder actors are first resolved against the owner id, and the resolved
            // user decides the name, cover and icon.
            user = FieldValueResolver.resolve(ownerId, user);
            holder.titleText.setText(DisplayNames.fallbackName(user));
            if (user instanceof BoardCollaborator) {
                BoardCollaborator collaborator = (BoardCollaborator) user;
                // Owner collaborators get the user cover and show the icon when their permissions
                // mark an external team; all other users show it for external accounts.
                if (collaborator.isOwner())  {
                    CoverLoader.loadUserCover(holder.cover, collaborator);
                    holder.checkIcon.setVisibility(AppLifecycle.isExternalTeam(collaborator.getPermissions()) ? View.VISIBLE : View.GONE);
                } else {
                    CoverLoader.loadItemCover(holder.cover, user, false);
                    holder.checkIcon.setVisibility(user.isExternalAccount() ? View.VISIBLE : View.GONE);
                }
            } else {
                CoverLoader.loadItemCover(holder.cover, user, false);
                holder.checkIcon.setVisibility(user.isExternalAccount() ? View.VISIBLE : View.GONE);
            }
        }

        // The badge shows only when the submission has elements, and it is tinted in the row
        // color.
        holder.badge.setVisibility(submission.getElementsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.badge.setImageDrawable(new CircleIconDrawable(color, R.drawable.ic_signee_badge));

        // Binding the selected row is what reports a selection, so every rebind of that row
        // reports again unless silentRebind is set.
        if (position == selectedPosition) {
            holder.container.setBackgroundResource(R.drawable.bg_thumb_selected);
            if (listener != null && !silentRebind) {
                listener.onItemSelected(submission, position, animateSelection);
                animateSelection = true;
            }
            silentRebind = false;
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_thumb_normal);
        }

        // The click uses the position captured at this bind.
        holder.itemView.setOnClickListener(v -> onItemClicked(position, v));
    }

    @Override
    public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_signature_thumb, parent, false);
        return new ThumbViewHolder(v);
    }

    public void setItems(List<Submission> items) {
        this.items = items;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** The binder that the signees are edited in, when it differs from the shown one. */
    private String editBinderId;

    public void setEditBinderId(String editBinderId) {
        this.editBinderId = editBinderId;
    }

    /**
     * Used during binding to resolve non-placeholder actors.
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Roles looked up by user id when binding placeholder actors.
     */
    public void setTemplates(List<WorkflowRole> templates) {
        this.templates = templates;
    }

    /**
     * Rebinds all rows, so the new selected row reports to the listener with the current animation
     * flag.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Looks up the row's child views once for each inflated item.
     */
    class ThumbViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout container;
        private MXCoverView cover;
        private ImageView badge;
        private TextView titleText;
        private AppCompatImageView checkIcon;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.thumb_container);
            cover = itemView.findViewById(R.id.thumb_cover);
            badge = itemView.findViewById(R.id.thumb_badge);
            titleText = itemView.findViewById(R.id.thumb_title);
            checkIcon = itemView.findViewById(R.id.thumb_status_icon);
        }
    }

    /**
     * Called from binding with the selected submission, its index and whether to animate, so it
     * can fire again whenever the selected row is rebound.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(Submission item, int itemPosition, boolean animate);
    }
}
