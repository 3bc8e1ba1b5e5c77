/*
 * Shows a card for one user relation with its cover, full name, optional subtitle and invite text,
 * plus a button that starts a conversation. The relation comes from the fragment arguments.
 * `onCreate` builds and initializes the presenter, `onViewCreated` binds the widgets and attaches
 * it, `onDestroyView` detaches it and `onDestroy` cleans it up. The presenter reports back by
 * asking for an error dialog or by handing over the found binder, which is posted on the event
 * bus.
 */
package app.conversation;

import app.binder2.MepCoreManager;
import org.greenrobot.eventbus.EventBus;
import app.media2.DisplayNames;
import app.model.ItemHolder;
import app.model2.UserBinder;
import app.model2.UserRelation;
import app.page.PresenterFragment;
import parcel.ParcelUtils;
import app.res.R;
import app.util.AppLifecycle;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;

public class StartConversationCardFragment extends PresenterFragment<StartConversationCardPresenter>
        implements StartConversationCardView {

    private MXCoverView coverView;
    private TextView nameText;
    private TextView subtitleText;

    private TextView inviteText;
    private Button resendButton;

    private StartConversationCardPresenter presenter;
    /**
     * Stays null if the arguments lack the "UserRelationVO" entry; the cover, name and presenter
     * then all receive null.
     */
    private UserRelation relation;
    /**
     * Milliseconds from `elapsedRealtime`; starting at 0, the first tap passes once the device has
     * been up for over a second.
     */
    private long lastClickTime = 0;

    // Ignores taps that come within one second of the previous one.
    private void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A tap at 5000 ms followed by one at 5600 ms gives 600 < 1000, so the second is dropped
        // and the stamp stays 5000; a tap at 6100 ms goes through. The monotonic clock keeps
        // wall-clock changes out of this check.
        if ((now - lastClickTime) < 1000) {
            return;
        }
        lastClickTime = now;
        presenter.createConversation(relation);
    }

    @Override
    public void showConfirmDialog() {
        String message = getString(R.string.conversation_error_message);
        String title = getString(R.string.conversation_error_title);
        // The OK button runs a no-op, so dismissing the dialog is its only effect.
        MXAlertDialog.showTitledMessage(getHostContext(), title, message, R.string.ok, () -> noOp());
    }

    private static void noOp() { /* no-op */ }

    @Override
    public void postBinderEvent(UserBinder binder) {
        // Wraps the binder in an `ItemHolder` and hands it to the default bus for any subscriber
        // of that type.
        EventBus.getDefault().post(new ItemHolder(binder));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was given arguments; `getArguments()` is used without a null check.
        if (getArguments().containsKey("UserRelationVO")) {
            relation = ((UserRelationVO) ParcelUtils.unwrap(getArguments().getParcelable("UserRelationVO"))).toUserRelation();
        }
        presenter = new StartConversationCardPresenter();
        presenter.initialize(relation);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Also stores the inflated layout in the inherited `rootView` field.
        return rootView = inflater.inflate(R.layout.start_conversation_card, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverView = view.findViewById(R.id.cover_view);
        nameText = view.findViewById(R.id.name_text);
        subtitleText = view.findViewById(R.id.subtitle_text);
        inviteText = view.findViewById(R.id.invite_text);
        resendButton = view.findViewById(R.id.action_button);

        resendButton.setOnClickListener(this::onClick);

        CoverLoader.loadItemCover(coverView, relation, false);
        String fullName = DisplayNames.userFullName(relation);
        nameText.setText(fullName);
        String label = MepCoreManager.getInstance().getSessionManager().getCurrentUser().getLabel();
        // The label fills two placeholders in the format string, after the full name.
        inviteText.setText(getString(R.string.invite_description, fullName, label, label));

        String subtitle = AppLifecycle.getSubtitle(relation);
        subtitleText.setText(subtitle);
        // An empty subtitle hides the row completely instead of leaving a blank line.
        subtitleText.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

        // Attached last, after every widget is bound and filled.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Detaching before the view is destroyed makes late presenter callbacks skip the view.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After cleanup the presenter drops its interactor, so any later button press does
        // nothing.
        presenter.cleanup();
        super.onDestroy();
    }
}
