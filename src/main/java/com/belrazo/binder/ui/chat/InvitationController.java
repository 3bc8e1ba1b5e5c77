package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import app.model2.UserBinder;
import app.res.R;

/**
 * The chat's invitation panel: in a relation chat the user first sends an invitation, through the
 * panel's send button, and the panel stays until an invitation went out (result 200).
 */
public class InvitationController {

    /** Told when the panel's send button is tapped. */
    public interface Listener {
        default void onSendInvitationClicked(View sendButton) {
            onSendInvitation(sendButton);
        }

        default void onSendInvitation(View invitationButton) {
        }

        default void onShareOptionSelected(View anchor, int option) {
        }
    }

    /** The panel's send button; null until the panel is bound. */
    public Button sendButton;

    /** The banner that sends an invitation when tapped (attach); null until attached. */
    public View connectButton;

    private View panel;
    private View divider;
    private UserBinder binder;
    private int result;

    public void bind(Activity activity, View panel, View divider, UserBinder binder, Listener listener) {
        this.panel = panel;
        this.divider = divider;
        this.binder = binder;
        if (panel != null) {
            sendButton = panel.findViewById(R.id.btn_send_invitation);
            if (sendButton != null && listener != null) {
                sendButton.setOnClickListener(listener::onSendInvitationClicked);
            }
        }
        refresh();
    }

    /** Attaches a relation banner that sends the invitation when tapped; the caller shows it. */
    public void attach(Activity activity, ChatViewModel chatViewModel, View banner, int socialType, Listener listener) {
        this.panel = banner;
        connectButton = banner;
        if (banner != null && listener != null) {
            banner.setOnClickListener(listener::onSendInvitation);
        }
    }

    /** Keeps the result of the last invitation; the panel goes once it was sent (200). */
    public void updateStatus(int result) {
        setResult(result);
        if (result == 200) {
            dismiss();
        }
    }

    /** Hides the panel. */
    public void dismiss() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
    }

    /** Forgets the last result, as a new invitation is sent. */
    public void reset() {
        result = 0;
    }

    /** The result of the last invitation: 200 when it was sent. */
    public void setResult(int result) {
        this.result = result;
    }

    /** Shows the panel in a relation chat until an invitation was sent. */
    public void refresh() {
        boolean show = binder != null && binder.isRelation() && result != 200;
        if (panel != null) {
            panel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (divider != null) {
            divider.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
