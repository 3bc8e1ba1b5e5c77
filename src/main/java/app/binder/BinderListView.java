/*
 * The presenter drives load-more and the shown list through this view; the progress calls it uses
 * come from BaseView.
 */
package app.binder;

import app.page.BaseView;

import java.util.List;

import app.model2.UserBinder;

public interface BinderListView extends BaseView {

    void setMoreEnabled(boolean more);

    void setListItems(List<UserBinder> binders);
}
