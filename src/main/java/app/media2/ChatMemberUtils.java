/*
 * Fills a mention picker adapter with chat members and bots, keeps it sorted, and finds which user
 * ids a message mentions. reloadMembers indexes the adapter's current users by id before clearing
 * it. For each member it re-adds the object the adapter already had, or the incoming one when the
 * member is new, then sorts with MEMBER_ORDER and notifies once. When any incoming member was new,
 * fetchMissingMembers refreshes presence for the adapter's users. findMentionedIds works from the
 * text alone, matching "@" plus a display name for each candidate.
 */
package app.media2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ui.mention.MentionListAdapter;

import app.model2.BoardCollaborator;
import app.model2.FeedTag;
import app.model2.Team;
import app.model2.OrgMember;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.ResultCallback;

import app.binder2.MepCoreManager;


import app.util.CollectionUtils;

public class ChatMemberUtils {
    public static final String TAG = "K0";

    /**
     * A null or empty member list returns early and leaves the adapter's current items in place;
     * it does not clear them.
     */
    public static void reloadMembers(final MentionListAdapter adapter, final List<BoardCollaborator> members) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }
        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        //index the existing user by id
        final Map<String, User> binderUserMap = indexMembersById(adapter);

        boolean hasNewProfile = false;
        // The index above must be built before clear, or it would be empty and every member would
        // count as new. Notifications stay off through clear and the adds, so the list is redrawn
        // once, after sorting.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (BoardCollaborator m : members) {
            if (m == null) {
                continue;
            }

            // Deleted and invite-pending entries are dropped here, whether they are users or
            // groups.
            if (m.isDeleted() || m.isInvitePending()) {
                continue;
            }

            // Groups and users both go through bindMember; the flag records whether this id was
            // missing from the adapter before the reload.
            boolean isNewProfile = false;
            if (m.isGroupType()) {
                isNewProfile = bindMember(adapter, binderUserMap, m);
            } else if (!m.isDeleted()) {
                // since it is a user, we only need to check if it is deleted.
                isNewProfile = bindMember(adapter, binderUserMap, m);
            }
            if (isNewProfile) {
                hasNewProfile = true;
            }
        }
        adapter.sortItems(MEMBER_ORDER);
        adapter.notifyDataSetChanged();

        if (hasNewProfile) {
            fetchMissingMembers(adapter);
        }
    }

    /**
     * Adds bot tags on top of whatever the adapter already holds, without clearing it first. Null
     * entries are removed from the caller's own list through the iterator, not only skipped.
     */
    public static void reloadBots(final MentionListAdapter adapter, final List<FeedTag> bots) {
        if (adapter == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
        } else {
            if (bots != null && !bots.isEmpty()) {
                adapter.setNotifyOnChange(false);
                Iterator<FeedTag> iter = bots.iterator();
                while (iter.hasNext()) {
                    FeedTag tag = iter.next();
                    if (tag == null) {
                        iter.remove();
                    } else {
                        adapter.add(tag);
                    }
                }
                adapter.sortItems(MEMBER_ORDER);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true when the adapter had no user with this id. Otherwise the object already in the
     * adapter is re-added in place of the incoming one.
     */
    private static boolean bindMember(MentionListAdapter adapter, Map<String, User> binderUserMap, User boardMember) {
        User bus = binderUserMap.get(boardMember.getId());
        if (bus == null) {
            adapter.add(boardMember);
            return true;
        }
        adapter.add(bus);
        return false;
    }


    /**
     * Find user ids of mentions in text
     * @param text
     * @param users
     * @param binder
     * @return
     */
    public static List<String> findMentionedIds(String text, ArrayList users, UserBinder binder) {
        // The same id can be added more than once, for example when a user is mentioned directly
        // and also belongs to a mentioned team.
        List<String> mentionedIds = new ArrayList<>();

        if (users != null && !users.isEmpty()) {
            for (int i = 0; i < users.size(); i++) {
                Object obj = users.get(i);
                // Collaborators match on "@" plus their full name within the binder. A group match
                // adds the ids of its team's non-deleted members instead of its own id.
                if (obj instanceof BoardCollaborator) {
                    User user = (User)obj;
                    if (text.contains("@" + DisplayNames.binderUserFullName(user, binder))) {
                        BoardCollaborator boardCollaborator = (BoardCollaborator)obj;
                        if (boardCollaborator.isGroupType()) {
                            // Add team member IDs in API
                            Team team = boardCollaborator.getTeam();
                            if (team != null) {
                                List<OrgMember> members = team.getMembers();
                                if (members != null) {
                                    for (User m : members) {
                                        if (m != null && !m.isDeleted()) {
                                            mentionedIds.add(m.getUserId());
                                        }
                                    }
                                }
                            }
                        } else {
                            mentionedIds.add(user.getUserId());
                        }
                    }
                } else if (obj instanceof OrgMember) {
                    // Org members match on "@" plus their initials rather than a full name.
                    User user = (OrgMember)obj;

                    if (text.contains("@" + DisplayNames.initials(user))) {
                        mentionedIds.add(user.getUserId());
                    }

                }
            }
        }

        return mentionedIds;
    }

    /**
     * Returns an empty, immutable map when the adapter has no item list. Items that are not users
     * are skipped, and a later user with the same id replaces an earlier one.
     */
    private static Map<String, User> indexMembersById(MentionListAdapter adapter) {
        Map<String, User> usersMap = Collections.emptyMap();
        List<?> userList = adapter.getItems();
        if (userList != null) {
            usersMap = new androidx.collection.ArrayMap<>(userList.size());
            for (Object obj : userList) {
                if (obj instanceof User) {
                    User bu = (User) obj;
                    usersMap.put(bu.getId(), bu);
                }
            }
        }
        return usersMap;
    }

    /** Clears the mention query, so the adapter lists every member again. */
    public static void resetFilter(MentionListAdapter adapter) {
        adapter.search("");
    }

    public static void fetchMissingMembers(final MentionListAdapter adapter) {
        // No-op unless the org shows presence. Otherwise it queries every user currently in
        // the adapter, not only new ones, and refreshes the adapter on success.
        if (!MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isPresenceStatusEnabled()) {
            return;
        }
        Map<String, User> bindMap = indexMembersById(adapter);
        ArrayList<User> list = new ArrayList<>(bindMap.values());
        MepCoreManager.getInstance().getPinManager().refreshPresence(list, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // On success the adapter is only redrawn; on error the failure is logged and the
                // adapter is left as it is.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "query errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Disabled users sort after everyone else, and items within each group compare
     * case-insensitively by label. With enabled "bob" and disabled "Alice", bob comes first; with
     * both enabled, Alice does.
     */
    private static final Comparator<Object> MEMBER_ORDER = new Comparator<Object>() {

        private String labelOf(Object member) {
            if (member instanceof User) {
                return DisplayNames.userFullName((User) member);
            } else if (member instanceof FeedTag) {
                return ((FeedTag) member).getName();
            }
            // Items that are neither users nor tags get an empty label, so they sort before any
            // named item in their group.
            return "";
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Move disabled members to the end of the list
            boolean lhsDisabled = lhs instanceof User && ((User) lhs).isDisabled();
            boolean rhsDisabled = rhs instanceof User && ((User)rhs).isDisabled();
            if(lhsDisabled && rhsDisabled) {
                return this.labelOf(lhs).compareToIgnoreCase(this.labelOf(rhs));
            } else if (lhsDisabled) {
                return 1;
            } else if (rhsDisabled) {
                return -1;
            } else {
                return this.labelOf(lhs).compareToIgnoreCase(this.labelOf(rhs));
            }
        }
    };
}
