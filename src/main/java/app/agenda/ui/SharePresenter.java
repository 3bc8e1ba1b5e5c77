/*
 * Acts as the CallNowView for a DefaultCallNowPresenter: it creates the presenter, attaches
 * itself, and submitShare asks it to start a call with a title, the request's binder, the request
 * and the contacts. The presenter's callbacks become navigation to the live meet or an audio call,
 * progress on ActionMenuButton, toasts, dialogs and errors. launch builds an instance and submits
 * at once.
 */
package app.agenda.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.contact.ContactInfo;
import app.interactor.AppContext;
import app.dialog.AlertDialogBuilder;
import app.interactor.MyProfileInteractorImpl;
import app.meet.MeetServiceOptions;
import app.model2.User;
import app.core.UserModel;
import app.res.R;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;

import java.util.List;

public class SharePresenter implements CallNowView {

    private CallNowPresenter presenter;

    private Activity activity;

    private List<ContactInfo> items;

    private MeetServiceOptions.MeetOptions request;

    private String title;

    /**
     * A null title is replaced by the meet title format filled with the current user's display
     * name. The presenter is initialized with null and attached before any call starts.
     */
    public SharePresenter(Activity act, String title, MeetServiceOptions.MeetOptions request, List<ContactInfo> items) {
        activity = act;
        if (title == null) {
            User me = MyProfileInteractorImpl.getInstance().getCurrentUser();
            title = AppContext.getFormattedString(R.string.meet_title_format, me.getDisplayName());
        }
        this.title = title;
        this.request = request;
        this.items = items;
        this.presenter = new DefaultCallNowPresenter();
        this.presenter.initialize(null);
        this.presenter.attachView(this);
    }

    /**
     * A null activity ends the call here; otherwise the share is submitted immediately with the
     * default title.
     */
    public static void launch(Activity act, MeetServiceOptions.MeetOptions request, List<ContactInfo> items) {
        if (act == null) {
            return;
        }
        SharePresenter presenter = new SharePresenter(act, null, request, items);
        presenter.submitShare();
    }

    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStartMeet() {
        // The requested audio and video choices are applied before navigating to the live meet.
        LiveMeetManager.getInstance().updateMeetFlags(request.audio, request.video);
        Navigator.navigateToLiveMeet(AppContext.getAppContext(), null);
    }

    @Override
    public void onMembersAdded(List<ContactInfo> items) {

    }

    /**
     * The peer is wrapped in a UserModel under the call_peer_user key and navigation uses the
     * application context.
     */
    @Override
    public void onCallPeerSelected(User peer) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserModel(peer));
        Navigator.navigateToAudioCall(activity.getApplicationContext(), null, args);
    }


    @Override
    public void onFinish() {
        ActionMenuButton.close(activity);
    }

    @Override
    public void showProgress() {
        ActionMenuButton.showProgress(activity);
    }

    @Override
    public void hideProgress() {
        ActionMenuButton.hideProgress();
    }

    @Override
    public void onMembersChanged(List<ContactInfo> items) {

    }

    /**
     * request must be non-null; its binder is passed alongside the request itself.
     */
    public void submitShare() {
        presenter.startCall(title, request.binder, request, items);
    }

    /**
     * One OK button with no click handler.
     */
    @Override
    public void showMaxMembersDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessageRes(R.string.max_members_reached)
                .setPositiveButton(R.string.ok, null);
        builder.showDialog();
    }

    /**
     * Network and invite failures both appear through ActionMenuButton.showError with a resource
     * string.
     */
    @Override
    public void showNetworkError() {
        ActionMenuButton.showError(activity, AppContext.getResourceString(R.string.network_error));
    }

    @Override
    public void showInviteError() {
        ActionMenuButton.showError(activity, AppContext.getResourceString(R.string.invite_failed));
    }
}
