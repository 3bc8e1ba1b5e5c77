/*
 * Starts the anonymous meet lookup: when run, it asks the profile interactor via getFlowLink and
 * hands itself to AnonymousUserCallback, which reads the stored meet id, password and presenter.
 */
package app.contacts.view;

import app.chat.CallbackTask;
import app.interactor.MyProfileInteractorImpl;

class AnonymousJoinTask extends CallbackTask<String, Void> {
    final String meetId;
    final String meetPwd;
    final MeetJoinPresenter presenter;

    AnonymousJoinTask(MeetJoinPresenter presenter, Void v, String meetId, String meetPwd) {
        super(v);
        this.presenter = presenter;
        this.meetId = meetId;
        this.meetPwd = meetPwd;
    }

    @Override
    public void execute(String result) {
        // The String argument is not read; everything the chain needs travels in this task's
        // fields.
        MyProfileInteractorImpl.getInstance().getFlowLink(new AnonymousUserCallback(this));
    }
}
