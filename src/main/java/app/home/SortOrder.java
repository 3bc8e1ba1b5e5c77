/*
 * Ordering for UserBinder lists: conversations first, then relations with a nonzero social type,
 * then relations with social type 0, then all others.
 */
package app.home;

import app.model2.UserBinder;

import com.belrazo.mepsdk.profile.UserProfileContract;

import java.util.Comparator;

public final class SortOrder {

	static {
		Comparator<UserBinder> userComparator = UserProfileContract.userComparator;
	}

	/**
	 * Each tier returns -1 or 1 as soon as exactly one side belongs to it, so earlier tiers always
	 * outrank later ones. Inside a tier the order is by last-feed time, newest first, e.g.
	 * timestamps 100 and 200 put the 200 one first.
	 */
	public static int compare(UserBinder o1, UserBinder o2) {
		// binder first
		if (o1.isConversation() && o2.isConversation()) {
			return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
		}
		if (o1.isConversation()) {
			return -1;
		}
		if (o2.isConversation()) {
			return 1;
		}
		// social relation
		if (o1.isRelation() && o1.getSocialType() != 0 && o2.isRelation() && o2.getSocialType() != 0) {
			return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
		}
		if (o1.isRelation() && o1.getSocialType() != 0) {
			return -1;
		}
		if (o2.isRelation() && o2.getSocialType() != 0) {
			return 1;
		}
		// non-social
		if (o1.isRelation() && o1.getSocialType() == 0 && o2.isRelation() && o2.getSocialType() == 0) {
			return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
		}
		if (o1.isRelation() && o1.getSocialType() == 0) {
			return -1;
		}
		if (o2.isRelation() && o2.getSocialType() == 0) {
			return 1;
		}
		return Long.compare(o2.getLastFeedTimestamp(), o1.getLastFeedTimestamp());
	}
}
