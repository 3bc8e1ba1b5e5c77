/*
 * Pairs a relation with its conversation binder for one list entry; RelationListPresenter builds
 * entries that have both, only a relation or only a binder.
 */
package app.actionitems;

import app.model2.UserBinder;
import app.model2.UserRelation;

public class RelationItem {

    private UserRelation relation;
    private UserBinder binder;

    public UserRelation getRelation() {
        return relation;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setRelation(UserRelation r) {
        this.relation = r;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }
}
