/*
 * Wraps a UserBinder and lazily caches two derived values: its title, fetched through BinderUtil,
 * and a flag set when the binder is external, a relation or a multi-party meet. Equality and hash
 * code use only the wrapped binder, so items of different subclasses wrapping equal binders are
 * equal.
 */
package com.belrazo.mepsdk.timeline;

import app.media2.BinderUtil;
import app.model2.UserBinder;
import app.text.StringUtils;

abstract class BaseMeetItem {

    protected final UserBinder meet;

    /**
     * Refetched while null or empty, so an empty title is looked up again on each call.
     */
    private String titleCache;
    /**
     * Boxed so that null means not yet computed; once set, it is never recomputed.
     */
    private Boolean flagCache;

    BaseMeetItem(UserBinder meet) { this.meet = meet; }

    void ensureTitle() {
        if (StringUtils.isEmpty(titleCache)) {
            titleCache = BinderUtil.getMeetTitle(meet);
        }
    }
    String getMeetId() { return meet.getBoardId(); }

    final String getTitle() {
        if (StringUtils.isEmpty(titleCache)) {
            titleCache = BinderUtil.getMeetTitle(meet);
        }
        return titleCache;
    }

    final boolean isFlagged() {
        if (flagCache == null) {
            flagCache = meet.isExternal() || meet.isRelation() || BinderUtil.isMultiPartyMeet(meet);
        }
        return flagCache;
    }

    final boolean wraps(UserBinder other) { return meet.equals(other); }

    public final boolean isJoinable() {
        return meet.isBoardType100();
    }

    public UserBinder getMeet() { return meet; }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (obj instanceof BaseMeetItem) {
            return meet.equals(((BaseMeetItem)obj).meet);
        }
        return false;
    }

    @Override
    public final int hashCode() { return meet.hashCode(); }
}
