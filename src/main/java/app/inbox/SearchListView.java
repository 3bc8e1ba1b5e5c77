/*
 * View contract through which a presenter shows toasts and item lists.
 */
package app.inbox;

import app.page.BaseView;

import java.util.List;

import app.model2.UserRelation;

public interface SearchListView extends BaseView {
    void showToast(String toast);
    void showItems(List<UserRelation> itemList);
}
