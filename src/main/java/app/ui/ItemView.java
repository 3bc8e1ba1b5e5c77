/*
 * Extends BaseView with display calls for participants, the item list, a single document, and
 * per-item outcomes given as an error code or a success flag.
 */
package app.ui;

import app.page.BaseView;

import java.util.List;

import app.model2.GroupMember;
import app.model2.UserRelation;

public interface ItemView extends BaseView {

    void showParticipants(List<GroupMember> members);

    void showItems(List<ListItem> items);

    void showDocument(UserRelation document);

    void showItemAt(int errorCode, ListItem item);

    void showItemState(ListItem item, boolean succeeded);

}
