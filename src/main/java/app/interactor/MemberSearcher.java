/*
 * One method: takes a keyword and delivers a BinderEntity list to a ResultCallback.
 */
package app.interactor;

import java.util.List;

import app.model2.BinderEntity;

public interface MemberSearcher {
    void fetchMembers(String keyword, ResultCallback<List<BinderEntity>> callback);
}
