/*
 * Screen contract for a binder list that can show an empty state and the binders in four groups:
 * pinned, recent, owned and shared.
 */
package app.view;

import app.model2.UserBinder;
import app.page.BaseView;

import java.util.Collection;

public interface BinderListView extends BaseView {
    void showEmpty(boolean empty);

    void showPinned(Collection<UserBinder> binders);

    void showRecent(Collection<UserBinder> binders);

    void showOwned(Collection<UserBinder> binders);

    void showShared(Collection<UserBinder> binders);
}
