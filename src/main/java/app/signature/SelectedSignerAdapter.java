/*
 * Shows the chosen signers as a numbered, colour-coded RecyclerView list, resolving each stored
 * User against the current board on every bind so its name, subtitle, cover and buttons match the
 * live account. onBindViewHolder calls bindSignerText, which ends in applyTextColors, and then
 * bindCover, all on the same holder. applyTextColors also records inactive signers in markedIds,
 * which the list-changing methods clear or prune and hasMarkedItems reports. setSession must be
 * called before the first bind, and setCallback before placeholder rows are bound, since both
 * fields are read during binding.
 */
package app.signature;

import app.interactor.AppContext;

import signing.FieldValueResolver;

import app.media2.DisplayNames;
import app.media2.PhoneFormatter;
import app.media2.UrlUtils;
import app.media2.WorkflowUtil;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.Workflow;

import app.res.R;

import app.util.AppLifecycle;

import theme.ColorUtils;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SelectedSignerAdapter extends RecyclerView.Adapter<SelectedSignerAdapter.SignerViewHolder> {

    /**
     * Signers in display order; the adapter position is the index into this list.
     */
    private List<User> items = new ArrayList();
    private boolean selectionMode = false;
    /**
     * User ids of bound rows shown as inactive; only the keys matter, as every entry is stored as
     * true.
     */
    private HashMap<String, Boolean> markedIds = new HashMap();
    /**
     * Stroke colours as colour strings, used in turn by position.
     */
    private String[] colors;
    private Board session;
    /**
     * Workflow used to look up the field name and cover for placeholder signers.
     */
    private Workflow callback;

    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private MXCoverView cover;
        private TextView nameText;
        private TextView statusText;
        private TextView indexText;
        private AppCompatImageView removeButton;
        private AppCompatImageView actionButton;

        public SignerViewHolder(View view) {
            super(view);
            this.avatar = (ImageView) view.findViewById(R.id.signer_avatar);
            this.cover = (MXCoverView) view.findViewById(R.id.signer_cover);
            this.nameText = (TextView) view.findViewById(R.id.signer_name);
            this.statusText = (TextView) view.findViewById(R.id.signer_status);
            this.indexText = (TextView) view.findViewById(R.id.signer_index);
            this.removeButton = (AppCompatImageView) view.findViewById(R.id.signer_remove);
            this.actionButton = (AppCompatImageView) view.findViewById(R.id.signer_action);
        }
    }

    /**
     * Loads the colour cycle once, from the application resources rather than a view context.
     */
    public SelectedSignerAdapter() {
        String[] stringArray = AppContext.getAppContext().getResources().getStringArray(R.array.signer_colors);
        this.colors = stringArray;
    }

    /**
     * Placeholders take their name from the workflow field named by their user id, so the callback
     * must be set first. Other users show external or disabled status first, then team-owner
     * details, then a generic subtitle. Text colours are applied last in every case.
     */
    private void bindSignerText(SignerViewHolder holder, User user, User resolvedUser) {
        if (user.isPlaceholder()) {
            holder.nameText.setText(WorkflowUtil.getFieldValue(holder.nameText.getContext(), this.callback, user.getUserId()));
            holder.statusText.setText(holder.statusText.getResources().getText(R.string.placeholder_status));
        } else {
            holder.nameText.setText(getDisplayName(user, resolvedUser));
            if (resolvedUser != null && (resolvedUser.isExternalAccount() || resolvedUser.isDisabled())) {
                holder.statusText.setText(resolvedUser.isExternalAccount() ? app.res.R.string.status_external : app.res.R.string.status_disabled);
            } else if (resolvedUser != null && (resolvedUser instanceof BoardCollaborator)) {
                BoardCollaborator collaborator = (BoardCollaborator) resolvedUser;
                if (collaborator.isOwner()) {
                    if (collaborator.isBoardUserDeleted()) {
                        // A deleted team cannot be opened, so the remove button is disabled here;
                        // bindCover later decides whether it is shown at all.
                        holder.removeButton.setEnabled(false);
                        holder.statusText.setText(collaborator.getPermissions().isExternal() ? app.res.R.string.status_deleted_admin : app.res.R.string.status_deleted);
                    } else {
                        holder.removeButton.setEnabled(true);
                        // The member total is passed both as the plural quantity and as the format
                        // argument, so a total of 1 picks the singular string and fills in "1".
                        holder.statusText.setText(holder.statusText.getResources().getQuantityString(collaborator.getPermissions().isExternal() ? R.plurals.member_count_admin : R.plurals.member_count, collaborator.getPermissions().getTotalMembers(), Integer.valueOf(collaborator.getPermissions().getTotalMembers())));
                    }
                } else {
                    holder.statusText.setText(AppLifecycle.getSubtitle(resolvedUser != null ? resolvedUser : user));
                }
            } else {
                holder.statusText.setText(AppLifecycle.getSubtitle(resolvedUser != null ? resolvedUser : user));
            }
        }
        applyTextColors(holder, resolvedUser);
    }

    /**
     * A resolved user wins. Otherwise an entry with no user id falls back to email username, then
     * formatted phone, then first name, so an invite by email alone shows the part before the "@".
     */
    private String getDisplayName(User user, User resolvedUser) {
        if (resolvedUser != null) {
            return DisplayNames.fallbackName(resolvedUser);
        }
        if (TextUtils.isEmpty(user.getUserId())) {
            String email = user.getEmail();
            String phone = user.getPhoneNumber();
            if (!TextUtils.isEmpty(email)) {
                return UrlUtils.getUsernameFromEmail(email);
            }
            if (!TextUtils.isEmpty(phone)) {
                return PhoneFormatter.formatPhoneNumber(phone);
            }
            return user.getFirstName();
        }
        return DisplayNames.userFullName(user);
    }

    /**
     * The cast holds because this is only reached from the owner branch of bindCover; the click
     * opens the team's member list from the button's context.
     */
    private static void openTeamMemberList(SignerViewHolder signerViewHolder, User resolvedUser, View view) {
        signerViewHolder.removeButton.getContext().startActivity(TeamMemberListActivity.createIntent(signerViewHolder.removeButton.getContext(), ((BoardCollaborator) resolvedUser).getPermissions()));
    }

    /**
     * Placeholders hide both buttons and show the workflow field's cover. Team owners get a remove
     * button that opens the member list, plus an action button for external teams. Everyone else
     * has no remove button and an action button only when a badge applies.
     */
    private void bindCover(SignerViewHolder holder, User user, User resolvedUser) {
        if (user.isPlaceholder()) {
            holder.removeButton.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.GONE);
            CoverLoader.loadResourceCover(holder.cover, WorkflowUtil.findField(this.callback, user.getUserId()));
            return;
        }
        if ((resolvedUser instanceof BoardCollaborator) && ((BoardCollaborator) resolvedUser).isOwner()) {
            // The raw values 0 and 8 are View.VISIBLE and View.GONE.
            holder.actionButton.setVisibility(AppLifecycle.isExternalTeam(((BoardCollaborator) resolvedUser).getPermissions()) ? 0 : 8);
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    SelectedSignerAdapter.openTeamMemberList(holder, resolvedUser, view2);
                }
            });
            CoverLoader.loadUserCover(holder.cover, (BoardCollaborator) resolvedUser);
            return;
        }
        holder.actionButton.setVisibility(AppLifecycle.hasBadge(resolvedUser) ? 0 : 8);
        holder.removeButton.setVisibility(View.GONE);
        CoverLoader.loadItemCover(holder.cover, resolvedUser != null ? resolvedUser : user, false);
    }

    /**
     * External, disabled or deleted-owner users get the inactive colour on both lines and their id
     * recorded in markedIds. Active or unresolved users get primary and secondary colours. Both
     * branches set colours explicitly so recycled holders do not keep an earlier row's colours.
     */
    private void applyTextColors(SignerViewHolder holder, User resolvedUser) {
        if (resolvedUser != null) {
            if (!resolvedUser.isExternalAccount() && !resolvedUser.isDisabled()) {
                if ((resolvedUser instanceof BoardCollaborator) && ((BoardCollaborator) resolvedUser).isOwner() && ((BoardCollaborator) resolvedUser).isBoardUserDeleted()) {
                    this.markedIds.put(resolvedUser.getUserId(), true);
                    holder.nameText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_inactive));
                    holder.statusText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_inactive));
                    return;
                }
                holder.nameText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_primary));
                holder.statusText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_secondary));
                return;
            }
            this.markedIds.put(resolvedUser.getUserId(), true);
            holder.nameText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_inactive));
            holder.statusText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_inactive));
            return;
        }
        holder.nameText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_primary));
        holder.statusText.setTextColor(ColorUtils.resolveColor(holder.nameText, R.attr.text_secondary));
    }

    public void setCallback(Workflow workflowCallback) {
        this.callback = workflowCallback;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Marks are dropped on any list change and rebuilt only as rows are bound again, so
     * hasMarkedItems can read false until the list redraws.
     */
    public void addItem(User item) {
        this.items.add(item);
        this.markedIds.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<User> items) {
        this.items.clear();
        this.items.addAll(items);
        this.markedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made through it skip notifications and mark
     * upkeep.
     */
    public List<User> getItems() {
        return this.items;
    }

    public boolean hasMarkedItems() {
        return !this.markedIds.isEmpty();
    }

    /**
     * Moves one item by adjacent swaps so the items between shift by one: moving 1 to 3 swaps
     * (1,2) then (2,3), turning A B C D into A C D B. Errors from bad indexes are logged, and the
     * move is still notified.
     */
    public void moveItem(int fromPosition, int toPosition) {
        try {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(this.items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(this.items, i, i - 1);
                }
            }
        } catch (Exception e) {
            Log.w("SelectedSignerAdapter", "", e);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(SignerViewHolder holder, int position) {
        User item = this.items.get(position);
        if (item == null) {
            return;
        }
        // Resolution uses the session's board id, so a bind without setSession fails here.
        User resolveUser = FieldValueResolver.resolve(this.session.getBoardId(), item);
        // Avatar and index number are shown only in selection mode; setSelectionMode does not
        // refresh rows, so the change appears as rows rebind.
        holder.avatar.setVisibility(this.selectionMode ? 0 : 8);
        bindSignerText(holder, item, resolveUser);
        holder.indexText.setVisibility(this.selectionMode ? 0 : 8);
        // The index is one-based: position 0 shows "1".
        holder.indexText.setText(String.valueOf(position + 1));
        String[] strArr = this.colors;
        // Colours repeat by position: with five colours, position 7 uses colour 2.
        int color = Color.parseColor(strArr[position % strArr.length]);
        holder.cover.setTag(item.getUserId());
        ((GradientDrawable) holder.cover.getBackground()).setStroke(AppContext.getDimensionPixelSize(R.dimen.border_size), color);
        bindCover(holder, item, resolveUser);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SignerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_signer, parent, false));
    }

    /**
     * Out-of-range positions are ignored. The removed user's mark is dropped so hasMarkedItems
     * reflects only the remaining signers.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= this.items.size()) {
            return;
        }
        User item = this.items.get(position);
        if (this.markedIds.containsKey(item.getUserId())) {
            this.markedIds.remove(item.getUserId());
        }
        this.items.remove(position);
        notifyDataSetChanged();
    }

    public void setSession(Board session) {
        this.session = session;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }
}
