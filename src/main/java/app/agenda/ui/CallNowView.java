/*
 * Callbacks a presenter uses to push member lists, start or leave the screen, open a peer call,
 * and show limit, progress or status messages.
 */
package app.agenda.ui;

import app.page.BaseView;

import app.contact.ContactInfo;
import app.model2.User;

import java.util.List;

public interface CallNowView extends BaseView {

    void onStartMeet();

    void onFinish();

    void onMembersChanged(List<ContactInfo> list);

    void onMembersAdded(List<ContactInfo> list);

    void showMaxMembersDialog();

    void showNetworkError();

    void showInviteError();

    void onCallPeerSelected(User user);
}
