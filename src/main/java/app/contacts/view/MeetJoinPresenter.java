/*
 * Drives two flows for the attached ContactListView. showContactDetails shows progress, waits for
 * the default group lookup, then runs MeetLinkJoinTask, whose JoinResultCallback ends the flow.
 * showInviteError loads a meet by binder id: logged-in users query binderInteractor directly,
 * while others go through a TaskRunner running AnonymousJoinTask, whose callbacks reach back into
 * this presenter's view and binderInteractor. attachView must come before showInviteError because
 * it creates binderInteractor.
 */
package app.contacts.view;

import android.text.TextUtils;

import app.binder2.MepCoreManager;
import app.core.InteractorFactory;
import app.interactor.ChatLifecycle;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Group2;
import app.model2.UserBinder;
import app.page.BasePresenter;
import app.interactor.AppContext;
import app.res.MEPClient;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import task.TaskRunner;

/**
 * Joins meets through MeetLinkJoinTask and looks meets up by binder id, reporting progress and results to
 * the attached ContactListView. Every callback updates the UI only while a view is attached.
 */
public class MeetJoinPresenter extends BasePresenter<ContactListView, Board> implements ContactActionView {
    /**
     * Null until attachView runs; AnonymousUserCallback reads this field directly.
     */
    ChatLifecycle binderInteractor;
    /**
     * Holds the runner for the latest anonymous lookup so cleanup can cancel it; each anonymous
     * call in showInviteError replaces it.
     */
    private TaskRunner taskRunner;

    public MeetJoinPresenter() {
    }

    @Override
    public void attachView(ContactListView view) {
        super.attachView(view);
        this.binderInteractor = InteractorFactory.getInstance().createBinderInteractor();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Cancelling and clearing the runner stops a pending anonymous lookup; callbacks that
        // still fire check view for null before touching the UI.
        if (this.taskRunner != null) {
            this.taskRunner.cancel();
            this.taskRunner = null;
        }

    }

    @Override
    public void initialize(Board board) {
    }

    /**
     * Runs only from the runnable in showContactDetails; the log line includes the user name and
     * session key but not the binder id or password.
     */
    private void joinMeet(final String userName, final String meetSessionKey, final String binderId, final String password) {
        Log.d("InfoInputBeforeJoinMeetingPresenter", "joinMeet, userName={}, sessionCode={}", new Object[]{userName, meetSessionKey});
        LiveMeetManager.getInstance().updateMeetFlags(true, false);
        // JoinResultCallback hides the progress that showContactDetails showed, on success and on
        // failure alike.
        // The task hands its password field on as the email and its token as the meet password.
        app.chat.MeetLinkJoinTask.MeetJoinParams params = new app.chat.MeetLinkJoinTask.MeetJoinParams();
        params.meetId = meetSessionKey;
        params.hostName = userName;
        params.password = binderId;
        params.token = password;
        new app.chat.MeetLinkJoinTask(new JoinResultCallback(this)).execute(params);
    }

    /**
     * The runnable passes the four arguments in joinMeet's order (name, session key, binder id,
     * password), which differs from this method's order.
     */
    @Override
    public void showContactDetails(final String binderId, final String userName, final String password, final String meetSessionKey) {
        if (this.view != null) {
            this.view.showProgress();
        }

        final MeetJoinPresenter presenter = this;
        final Runnable r = () -> {
            presenter.joinMeet(userName, meetSessionKey, binderId, password);
        };
        // The meet is joined whether or not the group info could be fetched.
        MepCoreManager.getInstance().getSessionManager().retrieveDefaultGroup(new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 board) {
                r.run();
            }

            @Override
            public void onError2(int error, String errorMsg) {
                r.run();
            }
        });
    }

    /**
     * An empty or null binder id returns at once with no progress shown and no callback.
     */
    @Override
    public void showInviteError(String binderId, final String password) {
        if (!TextUtils.isEmpty(binderId)) {
            if (this.view != null) {
                this.view.showProgress();
            }

            if (AppContext.isLoggedIn()) {
                // Passes null where the anonymous path passes its user id to queryMeetByKey.
                this.binderInteractor.queryMeet(binderId, null, password, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder object) {
                        Log.d("InfoInputBeforeJoinMeetingPresenter", "queryMeet() onCompleted");
                        if (MeetJoinPresenter.this.view != null) {
                            MeetJoinPresenter.this.view.hideProgress();
                            MeetJoinPresenter.this.view.onMeetingLoaded(object);
                        }

                    }

                    @Override
                    public void onError2(int errorCode, String msg) {
                        Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeet(), errorCode={}, msg={}", errorCode, msg);
                        if (MeetJoinPresenter.this.view != null) {
                            MeetJoinPresenter.this.view.hideProgress();
                            MeetJoinPresenter.this.view.onLoadMeetingFailed(errorCode);
                        }

                    }
                });
            } else {
                // The runner's callbacks only log; hiding progress and reporting results are left
                // to the anonymous chain's own callbacks.
                this.taskRunner = new TaskRunner(new TaskRunner.TaskCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(boolean completed) {
                        if (!completed) {
                            Log.e("InfoInputBeforeJoinMeetingPresenter", "queryMeetById failed.");
                        }

                    }

                    @Override
                    public void onCancel() {
                    }
                }, 10);
                // The binder id becomes the task's meetId; AnonymousJoinTask.execute does not read
                // its String argument.
                this.taskRunner.execute(new AnonymousJoinTask(this, null, binderId, password), null);
            }

        }
    }
}
