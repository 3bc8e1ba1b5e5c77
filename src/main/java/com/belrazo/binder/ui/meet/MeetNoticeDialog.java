/*
 * Bottom-anchored notice dialog that shows an approve message, a count message or a two-message
 * text, chosen from its arguments in onViewCreated. The view fields stay null until onViewCreated,
 * so the show methods do nothing before then. One click listener serves both buttons and the count
 * layout.
 */
package com.belrazo.binder.ui.meet;

import app.interactor.AppContext;

import app.res.R;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.util.UiUtils;

public class MeetNoticeDialog extends DialogFragment {
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;
    private LinearLayout countLayout;
    private LinearLayout approveLayout;
    private View.OnClickListener clickListener;

    /** Set before the dialog is shown: onViewCreated hands it to the buttons and the count layout. */
    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Fills the notice_approve format with message and shows the approve layout in place of the
     * count layout. The messageView check stands for all view fields, since they are set together.
     */
    public void showApproveMessage(String message) {
        if (messageView != null) {
            messageView.setText(getString(R.string.notice_approve, message));
            approveLayout.setVisibility(View.VISIBLE);
            countLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the count layout and fills notice_count with the name and the remaining count.
     */
    public void showCountMessage(String name, int remain) {
        if (messageView != null) {
            approveLayout.setVisibility(View.GONE);
            countLayout.setVisibility(View.VISIBLE);
            messageView.setText(AppContext.getFormattedString(R.string.notice_count, name, remain));
        }
    }

    public void showTwoMessages(String message1, String message2) {
        if (messageView != null) {
            approveLayout.setVisibility(View.GONE);
            countLayout.setVisibility(View.VISIBLE);
            messageView.setText(AppContext.getFormattedString(R.string.notice_two_messages, message1, message2));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be chosen before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_meet_notice, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so its position and size are set here: bottom
        // center, full width, 144 dp high.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils
                .dpToPx(getContext(), 144.0F));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageView = view.findViewById(R.id.message_text);
        confirmButton = view.findViewById(R.id.confirm_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        countLayout = view.findViewById(R.id.count_layout);
        approveLayout = view.findViewById(R.id.approve_layout);

        Bundle args = getArguments();
        if (args != null) {
            // showApprove true picks the approve message. Otherwise an empty or missing "message2"
            // picks the count message, with "count" defaulting to 0, and a non-empty one picks the
            // two-message text.
            boolean showApprove = args.getBoolean("showApprove");
            if (showApprove) {
                showApproveMessage(args.getString("message"));
            } else {
                String message2 = args.getString("message2");
                if (TextUtils.isEmpty(message2)) {
                    showCountMessage(args.getString("message"), args.getInt("count"));
                } else {
                    showTwoMessages(args.getString("message"), args.getString("message2"));
                }
            }
        }

        // Since one listener serves all three views, it must tell them apart by the clicked view.
        // A listener set after this point is not applied here.
        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        countLayout.setOnClickListener(clickListener);
    }
}
