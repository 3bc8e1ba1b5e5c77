/*
 * Contract the call-now screen uses to pass in its invitees, start a call or meet with a topic and
 * options, query member presence, and ask whether one user is selected or a meet is running.
 */
package app.agenda.ui;

import app.page.Presenter;

import app.meet.MeetServiceOptions;

import com.belrazo.binder.ui.vo.EntityVO;

import app.contact.ContactInfo;
import app.model2.User;
import app.model2.UserBinder;

import java.util.List;

public interface CallNowPresenter extends Presenter<CallNowView, List<EntityVO>> {

    void startCall(String topic,
                   UserBinder binder,
                   MeetServiceOptions.MeetOptions options,
                   List<ContactInfo> contacts);

    void queryPresence(List<ContactInfo> list);

    List<User> getUserObjects();

    List<ContactInfo> getSelectedMembers();

    boolean isSingleUserSelection(List<ContactInfo> list);

    boolean isMeetRunning();
}
