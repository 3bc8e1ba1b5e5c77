/*
 * Binds a list of ContactInfo rows (users, teams and board collaborators) plus one sentinel header
 * row into Android list views, and answers lookups over those rows. newView inflates either the
 * header layout or the item layout and stores a ViewHolder as the view's tag. bindView then reads
 * that holder back and fills it from the row's wrapped item and from the display flags that the
 * setters store. Header and invite-button clicks reach onClick, which forwards them to the
 * OnActionClickListener when one is set. containsItem, collectItems and removeItem walk the rows
 * by position and never return or remove the header; each matches contacts by identity first and
 * then by its own set of keys.
 */
package app.agenda.ui;

import app.interactor.AppContext;
import app.util.AppLifecycle;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.media2.PhoneFormatter;

import app.contact.ContactInfo;

import app.model2.BasicResource;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;

import app.res.R;
import app.res.FeatureFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BinderAdapter extends BaseListAdapter<ContactInfo> implements View.OnClickListener {
    /**
     * The special item of header
     */
    public static final ContactInfo<String> HEADER_ITEM = new ContactInfo<>(null);

    /**
     * When true, rows show a check box bound to ContactInfo.isSelected and collectItems keeps only
     * selected rows. When false, the status icon rules in bindView apply and collectItems keeps
     * every row.
     */
    private boolean selectionMode = false;
    private boolean allSelected = true;
    private int viewMode;

    /**
     * Display switches that bindView reads on each bind. A change shows the next time rows are
     * bound, because the setters only store the flag and do not refresh the list.
     */
    private boolean showSubtitle = false;
    private boolean showDetail = true;
    private boolean showStatusIcon = true;

    private OnActionClickListener actionListener;

    /**
     * Delegates to the static compareItems so that sortItems can hand Collections.sort a
     * Comparator instance.
     */
    private Comparator<ContactInfo> sortComparator = (object1, object2) -> compareItems(object1, object2);

    /**
     * Defines some actions such as header click
     */
    public interface OnActionClickListener {
        /**
         * called when header is clicked
         */
        void onHeaderClick(View header);
    }

    public BinderAdapter(Context context) {
        super(context);
    }

    /**
     * Sorts the inherited items list in place: the header first, then owners ahead of other
     * collaborators. Collections.sort is stable, so rows that compareItems treats as equal keep
     * their current order. Nothing here notifies the list, so callers refresh the views
     * themselves.
     */
    public void sortItems() {
        Collections.sort(items, sortComparator);
    }

    /**
     * True only for a User item that is the signed-in user, either flagged by isMyself2 or
     * carrying the same user id as MyProfileInteractorImpl's current user. bindView then titles
     * the row with self_name_format.
     */
    private boolean isOwnedByCurrentUser(ContactInfo contactInfo) {
        Object item = contactInfo.getItem();
        if (item instanceof User) {
            User user = (User) item;
            if (user.isMyself2() || TextUtils.equals(user.getUserId(), app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders only two kinds of pairs: anything against the header, where the header comes first,
     * and two BoardCollaborators where exactly one is an owner, where the owner comes first. For
     * example, owner against non-owner returns -1, while two owners, two non-owners, or a Team
     * against a User all return 0.
     */
    private static int compareItems(ContactInfo object1, ContactInfo object2) {
        if (object1 == HEADER_ITEM) {
            return -1;
        }
        if (object2 == HEADER_ITEM) {
            return 1;
        }

        Object item1 = object1.getItem();
        Object item2 = object2.getItem();
        if (item1 instanceof BoardCollaborator && item2 instanceof BoardCollaborator) {
            BoardCollaborator first = (BoardCollaborator) item1;
            BoardCollaborator second = (BoardCollaborator) item2;
            if (first.isOwner() && !second.isOwner()) {
                return -1;
            } else if (!first.isOwner() && second.isOwner()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Drives the encrypted icon for non-team rows: shown when AppLifecycle.hasBadge returns true
     * for a User item, hidden for every other item type.
     */
    private boolean isEncrypted(ContactInfo contactInfo) {
        Object item = contactInfo.getItem();
        if (item instanceof User) {
            return AppLifecycle.hasBadge((User) item);
        }
        return false;
    }

    @Override
    protected void bindView(View view, Context context, final int position) {
        // newView set this holder as the view's tag, after choosing the layout by whether this
        // position held the header.
        ContactInfo contactInfo = (ContactInfo) getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.item = contactInfo;
        // Reset the dimming first, because this view may earlier have been bound to a pending or
        // removed collaborator, which leaves alpha at 0.5.
        if (holder.overlayView != null) {
            holder.overlayView.setAlpha(1.0f);
        }
        if (contactInfo == HEADER_ITEM) {
            if (holder.selectAllText != null) {
                // getCount includes the header, so a count of 1 means there are no contact rows;
                // the header container then takes the click itself.
                if (getCount() <= 1) {
                    // no any item then hide "Select All" text
                    holder.selectAllText.setVisibility(View.GONE);

                    if (holder.headerContainer != null) {
                        holder.headerContainer.setOnClickListener(this);
                    }
                } else {
                    holder.selectAllText.setVisibility(View.VISIBLE);

                    if (holder.headerContainer != null) {
                        holder.headerContainer.setOnClickListener(null);
                    }
                }

                // Selected rows exclude the header, so equality with getCount() - 1 means every
                // contact row counts as selected. For example, a header plus 3 rows with 3
                // selected reads unselect_all. Outside selection mode, collectItems returns every
                // row, so the sizes are then equal.
                if (getSelectedItems().size() == getCount() - 1) {
                    allSelected = true;
                    holder.selectAllText.setText(AppContext.getResourceString(R.string.unselect_all));
                } else {
                    allSelected = false;
                    holder.selectAllText.setText(AppContext.getResourceString(R.string.select_all));
                }
                holder.selectAllText.setOnClickListener(this);
            } else {
                // Without a select-all label, the whole header container forwards its clicks to
                // onClick.
                if (holder.headerContainer != null) {
                    holder.headerContainer.setOnClickListener(this);
                }
            }
        } else {
            holder.subtitleText.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);

            // Presence flags decide how a User cover loads: loadItemCover gets true only when
            // presence is enabled and not blocked.
            boolean defaultCoverMode = FeatureFlags.isPresenceEnabled();
            boolean blankCoverMode = FeatureFlags.isPresenceBlocked();

            String name = null;
            int count = 0;
            boolean isTeam = false;
            boolean isUnknownUser = false;
            Object obj = contactInfo.getItem();
            // Only team-like items fill name and count here, and collaborators also set the
            // dimming and the role subtitle. The empty branches leave the defaults: no name, count
            // 0, not a team.
            if (obj instanceof BasicResource) {
            } else if (obj instanceof BoardCollaborator) {
                BoardCollaborator collaborator = (BoardCollaborator) obj;
                // A group-type collaborator is drawn as a team with its team's name and member
                // count. An empty collaborator is an unknown user: it gets an invisible status
                // icon and clears the presence cover flag.
                if (collaborator.isGroupType()) {
                    isTeam = true;

                    name = collaborator.getTeamName();
                    count = collaborator.getTeam().getTotalMembers();
                } else if (collaborator.isEmpty()) {
                    isUnknownUser = true;
                    defaultCoverMode = false;
                }

                // Unknown (empty) collaborators are dimmed the same way as pending invites and
                // deleted board users.
                if (collaborator.isInvitePending() || collaborator.isBoardUserDeleted() || collaborator.isEmpty()) {
                    // invitee or removed user
                    if (holder.overlayView != null) {
                        holder.overlayView.setAlpha(0.5f);
                    }
                } else {
                    if (holder.overlayView != null) {
                        holder.overlayView.setAlpha(1.0f);
                    }
                }

                // The role label carries a trailing space from the format. Owners read owner
                // whatever their type. For non-team collaborators, access type 10, or type 0 with
                // access level 0, reads editor; type 20 reads viewer; anything else reads member.
                // For example, type 0 with level 5 falls to member. Team collaborators that are
                // not owners get no role text.
                if (collaborator.isOwner()) {
                    holder.subtitleText.setText(String.format("%s ", AppContext.getResourceString(R.string.owner)));
                } else if (!isTeam) {
                    if (collaborator.getAccessType() == 10
                            || (collaborator.getAccessType() == 0 && collaborator.getAccessLevel() == 0)) {
                        holder.subtitleText.setText(String.format("%s ", AppContext.getResourceString(R.string.role_editor)));
                    } else if (collaborator.getAccessType() == 20) {
                        holder.subtitleText.setText(String.format("%s ", AppContext.getResourceString(R.string.role_viewer)));
                    } else {
                        holder.subtitleText.setText(String.format("%s ", AppContext.getResourceString(R.string.role_member)));
                    }
                }
            } else if (obj instanceof User) {
            } else if (obj instanceof Team) {
                Team team = (Team) obj;
                isTeam = true;

                name = team.getName();
                count = team.getTotalMembers();
            } else if (obj instanceof GroupMember) {
            } else {
            }

            // Team items load a contact cover and group collaborators load a user cover. Among the
            // rest, only User items load their own cover, and anything that is not a User gets the
            // default avatar.
            if (isTeam) {
                if (obj instanceof Team) {
                    CoverLoader.loadContactCover(holder.cover, (Team) obj);
                } else if (obj instanceof BoardCollaborator) {
                    CoverLoader.loadUserCover(holder.cover, (BoardCollaborator) obj);
                }
            } else {
                if (obj instanceof User) {
                    CoverLoader.loadItemCover(holder.cover, (User) obj, defaultCoverMode && !blankCoverMode);
                } else {
                    CoverLoader.setCoverColors(holder.cover, new int[] {R.drawable.default_avatar});
                }
            }

            // The Team comes from the item itself or from the collaborator's getTeam. It selects
            // the plurals resource and the external-team icon.
            if (isTeam) {
                Team team = null;
                if (obj instanceof Team) {
                    team = (Team) obj;
                } else if (obj instanceof BoardCollaborator) {
                    team = ((BoardCollaborator) obj).getTeam();
                }

                holder.titleText.setText(name);

                holder.detailText.setVisibility(showDetail ? View.VISIBLE : View.GONE);
                // Team type 20 selects group_member_count instead of member_count. count is passed
                // both as the quantity and as the format argument, so a team of 3 picks the plural
                // form and prints 3.
                boolean usePublic = team != null && team.getTeamType() == 20;
                holder.detailText.setText(AppContext.getAppContext().getResources().getQuantityString(usePublic ? R.plurals.group_member_count : R.plurals.member_count, count, count));

                if (holder.encryptedIcon != null) {
                    holder.encryptedIcon.setVisibility(AppLifecycle.isExternalTeam(team) ? View.VISIBLE : View.GONE);
                }
            } else {
                // Non-team title: the signed-in user gets self_name_format around the display
                // name. Others fall back from display name, to email, to a formatted phone number;
                // for example, an empty name with an email present shows the email.
                if (isOwnedByCurrentUser(contactInfo)) {
                    holder.titleText.setText(AppContext.getFormattedString(R.string.self_name_format, contactInfo.getDisplayName()));
                } else {
                    String value = contactInfo.getDisplayName();
                    if (!TextUtils.isEmpty(value)) {
                        holder.titleText.setText(value);
                    } else if (!TextUtils.isEmpty(contactInfo.getEmail2())) {
                        holder.titleText.setText(contactInfo.getEmail2());
                    } else if (!TextUtils.isEmpty(contactInfo.getPhoneNumber())) {
                        holder.titleText.setText(PhoneFormatter.formatPhoneNumber(contactInfo.getPhoneNumber()));
                    }
                    if (holder.encryptedIcon != null) {
                        holder.encryptedIcon.setVisibility(isEncrypted(contactInfo) ? View.VISIBLE : View.GONE);
                    }
                }

                // Detail line order: unknown collaborator first, then pending invite, then the
                // User subtitle from AppLifecycle; any other item hides the line.
                if (showDetail) {
                    holder.detailText.setVisibility(View.VISIBLE);

                    boolean isInvitee = false;
                    boolean unknownUser = false;
                    if (obj instanceof BoardCollaborator) {
                        BoardCollaborator collaborator = (BoardCollaborator) obj;
                        isInvitee = collaborator.isInvitePending();
                        unknownUser = collaborator.isEmpty();
                    }

                    if (unknownUser) {
                        holder.detailText.setText(R.string.unknown_user);
                    } else if (isInvitee) {
                        holder.detailText.setText(R.string.pending_invite);
                    } else if (obj instanceof User) {
                        holder.detailText.setText(AppLifecycle.getSubtitle((User) obj));
                    } else {
                        holder.detailText.setVisibility(View.GONE);
                    }
                } else {
                    holder.detailText.setVisibility(View.GONE);
                }
            }

            // Selection mode swaps the status icon for a check box that mirrors
            // ContactInfo.isSelected.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);

                holder.checkBox.setChecked(contactInfo.isSelected());
            } else {
                holder.checkBox.setVisibility(View.GONE);

                // INVISIBLE keeps the icon's space in the row, while only a false showStatusIcon
                // removes it with GONE. Teams always show the icon, and a User shows it only when
                // it has a non-empty user id.
                if (!showStatusIcon) {
                    holder.statusIcon.setVisibility(View.GONE);
                } else if (isTeam) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                } else if (isUnknownUser) {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                } else if (obj instanceof User) {
                    User user = (User) obj;
                    if (!TextUtils.isEmpty(user.getUserId())) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder();

        View view = null;
        // The header layout holds only the container, the invite button and the overlay, so the
        // header holder leaves every item field null. The invite button's click reaches onClick.
        if (getItem(position) == HEADER_ITEM) {
            view = View.inflate(context, R.layout.contact_list_header, null);

            holder.headerContainer = (ViewGroup) view.findViewById(R.id.header_container);
            Button inviteButton = view.findViewById(R.id.btn_invite);
            inviteButton.setOnClickListener(this);
            inviteButton.setText(R.string.invite);
            holder.overlayView = view.findViewById(R.id.header_overlay);
        } else {
            // Item rows look up every field that bindView writes. The title is made visible once
            // here, and bindView never hides it.
            view = View.inflate(context, R.layout.contact_list_item, null);

            holder.cover = (MXCoverView) view.findViewById(R.id.cover);
            holder.titleText = (TextView) view.findViewById(R.id.title);
            holder.titleText.setVisibility(View.VISIBLE);
            holder.subtitleText = (TextView) view.findViewById(R.id.subtitle);
            holder.statusIcon = (ImageView) view.findViewById(R.id.status_icon);
            holder.detailText = (TextView) view.findViewById(R.id.detail);
            holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
            holder.encryptedIcon = (ImageView) view.findViewById(R.id.encrypted_icon);
            holder.overlayView = view.findViewById(R.id.item_overlay);
        }

        // bindView reads the holder back from this tag instead of calling findViewById on each
        // bind.
        view.setTag(holder);
        return view;
    }

    /**
     * Marks every incoming contact selected before adding it, so appended rows start checked in
     * selection mode and count toward getSelectedItems.
     */
    public void appendItems(List<ContactInfo> items) {
        if (items != null && !items.isEmpty()) {
            for (ContactInfo item : items) {
                item.setSelected(true);
            }
        }
        super.addAll(items);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the invite button and the header container are forwarded, and the listener receives
        // whichever of the two was clicked. Clicks are dropped while no listener is set.
        if (viewId == R.id.btn_invite || viewId == R.id.header_container) {
            if (actionListener != null) {
                actionListener.onHeaderClick(v);
            }
        }
    }

    /**
     * Checks whether this item is already in the contact list
     *
     * @return
     * <li>true, this item is already in the contact list
     * <li>false, otherwise
     */
    public boolean containsItem(ContactInfo contactInfo) {
        // A null contact is never contained.
        if (contactInfo == null) {
            return false;
        }

        // super.getCount includes the header, which the loop skips.
        int count = super.getCount();
        String phone = contactInfo.getPhoneNumber();
        String email = contactInfo.getEmail2();
        String userID = contactInfo.getUserId2();

        // The entity id is the last key, and it is available only when the wrapped item is an
        // Entity.
        String entityId = null;
        if (contactInfo.getItem() instanceof Entity) {
            Entity entity = (Entity) contactInfo.getItem();
            entityId = entity.getId();
        }
        for (int i = 0; i < count; i++) {
            ContactInfo item = (ContactInfo) getItem(i);
            if (item == null || item == HEADER_ITEM) {
                continue;
            }

            // The same instance counts as contained before any key is compared.
            if (contactInfo == item) {
                return true;
            }

            String iPhone = item.getPhoneNumber();
            String iEmail = item.getEmail2();
            String iUserID = item.getUserId2();

            String iEntityId = null;
            if (item.getItem() instanceof Entity) {
                Entity entity = (Entity) item.getItem();
                iEntityId = entity.getId();
            }

            // Only the first key that both contacts have is compared: phone, else email, else user
            // id, else entity id. For example, phones 111 and 222 with equal emails are not a
            // match, because the phone branch is taken and the email is never checked.
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(iPhone)) {
                if (TextUtils.equals(phone, iPhone)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(iEmail)) {
                if (TextUtils.equals(email, iEmail)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(iUserID)) {
                if (TextUtils.equals(userID, iUserID)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(entityId) && !TextUtils.isEmpty(iEntityId)) {
                if (TextUtils.equals(entityId, iEntityId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Passes true, so isActive never excludes a row; which rows count as selected then depends on
     * selectionMode.
     */
    public List<ContactInfo> getSelectedItems() {
        return collectItems(true);
    }

    /**
     * Collects contact rows in list order, never the header. With includeLocked false, rows whose
     * isActive() is true are skipped first. In selection mode only rows with isSelected() are
     * kept; otherwise every remaining row is kept. Each call returns a new list, which is empty
     * when there are no contact rows.
     */
    public List<ContactInfo> collectItems(boolean includeLocked) {
        List<ContactInfo> items = new ArrayList<ContactInfo>();

        int count = super.getCount();
        for (int i = 0; i < count; i++) {
            ContactInfo item = (ContactInfo) getItem(i);
            if (!includeLocked && item.isActive()) {
                continue;
            }
            if (selectionMode) {
                if (item != HEADER_ITEM && item.isSelected()) {
                    items.add(item);
                }
            } else {
                if (item != HEADER_ITEM) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Removes at most one row: the first in list order that is the same instance or that matches
     * by email, or by user id when the pair lacks two non-empty emails. Phone and entity id are
     * not compared here, unlike in containsItem. Returning right after super.remove stops the loop
     * before it indexes the shrunken list.
     */
    public void removeItem(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return;
        }

        int count = super.getCount();
        String email = contactInfo.getEmail2();
        String userID = contactInfo.getUserId2();
        for (int i = 0; i < count; i++) {
            ContactInfo item = (ContactInfo) getItem(i);
            if (item == null || item == HEADER_ITEM) {
                continue;
            }

            if (contactInfo == item) {
                super.remove(item);
                return;
            }

            String iEmail = item.getEmail2();
            String iUserID = item.getUserId2();

            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(iEmail)) {
                if (TextUtils.equals(email, iEmail)) {
                    super.remove(item);
                    return;
                }
            } else if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(iUserID)) {
                if (TextUtils.equals(userID, iUserID)) {
                    super.remove(item);
                    return;
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; null turns header clicks into no-ops.
     */
    public void setActionListener(OnActionClickListener listener) {
        this.actionListener = listener;
    }

    /**
     * Protected, so only subclasses and classes in this package switch modes. The change shows at
     * the next bind.
     */
    protected void setSelectionMode(boolean select) {
        this.selectionMode = select;
    }

    public void setViewMode(int mode) {
        this.viewMode = mode;
    }

    public void setShowDetail(boolean show) {
        this.showDetail = show;
    }

    public void setShowSubtitle(boolean show) {
        this.showSubtitle = show;
    }

    /**
     * Caches one row's views. Header holders fill only headerContainer and overlayView, and item
     * holders fill the item fields.
     */
    public static class ViewHolder {
        // header
        public TextView selectAllText;
        public ViewGroup headerContainer;

        // items
        public MXCoverView cover;
        public TextView titleText;
        public TextView subtitleText;
        public ImageView statusIcon;
        public TextView detailText;
        public CheckBox checkBox;
        public ImageView encryptedIcon;
        public View overlayView;

        /**
         * The ContactInfo last bound into this row, replaced on every bindView.
         */
        public ContactInfo item;
    }
}
