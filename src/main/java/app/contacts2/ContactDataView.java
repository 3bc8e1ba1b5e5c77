/*
 * Declares two view callbacks that take a list of GroupMember or User objects to display.
 */
package app.contacts2;

import app.page.BaseView;

import java.util.List;

import app.model2.GroupMember;
import app.model2.User;

public interface ContactDataView extends BaseView {

    void showInviteList(List<GroupMember> it);

    void showItems(List<? extends User> it);
}
