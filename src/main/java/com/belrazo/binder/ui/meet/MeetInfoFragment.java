/*
 * Shows the details of the current meet, all read from the LiveMeetManager singleton: the session
 * name as toolbar title, the formatted session key, the owner's name, the meet URL, and an
 * optional recording or password row. onViewCreated binds the views and reads the meet Board; if
 * there is none, it finishes the host activity. The close button's click handler fetches telephone
 * conference numbers and passes them to sendInviteMessage. That method picks the default number
 * and builds the invite text, which it shows as a toast. session must be set before
 * bindRecordingInfo or sendInviteMessage read it.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.AppContext;

import app.res.R;

import app.util.MeetUtil;

import ui.ToastHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.binder2.MepCoreManager;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.model2.Board;
import app.model2.ElementRef;
import app.page.BaseFragment;
import app.interactor.ResultCallback;
import app.text.StringUtils;

import java.util.List;

public class MeetInfoFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Set in onViewCreated from getBinderObject; read by bindRecordingInfo and sendInviteMessage.
     */
    private Board session;
    private ImageView closeButton;
    private TextView nameText;
    private TextView idText;
    private ConstraintLayout rootLayout;
    private TextView ownerText;
    private LinearLayout scheduleLayout;
    private TextView timeLabel;
    private TextView timeText;
    private Toolbar toolbar;

    /**
     * canDeleteBinderMeet is tested first, so a meet that allows both delete and edit shows the
     * recording row, not the password. Callers must ensure session is non-null, since getPassword
     * is called on it in the second branch.
     */
    private void bindRecordingInfo() {
        if (MeetUtil.canDeleteBinderMeet(session)) {
            scheduleLayout.setVisibility(View.VISIBLE);
            timeLabel.setText(getResources().getString(R.string.recording_label));
            timeText.setText(getResources().getString(R.string.recording_value));
        } else if (MeetUtil.canEditBinderMeet(session)) {
            scheduleLayout.setVisibility(View.VISIBLE);
            timeLabel.setText(getResources().getString(R.string.password_label));
            timeText.setText(session.getPassword());
        } else {
            scheduleLayout.setVisibility(View.GONE);
        }
    }

    private void sendInviteMessage(List<ElementRef> numbers) {
        // Used as is when neither a default number nor a password is present.
        String message = LiveMeetManager.getInstance().getMeetUrl();
        ElementRef basicTelephone = null;
        if (numbers != null) {
            // Only the first entry marked default is taken; a non-empty list with no default entry
            // still leaves basicTelephone null.
            for (ElementRef telephone : numbers) {
                if (telephone.isDefault()) {
                    basicTelephone = telephone;
                    break;
                }
            }
        }

        // A password counts only when the board is password protected and the stored password is
        // non-empty; the null check on session comes first.
        boolean hasPassword = session != null
                && session.isPasswordProtectedAny()
                && !StringUtils.isEmpty(session.getPassword());
        // Example: a default entry plus a password fills the template with URL, password, session
        // key, "label number" (the label, a space, then the number) and the time zone id.
        if (basicTelephone != null && hasPassword) {
            message = String.format(
                    AppContext.getResourceString(R.string.invite_with_password_and_phone),
                    LiveMeetManager.getInstance().getMeetUrl(),
                    session.getPassword(),
                    LiveMeetManager.getInstance().getSessionKey(),
                    basicTelephone.getLabel() + " " + basicTelephone.getNumber(),
                    AppContext.getInstance().getTimeZoneId()
            );

        }

        else if (basicTelephone == null && hasPassword) {
            // Without a number this template gets only two values, in order: the password, then
            // the URL.
            message = String.format(
                    AppContext.getResourceString(R.string.invite_with_password),
                    session.getPassword(), LiveMeetManager.getInstance().getMeetUrl());
        }

        else if (basicTelephone != null) {
            // A number without a password gives the same four values as the first case, minus the
            // password.
            message = String.format(
                    AppContext.getResourceString(R.string.invite_with_phone),
                    LiveMeetManager.getInstance().getMeetUrl(),
                    LiveMeetManager.getInstance().getSessionKey(),
                    basicTelephone.getLabel() + " " + basicTelephone.getNumber(),
                    AppContext.getInstance().getTimeZoneId()
                    );
        }

        // An empty or null URL with no branch taken shows no toast.
        if (!TextUtils.isEmpty(message)) {
            ToastHelper.show(message);
        }
    }

    @Override
    public void onClick(View view) {
        // The conference numbers come back asynchronously; an empty or null result and an error
        // both fall back to the manager's own telephone numbers.
        LiveMeetManager.getInstance().getMeetTelConf(
                LiveMeetManager.getInstance().getSessionKey(),
                new ResultCallback<List<ElementRef>>() {
                    @Override
                    public void onSuccess(List<ElementRef> numbers) {
                        if (numbers != null && numbers.size() > 0) {
                            sendInviteMessage(numbers);
                        } else {
                            sendInviteMessage(LiveMeetManager.getInstance().getTelephoneNumbers());
                        }
                    }

                    @Override
                    public void onError2(int code, String msg) {
                        sendInviteMessage(LiveMeetManager.getInstance().getTelephoneNumbers());
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also assigns the rootView field inherited from BaseFragment; the view is not attached to
        // container here.
        return rootView = inflater.inflate(R.layout.fragment_meet_info, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the host activity, and the item still goes on to the base
        // handler.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The host must be an AppCompatActivity or this cast throws; the null check covers a
        // fragment with no host.
        AppCompatActivity activity1 = (AppCompatActivity) getHostActivity();
        if (activity1 != null) {
            activity1.setSupportActionBar(toolbar);
            ActionBar actionBar = activity1.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
                // Enables the options menu, so the home tap reaches onOptionsItemSelected.
                setHasOptionsMenu(true);
                actionBar.setTitle(LiveMeetManager.getInstance().getSessionName());
            }
        }
        nameText = (TextView) view.findViewById(R.id.tv_name);
        idText = (TextView) view.findViewById(R.id.tv_id);
        timeLabel = (TextView) view.findViewById(R.id.tv_time_label);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        rootLayout = (ConstraintLayout) view.findViewById(R.id.layout_root);
        // 0 and 8 are View.VISIBLE and View.GONE, so the whole layout is hidden while the
        // connection manager reports offline.
        rootLayout.setVisibility(
                MepCoreManager.getInstance()
                        .getSessionManager().getConnectionManager().isOnline() ? 0 : 8);
        ownerText = (TextView) view.findViewById(R.id.tv_owner);
        scheduleLayout = (LinearLayout) view.findViewById(R.id.layout_schedule);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        // The listener is set before session is assigned; the click handler reads session only
        // later, through sendInviteMessage.
        closeButton.setOnClickListener(this);
        idText.setText(BinderUtil.formatPhoneNumber(LiveMeetManager.getInstance().getSessionKey()));
        session = LiveMeetManager.getInstance().getBinderObject();
        // Returning here skips the owner, recording row and URL binding, which all need a board.
        if (session == null) {
            getHostActivity().finish();
            return;
        }
        nameText.setText(DisplayNames.contactDisplayName(session.getOwner()));
        bindRecordingInfo();
        // ownerText gets the meet URL; the owner's name goes to nameText.
        ownerText.setText(LiveMeetManager.getInstance().getMeetUrl());
    }
}
