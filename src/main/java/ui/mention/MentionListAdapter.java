/*
 * Adapts a filterable list of users and feed tags for a mention picker. Each row is inflated once
 * with a ViewHolder stored as its tag, and bindView hands the item to that holder. The context
 * item, a UserBinder or a Board set through setContextItem, decides both the admin check and how a
 * user's display name is resolved. A similar name rule is used for drawing, filtering and the text
 * produced on selection. search runs the inherited filter, which keeps items whose "@name" starts
 * with the typed text.
 */
package ui.mention;

import app.page.FilterableListAdapter;

import app.res.R;

import app.util.AppLifecycle;

import app.media2.DisplayNames;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FeedTag;
import app.model2.OrgMember;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;

import app.binder2.MepCoreManager;

import app.meet.MeetRoleChecker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverLoader;

import java.util.ArrayList;
import java.util.List;

public class MentionListAdapter<T extends Entity> extends FilterableListAdapter<T> {
    //view holder
    public class ViewHolder {
        private View itemView;
        private MXCoverView coverView;
        private MXAvatarImageView avatarView;
        private ImageView iconView;
        private TextView nameView;
        private TextView detailView;
        private View dividerView;
        private Space spaceView;

        public ViewHolder(View v) {
            itemView = v;
            coverView = (MXCoverView) v.findViewById(R.id.imgCover);
            avatarView = (MXAvatarImageView) v.findViewById(R.id.imgAvatar);
            iconView = (ImageView) v.findViewById(R.id.imgOwnerIcon);
            nameView = (TextView) v.findViewById(R.id.tx_owner);
            detailView = (TextView) v.findViewById(R.id.dv_text);
            dividerView = v.findViewById(R.id.div_header);
            spaceView = (Space) v.findViewById(R.id.space);
        }

        /**
         * The item must be a User or a FeedTag; any other type leaves the recycled row's views as
         * they were.
         */
        public void bindItem(T item, Context context) {
            if (item instanceof User) {
                final User user = (User) item;
                boolean isAllAtMention = false;
                boolean isAllTagInMentions = false;
                // An owner collaborator gets the team-style cover and icon. A non-owner that is
                // manageable under an admin context is shown with the current user's name and
                // cover instead.
                if (item instanceof BoardCollaborator) {
                    BoardCollaborator bc = (BoardCollaborator) item;
                    if (bc.isOwner()) {
                        isAllTagInMentions = true;
                    } else if (hasAdminRole() && bc.isManageable()) {
                        isAllAtMention = true;
                    }
                }

                coverView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
                iconView.setVisibility(AppLifecycle.isOwnerIconShown((User) user) ? View.VISIBLE : View.GONE);
                nameView.setVisibility(user.isOwnerUserType() ? View.VISIBLE : View.GONE);

                // The spacer appears only when neither the owner icon nor the owner-type label is
                // shown; for example, with the icon hidden and a non-owner type it is VISIBLE.
                spaceView.setVisibility(!AppLifecycle.isOwnerIconShown((User) user) && !user.isOwnerUserType() ? View.VISIBLE : View.GONE);
                // The divider shows only for users whose order is exactly 400 while a meet role is
                // held.
                dividerView.setVisibility(MeetRoleChecker.hasMeetRole() && user.getOrder() == 400 ? View.VISIBLE : View.GONE);
                String name = null;
                if (isAllAtMention) {
                    name = MepCoreManager.getInstance().getSessionManager().getCurrentUser().getFullName();
                } else if (contextItem instanceof UserBinder) {
                    name = DisplayNames.binderUserFullName(user, (UserBinder) contextItem);
                } else {
                    name = DisplayNames.userFullNameForBinder(user, (Board) contextItem);
                }
                // Disabled users are dimmed to 20% opacity, and their name is wrapped by the
                // disabled_user_name string.
                if (user.isDisabled()) {
                    itemView.setAlpha(0.2f);
                    detailView.setText(context.getResources().getString(R.string.disabled_user_name, name));
                } else {
                    itemView.setAlpha(1.0f);
                    detailView.setText(name);
                }

                if (isAllTagInMentions) {
                    CoverLoader.loadUserCover(coverView, (BoardCollaborator) user);
                    // These override the icon and spacer visibility set above, now based on the
                    // owner's team permissions.
                    iconView.setVisibility(AppLifecycle.isTeamOwnerIconShown(((BoardCollaborator) user).getPermissions()) ? View.VISIBLE : View.GONE);
                    spaceView.setVisibility(!AppLifecycle.isTeamOwnerIconShown(((BoardCollaborator) user).getPermissions()) ? View.VISIBLE : View.GONE);
                } else if (isAllAtMention) {
                    CoverLoader.loadCurrentUserCover(coverView, true);
                } else {
                    CoverLoader.loadItemCover(coverView, user, false);
                }
            } else if (item instanceof FeedTag) {
                FeedTag feedTag = (FeedTag) item;
                coverView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);

                avatarView.loadAvatar(feedTag.getAvatarPath(), DisplayNames.combineInitials(feedTag.getName(), null));
                String name = feedTag.getName();
                // Alpha is reset because rows are recycled, and a disabled user's row may have
                // left it at 0.2.
                itemView.setAlpha(1.0f);
                detailView.setAlpha(1.0f);
                detailView.setText(name);
            }
        }
    }

    private Entity contextItem;

    public MentionListAdapter(Context context, List<T> items) {
        super(context);
        if (items != null)
            addItems(items);
    }

    @Override
    protected void bindView(View holder, Context ctx, int position) {
        T item = (T) super.getItem(position);
        //get holder
        ViewHolder buddyHolder = (ViewHolder) holder.getTag();
        buddyHolder.bindItem(item, ctx);
    }

    @Override
    protected boolean matchesFilter(T item) {
        // An empty query matches every item.
        if (TextUtils.isEmpty(filterText))
            return true;
        if (item instanceof BoardCollaborator) {
            BoardCollaborator bc = (BoardCollaborator) item;
            // An owner also matches when any member of its team matches, so typing a member's name
            // keeps the owning entry in the list.
            if (bc.isOwner()) {
                if (matchesMention(item)) {
                    return true;
                }
                Team team = bc.getPermissions();
                if (team != null) {
                    List<OrgMember> members = team.getMembers();
                    if (members != null) {
                        for (OrgMember member : members) {
                            if (matchesMention((T) member)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return matchesMention(item);
    }

    private boolean matchesMention(T item) {
        String name = null;
        if (item instanceof User) {
            // Unlike bindItem, owners are not excluded here, so an owner that is manageable under
            // an admin context matches by the current user's name.
            if (item instanceof BoardCollaborator && hasAdminRole() && ((BoardCollaborator) item).isManageable()) {
                name = MepCoreManager.getInstance().getSessionManager().getCurrentUser().getFullName();
            } else if (contextItem instanceof UserBinder) {
                name = DisplayNames.binderUserFullName((User) item, (UserBinder) contextItem);
            } else {
                name = DisplayNames.userFullNameForBinder((User) item, (Board) contextItem);
            }
        } else if (item instanceof FeedTag) {
            name = ((FeedTag) item).getName();
        }

        // Matching is a case-insensitive prefix test against "@name" or " @name". With the name
        // "Ann Lee", the queries "@an", " @ann" and "@ann l" all match, while "ann" does not.
        if (!TextUtils.isEmpty(name)) {
            String mention = String.format("@%s", name.toLowerCase());
            String spaceMention = String.format(" @%s", name.toLowerCase());
            return mention.startsWith(filterText.toString().toLowerCase()) ||
                    spaceMention.startsWith(filterText.toString().toLowerCase()) ? true : false;
        }
        return false;
    }

    @Override
    protected CharSequence convertResultToString(Object item) {
        if (item instanceof User) {
            User user = (User) item;
            // Disabled users convert to null; enabled ones convert by the same name rule as
            // matchesMention.
            if (user.isDisabled()) {
                return null;
            }
            if (item instanceof BoardCollaborator && hasAdminRole() && ((BoardCollaborator) item).isManageable()) {
                return MepCoreManager.getInstance().getSessionManager().getCurrentUser().getFullName();
            } else if (contextItem instanceof UserBinder) {
                return DisplayNames.binderUserFullName(user, (UserBinder) contextItem);
            } else {
                return DisplayNames.userFullNameForBinder(user, (Board) contextItem);
            }
        } else if (item instanceof FeedTag) {
            return ((FeedTag) item).getName();
        }
        // Other types fall back to the base adapter's conversion.
        return super.convertResultToString(item);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup viewGroup, int text_color) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Inflating with a null parent ignores the layout root's layout parameters.
        View v = inflater.inflate(R.layout.mention_item, null);
        ViewHolder buddyHolder = new ViewHolder(v);
        v.setTag(buddyHolder);
        return v;
    }


    public ArrayList getMatchedItems() {
        // Returns the inherited filteredItems list itself, so changes on either side are shared.
        return filteredItems;
    }

    /** Filters the list on the mention query typed after '@'. */
    public void search(String text) {
        getFilter().filter(text);
    }

    public void setContextItem(Entity contextItem) {
        this.contextItem = contextItem;
    }

    /**
     * Admin means isAdmin on a UserBinder context or isInbox on a Board context; with any other
     * context, including none, it is false.
     */
    private boolean hasAdminRole() {
        if (contextItem instanceof UserBinder) {
            return ((UserBinder) contextItem).isAdmin();
        } else if (contextItem instanceof Board) {
            return ((Board) contextItem).isInbox();
        }
        return false;
    }
}
